/*
 * Android screen that edits one item postage template. On start it loads the shop's delivery
 * regions and the template's entries from the service. The entry with delivery region id "0" fills
 * the header fields as the default rule, and the other entries fill the list. Child activities
 * create or edit list entries, and onActivityResult merges their results into templateItemList.
 * Save and delete each call the service and, on success, return an "action" plus the template to
 * the caller and finish.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemPostageTemplateItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditItemPostageTemplateActivity extends AppCompatActivity {
    /**
     * Region-specific entries shown in the list. The default entry is never stored here. The list
     * is passed to the adapter and to both child activities, and it is changed only in loadData
     * and onActivityResult.
     */
    private ArrayList<ItemPostageTemplateItemItem> templateItemList = new ArrayList<>();
    /**
     * Delivery regions from the load call. It is handed to the adapter while still empty and
     * filled later. If it is still empty, addTemplateItemButtonPress refuses to open the create
     * screen.
     */
    private ArrayList<DeliveryRegionItem> regionItemList = new ArrayList<>();
    /**
     * The empty instance is replaced in onCreate by the "templateItem" extra. Its template id goes
     * with every request, and it is the object returned to the caller after save or delete.
     */
    private ItemPostageTemplateItem templateItem = new ItemPostageTemplateItem();
    /**
     * Null until loadData succeeds. After that it is either the entry the server marked with
     * region id "0" or a fresh instance, so the header fields always have a source.
     */
    private ItemPostageTemplateItemItem defaultTemplateItemItem = null;
    private PostageTemplateItemListAdapter templateItemListAdapter;
    /**
     * Request codes that let onActivityResult tell which child screen is reporting back.
     */
    private static final int ACTIVITY_CREATE_ITEM = 338;
    private static final int ACTIVITY_EDIT_ITEM = 767;

    private ListView templateItemListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private EditText templateNameEdit;
    private EditText baseEdit;
    private EditText basePostageEdit;
    private EditText additionalEdit;
    private EditText additionalPostageEdit;
    private Button saveButton;
    private Button deleteButton;

    /**
     * Builds the header and footer, wires the adapter and click handling, then starts the load.
     * The order matters because the load callback writes into views and lists created here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_item_postage_template);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry the template under "templateItem". Its id is the key for
        // the load, save and delete calls.
        templateItem = (ItemPostageTemplateItem) bundle.getSerializable("templateItem");

        templateItemListView = (ListView) findViewById(R.id.editItemPostageTemplateListView);

        // The header holds the default-entry fields and scrolls with the list. Adding it shifts
        // the entries down one position in the ListView.
        View headerView = getLayoutInflater().inflate(R.layout.listview_item_postage_template_header, null);
        templateNameEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateNameEdit);
        baseEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateBaseEdit);
        basePostageEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateBasePostageEdit);
        additionalEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateAdditionalEdit);
        additionalPostageEdit = (EditText)headerView.findViewById(R.id.itemPostageTemplateAdditionalPostageEdit);
        templateItemListView.addHeaderView(headerView);

        // The footer carries the save and delete buttons. Their enabled state is toggled while
        // requests are pending.
        View footerView = getLayoutInflater().inflate(R.layout.listview_postage_template_footer, null);
        saveButton = (Button)footerView.findViewById(R.id.postageTemplateSaveButton);
        deleteButton = (Button)footerView.findViewById(R.id.postageTemplateDeleteButton);
        templateItemListView.addFooterView(footerView);

        // Only digits and the app's decimal separator can be typed, so the later localized parse
        // sees only those characters. No minus sign is allowed, so a negative postage cannot be
        // typed.
        basePostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        additionalPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.editItemPostageTemplateContentContainer), getLayoutInflater());

        templateItemListAdapter = new PostageTemplateItemListAdapter(this, regionItemList);
        templateItemListAdapter.initWithItemTemplateData(templateItemList);
        templateItemListView.setAdapter(templateItemListAdapter);
        templateItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for the header view, so position 1 yields the first
                // entry of templateItemList rather than the second.
                ItemPostageTemplateItemItem item = (ItemPostageTemplateItemItem)parent.getItemAtPosition(position);
                Intent intent = new Intent(EditItemPostageTemplateActivity.this, EditItemPostageTemplateItemActivity.class);
                Bundle bundle = new Bundle();
                // The child gets the template, the full entry list and the clicked entry. It
                // reports back under ACTIVITY_EDIT_ITEM with an "action" extra.
                bundle.putSerializable("templateItem", templateItem);
                bundle.putSerializable("templateItemItems", templateItemList);
                bundle.putSerializable("templateItemItem", item);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
            }
        });

        // This runs last because its callback fills the edit fields and lists set up above.
        loadData();
    }

    /**
     * Merges a child screen's result into templateItemList. Any result other than RESULT_OK, such
     * as a back press, leaves the list unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTIVITY_CREATE_ITEM:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    // A created entry is appended, so it appears after all loaded entries.
                    ItemPostageTemplateItemItem item = (ItemPostageTemplateItemItem) bundle.getSerializable("templateItemItem");
                    templateItemList.add(item);
                    templateItemListAdapter.notifyDataSetChanged();
                }
                break;
            case ACTIVITY_EDIT_ITEM:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    ItemPostageTemplateItemItem templateItemItem = (ItemPostageTemplateItemItem) bundle.getSerializable("templateItemItem");
                    // Entries are matched by id. For example, with entries of ids 5 and 7, a
                    // returned id-7 "update" replaces the second slot. set does not change the
                    // list's structure, so the loop keeps scanning. A "delete" removes the match
                    // and breaks at once, because continuing a for-each after remove would throw
                    // ConcurrentModificationException.
                    for (ItemPostageTemplateItemItem item : templateItemList) {
                        if (!templateItemItem.getItemPostageTemplateItemId().equals(item.getItemPostageTemplateItemId())) {
                            continue;
                        }
                        if (bundle.getString("action").equals("update")) {
                            templateItemList.set(templateItemList.indexOf(item), templateItemItem);
                            continue;
                        }
                        else if (bundle.getString("action").equals("delete")) {
                            templateItemList.remove(item);
                            break;
                        }
                    }
                    templateItemListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Hides the list behind a loading indicator and requests the regions and entries for this shop
     * and template. The callback fills both lists and the header fields, then shows the list
     * again.
     */
    private void loadData() {
        templateItemListView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_postage_template/load", true, new ServiceAdapter.Listener() {
            public void onComplete(String status, JSONObject response) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = response.getJSONObject("return_data");

                        JSONArray regionsArray = returnData.getJSONArray("regions");
                        for (int i = 0; i < regionsArray.length(); i++) {
                            DeliveryRegionItem regionItem = new DeliveryRegionItem(regionsArray.getJSONObject(i));
                            regionItemList.add(regionItem);
                        }

                        JSONArray templateItemsObject = returnData.getJSONArray("template_items");
                        for (int i = 0; i < templateItemsObject.length(); i++) {
                            ItemPostageTemplateItemItem itemPostageTemplateItemItem = new ItemPostageTemplateItemItem(
                                    templateItemsObject.getJSONObject(i));
                            // Region id "0" marks the template's default rule. It feeds the header
                            // fields and stays out of the list. If several entries carry "0", the
                            // last one wins.
                            if (itemPostageTemplateItemItem.getDeliveryRegionId().equals("0")) {
                                defaultTemplateItemItem = itemPostageTemplateItemItem;
                            }
                            else {
                                templateItemList.add(itemPostageTemplateItemItem);
                            }
                        }

                        // Without a default entry from the server, a new one is used so the header
                        // setters below have an object to read.
                        if (defaultTemplateItemItem == null) {
                            defaultTemplateItemItem = new ItemPostageTemplateItemItem();
                        }

                        templateNameEdit.setText(templateItem.getTemplateName());
                        baseEdit.setText(defaultTemplateItemItem.getBase());
                        // Postage amounts are shown as localized text with 2 decimals, matching
                        // the parse with 2 decimals done in saveButtonPress.
                        basePostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultTemplateItemItem.getBasePostage(), 2));
                        additionalEdit.setText(defaultTemplateItemItem.getAdditional());
                        additionalPostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(defaultTemplateItemItem.getAdditionalPostage(), 2));

                        templateItemListView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                    }
                    catch (Exception e) {
                        // A missing key or bad JSON leaves the list hidden behind the failure
                        // message. Regions added before the error stay in regionItemList.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        serviceAdapter.execute(new Pair[]{
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("template_id", templateItem.getItemPostageTemplateId())
        });
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Opens the create screen only when regions exist and no save is pending. With no regions, a
     * dialog points the user to where regions are added.
     */
    public void addTemplateItemButtonPress(View view) {
        if (regionItemList.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("目前没有任何可配送区域，请前往App首页->运费栏目中添加可配送区域。")
                    .setNegativeButton("确定", null)
                    .show();
        }
        else if (!templateNameEdit.isEnabled()) {
            return;
        }
        else {
            Intent intent = new Intent(this, CreateItemPostageTemplateItemActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("templateItem", templateItem);
            bundle.putSerializable("templateItemItems", templateItemList);
            // The create screen also needs the region list, which the edit screen is not given.
            bundle.putSerializable("regions", regionItemList);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
        }
    }

    /**
     * Sends the template name and default-entry values to the service. An empty name stops here
     * with a toast and no request.
     */
    public void saveButtonPress(View view) {
        if (TextUtils.isEmpty(templateNameEdit.getText())) {
            Toast.makeText(getApplicationContext(), "请输入模板名称", Toast.LENGTH_LONG).show();
            return;
        }

        // Locking the inputs blocks a second save and edits while the request runs. It also makes
        // addTemplateItemButtonPress ignore taps.
        templateNameEdit.setEnabled(false);
        baseEdit.setEnabled(false);
        basePostageEdit.setEnabled(false);
        additionalEdit.setEnabled(false);
        additionalPostageEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        deleteButton.setEnabled(false);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_postage_template/update_template", true, new ServiceAdapter.Listener() {
            public void onComplete(String status, JSONObject response) {
                if (status.equals("SUCCESS")) {
                    try {
                        String returnData = response.getString("return_data");
                        // "SUCCESS" returns the updated template and closes the screen. "EXIST"
                        // means another template already has this name. Any other value is a
                        // generic failure.
                        if (returnData.equals("SUCCESS")) {
                            // Only the name is copied into templateItem; the header postage values
                            // are not stored on it.
                            templateItem.setTemplateName(templateNameEdit.getText().toString());
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "update");
                            bundle.putSerializable("templateItem", templateItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else if (returnData.equals("EXIST")) {
                            Toast.makeText(getApplicationContext(), "运费模板名称已经存在。", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // Reached on every outcome, so a failed or rejected save leaves the form editable
                // for another try.
                templateNameEdit.setEnabled(true);
                baseEdit.setEnabled(true);
                basePostageEdit.setEnabled(true);
                additionalEdit.setEnabled(true);
                additionalPostageEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                deleteButton.setEnabled(true);
            }
        });

        // Only the default rule is sent. The region entries in templateItemList are not part of
        // this request.
        serviceAdapter.execute(new Pair[]{
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("template_id", templateItem.getItemPostageTemplateId()),
                new Pair<String, String>("template_name", templateNameEdit.getText().toString()),
                new Pair<String, String>("base", baseEdit.getText().toString().equals("") ? "1" : baseEdit.getText().toString()),
                new Pair<String, Double>("base_postage", AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2)),
                new Pair<String, String>("additional", TextUtils.isEmpty(additionalEdit.getText().toString()) ? "0" :
                        additionalEdit.getText().toString()),
                new Pair<String, Double>("additional_postage", AppGlobal.getDoubleFromLocalizedString(
                        additionalPostageEdit.getText().toString(), 2))
        });
    }

    /**
     * Asks for confirmation first. Choosing cancel closes the dialog with no request.
     */
    public void deleteButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Save and delete are locked while the request runs, but the edit fields
                        // stay editable.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_postage_template/delete_template", true, new ServiceAdapter.Listener() {
                            public void onComplete(String status, JSONObject response) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        String returnData = response.getString("return_data");
                                        if (returnData.equals("SUCCESS")) {
                                            // The caller receives action "delete" with the
                                            // template so it can drop that template from its own
                                            // list.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            bundle.putSerializable("templateItem", templateItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                        else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Reached on every outcome. After a failed delete, both buttons
                                // are usable again and the delete label is restored.
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });

                        serviceAdapter.execute(new Pair[]{
                                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, String>("template_id", templateItem.getItemPostageTemplateId())
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
