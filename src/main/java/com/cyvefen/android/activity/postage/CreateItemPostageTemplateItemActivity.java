/*
 * Lets the user fill in one region-specific postage rule (a region plus base quantity, base
 * postage, additional quantity and additional postage) and hands it back to the calling activity.
 * onCreate reads the parent template, the selectable regions and the rules already on the template
 * from the intent extras, then preselects the first region. regionButtonPress opens a context menu
 * built from the region list, and onContextItemSelected stores the chosen region in regionId.
 * saveButtonPress either builds the rule locally when the template id is "0" or posts it to the
 * server, and on success returns it as the "templateItemItem" extra with RESULT_OK.
 */
package com.cyvefen.android.activity.postage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemPostageTemplateItemItem;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class CreateItemPostageTemplateItemActivity extends AppCompatActivity {
    private TextView regionText;
    private LinearLayout regionSelect;
    private EditText baseEdit;
    private EditText basePostageEdit;
    private EditText additionalEdit;
    private EditText additionalPostageEdit;
    private Button saveButton;

    /**
     * Template the new rule belongs to; its id decides in saveButtonPress whether the rule is kept
     * locally or sent to the server.
     */
    private ItemPostageTemplateItem templateItem;
    private ArrayList<DeliveryRegionItem> regionList = new ArrayList<>();
    /**
     * Rules already on the template, used only by the local duplicate-region check in
     * saveButtonPress.
     */
    private ArrayList<ItemPostageTemplateItemItem> templateItemItemList = new ArrayList<>();

    /**
     * Id of the chosen region; null until a region is picked, and it stays null if the region list
     * is empty.
     */
    private String regionId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_item_postage_template_item);

        Bundle bundle = getIntent().getExtras();
        // The caller must put all three extras in the intent: the bundle and regionList are used
        // right away without null checks, templateItem and templateItemItemList on save.
        templateItem = (ItemPostageTemplateItem) bundle.getSerializable("templateItem");
        regionList = (ArrayList<DeliveryRegionItem>) bundle.getSerializable("regions");
        templateItemItemList = (ArrayList<ItemPostageTemplateItemItem>) bundle.getSerializable("templateItemItems");

        regionText = (TextView) findViewById(R.id.createItemPostageTemplateItemRegionText);
        regionSelect = (LinearLayout) findViewById(R.id.createItemPostageTemplateItemRegionSelect);
        baseEdit = (EditText) findViewById(R.id.createItemPostageTemplateItemBaseEdit);
        basePostageEdit = (EditText) findViewById(R.id.createItemPostageTemplateItemBasePostageEdit);
        additionalEdit = (EditText) findViewById(R.id.createItemPostageTemplateItemAdditionalEdit);
        additionalPostageEdit = (EditText) findViewById(R.id.createItemPostageTemplateItemAdditionalPostageEdit);
        saveButton = (Button) findViewById(R.id.createItemPostageTemplateItemSaveButton);

        //限制邮费输入框输入内容
        basePostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        //限制邮费输入框输入内容
        additionalPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        //默认选中第一个配送区域
        for (DeliveryRegionItem item : regionList) {
            // Only the first region sets regionId, since later iterations find it non-null; with
            // regions A, B, C, A is shown and selected.
            if (regionId == null) {
                regionId = item.getDeliveryRegionId();
                regionText.setText(item.getRegionName());
            }
        }
    }

    //注册区域选择菜单
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        for (DeliveryRegionItem item : regionList) {
            // Every entry gets group 0, the view's id and order 0, so onContextItemSelected can
            // tell the entries apart only by title.
            menu.add(0, v.getId(), 0, item.getRegionName());
        }

        // The cancel entry is appended after all regions; choosing it leaves the current region
        // unchanged.
        menu.add(0, v.getId(), 0, "取消");
    }

    //监听区域选择菜单
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Titles are compared with region names, so with two regions of the same name the first in
        // the list wins; cancel or an unmatched title returns false.
        if (!item.getTitle().equals("取消")) {
            for (DeliveryRegionItem entry : regionList) {
                if (item.getTitle().equals(entry.getRegionName())) {
                    regionId = entry.getDeliveryRegionId();
                    regionText.setText(entry.getRegionName());

                    return true;
                }
            }
        }

        return false;
    }

    //监听返回按钮动作,关闭当前Activity
    public void backButtonPress(View view) {
        finish();
    }

    //监听区域按钮动作,弹出区域列表
    public void regionButtonPress(View view) {
        // Registering just for this call and unregistering right after means the menu opens only
        // through this press, not on a long press of the view.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    //监听保存按钮动作,保存模板子条目后关闭当前Activity
    public void saveButtonPress(View view) {
        // A template id of "0" takes the local path: the rule is returned to the caller without
        // any request, with a random UUID as its id. Any other id posts the rule to the server.
        if (templateItem.getItemPostageTemplateId().equals("0")) {
            boolean existFlag = false;
            // Scans every existing rule with no early exit; a single match on regionId is enough
            // to block saving.
            for (ItemPostageTemplateItemItem item : templateItemItemList) {
                if (item.getDeliveryRegionId().equals(regionId)) {
                    existFlag = true;
                }
            }

            if (existFlag) {
                Toast toast = Toast.makeText(getApplicationContext(), "所选的配送区域已经存在", Toast.LENGTH_LONG);
                toast.show();
            } else {
                ItemPostageTemplateItemItem item = new ItemPostageTemplateItemItem();
                item.setItemPostageTemplateItemId(UUID.randomUUID().toString());
                item.setDeliveryRegionId(regionId);
                // Empty quantity fields default to "1" for base and "0" for additional; the two
                // postage fields are passed to AppGlobal.getDoubleFromLocalizedString as typed.
                item.setBase(!TextUtils.isEmpty(baseEdit.getText().toString()) ? baseEdit.getText().toString() : "1");
                item.setBasePostage(AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2));
                item.setAdditional(!TextUtils.isEmpty(additionalEdit.getText().toString()) ? additionalEdit.getText().toString() : "0");
                item.setAdditionalPostage(AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2));

                Bundle bundle = new Bundle();
                bundle.putSerializable("templateItemItem", item);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else {
            // Controls stay disabled while the request runs so the form cannot be edited or
            // submitted twice; onComplete re-enables them in every branch so a failed save can be
            // retried.
            regionSelect.setClickable(false);
            baseEdit.setEnabled(false);
            basePostageEdit.setEnabled(false);
            additionalEdit.setEnabled(false);
            additionalPostageEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter("create_item_postage_template_item/create_template_item", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String resultCode, JSONObject dataPackage) {
                    if (resultCode.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = dataPackage.getJSONObject("return_data");
                            ItemPostageTemplateItemItem item = new ItemPostageTemplateItemItem(returnData);
                            // The server reports the outcome through the returned id: a positive
                            // id is the saved rule, "-2" a region limit, "0" an existing region,
                            // anything else a failure. A non-numeric id makes Integer.valueOf
                            // throw, and the catch turns that into the generic failure toast.
                            if (Integer.valueOf(item.getItemPostageTemplateItemId()) > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("templateItemItem", item);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else if (item.getItemPostageTemplateItemId().equals("-2")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "指定地区数量已达上限", Toast.LENGTH_LONG);
                                toast.show();
                            } else if (item.getItemPostageTemplateItemId().equals("0")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "该指定地区已经存在", Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                        toast.show();
                    }

                    regionSelect.setClickable(true);
                    baseEdit.setEnabled(true);
                    basePostageEdit.setEnabled(true);
                    additionalEdit.setEnabled(true);
                    additionalPostageEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            // Applies the same defaults as the local path: an empty base becomes "1" and an empty
            // additional "0".
            serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("template_id", templateItem.getItemPostageTemplateId()),
                    new Pair("region_id", regionId),
                    new Pair("base", !baseEdit.getText().toString().equals("") ? baseEdit.getText().toString() : "1"),
                    new Pair("base_postage", AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2)),
                    new Pair("additional", !TextUtils.isEmpty(additionalEdit.getText().toString()) ? additionalEdit.getText().toString() : "0"),
                    new Pair("additional_postage", AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2)));
        }
    }
}
