/*
 * Lists the refunds recorded for one order and lets the user add or edit them through child
 * activities. onCreate reads the order from the intent before calling loadData, because the
 * request needs its order id. The list is fetched from the "order_details_refund/get_refunds"
 * service into refundList. That one list is shared by the adapter, the click handler and
 * onActivityResult, so adding or replacing entries and then calling notifyDataSetChanged updates
 * the screen. When the user leaves, the caller gets "hasRefund", which is true when the list holds
 * at least one refund.
 */
package com.cyvefen.android.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderRefundItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailsRefundActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which child activity is returning; they only have
     * to differ from each other.
     */
    private static final int ACTIVITY_CREATE_REFUND = 338;
    private static final int ACTIVITY_EDIT_REFUND = 727;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private OrderItem orderItem;
    /**
     * Owned by this activity and passed by reference to the adapter, so the adapter never needs a
     * list of its own.
     */
    private ArrayList<OrderRefundItem> refundList;

    private ListView refundListView;
    private OrderDetailsRefundListAdapter refundListAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_refund);

        // Created before loadData runs, because the service callback and onActivityResult both add
        // to this list.
        refundList = new ArrayList<>();
        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        refundListView = findViewById(R.id.orderDetailsRefundListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderDetailsRefundContentContainer), 
            getLayoutInflater());

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new refund is appended, so it shows at the end of the list.
        if (requestCode == ACTIVITY_CREATE_REFUND && resultCode == RESULT_OK) {
            OrderRefundItem en = (OrderRefundItem) data.getExtras().getSerializable("orderRefundItem");
            refundList.add(en);
            // The adapter is made here only when loading has not produced one, for example after a
            // failed request.
            if (refundListAdapter == null) {
                refundListAdapter = new OrderDetailsRefundListAdapter(refundList);
                refundListView.setAdapter(refundListAdapter);
            }
            refundListAdapter.notifyDataSetChanged();
            refreshUI();
            
        } else if (requestCode == ACTIVITY_EDIT_REFUND && resultCode == RESULT_OK) {
            OrderRefundItem refundItem = (OrderRefundItem) data.getExtras().getSerializable("orderRefundItem");
            
            // Replaces each entry whose refund id equals the returned item's id. set does not
            // change the list size, so the enhanced for loop keeps iterating normally.
            for (OrderRefundItem en : refundList) {
                if (refundItem.getOrderRefundId().equals(en.getOrderRefundId())) {
                    refundList.set(refundList.indexOf(en), refundItem);
                }
            }

            refundListAdapter.notifyDataSetChanged();
            refreshUI();
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Reports whether any refund exists, counting loaded, created and edited entries alike;
        // after one created refund this is true.
        data.putExtra("hasRefund", refundList.size() > 0);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Hides the overlay when there are entries; otherwise it shows the empty-list message in its
     * place.
     */
    private void refreshUI() {
        if (refundList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("暂时没有任何退款信息", false);
        }
    }

    private void loadData() {
        // The overlay stays up until the callback either fills the list or shows the failure
        // message.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        String path = "order_details_refund/get_refunds";
        ServiceAdapter serviceAdapter = new ServiceAdapter(path, true, new ServiceAdapter.Listener(){
            @Override
            public void onComplete(String resultStatus, JSONObject response) {
                // Any status other than "SUCCESS" shows the same failure message as a parsing
                // error.
                if (resultStatus.equals("SUCCESS")) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("return_data");
                        // Each element of "return_data" becomes one OrderRefundItem, kept in
                        // server order. If parsing fails partway, the entries already added stay
                        // in refundList.
                        for (int i=0; i<jsonArray.length(); i++) {
                            OrderRefundItem refundItem = new OrderRefundItem(jsonArray.getJSONObject(i));
                            refundList.add(refundItem);
                        }

                        refundListAdapter = new OrderDetailsRefundListAdapter(refundList);
                        refundListView.setAdapter(refundListAdapter);
                        // The click listener is attached only on this success path, so rows can be
                        // opened for editing only after a successful load.
                        refundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Opens the tapped refund in the edit screen, but only for
                                // positions that fall inside refundList.
                                if (position < refundList.size()) {
                                    OrderRefundItem rEn = (OrderRefundItem) parent.getItemAtPosition(position);

                                    Intent intent = new Intent(OrderDetailsRefundActivity.this, EditOrderDetailsRefundActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("orderRefundItem", rEn);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, ACTIVITY_EDIT_REFUND);
                                }
                            }
                        });

                        refreshUI();

                    } catch (Exception ex) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }                
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        // Sends the current shop id and this order's id as string pairs.
        Pair[] params = {
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("order_id", orderItem.getOrderId())
        };

        serviceAdapter.execute(params);
    } 

    /**
     * Reads straight from the list it was given, so any change to refundList appears after
     * notifyDataSetChanged.
     */
    public class OrderDetailsRefundListAdapter extends BaseAdapter {
        private ArrayList<OrderRefundItem> mList;
        
        public OrderDetailsRefundListAdapter(ArrayList<OrderRefundItem> list) {
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on each call, and convertView is not reused.
            View v = getLayoutInflater().inflate(R.layout.listview_order_refund_cell, parent, false); 

            TextView refundTimeText, refundAmountText, notesText;
            refundTimeText = v.findViewById(R.id.orderRefundTimeText);
            refundAmountText = v.findViewById(R.id.orderRefundAmountText);
            notesText = v.findViewById(R.id.orderRefundNotesText);

            OrderRefundItem rEn = (OrderRefundItem) getItem(position);

            refundTimeText.setText(rEn.getRefundTime());
            // Formats the amount with AppGlobal's localized number formatting and puts a fixed
            // label before it.
            refundAmountText.setText("退款金额 " + AppGlobal.getLocalizedStringFromDouble(rEn.getRefundAmount(), 2));
            // TextUtils.isEmpty treats both null and "" notes as missing, so either one shows the
            // placeholder text.
            notesText.setText(TextUtils.isEmpty(rEn.getNotes()) ? "无备注" : rEn.getNotes());

            return v;
        }
    }

    /**
     * Sets the same "hasRefund" result as onBackPressed, so the on-screen button and the system
     * back key report alike.
     */
    public void backButtonPress(View view) {
        Intent data = new Intent();
        data.putExtra("hasRefund", refundList.size() > 0);
        setResult(RESULT_OK, data);
        finish();
    }

    public void addButtonPress(View view) {
        Intent intent = new Intent(OrderDetailsRefundActivity.this, CreateOrderDetailsRefundActivity.class);
        // Passes the order on so the create screen knows which order the new refund belongs to.
        intent.putExtra("orderItem", orderItem);
        startActivityForResult(intent, ACTIVITY_CREATE_REFUND);
    }
}
