/*
 * Sends a password reset email to an address the user types. The send handler validates the
 * address and posts it to forgot_password/send_reset_email. The wait field then decides what
 * happens to the send button once the reply arrives: after SUCCESS or WAIT a 60-second countdown
 * holds it, and after any other outcome it is re-enabled at once. A SUCCESS reply also shows a
 * dismissible dialog telling the user to check their inbox and spam folder.
 */
package com.cyvefen.android.activity.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BasicActivity {
    private EditText emailEdit;
    private Button sendButton;
    /**
     * Set by the listener only for SUCCESS and WAIT replies, and read at the end of the listener
     * to choose between the countdown and an immediate re-enable.
     */
    boolean wait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        emailEdit = (EditText) findViewById(R.id.forgotPasswordEmailEdit);
        sendButton = (Button) findViewById(R.id.forgotPasswordSendButton);
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void sendButtonPress(View view) {
        if (TextUtils.isEmpty(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "电子邮件不能为空", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "电子邮件格式不正确", Toast.LENGTH_LONG).show();
        } else {
            // Cleared before each request, so a WAIT or SUCCESS from an earlier send cannot start
            // a countdown for this one.
            wait = false;
            sendButton.setEnabled(false);
            sendButton.setText("发送中...");
            ServiceAdapter serviceAdapter = new ServiceAdapter("forgot_password/send_reset_email", false, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnData = result.getString("return_data");
                            // NOT_EXIST leaves wait false, so the button comes back immediately
                            // and the user can correct the address.
                            if (returnData.equals("NOT_EXIST")) {
                                Toast.makeText(getApplicationContext(), "系统中无法找到您输入的电子邮件", Toast.LENGTH_LONG).show();
                            } else if (returnData.equals("WAIT")) {
                                wait = true;
                                Toast.makeText(getApplicationContext(), "操作过于频繁，请稍后再试。", Toast.LENGTH_LONG).show();
                            } else if (returnData.equals("SUCCESS")) {
                                wait = true;
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                                dialogBuilder.setMessage("密码重置邮件已发送至您的邮箱, 如果长时间没收到, 请查看您的垃圾邮件。");
                                dialogBuilder.setCancelable(true);
                                dialogBuilder.setPositiveButton("好的", null);
                                AlertDialog alertDialog = dialogBuilder.create();
                                // Skips the dialog if the activity is already finishing, since the
                                // reply can arrive after the user has left the screen.
                                if (!isFinishing()) alertDialog.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                    }

                    // For example, a non-SUCCESS status or an unreadable reply leaves wait false,
                    // so the button is restored with no countdown.
                    if (wait) {
                        new CountDownTimer(60 * 1000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                // Integer division truncates before rounding: 30,900 ms left shows
                                // 30.
                                sendButton.setText("重发(" + Math.round(millisUntilFinished / 1000) + ")");
                            }

                            public void onFinish() {
                                sendButton.setEnabled(true);
                                sendButton.setText("发送重置密码邮件");
                            }
                        }.start();
                    } else {
                        sendButton.setEnabled(true);
                        sendButton.setText("发送重置密码邮件");
                    }
                }
            });
            serviceAdapter.execute(new Pair<String, String>("email", emailEdit.getText().toString()));
        }
    }
}
