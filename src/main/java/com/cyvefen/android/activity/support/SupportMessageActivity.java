/*
 * Shows the messages of one support thread, passed in as the serializable "threadItem" extra, and
 * fetches them from "support_message/get_messages" keyed by the thread id. The messages are listed
 * through the inner adapter between a header and a footer that holds the reply and delete buttons.
 * The thread item is the shared state: a successful load marks it read, and replies returned from
 * the reply screen under request code 90 are put at the top of the list and copied into its last
 * message and update time. Every exit hands the item back with an "action" of "update", or
 * "delete" after a confirmed server delete.
 */
package com.cyvefen.android.activity.support;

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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupportMessageItem;
import com.cyvefen.android.data.SupportThreadItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportMessageActivity extends BasicActivity {
    /**
     * Taken from the launching intent and returned with RESULT_OK on every exit, so the unread
     * flag, last message and update time changed here leave this screen only through those result
     * intents.
     */
    private SupportThreadItem threadItem;
    /**
     * Loaded messages are appended in server order, while replies added here are inserted at index
     * 0. The adapter wraps this same list object, so changes show once notifyDataSetChanged runs.
     */
    private ArrayList<SupportMessageItem> messageList = new ArrayList<SupportMessageItem>();
    private ListView messageListView;
    /**
     * Created only inside the load callback, after the server data has been parsed into
     * messageList.
     */
    private ThreadMessageListAdapter messageListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private Button replyButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_message);
        // intent
        threadItem = (SupportThreadItem)getIntent().getExtras().getSerializable("threadItem");
        // init list view
        messageListView = (ListView)findViewById(R.id.supportMessageListView);
        // Header and footer are added here, before the load callback calls setAdapter. The reply
        // and delete buttons are looked up in the footer view because they belong to it, not to
        // the activity layout.
        View headerView = getLayoutInflater().inflate(R.layout.listview_support_message_header,null);
        messageListView.addHeaderView(headerView);
        View footerView = getLayoutInflater().inflate(R.layout.listview_support_message_footer,null);
        replyButton = (Button)footerView.findViewById(R.id.supportMessageReplyButton);
        deleteButton = (Button)footerView.findViewById(R.id.supportMessageDeleteButton);
        messageListView.addFooterView(footerView);
        // loading indicator
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.supportMessageContentContainer), getLayoutInflater());
        // load
        loadThreadMessages();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any OK result is taken to carry a "messageItem" extra. The new reply goes to position 0
        // so it shows at the top, and its text and time are copied into the thread item that the
        // back handlers return.
        super.onActivityResult(requestCode, resultCode, data);
        // the only activity code is 90, no need to check requestCode
        if (resultCode == RESULT_OK) {
            SupportMessageItem messageItem = (SupportMessageItem)data.getExtras().getSerializable("messageItem");
            messageList.add(0,messageItem);
            threadItem.setLastMessage(messageItem.getMessageContent());
            threadItem.setLastUpdateTime(messageItem.getCreateTime());
            messageListAdapter.notifyDataSetChanged();
        }
    }

    private void loadThreadMessages(){
        // Passes true while loading, whereas the final states below (无消息 for an empty result, 加载失败
        // for a failure) pass false.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...",true);
        ServiceAdapter serviceAdapter = new ServiceAdapter("support_message/get_messages", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(final String result, JSONObject returnObj) {
                // Only a "SUCCESS" result fills the list. Any other result, or any exception while
                // reading "return_data" or building items, shows the load-failed message instead.
                if (result.equals("SUCCESS")){
                    try {
                        JSONArray jsonArray = returnObj.getJSONArray("return_data");
                        // Each array element becomes one SupportMessageItem in array order. An
                        // empty array leaves the list empty, so the indicator stays up with the
                        // no-messages text instead of being hidden.
                        for (int i = 0; i < jsonArray.length(); i++){
                            SupportMessageItem messageItem = new SupportMessageItem(jsonArray.getJSONObject(i));
                            messageList.add(messageItem);
                        }
                        messageListAdapter = new ThreadMessageListAdapter(messageList);
                        messageListView.setAdapter(messageListAdapter);
                        if (messageList.size() > 0)
                            loadingIndicatorHelper.hideLoadingIndicator();
                        else
                            loadingIndicatorHelper.showLoadingIndicator("无消息",false);
                        // clear unread
                        threadItem.setUnread("0");
                    }
                    catch (Exception exp){
                        loadingIndicatorHelper.showLoadingIndicator("加载失败",false);
                    }
                }
                else
                    loadingIndicatorHelper.showLoadingIndicator("加载失败",false);
            }
        });
        // The thread id is the only request parameter.
        serviceAdapter.execute(new Pair<String, String>("thread_id",threadItem.getSupportThreadId()));
    }

    @Override
    public void onBackPressed() {
        // Builds the same result as backButtonPress: action "update" plus the possibly modified
        // thread item, returned with RESULT_OK.
        Bundle data = new Bundle();
        data.putString("action","update");
        data.putSerializable("threadItem",threadItem);
        Intent backIntent = new Intent();
        backIntent.putExtras(data);
        setResult(RESULT_OK,backIntent);
        finish();
    }

    /**
     * Gives the same result as the system back key, so both ways out return the updated thread
     * item.
     */
    public void backButtonPress(View sender) {
        Bundle data = new Bundle();
        data.putString("action","update");
        data.putSerializable("threadItem",threadItem);
        Intent backIntent = new Intent();
        backIntent.putExtras(data);
        setResult(RESULT_OK,backIntent);
        finish();
    }

    public void replyButtonPress(View sender) {
        // Request code 90 is the value onActivityResult relies on without checking requestCode.
        Intent actIntent = new Intent(SupportMessageActivity.this, ReplySupportMessageActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("threadItem",threadItem);
        actIntent.putExtras(data);
        startActivityForResult(actIntent,90);
    }

    public void deleteButtonPress(View sender) {
        // The delete request is sent only after the user confirms. The 取消 button has no listener
        // and just dismisses the dialog.
        new AlertDialog.Builder(SupportMessageActivity.this).setTitle("删除").setMessage("您确定要删除吗?").setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // While the request runs, the buttons are disabled and the delete label shows an
                // in-progress text, so a second delete or a reply cannot start.
                replyButton.setEnabled(false);
                replyButton.setEnabled(false);
                deleteButton.setEnabled(false);
                deleteButton.setText("删除中 ...");
                ServiceAdapter serviceAdapter = new ServiceAdapter("support_message/delete_thread", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(final String result, JSONObject returnObj) {
                        // Success needs both the transport result and "return_data" to equal
                        // "SUCCESS". The activity then finishes, returning the thread item with
                        // action "delete"; every other outcome shows the 删除失败 toast and stays on
                        // screen.
                        if (result.equals("SUCCESS")) {
                            try {
                                String returnData = returnObj.getString("return_data");
                                if (returnData.equals("SUCCESS")) {
                                    Bundle data = new Bundle();
                                    data.putString("action","delete");
                                    data.putSerializable("threadItem",threadItem);
                                    Intent backIntent = new Intent();
                                    backIntent.putExtras(data);
                                    setResult(RESULT_OK,backIntent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(SupportMessageActivity.this.getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception exp) {
                                Toast.makeText(SupportMessageActivity.this.getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(SupportMessageActivity.this.getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                        }
                        // Runs on every outcome, including after finish() on success, restoring
                        // the buttons and the plain 删除 label.
                        replyButton.setEnabled(true);
                        replyButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        deleteButton.setText("删除");
                    }
                });
                serviceAdapter.execute(new Pair<String, String>("thread_id",threadItem.getSupportThreadId()));
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Reads directly from the list passed in, so index i of the list is row i of the data and the
     * row id is just the position.
     */
    public class ThreadMessageListAdapter extends BaseAdapter {
        private ArrayList<SupportMessageItem> mList;
        public ThreadMessageListAdapter(ArrayList<SupportMessageItem> items){
            mList = items;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View currView, ViewGroup viewGroup) {
            // A fresh cell is inflated on every call and currView is ignored, so no recycled view
            // state carries over between rows.
            View cellView = getLayoutInflater().inflate(R.layout.listview_support_message_cell,viewGroup,false);
            TextView timeText = (TextView)cellView.findViewById(R.id.supportMessageCellTimeText);
            TextView userText = (TextView)cellView.findViewById(R.id.supportMessageCellUserText);
            TextView contentText = (TextView)cellView.findViewById(R.id.supportMessageCellContentText);
            SupportMessageItem messageItem = (SupportMessageItem)getItem(i);
            timeText.setText(messageItem.getCreateTime());
            // Sender label: the global user's id gives 我, id "0" gives 系统, and any other id gives
            // 未知.
            if (messageItem.getUserId().equals(AppGlobal.getInstance().getUser().getUserId()))
                userText.setText("我");
            else if (messageItem.getUserId().equals("0"))
                userText.setText("系统");
            else
                userText.setText("未知");
            contentText.setText(messageItem.getMessageContent());
            return cellView;
        }
    }
}
