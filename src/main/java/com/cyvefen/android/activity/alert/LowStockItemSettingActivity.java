/*
 * Lists a shop's items so a user can set low-stock thresholds, narrowing them by keyword, category
 * or scanned code and loading more pages as the list scrolls. onCreate wires the views and calls
 * loadData, which fetches the category list and then requests the first page through searchItems.
 * The fields from keywords to searchGeneration hold the shared paging state: searchButtonPress and
 * a scan result reset them before a new search, and searchGeneration lets a late reply from an
 * earlier search be ignored. Tapping a row opens an editor, and the item it returns replaces the
 * matching entry in itemList.
 */
package com.cyvefen.android.activity.alert;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LowStockItemSettingActivity extends BasicActivity {
    /**
     * Request codes that onActivityResult switches on; any other code, such as the 90 used for
     * item editors, falls to its default branch.
     */
    private final static int ACTIVITY_SCAN = 872;
    private final static int ACTIVITY_SELECT_CATEGORY = 873;

    /**
     * Page size, sent as "count" and used to turn pageNo into an offset; a page shorter than this
     * marks the end of the results.
     */
    private final static int ITEMS_PER_PAGE = 20;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView itemListView;
    private View loadingListViewFooter;
    private ItemListAdapter itemListAdapter;
    /**
     * The same list object is handed to the adapter, so every change here must be followed by
     * notifyDataSetChanged for the rows to update.
     */
    private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
    private EditText keywordEdit;
    private TextView categoryText;

    /**
     * The last submitted search text, copied from keywordEdit only in searchButtonPress; what is
     * typed has no effect until then.
     */
    private String keywords = "";
    /**
     * Null until loadData has built it; categoryPress does nothing while it is null.
     */
    private ArrayList<CategoryItem> categories = null;
    /**
     * "-1" is the id of the all-categories entry that loadData puts first in categories.
     */
    private String categoryId = "-1";
    /**
     * Zero-based page index; searchItems sends pageNo * ITEMS_PER_PAGE as the offset.
     */
    private int pageNo = 0;
    /**
     * Total number of matches reported by the server for the current search, used to decide
     * whether more pages exist.
     */
    private int itemCount = 0;
    /**
     * Set while a searchItems request is in flight, so scroll events cannot start a second page
     * fetch. Every callback of the current search clears it, even on failure.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Bumped whenever a new search starts; each searchItems call captures it, and a reply carrying
     * an older value is discarded.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_stock_item_setting);

        itemListView = (ListView) findViewById(R.id.lowStockItemSettingListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.lowStockItemSettingContentContainer), getLayoutInflater());
        keywordEdit = (EditText) findViewById(R.id.lowStockItemSettingKeywordEdit);
        categoryText= (TextView) findViewById(R.id.lowStockItemSettingCategoryText);

        // The adapter shows itemList in its low-stock-threshold layout, formatting values in the
        // shop's sale currency.
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_LOW_STOCK_THRESHOLD, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past itemList.size() belong to the loading footer, so taps on it
                // are ignored.
                if(position < itemList.size()) {
                    ItemItem item = (ItemItem)parent.getItemAtPosition(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", item);
                    // Items that have variations open the per-variation threshold screen; the rest
                    // open the single-item editor with the UPDATE_ITEM flag. Both use request code
                    // 90, which onActivityResult handles in its default branch.
                    if (item.getItemVariations().size() > 0) {  //该商品有SKU
                        Intent locationSettingIntent = new Intent(LowStockItemSettingActivity.this, ItemLowStockThresholdActivity.class);
                        locationSettingIntent.putExtras(bundle);
                        startActivityForResult(locationSettingIntent, 90);
                    } else {    //该商品没有SKU
                        Intent editItemIntent = new Intent(LowStockItemSettingActivity.this, EditItemLowStockThresholdActivity.class);
                        bundle.putInt("update", EditItemLowStockThresholdActivity.UPDATE_ITEM);
                        editItemIntent.putExtras(bundle);
                        startActivityForResult(editItemIntent, 90);
                    }
                }
            }
        });
        // loadData shows the indicator again straight away; searchItems hides it once results
        // arrive.
        loadingIndicatorHelper.hideLoadingIndicator();
        keywordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action behaves the same as pressing the search button.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_SCAN:     //扫描结果
                if (resultCode == RESULT_OK) {
                    // The field shows the scanned code behind a prefix, but keywords is left
                    // unchanged.
                    String scanResult = data.getStringExtra("scan_result");
                    keywordEdit.setText("[编号] " + scanResult);
                    // Same reset as searchButtonPress: a new generation, an empty list, no footer
                    // and zeroed paging state, so that no earlier reply or scroll event adds to
                    // the new results.
                    searchGeneration++;
                    itemList.clear();
                    itemListView.removeFooterView(loadingListViewFooter);
                    pageNo = 0;
                    itemCount = 0;
                    loadingMore = false;
                    hasMore = true;
                    itemListAdapter.notifyDataSetChanged();

                    loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
                    AppGlobal.dismissKeyboard(this, keywordEdit);
                    searchItemsBySKU(scanResult);
                }
                break;
            case ACTIVITY_SELECT_CATEGORY:  //选择分类
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    categories = (ArrayList<CategoryItem>) bundle.getSerializable("categoryItems");
                    // A null "categoryItem" means the user chose nothing, but the returned list
                    // may have changed. If the current id is still present, the method returns at
                    // once and leaves everything as it was. Otherwise it falls back to the "-1"
                    // all-categories id.
                    if (bundle.getSerializable("categoryItem") == null) {
                        // Keep the current category if it still exists, otherwise fall back to all categories
                        for (CategoryItem categoryItem : categories) {
                            if (categoryId.equals(categoryItem.getCategoryId())) {
                                return;
                            }
                        }
                        categoryId = "-1";
                        categoryText.setText("全部种类");
                    } else {
                        CategoryItem categoryItem = (CategoryItem) bundle.getSerializable("categoryItem");
                        // Only the filter and its label are updated; the new category takes effect
                        // at the next searchItems call, for example the next search press.
                        categoryId = categoryItem.getCategoryId();
                        categoryText.setText(categoryItem.getCategoryName());
                    }
                }
                break;
            default:
                // Results from the item editors: every row whose itemId matches the returned item
                // is replaced in place. set() does not change the list's size, so the for-each
                // loop keeps running.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ItemItem itemItem = (ItemItem) bundle.getSerializable("itemItem");
                    for (ItemItem item : itemList) {
                        if (itemItem.getItemId().equals(item.getItemId())) {
                            itemList.set(itemList.indexOf(item), itemItem);
                        }
                    }
                    itemListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared image cache before closing, the same as backButtonPress.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * Runs once from onCreate. The first page of items is requested only after the categories have
     * been parsed, so if this fails no items are loaded.
     */
    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        ServiceAdapter serviceAdapter = new ServiceAdapter("low_stock_item_setting/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result_code, JSONObject json) {
                if(result_code.equals("SUCCESS")) {
                    try {
                        JSONObject jsonObject = json.getJSONObject("return_data");
                        JSONArray categoryItems = jsonObject.getJSONArray("categories");
                        categories = new ArrayList<>();
                        // A synthetic entry with id "-1" is placed first so the picker can offer
                        // every category; categoryId starts at this id.
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.setCategoryId("-1");
                        categoryItem.setCategoryName("全部种类");
                        categoryItem.setParentCategoryId("0");
                        categoryItem.setPosition("0");
                        categories.add(categoryItem);
                        for (int i = 0; i < categoryItems.length(); i++) {
                            categoryItem = new CategoryItem(categoryItems.getJSONObject(i));
                            categories.add(categoryItem);
                        }
                        // Starts the first page with the default keywords "" and category "-1".
                        searchItems();
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        serviceAdapter.execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    public void categoryPress(View view) {
        // The picker receives the whole category list and hands back the choice and the list
        // through ACTIVITY_SELECT_CATEGORY.
        if (categories != null) {
            Intent intent = new Intent(LowStockItemSettingActivity.this, SelectItemCategoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categories);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    /**
     * Fetches every item matching a scanned code in a single reply, with no paging and no
     * generation check.
     */
    private void searchItemsBySKU(String scanResult) {
        ServiceAdapter serviceAdapter = new ServiceAdapter("low_stock_item_setting/search_items_by_sku", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result_code, JSONObject json) {
                if(result_code.equals("SUCCESS")) {
                    try {
                        JSONObject jsonObject = json.getJSONObject("return_data");
                        JSONArray itemItems = jsonObject.getJSONArray("items");
                        for (int i = 0; i < itemItems.length(); i++) {
                            ItemItem itemItem = new ItemItem(itemItems.getJSONObject(i));
                            itemList.add(itemItem);
                        }
                        // A code search is never paged, so the footer and the scroll listener are
                        // removed; scrolling will not call searchItems until a keyword search
                        // installs the listener again.
                        hasMore = false;
                        itemListView.removeFooterView(loadingListViewFooter);
                        itemListView.setOnScrollListener(null);

                        if (itemList.size() == 0) {
                            loadingIndicatorHelper.showLoadingIndicator("没有找到含有该编号的商品", false);
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
                // Cleared whether the request succeeded or failed, so a later keyword search is
                // not blocked.
                loadingMore = false;
            }
        });
        serviceAdapter.execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("sku", scanResult)
        );
    }

    /**
     * Requests one page at offset pageNo * ITEMS_PER_PAGE for the current keywords and categoryId,
     * and appends it to itemList. The loadingMore check makes a call that arrives while a request
     * is pending do nothing, so rapid scroll events cannot fetch the same page twice.
     */
    private void searchItems() {
        if(loadingMore == false) {
            loadingMore = true;
            final int generation = searchGeneration;
            ServiceAdapter serviceAdapter = new ServiceAdapter("low_stock_item_setting/search_items", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result_code, JSONObject json) {
                    // A reply to an earlier search is dropped.
                    if (generation != searchGeneration) {
                        return;
                    }
                    if(result_code.equals("SUCCESS")) {
                        try {
                            JSONObject jsonObject = json.getJSONObject("return_data");
                            itemCount = jsonObject.getInt("item_count");
                            JSONArray itemItems = jsonObject.getJSONArray("items");
                            for (int i = 0; i < itemItems.length(); i++) {
                                ItemItem itemItem = new ItemItem(itemItems.getJSONObject(i));
                                itemList.add(itemItem);
                            }
                            // Example: with itemCount 45, a page of 20 that brings the list to 40
                            // leaves hasMore true; the next page returns 5 items, so hasMore turns
                            // false and the footer is removed.
                            hasMore = (itemItems.length() >= ITEMS_PER_PAGE) && (itemList.size() < itemCount);
                            if(hasMore) {
                                // The footer check stops a second copy of the footer being added
                                // when several pages each set hasMore.
                                if(itemListView.getFooterViewsCount() == 0) {
                                    itemListView.addFooterView(loadingListViewFooter);
                                }
                            }else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }
                            if (itemCount > 0) {
                                // A new listener replaces the previous one after each page. It
                                // runs only when itemCount is above zero, so an empty result gets
                                // no paging.
                                itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }
                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // The last row, which may be the footer, is on screen and
                                        // no request is pending. pageNo is then taken from the
                                        // number of rows held. For example, 40 items give pageNo 2
                                        // and offset 40, which is fetched only if 40 is below
                                        // itemCount.
                                        if(firstVisibleItem + visibleItemCount == totalItemCount && loadingMore == false && hasMore == true) {
                                            pageNo = itemList.size() / ITEMS_PER_PAGE;
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }
                                });
                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // With no matches, the indicator shows a message: one for an empty
                                // search box, meaning the shop has no items, and one that quotes
                                // the typed keyword.
                                if (TextUtils.isEmpty(keywordEdit.getText())) {
                                    loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有\u201c" + keywordEdit.getText().toString() + "\u201d的商品", false);
                                }
                            }
                            itemListAdapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                    // Reached only by a reply from the current search, since stale replies return
                    // earlier.
                    loadingMore = false;
                }
            });

            serviceAdapter.execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("keywords", this.keywords),
                    new Pair<String, Object>("category_id", this.categoryId),
                    new Pair<String, Object>("offset", this.pageNo * ITEMS_PER_PAGE),
                    new Pair<String, Object>("count", ITEMS_PER_PAGE)
            );
        }
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }
    /**
     * Starts a fresh keyword search. Bumping searchGeneration and clearing the list before
     * searchItems makes any reply still in flight from the earlier search get dropped, so it
     * cannot add rows. Resetting loadingMore lets this request go out even if an earlier page is
     * still pending.
     */
    public void searchButtonPress(View view) {
        keywords = keywordEdit.getText().toString();
        searchGeneration++;
        itemList.clear();
        itemListView.removeFooterView(loadingListViewFooter);
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;
        itemListAdapter.notifyDataSetChanged();

        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
        AppGlobal.dismissKeyboard(this, keywordEdit);
        searchItems();
    }
    /**
     * The scanner's result returns through onActivityResult with ACTIVITY_SCAN and starts a code
     * search.
     */
    public void scanButtonPress(View view) {
        startActivityForResult(new Intent(this, ScannerActivity.class), ACTIVITY_SCAN);
    }
}
