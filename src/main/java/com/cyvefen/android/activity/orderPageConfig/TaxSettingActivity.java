/*
 * Runs a shop's tax settings screen. It fetches the shop's extra taxes from the service and lists
 * them under a first row that shows the shop-wide tax rule and default tax. From here the user can
 * change the rule, edit or delete a tax, or create one. The single list shopTaxes is shared by
 * reference with TaxListAdapter, so changes made by the load callback or by child-activity results
 * appear once notifyDataSetChanged runs. The rule lives on the shop object in AppGlobal, and both
 * the context-menu handler and the adapter read it there.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopTaxItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxSettingActivity extends BasicActivity {
    private ListView taxListView;
    /**
     * Holds the non-default taxes in display order. The adapter keeps this same list instance, so
     * the list must be changed in place and never replaced.
     */
    private ArrayList<ShopTaxItem> shopTaxes = new ArrayList<ShopTaxItem>();
    private TaxListAdapter taxListAdapter;
    private ImageButton backButton;
    private ProgressBar loadingProgressBar;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * These request codes only need to differ from each other so that onActivityResult can tell a
     * create result from an edit result.
     */
    private static final int ACTIVITY_CREATE_TAX = 338;
    private static final int ACTIVITY_EDIT_TAX = 767;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax_setting);

        loadingProgressBar = (ProgressBar)findViewById(R.id.taxSettingProgressBar);
        backButton = (ImageButton)findViewById(R.id.taxSettingBackButton);
        taxListView = (ListView)findViewById(R.id.taxListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.taxContentContainer), getLayoutInflater());

        // Until this load's callback succeeds, the list has no adapter and item clicks do nothing.
        loadData();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTIVITY_CREATE_TAX:
                if(resultCode == RESULT_OK){
                    ShopTaxItem item = (ShopTaxItem) intent.getExtras().getSerializable("shopTaxItem");
                    // Inserting at index 0 puts the new tax in row 1, just below the default-tax
                    // row.
                    shopTaxes.add(0, item);
                    // The adapter exists only after loadData succeeds. A result that arrives
                    // earlier still changes the list but triggers no redraw.
                    if (taxListAdapter != null) {
                        taxListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case ACTIVITY_EDIT_TAX:
                if(resultCode == RESULT_OK){
                    Bundle extras = intent.getExtras();

                    if(extras.getString("action").equals("update")) {
                        ShopTaxItem newItem = (ShopTaxItem) extras.getSerializable("shopTaxItem");
                        // Matches by shop tax id and replaces only the first hit. If no entry has
                        // the returned id, as with the "0" item from defaultTaxPress when no entry
                        // uses it, the list is left unchanged.
                        for (ShopTaxItem oldItem : shopTaxes) {
                            if (newItem.getShopTaxId().equals(oldItem.getShopTaxId())) {
                                shopTaxes.set(shopTaxes.indexOf(oldItem), newItem);
                                break;
                            }
                        }
                    }
                    else if(extras.getString("action").equals("delete")) {
                        ShopTaxItem deleteItem = (ShopTaxItem) extras.getSerializable("shopTaxItem");
                        // The break after remove is required, because continuing the for-each
                        // after a structural change would throw ConcurrentModificationException on
                        // the next step.
                        for (ShopTaxItem oldItem : shopTaxes) {
                            if (deleteItem.getShopTaxId().equals(oldItem.getShopTaxId())) {
                                shopTaxes.remove(oldItem);
                                break;
                            }
                        }
                    }
                    if (taxListAdapter != null) {
                        taxListAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int group = 0;
        int order = 0;

        // All three items share one id and order, so onContextItemSelected can tell them apart
        // only by title. These titles must stay identical to the strings compared there.
        menu.add(group, v.getId(), order, "关闭");
        menu.add(group, v.getId(), order, "商品价格和费用含税");
        menu.add(group, v.getId(), order, "商品价格和费用不含税");
    }

    public boolean onContextItemSelected(MenuItem item) {
        String ruleType;

        // The rule is written to the shop object before the server call, so the screen shows the
        // new rule whatever the request returns. Any title other than the two compared ones,
        // including the first menu item, maps to DISABLED.
        if (item.getTitle().equals("商品价格和费用含税")) {
            ruleType = "ITEM_PRICE_INCLUDE_TAX";
            AppGlobal.getInstance().getShop().setTaxRule(ruleType);
        }
        else if (item.getTitle().equals("商品价格和费用不含税")) {
            ruleType = "ITEM_PRICE_EXCLUDE_TAX";
            AppGlobal.getInstance().getShop().setTaxRule(ruleType);
        }
        else{
            ruleType = "DISABLED";
            AppGlobal.getInstance().getShop().setTaxRule(ruleType);
        }

        // The on-screen back button stays hidden while the update request is pending.
        loadingProgressBar.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        ServiceAdapter serviceAdapter = new ServiceAdapter("tax_setting/update_tax_rule", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnJSONObject) {
                // The controls are restored whatever status comes back, and the response body is
                // not read.
                loadingProgressBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
        });
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("tax_rule", AppGlobal.getInstance().getShop().getTaxRule()));

        // Redraws at once with the new local rule, which changes getCount and the first row's
        // text.
        taxListAdapter.notifyDataSetChanged();
        return true;
    }

    private void loadData(){
        // Each successful load appends to shopTaxes without clearing it, so this code relies on
        // running only once per instance, from onCreate.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter serviceAdapter = new ServiceAdapter("tax_setting/get_shop_taxes", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnJSONObject) {
                if(status.equals("SUCCESS")) {
                    try {
                        // Each element of return_data becomes one ShopTaxItem. If parsing throws
                        // midway, the items already added stay in shopTaxes while the failure
                        // message is shown.
                        JSONArray taxesJSON = returnJSONObject.getJSONArray("return_data");
                        for (int i = 0; i < taxesJSON.length(); i++) {
                            ShopTaxItem taxItem = new ShopTaxItem(taxesJSON.getJSONObject(i));
                            shopTaxes.add(taxItem);
                        }

                        // The adapter is created only here, which is why the result handlers check
                        // it for null.
                        taxListAdapter = new TaxListAdapter(shopTaxes);
                        taxListView.setAdapter(taxListAdapter);

                        taxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The first row is the default tax cell, so list items are offset by one
                                if (position > 0 && position < shopTaxes.size() + 1) {
                                    // getItemAtPosition goes to the adapter's getItem, which
                                    // indexes shopTaxes directly. With two taxes, a tap on row 2
                                    // therefore opens shopTaxes[1].
                                    ShopTaxItem item = (ShopTaxItem) parent.getItemAtPosition(position - 1);
                                    Intent intent = new Intent(TaxSettingActivity.this, EditShopTaxActivity.class);
                                    Bundle b = new Bundle();
                                    b.putSerializable("shopTaxItem", item);
                                    intent.putExtras(b);

                                    // The result comes back through the ACTIVITY_EDIT_TAX branch,
                                    // which applies an update or a delete by id.
                                    startActivityForResult(intent, ACTIVITY_EDIT_TAX);
                                }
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
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void selectRulePress(View view){
        // Registering only for the length of this press opens the rule menu on a tap. The view is
        // left unregistered afterwards, so a long press on it opens nothing.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void defaultTaxPress(View view){
        // The default tax is not part of shopTaxes. It is built here from the shop-level name and
        // rate, with id "0", and sent to the same edit screen the list taxes use.
        ShopTaxItem item = new ShopTaxItem();
        item.setShopId(AppGlobal.getInstance().getShop().getShopId());
        item.setShopTaxId("0");
        item.setTaxName(AppGlobal.getInstance().getShop().getTaxName());
        item.setTaxRate(AppGlobal.getInstance().getShop().getTaxRate());

        Intent intent = new Intent(this, EditShopTaxActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("shopTaxItem", item);
        intent.putExtras(b);

        startActivityForResult(intent, ACTIVITY_EDIT_TAX);
    }

    public void backButtonPress(View view){
        finish();
    }

    public void addButtonPress(View view){
        Intent intent = new Intent(this, CreateShopTaxActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_TAX);
    }

    /**
     * Row 0 is always the default-tax cell, and rows 1..n map to mList indexes 0..n-1.
     */
    public class TaxListAdapter extends BaseAdapter{
        private ArrayList<ShopTaxItem> mList;

        public TaxListAdapter(ArrayList<ShopTaxItem> list){
            mList = list;
        }

        @Override
        public int getCount() {
            // Under either pricing rule the extra taxes are listed as well, so three taxes give
            // four rows. Any other rule, DISABLED included, yields only the default row.
            if(AppGlobal.getInstance().getShop().getTaxRule().equals("ITEM_PRICE_INCLUDE_TAX")
                    || AppGlobal.getInstance().getShop().getTaxRule().equals("ITEM_PRICE_EXCLUDE_TAX")) {
                return mList.size() + 1;
            }

            return 1;
        }

        @Override
        public Object getItem(int pos) {
            // Takes a list index, not a row index, so callers must subtract one from the row
            // position first.
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View v;
            // convertView is not reused. Every call inflates a new view from one of two layouts,
            // chosen by position.
            LayoutInflater vi = getLayoutInflater();

            if(position == 0){
                v = vi.inflate(R.layout.listview_tax_setting_default_tax_cell, parent, false);

                TextView ruleText = (TextView) v.findViewById(R.id.taxSettingDefaultRuleText);
                LinearLayout nameSection = (LinearLayout) v.findViewById(R.id.taxSettingDefaultNameSection);
                TextView nameText = (TextView) v.findViewById(R.id.taxSettingDefaultNameText);
                LinearLayout rateSection = (LinearLayout) v.findViewById(R.id.taxSettingDefaultRateSection);
                TextView rateText = (TextView) v.findViewById(R.id.taxSettingDefaultRateText);
                TextView otherTaxLabelText = (TextView) v.findViewById(R.id.taxSettingDefaultOtherTaxLabelText);

                // The cell starts in its disabled state. The branches below fill in and reveal the
                // name and rate only for the two pricing rules.
                ruleText.setText("关闭");
                nameSection.setVisibility(View.GONE);
                rateSection.setVisibility(View.GONE);
                otherTaxLabelText.setVisibility(View.GONE);

                if(AppGlobal.getInstance().getShop().getTaxRule().equals("ITEM_PRICE_INCLUDE_TAX")){
                    ruleText.setText("商品价格和费用含税");
                    nameText.setText(AppGlobal.getInstance().getShop().getTaxName());
                    rateText.setText(AppGlobal.getLocalizedStringFromDouble(AppGlobal.getInstance().getShop().getTaxRate(), 3));

                    nameSection.setVisibility(View.VISIBLE);
                    rateSection.setVisibility(View.VISIBLE);
                    // The label that introduces the other taxes appears only when at least one
                    // extra tax row follows.
                    if(shopTaxes.size() > 0){
                        otherTaxLabelText.setVisibility(View.VISIBLE);
                    }
                }
                else if (AppGlobal.getInstance().getShop().getTaxRule().equals("ITEM_PRICE_EXCLUDE_TAX")){
                    ruleText.setText("商品价格和费用不含税");
                    nameText.setText(AppGlobal.getInstance().getShop().getTaxName());
                    rateText.setText(AppGlobal.getLocalizedStringFromDouble(AppGlobal.getInstance().getShop().getTaxRate(), 3));

                    nameSection.setVisibility(View.VISIBLE);
                    rateSection.setVisibility(View.VISIBLE);
                    if(shopTaxes.size() > 0){
                        otherTaxLabelText.setVisibility(View.VISIBLE);
                    }
                }
            }
            else{
                v = vi.inflate(R.layout.listview_tax_setting_tax_cell, parent, false);

                TextView nameText = (TextView) v.findViewById(R.id.taxSettingTaxNameText);
                TextView rateText = (TextView) v.findViewById(R.id.taxSettingTaxRateText);

                // Shifts by one to skip the default row, so row 1 shows shopTaxes[0].
                ShopTaxItem item = (ShopTaxItem)getItem(position - 1);
                nameText.setText(item.getTaxName());
                rateText.setText(AppGlobal.getLocalizedStringFromDouble(item.getTaxRate(), 3));
            }
            return v;
        }
    }
}
