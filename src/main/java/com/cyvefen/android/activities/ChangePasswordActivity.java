/*
 * Changes the account password after local checks on three fields. The update handler rejects
 * empty fields, a new password shorter than 3 characters and a retype that does not match, then
 * disables the button and calls ServiceAdapter.changePassword. mhandler handles the reply. On
 * success it sends a local "LogoutEvent" broadcast and returns to RootActivity with
 * FLAG_ACTIVITY_CLEAR_TOP; a wrong old password, any other failure or a service error restores the
 * button and shows a message.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText oldPasswordNameEdit;
    private EditText newPasswordEdit;
    private EditText retypePasswordEdit;
    /**
     * Disabled with a progress label while a request is out; every failure path in mhandler
     * restores its label and enables it again.
     */
    private Button updateButton;

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ChangePasswordActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ChangePasswordActivity.this, statusError);
                }

                updateButton.setEnabled(true);
                updateButton.setText("更新密码");
            } else if (func.equals(ServiceAdapter.RPC_CHANGE_PASSWORD)) {
                String result = bundle.getString("retData");

                if (result.equals("SUCCESS")) {
                    // Broadcast the logout event.
                    LocalBroadcastManager.getInstance(ChangePasswordActivity.this).sendBroadcast(new Intent("LogoutEvent"));

                    // If RootActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
                    // activities above it, this one included, so the user lands back at that root.
                    Intent intent = new Intent(ChangePasswordActivity.this, RootActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (result.equals("INCORR_PASSWORD")) {
                    updateButton.setEnabled(true);
                    updateButton.setText("更新密码");

                    Toast.makeText(getApplicationContext(), "旧密码输入不正确", Toast.LENGTH_LONG).show();
                } else {
                    updateButton.setEnabled(true);
                    updateButton.setText("更新密码");

                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public ChangePasswordActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        oldPasswordNameEdit = (EditText)findViewById(R.id.changePasswordOldEditText);
        newPasswordEdit = (EditText)findViewById(R.id.changePasswordNewEditText);
        retypePasswordEdit = (EditText)findViewById(R.id.changePasswordReTypeEditText);
        updateButton = (Button)findViewById(R.id.changePasswordUpdateButton);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is reported as handled but does nothing; other items go to the default
        // handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void changePasswordBackButtonPress(View view) {

        finish();
    }

    public void changePasswordUpdateButtonPress(View view) {
        // Checks stop at the first failure, and an empty retype gets the same prompt as an empty
        // new password.
        if (oldPasswordNameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入旧密码", Toast.LENGTH_LONG).show();
        } else if (newPasswordEdit.getText().toString().equals(""))  {
            Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_LONG).show();
        } else if (retypePasswordEdit.getText().toString().equals(""))  {
            Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_LONG).show();
        } else if (newPasswordEdit.getText().length() < 3) {
            Toast.makeText(getApplicationContext(), "请重新输入新密码(长度不小于3)", Toast.LENGTH_LONG).show();
        } else if (!newPasswordEdit.getText().toString().equals(retypePasswordEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "两次输入的新密码不一致", Toast.LENGTH_LONG).show();
        } else {
            updateButton.setEnabled(false);
            updateButton.setText("密码更新中 ...");

            // Only the old and new values are sent; the reply arrives in mhandler as
            // RPC_CHANGE_PASSWORD.
            ServiceAdapter.changePassword(oldPasswordNameEdit.getText().toString(), newPasswordEdit.getText().toString(), mhandler);
        }
    }
}
