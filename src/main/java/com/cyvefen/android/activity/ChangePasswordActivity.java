/*
 * Lets the user change the password, either from an ordinary screen or as a forced step when the
 * intent carries "passwordExpired". In the expired case onCreate hides the back button and shows a
 * hint, and onBackPressed then also broadcasts "ExitEvent" locally, so the hidden button marks
 * that mode. saveButtonPress checks the fields, disables the form, and posts the old and new
 * passwords to the service. On success the callback rebuilds the user's token from the new
 * password, saves the user id and token to default shared preferences, and finishes with
 * RESULT_OK.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.ServiceAdapter;

import org.json.JSONObject;

public class ChangePasswordActivity extends BasicActivity {

    private ImageButton backButton;
    private TextView titleText;
    private TextView hintText;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button saveButton;

    /*
    This is the "Change Password" page.

    Features:
       - update user password
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        backButton = (ImageButton)this.findViewById(R.id.changePasswordBackButton);
        titleText = (TextView)this.findViewById(R.id.changePasswordTitleText);
        hintText = (TextView)this.findViewById(R.id.changePasswordHintText);
        oldPasswordEdit = (EditText)this.findViewById(R.id.passwordExpiredOldPasswordEdit);
        newPasswordEdit = (EditText)this.findViewById(R.id.passwordExpiredNewPasswordEdit);
        confirmPasswordEdit = (EditText)this.findViewById(R.id.passwordExpiredConfirmPasswordEdit);
        saveButton = (Button)this.findViewById(R.id.passwordExpiredSaveButton);

        // The extra defaults to false, so callers that omit it get the ordinary screen.
        if (this.getIntent().getBooleanExtra("passwordExpired", false)){
            // set ui
            backButton.setVisibility(View.INVISIBLE);
            titleText.setText("密码过期");
            hintText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The back button is INVISIBLE only in the expired case, so leaving that screen with the
        // system back key also broadcasts "ExitEvent". The invisible on-screen button takes no
        // clicks there.
        if (backButton.getVisibility() == View.INVISIBLE) {
            Intent intent = new Intent("ExitEvent");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void backButtonPress(View view) {
        finish();
    }
    public void saveButtonPress(View view) {
        // The checks run in order and stop at the first failure, each with its own toast: empty
        // old password, either new field empty, new password too short, then mismatch.
        if (oldPasswordEdit.getText().toString().equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), "请输入旧密码", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (newPasswordEdit.getText().toString().equals("") || confirmPasswordEdit.getText().toString().equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Rejects three characters or fewer, so a four-character password such as "abcd" is the
        // shortest accepted.
        if (newPasswordEdit.getText().length() <= 3) {
            Toast toast = Toast.makeText(getApplicationContext(), "请重新输入新密码(长度不小于3)", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
            Toast toast = Toast.makeText(getApplicationContext(), "两次输入的新密码不一致", Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // All inputs and the button stay disabled until the callback, which enables them again for
        // every outcome.
        oldPasswordEdit.setEnabled(false);
        newPasswordEdit.setEnabled(false);
        confirmPasswordEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("更新中...");

        ServiceAdapter sa = new ServiceAdapter("change_password/update_password", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        // return_data is a status string. "SUCCESS", "INCORR_PASSWORD" and
                        // "PASSWORDS_SAME" are handled by name, and anything else gets the generic
                        // failure toast.
                        String serverResult = jsonObject.getString("return_data");

                        // The token is md5 of the user id followed by md5 of the new password. The
                        // new password is read back from its field, which was disabled but not
                        // cleared.
                        if (serverResult.equals("SUCCESS")) {
                            // modify hash with new password
                            AppGlobal.getInstance().getUser().setToken(
                                    AppGlobal.md5(AppGlobal.getInstance().getUser().getUserId() +
                                            AppGlobal.md5(newPasswordEdit.getText().toString()))
                            );
                            // save to preference
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this).edit();
                            // Overwrites the stored userId and userToken so that the saved token
                            // matches the new password; apply() writes them in the background.
                            editor.putString("userId", String.valueOf(AppGlobal.getInstance().getUser().getUserId()));
                            editor.putString("userToken", String.valueOf(AppGlobal.getInstance().getUser().getToken()));
                            editor.apply();

                            setResult(RESULT_OK);
                            ChangePasswordActivity.this.finish();
                        }
                        else if (serverResult.equals("INCORR_PASSWORD")) {
                            Toast toast = Toast.makeText(getApplicationContext(), "旧密码不正确", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else if (serverResult.equals("PASSWORDS_SAME")) {
                            Toast toast = Toast.makeText(getApplicationContext(), "新密码不能与旧密码相同", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            Toast toast = Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    catch(Exception e) {
                        Toast toast = Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG);
                    toast.show();
                }

                oldPasswordEdit.setEnabled(true);
                newPasswordEdit.setEnabled(true);
                confirmPasswordEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("更新密码");
            }
        });

        // Only the two passwords are sent. The confirmation field is checked locally and is not
        // included in the request.
        sa.execute(new Pair("old_password", oldPasswordEdit.getText().toString()),
                new Pair("new_password", newPasswordEdit.getText().toString()));
    }
}
