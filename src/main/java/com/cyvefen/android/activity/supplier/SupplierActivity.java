/*
 * Shows the shop's suppliers in a list and keeps that list in step with the create and edit
 * screens it opens. loadData fetches all suppliers once in onCreate, fills supplierList, then
 * builds the adapter and attaches the item-click handler. supplierList is shared by reference with
 * SupplierListAdapter, so onActivityResult only mutates the list, calls notifyDataSetChanged and
 * then refreshUI. refreshUI toggles between the list and an empty-state message and shows the
 * search button only when there is at least one supplier.
 */
package com.cyvefen.android.activity.supplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupplierItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupplierActivity extends BasicActivity {

    /**
     * Distinct request codes passed to startActivityForResult and matched in onActivityResult to
     * tell a create result from an edit result.
     */
    private static final int ACTIVITY_CREATE_SUPPLIER = 338;
    private static final int ACTIVITY_EDIT_SUPPLIER = 767;

    private ListView supplierListView;
    private SupplierListAdapter supplierListAdapter;
    /**
     * The same list object is handed to SupplierListAdapter, so any change here is what the
     * adapter renders after notifyDataSetChanged.
     */
    private ArrayList<SupplierItem> supplierList = new ArrayList<SupplierItem>();
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout searchButtonLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_supplier);

        supplierListView = (ListView) findViewById(R.id.supplierListView);
        searchButtonLayout = (LinearLayout) findViewById(R.id.supplierSearchButtonLayout);

        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.supplierContentContainer), getLayoutInflater());

        // Runs once per activity creation; results from the create and edit screens are merged
        // into the loaded list rather than reloading it.
        loadData();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            // 新建
            case ACTIVITY_CREATE_SUPPLIER:

                // The adapter exists only after a successful load, so a create result that arrives
                // before then is dropped instead of touching a null adapter.
                if (resultCode == Activity.RESULT_OK && supplierListAdapter != null) {

                    Bundle extras = intent.getExtras();
                    SupplierItem supplierItem = (SupplierItem) extras.getSerializable("supplierItem");

                    // Inserting at index 0 puts the new supplier at the top; for example, a list
                    // [A, B] becomes [New, A, B].
                    supplierList.add(0, supplierItem);
                    supplierListAdapter.notifyDataSetChanged();
                    refreshUI();
                }

                break;

            // 编辑
            case ACTIVITY_EDIT_SUPPLIER:

                if (resultCode == Activity.RESULT_OK) {

                    Bundle extras = intent.getExtras();
                    SupplierItem supplierItem = (SupplierItem) extras.getSerializable("supplierItem");

                    for (SupplierItem item : supplierList) {

                        // Suppliers are matched by id, not by object identity, because the
                        // returned item is a deserialized copy.
                        if (supplierItem.getSupplierId().equals(item.getSupplierId())) {

                            if (extras.getString("action").equals("update")) {

                                // set replaces in place without changing the list size, so the
                                // for-each loop can keep iterating safely.
                                supplierList.set(supplierList.indexOf(item), supplierItem);
                            }
                            else if (extras.getString("action").equals("delete")) {

                                // remove changes the list structure, so the loop must break right
                                // away; continuing the for-each would throw
                                // ConcurrentModificationException.
                                supplierList.remove(item);
                                break;
                            }
                        }
                    }

                    supplierListAdapter.notifyDataSetChanged();
                    refreshUI();
                }

                break;
        }
    }

    /**
     * Called after every change to supplierList so that an empty list shows the message without a
     * spinner and hides the search entry point.
     */
    private void refreshUI() {

        if (supplierList.size() > 0) {

            loadingIndicatorHelper.hideLoadingIndicator();
            searchButtonLayout.setVisibility(View.VISIBLE);
        }
        else {

            loadingIndicatorHelper.showLoadingIndicator("暂时没有供应商信息", false);
            searchButtonLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the spinner, then requests the supplier list for the current shop; the listener fills
     * supplierList and wires up the adapter only when the status is SUCCESS.
     */
    private void loadData() {

        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        // read supplier list from server
        ServiceAdapter serviceAdapter = new ServiceAdapter("supplier/get_suppliers", true,
                new ServiceAdapter.Listener() {
                    public void onComplete(String status, JSONObject response) {

                        if (status.equals("SUCCESS")) {

                            try {
                                JSONArray returnSupplierArray = response.getJSONArray("return_data");

                                for (int i = 0; i < returnSupplierArray.length(); i++) {

                                    SupplierItem supplierItem = new SupplierItem(returnSupplierArray.getJSONObject(i));
                                    supplierList.add(supplierItem);
                                }

                                // The adapter and click listener are created here, after the data
                                // arrives, which is why onActivityResult's create branch checks
                                // for a null adapter.
                                supplierListAdapter = new SupplierListAdapter(supplierList);
                                supplierListView.setAdapter(supplierListAdapter);

                                supplierListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                                        // Ignores clicks on positions past the end of the data
                                        // list before reading the item.
                                        if (position < supplierList.size()) {

                                            SupplierItem supplierItem = (SupplierItem) l.getItemAtPosition(position);

                                            Intent intent = new Intent(SupplierActivity.this,
                                                    EditSupplierActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("supplierItem", supplierItem);
                                            intent.putExtras(bundle);
                                            startActivityForResult(intent, ACTIVITY_EDIT_SUPPLIER);
                                        }
                                    }
                                });

                                // Switches from the loading spinner to either the list or the
                                // empty message, depending on how many suppliers came back.
                                refreshUI();
                            }
                            catch (Exception e) {

                                // A JSON parsing failure is shown the same way as a non-SUCCESS
                                // status: a message with no spinner.
                                loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                            }
                        }
                        else {

                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    }
                });
        // The shop id comes from the global app state, so a shop must already be set before this
        // screen opens.
        serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View view) {

        finish();
    }

    public void addButtonPress(View view) {

        Intent intent = new Intent(this, CreateSupplierActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_SUPPLIER);
    }

    public void searchButtonPress(View view) {

        Intent intent = new Intent(this, SupplierItemActivity.class);
        startActivity(intent);
    }

    /**
     * Adapter over the activity's supplierList; it holds no copy, so the activity owns every
     * change and must call notifyDataSetChanged afterwards.
     */
    public class SupplierListAdapter extends BaseAdapter {
        private ArrayList<SupplierItem> mList;

        public SupplierListAdapter(ArrayList<SupplierItem> list) {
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
            // Uses the position as the id, so ids are not stable across inserts or removals.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = getLayoutInflater();
            // Inflates a new row on every call and does not reuse the recycled view passed in.
            view = inflater.inflate(R.layout.listview_supplier_cell, viewGroup, false);

            TextView nameText = (TextView) view.findViewById(R.id.supplierCellNameText);
            TextView contactText = (TextView) view.findViewById(R.id.supplierCellContactText);

            SupplierItem supplierItem = (SupplierItem) getItem(i);

            nameText.setText(supplierItem.getBusinessName());

            // Default text shown when none of the contact fields below is set.
            contactText.setText("未设置任何联系方式");

            // With no contact name or number, the first non-empty value of website, email, then
            // address is shown; for example, empty website and email with a set address shows the
            // address.
            if (TextUtils.isEmpty(supplierItem.getContactName()) && TextUtils.isEmpty(supplierItem.getContactNumber())) {

                if (!TextUtils.isEmpty(supplierItem.getWebsite())) {

                    contactText.setText(supplierItem.getWebsite());
                } else if (!TextUtils.isEmpty(supplierItem.getEmail())) {

                    contactText.setText(supplierItem.getEmail());
                } else if (!TextUtils.isEmpty(supplierItem.getAddress())) {

                    contactText.setText(supplierItem.getAddress());
                }
            } else {
                if (!TextUtils.isEmpty(supplierItem.getContactName())) {

                    contactText.setText(supplierItem.getContactName());
                }

                if (!TextUtils.isEmpty(supplierItem.getContactNumber())) {

                    if (TextUtils.isEmpty(supplierItem.getContactName())) {
                        contactText.setText(supplierItem.getContactNumber());
                    }
                    else {
                        // With both name and number set, the name written just above is followed
                        // by a space and the number, e.g. name "Li" and number "123" show "Li
                        // 123".
                        contactText.setText(contactText.getText().toString() + " " + supplierItem.getContactNumber());
                    }
                }
            }

            return view;
        }
    }
}
