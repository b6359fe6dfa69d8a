/*
 * Shows the messages of one support thread passed in as the "threadItem" extra, and lets the user
 * reply to it or delete it. onCreate builds the list with a header and a footer that holds the
 * reply and delete buttons. It then calls loadThreadMessages, which fetches the messages and
 * attaches ThreadMessageListAdapter over the shared messageList. Replies come back through
 * onActivityResult and are inserted into that same list. Each way out returns the thread item with
 * an "action" extra, "update" for back and "delete" after a confirmed delete, so the caller can
 * refresh or drop its row.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.SupportMessageItem;
import com.cyvefen.android.data.SupportThreadItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportMessageActivity extends BasicActivity {

    /**
     * Thread received from the caller; its unread flag, last message and update time are changed
     * here, and it is handed back in the result.
     */
    private SupportThreadItem threadItem;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Shared with the adapter by reference, so adding to it and calling notifyDataSetChanged is
     * enough to show a new row.
     */
    private ArrayList<SupportMessageItem> messageList = new ArrayList<SupportMessageItem>();
    /**
     * Null until the first load succeeds.
     */
    private ThreadMessageListAdapter messageListAdapter;
    private ListView messageListView;
    private Button replyButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_message);

        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // The caller has to pass the thread under "threadItem"; getExtras is read without a null
        // check.
        threadItem = (SupportThreadItem) bundle.getSerializable("threadItem");

        messageListView = (ListView) findViewById(R.id.supportMessageListView);

        // Header and footer are added here, before setAdapter runs in loadThreadMessages, since
        // older platform versions reject header views added after an adapter is set.
        View header = getLayoutInflater().inflate(R.layout.listview_support_message_header, null);
        messageListView.addHeaderView(header);

        View footer = getLayoutInflater().inflate(R.layout.listview_support_message_footer, null);
        // The footer's buttons are kept in fields so the delete flow can disable them while its
        // request runs.
        replyButton = (Button) footer.findViewById(R.id.supportMessageReplyButton);
        deleteButton = (Button) footer.findViewById(R.id.supportMessageDeleteButton);
        messageListView.addFooterView(footer);

        RelativeLayout contentContainer = (RelativeLayout) findViewById(R.id.supportMessageContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainer, getLayoutInflater());

        // Runs last, because the load uses loadingIndicatorHelper and the list view set up above.
        loadThreadMessages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result is treated as a posted reply and must carry it under "messageItem"; the
        // request code is not checked.
        if(resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            SupportMessageItem supportMessageItem = (SupportMessageItem)bundle.getSerializable("messageItem");
            // Inserted at index 0, so a new reply becomes the first row, above the messages loaded
            // from the server.
            messageList.add(0, supportMessageItem);
            // Copies the reply into the thread item so the caller's thread list shows it once this
            // screen returns.
            threadItem.setLastMessage(supportMessageItem.getMessageContent());
            threadItem.setLastUpdateTime(supportMessageItem.getCreateTime());
            messageListAdapter.notifyDataSetChanged();
        }
    }

    private void loadThreadMessages()
    {
        // Covers the content container while the request runs; the same helper later shows the
        // empty or error text in place of the list.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        // Asks the service for this thread's messages; the listener gets a status string and the
        // reply JSON.
        ServiceAdapter adapter = new ServiceAdapter("support_message/get_messages", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnObject) {
                if(status.equals("SUCCESS")) {
                    try {
                        // return_data must be an array of message objects; a missing key or a
                        // malformed element throws and lands in the catch below, which shows the
                        // load failure text.
                        JSONArray dataArray = returnObject.getJSONArray("return_data");
                        SupportMessageItem item;
                        for(int i=0; i<dataArray.length(); ++i) {
                            item = new SupportMessageItem(dataArray.getJSONObject(i));
                            messageList.add(item);
                        }
                        // The adapter is created only here, after the list is filled; with 3
                        // returned messages getCount is 3, and the list view wraps them in the
                        // header and footer.
                        messageListAdapter = new ThreadMessageListAdapter(messageList);
                        messageListView.setAdapter(messageListAdapter);

                        // An empty array still sets the adapter, but keeps the indicator up with
                        // the no-messages text.
                        if(messageList.size() > 0) {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                        else {
                            loadingIndicatorHelper.showLoadingIndicator("无消息", false);
                        }
                        // Opening the thread counts as reading it; the change reaches the caller
                        // through the result set on back.
                        threadItem.setUnread("0");
                    } catch(Exception ex) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        adapter.execute(new Pair<String, String>("thread_id", threadItem.getSupportThreadId()));
    }

    /**
     * Hardware back hands the possibly updated thread back with action "update" and RESULT_OK, the
     * same result as backButtonPress.
     */
    @Override
    public void onBackPressed()
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", "update");
        bundle.putSerializable("threadItem", threadItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void backButtonPress(View view)
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", "update");
        bundle.putSerializable("threadItem", threadItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void replyButtonPress(View view)
    {
        Intent intent = new Intent(this, ReplySupportMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadItem", threadItem);
        intent.putExtras(bundle);
        // The reply screen gets the thread item; its result is handled in onActivityResult, which
        // ignores the code 90.
        startActivityForResult(intent, 90);
    }

    /**
     * Asks for confirmation first; only the positive button sends the delete request, and the
     * negative button just dismisses the dialog.
     */
    public void deleteButtonPress(View view)
    {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setTitle("删除");
        confirmDialog.setMessage("您确定要删除吗?");
        confirmDialog.setPositiveButton("删除", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The buttons are disabled and the delete label changed so no second delete or
                // reply starts while the request is pending.
                replyButton.setEnabled(false);
                replyButton.setEnabled(false);
                deleteButton.setEnabled(false);
                deleteButton.setText("删除中 ...");
                ServiceAdapter adapter = new ServiceAdapter("support_message/delete_thread", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject returnObject) {
                        // Success needs both the transport status and return_data equal to
                        // "SUCCESS"; any other value, or a missing return_data, shows the failure
                        // toast.
                        if(status.equals("SUCCESS")) {
                            try {
                                String serviceResult = returnObject.getString("return_data");
                                if(serviceResult.equals("SUCCESS")) {
                                    Bundle bundle = new Bundle();
                                    // Action "delete" tells the caller to remove this thread
                                    // instead of updating it.
                                    bundle.putString("action", "delete");
                                    bundle.putSerializable("threadItem", threadItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception ex) {
                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                        }
                        // Runs on every outcome and restores both buttons and the delete label.
                        replyButton.setEnabled(true);
                        replyButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        deleteButton.setText("删除");
                    }
                });
                adapter.execute(new Pair<String, String>("thread_id", threadItem.getSupportThreadId()));
            }
        });
        confirmDialog.setNegativeButton("取消", null);
        confirmDialog.show();
    }

    /**
     * Adapter over the list passed in; the list view adds the header and footer around it, so
     * positions here count only messages.
     */
    public class ThreadMessageListAdapter extends BaseAdapter {

        private ArrayList<SupportMessageItem> mList;

        public ThreadMessageListAdapter(ArrayList<SupportMessageItem> list)
        {
            mList = list;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on every call; convertView is not reused.
            View rowView = getLayoutInflater().inflate(R.layout.listview_support_message_cell, parent, false);
            TextView timeText = (TextView) rowView.findViewById(R.id.supportMessageCellTimeText);
            TextView userText = (TextView) rowView.findViewById(R.id.supportMessageCellUserText);
            TextView contentText = (TextView) rowView.findViewById(R.id.supportMessageCellContentText);

            SupportMessageItem item = (SupportMessageItem) getItem(position);
            timeText.setText(item.getCreateTime());
            // Sender label: the logged-in user's id shows as me, id "0" as the system, and any
            // other id as unknown.
            if(item.getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
                userText.setText("我");
            }
            else if(item.getUserId().equals("0")) {
                userText.setText("系统");
            }
            else {
                userText.setText("未知");
            }
            contentText.setText(item.getMessageContent());

            return rowView;
        }
    }

}
