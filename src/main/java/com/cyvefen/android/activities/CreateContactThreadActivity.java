/*
 * Composes a new support thread with a chosen category and text, creates it through
 * ServiceAdapter, and returns the created SupportThreadItem to the caller. The category starts at
 * a default label and is changed through a context menu attached to the category button. That menu
 * opens on a long press or through the button's press handler. The send handler checks the text,
 * disables the button and calls createSupportThread with mhandler. On success mhandler packs the
 * result with action ADD and finishes; on failure it restores the button so the user can retry.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupportThreadItem;

public class CreateContactThreadActivity extends AppCompatActivity {
    private EditText contentEdit;
    private Button sendButton;
    private Button selectCategoryButton;
    /**
     * Holds the current category label, which is sent to the service as the thread category, so
     * the menu titles are also the values the service receives.
     */
    private String threadCategory;

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            // Dispatch mirrors the reply screen: a service error or the create-thread result; any
            // other func value is ignored.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CreateContactThreadActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", android.widget.Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateContactThreadActivity.this, statusError);
                }
                sendButton.setEnabled(true);
                sendButton.setText("发送");
            } else if (func.equals(ServiceAdapter.RPC_CREATE_SUPPORT_THREAD)) {
                SupportThreadItem result = (SupportThreadItem) bundle.getSerializable("retData");
                // A thread id of "-1" means the service did not create the thread; the button is
                // restored and a failure toast is shown.
                if (!result.getSupportThreadId().equals("-1")) {
                    Bundle resData = new Bundle();
                    resData.putString("action", "ADD");
                    resData.putSerializable("supportThreadItem", result);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    CreateContactThreadActivity.this.setResult(RESULT_OK, intent);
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
        setContentView(R.layout.activity_create_contact_thread);

        contentEdit = (EditText) findViewById(R.id.createContactThreadContentEdit);
        sendButton = (Button) findViewById(R.id.createContactThreadSendButton);
        // The default equals the first menu entry, so the category is set even if the user never
        // opens the menu.
        threadCategory = "意见与反馈";
        selectCategoryButton = (Button) findViewById(R.id.createContactThreadCategoryButton);
        selectCategoryButton.setText("选择种类:" + threadCategory);
        // Registering the button is what makes both a long press and openContextMenu in the press
        // handler show the category menu.
        registerForContextMenu(selectCategoryButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("请选择");
        // All three items share group 0, order 0 and the button's view id, so
        // onContextItemSelected cannot tell them apart by id and reads the title instead.
        menu.add(0, v.getId(), 0, "意见与反馈");
        menu.add(0, v.getId(), 0, "产品咨询");
        menu.add(0, v.getId(), 0, "报告问题");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The chosen title becomes the category; for example, picking the third entry sets
        // threadCategory to that label and relabels the button with it.
        threadCategory = item.getTitle().toString();
        selectCategoryButton.setText ("选择种类:" + threadCategory);
        return true;
    }

    public void createContactThreadBackButtonPress(View view) {
        finish();
    }

    public void createContactThreadCategoryButtonPress(View view) {
        // Lets a normal tap open the same menu that registerForContextMenu attached for long
        // presses.
        openContextMenu(view);
    }

    public void createContactThreadSendButtonPress(View view) {
        // Only an exactly empty string is rejected; the category needs no check because it always
        // holds one of the menu labels.
        if (contentEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            // The button stays disabled until mhandler handles the result, which blocks a
            // duplicate thread from repeated taps.
            sendButton.setEnabled(false);
            sendButton.setText("发送中 ...");
            ServiceAdapter.createSupportThread(threadCategory, contentEdit.getText().toString(),
                    AppGlobal.getInstance().getUserInfo().getTimezone(),
                    mhandler);
        }
    }
}
