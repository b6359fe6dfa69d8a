/*
 * Shows one shop customer's editable details in a list header and pages their point log below it.
 * Every ServiceAdapter reply arrives in mhandler, keyed by the bundle's "func" string. Loading
 * takes two steps: loadCustomerPointsLog resets the paging fields and asks for the log count, then
 * the count reply asks for the first page. Each list reply appends rows and decides whether the
 * footer and further scroll loads stay. Point changes and vouchers run in child activities whose
 * results adjust the cached ShopCustomerItem and restart the log load, and leaving the screen
 * hands the item back to the caller as an "UPDATE" result.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CustomerPointLogItem;
import com.cyvefen.android.data.ShopCustomerItem;

import java.util.ArrayList;

public class ShopCustomerDetailsActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to know
     * which child screen returned.
     */
    private static final int SHOP_CUSTOMER_NOTES_ACTIVITY = 90;
    private static final int CHANGE_CUSTOMER_POINTS_ACTIVITY = 91;
    private static final int CREATE_VOUCHER_ACTIVITY = 92;

    private EditText nameEdit;
    private EditText phoneEdit;
    private TextView emailText;
    private TextView notesText;
    private TextView pointsText;

    private Button changePointsButton;
    private Button saveButton;

    private ListView shopCustomerDetailsListView;
    private View shopCustomerDetailsListViewFooter;

    private ArrayList<CustomerPointLogItem> itemList = null;
    private CustomerPointLogListAdapter customerPointLogListAdapter;

    private ShopCustomerItem shopCustomerItem;

    /**
     * Set when a child activity reports a point change through onActivityResult.
     */
    private boolean updated = false;

    /**
     * Paging state for the point log: pageNo counts pages fetched after the first, itemCount is
     * the server's total, loadingMore blocks overlapping scroll loads, and hasMore says whether
     * another page can exist. loadCustomerPointsLog resets all four.
     */
    private static final int POINT_LOG_PER_PAGE = 10;
    private int pageNo = 0;
    private int itemCount = 0;
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_customer_details);

        /**
         * Instantiate components
         */
        Intent intent = getIntent();
        // Reads the customer passed by the caller under "shopCustomerItem"; every later step reads
        // and updates this same object.
        shopCustomerItem = (ShopCustomerItem) intent.getExtras().getSerializable("shopCustomerItem");

        shopCustomerDetailsListView = (ListView) findViewById(R.id.shopCustomerDetailsListView);
        View header = getLayoutInflater().inflate(R.layout.listview_shop_customer_details_header, null);
        // The header holds the form and is added before any adapter is set, so it sits above the
        // log rows and scrolls with them.
        shopCustomerDetailsListView.addHeaderView(header);

        // The footer is only inflated here; loadCustomerPointsLog attaches it and the list reply
        // detaches it once no pages remain.
        shopCustomerDetailsListViewFooter = getLayoutInflater().inflate(R.layout.listview_customer_point_log_footer, null);

        changePointsButton = (Button) header.findViewById(R.id.shopCustomerDetailsChangePointsButton);
        saveButton = (Button)header.findViewById(R.id.shopCustomerDetailsSaveButton);

        nameEdit = (EditText) header.findViewById(R.id.shopCustomerDetailsNameEdit);
        emailText = (TextView) header.findViewById(R.id.shopCustomerDetailsEmailText);
        phoneEdit = (EditText) header.findViewById(R.id.shopCustomerDetailsPhoneEdit);
        notesText = (TextView) header.findViewById(R.id.shopCustomerDetailsNotesText);

        pointsText = (TextView) header.findViewById(R.id.shopCustomerDetailsPointsText);

        /**
         * Initialize components
         */
        nameEdit.setText(shopCustomerItem.getCustomerName());
        emailText.setText(shopCustomerItem.getCustomerEmail());
        phoneEdit.setText(shopCustomerItem.getCustomerPhone());
        notesText.setText(shopCustomerItem.getNotes());
        // Points are kept as a string on the item and shown as they are; onActivityResult parses
        // the string to add changes to it.
        pointsText.setText(shopCustomerItem.getPoints());

        /**
         * Event handling
         */
        registerForContextMenu(changePointsButton);

        /**
         * Service calls
         */
        loadCustomerPointsLog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All four entries share the button's id as item id, so onContextItemSelected tells them
        // apart only by title text.
        menu.add(Menu.NONE, v.getId(), 0, "兑换优惠券");
        menu.add(Menu.NONE, v.getId(), 0, "手动增加积分");
        menu.add(Menu.NONE, v.getId(), 0, "手动扣除积分");
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The entry added last ends handling with false; every other title, matched or not,
        // returns true as handled.
        if (item.getTitle() == "取消") {
            return false;
        }
        else if (item.getTitle().equals("兑换优惠券")) {
            // Voucher creation gets the whole customer item, and its result comes back under
            // CREATE_VOUCHER_ACTIVITY.
            Intent intent = new Intent(this, CreateShopCustomerVoucherActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("shopCustomerItem", shopCustomerItem);
            intent.putExtras(bundle);
            startActivityForResult(intent, CREATE_VOUCHER_ACTIVITY);
        }
        else if (item.getTitle().equals("手动增加积分")) {
            // Both point entries open the same screen, differ only in the "increasePoint" flag,
            // and share one request code.
            Intent intent = new Intent(this, ChangeCustomerPointsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("shopCustomerItem", shopCustomerItem);
            bundle.putBoolean("increasePoint", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, CHANGE_CUSTOMER_POINTS_ACTIVITY);
        }
        else if (item.getTitle().equals("手动扣除积分")) {
            Intent intent = new Intent(this, ChangeCustomerPointsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("shopCustomerItem", shopCustomerItem);
            bundle.putBoolean("increasePoint", false);
            intent.putExtras(bundle);
            startActivityForResult(intent, CHANGE_CUSTOMER_POINTS_ACTIVITY);
        }

        return true;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SHOP_CUSTOMER_NOTES_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // Notes edited in the child screen update both the item and the header text,
                    // but reach the server only on the next save.
                    String scNotes = data.getStringExtra("shopCustomerNotes");
                    shopCustomerItem.setNotes(scNotes);
                    notesText.setText(scNotes);
                }
                break;
            case CHANGE_CUSTOMER_POINTS_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // The returned string is added to the current balance rather than replacing
                    // it: with "120" stored and "-30" returned, the item shows "90". A null extra
                    // leaves everything untouched.
                    String points = data.getStringExtra("points");
                    if (points != null) {
                        updated = true;
                        int pVal = Integer.valueOf(shopCustomerItem.getPoints());
                        pVal += Integer.valueOf(points);
                        shopCustomerItem.setPoints(String.valueOf(pVal));
                        pointsText.setText(shopCustomerItem.getPoints());

                        // Restarts paging from the first page so the new log entry appears.
                        loadCustomerPointsLog();
                    }
                }
                break;
            case CREATE_VOUCHER_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // A voucher result is handled the same way, with the returned value added to
                    // the balance.
                    String points = data.getStringExtra("points");
                    if (points != null) {
                        updated = true;
                        int pVal = Integer.valueOf(shopCustomerItem.getPoints());
                        pVal += Integer.valueOf(points);
                        shopCustomerItem.setPoints(String.valueOf(pVal));
                        pointsText.setText(shopCustomerItem.getPoints());

                        loadCustomerPointsLog();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK with the current item, so point changes already made reach
        // the caller even without a save.
        Bundle resData = new Bundle();
        resData.putString("action", "UPDATE");
        resData.putSerializable("shopCustomerItem", shopCustomerItem);
        Intent intent = new Intent();
        intent.putExtras(resData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Single receiver for every ServiceAdapter reply in this screen; the "func" string names which
     * call answered, and each branch below handles one of them.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Any failed call lands here, so the buttons are re-enabled and their labels reset
            // whether a save or a log load failed.
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ShopCustomerDetailsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(ShopCustomerDetailsActivity.this, statusError);
                }

                enableUIs(true);
                saveButton.setText("保存");
                changePointsButton.setText("兑换优惠券或更改积分");
            }
            else if (bundle.getString("func").equals(ServiceAdapter.RPC_UPDATE_SHOP_CUSTOMER_INFO)) {
                // Only on success are the form values copied into the item, which is then returned
                // to the caller before the screen closes.
                if (bundle.getString("retData").equals("SUCCESS")) {
                    shopCustomerItem.setCustomerName(nameEdit.getText().toString());
                    shopCustomerItem.setCustomerPhone(phoneEdit.getText().toString());
                    shopCustomerItem.setNotes(notesText.getText().toString());
                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("shopCustomerItem", shopCustomerItem);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);

                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }

                enableUIs(true);
                saveButton.setText("保存");
                changePointsButton.setText("兑换优惠券或更改积分");
            }
            else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_CUSTOMER_POINT_LOG_LIST)) {
                // Clearing loadingMore lets the scroll listener request the next page.
                loadingMore = false;
                ArrayList<CustomerPointLogItem> newItemList = (ArrayList<CustomerPointLogItem>) bundle.getSerializable("retData");
                // A null list marks the first page after a reset. The adapter is built on this
                // very list object, so later addAll calls show up after notifyDataSetChanged, and
                // the scroll listener is installed only now.
                if (itemList == null) {
                    itemList = newItemList;
                    customerPointLogListAdapter = new CustomerPointLogListAdapter(itemList);
                    shopCustomerDetailsListView.setAdapter(customerPointLogListAdapter);
                    shopCustomerDetailsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // Check if the last view is visible
                            int lastItem = firstVisibleItem + visibleItemCount;
                            if (lastItem == totalItemCount) {
                                if (loadingMore == false && hasMore) {
                                    // Start loading
                                    loadingMore = true;
                                    // The offset is pageNo times the page size: after two pages,
                                    // pageNo becomes 2 and the request starts at item 20.
                                    pageNo = pageNo + 1;
                                    if (pageNo * POINT_LOG_PER_PAGE < itemCount)
                                        ServiceAdapter.getCustomerPointLogList(shopCustomerItem.getShopCustomerId(), AppGlobal.getInstance().getUserInfo().getTimezone(), pageNo * POINT_LOG_PER_PAGE, POINT_LOG_PER_PAGE, mhandler);
                                }
                            }
                        }
                    });
                }
                else {
                    itemList.addAll(newItemList);
                    customerPointLogListAdapter.notifyDataSetChanged();
                }
                // Paging stops when a page comes back short or the rows reach the total. With
                // itemCount 25 and pages of 10, 10 and 5, hasMore goes true, true, then false, and
                // the footer is removed.
                hasMore = (newItemList.size() < POINT_LOG_PER_PAGE || itemList.size() >= itemCount) ? false : true;
                if (!hasMore) {
                    shopCustomerDetailsListView.removeFooterView(shopCustomerDetailsListViewFooter);
                }
                else {
                    // The count check keeps the footer from being added twice.
                    if (shopCustomerDetailsListView.getFooterViewsCount() == 0)
                        shopCustomerDetailsListView.addFooterView(shopCustomerDetailsListViewFooter);
                }
            }
            else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_CUSTOMER_POINT_LOG_COUNT)) {
                // The count must arrive before the first page request, since hasMore and the
                // scroll check both compare against itemCount. With pageNo just reset to 0, this
                // asks for offset 0.
                itemCount = Integer.valueOf(bundle.getString("retData"));
                ServiceAdapter.getCustomerPointLogList(shopCustomerItem.getShopCustomerId(), AppGlobal.getInstance().getUserInfo().getTimezone(), pageNo * POINT_LOG_PER_PAGE, POINT_LOG_PER_PAGE, mhandler);
            }
        }
    };

    /**
     * Resets paging and clears the list so the reload starts from scratch, re-attaching the footer
     * if an earlier load removed it.
     */
    private void loadCustomerPointsLog() {
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;
        itemList = null;
        // Removing the adapter and scroll listener keeps scroll events on the old list from
        // requesting pages during the reload.
        shopCustomerDetailsListView.setAdapter(null);
        shopCustomerDetailsListView.setOnScrollListener(null);
        if (shopCustomerDetailsListView.getFooterViewsCount() == 0)
            shopCustomerDetailsListView.addFooterView(shopCustomerDetailsListViewFooter);
        ServiceAdapter.getCustomerPointLogCount(shopCustomerItem.getShopCustomerId(), mhandler);
    }

    private void enableUIs(boolean enabled) {
        saveButton.setEnabled(enabled);
        changePointsButton.setEnabled(enabled);
    }

    /**
     * Adapter over the activity's itemList reference; each row shows log time, notes, point change
     * and balance.
     */
    public class CustomerPointLogListAdapter extends BaseAdapter {
        private ArrayList<CustomerPointLogItem> mList;

        public CustomerPointLogListAdapter(ArrayList<CustomerPointLogItem> itemList) {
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
            // A new row is inflated for every call; convertView is not reused.
            View row = null;
            row = getLayoutInflater().inflate(R.layout.listview_customer_point_log_cell, parent, false);

            TextView nameLbl = (TextView) row.findViewById(R.id.customerPointLogCellNameText);
            TextView logLbl = (TextView) row.findViewById(R.id.customerPointLogCellLogText);
            TextView pointsLbl = (TextView) row.findViewById(R.id.customerPointLogCellPointsText);
            TextView balanceLbl = (TextView) row.findViewById(R.id.customerPointLogCellBalanceText);


            CustomerPointLogItem item;
            item = (CustomerPointLogItem) getItem(position);

            nameLbl.setText(item.getLogTime());
            logLbl.setText(item.getNotes());
            pointsLbl.setText(item.getPointValue());
            balanceLbl.setText(item.getBalance());
            return row;
        }
    }

    /**
     * Back button
     */
    public void shopCustomerDetailsBackButtonPress(View view) {
        // Same result as onBackPressed: the current item goes back to the caller as an "UPDATE"
        // with RESULT_OK.
        Bundle resData = new Bundle();
        resData.putString("action", "UPDATE");
        resData.putSerializable("shopCustomerItem", shopCustomerItem);
        Intent intent = new Intent();
        intent.putExtras(resData);
        setResult(RESULT_OK, intent);
        finish();

        finish();
    }

    public void shopCustomerDetailsNotesTextViewPress(View view) {

        Intent intent = new Intent(this, ChangeCustomerNotesActivity.class);
        Bundle bundle = new Bundle();
        // Notes go out under the same key that onActivityResult reads the edited notes back with.
        bundle.putSerializable("shopCustomerNotes", shopCustomerItem.getNotes());
        intent.putExtras(bundle);
        startActivityForResult(intent, SHOP_CUSTOMER_NOTES_ACTIVITY);
    }

    public void shopCustomerDetailsChangePointsButtonPress(View view) {
        // A tap opens the context menu registered in onCreate, so taps and long presses lead to
        // the same choices.
        openContextMenu(view);
    }

    public void shopCustomerDetailsSaveButtonPress(View view) {
        // An empty name stops the save with a toast; phone and notes may be empty.
        if (nameEdit.getText().toString().equals(""))
            Toast.makeText(getApplicationContext(), "请输入客户姓名", Toast.LENGTH_LONG).show();
        else {

            // Buttons stay disabled until mhandler gets the update reply or an error.
            enableUIs(false);
            saveButton.setText("保存中 ...");

            // Sends the edited name and phone with the header's notes text; the item itself is
            // updated only after the server reports success.
            ServiceAdapter.updateShopCustomerInfo(AppGlobal.getInstance().getShopInfo().getShopId(), shopCustomerItem.getShopCustomerId(), nameEdit.getText().toString(), phoneEdit.getText().toString(), notesText.getText().toString(), mhandler);
        }
    }
}
