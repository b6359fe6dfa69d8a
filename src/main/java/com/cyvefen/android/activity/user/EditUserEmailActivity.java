/*
 * Lets the signed-in user change or verify the email address held on the shared user object in
 * AppGlobal. The form is prefilled from that object. The send handler validates the address, asks
 * the service for a verification code, then locks the send button for a 60-second countdown. The
 * save handler posts the address and code together, and only a SUCCESS reply writes the new email
 * and a verified flag of "1" back to the shared user and returns RESULT_OK to the caller. Both
 * handlers disable their controls while a request is in flight and restore them in the listener.
 */
package com.cyvefen.android.activity.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class EditUserEmailActivity extends BasicActivity {
    private TextView titleText;
    private EditText emailEdit;
    private EditText codeEdit;
    private Button sendButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_email);

        titleText = (TextView) findViewById(R.id.editUserEmailTitleText);
        emailEdit = (EditText) findViewById(R.id.editUserEmailEdit);
        codeEdit = (EditText) findViewById(R.id.editUserEmailCodeEdit);
        sendButton = (Button) findViewById(R.id.editUserEmailSendButton);
        saveButton = (Button) findViewById(R.id.editUserEmailSaveButton);

        emailEdit.setText(AppGlobal.getInstance().getUser().getEmail());

        // When the stored verified flag is anything other than "1", the screen is titled for
        // verifying rather than changing the address. The comparison is called on the flag value,
        // so getEmailVerified must return a non-null string here.
        if (!AppGlobal.getInstance().getUser().getEmailVerified().equals("1")) {
            titleText.setText("验证邮箱");
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Checks run in order, emptiness first and then format, so an empty field gets only the empty
     * message. The button is disabled before the request so a second tap cannot start a parallel
     * send.
     */
    public void sendButtonPress(View view) {
        if (TextUtils.isEmpty(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "邮箱不能为空", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "邮箱格式不正确", Toast.LENGTH_LONG).show();
        } else {
            sendButton.setEnabled(false);
            sendButton.setText("发送中...");
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_user_email/send_verification_code", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    // A non-SUCCESS status, a missing return_data, or any return_data other than
                    // SUCCESS or WAIT all show the same send-failed toast. A SUCCESS reply shows
                    // nothing.
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnData = result.getString("return_data");
                            if (returnData.equals("WAIT")) {
                                Toast.makeText(getApplicationContext(), "请稍后再发", Toast.LENGTH_LONG).show();
                            } else if (!returnData.equals("SUCCESS")) {
                                Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                    }

                    // The countdown starts after every reply, failures included, so the button
                    // stays disabled for the full 60 seconds either way and is re-enabled only in
                    // onFinish.
                    new CountDownTimer(60 * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // The integer division happens before Math.round, so the seconds shown
                            // are truncated: 59,400 ms left gives 59, and 1,999 ms gives 1.
                            sendButton.setText("重发(" + Math.round(millisUntilFinished / 1000) + ")");
                        }

                        public void onFinish() {
                            sendButton.setText("发送验证码");
                            sendButton.setEnabled(true);
                        }
                    }.start();
                }
            });
            serviceAdapter.execute(new Pair<String, String>("email", emailEdit.getText().toString()));
        }
    }

    /**
     * Unlike sending, the code must also be non-empty. The format check comes last, so an empty
     * code is reported before a malformed address.
     */
    public void saveButtonPress(View view) {
        if (TextUtils.isEmpty(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "邮箱不能为空", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "邮箱格式不正确", Toast.LENGTH_LONG).show();
        } else {
            // The email field is locked along with the code, so the address read again on success
            // is the one that was submitted.
            emailEdit.setEnabled(false);
            codeEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_user_email/update_email", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnData = result.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                AppGlobal.getInstance().getUser().setEmail(emailEdit.getText().toString());
                                AppGlobal.getInstance().getUser().setEmailVerified("1");
                                // The caller receives RESULT_OK only after the shared user already
                                // holds the new email and verified flag.
                                setResult(RESULT_OK);
                                finish();
                            } else if (returnData.equals("INVALID")) {
                                Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_LONG).show();
                            } else if (returnData.equals("EXIST")) {
                                Toast.makeText(getApplicationContext(), "更新失败，电子邮件已经存在。", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Controls are re-enabled after every reply, so a rejected or failed save
                    // leaves the form editable for another try.
                    emailEdit.setEnabled(true);
                    codeEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });
            serviceAdapter.execute(new Pair<String, String>("email", emailEdit.getText().toString()), new Pair<String, String>("code", codeEdit.getText().toString()));
        }
    }
}
