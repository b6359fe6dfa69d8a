/*
 * Lets a shop edit its flat rate postage: one default postage typed into the list header, plus
 * per-region entries shown as list rows. loadData fetches the shop's regions and postage entries
 * once, splits out the entry whose delivery region id is "0" as the default, and lists the rest.
 * Row taps and the add button start EditFlatRatePostageItemActivity and
 * CreateFlatRatePostageItemActivity for a result, and onActivityResult folds each returned item
 * into flatRatePostageItemList by its flat rate postage id. The save button writes only the
 * default postage, creating it when its id is "0" and updating it otherwise, and closes the screen
 * once the success dialog is confirmed.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.PostageTemplateItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FlatRatePostageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditFlatRatePostageActivity extends AppCompatActivity {

    private ListView flatRatePostageItemListView;
    private PostageTemplateItemListAdapter flatRatePostageItemListAdapter;
    /**
     * Non-default entries, filled in place by loadData and edited by onActivityResult; the adapter
     * is handed this same list instance in onCreate.
     */
    private ArrayList<FlatRatePostageItem> flatRatePostageItemList = new ArrayList<>();
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Delivery regions from the load; while it is empty no entry can be added, and it is passed
     * whole to the create screen.
     */
    private ArrayList<DeliveryRegionItem> regionItemList = new ArrayList<>();

    private EditText postageEdit;
    private Button saveButton;

    /**
     * Request codes that let onActivityResult tell a newly created item from an edited or deleted
     * one; their values only need to differ from each other.
     */
    private final static int ACTIVITY_CREATE_ITEM = 338;
    private final static int ACTIVITY_EDIT_ITEM = 767;

    /**
     * Assigned by a successful load, and replaced once the default is created. A flat rate
     * postage id of "0" here means the default has not been stored yet, so saving creates it
     * instead of updating it.
     */
    private FlatRatePostageItem defaultFlatRatePostageItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_flat_rate_postage);

        // create listview
        flatRatePostageItemListView = (ListView) findViewById(R.id.editFlatRatePostageListView);
        // The header holds the default postage field and the footer the save button; the footer's
        // delete button is hidden, so single entries can only be deleted from the item screen.
        View header = getLayoutInflater().inflate(R.layout.listview_flat_rate_postage_header, null);
        postageEdit = (EditText) header.findViewById(R.id.flatRatePostagePostageEdit);
        flatRatePostageItemListView.addHeaderView(header);
        View footer = getLayoutInflater().inflate(R.layout.listview_postage_template_footer, null);
        saveButton = (Button) footer.findViewById(R.id.postageTemplateSaveButton);
        Button deleteButton = (Button) footer.findViewById(R.id.postageTemplateDeleteButton);
        deleteButton.setVisibility(View.GONE);
        flatRatePostageItemListView.addFooterView(footer);

        // Only digits and the app's decimal separator can be typed, so no sign or grouping
        // characters reach getDoubleFromLocalizedString on save.
        postageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.editFlatRatePostageContentContainer), getLayoutInflater());

        // Both lists are handed over before loadData runs; loadData adds to these instances rather
        // than assigning new lists.
        flatRatePostageItemListAdapter = new PostageTemplateItemListAdapter(this, regionItemList);
        flatRatePostageItemListAdapter.initWithFlatData(flatRatePostageItemList);
        flatRatePostageItemListView.setAdapter(flatRatePostageItemListAdapter);

        // set listview item click listener
        flatRatePostageItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItemAtPosition is asked through the ListView, so the header row is counted
                // when the tapped position is mapped to an entry.
                FlatRatePostageItem flatRatePostageItem = (FlatRatePostageItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(EditFlatRatePostageActivity.this, EditFlatRatePostageItemActivity.class);
                Bundle bundle = new Bundle();
                // The edited item comes back through onActivityResult under this same key and is
                // matched to its row by id, not by object reference.
                bundle.putSerializable("flatRatePostageItem", flatRatePostageItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
            }
        });

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode){

            // intent is read only when resultCode is RESULT_OK; a child closed with back returns
            // RESULT_CANCELED and may carry no intent.
            case ACTIVITY_CREATE_ITEM:
                if (resultCode == RESULT_OK){

                    Bundle bundle = intent.getExtras();
                    FlatRatePostageItem flatRatePostageItem = (FlatRatePostageItem) bundle.getSerializable("flatRatePostageItem");

                    // New entries are appended at the end with no check for a duplicate id.
                    flatRatePostageItemList.add(flatRatePostageItem);
                    flatRatePostageItemListAdapter.notifyDataSetChanged();
                }
                break;

            case ACTIVITY_EDIT_ITEM:

                if (resultCode == RESULT_OK){

                    Bundle bundle = intent.getExtras();
                    FlatRatePostageItem flatRatePostageItem = (FlatRatePostageItem) bundle.getSerializable("flatRatePostageItem");

                    // Example: with entries of id 5 and id 7, an update for id 7 replaces index 1
                    // in place, while a delete for id 7 removes it. set leaves the size unchanged
                    // so the loop may continue, but remove changes it, so the break must end the
                    // for-each before its iterator throws ConcurrentModificationException.
                    for (FlatRatePostageItem curflatRatePostageItem : flatRatePostageItemList) {

                        if (flatRatePostageItem.getFlatRatePostageId().equals(curflatRatePostageItem.getFlatRatePostageId())) {

                            if (bundle.getString("action").equals("update")) {

                                flatRatePostageItemList.set(flatRatePostageItemList.indexOf(curflatRatePostageItem), flatRatePostageItem);
                            }
                            else if (bundle.getString("action").equals("delete")) {

                                flatRatePostageItemList.remove(curflatRatePostageItem);
                                break;
                            }
                        }
                    }

                    flatRatePostageItemListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Runs only once, from onCreate; the lists are appended to and never cleared, so a second call
     * would duplicate rows. The list stays hidden until parsing completes, and on any failure it
     * stays hidden behind the loading indicator.
     */
    private void loadData(){

        flatRatePostageItemListView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_flat_rate_postage/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {

                if (status.equals("SUCCESS")){

                    try{

                        // return_data must hold both a regions and a flat_rate_postages array; a
                        // missing key throws JSONException into the catch below.
                        JSONObject jsonObject = json.getJSONObject("return_data");

                        // parsing region items
                        JSONArray regionsJSONArray = jsonObject.getJSONArray("regions");
                        // Regions are parsed first, so if a later step throws they stay in
                        // regionItemList even though the screen shows the failure state.
                        for (int i = 0; i<regionsJSONArray.length(); i++){

                            DeliveryRegionItem regionItem = new DeliveryRegionItem(regionsJSONArray.getJSONObject(i));
                            regionItemList.add(regionItem);
                        }

                        JSONArray flatRatePostagesJSONArray = jsonObject.getJSONArray("flat_rate_postages");
                        // parsing flat rate postage items
                        for (int i = 0; i < flatRatePostagesJSONArray.length(); i++){

                            FlatRatePostageItem flatRatePostageItem = new FlatRatePostageItem(flatRatePostagesJSONArray.getJSONObject(i));

                            // Delivery region id "0" marks the default entry; if several entries
                            // have it, the last one wins and the earlier ones appear nowhere.
                            if (flatRatePostageItem.getDeliveryRegionId().equals("0")) defaultFlatRatePostageItem = flatRatePostageItem;
                            else flatRatePostageItemList.add(flatRatePostageItem);
                        }

                        // create default postage template item
                        if(defaultFlatRatePostageItem==null) defaultFlatRatePostageItem = new FlatRatePostageItem();
                        // Shows the loaded default postage, or whatever a freshly constructed
                        // FlatRatePostageItem holds when no default came back.
                        postageEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultFlatRatePostageItem.getPostage(), 2));

                        flatRatePostageItemListView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                    }
                    catch (Exception e) {

                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }

                }
                else{

                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Closes without saving, so any typed default postage is discarded.
     */
    public void backButtonPress(View view){

        this.finish();
    }

    public void addTemplateItemButtonPress(View view){

        // With no delivery region there is nothing to choose, so a dialog is shown and the create
        // screen is not opened.
        if (regionItemList.size() == 0) {

            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。")
                    .setNegativeButton("确定",null)
                    .show();
        }
        else{

            // postageEdit is disabled only while a save request is pending, so adding entries is
            // blocked during a save.
            if (postageEdit.isEnabled() == true) {

                Intent intent = new Intent(EditFlatRatePostageActivity.this, CreateFlatRatePostageItemActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("regions", regionItemList);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
            }
        }
    }

    public void saveButtonPress(View view){

        // Reads defaultFlatRatePostageItem, so it expects loadData to have succeeded. Disabling
        // the field and button first blocks a second request; every onComplete path re-enables
        // them.
        postageEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        if (defaultFlatRatePostageItem.getFlatRatePostageId().equals("0")){

            // new default template item, not saved yet
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_flat_rate_postage/create_default_postage", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject json) {

                    if (status.equals("SUCCESS")){

                        try{

                            JSONObject jsonObject = json.getJSONObject("return_data");
                            FlatRatePostageItem flatRatePostageItem = new FlatRatePostageItem(jsonObject);

                            // The created entry is accepted only if its id parses to a positive
                            // integer; a non-numeric id throws NumberFormatException into the
                            // catch. Keeping it as the default makes any later save take the
                            // update branch.
                            if (Integer.valueOf(flatRatePostageItem.getFlatRatePostageId()) > 0) {

                                defaultFlatRatePostageItem = flatRatePostageItem;

                                // isFinishing keeps the dialog from being shown on an activity
                                // that is already closing; tapping its button finishes the screen.
                                if (!isFinishing()) new AlertDialog.Builder(EditFlatRatePostageActivity.this)
                                        .setTitle("提示")
                                        .setMessage("运费更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                EditFlatRatePostageActivity.this.finish();
                                            }
                                        }).show();
                            }
                            else{

                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e){

                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else{

                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Runs after every outcome, success included, so the controls are usable again
                    // while the dialog is up.
                    postageEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            // The postage is parsed from the field text at send time, while the field is disabled
            // and cannot change.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("postage", AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2)));
        }
        else{

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_flat_rate_postage/update_postage", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject json) {

                    if (status.equals("SUCCESS")){

                        try{

                            String return_data = json.getString("return_data");
                            // This endpoint answers with the plain string SUCCESS in return_data
                            // rather than an item, so defaultFlatRatePostageItem is left as it
                            // was.
                            if (return_data.equals("SUCCESS")){

                                if (!isFinishing()) new AlertDialog.Builder(EditFlatRatePostageActivity.this)
                                        .setTitle("提示")
                                        .setMessage("运费更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                EditFlatRatePostageActivity.this.finish();
                                            }
                                        }).show();
                            }
                            else{

                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch(Exception e){

                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else{

                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    postageEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            // The stored id of the default entry names the record that the server updates.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("flat_rate_postage_id", defaultFlatRatePostageItem.getFlatRatePostageId()),
                    new Pair<String, Object>("postage", AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2)));
        }
    }
}
