/*
 * Lets a shop edit its PayPal account, kept on the shop object of the AppGlobal singleton.
 * onCreate shows the stored account. Saving first checks the format: an empty value is allowed,
 * but a non-empty value must pass AppGlobal.isEmailValid. Only then are the controls locked and
 * shop_id plus the text sent to the service. The value is stored locally and the activity closes
 * only when both the result state and return_data are "SUCCESS"; any other outcome shows a failure
 * toast and leaves the stored value unchanged.
 */
package com.cyvefen.android.activity.payment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class EditPaypalAccountActivity extends BasicActivity {

    private EditText accountEdit;
    private Button saveButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_paypal_account);

        accountEdit = findViewById(R.id.editPayPalAccountEdit);
        saveButton = findViewById(R.id.editPayPalAccountSaveButton);
        accountEdit.setText(AppGlobal.getInstance().getShop().getPaypalAccount());
    }

    public void backButtonPress(View view)
    {
        this.finish();
    }

    public void saveButtonPress(View view)
    {
        // An empty field skips the email check and is sent as is; non-empty text without email
        // format is rejected here and no request is made.
        if (!TextUtils.isEmpty(accountEdit.getText().toString()) && !AppGlobal.isEmailValid(accountEdit.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "输入的PayPal账号格式不正确 (需电子邮件格式)", Toast.LENGTH_LONG).show();
        }
        else
        {
            // The controls stay locked until onComplete, so the field cannot change before the
            // reply and repeated saves cannot overlap.
            accountEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            final ServiceAdapter adapter = new ServiceAdapter("edit_paypal_account/update_paypal_account", true, new ServiceAdapter.Listener(){
                @Override
                public void onComplete(String resultState, JSONObject resultData)
                {
                    if (resultState.equals("SUCCESS"))
                    {
                        try {
                            String returnData = resultData.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // Reading the disabled field again yields the same text that was
                                // sent.
                                AppGlobal.getInstance().getShop().setPaypalAccount(accountEdit.getText().toString());
                                EditPaypalAccountActivity.this.finish();
                            } else {
                                Toast.makeText(EditPaypalAccountActivity.this.getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(EditPaypalAccountActivity.this.getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(EditPaypalAccountActivity.this.getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    // Unlocking runs after every outcome, including success after finish() has
                    // been requested.
                    accountEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });
            // The same field text that passed validation is sent under paypal_account.
            adapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("paypal_account", accountEdit.getText().toString()));
        }
    }
}
