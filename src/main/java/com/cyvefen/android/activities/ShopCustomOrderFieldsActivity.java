/*
 * Shows the shop's custom order-field templates and keeps that list in step with the create and
 * edit screens. onCreate requests the template list. mhandler stores the reply in fieldList, wraps
 * it in CustomOrderFieldListAdapter and opens the edit screen for a tapped row. The create and
 * edit screens are both started with request code 90, and onActivityResult tells their results
 * apart by the "action" extra. It changes fieldList in place and notifies the adapter, which holds
 * the same list object, then refreshLoadingIndicatorHelper chooses between the list and a hint.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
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
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;

import java.util.ArrayList;

public class ShopCustomOrderFieldsActivity extends AppCompatActivity {

    /**
     * Null until the first list reply arrives; the adapter reads this same list object, so changes
     * made here show after notifyDataSetChanged.
     */
    private ArrayList<OrderCustomFieldTemplateItem> fieldList = null;
    private ListView fieldListView;
    private CustomOrderFieldListAdapter fieldListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_custom_order_fields);

        // Hide the list until the data has been loaded
        fieldListView = (ListView) findViewById(R.id.shopCustomerOrderFieldsListView);
        fieldListView.setVisibility(View.GONE);

        // Shows loading or hint content inside the content container while the list view is
        // hidden.
        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.shopCustomerOrderFieldsContentContainer), getLayoutInflater());

        // Get shop order custom field template data
        ServiceAdapter.getShopOrderCustomFieldTemplateList(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            // Results from both the create screen and the edit screen arrive under code 90.
            case 90:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    if (action.equals("UPDATE")) {
                        OrderCustomFieldTemplateItem item = (OrderCustomFieldTemplateItem) res.getSerializable("fieldTemplateItem");

                        // Find corresponding item in fieldList by its template id, update its values
                        // Then update UI
                        for (OrderCustomFieldTemplateItem fItem : fieldList) {
                            // Matches by template id, then copies the label, required flag and
                            // options onto the object held in fieldList, which is the object the
                            // adapter reads.
                            if (item.getTemplateId().equals(fItem.getTemplateId())) {
                                fItem.setLabel(item.getLabel());
                                fItem.setRequired(item.getRequired());
                                fItem.setOptions(item.getOptions());

                                fieldListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else if (action.equals("DELETE")) {
                        OrderCustomFieldTemplateItem item = (OrderCustomFieldTemplateItem) res.getSerializable("fieldTemplateItem");
                        // Remove corresponding item from list and update list UI by searching its template id
                        for (OrderCustomFieldTemplateItem fItem : fieldList) {
                            if (item.getTemplateId().equals(fItem.getTemplateId())) {
                                // Removing inside the for-each works only because the loop breaks
                                // at once; iterating on after remove would throw
                                // ConcurrentModificationException.
                                fieldList.remove(fItem);
                                fieldListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        // Deleting the last field leaves the list empty, which switches the screen
                        // to the hint text.
                        refreshLoadingIndicatorHelper();
                    } else if (action.equals("ADD")) {
                        OrderCustomFieldTemplateItem item = (OrderCustomFieldTemplateItem) res.getSerializable("fieldTemplateItem");
                        if (fieldList == null) {
                            // The list never loaded, so it is requested again; it holds the new field.
                            ServiceAdapter.getShopOrderCustomFieldTemplateList(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
                        } else {
                            // Index 0 puts the new field at the top; the refresh then replaces the
                            // hint with the list when this is the first field.
                            fieldList.add(0, item);
                            fieldListAdapter.notifyDataSetChanged();
                            refreshLoadingIndicatorHelper();
                        }
                    }
                }
        }
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            // A failed request leaves fieldList unchanged, so the refresh shows the hint if no
            // list has loaded yet.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ShopCustomOrderFieldsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ShopCustomOrderFieldsActivity.this, statusError);
                }
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_GET_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_LIST)) {
                // Each successful reply replaces the whole list and builds a new adapter around
                // it.
                fieldList = (ArrayList<OrderCustomFieldTemplateItem>)bundle.getSerializable("retData");

                // Set the list adapter
                fieldListAdapter = new CustomOrderFieldListAdapter(fieldList);
                fieldListView.setAdapter(fieldListAdapter);

                // Add click event to individual custom field item
                fieldListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item taken from the adapter at the tapped position is the object
                        // held in fieldList.
                        OrderCustomFieldTemplateItem item = (OrderCustomFieldTemplateItem)parent.getItemAtPosition(position);

                        // Go to the edit custom field activity for the clicked item
                        Intent intent = new Intent(ShopCustomOrderFieldsActivity.this, EditCustomOrderFieldTemplateActivity.class);

                        // Pass the template item into next activity intent bundle
                        Bundle b = new Bundle();
                        b.putSerializable("fieldTemplateItem", item);
                        intent.putExtras(b);

                        // Request code 90 routes the edit screen's result through
                        // onActivityResult.
                        startActivityForResult(intent, 90);
                    }
                });

                refreshLoadingIndicatorHelper();
            }
        }
    };

    /**
     * A null or empty list, e.g. before the first reply or after deleting the only field, shows
     * the hint and hides the list; with one or more fields the indicator is hidden and the list
     * shown.
     */
    private void refreshLoadingIndicatorHelper() {
        if (fieldList != null && fieldList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            fieldListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("下单页面上可以创建自定义栏目\n方便客户下单时商家获取更多的信息");
            fieldListView.setVisibility(View.GONE);
        }
    }

    public void shopCustomerOrderFieldsBackButtonPress(View view) {
        finish();
    }

    public void shopCustomerOrderFieldsAddButtonPress(View view) {
        Intent intent = new Intent(this, CreateCustomOrderFieldTemplateActivity.class);
        // The create screen's result comes back through onActivityResult with code 90.
        startActivityForResult(intent, 90);
    }

    /**
     * Keeps the list passed in as is, without making a copy, so the activity's edits to fieldList
     * appear after notifyDataSetChanged.
     */
    public class CustomOrderFieldListAdapter extends BaseAdapter {
        private ArrayList<OrderCustomFieldTemplateItem> mList;

        public CustomOrderFieldListAdapter(ArrayList<OrderCustomFieldTemplateItem> itemList) {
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
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_cell, parent, false);

            TextView labelLbl = (TextView) row.findViewById(R.id.orderCustomFieldTemplateCellLabelText);
            TextView requiredLbl = (TextView) row.findViewById(R.id.orderCustomFieldTemplateCellRequiredText);

            OrderCustomFieldTemplateItem item = (OrderCustomFieldTemplateItem) getItem(position);

            labelLbl.setText(item.getLabel());
            // A required flag of "1" shows 必填 (required); any other value shows 选填 (optional).
            if (item.getRequired().equals("1")) {
                requiredLbl.setText("必填");
            } else {
                requiredLbl.setText("选填");
            }

            return row;
        }
    }
}
