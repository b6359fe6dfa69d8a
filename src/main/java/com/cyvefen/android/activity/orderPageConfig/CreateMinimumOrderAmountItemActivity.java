/*
 * Creates a minimum order amount for one delivery region. The caller passes its regions in the
 * "regions" extra, and the first one is preselected. Another region can be picked from a context
 * menu opened by regionButtonPress. Save sends the shop id, region id and parsed amount to the
 * create_amount service and locks the inputs until the listener reports back. A positive returned
 * id ends the screen with RESULT_OK and the new item in the "minimumOrderAmountItem" extra; any
 * other outcome shows a toast and unlocks the form.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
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
import com.cyvefen.android.data.MinimumOrderAmountItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 新建起送金额项
 */

public class CreateMinimumOrderAmountItemActivity extends AppCompatActivity {
    /**
     * Replaced in onCreate by the caller's list. The context-menu callbacks also read it to turn a
     * chosen title back into a region id.
     */
    private ArrayList<DeliveryRegionItem> regionList = new ArrayList<>();

    private TextView regionText;
    private LinearLayout regionSelect;
    private EditText amountEdit;
    private Button saveButton;

    /**
     * Id of the selected region, sent as "region_id". It stays null when the region list is empty.
     */
    private String regionId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_minimum_order_amount_item);

        // The caller must supply extras with a serializable ArrayList under "regions". The
        // unchecked cast trusts that type, and the loop below iterates the list.
        regionList = (ArrayList<DeliveryRegionItem>)getIntent().getExtras().getSerializable("regions");

        regionText = (TextView)this.findViewById(R.id.createMinimumOrderAmountItemRegionText);
        regionSelect = (LinearLayout)this.findViewById(R.id.createMinimumOrderAmountItemRegionSelect);
        amountEdit = (EditText)this.findViewById(R.id.createMinimumOrderAmountItemAmountEdit);
        saveButton = (Button)this.findViewById(R.id.createMinimumOrderAmountItemSaveButton);

        // Only digits and the locale's decimal separator from AppGlobal can be typed.
        // saveButtonPress turns the text back into a number with getDoubleFromLocalizedString.
        amountEdit.setKeyListener(
                DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint())
        );

        // Only the first region takes effect, because regionId is no longer null after it. For
        // regions [A, B], A is preselected and B is ignored here.
        for (DeliveryRegionItem item : regionList) {
            if (regionId == null) {
                regionId = item.getDeliveryRegionId();
                regionText.setText(item.getRegionName());
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every entry uses the view's id as its item id, so onContextItemSelected can only tell
        // entries apart by their title.
        for (DeliveryRegionItem item : regionList) {
            menu.add(Menu.NONE, v.getId(), 0, item.getRegionName());
        }

        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Items are matched by title. The cancel entry, or a title with no matching region,
        // returns false and keeps the current selection. If two regions share a name, the first
        // one in regionList wins.
        if (item.getTitle().equals("取消")) {
            return false;
        } else {
            for (DeliveryRegionItem regionItem : regionList) {
                if (item.getTitle().equals(regionItem.getRegionName())) {
                    regionId = regionItem.getDeliveryRegionId();
                    regionText.setText(regionItem.getRegionName());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 返回按钮
     *
     * @param v 当前view
     */
    public void backButtonPress(View v) {
        finish();
    }

    /**
     * 选择指定地区
     *
     * @param v 当前view
     */
    public void regionButtonPress(View v) {
        // The view is registered only for this call. The menu opens on this press but does not
        // stay attached to the view for long-presses.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    /**
     * 保存按钮
     *
     * @param v 当前view
     */
    public void saveButtonPress(View v) {
        // service call
        regionSelect.setClickable(false);
        // These inputs stay locked until onComplete unlocks them. This keeps the values being sent
        // unchanged and blocks a second save while the first is pending.
        amountEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter serviceAdapter = new ServiceAdapter("create_minimum_order_amount_item/create_amount", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject json) {
                        if (result.equals("SUCCESS")) {
                            try {
                                JSONObject jsonData = json.getJSONObject("return_data");
                                MinimumOrderAmountItem miniItem = new MinimumOrderAmountItem(jsonData);

                                // Integer.valueOf throws on a non-numeric id, and the catch below
                                // reports that as a save failure. Only an id above zero counts as
                                // created.
                                if (Integer.valueOf(miniItem.getMinimumOrderAmountId()) > 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("minimumOrderAmountItem", miniItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    // "-2" means the limit on specified regions was reached, and
                                    // "0" means this region already has an amount. Any other id of
                                    // zero or below gets the generic failure toast.
                                    if (miniItem.getMinimumOrderAmountId().equals("-2")) {
                                        Toast.makeText(getApplicationContext(), "指定地区数量已达上限",
                                                Toast.LENGTH_LONG).show();
                                    } else if (miniItem.getMinimumOrderAmountId().equals("0")) {
                                        Toast.makeText(getApplicationContext(), "该指定地区已经存在",
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "保存失败",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败",
                                    Toast.LENGTH_LONG).show();
                        }

                        // This runs for every outcome, including after finish() on success, so the
                        // form is always unlocked once the request returns.
                        regionSelect.setClickable(true);
                        amountEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });

        AppGlobal appGlobal = AppGlobal.getInstance();
        // The amount is sent as the double parsed from the localized text, with a second argument
        // of 2.
        serviceAdapter.execute(
                new Pair<>("shop_id", appGlobal.getShop().getShopId()),
                new Pair<>("region_id", regionId),
                new Pair<>("minimum_amount", AppGlobal.getDoubleFromLocalizedString(amountEdit.getText().toString(), 2))
        );
    }
}
