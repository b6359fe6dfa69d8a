/*
 * Sends a password-reset request for an entered email address and reports the outcome. The send
 * button checks that the field is not empty, locks itself with a sending label and calls
 * ServiceAdapter.sendResetPasswordRequest. The reply or a service error comes back to mhandler,
 * which shows a dialog or toast and, in both handled cases, re-enables the button with a resend
 * label.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

public class ForgotPasswordActivity extends AppCompatActivity {

    // ------ UI Objects
    private EditText emailEdit;
    private Button sendButton;

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // ---- Get Interface Objects
        emailEdit = (EditText)findViewById(R.id.forgotPasswordEmailEdit);
        sendButton = (Button)findViewById(R.id.forgotPasswordSendButton);
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    Handler mhandler = new Handler() {
        // Branches on the bundle's "func" string; a reply for any other function is ignored and
        // leaves the button locked.
        public void handleMessage(Message msg) {

            // ---- Get Function Name
            Bundle bundle = msg.getData();
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {

                // ---- Unable To Connect
                String statusError = bundle.getString("statusError");
                // With no status error the generic network message is shown; otherwise AppGlobal
                // presents the server's status.
                if (statusError == null) {
                    Toast.makeText(ForgotPasswordActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ForgotPasswordActivity.this, statusError);
                }

                // The button is unlocked with the resend label so the user can retry after the
                // failure.
                sendButton.setEnabled(true);
                sendButton.setText("重新发送");
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_SEND_RESET_PASSWORD_REQUEST)) {

                // ---- Get Result
                String result = bundle.getString("retData");
                // SUCCESS clears the field and shows a dialog, NOT_EXIST reports an unknown
                // address, and any other result shows a generic failure.
                if (result.equals("SUCCESS")) {

                    // ---- Clear Fields
                    emailEdit.setText("");

                    // ---- Alert
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ForgotPasswordActivity.this);
                    dlgAlert.setMessage("密码重置邮件已发送至您的邮箱, 如果长时间没收到, 请查看您的垃圾邮件。");
                    dlgAlert.setCancelable(true);
                    dlgAlert.setPositiveButton("好的", null);
                    // The dialog is shown only while the activity is not finishing, since it
                    // cannot be attached to a window that is closing.
                    if (!isFinishing()) dlgAlert.create().show();
                } else if (result.equals("NOT_EXIST")) {
                    // ---- Email Does Not Exist
                    Toast.makeText(getApplicationContext(), "系统中无法找到您输入的电子邮件。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "操作失败。", Toast.LENGTH_LONG).show();
                }

                sendButton.setEnabled(true);
                sendButton.setText("重新发送");
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public void forgotPasswordBackButtonPress(View view) {
        finish();
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public void forgotPasswordSendButtonPress(View view) {

        // ---- Check For Any Input
        if (emailEdit.getText().toString().equals("")) {
            // An empty field stops here, before the button is locked or any request is sent.
            Toast.makeText(this.getApplicationContext(), "请输入注册时使用的电子邮件", Toast.LENGTH_LONG).show();
            return;
        }

        // ---- Disable Send Button
        sendButton.setEnabled(false);
        // Keeping the button locked until mhandler replies stops duplicate requests for the same
        // address.
        sendButton.setText("重置邮件发送中 ...");

        // ---- Send Information
        ServiceAdapter.sendResetPasswordRequest(emailEdit.getText().toString(), mhandler);
    }
}
