/*
 * Lets the user search the shop's items and pick one to edit. loadData fetches the category list
 * first and then calls searchItems, which fetches items 20 at a time using the current keyword and
 * category. searchButtonPress and a scan result each reset the shared paging state (itemList,
 * pageNo, itemCount, loadingMore, hasMore) before starting a new query; a scan runs a single
 * unpaged SKU lookup instead. After a page with results arrives, a scroll listener requests the
 * next page when the list reaches its end. Tapping an item opens an editor, and when that editor
 * returns OK, its item is passed back as this activity's own result and the activity finishes.
 */
package com.cyvefen.android.activity.marketing;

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

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.item.EditItemOnSaleActivity;
import com.cyvefen.android.activity.item.ItemOnSaleActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnSaleItemSelectItemActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * which screen returned.
     */
    private static final int ACTIVITY_SCAN = 872;
    private static final int ACTIVITY_SELECT_CATEGORY = 873;
    private static final int ACTIVITY_EDIT_ON_SALE_ITEM = 876;
    /**
     * Page size: sent as the request count, multiplied by pageNo to get the offset, and compared
     * with the returned page length to detect the last page.
     */
    private static final int ITEMS_PER_PAGE = 20;

    private TextView categoryText;
    private ListView itemListView;
    private View loadingListViewFooter;
    private EditText keywordEdit;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ItemListAdapter itemListAdapter;

    /**
     * The adapter is given this same list instance, so it is only cleared and appended in place,
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
    /**
     * Null until loadData succeeds, and categoryPress does nothing while it is null; once loaded,
     * index 0 holds the synthetic all-categories entry with id "-1".
     */
    private ArrayList<CategoryItem> categories = null;
    /**
     * Copied from the edit box only in searchButtonPress, so text typed without pressing search
     * does not affect later pages of the current query.
     */
    private String keywords = "";
    /**
     * "-1" selects all categories and matches the id of the synthetic first entry built in
     * loadData.
     */
    private String categoryId = "-1";
    /**
     * Zero-based page index; the request offset is pageNo * ITEMS_PER_PAGE, so page 2 starts at
     * offset 40.
     */
    private int pageNo = 0;
    /**
     * Total number of matches reported by the server for the current query; 0 before the first
     * response.
     */
    private int itemCount = 0;
    /**
     * Set while a searchItems request is pending so that repeated scroll events cannot start
     * overlapping requests for the same page.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_sale_item_select_item);

        categoryText = (TextView)findViewById(R.id.onSaleItemSelectItemCategoryText);
        itemListView = (ListView)findViewById(R.id.onSaleItemSelectItemListView);
        // Inflated once and reused; searchItems adds it to the list or removes it as hasMore
        // changes.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.onSaleItemSelectItemContentContainer), getLayoutInflater());
        keywordEdit = (EditText)findViewById(R.id.onSaleItemSelectItemKeywordEdit);

        // The currency is read from the current shop once, when the adapter is created.
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_DEFAULT, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the loading footer is shown it occupies position itemList.size(), so this
                // check ignores taps on the footer.
                if (position < itemList.size()) {
                    ItemItem itemItem = (ItemItem)parent.getItemAtPosition(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);

                    // Items with variations open ItemOnSaleActivity; items without variations open
                    // EditItemOnSaleActivity directly with the UPDATE_ITEM flag. Both use the same
                    // request code, so an OK result from either one ends this screen.
                    if (itemItem.getItemVariations().size() > 0) {
                        Intent activityIntent = new Intent(OnSaleItemSelectItemActivity.this, ItemOnSaleActivity.class);
                        activityIntent.putExtras(bundle);
                        startActivityForResult(activityIntent, ACTIVITY_EDIT_ON_SALE_ITEM);
                    } else {
                        bundle.putInt("update", EditItemOnSaleActivity.UPDATE_ITEM);
                        Intent activityIntent = new Intent(OnSaleItemSelectItemActivity.this, EditItemOnSaleActivity.class);
                        activityIntent.putExtras(bundle);
                        startActivityForResult(activityIntent, ACTIVITY_EDIT_ON_SALE_ITEM);
                    }
                }
            }
        });
        // Starts hidden; loadData shows it again straight away.
        loadingIndicatorHelper.hideLoadingIndicator();

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action behaves like the search button; searchButtonPress
                // does not read its View argument, so null is passed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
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
            case ACTIVITY_SCAN:
                if (resultCode == RESULT_OK) {
                    // The prefixed text only tells the user what was searched; the keywords field
                    // is not changed, and the raw SKU goes to searchItemsBySKU.
                    String sku = data.getStringExtra("scan_result");
                    keywordEdit.setText("[编号] " + sku);

                    // Performs the same reset as searchButtonPress, so results from the previous
                    // query and its paging state do not carry over.
                    itemList.clear();
                    itemListView.removeFooterView(loadingListViewFooter);
                    pageNo = 0;
                    itemCount = 0;
                    loadingMore = false;
                    hasMore = true;
                    itemListAdapter.notifyDataSetChanged();
                    loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
                    AppGlobal.dismissKeyboard(this, keywordEdit);

                    searchItemsBySKU(sku);
                }
                break;

            case ACTIVITY_SELECT_CATEGORY:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();

                    // categories is replaced by the list the picker returns, and that list is
                    // passed to the picker again the next time it opens.
                    categories = (ArrayList<CategoryItem>)extras.getSerializable("categoryItems");
                    // When the picker returns a chosen category, it becomes the filter; the new
                    // categoryId takes effect on the next searchItems call.
                    if (extras.getSerializable("categoryItem") != null) {
                        CategoryItem category = (CategoryItem) extras.getSerializable("categoryItem");
                        categoryId = category.getCategoryId();
                        categoryText.setText(category.getCategoryName());
                    } else {
                        // Keep the current selection if it still exists, otherwise fall back to all categories
                        for (CategoryItem category : categories) {
                            if (categoryId.equals(category.getCategoryId())) {
                                // Returning here leaves onActivityResult early with the current
                                // selection unchanged; nothing runs after the switch, so no later
                                // step is skipped.
                                return;
                            }
                        }

                        categoryId = "-1";
                        categoryText.setText("全部种类");
                    }
                }
                break;

            case ACTIVITY_EDIT_ON_SALE_ITEM:
                // Forwards the edited itemItem from the editor to whichever screen started this
                // one, then closes this activity.
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", extras.getSerializable("itemItem"));
                    Intent activityData = new Intent();
                    activityData.putExtras(bundle);
                    setResult(RESULT_OK, activityData);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the image cache before leaving, as backButtonPress also does.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    private void loadData() {
        // The indicator stays visible until the searchItems callback hides it or replaces it with
        // a message.
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        ServiceAdapter adapter = new ServiceAdapter("on_sale_item_select_item/load", true, new ServiceAdapter.Listener() {
            public void onComplete(String status, JSONObject result) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = result.getJSONObject("return_data");
                        JSONArray categoryArray = returnData.getJSONArray("categories");

                        // Rebuilt from scratch on each load, with the synthetic "-1" entry first,
                        // followed by the server's categories in the order they were returned.
                        categories = new ArrayList<>();

                        CategoryItem allCategory = new CategoryItem();
                        allCategory.setCategoryId("-1");
                        allCategory.setCategoryName("全部种类");
                        allCategory.setParentCategoryId("0");
                        allCategory.setPosition("0");
                        categories.add(allCategory);

                        for (int i = 0; i < categoryArray.length(); ++i) {
                            CategoryItem category = new CategoryItem(categoryArray.getJSONObject(i));
                            categories.add(category);
                        }

                        // The item search starts only after the categories have loaded; if parsing
                        // fails, the toast is shown and no search is made.
                        searchItems();
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        adapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void searchItemsBySKU(String sku) {
        ServiceAdapter adapter = new ServiceAdapter("on_sale_item_select_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
            public void onComplete(String status, JSONObject result) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = result.getJSONObject("return_data");
                        JSONArray itemArray = returnData.getJSONArray("items");

                        for (int i = 0; i < itemArray.length(); ++i) {
                            ItemItem item = new ItemItem(itemArray.getJSONObject(i));
                            itemList.add(item);
                        }

                        // The SKU lookup returns all of its results in one response, so paging is
                        // switched off: the footer is removed and the scroll listener is cleared,
                        // which stops scrolling from calling searchItems.
                        hasMore = false;
                        itemListView.removeFooterView(loadingListViewFooter);
                        itemListView.setOnScrollListener(null);

                        // itemList was cleared before the lookup, so an empty list here means the
                        // SKU matched no items.
                        if (itemList.size() == 0) {
                            loadingIndicatorHelper.showLoadingIndicator("没有找到含有该编号的商品", false);
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }

                // Cleared whatever the outcome, so a later searchItems call is not blocked.
                loadingMore = false;
            }
        });
        adapter.execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("sku", sku)
        );
    }

    private void searchItems() {
        // A call made while a request is pending does nothing; searchButtonPress clears this flag
        // first so that a new search can always start.
        if (!loadingMore) {
            loadingMore = true;

            ServiceAdapter adapter = new ServiceAdapter("on_sale_item_select_item/search_items", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = result.getJSONObject("return_data");
                            // Overwritten on every page, so it always reflects the server's latest
                            // total.
                            itemCount = returnData.getInt("item_count");
                            JSONArray itemArray = returnData.getJSONArray("items");

                            for (int i = 0; i < itemArray.length(); i++) {
                                ItemItem item = new ItemItem(itemArray.getJSONObject(i));
                                itemList.add(item);
                            }

                            // More pages exist only if this page was full and the list is still
                            // short of the total. For example, with item_count 45: page 0 returns
                            // 20 items (20 < 45, more), page 1 brings the list to 40 (more), and
                            // page 2 returns 5 items, which is fewer than 20, so hasMore becomes
                            // false.
                            hasMore = itemArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;

                            if (hasMore) {
                                // Adding the footer only when none is present stops it from being
                                // added twice on successive pages.
                                if (itemListView.getFooterViewsCount() == 0) {
                                    itemListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }

                            // A new listener replaces the previous one after each response whose
                            // total is above zero.
                            if (itemCount > 0) {
                                // Load the next page once the list is scrolled to the end
                                itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Fires when the last visible row is the last row;
                                        // totalItemCount includes the footer when it is shown.
                                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                            if (!loadingMore && hasMore) {
                                                // pageNo is advanced before the range check. For
                                                // example, with itemCount 45 and pageNo 0, pageNo
                                                // becomes 1, 20 < 45, and the next request uses
                                                // offset 20.
                                                ++pageNo;
                                                if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                    searchItems();
                                                }
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // The empty-state message depends on the edit box's current text
                                // rather than on keywords: with no text, the message differs
                                // between all categories and a specific category; with text, the
                                // message quotes that text.
                                if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                    if (categoryId.equals("-1")) {
                                        loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
                                    } else {
                                        loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
                                    }
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" +  keywordEdit.getText().toString() + "”的商品", false);
                                }
                            }
                            itemListAdapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // Released only when the response arrives, so scroll events during a request
                    // do not advance pageNo.
                    loadingMore = false;
                }
            });
            // Each request sends the shop, the keyword snapshot, the category filter, and the
            // paging window (offset = pageNo * 20, count = 20).
            adapter.execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("keywords", keywords),
                    new Pair("category_id", categoryId),
                    new Pair("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair("count", ITEMS_PER_PAGE)
            );
        }
    }

    public void categoryPress(View v) {
        // The picker opens only after loadData has filled the category list.
        if (categories != null) {
            Intent activityIntent = new Intent(this, SelectItemCategoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categories);
            activityIntent.putExtras(bundle);
            startActivityForResult(activityIntent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    public void backButtonPress(View v) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void searchButtonPress(View v) {
        // Takes a snapshot of the search text; every later page of this query uses this value even
        // if the edit box changes.
        keywords = keywordEdit.getText().toString();
        itemList.clear();
        itemListView.removeFooterView(loadingListViewFooter);
        pageNo = 0;
        itemCount = 0;
        // Reset so that this search can start even while an earlier page request is still pending.
        loadingMore = false;
        hasMore = true;
        itemListAdapter.notifyDataSetChanged();
        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
        AppGlobal.dismissKeyboard(this, keywordEdit);

        searchItems();
    }

    public void scanButtonPress(View v) {
        // The scanner's result returns to onActivityResult under ACTIVITY_SCAN, which reads the
        // "scan_result" extra.
        Intent activityIntent = new Intent(this, ScannerActivity.class);
        startActivityForResult(activityIntent, ACTIVITY_SCAN);
    }
}
