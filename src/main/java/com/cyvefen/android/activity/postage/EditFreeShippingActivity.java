/*
 * Edits a shop's free-shipping thresholds: one default minimum typed into the list header, and a
 * list of region-specific minimums below it. The shop's free-shipping mode ("AMOUNT", "ITEMS" or
 * "WEIGHT") is read from AppGlobal each time it is needed. It picks the labels, the keyboard type,
 * and which minimum field of each item is shown and kept. onCreate builds the header and footer,
 * then calls loadData, which fetches regions and items, splits off the default item, and wires up
 * the adapter and row clicks. Rows open EditFreeShippingItemActivity and the footer opens
 * CreateFreeShippingItemActivity; their results come back through onActivityResult, which changes
 * freeShippingItemList and refreshes the adapter. saveButtonPress stores only the default minimum,
 * creating or updating it depending on its id.
 */
package com.cyvefen.android.activity.postage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.PostageTemplateItemListAdapter;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FreeShippingItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditFreeShippingActivity extends AppCompatActivity {
    /**
     * Region-specific items shown as list rows. loadData fills it and hands it to the adapter;
     * onActivityResult then appends, replaces or removes entries and calls notifyDataSetChanged
     * instead of building a new adapter.
     */
    private ArrayList<FreeShippingItem> freeShippingItemList = new ArrayList<>();
    /**
     * Delivery regions filled by loadData. They are handed to the adapter and, from the footer add
     * action, to CreateFreeShippingItemActivity. While it is empty, the add action only shows a
     * toast.
     */
    private ArrayList<DeliveryRegionItem> regionItemList = new ArrayList<>();
    /**
     * The item whose delivery region id is "0", edited through the header field. It is null until
     * loadData succeeds and non-null afterwards; saveButtonPress reads its id, so saving expects a
     * completed load.
     */
    private FreeShippingItem defaultFreeShippingItem = null;
    /**
     * Created only inside a successful loadData; onActivityResult calls notifyDataSetChanged on
     * it, so item results expect the list to have been loaded.
     */
    private PostageTemplateItemListAdapter freeShippingItemListAdapter;

    /**
     * Request codes that let onActivityResult tell a create result from an edit result; the two
     * values only need to differ.
     */
    private final static int ACTIVITY_CREATE_ITEM = 338;
    private final static int ACTIVITY_EDIT_ITEM = 767;

    private ListView freeShippingItemListView;
    private Button saveButton;
    /**
     * Header field holding the default minimum. Its enabled state also serves as a
     * save-in-progress flag: saveButtonPress disables it, and addTemplateItemButtonPress will not
     * open the create screen while it is disabled.
     */
    private EditText valueEdit;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_free_shipping);

        freeShippingItemListView = (ListView) findViewById(R.id.editFreeShippingListView);

        // Header View
        LayoutInflater inflater = getLayoutInflater();
        View headerView = inflater.inflate(R.layout.listview_free_shipping_header, null);
        TextView minimumLabelText = (TextView) headerView.findViewById(R.id.freeShippingMinimumLabelText);
        valueEdit = (EditText) headerView.findViewById(R.id.freeShippingMinimumValueEdit);
        TextView regionLabelText = (TextView) headerView.findViewById(R.id.freeShippingRegionLabelText);
        // Added before loadData calls setAdapter. The header row takes position 0, so list items
        // start at position 1, which is why onItemClick resolves rows with getItemAtPosition
        // rather than indexing freeShippingItemList.
        freeShippingItemListView.addHeaderView(headerView);

        // Footer View
        inflater = getLayoutInflater();
        View footerView = inflater.inflate(R.layout.listview_postage_template_footer, null);
        TextView addText = (TextView) footerView.findViewById(R.id.postageTemplateAddText);
        saveButton = (Button) footerView.findViewById(R.id.postageTemplateSaveButton);
        Button deleteButton = (Button)footerView.findViewById(R.id.postageTemplateDeleteButton);
        // The shared postage-template footer includes a delete button; this screen hides it and
        // uses only the add text and the save button.
        deleteButton.setVisibility(View.GONE);
        freeShippingItemListView.addFooterView(footerView);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.editFreeShippingContentContainer), getLayoutInflater());

        // Mode-specific labels and keyboard: AMOUNT and WEIGHT accept decimals, while ITEMS
        // accepts whole numbers only. Any other mode string leaves the layout's default texts and
        // input type.
        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")){
            minimumLabelText.setText("默认免运费最低金额");
            regionLabelText.setText("指定地区免运费最低金额");
            addText.setText("点击添加指定地区免运费最低金额");
            valueEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")){
            minimumLabelText.setText("默认免运费最少商品数量");
            regionLabelText.setText("指定地区免运费最少商品数量");
            addText.setText("点击添加指定地区免运费商品数量");
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")){
            minimumLabelText.setText("默认免运费最低重量");
            regionLabelText.setText("指定地区免运费最低重量");
            addText.setText("点击添加指定地区免运费最低重量");
            valueEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }

        // Loading is asynchronous; the list stays hidden behind the loading indicator until the
        // service callback finishes.
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Both child screens report here; any result other than RESULT_OK, such as backing out,
        // leaves the list unchanged.
        switch(requestCode) {
            case ACTIVITY_CREATE_ITEM:
                if(resultCode == Activity.RESULT_OK){
                    Bundle extras = intent.getExtras();
                    // The created item comes back in the "freeShippingItem" extra and is appended
                    // as the last row.
                    FreeShippingItem newFreeShippingItem = (FreeShippingItem) extras.getSerializable("freeShippingItem");
                    freeShippingItemList.add(newFreeShippingItem);
                    freeShippingItemListAdapter.notifyDataSetChanged();
                }
                break;

            case ACTIVITY_EDIT_ITEM:
                if(resultCode == Activity.RESULT_OK){
                    Bundle extras = intent.getExtras();
                    FreeShippingItem newFreeShippingItem = (FreeShippingItem) extras.getSerializable("freeShippingItem");

                    // Rows are matched by free-shipping id, not by object identity. For "update"
                    // the matched row is replaced in place. For "delete" it is removed and the
                    // loop stops at once, because continuing a for-each after remove would throw
                    // ConcurrentModificationException. For example, ids [12, 15, 20] with a delete
                    // of 15 leave [12, 20].
                    for (FreeShippingItem freeShippingItem : freeShippingItemList){
                        if (newFreeShippingItem.getFreeShippingId().equals(freeShippingItem.getFreeShippingId())){
                            if (extras.getString("action").equals("update")) {
                                freeShippingItemList.set(freeShippingItemList.indexOf(freeShippingItem), newFreeShippingItem);
                            }
                            else if (extras.getString("action").equals("delete")) {
                                freeShippingItemList.remove(freeShippingItem);
                                break;
                            }
                        }
                    }

                    freeShippingItemListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Fetches regions and free-shipping items for the current shop from "edit_free_shipping/load"
     * and builds the screen from the "return_data" object. A non-SUCCESS status or any exception
     * while parsing replaces the indicator text with a failure message.
     */
    private void loadData(){
        freeShippingItemListView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter adapter = new ServiceAdapter("edit_free_shipping/load", true, new ServiceAdapter.Listener(){
            public void onComplete(String resultStatus, JSONObject resultJSON){
                if(resultStatus.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = resultJSON.getJSONObject("return_data");

                        JSONArray regions = returnData.getJSONArray("regions");
                        for(int i = 0; i < regions.length(); i++) {
                            DeliveryRegionItem deliveryRegionItem = new DeliveryRegionItem(regions.getJSONObject(i));
                            regionItemList.add(deliveryRegionItem);
                        }

                        JSONArray freeShippings = returnData.getJSONArray("free_shippings");
                        for(int i = 0; i < freeShippings.length(); i++) {
                            FreeShippingItem freeShippingItem = new FreeShippingItem(freeShippings.getJSONObject(i));
                            // Region id "0" marks the shop-wide default, which goes to the header
                            // rather than the list. Other items are kept only if they carry a
                            // minimum for the current mode. For example, in AMOUNT mode, items for
                            // region 5 (amount "100") and region 7 (only items "3") give a single
                            // row, for region 5.
                            if (freeShippingItem.getDeliveryRegionId().equals("0")){
                                defaultFreeShippingItem = freeShippingItem;
                            }
                            else {
                                if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT") && freeShippingItem.getMinimumAmount() != null){
                                    freeShippingItemList.add(freeShippingItem);
                                }
                                else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS") && freeShippingItem.getMinimumItems() != null){
                                    freeShippingItemList.add(freeShippingItem);
                                }
                                else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT") && freeShippingItem.getMinimumWeight() != null){
                                    freeShippingItemList.add(freeShippingItem);
                                }
                            }
                        }

                        // With no default item from the server, a fresh FreeShippingItem is used,
                        // so the header and saveButtonPress always have an object to read;
                        // saveButtonPress takes the create path when its id is "0".
                        if (defaultFreeShippingItem == null){
                            defaultFreeShippingItem = new FreeShippingItem();
                        }

                        // Shows only the default's minimum for the current mode; the item's other
                        // minimum fields are neither shown nor edited here.
                        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")){
                            valueEdit.setText(defaultFreeShippingItem.getMinimumAmount());
                        }
                        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")){
                            valueEdit.setText(defaultFreeShippingItem.getMinimumItems());
                        }
                        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")){
                            valueEdit.setText(defaultFreeShippingItem.getMinimumWeight());
                        }

                        // The adapter is built from the regions and the filtered item list. It and
                        // the row click listener are set only here, so rows become clickable only
                        // after a successful load.
                        freeShippingItemListAdapter = new PostageTemplateItemListAdapter(EditFreeShippingActivity.this, regionItemList);
                        freeShippingItemListAdapter.initWithFreeShippingData(freeShippingItemList);
                        freeShippingItemListView.setVisibility(View.VISIBLE);
                        freeShippingItemListView.setAdapter(freeShippingItemListAdapter);
                        freeShippingItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                FreeShippingItem freeShippingItem = (FreeShippingItem) parent.getItemAtPosition(position);
                                // Header and footer rows carry no item
                                if (freeShippingItem == null) {
                                    return;
                                }

                                Intent intent = new Intent(EditFreeShippingActivity.this, EditFreeShippingItemActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("freeShippingItem", freeShippingItem);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                            }
                        });

                        loadingIndicatorHelper.hideLoadingIndicator();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        adapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    public void backButtonPress(View view){
        finish();
    }

    public void addTemplateItemButtonPress(View view) {
        // Regions come only from loadData, so an empty list (no regions, or the load not finished)
        // shows a long toast telling the user to add delivery regions in the app's postage
        // section, instead of opening the create screen.
        if(regionItemList.size() == 0){
            Toast.makeText(getApplicationContext(), "目前没有任何发货地区，请前往App首页->运费栏目中添加发货地区。", Toast.LENGTH_LONG).show();
        }
        else {
            // A disabled header field means a save is in flight; the add request is then ignored
            // without feedback.
            if (valueEdit.isEnabled()) {
                Intent intent = new Intent(this, CreateFreeShippingItemActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("regions", regionItemList);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
            }
        }
    }

    /**
     * Saves only the default minimum from the header; region rows are saved by their own screens.
     * The field and button stay disabled until the callback, which re-enables them on every
     * outcome, including after the success dialog is shown.
     */
    public void saveButtonPress(View view){
        valueEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // An id of "0" means the default is not stored yet, so it is created; any other id is
        // updated. For example, a default loaded with id "42" goes to update_free_shipping with
        // free_shipping_id "42".
        if (defaultFreeShippingItem.getFreeShippingId().equals("0")){
            // Create new
            ServiceAdapter adapter = new ServiceAdapter("edit_free_shipping/create_default_free_shipping",
                    true, new ServiceAdapter.Listener(){
                public void onComplete(String resultStatus, JSONObject resultJSON){
                    if(resultStatus.equals("SUCCESS")){
                        try {
                            JSONObject freeShippingData = resultJSON.getJSONObject("return_data");
                            FreeShippingItem freeShippingItem = new FreeShippingItem(freeShippingData);
                            // Success here means the response holds a stored item with a positive
                            // id. A non-numeric id makes Integer.valueOf throw, which lands in the
                            // failure toast of the catch below.
                            if (Integer.valueOf(freeShippingItem.getFreeShippingId()) > 0){
                                // Skipped when the activity is already finishing, since a dialog
                                // cannot be attached to a closing window; confirming the dialog
                                // closes this screen.
                                if (!isFinishing()) new AlertDialog.Builder(EditFreeShippingActivity.this)
                                        .setTitle("提示")
                                        .setMessage("免运费设置更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e){
                            Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                    }

                    valueEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }});

            // The raw header text is sent as minimum_value, even when empty, together with the
            // current mode in free_shipping_type.
            adapter.execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("minimum_value", valueEdit.getText().toString()),
                    new Pair<String, String>("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping())
            );
        }
        else { // update
            ServiceAdapter adapter = new ServiceAdapter("edit_free_shipping/update_free_shipping",
                    true, new ServiceAdapter.Listener(){
                public void onComplete(String resultStatus, JSONObject resultJSON){
                    if(resultStatus.equals("SUCCESS")){
                        try {
                            // The update endpoint answers with a plain status string in
                            // return_data rather than an item object, so only "SUCCESS" counts as
                            // saved.
                            String returnData = resultJSON.getString("return_data");
                            if (returnData.equals("SUCCESS")){
                                if (!isFinishing()) new AlertDialog.Builder(EditFreeShippingActivity.this)
                                        .setTitle("提示")
                                        .setMessage("免运费设置更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e){
                            Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                    }

                    valueEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }});

            adapter.execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("free_shipping_id", defaultFreeShippingItem.getFreeShippingId()),
                    new Pair<String, String>("minimum_value", valueEdit.getText().toString()),
                    new Pair<String, String>("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping())
            );
        }
    }
}
