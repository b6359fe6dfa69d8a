/*
 * Shows the variations handed in by the caller as a list. The user can add a variation through a
 * create screen, or edit or delete one through an edit screen. When leaving, the whole list is
 * returned, but only if something changed. The ArrayList from the launching intent is the same
 * object the adapter wraps, so every change made to itemVariationList shows after
 * notifyDataSetChanged. Tapping a row stores its position before the edit screen starts, and
 * onActivityResult applies the returned item at that stored position. dataDirty, set by any
 * successful child result, decides whether back navigation returns RESULT_OK with the list or
 * finishes with no result.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.item.CreateItemVariationActivity;
import com.cyvefen.android.activity.item.EditItemVariationActivity;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemVariationsActivity extends AppCompatActivity {

    /**
     * Request codes that route child results in onActivityResult; they only need to differ from
     * each other within this activity.
     */
    private static final int CREATE_ITEM_VARIATION_ACTIVITY = 90;
    private static final int EDIT_ITEM_VARIATION_ACTIVITY = 91;

    /**
     * Read from the launching intent and passed on unchanged to the create screen.
     */
    private String itemId =  null;
    private ItemItem itemItem;
    /**
     * The row being edited; the built edit screen does not hand the index back.
     */
    private int variationIndex;

    /**
     * Replaced in onCreate by the list from the intent; the adapter is built after that, so it
     * wraps the replaced list and not this initial empty one.
     */
    private ArrayList<ItemVariationItem> itemVariationList = new ArrayList<ItemVariationItem>();
    private ItemVariationListAdapter variationListAdapter;
    private ListView variationListView;
    /**
     * Set by any RESULT_OK from a child screen, even if the list ends up unchanged, and never
     * cleared afterwards.
     */
    private boolean dataDirty = false;

    private LoadingIndicatorHelper loadingIndicatorHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_variations);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras with a non-null itemVariations list, since the
        // adapter and the empty check call size on it.
        this.itemId = bundle.getString("itemId");
        this.itemVariationList = (ArrayList<ItemVariationItem>) bundle.getSerializable("itemVariations");
        this.itemItem = (ItemItem) bundle.getSerializable("itemItem");

        // Shows the static message in the content container whenever the list is empty.
        loadingIndicatorHelper = new LoadingIndicatorHelper ( (LinearLayout)findViewById(R.id.itemVariationContentContainer), getLayoutInflater() );

        variationListAdapter = new ItemVariationListAdapter(itemVariationList);
        variationListView = (ListView) findViewById(R.id.itemVariationListView);
        variationListView.setAdapter(variationListAdapter);
        variationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no headers, getItemAtPosition returns the adapter's getItem, which is the
                // list element itself.
                ItemVariationItem item = (ItemVariationItem)parent.getItemAtPosition(position);
                Intent intent = new Intent(ItemVariationsActivity.this, EditItemVariationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("variationIndex", position);
                // Kept so onActivityResult knows which row the returned item updates or deletes.
                variationIndex = position;
                bundle.putSerializable("variationItem",item);
                bundle.putSerializable("itemItem", itemItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, ItemVariationsActivity.EDIT_ITEM_VARIATION_ACTIVITY);
            }
        });

        // Chooses between the list and the empty message for the list as received.
        refreshLoadingIndicatorHelper();
    }

    @Override
    public void onBackPressed() {
        // Only a changed list is returned; otherwise no result is set, so the caller receives
        // Android's default RESULT_CANCELED.
        if (dataDirty) {
            Bundle resData = new Bundle();
            // The result carries the same list object the adapter shows.
            resData.putSerializable("itemVariations", itemVariationList);
            Intent intent = new Intent();
            intent.putExtras(resData);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
        else {
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CREATE_ITEM_VARIATION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dataDirty = true;
                    // A new value that already exists merges into that row: only its stock is
                    // overwritten and the order is kept. Example: with [Red:5, Blue:3], creating
                    // Red:8 gives [Red:8, Blue:3].
                    Boolean exists = false;
                    ItemVariationItem item = (ItemVariationItem) data.getExtras().getSerializable("variationItem");
                    for (ItemVariationItem itemVar : itemVariationList) {
                        if (item.getVariationValue().equals(itemVar.getVariationValue())) {
                            exists = true;
                            itemVar.setStock(item.getStock());
                            break;
                        }
                    }
                    if (!exists) {
                        // Genuinely new values go to the top, at index 0.
                        itemVariationList.add(0, item);
                        variationListAdapter.notifyDataSetChanged();
                    }
                    refreshLoadingIndicatorHelper();
                }
                break;

            case EDIT_ITEM_VARIATION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dataDirty = true;
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    // The position tapped before the edit screen was launched, because the result
                    // does not carry it.
                    int index = variationIndex;
                    ItemVariationItem item = (ItemVariationItem) res.getSerializable("variationItem");
                    if (action.equalsIgnoreCase("UPDATE")) {
                        Boolean exists = false;
                        // Looks for a different row (i != index) that already has the returned
                        // value. The edited row itself is skipped, so keeping its own value counts
                        // as a plain update.
                        for(int i = 0 ; i < itemVariationList.size() ; i++) {
                            ItemVariationItem itemVar = itemVariationList.get(i);
                            if ((i != index) && item.getVariationValue().equals(itemVar.getVariationValue())) {
                                exists = true;
                                itemVar.setStock(item.getStock());
                                break;
                            }
                        }
                        // No clash with another row: the edited row takes the new value and stock
                        // in place.
                        if (!exists) {
                            // The size checks skip the change when index is no longer a valid
                            // position.
                            if (itemVariationList.size() > index) {
                                itemVariationList.get(index).setVariationValue(item.getVariationValue());
                                itemVariationList.get(index).setStock(item.getStock());
                            }
                        }
                        else {
                            // Clash: the other row has already taken the new stock, so the edited
                            // row is dropped and no value appears twice. Example: in [Red:5,
                            // Blue:3], editing index 1 to Red:2 sets Red to 2 and removes Blue,
                            // giving [Red:2].
                            if (index < itemVariationList.size()) {
                                itemVariationList.remove(index);
                            }
                        }
                    }
                    else if (action.equalsIgnoreCase("DELETE")) {
                        // Deletion is by the stored position, not by matching the returned item.
                        if (itemVariationList.size() > index) {
                            itemVariationList.remove(index);
                        }
                    }
                    // Every UPDATE or DELETE path may have changed the list, so the adapter is
                    // notified once here for all of them.
                    variationListAdapter.notifyDataSetChanged();
                    refreshLoadingIndicatorHelper();
                }
                break;
        }
    }

    /**
     * An empty list shows a static message and hides the list view; otherwise the indicator is
     * hidden and the list is shown.
     */
    private void refreshLoadingIndicatorHelper() {
        if (itemVariationList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            variationListView.setVisibility(View.VISIBLE);
        }
        else {
            loadingIndicatorHelper.showStaticMessage("您没有创建任何规格选项");
            variationListView.setVisibility(View.GONE);
        }
    }

    /**
     * Back button bound in the layout; it matches onBackPressed, so both ways out return the list
     * under the same rule.
     */
    public void itemVariationBackButtonPress(View view) {
        if (dataDirty) {
            Bundle resData = new Bundle();
            resData.putSerializable("itemVariations", itemVariationList);
            Intent intent = new Intent();
            intent.putExtras(resData);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
        else {
            finish();
        }
    }

    /**
     * Add button bound in the layout; the create screen's result comes back under
     * CREATE_ITEM_VARIATION_ACTIVITY.
     */
    public void itemVariationAddButtonPress(View view) {
        Intent intent = new Intent(this, CreateItemVariationActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("itemItem", itemItem);
        startActivityForResult(intent, ItemVariationsActivity.CREATE_ITEM_VARIATION_ACTIVITY);
    }


    // -------------------------------------  ItemVariationListAdapter -------------------------------------

    public class ItemVariationListAdapter extends BaseAdapter {
        /**
         * Holds the activity's list by reference, so changes made through itemVariationList show
         * here after notifyDataSetChanged.
         */
        private ArrayList<ItemVariationItem> mList;

        public ItemVariationListAdapter(ArrayList<ItemVariationItem> itemList) {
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
        public long getItemId(int pos) {
            // The row id is just the position, so ids shift when rows are inserted or removed.
            return pos;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            View row = getLayoutInflater().inflate(R.layout.listview_item_variation_cell, parent, false);
            TextView variationLbl  = (TextView)row.findViewById(R.id.itemVariationCellValueText);
            TextView stockLbl  = (TextView)row.findViewById(R.id.itemVariationCellStockText);

            ItemVariationItem item = (ItemVariationItem)getItem(position);

            variationLbl.setText(item.getVariationValue());
            // String.valueOf turns the stock into text, so setText never receives a bare number.
            stockLbl.setText(String.valueOf(item.getStock()));

            return row;
        }
    }
}
