/*
 * Shows a shop's vouchers in a list that grows page by page as the user scrolls, and lets the user
 * open, create or delete vouchers. Loading starts with a voucher count request. Each server reply
 * arrives as a Message on mhandler, which dispatches on the bundle's "func" value: the count reply
 * asks for the first page, and each page reply either creates itemList or extends it. The adapter
 * wraps the same list object as itemList, so deletes from the context menu and results from the
 * details and create screens appear after notifyDataSetChanged. The flags processing, loadingMore
 * and hasMore, along with pageNo and itemCount, decide when a new delete or page request may be
 * sent.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.marketing.CreateVoucherActivity;
import com.cyvefen.android.activity.marketing.VoucherLogActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.VoucherItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VouchersActivity extends AppCompatActivity {

    private ListView voucherListView;
    /**
     * Stays null until the first page reply arrives. Several branches test for null to tell
     * "nothing loaded yet" apart from "loaded but empty".
     */
    private ArrayList<VoucherItem> itemList = null;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Set while a delete request is pending. Long presses are ignored until the delete reply or an
     * error clears it.
     */
    private boolean processing = false;

    /**
     * Zero-based page index. The request offset is pageNo * VOUCHERS_PER_PAGE, so page 2 starts at
     * item 40.
     */
    private int pageNo = 0;

    private static final int VOUCHERS_PER_PAGE = 20;
    /**
     * Total number of vouchers reported by the count reply. It bounds both the scroll-triggered
     * requests and hasMore.
     */
    private int itemCount = 0;

    /**
     * Set when a scroll asks for the next page, so repeated onScroll callbacks do not ask for it
     * again. Cleared when the page reply or an error arrives.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    /**
     * Footer row shown while more pages may follow. It is removed once hasMore turns false.
     */
    private View voucherListViewFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vouchers);

        voucherListView = (ListView)findViewById(R.id.vouchersListView);
        // The list stays hidden until refreshLoadingIndicatorHelper finds at least one voucher.
        voucherListView.setVisibility(View.GONE);

        voucherListViewFooter = getLayoutInflater().inflate(R.layout.listview_vouchers_footer, null);
        // The footer is added before any adapter is set. This means it counts toward
        // totalItemCount in the scroll check.
        voucherListView.addFooterView(voucherListViewFooter);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.vouchersContentContainer), getLayoutInflater());

        loadVouchers();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("确认删除所选中优惠券");
        menu.add(Menu.NONE, v.getId(), 0, "删除");
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    /**
     * Set by the long-press listener just before the context menu opens. The delete request and
     * the removal after its success reply both use it.
     */
    private VoucherItem longPressedItem;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getTitle().toString().equals("删除")) {
            processing = true;

            // The list is not changed here. The row is removed only when mhandler gets
            // RPC_DELETE_VOUCHER with "SUCCESS".
            ServiceAdapter.deleteVoucher(AppGlobal.getInstance().getShopInfo().getShopId(), longPressedItem.getVoucherId(),
                    mhandler);

            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the create screen and the details screen use request code 90. The "action" extra
        // tells their results apart.
        switch (requestCode) {
            case 90 /* RESULT FROM VOUCHER DETAILS OR CREATE VOUCHER */:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    // The built create screen hands back the new voucher without an action.
                    String action = res.getString("action", "ADD");

                    if (action.equals("UPDATE")) {
                        // update
                        VoucherItem item = (VoucherItem)res.getSerializable("voucherItem");
                        for (VoucherItem vItem : itemList) {
                            if (item.getVoucherId().equals(vItem.getVoucherId())) {
                                // This replaces the voucher in place, keeping its position. For
                                // example, with [A,B,C] and an updated B', the insert gives
                                // [A,B',B,C] and the remove gives [A,B',C].
                                itemList.add(itemList.indexOf(vItem), item); // update the item
                                itemList.remove(vItem);
                                voucherListAdapter.notifyDataSetChanged();
                                // The break ends the for-each right after the list is changed.
                                // Without it, the next iteration would throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                    } else if (action.equals("DELETE")) {
                        // delete
                        VoucherItem item = (VoucherItem)res.getSerializable("voucherItem");
                        for (VoucherItem vItem : itemList) {
                            if (item.getVoucherId().equals(vItem.getVoucherId())) {
                                itemList.remove(vItem);
                                voucherListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else if (action.equals("ADD")) {
                        VoucherItem item = (VoucherItem)res.getSerializable("voucherItem");
                        if (itemList == null) {
                            // No list has loaded yet, so the whole list is requested again.
                            loadVouchers();
                        } else {
                            // New vouchers go to the top of the list rather than to their
                            // server-side position. pageNo and itemCount are left unchanged.
                            itemList.add(0, item);
                            voucherListAdapter.notifyDataSetChanged();
                        }
                    }

                    // Needed after each action, because a delete can empty the list and an add can
                    // fill an empty one.
                    refreshLoadingIndicatorHelper();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses between the list and the empty-state message. Both a null list and an empty list
     * show the message and hide the list.
     */
    private void refreshLoadingIndicatorHelper() {
        if (itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            voucherListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("您没有任何优惠券");
            voucherListView.setVisibility(View.GONE);
        }
    }

    private void loadVouchers() {
        // Only the count is requested here. The page request is sent when the count reply reaches
        // mhandler.
        ServiceAdapter.getVoucherCount(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
    }

    public void vouchersHistoryButtonPress(View view) {
        Intent intent = new Intent(this, VoucherLogActivity.class);
        startActivity(intent);
    }

    public void vouchersAddButtonPress(View view) {
        Intent intent = new Intent(this, CreateVoucherActivity.class);
        // The built form reads the voucher's type; the old form started as a cash voucher.
        intent.putExtra("type", "CASH");
        // Code 90 routes the new voucher back through the "ADD" branch of onActivityResult.
        startActivityForResult(intent, 90);
    }

    public void vouchersBackButtonPress(View view) {
        finish();
    }

    /**
     * Reads from the ArrayList it was given, without copying it. Changes made to itemList
     * therefore show here once notifyDataSetChanged is called.
     */
    public class VoucherListAdapter extends BaseAdapter {
        private ArrayList<VoucherItem> mList;

        public VoucherListAdapter(ArrayList<VoucherItem> voucherList) {
            mList = voucherList;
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
            // The row position serves as the id, so ids move when rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A fresh row is inflated on each call. The passed-in recycled view is not reused.
            View row = inflater.inflate(R.layout.listview_voucher_cell, parent, false);

            TextView typeText = (TextView)row.findViewById(R.id.voucherCellTypeText);
            TextView stockText = (TextView)row.findViewById(R.id.voucherCellStockText);
            TextView codeText = (TextView)row.findViewById(R.id.voucherCellCodeText);
            TextView expiredDateText = (TextView)row.findViewById(R.id.voucherCellExpiredDateText);

            VoucherItem item = (VoucherItem)getItem(position);

            // Vouchers of type CASH show their value with the currency name. DISCOUNT vouchers
            // show their value with a discount suffix. Any other type leaves the label blank.
            if (item.getVoucherType().equals("CASH")) {
                typeText.setText("代金券 (" + AppGlobal.trimFloatZero(item.getVoucherValue()) + AppGlobal.getInstance().getCurrencyDisplayName(item.getCurrency()) + ")");
            } else if (item.getVoucherType().equals("DISCOUNT")) {
                typeText.setText("折扣券 (" + AppGlobal.trimFloatZero(item.getVoucherValue()) + "折)");
            } else {
                typeText.setText("");
            }
            stockText.setText("剩余数量 " + item.getStock());
            codeText.setText(item.getVoucherCode());
            expiredDateText.setText(item.getExpiredDate() + "过期");

            // Colours are set only when the stock text parses as an integer. Otherwise the row
            // keeps the colours from the layout.
            if (AppGlobal.isInteger(item.getStock())) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    // The "yyyy-MM-dd" pattern parses to midnight at the start of that day. A
                    // voucher whose expiry day is today is therefore already before the current
                    // time, and it is greyed out all that day.
                    Date expiredDate = format.parse(item.getExpiredDate());
                    Date today = new Date();

                    if (Integer.parseInt(item.getStock()) <= 0 || expiredDate.before(today)) {
                        // Expired or out of stock
                        typeText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.grey_1));
                        stockText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.grey_1));
                        codeText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.grey_1));
                        expiredDateText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.grey_1));
                    } else {
                        typeText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.drak_text));
                        stockText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.grey));
                        codeText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.sys_color_3));
                        expiredDateText.setTextColor(ContextCompat.getColor(VouchersActivity.this, R.color.grey));
                    }

                } catch (ParseException ex) {
                    // If the date cannot be parsed, the row is still returned with its layout
                    // colours.
                    ex.printStackTrace();
                }
            }

            return row;
        }
    }

    private VoucherListAdapter voucherListAdapter;

    /**
     * Created on the activity's thread, so every reply is handled on the UI thread and can touch
     * views directly.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");

                if (statusError == null) {
                    Toast.makeText(VouchersActivity.this, "对不起, 网络服务发生错误。" + "(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(VouchersActivity.this, statusError);
                }

                // Both flags are reset so that a later scroll or long press can send a new request
                // after a failure. A page that failed to load is asked for again by the next scroll.
                processing = false;
                if (loadingMore) {
                    // This undoes the pageNo++ done in onScroll, so the next scroll asks for the
                    // same offset again.
                    pageNo--;
                }
                loadingMore = false;

                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_GET_VOUCHER_LIST)) {
                loadingMore = false;

                ArrayList<VoucherItem> newItemList = (ArrayList<VoucherItem>)bundle.getSerializable("retData");

                // The first page reply builds the adapter and attaches every listener exactly
                // once. Later replies only append.
                if (itemList == null) {
                    itemList = newItemList;
                    voucherListAdapter = new VoucherListAdapter(itemList);
                    voucherListView.setAdapter(voucherListAdapter);

                    voucherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            VoucherItem item = (VoucherItem)parent.getItemAtPosition(position);

                            Intent intent = new Intent(VouchersActivity.this, VoucherDetailsActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("voucherItem", item);
                            intent.putExtras(bundle);

                            startActivityForResult(intent, 90 /* RESULT FROM VOUCHER DETAILS */);
                        }
                    });

                    voucherListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            if (!processing) {
                                longPressedItem = (VoucherItem)parent.getItemAtPosition(position);

                                // The list is registered for context menus only at the moment of a
                                // long press, and the menu is then opened on it.
                                registerForContextMenu(parent);
                                openContextMenu(parent);
                            }
                            // Returns true even while a delete is pending, so the long press is
                            // consumed and does not also count as a click.
                            return true;
                        }
                    });

                    voucherListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            int lastVisibleItem = firstVisibleItem + visibleItemCount;

                            // Fires when the last visible row is the final row, which is the
                            // footer while it is still attached. No request is sent while
                            // loadingMore is set or once hasMore is false.
                            if (lastVisibleItem == totalItemCount &&
                                !loadingMore && hasMore) {
                                loadingMore = true;
                                pageNo++;

                                // With itemCount 45: pageNo 1 asks for offset 20, and pageNo 2
                                // asks for offset 40. pageNo 3 would give 60, which is not below
                                // 45, so no request is sent.
                                if (pageNo * VOUCHERS_PER_PAGE < itemCount) {
                                    ServiceAdapter.getVoucherList(AppGlobal.getInstance().getShopInfo().getShopId(),
                                            pageNo * VOUCHERS_PER_PAGE, VOUCHERS_PER_PAGE, mhandler);
                                }
                            }
                        }
                    });
                } else {
                    itemList.addAll(newItemList);
                    voucherListAdapter.notifyDataSetChanged();
                }

                // Paging stops on a short page or once the list holds itemCount items. For
                // example, with itemCount 45, pages of 20 and 20 keep hasMore true, and a final
                // page of 5 sets it false.
                hasMore = !(newItemList.size() < VOUCHERS_PER_PAGE || itemList.size() >= itemCount);
                if (!hasMore) {
                    voucherListView.removeFooterView(voucherListViewFooter);
                }

                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_GET_VOUCHER_COUNT)) {
                // The count arrives as a string. A non-numeric value makes Integer.valueOf throw
                // NumberFormatException.
                itemCount = Integer.valueOf(bundle.getString("retData"));
                // pageNo is 0 on the first load, so this first request starts at offset 0.
                ServiceAdapter.getVoucherList(AppGlobal.getInstance().getShopInfo().getShopId(), pageNo * VOUCHERS_PER_PAGE,
                        VOUCHERS_PER_PAGE, mhandler);
            } else if (func.equals(ServiceAdapter.RPC_DELETE_VOUCHER)) {
                if (bundle.getString("retData").equals("SUCCESS")) {
                    // Removes the row by the object saved at long-press time. Removing it does not
                    // change itemCount or pageNo.
                    itemList.remove(longPressedItem);
                    voucherListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }

                processing = false;
                refreshLoadingIndicatorHelper();
            }
        }
    };

}
