/*
 * Shows the user's support threads and lets them open one, start a new one, or delete one through
 * a long-press menu. loadContact requests the threads with the user's timezone, and every reply
 * passes through mhandler, which branches on the "func" string. A list reply builds the adapter
 * and attaches the click listeners, a delete reply removes longPressedItem, and an error shows a
 * message. The message screen and the create screen both use request code 90. onActivityResult
 * tells their results apart by the returned "action" extra: UPDATE, DELETE or ADD. The processing
 * flag stops a new long-press menu from opening while a delete request is pending.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupportThreadItem;

import java.util.ArrayList;

public class ContactActivity extends AppCompatActivity {

    private ListView contactListView;
    private ContactListAdapter contactListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Null until the first list reply, and still null if that request fails. The adapter holds
     * this same reference.
     */
    private ArrayList<SupportThreadItem> itemList;

    /**
     * Set on long-press and read both when the delete is sent and when its reply arrives, so the
     * reply removes the same item that was pressed.
     */
    private SupportThreadItem longPressedItem;

    /**
     * Set to true when a delete is sent. It is cleared by the delete reply or by any service
     * error.
     */
    private boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        contactListView = (ListView)findViewById(R.id.contactListView);
        contactListView.setVisibility(View.GONE);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.contactContentContainer), getLayoutInflater());

        loadContact();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("确认删除所选中主题");
        menu.add(0, v.getId(), 0, "删除");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // Menu items are matched by title text; "取消" returns false.
        if (item.getTitle().toString().equals("删除")) {
            processing = true;
            // The result arrives in mhandler's RPC_DELETE_SUPPORT_THREAD branch.
            ServiceAdapter.deleteSupportThread(longPressedItem.getSupportThreadId(), mhandler);
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Shared by the thread-messages screen and the create-thread screen; the "action"
            // extra says what happened.
            case 90:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    // UPDATE copies the last message and time onto the existing item, matched by
                    // id, so the adapter keeps the same objects.
                    if (action.equals("UPDATE")) {
                        SupportThreadItem item = (SupportThreadItem)res.getSerializable("supportThreadItem");
                        for (SupportThreadItem sItem : itemList) {
                            if (item.getSupportThreadId().equals(sItem.getSupportThreadId())) {
                                sItem.setLastMessage(item.getLastMessage());
                                sItem.setLastUpdateTime(item.getLastUpdateTime());
                                contactListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    else if (action.equals("DELETE")) {
                        SupportThreadItem item = (SupportThreadItem)res.getSerializable("supportThreadItem");
                        // The break right after the removal stops the for-each before it iterates
                        // the changed list.
                        for (SupportThreadItem sItem : itemList) {
                            if (item.getSupportThreadId().equals(sItem.getSupportThreadId())) {
                                itemList.remove(sItem);
                                contactListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        // Shows "您没有任何消息" and hides the list if the last thread was removed.
                        refreshLoadingIndicatorHelper();
                    }
                    else if (action.equals("ADD")) {
                        SupportThreadItem item = (SupportThreadItem)res.getSerializable("supportThreadItem");
                        if (itemList == null) {
                            // The list was never loaded, so fetch it again; it includes the new thread.
                            loadContact();
                        }
                        else {
                            // New threads go to index 0, at the top of the list.
                            itemList.add(0, item);
                            contactListAdapter.notifyDataSetChanged();
                            refreshLoadingIndicatorHelper();
                        }
                    }
                }
                break;
        }
    }

    private void refreshLoadingIndicatorHelper() {
        if (itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            contactListView.setVisibility(View.VISIBLE);
        }
        else {
            loadingIndicatorHelper.showStaticMessage("您没有任何消息");
            contactListView.setVisibility(View.GONE);
        }
    }

    private void loadContact() {
        // The user's timezone from AppGlobal goes with the request; the cells show the returned
        // time strings as they are.
        ServiceAdapter.getThreadList(AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ContactActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(ContactActivity.this, statusError);
                }

                // Clears the flag so long-press works again after a failed delete.
                processing = false;

                refreshLoadingIndicatorHelper();
            }
            else if (func.equals(ServiceAdapter.RPC_GET_THREAD_LIST)) {
                itemList = (ArrayList<SupportThreadItem>)bundle.getSerializable("retData");

                contactListAdapter = new ContactListAdapter(itemList);
                contactListView.setAdapter(contactListAdapter);
                // Listeners are attached only once data exists, so taps before the first reply do
                // nothing.
                contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        SupportThreadItem item = (SupportThreadItem)parent.getItemAtPosition(position);
                        Intent intent = new Intent(ContactActivity.this, ContactMessagesActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("supportThreadItem", item);
                        intent.putExtras(bundle);
                        // Uses request code 90; an UPDATE or DELETE action comes back from this
                        // screen.
                        startActivityForResult(intent, 90);
                    }
                });
                contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // While a delete is pending, the long-press is consumed by returning true,
                        // and no menu opens.
                        if (!processing) {
                            longPressedItem = (SupportThreadItem)parent.getItemAtPosition(position);
                            registerForContextMenu(parent);
                            openContextMenu(parent);
                        }
                        return true;
                    }
                });
                refreshLoadingIndicatorHelper();
            }
            else if (func.equals(ServiceAdapter.RPC_DELETE_SUPPORT_THREAD)) {
                String status = bundle.getString("retData");
                // Only the exact string "SUCCESS" removes the item. Anything else shows "删除失败" and
                // leaves the list as it is.
                if (status.equals("SUCCESS")) {
                    // ArrayList.remove(Object) matches with equals.
                    itemList.remove(longPressedItem);
                    contactListAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }

                processing = false;

                refreshLoadingIndicatorHelper();
            }
        }
    };

    public void contactBackButtonPress(View view) {
        finish();
    }

    public void contactAddButtonPress(View view) {
        Intent intent = new Intent(this, CreateContactThreadActivity.class);
        startActivityForResult(intent, 90);
    }

    /**
     * Shares the ArrayList with itemList, so insertions and removals made there appear after
     * notifyDataSetChanged.
     */
    public class ContactListAdapter extends BaseAdapter {

        private ArrayList<SupportThreadItem> mList;

        public ContactListAdapter(ArrayList<SupportThreadItem> itemList) {
            mList = itemList;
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
            // Inflates a fresh row on every call, ignoring convertView.
            View row = getLayoutInflater().inflate(R.layout.listview_contact_cell, parent, false);

            TextView categoryLbl = (TextView)row.findViewById(R.id.supportThreadCellCategoryText);
            TextView createLbl   = (TextView)row.findViewById(R.id.supportThreadCellTimeText);
            TextView lastMsgLbl  = (TextView)row.findViewById(R.id.supportThreadCellLastMessageText);

            SupportThreadItem item = (SupportThreadItem)getItem(position);

            categoryLbl.setText(item.getCategory());
            // The time label shows the thread's create time, while an UPDATE result changes only
            // the last-update time.
            createLbl.setText(item.getCreateTime());
            lastMsgLbl.setText(item.getLastMessage());

            return row;
        }
    }
}
