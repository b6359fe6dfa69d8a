/*
 * Shows a paged history of stock changes for one item. onCreate asks the service for the total
 * number of log entries. mhandler receives that count and requests the first page of 20 entries.
 * The first page creates the adapter and a scroll listener, and later pages are appended to the
 * same list. Scrolling to the bottom asks for the next page while no request is pending and more
 * entries remain; once none remain the footer is removed. Service errors are shown to the user and
 * the pending page counter is rolled back.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemStockLogItem;

import java.util.ArrayList;

public class ItemStockLogActivity extends AppCompatActivity {

    /**
     * The request offset is pageNo times this size, so page 2 starts at entry 40.
     */
    private static final int LOG_ITEMS_PER_PAGE = 20;

    /**
     * Stays null until the first page arrives; mhandler uses that to tell the first page from
     * later ones.
     */
    private ArrayList<ItemStockLogItem> itemList = null;
    private String itemId = "0";
    private int pageNo = 0;
    /**
     * Total entry count from the count request; it bounds both the next-page check and hasMore.
     */
    private int itemCount = 0;
    /**
     * True while a next-page request is pending, so repeated scroll callbacks don't request the
     * same page again.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    private ListView itemStockLogListView;
    private View itemStockLogListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_stock_log);

        itemId = getIntent().getStringExtra("itemId");
        itemStockLogListView = (ListView) findViewById(R.id.editItemStockLogListView);
        // The list stays hidden until refreshLoadingIndicatorHelper finds entries. The footer is
        // added before any adapter is set.
        itemStockLogListView.setVisibility(View.GONE);
        itemStockLogListViewFooter = getLayoutInflater().inflate(R.layout.listview_item_stock_log_footer, null);
        itemStockLogListView.addFooterView(itemStockLogListViewFooter);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.editItemStockLogContentContainer), getLayoutInflater());
        // Only the count is requested here; the first page request is sent from mhandler once the
        // count is known.
        ServiceAdapter.getItemStockLogCount(AppGlobal.getInstance().getShopInfo().getShopId(), itemId, mhandler);
    }

    /**
     * Chooses between the list and a static "no stock records" message, depending on whether any
     * entry has been loaded.
     */
    private void refreshLoadingIndicatorHelper() {
        if ((itemList != null) && (itemList.size() > 0)) {
            loadingIndicatorHelper.hideLoadingIndicator();
            itemStockLogListView.setVisibility(View.VISIBLE);
        }
        else {
            loadingIndicatorHelper.showStaticMessage("该商品目前没有任何库存记录");
            itemStockLogListView.setVisibility(View.GONE);
        }
    }

    public void editItemStockLogBackButtonPress(View view) {
        finish();
    }

    /**
     * Every service reply arrives here, and the "func" string in the message data selects the
     * branch.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String func = b.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                //对于所有的远程服务调用错误，进行原因反馈
                String statusError = b.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ItemStockLogActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.getInstance().showServiceStatusError(ItemStockLogActivity.this, statusError);
                }
                // Clearing the flag lets a later scroll send another request for the same page.
                if (loadingMore) {
                    --pageNo;
                }
                loadingMore = false;
                refreshLoadingIndicatorHelper();
            }
            else if (func.equals(ServiceAdapter.RPC_GET_ITEM_STOCK_LOG)) {
                // Clears the pending flag first so the next scroll to the bottom can ask for a
                // further page.
                loadingMore = false;

                ArrayList<ItemStockLogItem> newItemList = (ArrayList<ItemStockLogItem>)b.getSerializable("retData");
                // The adapter holds this same list object, so later pages are appended to it and
                // only need notifyDataSetChanged.
                if (itemList == null) {
                    itemList = newItemList;
                    itemStockLogListAdapter = new ItemStockLogListAdapter(itemList);
                    itemStockLogListView.setAdapter(itemStockLogListAdapter);

                    itemStockLogListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // The last row becomes visible when first plus visible equals the
                            // total, and that total includes the footer row.
                            int lastItem = firstVisibleItem + visibleItemCount;
                            if (lastItem == totalItemCount) {
                                if ((loadingMore == false) && (hasMore == true)) {
                                    //开始加载
                                    loadingMore = true;
                                    ++pageNo;
                                    // Example with itemCount 45: page 2 gives offset 40, which is
                                    // under 45, so it is requested; page 3 gives offset 60, so
                                    // nothing is sent.
                                    if (pageNo * LOG_ITEMS_PER_PAGE < itemCount) {
                                        ServiceAdapter.getItemStockLog(
                                                AppGlobal.getInstance().getShopInfo().getShopId(),
                                                itemId,
                                                AppGlobal.getInstance().getUserInfo().getTimezone(),
                                                pageNo * LOG_ITEMS_PER_PAGE,
                                                LOG_ITEMS_PER_PAGE,
                                                mhandler);
                                    }
                                }
                            }

                        }
                    });
                }
                else {
                    itemList.addAll(newItemList);
                    itemStockLogListAdapter.notifyDataSetChanged();
                }
                // More pages are expected only when the page came back full and fewer entries are
                // held than the total. A full page of 20 bringing the list to 40 of 45 keeps
                // hasMore true; a page of 5 ends it.
                hasMore = ((newItemList.size() >= LOG_ITEMS_PER_PAGE) && (itemList.size() < itemCount));
                if (hasMore == false) {
                    itemStockLogListView.removeFooterView(itemStockLogListViewFooter);
                }
                refreshLoadingIndicatorHelper();

            }
            else if (func.equals(ServiceAdapter.RPC_GET_ITEM_STOCK_LOG_COUNT)) {
                // The count arrives as a string; a non-numeric value throws here. pageNo is still
                // 0, so the first page starts at offset 0.
                itemCount = Integer.valueOf(b.getString("retData"));
                ServiceAdapter.getItemStockLog(
                        AppGlobal.getInstance().getShopInfo().getShopId(),
                        itemId,
                        AppGlobal.getInstance().getUserInfo().getTimezone(),
                        pageNo * LOG_ITEMS_PER_PAGE,
                        LOG_ITEMS_PER_PAGE,
                        mhandler);
            }
        }

    };

    /**
     * Renders the activity's loaded entries in the list, one row per log entry.
     */
    public class ItemStockLogListAdapter extends BaseAdapter {

        private ArrayList<ItemStockLogItem> mList;

        public ItemStockLogListAdapter(ArrayList<ItemStockLogItem> stockLogList) {
            mList = stockLogList;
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

            // A new cell is inflated for every row and the passed convertView is not reused.
            convertView = ItemStockLogActivity.this.getLayoutInflater().inflate(R.layout.listview_item_stock_log_cell, parent, false);
            TextView dateText = (TextView)convertView.findViewById(R.id.itemStockLogCellDateTimeText);
            TextView stockText = (TextView)convertView.findViewById(R.id.itemStockLogCellStockText);
            TextView noteText = (TextView)convertView.findViewById(R.id.itemStockLogCellTextText);
            TextView orderText = (TextView)convertView.findViewById(R.id.itemStockLogCellOrderText);

            ItemStockLogItem item = (ItemStockLogItem)getItem(position);
            dateText.setText(item.getLogTime());
            noteText.setText("");
            orderText.setText("");

            // The change is parsed from a string, with its sign giving the direction: a
            // non-numeric value throws NumberFormatException.
            int stockChange = Integer.valueOf(item.getStockChange());
            // Placing or restoring an order should lower stock and cancelling should raise it; a
            // sign against that shows the data-anomaly text, except under PLACE_ORDER, where the
            // note stays empty. Any other type is a manual change described by its sign, for
            // example -3 as a manual decrease of 3.
            if (item.getType().equals("PLACE_ORDER")) {
                if (stockChange < 0) {
                    noteText.setText(item.getItemVariation() + " 下单减库存 " + Math.abs(stockChange));
                }
                orderText.setText("订单#" + item.getAssociateId());
            }
            else if (item.getType().equals("RESTORE_ORDER")) {
                if (stockChange < 0) {
                    noteText.setText(item.getItemVariation() + " 恢复订单减库存 " + Math.abs(stockChange));
                }
                else {
                    noteText.setText("数据异常");
                }
                orderText.setText("订单#" + item.getAssociateId());
            }
            else if (item.getType().equals("CANCEL_ORDER")) {
                if (stockChange > 0) {
                    noteText.setText(item.getItemVariation() + " 取消订单加库存 " + Math.abs(stockChange));
                }
                else {
                    noteText.setText("数据异常");
                }
                orderText.setText("订单#" + item.getAssociateId());
            }
            else {
                if (Integer.valueOf(item.getStockChange()) < 0) {
                    noteText.setText(item.getItemVariation() + " 手动减库存 " + Math.abs(stockChange));
                }
                else {
                    noteText.setText(item.getItemVariation() + " 手动加库存 " + Math.abs(stockChange));
                }
            }

            // Shows the stock level recorded with this entry.
            stockText.setText(item.getStock());

            return convertView;
        }
    }

    /**
     * Assigned when the first page arrives and reused for every later page.
     */
    private ItemStockLogListAdapter itemStockLogListAdapter;
}
