/*
 * Shows the shop's vouchers as a paged list, fetching 20 at a time from the voucher/get_vouchers
 * service and appending each page to voucherList, which the inner adapter reads directly. onCreate
 * wires up the list and starts the first fetch. A scroll listener, installed once the server
 * reports any vouchers, calls loadVouchers again when the last row comes into view, and the
 * loadingMore flag keeps only one request in flight. Tapping a row opens EditVoucherActivity and
 * the create buttons open CreateVoucherActivity; onActivityResult folds the returned voucher back
 * into the same list and refreshes the empty-state indicator.
 */
package com.cyvefen.android.activity.marketing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.VoucherItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherActivity extends BasicActivity {

    /**
     * Request codes tell onActivityResult which child activity a result came from;
     * ACTIVITY_VOUCHER_LOG has no case there, so results for it are ignored.
     */
    private static final int ACTIVITY_CREATE_VOUCHER = 136;
    private static final int ACTIVITY_EDIT_VOUCHER = 137;
    private static final int ACTIVITY_VOUCHER_LOG = 138;
    /**
     * Page size, used for the request count, for the offset pageNo * 20, and for deciding whether
     * another page may exist.
     */
    private static final int VOUCHERS_PER_PAGE = 20;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * The adapter holds this same list instance, so every add, set or remove here shows in the
     * ListView after notifyDataSetChanged.
     */
    private ArrayList<VoucherItem> voucherList = new ArrayList<VoucherItem>();
    private VoucherListAdapter voucherListAdapter;
    private ListView voucherListView;
    private View loadingListViewFooter;
    /**
     * Zero-based page index; the offset sent is pageNo * VOUCHERS_PER_PAGE, so page 2 requests
     * offset 40.
     */
    private int pageNo = 0;
    /**
     * Total voucher count as reported by the server's voucher_count, overwritten on every
     * successful page.
     */
    private int itemCount = 0;
    /**
     * True while a get_vouchers request is outstanding; loadVouchers does nothing while it is set.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);

        voucherListView = (ListView)findViewById(R.id.voucherListView);
        // Inflated once and kept, so that the removeFooterView call in loadVouchers removes the
        // same instance that addFooterView added.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        // setup loading indicator
        RelativeLayout contentContainerLayout = (RelativeLayout)findViewById(R.id.voucherContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainerLayout, getLayoutInflater());

        // setup voucher list
        voucherListAdapter = new VoucherListAdapter(voucherList);
        voucherListView.setAdapter(voucherListAdapter);
        voucherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The loading footer takes a position after the data rows, so positions at or past
                // voucherList.size() are ignored; with 20 vouchers, tapping position 20 (the
                // footer) opens nothing.
                if (i < voucherList.size()) {
                    VoucherItem voucherItem = (VoucherItem)adapterView.getItemAtPosition(i);
                    Intent intent = new Intent(VoucherActivity.this, EditVoucherActivity.class);
                    Bundle bundle = new Bundle();
                    // Passed under the "voucherItem" key; onActivityResult reads the edited
                    // voucher back under the same key.
                    bundle.putSerializable("voucherItem", voucherItem);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_EDIT_VOUCHER);
                }
            }
        });

        // fetch vouchers data and update UI
        loadVouchers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is read from the extras under "voucherItem"; anything other than RESULT_OK
        // leaves the list untouched.
        switch(requestCode) {
            case ACTIVITY_CREATE_VOUCHER:
                if (resultCode == RESULT_OK) {
                    // voucher has been created, add it to the list
                    Bundle bundle = intent.getExtras();
                    VoucherItem voucherItem = (VoucherItem)bundle.getSerializable("voucherItem");
                    // Inserted at index 0 so the new voucher appears at the top; pageNo and
                    // itemCount are not changed, so later page offsets are computed exactly as
                    // before.
                    voucherList.add(0, voucherItem);
                    voucherListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
            case ACTIVITY_EDIT_VOUCHER:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    VoucherItem voucherItem = (VoucherItem)bundle.getSerializable("voucherItem");

                    // Matches on voucher id, and the "action" extra picks between replacing the
                    // entry in place and removing it. Delete breaks at once because removing from
                    // an ArrayList during a for-each would fail on the next iteration; set leaves
                    // the size unchanged, so the update path can keep looping.
                    for(VoucherItem voucher: voucherList) {
                        if (voucherItem.getVoucherId().equals(voucher.getVoucherId())) {
                            if (bundle.getString("action").equals("update")) {
                                // voucher has been updated
                                voucherList.set(voucherList.indexOf(voucher), voucherItem);
                            } else if (bundle.getString("action").equals("delete")) {
                                // voucher has been deleted
                                voucherList.remove(voucher);
                                break;
                            }
                        }
                    }

                    voucherListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
        }
    }

    // classes
    public class VoucherListAdapter extends BaseAdapter {
        /**
         * Same instance as the activity's voucherList, assigned rather than copied.
         */
        private ArrayList<VoucherItem> mList;

        public VoucherListAdapter(ArrayList<VoucherItem> list) {
            // Pass in the data list as constructor parameters
            mList = list;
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
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Get the cell view
            view = getLayoutInflater().inflate(R.layout.listview_voucher_cell, viewGroup, false);

            // Setup the views
            TextView typeText = (TextView)view.findViewById(R.id.voucherCellTypeText);
            TextView stockText = (TextView)view.findViewById(R.id.voucherCellStockText);
            TextView codeText = (TextView)view.findViewById(R.id.voucherCellCodeText);
            TextView expiredDateText = (TextView)view.findViewById(R.id.voucherCellExpiredDateText);

            // Bind data var to views
            VoucherItem voucherItem = (VoucherItem)getItem(i);
            // CASH shows the value formatted as a price in the voucher's currency, DISCOUNT shows
            // the value to 2 decimals with a 折 suffix, and any other type leaves the label blank.
            if (voucherItem.getVoucherType().equals("CASH")) {
                typeText.setText("代金券 (" + AppGlobal.getLocalizedPriceWithCurrencySymbol(voucherItem.getCurrency(), voucherItem.getVoucherValue()) + ")");
            } else if (voucherItem.getVoucherType().equals("DISCOUNT")) {
                typeText.setText("打折券 (" + AppGlobal.getLocalizedStringFromDouble(voucherItem.getVoucherValue(),2) + "折)");
            } else typeText.setText("");
            stockText.setText("剩余数量 " + voucherItem.getStock());
            codeText.setText(voucherItem.getVoucherCode());
            expiredDateText.setText(voucherItem.getExpiredDate() + "过期");

            // color format
            if (AppGlobal.isInteger(voucherItem.getStock())) {
                if (Integer.parseInt(voucherItem.getStock()) > 0 && AppGlobal.isDateAfterToday(voucherItem.getExpiredDate())) {
                    // voucher in active state
                    typeText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppDarkText));
                    stockText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppLightText));
                    codeText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppDarkText));
                    expiredDateText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppLightText));
                } else {
                    // voucher is in disabled state
                    typeText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppDisabledText));
                    stockText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppDisabledText));
                    codeText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppDisabledText));
                    expiredDateText.setTextColor(ContextCompat.getColor(VoucherActivity.this, R.color.colorAppDisabledText));
                }
            }

            return view;
        }
    }

    // private methods
    private void refreshUI() {
        // A non-empty list hides the indicator; an empty one shows it with the "no vouchers
        // created" message.
        if(voucherList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您没有创建任何优惠券", false);
        }
    }

    private void loadVouchers() {
        // Guards against overlapping requests; onComplete clears the flag at its end on every
        // path, whether the load succeeded or failed.
        if(!loadingMore) {
            loadingMore = true;

            // setup service adapter
            ServiceAdapter getVouchersService = new ServiceAdapter("voucher/get_vouchers", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject response) {
                    if(status.equals("SUCCESS")) {
                        // successful
                        try {
                            JSONObject responseObject = response.getJSONObject("return_data");
                            itemCount = responseObject.getInt("voucher_count");
                            JSONArray vouchers = responseObject.getJSONArray("vouchers");

                            // append new vouchers to the list
                            for(int i = 0; i < vouchers.length(); i++) {
                                VoucherItem item = new VoucherItem(vouchers.getJSONObject(i));
                                voucherList.add(item);
                            }

                            // check if we have more vouchers to load
                            hasMore = vouchers.length() >= VOUCHERS_PER_PAGE && (voucherList.size() < itemCount);

                            // adjust listview footer
                            if(hasMore) {
                                // show loading footer
                                if (voucherListView.getFooterViewsCount() == 0) {
                                    voucherListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                // hide loading footer
                                voucherListView.removeFooterView(loadingListViewFooter);
                            }

                            // setup listview on scroll handler
                            if(itemCount > 0) {
                                // Installed only once the server reports at least one voucher, and
                                // replaced by an equivalent listener after each successful page.
                                voucherListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    public void onScrollStateChanged(AbsListView absListView, int i) {
                                    }

                                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Fires when the last row, the footer included, is
                                        // visible, no request is running and more is expected.
                                        // pageNo is advanced before the fetch so the offset moves
                                        // on; with itemCount 45, page 1 (20 < 45) and page 2 (40 <
                                        // 45) load, but page 3 (60) does not.
                                        if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (loadingMore == false) && hasMore) {
                                            // load more vouchers
                                            pageNo++;
                                            if (pageNo * VOUCHERS_PER_PAGE < itemCount) {
                                                loadVouchers();
                                            }
                                        }
                                    }
                                });
                            }

                            // refresh UI
                            voucherListAdapter.notifyDataSetChanged();
                            refreshUI();

                        } catch (Exception e) {
                            // exception, load failed
                            if (pageNo > 0) {
                                pageNo--;
                            }
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // load failed
                        if (pageNo > 0) {
                            pageNo--;
                        }
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // set loading flag to false
                    loadingMore = false;
                }
            });
            // Sends the shop id with the offset for the current page and the fixed page size.
            getVouchersService.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("offset", (int)(pageNo * VOUCHERS_PER_PAGE)),
                    new Pair("count", VOUCHERS_PER_PAGE));
        }
    }

    // event handlers
    public void addCashVoucherButtonPress(View view) {
        // switch to create voucher view
        Intent intent = new Intent(this, CreateVoucherActivity.class);
        // The type extra tells CreateVoucherActivity which kind of voucher to create; the result
        // arrives under ACTIVITY_CREATE_VOUCHER.
        intent.putExtra("type", "CASH");
        startActivityForResult(intent, ACTIVITY_CREATE_VOUCHER);
    }

    public void addDiscountVoucherButtonPress(View view) {
        // switch to create voucher view
        Intent intent = new Intent(this, CreateVoucherActivity.class);
        intent.putExtra("type", "DISCOUNT");
        startActivityForResult(intent, ACTIVITY_CREATE_VOUCHER);
    }

    public void backButtonPress(View view) {
        // return to previous activity
        finish();
    }

    public void logButtonPress(View view) {
        Intent intent = new Intent(this, VoucherLogActivity.class);
        // Started for a result, but onActivityResult has no case for this request code.
        startActivityForResult(intent, ACTIVITY_VOUCHER_LOG);
    }
}
