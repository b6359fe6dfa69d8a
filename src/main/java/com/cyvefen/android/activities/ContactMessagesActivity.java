/*
 * Shows the messages of one support thread, passed in as the "supportThreadItem" extra, and lets
 * the user reply to it or delete it. onCreate builds the list with a reply header and a delete
 * footer, hides it, and asks ServiceAdapter for the messages. Every server reply arrives in
 * mhandler, keyed by its "func" string. A reply written on the next screen comes back through
 * onActivityResult and is added to the shared itemList and to threadInfo, and the updated flag
 * decides whether the back button reports an UPDATE to the caller.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupportMessageItem;
import com.cyvefen.android.data.SupportThreadItem;

import java.util.ArrayList;

public class ContactMessagesActivity extends AppCompatActivity {

    private ListView messageListView;
    private Button replyButton;
    private Button deleteButton;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * The thread being shown; its id drives both the load and the delete request, and its
     * last-message fields are rewritten after a reply so the caller can refresh its own row.
     */
    private SupportThreadItem threadInfo;
    private ThreadMessageListAdapter messageListAdapter;
    /**
     * Stays null until the message list arrives; the adapter holds this same list object, so items
     * added in onActivityResult appear after notifyDataSetChanged.
     */
    private ArrayList<SupportMessageItem> itemList;
    /**
     * Set once a reply is added; only then does the back button hand threadInfo back with an
     * UPDATE action.
     */
    private boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_messages);

        Intent intent = getIntent();
        // getExtras is used without a check, so the caller must supply extras; a missing
        // "supportThreadItem" leaves threadInfo null, and loadThreadMessages then sends no
        // request.
        threadInfo = (SupportThreadItem) intent.getExtras().getSerializable("supportThreadItem");

        messageListView = (ListView) findViewById(R.id.contactMessagesListView);

        View header = getLayoutInflater().inflate(R.layout.listview_contact_messages_header, null);
        replyButton = (Button) header.findViewById(R.id.contactMessagesReplyButton);
        // The reply and delete buttons live in the list's header and footer, so they scroll with
        // the messages and are found through the inflated views rather than the activity layout.
        messageListView.addHeaderView(header);

        View footer = getLayoutInflater().inflate(R.layout.listview_contact_messages_footer, null);
        deleteButton = (Button) footer.findViewById(R.id.contactMessagesDeleteButton);
        messageListView.addFooterView(footer);

        // The list stays hidden behind the loading indicator until refreshLoadingIndicatorHelper
        // sees at least one message.
        messageListView.setVisibility(View.GONE);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (LinearLayout) findViewById(R.id.contactMessagesContentContainer), getLayoutInflater());

        loadThreadMessages();

    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Each message names the RPC it answers under "func" and carries its payload under
            // "retData"; an error may carry a "statusError" code, and without one a generic toast
            // is shown.
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ContactMessagesActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ContactMessagesActivity.this, statusError);
                }
                // Both buttons are released here because an error can be the answer to the delete
                // request, which had disabled them and relabelled the delete button.
                replyButton.setEnabled(true);
                deleteButton.setEnabled(true);
                deleteButton.setText("删除");
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_GET_THREAD_MESSAGE_LIST)) {
                itemList = (ArrayList<SupportMessageItem>) bundle.getSerializable("retData");
                messageListAdapter = new ThreadMessageListAdapter(itemList);
                messageListView.setAdapter(messageListAdapter);
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_DELETE_SUPPORT_THREAD)) {
                replyButton.setEnabled(true);
                // Only the exact string "SUCCESS" counts as a deleted thread; any other reply
                // restores the delete button and shows a failure toast.
                if (bundle.getString("retData").equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    resData.putString("action", "DELETE");
                    resData.putSerializable("supportThreadItem", threadInfo);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    // The caller gets action "DELETE" with the same thread object, so it can drop
                    // that thread from its own list.
                    setResult(RESULT_OK, intent);
                    ContactMessagesActivity.this.finish();
                } else {
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
                refreshLoadingIndicatorHelper();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 90:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    // Request code 90 is the reply screen; an "ADD" result carries the new
                    // message, which goes to index 0 so the newest message is listed first.
                    if (action.equals("ADD")) {
                        SupportMessageItem item = (SupportMessageItem) res.getSerializable("supportMessageItem");
                        itemList.add(0, item);
                        messageListAdapter.notifyDataSetChanged();
                        updated = true;
                        // Copying the reply's time and text onto threadInfo keeps the thread
                        // summary returned on back in step with the list.
                        threadInfo.setLastUpdateTime(item.getCreateTime());
                        threadInfo.setLastMessage(item.getMessageContent());
                    }
                }
                break;
        }
    }

    private void refreshLoadingIndicatorHelper() {
        // A list that is empty or not yet loaded hides the ListView and shows a static message;
        // one or more items show the list.
        if (itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            messageListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("您没有创建任何商品种类");
            messageListView.setVisibility(View.GONE);
        }
    }

    private void loadThreadMessages() {
        if (threadInfo != null) {
            ServiceAdapter.getThreadMessageList(threadInfo.getSupportThreadId(),
                    AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
        }
    }

    public void contactMessagesBackButtonPress(View view) {
        // Without a reply the activity closes with no result set, so the caller sees no change.
        if (updated) {
            Bundle resData = new Bundle();
            resData.putString("action", "UPDATE");
            resData.putSerializable("supportThreadItem", threadInfo);
            Intent intent = new Intent();
            intent.putExtras(resData);
            setResult(RESULT_OK, intent);
        }
        this.finish();
    }

    public void contactMessagesReplyButtonPress(View view) {
        Intent intent = new Intent(this, CreateContactMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("supportThreadItem", threadInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, 90);
    }

    public void contactMessagesDeleteButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("删除").setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both buttons stay disabled until mhandler answers, so a second delete or
                        // a reply cannot start while the request is pending.
                        replyButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        ServiceAdapter.deleteSupportThread(threadInfo.getSupportThreadId(), mhandler);
                    }
                }).setNegativeButton("取消", null).show();
    }

    public class ThreadMessageListAdapter extends BaseAdapter {

        /**
         * Holds the activity's itemList itself, so changes the activity makes show through after
         * notifyDataSetChanged.
         */
        private ArrayList<SupportMessageItem> mList;

        public ThreadMessageListAdapter(ArrayList<SupportMessageItem> itemList) {
            super();
            this.mList = itemList;

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            View row = getLayoutInflater().inflate(
                    R.layout.listview_contact_message_cell, parent, false);
            TextView timeText = (TextView) row
                    .findViewById(R.id.contactMessageCellTimeText);
            TextView userText = (TextView) row
                    .findViewById(R.id.contactMessageCellUserText);
            TextView contentText = (TextView) row
                    .findViewById(R.id.contactMessageCellContentText);

            SupportMessageItem item = (SupportMessageItem) getItem(position);
            timeText.setText(item.getCreateTime());
            // The author label compares each message's user id with the signed-in user's id: a
            // match is labelled as the user, id "0" as the system, and any other id as unknown.
            if (item.getUserId().equals(AppGlobal.getInstance().getUserInfo().getUserId()))
                userText.setText("我");
            else if (item.getUserId().equals("0"))
                userText.setText("系统");
            else
                userText.setText("未知");
            contentText.setText(item.getMessageContent());

            return row;
        }
    }

}
