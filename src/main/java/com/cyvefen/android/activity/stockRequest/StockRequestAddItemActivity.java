/*
 * Pairs an item from another shop with an item in the current shop and collects the stock amounts
 * to request for each variation. On start it looks up the target item by the source SKU, or waits
 * for a manual pick when the SKU is empty or no item matches. Once a target is known, refreshUI
 * compares the two items' variation values and builds one row per matched, source-only or
 * target-only value. The save button appears only when at least one row can be filled in. Saving
 * turns rows with a positive whole-number amount into StockRequestItemItem entries and returns
 * them as the result.
 */
package com.cyvefen.android.activity.stockRequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;
import com.cyvefen.android.data.StockRequestItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockRequestAddItemActivity extends AppCompatActivity {

    private TextView fromItemNameText;
    private TextView fromItemSKUText;

    private TextView toItemNameText;
    private TextView toItemSKUText;

    private LinearLayout itemsListContainer;
    private Button saveButton;

    /**
     * fromItemItem comes from the "itemItem" extra and is read without a null check in onCreate,
     * refreshUI and saveButtonPress.
     */
    private ItemItem fromItemItem;
    /**
     * toItemItem stays null until the SKU search or a manual pick sets it; toItemPress uses null
     * to choose between the match screen and the context menu.
     */
    private ItemItem toItemItem = null;

    /**
     * While this is true the SKU search is in flight and toItemPress ignores taps; the search
     * callback clears it on every path.
     */
    private boolean loadingToItem = true;

    /**
     * items is rebuilt by each refreshUI call. saveButtonPress reads the input fields stored on
     * its rows, and the save button only becomes visible after refreshUI has filled this list.
     */
    private ArrayList<ItemVariationRequestStockItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request_add_item);

        Bundle bundle = getIntent().getExtras();
        fromItemItem = (ItemItem) bundle.getSerializable("itemItem");

        fromItemNameText = findViewById(R.id.stockRequestAddItemFromItemNameText);
        fromItemSKUText = findViewById(R.id.stockRequestAddItemFromItemSKUText);
        toItemNameText = findViewById(R.id.stockRequestAddItemToItemNameText);
        toItemSKUText = findViewById(R.id.stockRequestAddItemToItemSKUText);
        itemsListContainer = findViewById(R.id.stockRequestAddItemList);
        saveButton = findViewById(R.id.stockRequestAddItemSaveButton);

        fromItemNameText.setText(fromItemItem.getItemName());
        fromItemSKUText.setText("编号(SKU)：" + (TextUtils.isEmpty(fromItemItem.getSku()) ? "未设置" : fromItemItem.getSku()));

        // An empty SKU cannot be searched, so the target is marked ready for manual matching
        // straight away.
        if(TextUtils.isEmpty(fromItemItem.getSku())) {
            toItemNameText.setText("未能使用编号(SKU)匹配到商品");
            toItemSKUText.setText("点击可手动匹配");
            loadingToItem = false;
        } else {
            toItemNameText.setText("匹配商品中");
            toItemSKUText.setText("请稍等 ...");
            loadingToItem = true;
            searchToItem();
        }

        // Save stays hidden until refreshUI finds a compatible set of variations.
        saveButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // All three entries share the view id, so onContextItemSelected can tell them apart only
        // by title.
        menu.add(0, view.getId(), 0, "查看所选商品");
        menu.add(0, view.getId(), 0, "选择其它商品");
        menu.add(0, view.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Titles are compared with the same literals added in onCreateContextMenu; the cancel
        // entry does nothing, and returning true marks the selection as handled.
        if(!item.getTitle().toString().equals("取消")) {
            if (item.getTitle().equals("选择其它商品")) {
                Intent it = new Intent(this, StockRequestMatchItemActivity.class);
                // onActivityResult ignores the request code and takes any RESULT_OK reply as the
                // new target item.
                startActivityForResult(it, 0);
            } else if (item.getTitle().equals("查看所选商品")) {
                if (toItemNameText != null) {
                    Intent it = new Intent(this, StockRequestViewItemActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("itemId", toItemItem.getItemId());
                    it.putExtras(bundle);
                    startActivity(it);
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The picked item replaces the target and the rows are rebuilt, whether the target
            // came from the search or an earlier pick.
            toItemItem = (ItemItem)data.getExtras().getSerializable("itemItem");
            refreshUI();
        }
    }

    /**
     * Sets the target labels, then handles three cases: both items have variations, neither has
     * any, or only one has them. A mix of variations with none is not comparable, so it gives a
     * single row and keeps save hidden.
     */
    private void refreshUI() {
        toItemNameText.setText(toItemItem.getItemName());
        toItemSKUText.setText("编号(SKU)：" + (TextUtils.isEmpty(toItemItem.getSku()) ? "未设置" : toItemItem.getSku()));

        items = new ArrayList<>();
        boolean hasError = false;

        // have item variations in both item
        if (fromItemItem.getItemVariations().size() > 0 && toItemItem.getItemVariations().size() > 0) {
            // stays an error unless at least one variation value matches
            hasError = true;
            // Each source value gets at most one editable row, because the inner loop breaks at
            // its first equal target value. With source S, M, L and target M, L, XL, this pass
            // adds M and L and clears hasError.
            for (ItemVariationItem sourceVariationItem : fromItemItem.getItemVariations()) {
                for (ItemVariationItem destVariationItem : toItemItem.getItemVariations()) {
                    // same variation value
                    if (sourceVariationItem.getVariationValue().equals(destVariationItem.getVariationValue())) {
                        ItemVariationRequestStockItem item = new ItemVariationRequestStockItem();
                        item.itemVariation = sourceVariationItem.getVariationValue();

                        if (sourceVariationItem.getSku().equals(destVariationItem.getSku())) {
                            item.message = "商品编号(SKU)：" + (TextUtils.isEmpty(sourceVariationItem.getSku()) ? "未设置" : sourceVariationItem.getSku());
                        } else {
                            item.message = "商品编号(SKU)不匹配";
                        }

                        item.showEdit = true;
                        items.add(item);
                        hasError = false;

                        break;
                    }
                }
            }

            // This pass lists source values that have no target value as non-editable rows; in the
            // example it adds S.
            for (ItemVariationItem sourceVariationItem : fromItemItem.getItemVariations()) {
                boolean foundSameVariationValue = false;
                for (ItemVariationItem destVariationItem : toItemItem.getItemVariations()) {
                    if (destVariationItem.getVariationValue().equals(sourceVariationItem.getVariationValue())) {
                        foundSameVariationValue = true;
                        break;
                    }
                }

                if (!foundSameVariationValue) {
                    ItemVariationRequestStockItem item = new ItemVariationRequestStockItem();
                    item.itemVariation = sourceVariationItem.getVariationValue();
                    item.message = "该规格选项仅存在于源店铺商品";
                    item.showEdit = false;
                    items.add(item);
                }
            }

            // This mirror pass adds target-only values, XL in the example, so the rows end up
            // ordered M, L, S, XL.
            for (ItemVariationItem destVariationItem : toItemItem.getItemVariations()) {
                boolean foundSameVariationValue = false;
                for (ItemVariationItem sourceVariationItem : fromItemItem.getItemVariations()) {
                    if (destVariationItem.getVariationValue().equals(sourceVariationItem.getVariationValue())) {
                        foundSameVariationValue = true;
                        break;
                    }
                }

                if (!foundSameVariationValue) {
                    ItemVariationRequestStockItem item = new ItemVariationRequestStockItem();
                    item.itemVariation = destVariationItem.getVariationValue();
                    item.message = "该规格选项仅存在于本店铺商品";
                    item.showEdit = false;
                    items.add(item);
                }
            }
        // not have item variations in both item
        } else if (fromItemItem.getItemVariations().size() == 0 && toItemItem.getItemVariations().size() == 0) {
            // An empty variation value makes the row loop hide the value label, so only the SKU
            // line and the amount field show.
            ItemVariationRequestStockItem item = new ItemVariationRequestStockItem();
            item.itemVariation = "";

            if (fromItemItem.getSku().equals(toItemItem.getSku())) {
                item.message = "商品编号(SKU)：" + (TextUtils.isEmpty(fromItemItem.getSku()) ? "未设置" : fromItemItem.getSku());
            } else {
                item.message = "商品编号(SKU)不匹配";
            }

            item.showEdit = true;

            items.add(item);
            hasError = false;
        } else {
            ItemVariationRequestStockItem item = new ItemVariationRequestStockItem();
            item.itemVariation = "";
            item.message = "商品规格选项不匹配";
            item.showEdit = false;

            items.add(item);
            hasError = true;
        }

        // one row per variation: value, description and stock input
        itemsListContainer.removeAllViews();
        for(ItemVariationRequestStockItem requestStockItem : items) {
            View view = getLayoutInflater().inflate(R.layout.view_stock_request_add_item_variation, itemsListContainer, false);
            TextView variationValueText = view.findViewById(R.id.stockRequestAddItemVariationValueText);
            TextView variationDescriptionText = view.findViewById(R.id.stockRequestAddItemVariationSKUText);
            // The field is kept on the row model so saveButtonPress can read what was typed; it is
            // stored even on rows where it is hidden.
            requestStockItem.editText = view.findViewById(R.id.stockRequestAddItemVariationStockEdit);

            if (TextUtils.isEmpty(requestStockItem.itemVariation)) {
                variationValueText.setVisibility(View.GONE);
            } else {
                variationValueText.setText(requestStockItem.itemVariation);
            }

            if (TextUtils.isEmpty(requestStockItem.message)) {
                variationDescriptionText.setVisibility(View.GONE);
            } else {
                variationDescriptionText.setText(requestStockItem.message);
            }

            if (!requestStockItem.showEdit) {
                requestStockItem.editText.setVisibility(View.GONE);
            }

            itemsListContainer.addView(view);
        }

        if(!hasError) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the shop id and the source SKU. The service result is the only source of an automatic
     * target, and a failed status, a parse error or an empty result all show the manual-match
     * prompt.
     */
    private void searchToItem() {
        new ServiceAdapter("search_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseData) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = responseData.getJSONObject("return_data");
                        JSONArray matchItems = returnData.getJSONArray("items");

                        if (matchItems.length() > 0) {
                            // When several items share the SKU, only the first one returned
                            // becomes the target.
                            toItemItem = new ItemItem(matchItems.getJSONObject(0));
                            refreshUI();
                        } else {
                            toItemNameText.setText("未能使用编号(SKU)匹配到商品");
                            toItemSKUText.setText("点击可手动匹配");
                        }
                    } catch(Exception e) {
                        toItemNameText.setText("未能使用编号(SKU)匹配到商品");
                        toItemSKUText.setText("点击可手动匹配");
                    }
                } else {
                    toItemNameText.setText("未能使用编号(SKU)匹配到商品");
                    toItemSKUText.setText("点击可手动匹配");
                }

                loadingToItem = false;
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("sku", fromItemItem.getSku()));
    }

    public void fromItemPress(View view) {
        Intent it = new Intent(this, StockRequestViewItemActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("itemId", fromItemItem.getItemId());
        it.putExtras(bundle);
        startActivity(it);
    }

    /**
     * The menu is registered only for this one open and then unregistered, so a long press on the
     * view does not open it.
     */
    public void toItemPress(View view) {
        if (!loadingToItem) {
            if (toItemItem == null) {
                Intent it = new Intent(this, StockRequestMatchItemActivity.class);
                startActivityForResult(it, 0);
            } else {
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
            }
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Rows count only when their text passes AppGlobal.isInteger and is above zero. For example,
     * amounts M = "5", L = "0" and a hidden S field give one entry, for M. The amount is stored as
     * the typed text, and an empty result shows a toast and keeps the screen open.
     */
    public void saveButtonPress(View view) {
        ArrayList<StockRequestItemItem> saveItems = new ArrayList<>();
        for (ItemVariationRequestStockItem item : items) {
            if(AppGlobal.isInteger(item.editText.getText().toString()) && Integer.valueOf(item.editText.getText().toString()) > 0) {
                StockRequestItemItem requestItemItem = new StockRequestItemItem();
                requestItemItem.setFromItemId(fromItemItem.getItemId());
                requestItemItem.setFromItemName(fromItemItem.getItemName());
                requestItemItem.setToItemId(toItemItem.getItemId());
                requestItemItem.setToItemName(toItemItem.getItemName());
                requestItemItem.setItemVariation(item.itemVariation);
                requestItemItem.setRequestStock(item.editText.getText().toString());
                saveItems.add(requestItemItem);
            }
        }

        if (saveItems.size() == 0) {
            Toast.makeText(getApplicationContext(), "没有需要添加的内容", Toast.LENGTH_LONG).show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("requestItemItems", saveItems);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * One row of the variation list. itemVariation is empty when neither item has variations,
     * showEdit decides whether the amount field is visible, and editText is bound by refreshUI.
     */
    public class ItemVariationRequestStockItem {
        public String itemVariation;
        public String message;
        public boolean showEdit;
        public EditText editText;
    }
}
