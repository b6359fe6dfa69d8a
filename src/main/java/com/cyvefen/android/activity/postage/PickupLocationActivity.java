/*
 * Shows the shop's pickup locations in a list fetched from the pickup_location/get_pickup_location
 * service. It keeps that list in step with the create and edit screens it opens for a result.
 * onCreate builds the loading indicator and calls loadData, whose callback fills
 * pickupLocationList, attaches the adapter and row click listener, then calls refreshUI. The
 * adapter holds the same ArrayList object as the activity, so onActivityResult edits that list in
 * place and then only needs notifyDataSetChanged and refreshUI. refreshUI reuses the loading
 * indicator as the empty-state message whenever the list has no entries.
 */
package com.cyvefen.android.activity.postage;

import android.content.Intent;
import android.os.Bundle;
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
import com.cyvefen.android.data.PickupLocationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PickupLocationActivity
 *
 * 提货地点
 */
public class PickupLocationActivity extends AppCompatActivity {
    /**
     * Request code for the create screen; onActivityResult checks it to tell a newly created
     * location from an edited one.
     */
    private static final int ACTIVITY_CREATE_LOCATION = 338;
    /**
     * Request code for the edit screen, whose result carries the item plus an "action" extra of
     * "update" or "delete".
     */
    private static final int ACTIVITY_EDIT_LOCATION = 767;

    /**
     * Covers the content container and shows, in turn, the loading text, the load-failed text or
     * the empty-list message.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private PickupLocationListAdapter pickupLocationListAdapter;
    private ListView pickupLocationListView;

    /**
     * Shared backing list: the adapter stores this same reference in mList, so changes made here
     * appear after notifyDataSetChanged.
     */
    private ArrayList<PickupLocationItem> pickupLocationList = new ArrayList<PickupLocationItem>();


    /**
     * Activity Lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_location);

        // UI
        pickupLocationListView = (ListView) findViewById(R.id.pickupLocationListView);

        // Must be built before loadData, which shows the indicator straight away.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.pickupLocationContentContainer), getLayoutInflater());
        // Only starts the request; the list is filled later, inside the ServiceAdapter callback.
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_CREATE_LOCATION) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                // The new item comes back as a Serializable extra under the same key the edit
                // screen uses.
                PickupLocationItem pickupLocationItem = (PickupLocationItem) extras.getSerializable("pickupLocationItem");
                // Inserted at index 0 so the newest location shows first, e.g. [A, B] becomes [N,
                // A, B].
                pickupLocationList.add(0, pickupLocationItem);

                // The adapter is normally created in loadData, but a failed load leaves it unset.
                if (pickupLocationListAdapter == null) {
                    pickupLocationListAdapter = new PickupLocationListAdapter(pickupLocationList);
                    pickupLocationListView.setAdapter(pickupLocationListAdapter);
                }
                pickupLocationListAdapter.notifyDataSetChanged();
                // With at least one entry now in the list, refreshUI hides the empty-list message.
                refreshUI();
            }
        } else if (requestCode == ACTIVITY_EDIT_LOCATION) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                PickupLocationItem pickupLocationItem = (PickupLocationItem) extras.getSerializable("pickupLocationItem");
                for (PickupLocationItem item : pickupLocationList) {
                    // Entries are matched by comparing pickup location ids with equals, not by
                    // object reference.
                    if (pickupLocationItem.getPickupLocationId().equals(item.getPickupLocationId())) {
                        if (extras.getString("action").equals("update")) {
                            // 更新
                            pickupLocationList.set(pickupLocationList.indexOf(item), pickupLocationItem);
                        } else if (extras.getString("action").equals("delete")) {
                            // 删除
                            pickupLocationList.remove(item);
                            // remove changes the list's structure, and continuing a for-each over
                            // an ArrayList after that throws ConcurrentModificationException, so
                            // the loop must stop here.
                            break;
                        }
                    }
                }
                pickupLocationListAdapter.notifyDataSetChanged();
                refreshUI();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // UI 逻辑
    //----------------------------------------------------------------------------------------------

    private void refreshUI() {
        // Any entries hide the indicator; an empty list shows the "no locations" text with false
        // as the second argument, the same as the failure messages, while loadData passes true
        // only during loading.
        if (pickupLocationList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您没有添加任何提货地点", false);
        }
    }

    private void loadData() {
        // Shown before the request so the user sees progress until the callback runs.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("pickup_location/get_pickup_location", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {
                // Only a "SUCCESS" status is parsed; any other status shows the load-failed text.
                if (status.equals("SUCCESS")) {
                    try {
                        // Expects "return_data" to be an array; a missing key or a bad element
                        // throws into the catch below, and items already appended stay in the
                        // list.
                        JSONArray jsonArray = json.getJSONArray("return_data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            PickupLocationItem pickupLocationItem = new PickupLocationItem(jsonArray.getJSONObject(i));
                            pickupLocationList.add(pickupLocationItem);
                        }

                        pickupLocationListAdapter = new PickupLocationListAdapter(pickupLocationList);
                        pickupLocationListView.setAdapter(pickupLocationListAdapter);
                        pickupLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Ignores positions at or past the list size, so only rows backed
                                // by an item open the edit screen.
                                if (i < pickupLocationList.size()) {
                                    // getItemAtPosition goes through the adapter's getItem, so
                                    // this is the entry from pickupLocationList.
                                    PickupLocationItem selectedPickupLocation = (PickupLocationItem) adapterView.getItemAtPosition(i);

                                    Intent intent = new Intent(PickupLocationActivity.this, EditPickupLocationActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("pickupLocationItem", selectedPickupLocation);
                                    intent.putExtras(bundle);
                                    // The reply is handled by the ACTIVITY_EDIT_LOCATION branch of
                                    // onActivityResult.
                                    startActivityForResult(intent, ACTIVITY_EDIT_LOCATION);
                                }
                            }
                        });

                        // For example, an empty "return_data" array leaves the list empty, so
                        // refreshUI shows the no-locations message.
                        refreshUI();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    //----------------------------------------------------------------------------------------------
    // UI 响应
    //----------------------------------------------------------------------------------------------

    public void backButtonPress(View view) {
        finish();
    }

    public void addButtonPress(View view) {
        Intent intent = new Intent(this, CreatePickupLocationActivity.class);
        // The new location comes back through the ACTIVITY_CREATE_LOCATION branch of
        // onActivityResult.
        startActivityForResult(intent, ACTIVITY_CREATE_LOCATION);
    }

    //----------------------------------------------------------------------------------------------
    // 适配器
    //----------------------------------------------------------------------------------------------

    public class PickupLocationListAdapter extends BaseAdapter {
        /**
         * The same object as the activity's pickupLocationList, not a copy.
         */
        private ArrayList<PickupLocationItem> mList;

        public PickupLocationListAdapter(ArrayList<PickupLocationItem> list) {
            super();
            mList = list;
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
            // The id is just the row position, so it changes for every row after an insert at the
            // top or a removal.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates the cell layout against parent without attaching it, then fills the name
            // and details from the item at this position.
            View view = getLayoutInflater().inflate(R.layout.listview_pickup_location_cell, parent, false);
            TextView nameText = (TextView) view.findViewById(R.id.pickupLocationCellNameText);
            TextView detailsText = (TextView) view.findViewById(R.id.pickupLocationCellDetailsText);

            PickupLocationItem pickupLocationItem = (PickupLocationItem) getItem(position);
            nameText.setText(pickupLocationItem.getLocationName());
            detailsText.setText(pickupLocationItem.getLocationDetails());
            return view;
        }

    }

}
