/*
 * Lets the user define a weight-based postage rule for one delivery region (base weight, base
 * postage, additional weight, additional postage) and saves it on the server. onCreate reads the
 * region list from the "regions" extra and preselects the first region; regionButtonPress and
 * onContextItemSelected let the user pick another. saveButtonPress locks the form and posts the
 * values, and onComplete either returns the saved rule as the "weightPostageItem" extra with
 * RESULT_OK or shows a toast, then unlocks the form. There is no client-side duplicate check; the
 * server's reply decides.
 */
package com.cyvefen.android.activity.postage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.cyvefen.android.data.WeightPostageItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateWeightPostageItemActivity extends AppCompatActivity {
    private TextView regionText;
    private LinearLayout regionSelect;
    private EditText baseEdit;
    private EditText basePostageEdit;
    private EditText additionalEdit;
    private EditText additionalPostageEdit;
    private Button saveButton;

    private ArrayList<DeliveryRegionItem> regionList = new ArrayList<>();

    /**
     * Stays null when the region list is empty, and is then sent as is as region_id.
     */
    private String regionId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_weight_postage_item);

        // Extras and the region list are used without null checks, so the caller must pass
        // "regions".
        regionList = (ArrayList<DeliveryRegionItem>) getIntent().getExtras().getSerializable("regions");

        regionText = (TextView) findViewById(R.id.createWeightPostageItemRegionText);
        regionSelect = (LinearLayout) findViewById(R.id.createWeightPostageItemRegionSelect);
        baseEdit = (EditText) findViewById(R.id.createWeightPostageItemBaseEdit);
        basePostageEdit = (EditText) findViewById(R.id.createWeightPostageItemBasePostageEdit);
        additionalEdit = (EditText) findViewById(R.id.createWeightPostageItemAdditionalEdit);
        additionalPostageEdit = (EditText) findViewById(R.id.createWeightPostageItemAdditionalPostageEdit);
        saveButton = (Button) findViewById(R.id.createWeightPostageItemSaveButton);

        //限制首重输入框输入内容
        baseEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        //限制首重费用输入框输入内容
        basePostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        //限制续重输入框输入内容
        additionalEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        //限制续重费用输入框输入内容
        additionalPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        //默认选中第一个配送区域
        for (DeliveryRegionItem item : regionList) {
            // Keeps only the first region; later ones leave regionId as it is.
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
            // Every entry shares one id, so the selection handler has to match entries by title.
            menu.add(0, v.getId(), 0, item.getRegionName());
        }

        menu.add(0, v.getId(), 0, "取消");
    }

    //监听区域选择菜单
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // The first region whose name equals the title wins; cancel and unmatched titles return
        // false and keep the current region.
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
        // Registration lasts only for this call, so the menu opens from this press and not on a
        // long press of the view.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    //监听保存按钮动作,上传重量邮费后关闭当前Activity
    public void saveButtonPress(View view) {
        // No input is checked before sending; the controls stay locked until onComplete runs.
        regionSelect.setClickable(false);
        baseEdit.setEnabled(false);
        basePostageEdit.setEnabled(false);
        additionalEdit.setEnabled(false);
        additionalPostageEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter serviceAdapter = new ServiceAdapter("create_weight_postage_item/create_postage_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String resultCode, JSONObject dataPackage) {
                if (resultCode.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = dataPackage.getJSONObject("return_data");
                        WeightPostageItem item = new WeightPostageItem(returnData);
                        // A positive id means the rule was saved, "-2" a region limit, "0" an
                        // existing region, anything else a failure; a non-numeric id throws in
                        // Integer.valueOf and hits the catch.
                        if (Integer.valueOf(item.getWeightPostageId()) > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("weightPostageItem", item);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (item.getWeightPostageId().equals("-2")) {
                            Toast toast = Toast.makeText(getApplicationContext(), "指定地区数量已达上限", Toast.LENGTH_LONG);
                            toast.show();
                        } else if (item.getWeightPostageId().equals("0")) {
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

                // Unlocked on every outcome so that a failed save can be retried.
                regionSelect.setClickable(true);
                baseEdit.setEnabled(true);
                basePostageEdit.setEnabled(true);
                additionalEdit.setEnabled(true);
                additionalPostageEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });

        // Only an empty base weight gets a default, the Integer 1 rather than a string; the other
        // three fields go straight to getDoubleFromLocalizedString, with 3 passed for weights and
        // 2 for postages.
        serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("region_id", regionId),
                new Pair("base", baseEdit.getText().toString().equals("") ? 1 : AppGlobal.getDoubleFromLocalizedString(baseEdit.getText().toString(), 3)),
                new Pair("base_postage", AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2)),
                new Pair("additional", AppGlobal.getDoubleFromLocalizedString(additionalEdit.getText().toString(), 3)),
                new Pair("additional_postage", AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2)));
    }
}
