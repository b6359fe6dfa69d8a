/*
 * Shows the current shop's list of items excluded from free shipping and lets the user add or
 * delete entries. On creation it fetches the list from the service and fills a list that the inner
 * adapter shares by reference, so each later change to that list plus notifyDataSetChanged redraws
 * the ListView. Adding goes through the select screen, whose result is inserted locally at the top
 * of the list. Deleting a row first stores the row's item in selectedItem, then asks for
 * confirmation, and only then calls the remove service. refreshUI runs after each change to switch
 * between the list and an empty-state message.
 */
package com.cyvefen.android.activity.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeShippingExcludedItemActivity extends AppCompatActivity {
    /**
     * The back button, add button and progress bar are changed together only while a delete
     * request runs, and they are restored when its response arrives.
     */
    private ImageButton backButton;
    private LinearLayout addButton;
    private ProgressBar loadingIndicator;

    private ListView freeShippingExcludedItemListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * The adapter is given this exact instance, so it must be changed in place rather than
     * replaced, or the ListView would keep showing the old list.
     */
    private ArrayList<ItemItem> freeShippingExcludedItemList = new ArrayList<>();
    private FreeShippingExcludedItemAdapter freeShippingExcludedItemAdapter;
    /**
     * Request code used to recognise the select screen's result in onActivityResult.
     */
    private final static int ACTIVITY_SEARCH_ITEM = 338;

    /**
     * Set when a row's delete button is tapped, and read later by the confirm handler and the
     * removal response, so it must stay fixed until that response arrives.
     */
    private ItemItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_shipping_excluded_item);

        freeShippingExcludedItemListView = (ListView) findViewById(R.id.freeShippingExcludedItemListView);
        // The helper draws its spinner or message over this content container, covering the list
        // while it is shown.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.freeShippingExcludedItemContentContainer), getLayoutInflater());

        freeShippingExcludedItemAdapter = new FreeShippingExcludedItemAdapter(freeShippingExcludedItemList);

        loadingIndicator = (ProgressBar) findViewById(R.id.freeShippingExcludedItemProgressBar);
        backButton = (ImageButton) findViewById(R.id.freeShippingExcludedItemBackButton);
        addButton = (LinearLayout) findViewById(R.id.freeShippingExcludedItemAddButton);

        freeShippingExcludedItemListView.setAdapter(freeShippingExcludedItemAdapter);
        // The progress bar is kept hidden at start because the initial load uses the overlay
        // helper instead.
        loadingIndicator.setVisibility(View.GONE);
        loadFreeShippingExcludedItem();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results are ignored, and an OK result is expected to carry the
        // item under the "itemItem" extra.
        if (requestCode == ACTIVITY_SEARCH_ITEM && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            ItemItem itemItem = (ItemItem) bundle.getSerializable("itemItem");
            // Index 0 puts the newly chosen item at the top, ahead of the items loaded from the
            // server; no service call is made here.
            freeShippingExcludedItemList.add(0, itemItem);
            freeShippingExcludedItemAdapter.notifyDataSetChanged();
            refreshUI();
        }
    }

    /**
     * A non-empty list hides the overlay; an empty list shows a fixed message with no spinner
     * (second argument false).
     */
    private void refreshUI() {
        if(freeShippingExcludedItemList.size() > 0){
            loadingIndicatorHelper.hideLoadingIndicator();
        }
        else {
            loadingIndicatorHelper.showLoadingIndicator("您还没有添加任何不参与免运费的商品", false);
        }
    }

    private void loadFreeShippingExcludedItem() {
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        // The response's return_data is read as an array of item objects, which are appended in
        // server order before the list is redrawn.
        ServiceAdapter.Listener listener = new ServiceAdapter.Listener() {
            public void onComplete(String status, JSONObject serviceResponse) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONArray jsonArray = serviceResponse.getJSONArray("return_data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ItemItem itemItem = new ItemItem(jsonArray.getJSONObject(i));
                            freeShippingExcludedItemList.add(itemItem);
                        }
                        freeShippingExcludedItemAdapter.notifyDataSetChanged();
                        refreshUI();
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        };

        // The request sends only the shop id taken from the global shop.
        new ServiceAdapter("free_shipping_excluded_item/get_items", true, listener).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Public with a single View parameter so it can serve as a click handler; the request code
     * ties the returned item to onActivityResult.
     */
    public void addButtonPress(View view) {
        Intent intent = new Intent(this, FreeShippingExcludedItemSelectActivity.class);
        startActivityForResult(intent, ACTIVITY_SEARCH_ITEM);
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Wraps the activity's shared list; the item id is simply the row position.
     */
    public class FreeShippingExcludedItemAdapter extends BaseAdapter {
        private ArrayList<ItemItem> mList;

        public FreeShippingExcludedItemAdapter(ArrayList<ItemItem> list) {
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
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call and convertView is not reused.
            View cellView = getLayoutInflater().inflate(R.layout.listview_free_shipping_excluded_item_cell, parent, false);

            TextView nameText = (TextView) cellView.findViewById(R.id.freeShippingExcludedItemCellNameText);
            Button deleteButton = (Button) cellView.findViewById(R.id.freeShippingExcludedItemCellDeleteButton);

            nameText.setText(((ItemItem) getItem(position)).getItemName());
            // The row position is stored as the button's tag and read back in the click handler to
            // find which item to delete.
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    // Stored in the field before the dialog opens, because the confirm handler and
                    // the network listener run later and need the same item.
                    selectedItem = freeShippingExcludedItemList.get(position);

                    new AlertDialog.Builder(FreeShippingExcludedItemActivity.this)
                            .setTitle("删除")
                            .setMessage("您确定要删除所选非免运费商品吗?")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The list and add button are disabled and the back button
                                    // hidden so no other action starts while the removal request
                                    // runs.
                                    freeShippingExcludedItemListView.setEnabled(false);
                                    addButton.setEnabled(false);
                                    loadingIndicator.setVisibility(View.VISIBLE);
                                    backButton.setVisibility(View.GONE);

                                    ServiceAdapter.Listener listener = new ServiceAdapter.Listener() {
                                        public void onComplete(String status, JSONObject serviceResponse) {
                                            if (status.equals("SUCCESS")) {
                                                try {
                                                    // The outer status only reports that the call
                                                    // completed; the server must also return the string
                                                    // "SUCCESS" in return_data before the item is
                                                    // removed locally.
                                                    if (serviceResponse.getString("return_data").equals("SUCCESS")) {
                                                        // Removes by object rather than by position, using
                                                        // ArrayList.remove(Object), which finds the item
                                                        // through equals.
                                                        freeShippingExcludedItemList.remove(selectedItem);
                                                        freeShippingExcludedItemAdapter.notifyDataSetChanged();
                                                        refreshUI();
                                                    } else {
                                                        Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                                        toast.show();
                                                    }
                                                    refreshUI();
                                                } catch (Exception e) {
                                                    Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                            // Runs after every outcome, success or failure, so the
                                            // screen is always unlocked.
                                            freeShippingExcludedItemListView.setEnabled(true);
                                            addButton.setEnabled(true);
                                            loadingIndicator.setVisibility(View.GONE);
                                            backButton.setVisibility(View.VISIBLE);
                                        }
                                    };

                                    // Sends the shop id and the selected item's id to the remove
                                    // endpoint.
                                    new ServiceAdapter("free_shipping_excluded_item/remove_item", true, listener).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", selectedItem.getItemId()));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });

            return cellView;
        }
    }
}
