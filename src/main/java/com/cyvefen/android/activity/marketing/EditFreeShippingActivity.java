/*
 * Edits a shop's free-shipping thresholds: one default minimum typed into the list header, plus a
 * list of per-region minimums. The shop's free-shipping mode ("AMOUNT", "ITEMS" or "WEIGHT") is
 * read again at each step to pick labels, input type, which region entries to keep, and the
 * decimal places used. loadData fetches regions and entries, separates the region-"0" default from
 * the rest, and binds the list. Tapping a row opens the edit screen and the footer add text opens
 * the create screen; onActivityResult folds their returned items into the list. saveButtonPress
 * sends only the default value, by create or update depending on whether a default exists.
 */
package com.cyvefen.android.activity.marketing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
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
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.PostageTemplateItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FreeShippingItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditFreeShippingActivity extends AppCompatActivity {
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView freeShippingItemListView;
    private EditText valueEdit;
    private Button saveButton;
    private PostageTemplateItemListAdapter freeShippingItemListAdapter;
    /**
     * Region-specific entries for the current mode. loadData fills this list, and onActivityResult
     * changes it in place and then calls notifyDataSetChanged on the adapter built from it.
     */
    private ArrayList<FreeShippingItem> freeShippingItemList = new ArrayList<>();
    /**
     * Delivery regions from the server. They are given to the list adapter and to the create
     * screen; when this list is empty, addTemplateItemButtonPress refuses to open the create
     * screen.
     */
    private ArrayList<DeliveryRegionItem> regionItemList = new ArrayList<>();
    /**
     * The shop-wide default entry (delivery region id "0"). It stays null until loadData succeeds,
     * and is replaced by an empty FreeShippingItem when the server returns none.
     */
    private FreeShippingItem defaultFreeShippingItem = null;
    /**
     * Request codes that tell the two child screens' results apart in onActivityResult; they only
     * need to differ from each other.
     */
    private static final int ACTIVITY_CREATE_ITEM = 338;
    private static final int ACTIVITY_EDIT_ITEM = 767;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_free_shipping);

        freeShippingItemListView = (ListView) findViewById(R.id.editFreeShippingListView);

        LayoutInflater headerInflater = this.getLayoutInflater();
        // The header holds the default-value field and the two labels; the mode branch below
        // rewrites the labels' text.
        View header = headerInflater.inflate(R.layout.listview_free_shipping_header, null);
        TextView freeShippingMinimumLabelText = (TextView) header.findViewById(R.id.freeShippingMinimumLabelText);
        valueEdit = (EditText) header.findViewById(R.id.freeShippingMinimumValueEdit);
        TextView freeShippingRegionLabelText = (TextView) header.findViewById(R.id.freeShippingRegionLabelText);
        freeShippingItemListView.addHeaderView(header);

        LayoutInflater footerInflater = this.getLayoutInflater();
        View footer = footerInflater.inflate(R.layout.listview_postage_template_footer, null);
        TextView addText = (TextView) footer.findViewById(R.id.postageTemplateAddText);
        saveButton = (Button) footer.findViewById(R.id.postageTemplateSaveButton);
        Button deleteButton = (Button) footer.findViewById(R.id.postageTemplateDeleteButton);

        // The footer layout also carries a delete button; it is hidden so this screen shows only
        // add and save.
        deleteButton.setVisibility(View.GONE);

        freeShippingItemListView.addFooterView(footer);

        RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.editFreeShippingContentContainer);
        // Shows loading and failure messages inside the content container while the list is
        // hidden.
        loadingIndicatorHelper = new LoadingIndicatorHelper(containerLayout, this.getLayoutInflater());

        // Only these three mode strings are handled; any other value leaves the layout's own
        // labels and input type unchanged.
        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
            freeShippingMinimumLabelText.setText("默认免运费最低金额");
            freeShippingRegionLabelText.setText("指定地区免运费最低金额");
            addText.setText("点击添加指定地区免运费最低金额");

            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Restricts typing to digits plus whatever separator getDecimalPoint returns, so a
            // decimal can be entered in the locale's form before getDoubleFromLocalizedString
            // parses it on save.
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")){
            freeShippingMinimumLabelText.setText("默认免运费最少商品数量");
            freeShippingRegionLabelText.setText("指定地区免运费最少商品数量");
            addText.setText("点击添加指定地区免运费商品数量");

            // Item counts are whole numbers: there is no decimal flag and no custom key listener,
            // so the field accepts digits only.
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
            freeShippingMinimumLabelText.setText("默认免运费最低重量");
            freeShippingRegionLabelText.setText("指定地区免运费最低重量");
            addText.setText("点击添加指定地区免运费最低重量");

            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        }

        // Runs after the header and footer exist, because the load callback writes into valueEdit
        // and attaches the adapter to the list.
        this.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ACTIVITY_CREATE_ITEM:
                if (resultCode == RESULT_OK) {
                    // Both child screens return the item as the serializable extra
                    // "freeShippingItem".
                    Bundle extras = intent.getExtras();
                    FreeShippingItem item = (FreeShippingItem) extras.getSerializable("freeShippingItem");
                    // A newly created entry is appended at the end of the list.
                    freeShippingItemList.add(item);
                    freeShippingItemListAdapter.notifyDataSetChanged();
                }
                break;
            case ACTIVITY_EDIT_ITEM:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    FreeShippingItem item = (FreeShippingItem) extras.getSerializable("freeShippingItem");

                    // Finds the entry by free shipping id; the "action" extra says whether the
                    // child screen updated or deleted it.
                    for (FreeShippingItem i: freeShippingItemList) {
                        if (item.getFreeShippingId().equals(i.getFreeShippingId())) {
                            if (extras.getString("action").equals("update")) {
                                // set() replaces the entry at the same position without changing
                                // the list's size, so the for-each loop can safely keep going.
                                freeShippingItemList.set(freeShippingItemList.indexOf(i), item);
                            } else if (extras.getString("action").equals("delete")) {
                                // Removing inside a for-each loop would throw
                                // ConcurrentModificationException on the next step, hence the
                                // immediate break after the removal.
                                freeShippingItemList.remove(i);
                                break;
                            }
                        }
                    }
                    freeShippingItemListAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    private void loadData() {
        // The list stays hidden until the data is bound, so the header field cannot be edited
        // before the default value has arrived.
        freeShippingItemListView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_free_shipping/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject response) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject data = response.getJSONObject("return_data");

                        // Regions are appended to regionItemList before the entries are read; the
                        // adapter and the create screen both use this list.
                        JSONArray regionItemArray = data.getJSONArray("regions");
                        for (int i = 0; i < regionItemArray.length(); i++) {
                            DeliveryRegionItem regionItem = new DeliveryRegionItem(regionItemArray.getJSONObject(i));
                            regionItemList.add(regionItem);
                        }

                        JSONArray freeShippingItemArray = data.getJSONArray("free_shippings");
                        for (int i = 0; i < freeShippingItemArray.length(); i++) {
                            FreeShippingItem item = new FreeShippingItem(freeShippingItemArray.getJSONObject(i));
                            // Region id "0" marks the default entry; if several arrive, the last
                            // one wins.
                            if (item.getDeliveryRegionId().equals("0")) {
                                defaultFreeShippingItem = item;
                            } else {
                                // Keeps only region entries that have a minimum for the active
                                // mode; for example, in "ITEMS" mode an entry with only a minimum
                                // amount is dropped.
                                if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT") && item.getMinimumAmount() != null) {
                                    freeShippingItemList.add(item);
                                } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS") && item.getMinimumItems() != null) {
                                    freeShippingItemList.add(item);
                                } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT") && item.getMinimumWeight() != null) {
                                    freeShippingItemList.add(item);
                                }
                            }
                        }

                        // Guarantees an object for the reads below and for saveButtonPress, which
                        // decides between create and update from its id.
                        if (defaultFreeShippingItem == null) {
                            defaultFreeShippingItem = new FreeShippingItem();
                        }

                        // Fills the header field with the default minimum, formatted to 2 decimal
                        // places for amount, 0 for item count and 3 for weight; with no stored
                        // minimum the field is left empty.
                        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
                            String minimumAmountString = "";
                            if (defaultFreeShippingItem.getMinimumAmount() != null) {
                                minimumAmountString = AppGlobal.getLocalizedStringFromDouble(defaultFreeShippingItem.getMinimumAmount(), 2);
                            }
                            valueEdit.setText(minimumAmountString);
                        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
                            String minimumItemsString = "";
                            if (defaultFreeShippingItem.getMinimumItems() != null) {
                                minimumItemsString = AppGlobal.getLocalizedStringFromDouble(defaultFreeShippingItem.getMinimumItems(), 0);
                            }
                            valueEdit.setText(minimumItemsString);
                        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
                            String minimumWeightString = "";
                            if (defaultFreeShippingItem.getMinimumWeight() != null) {
                                minimumWeightString = AppGlobal.getLocalizedStringFromDouble(defaultFreeShippingItem.getMinimumWeight(), 3);
                            }
                            valueEdit.setText(minimumWeightString);
                        }

                        // The adapter is built only here, after both lists are filled; the list
                        // becomes visible together with it.
                        freeShippingItemListAdapter = new PostageTemplateItemListAdapter(EditFreeShippingActivity.this, regionItemList);
                        freeShippingItemListAdapter.initWithFreeShippingData(freeShippingItemList);
                        freeShippingItemListView.setVisibility(View.VISIBLE);
                        freeShippingItemListView.setAdapter(freeShippingItemListAdapter);

                        freeShippingItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                // getItemAtPosition goes through the list's header-aware adapter,
                                // so the header row's offset is already taken into account for the
                                // position.
                                FreeShippingItem item = (FreeShippingItem) adapterView.getItemAtPosition(position);
                                Intent intent = new Intent(EditFreeShippingActivity.this, EditFreeShippingItemActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("freeShippingItem", item);
                                intent.putExtras(bundle);
                                // The edited or deleted item comes back through onActivityResult
                                // under ACTIVITY_EDIT_ITEM.
                                startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                            }
                        });

                        loadingIndicatorHelper.hideLoadingIndicator();
                    } catch (Exception e) {
                        // A parse error anywhere above leaves the list hidden and shows the
                        // failure text in place of the loading message.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // The request carries only the shop id; the response must hold return_data with both the
        // "regions" and "free_shippings" arrays.
        serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View view) {
        // Leaves without saving; any text typed into the default field is discarded.
        finish();
    }

    public void addTemplateItemButtonPress(View view) {
        // With no delivery regions there is nothing to assign an entry to, so a dialog tells the
        // user to add delivery regions first.
        if (regionItemList.size() == 0) {
            new AlertDialog.Builder(EditFreeShippingActivity.this)
                    .setTitle("提示")
                    .setMessage("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。")
                    .setNegativeButton("确定", null)
                    .show();
        } else if (valueEdit.isEnabled()) {
            Intent intent = new Intent(EditFreeShippingActivity.this, CreateFreeShippingItemActivity.class);
            Bundle bundle = new Bundle();
            // The create screen gets the full region list to choose from; its result arrives under
            // ACTIVITY_CREATE_ITEM.
            bundle.putSerializable("regions", regionItemList);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
        }
    }

    public void saveButtonPress(View view) {
        // Disables input and the button so a second tap cannot send a duplicate request; every
        // path in either callback turns them back on at its end.
        valueEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // An id of "0" means no default entry exists on the server yet
        if (defaultFreeShippingItem.getFreeShippingId().equals("0")) {
            // The create endpoint returns the new entry itself, and success is judged by its id
            // being a positive integer. A non-numeric id throws inside the try block and ends in
            // the failure toast.
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_free_shipping/create_default_free_shipping", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject response) {
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject data = response.getJSONObject("return_data");

                            FreeShippingItem item = new FreeShippingItem(data);
                            int freeShippingId = Integer.valueOf(item.getFreeShippingId());

                            if (freeShippingId > 0) {
                                // isFinishing guards against showing a dialog on a closing
                                // activity; tapping the dialog's button closes the screen.
                                if (!isFinishing()) new AlertDialog.Builder(EditFreeShippingActivity.this)
                                        .setTitle("提示")
                                        .setMessage("免运费设置更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    valueEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });
            // minimum_value is parsed with 3 decimal places in every mode, so the one code path
            // also covers weights; the mode string is sent along with it.
            serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("minimum_value", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3)),
                    new Pair("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping()));
        } else {
            // Unlike create, the update endpoint returns return_data as a plain status string, and
            // only "SUCCESS" counts as saved.
            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_free_shipping/update_free_shipping", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject response) {
                    if (result.equals("SUCCESS")) {
                        try {
                            String status = response.getString("return_data");
                            if (status.equals("SUCCESS")) {
                                if (!isFinishing()) new AlertDialog.Builder(EditFreeShippingActivity.this)
                                        .setTitle("提示")
                                        .setMessage("免运费设置更新成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    valueEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });
            // Same fields as the create call, plus the existing default's id so the server updates
            // that entry.
            serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("free_shipping_id", defaultFreeShippingItem.getFreeShippingId()),
                    new Pair("minimum_value", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3)),
                    new Pair("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping()));
        }
    }
}
