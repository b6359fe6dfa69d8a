/*
 * Shows a paged list of voucher usage records for the current shop and opens a details screen for
 * a tapped record. Loading is a chain of calls through mhandler: loadVouchers asks for the total
 * record count, the count reply stores it in itemCount and asks for the first page, and each list
 * reply either builds the adapter and listeners (first reply) or appends to the shared itemList.
 * Scrolling to the end asks for the next page, while loadingMore blocks overlapping requests and
 * hasMore with itemCount stops further paging. A details result carrying action UPDATE replaces
 * the matching record in place.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.VoucherLogItem;

import java.util.ArrayList;

public class VoucherLogActivity extends AppCompatActivity {
    /**
     * Page size and offset step, so page n starts at n * 20; for example, page 2 covers rows 40 to
     * 59.
     */
    private final static int VOUCHERS_PER_PAGE = 20;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView voucherLogListView;
    private View voucherLogListViewFooter;
    private VoucherLogListAdapter voucherLogListAdapter;

    /**
     * Stays null until the first list reply, and that null check is what decides whether the
     * adapter and listeners still need to be set up; the adapter holds this same list object, so
     * appends show up after notifyDataSetChanged.
     */
    private ArrayList<VoucherLogItem> itemList = null;
    /**
     * Zero-based index of the last page requested; it is raised before a request and lowered again
     * when that request is skipped or fails.
     */
    private int pageNo = 0;
    /**
     * Total from the count reply, used as the upper bound for both the next-page check and
     * hasMore.
     */
    private int itemCount = 0;
    /**
     * True while a next-page request is in flight, so repeated scroll callbacks at the list end
     * send only one request.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_log);

        // init user interface components
        voucherLogListView = (ListView) findViewById(R.id.voucherLogListView); voucherLogListView.setVisibility(View.GONE);
        voucherLogListViewFooter = getLayoutInflater().inflate(R.layout.listview_voucher_log_footer, null);
        // The footer stays attached until hasMore turns false, so it also counts toward
        // totalItemCount in the scroll check.
        voucherLogListView.addFooterView(voucherLogListViewFooter);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.voucherLogContentContainer), getLayoutInflater());

        // Starts the count, then first page request chain; the list stays hidden until a list
        // reply arrives.
        this.loadVouchers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 90:
                if(resultCode == RESULT_OK){
                    // check the action
                    Bundle res = data.getExtras();
                    // Only an UPDATE action is handled; any other action leaves the list
                    // unchanged.
                    if(res.getString("action").equals("UPDATE")) {
                        VoucherLogItem item = (VoucherLogItem) res.getSerializable("voucherLogItem");
                        // Matches records by voucher log id; the loop breaks right after changing
                        // the list, because iterating further over a modified ArrayList would
                        // throw ConcurrentModificationException.
                        for(VoucherLogItem vItem : itemList) {
                            if(item.getVoucherLogId().equals(vItem.getVoucherLogId())) {
                                // Inserting at the old index shifts the old record one place down
                                // (index 3 moves to 4), so the replacement takes its position
                                // before the old one is removed.
                                itemList.add(itemList.indexOf(vItem), item);
                                itemList.remove(vItem);
                                voucherLogListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        this.refreshLoadingIndicatorHelper();
                    }
                }
                break;
        }
    }

    /**
     * Shows the list only when it holds at least one record; a null or empty list shows a static
     * message instead.
     */
    private void refreshLoadingIndicatorHelper() {
        if(itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            voucherLogListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("没有优惠券消费记录");
            voucherLogListView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives every service reply on the thread that created the activity and picks the branch
     * from the "func" string in the message data.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) { // error
                String statusError = bundle.getString("statusError");
                if(statusError == null) {
                    Toast.makeText(VoucherLogActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(VoucherLogActivity.this, statusError);
                }
                // Undoes the increment made by the scroll listener, so the failed page is asked
                // for again on the next scroll to the end.
                if (loadingMore) pageNo--;
                loadingMore = false; refreshLoadingIndicatorHelper();

            } else if (func.equals(ServiceAdapter.RPC_GET_VOUCHER_LOG_LIST)) {
                loadingMore = false;
                // get vouchers
                ArrayList<VoucherLogItem> newItemList = (ArrayList<VoucherLogItem>) bundle.getSerializable("retData");
                // The first list reply (page 0, from the count reply) wires up the adapter, row
                // clicks and paging; later replies only append.
                if(itemList == null) {
                    itemList = newItemList;
                    voucherLogListAdapter = new VoucherLogListAdapter(itemList);
                    voucherLogListView.setAdapter(voucherLogListAdapter);
                    voucherLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            VoucherLogItem item = (VoucherLogItem) parent.getItemAtPosition(position);

                            Intent intent = new Intent(VoucherLogActivity.this, VoucherLogDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("voucherLogItem", item);
                            intent.putExtras(bundle);
                            // Request code 90 is the one onActivityResult checks for the UPDATE
                            // result.
                            startActivityForResult(intent, 90);
                        }
                    });
                    voucherLogListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) { }
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                            int lastInScreen = firstVisibleItem + visibleItemCount;
                            // The end is reached when the last visible position equals the total,
                            // for example 15 + 6 = 21 with 20 rows plus the footer.
                            if (lastInScreen == totalItemCount && !loadingMore && hasMore) {
                                loadingMore = true;
                                pageNo++;
                                // With itemCount 45, page 1 asks for offset 20 and page 2 for
                                // offset 40, while page 3 (offset 60) is not sent and the index
                                // rolls back.
                                if (pageNo * VOUCHERS_PER_PAGE < itemCount) {
                                    ServiceAdapter.getVoucherLogList(AppGlobal.getInstance().getShopInfo().getShopId(),
                                            AppGlobal.getInstance().getUserInfo().getTimezone(),
                                            pageNo * VOUCHERS_PER_PAGE, VOUCHERS_PER_PAGE, mhandler);
                                } else {
                                    pageNo--;
                                    loadingMore = false;
                                }
                            }
                        }
                    });
                }
                else {
                    itemList.addAll(newItemList);
                    // notify the adapter
                    voucherLogListAdapter.notifyDataSetChanged();
                }

                // More pages exist only if this page was full and fewer rows are held than the
                // total; for example, a last page of 5 rows out of 45 sets it false.
                hasMore = (newItemList.size() >= VOUCHERS_PER_PAGE) && (itemList.size() < itemCount) ? true : false;
                // Removing the footer once paging ends drops the extra row that kept the scroll
                // check firing at the list end.
                if(!hasMore) voucherLogListView.removeFooterView(voucherLogListViewFooter);
                refreshLoadingIndicatorHelper();

            }  else if (func.equals(ServiceAdapter.RPC_GET_VOUCHER_LOG_COUNT)) {
                // The count arrives as a string and is parsed here, so a value that is not a
                // number throws NumberFormatException.
                itemCount = Integer.valueOf(bundle.getString("retData"));
                // get vouchers
                ServiceAdapter.getVoucherLogList(AppGlobal.getInstance().getShopInfo().getShopId(),
                        AppGlobal.getInstance().getUserInfo().getTimezone(),
                        pageNo * VOUCHERS_PER_PAGE, VOUCHERS_PER_PAGE, mhandler);
            }
        }
    };

    /**
     * Entry point of the load chain; the page request follows only from the count reply in
     * mhandler.
     */
    private void loadVouchers() {
        // get logs count
        ServiceAdapter.getVoucherLogCount(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
    }

    public void voucherLogBackButtonPress(View view) { finish(); }

    /**
     * Renders rows from the list object it was given, so changes made to itemList by the activity
     * appear once notifyDataSetChanged is called.
     */
    public class VoucherLogListAdapter extends BaseAdapter {
        private ArrayList<VoucherLogItem> mList;

        public VoucherLogListAdapter(ArrayList<VoucherLogItem> voucherList) {
            mList = voucherList;
        }

        @Override
        public int getCount() { return mList.size(); }

        @Override
        public Object getItem(int pos) { return mList.get(pos); }

        /**
         * Uses the row position as its id, so ids are not stable across a replace or append.
         */
        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.listview_voucher_log_cell, parent, false);
            TextView discountAmountText = (TextView) rowView.findViewById(R.id.voucherLogCellDiscountAmountText);
            TextView logTimeText = (TextView) rowView.findViewById(R.id.voucherLogCellLogTimeText);
            TextView codeText = (TextView) rowView.findViewById(R.id.voucherLogCellCodeText);

            VoucherLogItem item = (VoucherLogItem) getItem(position);
            discountAmountText.setText("折扣 " + AppGlobal.trimFloatZero(item.getDiscountAmount()) + " " + AppGlobal.getInstance().getCurrencyDisplayName(item.getCurrency()));
            logTimeText.setText("时间 " + item.getLogTime());
            codeText.setText(item.getVoucherCode());

            return rowView;
        }
    }
}
