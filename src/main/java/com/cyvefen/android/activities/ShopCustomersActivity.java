/*
 * Shows a shop's customers as a list that loads in pages. The customer count is requested first,
 * and the reply to it asks for the first page. The first page reply builds the adapter and the
 * listeners, and each later reply is appended to the same list. Scrolling to the bottom asks for
 * the next page, gated by pageNo, loadingMore, hasMore and itemCount, which the scroll listener
 * and the handler share. Tapping a row opens the customer detail screen with request code 90, and
 * an UPDATE result replaces the matching row in place.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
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
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;

import java.util.ArrayList;

public class ShopCustomersActivity extends AppCompatActivity {

    /**
     * Page size, used both as the request limit and as the offset step: page 2 starts at offset 2
     * * 20 = 40.
     */
    private static final int SHOP_CUSTOMERS_PER_PAGE = 20;


    private ListView shopCustomerListView;
    private ShopCustomerListAdapter shopCustomerListAdapter;
    private View shopCustomerListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Stays null until the first list reply arrives. The adapter holds this same list object, so
     * items added here show up after notifyDataSetChanged.
     */
    private ArrayList<ShopCustomerItem> itemList = null;
    /**
     * Zero-based index of the last page requested.
     */
    private int pageNo = 0;
    /**
     * Total number of customers from the count reply. Paging stops once the list reaches it.
     */
    private int itemCount = 0;
    /**
     * True while a next-page request is pending, so further scroll events don't ask for the same
     * page again.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_customers);

        shopCustomerListView = (ListView) findViewById(R.id.shopCustomersListView);
        // Kept hidden until refreshLoadingIndicatorHelper finds at least one item.
        shopCustomerListView.setVisibility(View.GONE);

        shopCustomerListViewFooter = getLayoutInflater().inflate(R.layout.listview_shop_customers_footer, null);
        // The footer and header are added here, before any adapter is set. Because of them, clicks
        // look up items through parent.getItemAtPosition, which takes the header into account.
        shopCustomerListView.addFooterView(shopCustomerListViewFooter);

        View shopCustomerListViewHeaer = getLayoutInflater().inflate(R.layout.listview_shop_customers_header, null);
        shopCustomerListView.addHeaderView(shopCustomerListViewHeaer);

        RelativeLayout shopCustomersContentContainer = (RelativeLayout) findViewById(R.id.shopCustomersContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(shopCustomersContentContainer, getLayoutInflater());

        // Only the count is requested here. The first page request is sent from the handler once
        // the count arrives.
        loadShopCustomers();
    }

    /**
     * Handles the result from ShopCustomerDetailsActivity, which is started with request code 90
     * in the item click listener.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 90:
            {
                if(resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    if(action.equals("UPDATE")) {
                        ShopCustomerItem item = (ShopCustomerItem)res.getSerializable("shopCustomerItem");
                        for(ShopCustomerItem cItem: itemList) {
                            if(item.getShopCustomerId().equals(cItem.getShopCustomerId())) {
                                // The updated item is inserted at the old item's index, which
                                // shifts the old item up by one. The old item is then removed, so
                                // the updated item takes its slot.
                                itemList.add(itemList.indexOf(cItem), item);
                                itemList.remove(cItem);
                                shopCustomerListAdapter.notifyDataSetChanged();
                                // The loop must stop here: going on with the for-each after
                                // changing the ArrayList would throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                    }
                    refreshLoadingIndicatorHelper();
                }
                break;
            }
        }
    }

    /**
     * Called after every change to the list. With no items it shows the empty-state message and
     * hides the list, otherwise it shows the list.
     */
    private void refreshLoadingIndicatorHelper() {
        if(itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            shopCustomerListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("您暂时还没有任何客户\n（注册买家账号且下单会自动成为客户）");
            shopCustomerListView.setVisibility(View.GONE);
        }
    }

    private void loadShopCustomers() {
        // The count reply is handled in mhandler under RPC_GET_SHOP_CUSTOMER_COUNT.
        ServiceAdapter.getShopCustomerCount(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
    }

    /**
     * Reads from the list it is given, not from a copy, so it reflects changes made through
     * itemList.
     */
    public class ShopCustomerListAdapter extends BaseAdapter {
        private ArrayList<ShopCustomerItem> mList;

        public ShopCustomerListAdapter(ArrayList<ShopCustomerItem> shopCustomerList) {
            mList = shopCustomerList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos)
        {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 重写getView方法
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.listview_shop_customer_cell, parent, false);

            TextView nameText = (TextView)row.findViewById(R.id.shopCustomerCellNameText);
            TextView emailText = (TextView)row.findViewById(R.id.shopCustomerCellEmailText);
            TextView pointsText = (TextView)row.findViewById(R.id.shopCustomerCellPointsText);

            ShopCustomerItem item = (ShopCustomerItem) getItem(position);

            // The name and phone share one line, separated by a space.
            nameText.setText(item.getCustomerName() + " " + item.getCustomerPhone());
            emailText.setText(item.getCustomerEmail());
            pointsText.setText(item.getPoints());

            return row;
        }
    }

    /**
     * Receives the service replies and branches on the "func" string in the message bundle.
     */
    Handler mhandler = new Handler() {
        public void handleMessage (Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            // Shows the service's status error if one is given, otherwise a generic network error
            // toast.
            if(func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if(statusError == null) {
                    Toast.makeText(ShopCustomersActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ShopCustomersActivity.this, statusError);
                }

                if(loadingMore) {
                    // If the failed request was a next page, the page index is rolled back so the
                    // next scroll asks for the same offset again. For example, pageNo goes 1 → 2
                    // on scroll and back to 1 on failure.
                    pageNo --;
                }
                loadingMore = false;
                refreshLoadingIndicatorHelper();
            } else if(func.equals(ServiceAdapter.RPC_GET_SHOP_CUSTOMER_LIST)) {
                loadingMore = false;
                ArrayList<ShopCustomerItem> newItemList = (ArrayList<ShopCustomerItem>)bundle.getSerializable("retData");

                // On the first page the reply becomes itemList, and the adapter and listeners are
                // attached once. Later pages take the else branch.
                if(itemList == null) {
                    itemList = newItemList;
                    shopCustomerListAdapter = new ShopCustomerListAdapter(itemList);
                    shopCustomerListView.setAdapter(shopCustomerListAdapter);
                    shopCustomerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ShopCustomerItem item = (ShopCustomerItem)parent.getItemAtPosition(position);
                            Intent intent = new Intent(ShopCustomersActivity.this, ShopCustomerDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("shopCustomerItem", item);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 90);
                        }
                    });

                    shopCustomerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            int lastItem = firstVisibleItem + visibleItemCount;
                            // totalItemCount includes the header and footer rows. With 20
                            // customers that makes 22, so the check passes once firstVisibleItem +
                            // visibleItemCount reaches 22.
                            if(lastItem == totalItemCount) {
                                if(!loadingMore && hasMore) {
                                    loadingMore = true;
                                    pageNo ++;
                                    // The offset is checked against the total count. With
                                    // itemCount 45 and pageNo 3, 60 is not below 45, so no request
                                    // is sent.
                                    if((pageNo * SHOP_CUSTOMERS_PER_PAGE) < itemCount) {
                                        ServiceAdapter.getShopCustomerList(AppGlobal.getInstance().getShopInfo().getShopId(), pageNo * SHOP_CUSTOMERS_PER_PAGE, SHOP_CUSTOMERS_PER_PAGE, mhandler);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    itemList.addAll(newItemList);
                    shopCustomerListAdapter.notifyDataSetChanged();
                }

                // More pages are expected only if this page was full and the list is still short
                // of itemCount. With itemCount 45, pages of 20 and 20 leave hasMore true, and the
                // last page of 5 sets it false.
                hasMore = (newItemList.size() >= SHOP_CUSTOMERS_PER_PAGE && itemList.size() < itemCount);

                if(!hasMore) {
                    // The footer is removed once no more pages are expected.
                    shopCustomerListView.removeFooterView(shopCustomerListViewFooter);
                }

                refreshLoadingIndicatorHelper();
            } else if(func.equals(ServiceAdapter.RPC_GET_SHOP_CUSTOMER_COUNT)) {
                // The count arrives as a string and is parsed here.
                itemCount = Integer.valueOf(bundle.getString("retData"));
                // pageNo is still 0 at this point, so the first page starts at offset 0.
                ServiceAdapter.getShopCustomerList(AppGlobal.getInstance().getShopInfo().getShopId(), pageNo * SHOP_CUSTOMERS_PER_PAGE, SHOP_CUSTOMERS_PER_PAGE, mhandler);
            }
        }
    };

    public void shopCustomersBackButtonPress(View view) {
        finish();
    }
}
