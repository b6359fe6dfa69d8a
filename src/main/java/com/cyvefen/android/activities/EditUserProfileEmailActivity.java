/*
 * Lets the user change or verify the account email with a code sent by the service. The field
 * starts with the shared user record's email, and the title changes when that email is not marked
 * verified. Sending a code checks the address, calls ServiceAdapter.sendEmailVerificationCode and
 * locks the send button for a 60-second countdown. Saving calls ServiceAdapter.updateUserEmail
 * with the address and code. Both replies arrive on mhandler; on a successful update it writes the
 * new email and verified flag into the shared record and finishes with RESULT_OK, so the profile
 * screen refreshes.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EditUserProfileEmailActivity extends AppCompatActivity {
    private TextView                titleText;
    private EditText                emailEdit;
    private EditText                codeEdit;

    private Button                  sendButton;
    private Button                  saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile_email);

        titleText = (TextView)findViewById(R.id.editUserProfileEmailTitleText);
        emailEdit = (EditText)findViewById(R.id.editUserProfileEmailEmailEdit);
        codeEdit = (EditText)findViewById(R.id.editUserProfileEmailCodeEdit);
        sendButton = (Button)findViewById(R.id.editUserProfileEmailSendCodeButton);
        saveButton = (Button)findViewById(R.id.editUserProfileEmailSaveButton);

        emailEdit.setText(AppGlobal.getInstance().getUserInfo().getEmail());
        // Here any value other than "1" counts as unverified and switches the title.
        if (!(AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("1"))) {
            titleText.setText("验证电子邮件");
        }
    }

    /**
     * The send button is left out because only the countdown controls it, so a service error does
     * not re-enable it early.
     */
    private void enableUIs(boolean enabled) {
        emailEdit.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void editUserProfileEmailSendCodeButtonPress(View ViewItem) {
        // Empty and malformed addresses are rejected before any request is made, so no code is
        // sent and no countdown starts.
        if (emailEdit.getText().toString().equals("")) {
            Toast.makeText(this, "请输入电子邮件", Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(this, "电子邮件格式不正确", Toast.LENGTH_LONG).show();
            return;
        }

        // The code is sent through the current version's action (the static API); the reply comes to mhandler.
        ServiceAdapter.sendEmailVerificationCode(emailEdit.getText().toString(), mhandler);

        // 60,000 ms with 1,000 ms ticks updates the label about once a second. The integer
        // division truncates, so 59,400 ms left shows 59.
        new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                sendButton.setText("重发(" + String.valueOf(Math.round(millisUntilFinished/1000)) + ")");
            }

            public void onFinish() {
                sendButton.setText("发送验证码");
                sendButton.setEnabled(true);
            }

        }.start();
        // The button is disabled right after the timer starts and re-enabled only by onFinish, so
        // a second send is possible only after the full minute, whatever the reply was.
        sendButton.setEnabled(false);
    }

    public void editUserProfileEmailBackButtonPress(View ViewItem) {
        finish();
    }

    public void editUserProfileEmailSaveButtonPress(View ViewItem) {
        // Only the format and a non-empty code are checked here; a wrong code comes back in the
        // reply as INVALID.
        if (!AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(this, "电子邮件格式不正确", Toast.LENGTH_LONG).show();
            return;
        } else if (codeEdit.getText().toString().equals("")) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
            return;
        }

        // The email field is locked too, so the address written on success is the same one that
        // was sent.
        enableUIs(false);
        saveButton.setText("验证中 ...");
        ServiceAdapter.updateUserEmail(emailEdit.getText().toString(), codeEdit.getText().toString(), mhandler);
    }

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditUserProfileEmailActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditUserProfileEmailActivity.this, statusError);
                }
                enableUIs(true);
                saveButton.setText("确定");
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_SEND_EMAIL_VERIFICATION_CODE)) {
                String returnData = bundle.getString("retData");
                // SUCCESS is silent. WAIT or any other result shows a toast but leaves the
                // countdown running.
                if (returnData.equals("WAIT")) {
                    Toast.makeText(EditUserProfileEmailActivity.this, "请稍后再发", Toast.LENGTH_LONG).show();
                } else if (!returnData.equals("SUCCESS")) {
                    Toast.makeText(EditUserProfileEmailActivity.this, "发送失败", Toast.LENGTH_LONG).show();
                }
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_UPDATE_USER_EMAIL)) {
                String returnData = bundle.getString("retData");
                if (returnData.equals("SUCCESS")) {
                    // The new email is also marked verified, which the profile screen shows as the
                    // green label.
                    AppGlobal.getInstance().getUserInfo().setEmail(emailEdit.getText().toString());
                    AppGlobal.getInstance().getUserInfo().setEmailVerified("1");
                    // RESULT_OK makes EditUserProfileActivity re-read the shared record it has
                    // just changed.
                    setResult(RESULT_OK);
                    finish();
                } else if (returnData.equals("EMAIL_EXISTS")) {
                    Toast.makeText(getApplicationContext(), "更新失败，电子邮件已经存在。", Toast.LENGTH_LONG).show();                } else if (returnData.equals("INVALID")) {
                    Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
                enableUIs(true);
                saveButton.setText("确定");
            }
        }
    };
}
