/*
 * Edits a shop's minimum order amounts: one default amount typed in the list header, plus
 * per-delivery-region amounts shown as list rows. loadData fetches regions and amounts once. It
 * splits the amount whose region id is "0" into defaultMinimumOrderAmountItem and puts the rest
 * into minimumOrderAmountItemList. The adapter reads that list and regionItemList by reference, so
 * changes only need notifyDataSetChanged. Rows are created and edited in separate activities
 * started for result, and onActivityResult merges their returned items. The save button sends only
 * the default amount, choosing create or update by whether the default item already has a server
 * id.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.MinimumOrderAmountItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditMinimumOrderAmountActivity extends AppCompatActivity {

    /**
     * Request codes only need to differ, so that onActivityResult can tell creation results from
     * edit results.
     */
    private final static int ACTIVITY_CREATE_ITEM = 338;
    private final static int ACTIVITY_EDIT_ITEM = 767;

    private ListView minimumOrderAmountItemListView;
    private EditText amountEdit;
    private Button saveButton;

    /**
     * Both lists are handed to the adapter in onCreate, so they must be changed in place, not
     * replaced, for the list view to see the changes.
     */
    private ArrayList<MinimumOrderAmountItem> minimumOrderAmountItemList = new ArrayList<>();
    private ArrayList<DeliveryRegionItem> regionItemList = new ArrayList<>();

    /**
     * Holds the shop-wide default amount. It stays null until loadData succeeds, and
     * saveButtonPress reads it, so saving requires a completed load.
     */
    private MinimumOrderAmountItem defaultMinimumOrderAmountItem = null;

    private MinimumOrderAmountItemListAdapter minimumOrderAmountItemListAdapter;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_minimum_order_amount);

        minimumOrderAmountItemListView = (ListView) findViewById(R.id.editMinimumOrderAmountListView);

        // The amount field lives in a header view and the save button in a footer, so they scroll
        // with the rows. Their widgets are found through the inflated roots, not through the
        // activity.
        View header = getLayoutInflater().inflate(R.layout.listview_minimum_order_amount_header, null);
        amountEdit = (EditText) header.findViewById(R.id.minimumOrderAmountEdit);
        minimumOrderAmountItemListView.addHeaderView(header);

        View footer = getLayoutInflater().inflate(R.layout.listview_minimum_order_amount_footer, null);
        saveButton = (Button) footer.findViewById(R.id.minimumOrderAmountSaveButton);
        Button deleteButton = (Button) footer.findViewById(R.id.minimumOrderAmountDeleteButton);

        // The footer layout's delete button has no role on this screen, so it is hidden.
        deleteButton.setVisibility(View.GONE);

        // Input is limited to digits and the app's decimal separator, which is the form
        // getDoubleFromLocalizedString parses at save time.
        amountEdit.setKeyListener(
                DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint())
        );

        minimumOrderAmountItemListView.addFooterView(footer);

        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.editMinimumOrderAmountContentContainer),
                getLayoutInflater()
        );

        minimumOrderAmountItemListAdapter = new MinimumOrderAmountItemListAdapter(this, regionItemList, minimumOrderAmountItemList);
        minimumOrderAmountItemListView.setAdapter(minimumOrderAmountItemListAdapter);

        minimumOrderAmountItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the list view, which accounts for the header row,
                // unlike a raw index into the adapter.
                MinimumOrderAmountItem minimumOrderAmountItem = (MinimumOrderAmountItem) parent.getItemAtPosition(position);

                Intent intent = new Intent(EditMinimumOrderAmountActivity.this, EditMinimumOrderAmountItemActivity.class);

                Bundle data = new Bundle();
                // The editor returns an item that onActivityResult matches by id, not by object
                // identity.
                data.putSerializable("minimumOrderAmountItem", minimumOrderAmountItem);
                intent.putExtras(data);

                startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
            }
        });

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results touch the list; a cancelled child screen leaves it unchanged.
        switch (requestCode) {
            case ACTIVITY_CREATE_ITEM:
                if (resultCode == RESULT_OK) {
                    Bundle extra = data.getExtras();
                    MinimumOrderAmountItem minimumOrderAmountItem = (MinimumOrderAmountItem) extra.getSerializable("minimumOrderAmountItem");

                    // A new item is appended at the end; the adapter looks up its region name when
                    // the row is drawn.
                    minimumOrderAmountItemList.add(minimumOrderAmountItem);
                    minimumOrderAmountItemListAdapter.notifyDataSetChanged();
                }
                break;
            case ACTIVITY_EDIT_ITEM:
                if (resultCode == RESULT_OK) {
                    Bundle extra = data.getExtras();
                    MinimumOrderAmountItem minimumOrderAmountItem = (MinimumOrderAmountItem) extra.getSerializable("minimumOrderAmountItem");

                    // Entries are matched by minimum-order-amount id. For "update", set replaces
                    // the matching entry and the list size stays the same. For "delete", the entry
                    // is removed and the loop breaks at once, because continuing a for-each after
                    // remove can throw ConcurrentModificationException.
                    for (MinimumOrderAmountItem i : minimumOrderAmountItemList) {
                        if (minimumOrderAmountItem.getMinimumOrderAmountId().equals(i.getMinimumOrderAmountId())) {
                            if (extra.getString("action").equals("update")) {
                                minimumOrderAmountItemList.set(minimumOrderAmountItemList.indexOf(i), minimumOrderAmountItem);
                            } else {
                                if (extra.getString("action").equals("delete")) {
                                    minimumOrderAmountItemList.remove(i);
                                    break;
                                }
                            }
                        }
                    }

                    minimumOrderAmountItemListAdapter.notifyDataSetChanged();
                }
                break;
        }

    }

    private void loadData() {
        // Hiding the list also hides the header field and the footer button, so nothing can be
        // saved before the default amount is known.
        minimumOrderAmountItemListView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("edit_minimum_order_amount/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject data = returnData.getJSONObject("return_data");

                        // regions
                        JSONArray regionJsonArray = data.getJSONArray("regions");
                        // Regions are appended, not assigned. loadData runs only from onCreate, so
                        // the list starts empty. addMinimumOrderAmountItemButtonPress checks its
                        // size, and the adapter uses it to name rows.
                        for (int i = 0; i < regionJsonArray.length(); i++) {
                            DeliveryRegionItem deliveryRegionItem = new DeliveryRegionItem(regionJsonArray.getJSONObject(i));
                            regionItemList.add(deliveryRegionItem);
                        }

                        // amounts
                        JSONArray amountJsonArray = data.getJSONArray("minimum_order_amounts");
                        for (int i = 0; i < amountJsonArray.length(); i++) {
                            MinimumOrderAmountItem minimumOrderAmountItem = new MinimumOrderAmountItem(amountJsonArray.getJSONObject(i));

                            // A delivery region id of "0" marks the shop-wide default; if several
                            // come back, the last one wins. Every other amount becomes a list row.
                            if (minimumOrderAmountItem.getDeliveryRegionId().equals("0"))
                                defaultMinimumOrderAmountItem = minimumOrderAmountItem;
                            else
                                minimumOrderAmountItemList.add(minimumOrderAmountItem);
                        }

                        // With no default from the server, a fresh item is used, so the header
                        // still shows a value and saveButtonPress has an item to inspect.
                        if (defaultMinimumOrderAmountItem == null) {
                            defaultMinimumOrderAmountItem = new MinimumOrderAmountItem();
                        }

                        // The value is formatted by the same localized helper that parses the
                        // field on save.
                        amountEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultMinimumOrderAmountItem.getMinimumAmount(), 2));

                        minimumOrderAmountItemListView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();

                    } catch (Exception ex) {
                        // A malformed response leaves the list hidden and replaces the spinner
                        // with a failure message. The lists may already be partly filled at this
                        // point.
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

    // UI Actions
    public void backButtonPress(View sender) {
        finish();
    }

    public void addMinimumOrderAmountItemButtonPress(View sender) {
        // With no regions, no region amount can be created, so a dialog points the user to where
        // delivery regions are added instead of opening the editor.
        if (regionItemList.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。")
                    .setNegativeButton("确定", null)
                    .show();
        }
        else {
            // amountEdit is disabled while a save is in flight, so this check also blocks opening
            // the editor during a save.
            if (amountEdit.isEnabled()) {
                Intent intent = new Intent(this, CreateMinimumOrderAmountItemActivity.class);

                Bundle data = new Bundle();
                // The region list is passed as a serializable ArrayList under the "regions" key.
                data.putSerializable("regions", regionItemList);
                intent.putExtras(data);

                startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
            }
        }
    }

    public void saveButtonPress(View sender) {
        amountEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // An id of "0" means the default amount has no server record yet, so it is created. Any
        // other id is updated in place through update_amount.
        if (defaultMinimumOrderAmountItem.getMinimumOrderAmountId().equals("0")) {
            new ServiceAdapter("edit_minimum_order_amount/create_default_amount", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject returnData) {
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject r = returnData.getJSONObject("return_data");

                            MinimumOrderAmountItem m = new MinimumOrderAmountItem(r);
                            // Creation counts as successful only when the returned id is positive;
                            // a non-numeric id throws and lands in the catch below.
                            if (Integer.valueOf(m.getMinimumOrderAmountId()) > 0) {
                                // isFinishing keeps the dialog from being shown on an activity
                                // that is already closing. On success the screen closes only when
                                // the dialog's button is pressed.
                                if (!isFinishing()) new AlertDialog.Builder(EditMinimumOrderAmountActivity.this)
                                        .setTitle("提示")
                                        .setMessage("最低下单金额更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // The controls are re-enabled on every outcome, including success, because the
                    // activity stays open until the dialog is dismissed.
                    amountEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("minimum_amount", AppGlobal.getDoubleFromLocalizedString(amountEdit.getText().toString(), 2))
            );
        }
        else {
            // The update call also carries the default item's id, so the service knows which
            // record to change.
            new ServiceAdapter("edit_minimum_order_amount/update_amount", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject returnData) {
                    if (result.equals("SUCCESS")) {
                        try {
                            // This service reports success as the plain string "SUCCESS" in
                            // return_data rather than as an object.
                            if (returnData.getString("return_data").equals("SUCCESS")) {
                                if (!isFinishing()) new AlertDialog.Builder(EditMinimumOrderAmountActivity.this)
                                        .setTitle("提示")
                                        .setMessage("最低下单金额更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    amountEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("minimum_order_amount_id", defaultMinimumOrderAmountItem.getMinimumOrderAmountId()),
                    new Pair("minimum_amount", AppGlobal.getDoubleFromLocalizedString(amountEdit.getText().toString(), 2))
            );
        }
    }

    // Other Classes
    public class MinimumOrderAmountItemListAdapter extends BaseAdapter {
        private Context context;
        /**
         * These are the activity's own list instances, so the adapter always reflects their
         * current contents.
         */
        private ArrayList<DeliveryRegionItem> regionList;
        private ArrayList<MinimumOrderAmountItem> itemList;

        public MinimumOrderAmountItemListAdapter(Context context, ArrayList<DeliveryRegionItem> regionList, ArrayList<MinimumOrderAmountItem> itemList) {
            this.context = context;
            this.regionList = regionList;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return itemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the row id; items have no stable numeric id here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view argument is not reused, so
            // each row is built from scratch for its position.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.listview_minimum_order_amount_item_cell, viewGroup, false);

            TextView regionText = (TextView) view.findViewById(R.id.minimumOrderAmountRegionText);
            TextView amountText = (TextView) view.findViewById(R.id.minimumOrderAmountText);

            MinimumOrderAmountItem minimumOrderAmountItem = (MinimumOrderAmountItem) getItem(i);

            String regionName = "未知";
            // This is a linear search over the regions. With no match, the row keeps the fallback
            // name; with duplicate region ids, the last match is used.
            for (DeliveryRegionItem item : regionList) {
                if (item.getDeliveryRegionId().equals(minimumOrderAmountItem.getDeliveryRegionId())) {
                    regionName = item.getRegionName();
                }
            }

            regionText.setText(regionName);
            // The amount follows a fixed label and is formatted with the same two-place localized
            // helper used for the header field.
            amountText.setText("最低下单金额" + AppGlobal.getLocalizedStringFromDouble(minimumOrderAmountItem.getMinimumAmount(), 2));
            return view;
        }
    }
}
