/*
 * Lets the user write a reply to an existing support thread, post it through ServiceAdapter, and
 * hand the created message back to the calling screen. onCreate reads the thread from the intent
 * extras and binds the views. The send handler checks the text, disables the button and starts
 * replySupportThread with mhandler as the callback. mhandler then either restores the button on
 * failure, or puts the returned SupportMessageItem into a result intent and finishes.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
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
import com.cyvefen.android.data.SupportMessageItem;
import com.cyvefen.android.data.SupportThreadItem;

public class CreateContactMessageActivity extends AppCompatActivity {
    private SupportThreadItem threadInfo;
    private EditText msgEdit;
    private Button sendButton;

    /**
     * Receives the service outcome, chosen by the func string in the message data; a message with
     * any other func value is ignored.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // A null statusError is treated as a network failure with no server status, so a
                // generic toast is shown; otherwise AppGlobal presents the server's status.
                if (statusError == null) {
                    Toast.makeText(CreateContactMessageActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", android.widget.Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateContactMessageActivity.this, statusError);
                }
                // Re-enabling and relabelling the button lets the user retry the same text.
                sendButton.setEnabled(true);
                sendButton.setText("发送");
            } else if (func.equals(ServiceAdapter.RPC_REPLY_SUPPORT_THREAD)) {
                SupportMessageItem result = (SupportMessageItem) bundle.getSerializable("retData");
                // A message id of "-1" marks a reply the service did not accept; any other id
                // counts as created.
                if (!result.getSupportMessageId().equals("-1")) {
                    Bundle resData = new Bundle();
                    resData.putString("action", "ADD");
                    resData.putSerializable("supportMessageItem", result);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    // The caller receives action ADD plus the new item, so it can append the
                    // message to its list.
                    CreateContactMessageActivity.this.setResult(RESULT_OK, intent);
                    finish();
                } else {
                    sendButton.setEnabled(true);
                    sendButton.setText("发送");
                    Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_contact_message);

        Intent intent = getIntent();
        // The thread must be supplied under supportThreadItem; its id is the target of every reply
        // sent from this screen.
        threadInfo = (SupportThreadItem) intent.getExtras().getSerializable("supportThreadItem");

        msgEdit = (EditText) findViewById(R.id.createContactMessageContentEdit);
        sendButton = (Button) findViewById(R.id.createContactMessageSendButton);
    }

    public void createContactMessageBackButtonPress(View view) {
        finish();
    }

    public void createContactMessageSendButtonPress(View view) {
        // Only an exactly empty string is rejected; text made only of spaces still passes and is
        // sent.
        if (msgEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            // Disabling the button before the asynchronous call stops a second tap from posting a
            // duplicate reply until mhandler restores the button or the activity finishes.
            sendButton.setEnabled(false);
            sendButton.setText("发送中 ...");
            ServiceAdapter.replySupportThread(threadInfo.getSupportThreadId(),
                    msgEdit.getText().toString(), AppGlobal.getInstance().getUserInfo().getTimezone(),
                    mhandler);
        }
    }
}
