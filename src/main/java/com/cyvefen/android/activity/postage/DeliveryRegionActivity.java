/*
 * Shows an editable list of delivery regions that arrives as a serializable extra and is handed
 * back to the caller on exit. The same ArrayList backs the adapter, so adding, replacing or
 * removing entries in onActivityResult and then calling notifyDataSetChanged redraws the list.
 * Tapping a row's name opens the edit screen, and the add button opens the create screen; each is
 * started for a result with its own request code. Both back paths return the whole list, changed
 * or not, with RESULT_OK, and refreshUI shows an empty-state message whenever the list is empty.
 */
package com.cyvefen.android.activity.postage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.data.DeliveryRegionItem;

import java.util.ArrayList;

public class DeliveryRegionActivity extends AppCompatActivity {

    private ListView deliveryRegionListView;
    /**
     * This initial empty list is replaced in onCreate by the list from the intent.
     */
    private ArrayList<DeliveryRegionItem> deliveryRegionList = new ArrayList<>();
    private DeliveryRegionListAdapter deliveryRegionListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * These codes tell onActivityResult which child screen finished; they only need to differ from
     * each other.
     */
    private final static int ACTIVITY_CREATE_DELIVERY_REGION = 338;
    private final static int ACTIVITY_EDIT_DELIVERY_REGION = 727;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_region);
        // Adopts the caller's list from the "deliveryRegions" extra; this one instance is shared
        // with the adapter and sent back on exit.
        deliveryRegionList = (ArrayList<DeliveryRegionItem>) getIntent().getExtras().getSerializable("deliveryRegions");

        deliveryRegionListView = (ListView) findViewById(R.id.deliveryRegionListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.deliveryRegionContentContainer), getLayoutInflater());
        // The adapter keeps this same list reference, so changes to deliveryRegionList appear
        // after notifyDataSetChanged without re-creating the adapter.
        deliveryRegionListAdapter = new DeliveryRegionListAdapter(deliveryRegionList);
        deliveryRegionListView.setAdapter(deliveryRegionListAdapter);

        // If the list arrived empty, the empty-state message shows at once.
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK leaves the list untouched, for example when the edit
        // screen's back button finishes without setting a result.
        switch(requestCode) {
            case ACTIVITY_CREATE_DELIVERY_REGION:
                if (resultCode == RESULT_OK) {
                    DeliveryRegionItem deliveryRegionItem = (DeliveryRegionItem)data.getExtras().getSerializable("deliveryRegionItem");
                    deliveryRegionList.add(deliveryRegionItem);
                    deliveryRegionListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
            case ACTIVITY_EDIT_DELIVERY_REGION:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    DeliveryRegionItem deliveryRegionItem = (DeliveryRegionItem)bundle.getSerializable("deliveryRegionItem");
                    // The returned item is matched to a list entry by comparing
                    // getDeliveryRegionId with equals, not by reference.
                    for (DeliveryRegionItem item : deliveryRegionList) {
                        if (deliveryRegionItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
                            // The edit screen sends "update" after a save and "delete" after a
                            // delete.
                            if (bundle.getString("action").equals("update")) {
                                // set replaces the entry at its old position, so the row keeps its
                                // place, and replacing an element does not disturb the for-each
                                // iterator.
                                deliveryRegionList.set(deliveryRegionList.indexOf(item), deliveryRegionItem);
                            }
                            else if (bundle.getString("action").equals("delete")) {
                                deliveryRegionList.remove(item);
                                // This break is required because after remove the for-each
                                // iterator can throw ConcurrentModificationException on its next
                                // step.
                                break;
                            }
                        }
                    }
                    deliveryRegionListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Bundle deliveryRegionBundle = new Bundle();
        deliveryRegionBundle.putSerializable("deliveryRegions", deliveryRegionList);
        Intent deliveryRegionsIntent = new Intent();
        deliveryRegionsIntent.putExtras(deliveryRegionBundle);
        // RESULT_OK is sent even when nothing changed, so the caller always gets the current full
        // list.
        setResult(RESULT_OK, deliveryRegionsIntent);
        finish();
    }

    private void refreshUI() {
        if (deliveryRegionList.size() > 0)
            loadingIndicatorHelper.hideLoadingIndicator();
        else
            loadingIndicatorHelper.showLoadingIndicator("暂时没有添加任何可配送区域", false);
    }

    /**
     * Does the same as onBackPressed; the View parameter gives it the signature a layout onClick
     * handler needs.
     */
    public void backButtonPress(View v) {
        Bundle deliveryRegionBundle = new Bundle();
        deliveryRegionBundle.putSerializable("deliveryRegions", deliveryRegionList);
        Intent deliveryRegionsIntent = new Intent();
        deliveryRegionsIntent.putExtras(deliveryRegionBundle);
        setResult(RESULT_OK, deliveryRegionsIntent);
        finish();
    }

    /**
     * The new region comes back through onActivityResult under ACTIVITY_CREATE_DELIVERY_REGION and
     * is appended to the end of the list.
     */
    public void addButtonPress(View v) {
        Intent createDeliveryRegionIntent = new Intent(this, CreateDeliveryRegionActivity.class);
        startActivityForResult(createDeliveryRegionIntent, ACTIVITY_CREATE_DELIVERY_REGION);
    }

    /**
     * This is a non-static inner class so it can use the activity's getLayoutInflater,
     * deliveryRegionList and startActivityForResult.
     */
    public class DeliveryRegionListAdapter extends BaseAdapter {

        private ArrayList<DeliveryRegionItem> mList;

        public DeliveryRegionListAdapter(ArrayList<DeliveryRegionItem> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int index) {
            return mList.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The position doubles as the id, so ids shift when an entry is removed.
            return index;
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent) {
            // A new cell is inflated on every call, and the passed-in cellView is not reused.
            cellView = getLayoutInflater().inflate(R.layout.listview_delivery_region_cell, parent, false);
            TextView deliveryRegionNameText = (TextView)cellView.findViewById(R.id.deliveryRegionCellNameText);
            DeliveryRegionItem deliveryRegionItem = (DeliveryRegionItem)getItem(position);
            deliveryRegionNameText.setText(deliveryRegionItem.getRegionName());
            // The tag stores the row position so the click listener can find the item; for
            // example, tapping the third row reads tag 2 and opens deliveryRegionList.get(2).
            deliveryRegionNameText.setTag(position);
            deliveryRegionNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer)v.getTag();
                    // The item is read from deliveryRegionList, which is the same list as mList.
                    DeliveryRegionItem item = deliveryRegionList.get(index);
                    Intent editDeliveryRegionIntent = new Intent(DeliveryRegionActivity.this, EditDeliveryRegionActivity.class);
                    Bundle deliveryRegionItemBundle = new Bundle();
                    deliveryRegionItemBundle.putSerializable("deliveryRegionItem", item);
                    editDeliveryRegionIntent.putExtras(deliveryRegionItemBundle);
                    startActivityForResult(editDeliveryRegionIntent, ACTIVITY_EDIT_DELIVERY_REGION);
                }
            });
            return cellView;
        }
    }
}
