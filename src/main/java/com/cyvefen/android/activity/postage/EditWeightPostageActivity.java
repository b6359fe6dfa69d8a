/*
 * Edits a shop's weight-based postage, which is one default rule shown in four header text fields
 * plus a list of rules for particular delivery regions. onCreate builds the list with that header
 * and a save footer, binds the adapter to two lists the activity owns, and calls loadData, which
 * fetches regions and rules for the current shop id and fills both. Row clicks and the add button
 * open child activities for a result, and onActivityResult merges the returned item back into the
 * rule list by its id. saveButtonPress sends the header values to a create endpoint or an update
 * endpoint, keeps the inputs locked until the reply arrives, and closes the screen once the save
 * succeeds.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.LayoutInflater;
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
import com.cyvefen.android.data.WeightPostageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen holding the default weight postage in the header fields and the per-region weight postage
 * rows in the list body.
 */
public class EditWeightPostageActivity extends AppCompatActivity {
    private ListView weightPostageItemListView;
    private PostageTemplateItemListAdapter weightPostageItemListAdapter;

    private EditText baseEdit;
    private EditText basePostageEdit;
    private EditText additionalEdit;
    private EditText additionalPostageEdit;
    private Button saveButton;

    /**
     * The adapter is given this same list object in onCreate, so the code adds, replaces and
     * removes items here rather than reassigning the field, and then calls notifyDataSetChanged.
     */
    private ArrayList<WeightPostageItem> weightPostageItemList = new ArrayList<WeightPostageItem>();

    /**
     * Regions loaded from the server; they are passed to the adapter and to the create screen, and
     * an empty list blocks adding rows.
     */
    private ArrayList<DeliveryRegionItem> regionItemList = new ArrayList<DeliveryRegionItem>();
    /**
     * Holds the loaded entry whose delivery region id is "0", or a fresh item when none was
     * returned; saveButtonPress reads its id to choose between create and update.
     */
    private WeightPostageItem defaultWeightPostageItem = null;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * The two request codes only need to differ, so that onActivityResult can tell a created row
     * from an edited one.
     */
    private static final int ACTIVITY_CREATE_ITEM = 338;
    private static final int ACTIVITY_EDIT_ITEM = 767;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_weight_postage);

        // The header and footer are added before setAdapter, so the adapter the ListView uses
        // wraps the data rows with these extra views.
        weightPostageItemListView = (ListView)findViewById(R.id.editWeightPostageListView);

        LayoutInflater inflater = getLayoutInflater();

        View header = inflater.inflate(R.layout.listview_weight_postage_header,null);

        // The four default-rule inputs live in the inflated header, so they are looked up on the
        // header view rather than on the activity.
        baseEdit = (EditText)header.findViewById(R.id.weightPostageBaseEdit);
        basePostageEdit = (EditText)header.findViewById(R.id.weightPostageBasePostageEdit);
        additionalEdit = (EditText)header.findViewById(R.id.weightPostageAdditionalEdit);
        additionalPostageEdit = (EditText)header.findViewById(R.id.weightPostageAdditionalPostageEdit);


        weightPostageItemListView.addHeaderView(header);

        // Input is limited to digits plus the app's localized decimal point, so a sign or a
        // grouping separator cannot be typed; the same limit applies to all four fields.
        baseEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        basePostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        additionalEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        additionalPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));


        View footer = inflater.inflate(R.layout.listview_postage_template_footer,null);

        saveButton = (Button)footer.findViewById(R.id.postageTemplateSaveButton);
        Button deleteButton = (Button)footer.findViewById(R.id.postageTemplateDeleteButton);

        // The footer layout also has a delete button, but the default rule is never deleted here,
        // so it is hidden.
        deleteButton.setVisibility(View.GONE);

        weightPostageItemListView.addFooterView(footer);

        RelativeLayout contentContainer = (RelativeLayout)findViewById(R.id.editWeightPostageContentContainer);

        loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainer,getLayoutInflater());

        // The adapter gets the region list at construction and the rule list through
        // initWithWeightData; both are still empty at this point and are filled later by loadData.
        weightPostageItemListAdapter = new PostageTemplateItemListAdapter(this,regionItemList);

        weightPostageItemListAdapter.initWithWeightData(weightPostageItemList);

        weightPostageItemListView.setAdapter(weightPostageItemListAdapter);

        weightPostageItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition goes through the ListView's header-aware adapter, so the
                // position i already counts the header row.
                WeightPostageItem selectedItem = (WeightPostageItem)adapterView.getItemAtPosition(i);

                Intent intent = new Intent(EditWeightPostageActivity.this,EditWeightPostageItemActivity.class);

                Bundle bundle = new Bundle();

                // The key "weightPostageItem" is the same one onActivityResult reads back from the
                // result extras.
                bundle.putSerializable("weightPostageItem",selectedItem);

                intent.putExtras(bundle);

                startActivityForResult(intent,ACTIVITY_EDIT_ITEM);
            }
        });

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case ACTIVITY_CREATE_ITEM:
                if(resultCode == RESULT_OK) {
                    // The create screen is expected to return the new item under
                    // "weightPostageItem"; it is appended to the end of the list.
                    Bundle extras = data.getExtras();

                    WeightPostageItem postageItem = (WeightPostageItem)extras.getSerializable("weightPostageItem");

                    weightPostageItemList.add(postageItem);

                    weightPostageItemListAdapter.notifyDataSetChanged();

                }
                break;
            case ACTIVITY_EDIT_ITEM:
                if(resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();

                    WeightPostageItem postageItem = (WeightPostageItem)extras.getSerializable("weightPostageItem");

                    // Rows are matched by weight postage id, not by object identity, because the
                    // item comes back as a deserialized copy.
                    for(WeightPostageItem item:weightPostageItemList) {
                        if(postageItem.getWeightPostageId().equals(item.getWeightPostageId())) {
                            if(extras.getString("action").equals("update")) {
                                int index = weightPostageItemList.indexOf(item);

                                // set replaces the element without changing the list's size, so
                                // the for-each loop can go on safely after an update.
                                weightPostageItemList.set(index,postageItem);
                            } else if(extras.getString("action").equals("delete")) {
                                // Removing inside a for-each would make the next iteration throw
                                // ConcurrentModificationException, so the loop breaks at once
                                // after a delete.
                                weightPostageItemList.remove(item);

                                break;
                            }
                        }
                    }

                    weightPostageItemListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * The list stays hidden behind the loading indicator until the response is parsed; any parse
     * error, or a result other than "SUCCESS", leaves a failure message with the list still
     * hidden.
     */
    private void loadData() {
        weightPostageItemListView.setVisibility(View.GONE);

        loadingIndicatorHelper.showLoadingIndicator("加载中 ...",true);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_weight_postage/load",true,new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject data) {
                if(result.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = data.getJSONObject("return_data");

                        JSONArray regions = returnData.getJSONArray("regions");

                        // Regions are appended to the list the adapter holds, so the rows can show
                        // region data without the list being rebound.
                        for(int i=0;i<regions.length();++i) {
                            JSONObject regionItemJson = regions.getJSONObject(i);

                            DeliveryRegionItem item = new DeliveryRegionItem(regionItemJson);

                            regionItemList.add(item);
                        }

                        JSONArray weightPostages = returnData.getJSONArray("weight_postages");

                        for(int i=0;i<weightPostages.length();++i) {
                            JSONObject itemJson = weightPostages.getJSONObject(i);

                            WeightPostageItem item = new WeightPostageItem(itemJson);

                            // A delivery region id of "0" marks the shop-wide default rule, which
                            // goes into the header fields rather than the list; if several have
                            // "0", the last one wins.
                            if(item.getDeliveryRegionId().equals("0")) {
                                defaultWeightPostageItem = item;
                            } else {
                                weightPostageItemList.add(item);
                            }
                        }

                        // This fallback lets the header fields and saveButtonPress work on a
                        // default item even when the server sent none.
                        if(defaultWeightPostageItem == null) {
                            defaultWeightPostageItem = new WeightPostageItem();
                        }

                        // Weights are shown with 3 decimals and postage amounts with 2;
                        // saveButtonPress parses them back with the same precision.
                        baseEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultWeightPostageItem.getBase(),3));
                        basePostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultWeightPostageItem.getBasePostage(),2));
                        additionalEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultWeightPostageItem.getAdditional(),3));
                        additionalPostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultWeightPostageItem.getAdditionalPostage(),2));

                        weightPostageItemListView.setVisibility(View.VISIBLE);

                        loadingIndicatorHelper.hideLoadingIndicator();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败",false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败",false);
                }
            }
        });

        // The load request sends only the current shop's id.
        Pair<String,String> shopIdParam = new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId());

        serviceAdapter.execute(shopIdParam);
    }

    /**
     * Public, with a single View parameter, which is the signature an android:onClick handler in a
     * layout needs.
     */
    public void backButtonPress(View sender) {
        finish();
    }

    public void addTemplateItemButtonPress(View sender) {
        // Rows are per region, so without any delivery region the user is told to add regions
        // first and no create screen is opened.
        if(regionItemList.size() == 0) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。")
                    .setNegativeButton("确定",null)
                    .show();
        } else if(baseEdit.isEnabled() == true) {
            Intent intent = new Intent(EditWeightPostageActivity.this,CreateWeightPostageItemActivity.class);

            Bundle bundle = new Bundle();

            // The whole region list is passed so the create screen can offer the regions to choose
            // from.
            bundle.putSerializable("regions",regionItemList);

            intent.putExtras(bundle);

            startActivityForResult(intent,ACTIVITY_CREATE_ITEM);
        }
    }

    public void saveButtonPress(View sender) {
        // All inputs and the save button stay disabled until onComplete re-enables them, and it
        // does so in every branch, which blocks a second save while one is in flight.
        baseEdit.setEnabled(false);
        basePostageEdit.setEnabled(false);
        additionalEdit.setEnabled(false);
        additionalPostageEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // An id of "0" means no default postage exists on the server yet
        if(defaultWeightPostageItem.getWeightPostageId().equals("0")) {
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_weight_postage/create_default_postage", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = data.getJSONObject("return_data");

                            // The create reply carries the new record itself; a numeric id above 0
                            // counts as created, and a non-numeric id makes Integer.valueOf throw,
                            // which ends in the failure toast.
                            WeightPostageItem weightPostage = new WeightPostageItem(returnData);

                            if (Integer.valueOf(weightPostage.getWeightPostageId()) > 0) {
                                // Keeping the created item means its id is no longer "0", so a
                                // later save from this screen would take the update branch.
                                defaultWeightPostageItem = weightPostage;
                                AlertDialog dialog = new AlertDialog.Builder(EditWeightPostageActivity.this)
                                        .setTitle("提示")
                                        .setMessage("运费更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                EditWeightPostageActivity.this.finish();
                                            }
                                        })
                                        .create();
                                // The dialog is shown only while the activity is not finishing,
                                // since a dialog cannot be attached to a closing window.
                                if (!isFinishing()) dialog.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // This re-enabling also runs after success; the screen stays until the dialog
                    // button calls finish.
                    baseEdit.setEnabled(true);
                    basePostageEdit.setEnabled(true);
                    additionalEdit.setEnabled(true);
                    additionalPostageEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            Pair<String, String> shopIdParam = new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId());

            // An empty base field is sent as 1.0; the other three fields go straight to the
            // parser, e.g. "2.5" with precision 3 becomes 2.5.
            Pair<String, Double> baseParam = new Pair<String, Double>("base", baseEdit.getText().toString().equals("") ? 1.0 : AppGlobal.getDoubleFromLocalizedString(baseEdit.getText().toString(), 3));

            Pair<String, Double> basePostageParam = new Pair<String, Double>("base_postage", AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2));

            Pair<String, Double> additionalParam = new Pair<String, Double>("additional", AppGlobal.getDoubleFromLocalizedString(additionalEdit.getText().toString(), 3));

            Pair<String, Double> additionalPostageParam = new Pair<String, Double>("additional_postage", AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2));

            serviceAdapter.execute(shopIdParam, baseParam, basePostageParam, additionalParam, additionalPostageParam);
        } else {
            // The update branch identifies the record by weight_postage_id and expects return_data
            // to be the plain string "SUCCESS" instead of a record.
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_weight_postage/update_postage", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    if (result.equals("SUCCESS")) {
                        try {
                            String returnData = data.getString("return_data");

                            if (returnData.equals("SUCCESS")) {
                                AlertDialog dialog = new AlertDialog.Builder(EditWeightPostageActivity.this)
                                        .setTitle("提示")
                                        .setMessage("运费更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                EditWeightPostageActivity.this.finish();
                                            }
                                        })
                                        .create();
                                if (!isFinishing()) dialog.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    baseEdit.setEnabled(true);
                    basePostageEdit.setEnabled(true);
                    additionalEdit.setEnabled(true);
                    additionalPostageEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            // Besides the shop id, the update sends the id of the existing default rule, then the
            // same four values as the create branch.
            Pair<String, String> shopIdParam = new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId());

            Pair<String, String> templateParam = new Pair<String, String>("weight_postage_id", defaultWeightPostageItem.getWeightPostageId());

            Pair<String, Double> baseParam = new Pair<String, Double>("base", baseEdit.getText().toString().equals("") ? 1.0 : AppGlobal.getDoubleFromLocalizedString(baseEdit.getText().toString(), 3));

            Pair<String, Double> basePostageParam = new Pair<String, Double>("base_postage", AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2));

            Pair<String, Double> additionalParam = new Pair<String, Double>("additional", AppGlobal.getDoubleFromLocalizedString(additionalEdit.getText().toString(), 3));

            Pair<String, Double> additionalPostageParam = new Pair<String, Double>("additional_postage", AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2));

            serviceAdapter.execute(shopIdParam, templateParam, baseParam, basePostageParam, additionalParam, additionalPostageParam);
        }
    }
}
