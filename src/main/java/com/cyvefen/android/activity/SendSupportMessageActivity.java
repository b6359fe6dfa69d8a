/*
 * Lets the user write a support message, choose a category from a context menu and post both to
 * the support service. The category label, message box and send button are looked up once in
 * onCreate and shared by the other handlers. selectCategoryPress opens the category menu and
 * onContextItemSelected copies the chosen title into the label. sendButtonPress locks the form,
 * sends the label text and message, and on success returns the new thread to the caller through
 * the activity result before finishing.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.SupportThreadItem;

import org.json.JSONObject;

public class SendSupportMessageActivity extends BasicActivity {

    /**
     * Holds the chosen category; its current text is sent as the category value.
     */
    private TextView categoryText;
    /**
     * Its enabled state also serves as the "not sending" flag that selectCategoryPress checks.
     */
    private EditText messageEdit;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_support_message);

        this.categoryText = findViewById(R.id.sendSupportMessageCategoryText);
        this.messageEdit = findViewById(R.id.sendSupportMessageEdit);
        this.sendButton = findViewById(R.id.sendSupportMessageSendButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every entry gets the same item id, the clicked view's id, so entries can only be told
        // apart by their titles.
        menu.setHeaderTitle("选择种类");
        menu.add(Menu.NONE, v.getId(), 0, "产品咨询");
        menu.add(Menu.NONE, v.getId(), 0, "意见反馈");
        menu.add(Menu.NONE, v.getId(), 0, "报告问题");
        menu.add(Menu.NONE, v.getId(), 0, "其它");
        menu.add(Menu.NONE, v.getId(), 0, "返回");
    }

    /**
     * Copies the selected title into the category label, except for the final menu entry, which
     * only closes the menu; returns true so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        if (!item.getTitle().equals("返回")) {
            this.categoryText.setText(item.getTitle());
        }
        return true;
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * The menu is registered only while it opens and is unregistered at once, so a long press on
     * the view does not show it. It is skipped while a send is running.
     */
    public void selectCategoryPress(View view) {
        if (this.messageEdit.isEnabled()) {
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    }

    /**
     * Rejects empty text with a toast; otherwise disables input and the button until the service
     * answers.
     */
    public void sendButtonPress(View view) {
        if (TextUtils.isEmpty(this.messageEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入消息内容", Toast.LENGTH_LONG).show();
        } else {
            this.messageEdit.setEnabled(false);
            this.sendButton.setEnabled(false);
            this.sendButton.setText("发送中 ...");

            // Kept so the listener can set the result on this activity and finish it.
            final SendSupportMessageActivity activity = this;
            ServiceAdapter service = new ServiceAdapter("send_support_message/send_message", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject content) {
                    // Only a SUCCESS status whose return_data parses into a thread with an id
                    // other than "-1" counts as sent; each other path, including a parse
                    // exception, shows the same failure toast.
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = content.getJSONObject("return_data");
                            SupportThreadItem threadItem = new SupportThreadItem(returnData);
                            if (!threadItem.getSupportThreadId().equals("-1")) {
                                Bundle bundle = new Bundle();
                                // The caller reads this thread back from the result extras under
                                // the "threadItem" key.
                                bundle.putSerializable("threadItem", threadItem);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                activity.setResult(RESULT_OK, intent);
                                activity.finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
                    }
                    // Runs on every path, so the form is usable again after a failure.
                    messageEdit.setEnabled(true);
                    sendButton.setEnabled(true);
                    sendButton.setText("发送");
                }
            });

            // The category is sent as the label text, whatever it currently shows.
            service.execute(
                new Pair("category", this.categoryText.getText().toString()),
                new Pair("message_content", this.messageEdit.getText().toString())
            );
        }
    }
}
