/*
 * Lets the user set or change the account mobile number with a code sent by the service. The field
 * starts with the shared user record's number. Sending a code needs a non-empty number, calls
 * ServiceAdapter.sendMobileVerificationCode and locks the send button for a 60-second countdown.
 * Saving calls ServiceAdapter.updateUserMobile with the number and code. Both replies arrive on
 * mhandler; on a successful update it stores the number in the shared record and finishes with
 * RESULT_OK, so the profile screen refreshes.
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
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EditUserProfileMobileActivity extends AppCompatActivity {
    private EditText                mobileEdit;
    private EditText                codeEdit;

    private Button                  sendButton;
    private Button                  saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile_mobile);

        mobileEdit = (EditText)findViewById(R.id.editUserProfileMobileMobileEdit);
        codeEdit = (EditText)findViewById(R.id.editUserProfileMobileCodeEdit);
        sendButton = (Button)findViewById(R.id.editUserProfileMobileSendCodeButton);
        saveButton = (Button)findViewById(R.id.editUserProfileMobileSaveButton);

        mobileEdit.setText(AppGlobal.getInstance().getUserInfo().getMobileNumber());
    }

    /**
     * The send button is left out because only the countdown controls it, so a service error does
     * not re-enable it early.
     */
    private void enableUIs(boolean enabled) {
        mobileEdit.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void editUserProfileMobileSendCodeButtonPress(View ViewItem) {
        // Only an empty number is rejected. No format check is made before the code is requested.
        if (mobileEdit.getText().toString().equals("")) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
            return;
        }

        // The code is sent through the current version's action (the static API); the reply comes to mhandler.
        ServiceAdapter.sendMobileVerificationCode(mobileEdit.getText().toString(), mhandler);

        // 60,000 ms with 1,000 ms ticks updates the label about once a second. The integer
        // division truncates, so 30,700 ms left shows 30.
        new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                sendButton.setText("重发(" + String.valueOf(Math.round(millisUntilFinished/1000)) + ")");
            }

            public void onFinish() {
                sendButton.setText("发送验证码");
                sendButton.setEnabled(true);
            }

        }.start();
        // The button is re-enabled only by onFinish, so another send waits out the full minute
        // whatever the reply was.
        sendButton.setEnabled(false);
    }

    public void editUserProfileMobileBackButtonPress(View ViewItem) {
        finish();
    }

    public void editUserProfileMobileSaveButtonPress(View ViewItem) {
        if (mobileEdit.getText().toString().equals("")) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
            return;
        } else if (codeEdit.getText().toString().equals("")) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
            return;
        }

        // The number field is locked during the request, so the value stored on success is the one
        // that was sent.
        enableUIs(false);
        saveButton.setText("验证中 ...");
        ServiceAdapter.updateUserMobile(mobileEdit.getText().toString(), codeEdit.getText().toString(), mhandler);
    }

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditUserProfileMobileActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditUserProfileMobileActivity.this, statusError);
                }
                enableUIs(true);
                saveButton.setText("确定");
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_SEND_MOBILE_VERIFICATION_CODE)) {
                String returnData = bundle.getString("retData");
                // SUCCESS is silent. WAIT or any other result shows a toast without stopping the
                // countdown.
                if (returnData.equals("WAIT")) {
                    Toast.makeText(EditUserProfileMobileActivity.this, "请稍后再发", Toast.LENGTH_LONG).show();
                } else if (!returnData.equals("SUCCESS")) {
                    Toast.makeText(EditUserProfileMobileActivity.this, "发送失败", Toast.LENGTH_LONG).show();
                }
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_UPDATE_USER_MOBILE)) {
                String returnData = bundle.getString("retData");
                // Only the number is stored; no verified flag is set, since the profile screen
                // treats any non-empty number as verified.
                if (returnData.equals("SUCCESS")) {
                    AppGlobal.getInstance().getUserInfo().setMobileNumber(mobileEdit.getText().toString());
                    // RESULT_OK makes EditUserProfileActivity re-read the shared record and show
                    // the new number.
                    setResult(RESULT_OK);
                    finish();
                } else if (returnData.equals("INVALID")) {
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
