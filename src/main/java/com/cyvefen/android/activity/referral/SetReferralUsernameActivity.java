/*
 * Lets the user enter the user name of the account that referred them and sends it to the server.
 * saveButtonPress locks the input while the request runs, turns each return_data code into a
 * message, and on success copies the entered text into the global user before closing.
 * ReferralResellerActivity opens this screen and redraws from that global user when it returns,
 * which is how the new value reaches it.
 */
package com.cyvefen.android.activity.referral;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class SetReferralUsernameActivity extends AppCompatActivity
{
    private EditText contentEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_referral_username);

        contentEdit = findViewById(R.id.setReferralUsernameEdit);
        saveButton = findViewById(R.id.setReferralUsernameSaveButton);
    }

    public void backButtonPress(View source)
    {
        finish();
    }

    public void saveButtonPress(View source)
    {
        // TextUtils.isEmpty only rejects an empty string, so input made only of spaces is still
        // sent.
        if (TextUtils.isEmpty(contentEdit.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "请输入推荐码", Toast.LENGTH_LONG).show();
        }
        else
        {
            // Disabling the field keeps the text that is sent equal to the text stored on success,
            // because the callback reads the field again.
            contentEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            new ServiceAdapter("set_referral_username/set_referral_username", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data)
                {
                    if (status.equals("SUCCESS"))
                    {
                        try
                        {
                            String returnData = data.getString("return_data");

                            // The request status and the result code are separate: a SUCCESS
                            // status can still carry REFERRAL_EXIST, USERNAME_NOT_EXIST or
                            // SELF_REFERRAL, each of which gets its own message and leaves the
                            // activity open.
                            if (returnData.equals("SUCCESS"))
                            {
                                AppGlobal.getInstance().getUser().setReferralUsername(contentEdit.getText().toString());
                                finish();
                            }
                            else if (returnData.equals("REFERRAL_EXIST"))
                            {
                                Toast.makeText(getApplicationContext(), "推荐码已设置，无法修改。", Toast.LENGTH_LONG).show();
                            }
                            else if (returnData.equals("USERNAME_NOT_EXIST"))
                            {
                                Toast.makeText(getApplicationContext(), "推荐码不存在", Toast.LENGTH_LONG).show();
                            }
                            else if (returnData.equals("SELF_REFERRAL"))
                            {
                                Toast.makeText(getApplicationContext(), "无法设置自己为自己的推荐人", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Runs after every outcome, including the successful one that has already
                    // called finish, so the form is usable again whenever the activity stays open.
                    contentEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(new Pair<String, Object>("referral_username", contentEdit.getText().toString()));
        }
    }
}
