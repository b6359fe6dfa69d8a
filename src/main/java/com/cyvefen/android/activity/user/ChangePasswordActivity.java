/*
 * Lets a signed-in user change their password, either by choice or, when launched with the
 * "passwordExpired" extra, as a forced step with no back button and a visible hint.
 * saveButtonPress checks the three fields locally, then sends the old and new passwords to
 * "change_password/update_password". On success the global user's token is recomputed from the
 * user id and the new password and saved with the id to the default shared preferences, and the
 * activity finishes with RESULT_OK. The back button's visibility doubles as the expired-mode flag
 * that onBackPressed reads.
 */
package com.cyvefen.android.activity.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class ChangePasswordActivity extends BasicActivity {
    private ImageButton backButton;
    private TextView titleText;
    private TextView hintText;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        backButton = (ImageButton)findViewById(R.id.changePasswordBackButton);
        titleText = (TextView)findViewById(R.id.changePasswordTitleText);
        hintText = (TextView)findViewById(R.id.changePasswordHintText);

        oldPasswordEdit = (EditText)findViewById(R.id.passwordExpiredOldPasswordEdit);
        newPasswordEdit = (EditText)findViewById(R.id.passwordExpiredNewPasswordEdit);
        confirmPasswordEdit = (EditText)findViewById(R.id.passwordExpiredConfirmPasswordEdit);
        saveButton = (Button)findViewById(R.id.passwordExpiredSaveButton);

        // The back button is hidden with INVISIBLE specifically, because onBackPressed tests for
        // exactly that value to decide whether to broadcast.
        if (getIntent().getBooleanExtra("passwordExpired",false)){
            backButton.setVisibility(View.INVISIBLE);
            titleText.setText("密码过期");
            hintText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed(){
        // In expired mode, leaving also sends the local "ExitEvent" broadcast to any receiver
        // registered for it.
        finish();
        if (backButton.getVisibility() == View.INVISIBLE)
            LocalBroadcastManager.getInstance(ChangePasswordActivity.this).sendBroadcast(new Intent("ExitEvent"));
    }

    public void backButtonPress(View sender){
        finish();
    }

    public void saveButtonPress(View sender){
        // Checks stop at the first failure, each with its own toast: empty old password, either
        // new field empty, a new password of three characters or fewer (for example "abc" is
        // rejected and "abcd" passes), then a mismatch between the two new fields.
        if (oldPasswordEdit.getText().toString().equals(""))
            Toast.makeText(getApplicationContext(), "请输入旧密码", Toast.LENGTH_LONG).show();
        else if (newPasswordEdit.getText().toString().equals("") || confirmPasswordEdit.getText().toString().equals(""))
            Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_LONG).show();
        else if (newPasswordEdit.getText().length() <= 3)
            Toast.makeText(getApplicationContext(), "请重新输入新密码(长度不小于3)", Toast.LENGTH_LONG).show();
        else if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))
            Toast.makeText(getApplicationContext(), "两次输入的新密码不一致", Toast.LENGTH_LONG).show();
        else {
            // The inputs stay locked while the request runs and are unlocked in the callback on
            // every outcome, so the fields still hold the values that were sent.
            oldPasswordEdit.setEnabled(false);
            newPasswordEdit.setEnabled(false);
            confirmPasswordEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("更新中...");
            ServiceAdapter serviceAdapter = new ServiceAdapter("change_password/update_password",true,new ServiceAdapter.Listener(){
                @Override
                public void onComplete(final String result,final JSONObject returnObj) {
                    if (result.equals("SUCCESS")){
                        try {
                            String returnData = returnObj.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // The token is md5(userId + md5(newPassword)). It is built from
                                // the new-password field, which is unchanged because it was
                                // disabled during the request.
                                AppGlobal.getInstance().getUser().setToken(AppGlobal.md5(AppGlobal.getInstance().getUser().getUserId() + AppGlobal.md5(newPasswordEdit.getText().toString())));
                                // The id and token are stored as strings under "userId" and
                                // "userToken". apply() writes them in the background.
                                SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this).edit();
                                editor.putString("userId",String.valueOf(AppGlobal.getInstance().getUser().getUserId()));
                                editor.putString("userToken",String.valueOf(AppGlobal.getInstance().getUser().getToken()));
                                editor.apply();
                                setResult(RESULT_OK);
                                finish();
                            }
                            else if (returnData.equals("INCORR_PASSWORD"))
                                Toast.makeText(getApplicationContext(), "旧密码不正确", Toast.LENGTH_LONG).show();
                            else if (returnData.equals("PASSWORDS_SAME"))
                                Toast.makeText(getApplicationContext(), "新密码不能与旧密码相同", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                        catch (Exception exp) {
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    oldPasswordEdit.setEnabled(true);
                    newPasswordEdit.setEnabled(true);
                    confirmPasswordEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("更新密码");
                }
            });
            // Both passwords are sent as plain request parameters, in the order old then new.
            serviceAdapter.execute(new Pair<String, String>("old_password",oldPasswordEdit.getText().toString()),new Pair<String, String>("new_password",newPasswordEdit.getText().toString()));
        }
    }
}
