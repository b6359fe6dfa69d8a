/*
 * Shows a point-of-sale item list that loads the shop's categories first and then pages through
 * item search results 20 at a time, loading the next page as the list is scrolled to its end. A
 * keyword search, a barcode scan or a category pick changes what is searched; the first two clear
 * the list and start over. The shared fields keywords, categoryId, pageNo, itemCount, loadingMore,
 * hasMore and searchGeneration carry the search state between the buttons, the scroll listener and
 * the asynchronous ServiceAdapter callbacks. Tapping an item opens a variation or details screen,
 * and the item it returns replaces the matching entry in the list.
 */
package com.cyvefen.android.activity.pos;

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
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosItemActivity extends AppCompatActivity {
    /**
     * Request codes let onActivityResult tell apart the edit, scan and category screens it
     * launched.
     */
    private static final int ACTIVITY_EDIT_ITEM = 871;
    private static final int ACTIVITY_SCAN = 872;
    private static final int ACTIVITY_SELECT_CATEGORY = 873;

    // UI
    private TextView categoryText;
    private EditText keywordEdit;
    private ListView itemListView;

    // Content
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private View loadingListViewFooter;
    /**
     * Backs itemListAdapter directly, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<ItemItem> itemList = new ArrayList<>();
    private ItemListAdapter itemListAdapter;
    /**
     * Stays null until loadData succeeds, which keeps categoryPress from opening the picker before
     * any categories exist.
     */
    private ArrayList<CategoryItem> categories = null;

    // Search
    private String keywords = "";
    /**
     * "-1" is the category id that loadData gives its synthetic all-categories entry, and the
     * empty-result message in searchItems checks for it.
     */
    private String categoryId = "-1";
    /**
     * Zero-based page index; the request offset is pageNo * ITEMS_PER_PAGE, so page 2 asks for
     * items from offset 40.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    private static final int ITEMS_PER_PAGE = 20;
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Incremented by each new search so that a searchItems response from an earlier search can
     * recognise itself as stale and be dropped.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_item);

        categoryText = (TextView) findViewById(R.id.posItemCategoryText);
        itemListView = (ListView) findViewById(R.id.posItemListView);

        // The footer is added only while more pages are expected, and it counts as an extra row in
        // the list.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.posItemContentContainer), getLayoutInflater());

        keywordEdit = (EditText) findViewById(R.id.posItemKeywordEdit);
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_INTERNAL_POS_VIEW, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row sits at position itemList.size(), so this check ignores taps on
                // it.
                if (position < itemList.size()) {
                    ItemItem item = (ItemItem) parent.getItemAtPosition(position);
                    // Items with variations go to the variation screen and others to the details
                    // screen; both return under ACTIVITY_EDIT_ITEM.
                    if (item.getItemVariations().size() > 0) {
                        // Show item variations
                        Intent intent = new Intent(PosItemActivity.this, PosItemVariationActivity.class);
                        Bundle b = new Bundle();
                        b.putSerializable("itemItem", item);
                        intent.putExtras(b);
                        startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                    } else {
                        // Show item details
                        Intent intent = new Intent(PosItemActivity.this, PosItemDetailsActivity.class);
                        Bundle b = new Bundle();
                        b.putSerializable("itemItem", item);
                        intent.putExtras(b);
                        startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                    }
                }
            }
        });

        // Starts with the indicator hidden; loadData shows it again right away.
        loadingIndicatorHelper.hideLoadingIndicator();

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Treats the keyboard's search action the same as the search button.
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
            case ACTIVITY_EDIT_ITEM:
                if (resultCode == RESULT_OK) {
                    ItemItem modifiedItem;
                    Bundle bundle = data.getExtras();
                    modifiedItem = (ItemItem) bundle.getSerializable("itemItem");
                    // Update original items
                    for (ItemItem item : itemList) {
                        if (modifiedItem.getItemId().equals(item.getItemId())) {
                            itemList.set(itemList.indexOf(item), modifiedItem);
                        }
                    }
                    itemListAdapter.notifyDataSetChanged();
                }
                break;

            case ACTIVITY_SCAN:
                if (resultCode == RESULT_OK) {
                    String sku = data.getStringExtra("scan_result");
                    // Only the text field shows the scanned code; the keywords field is left
                    // unchanged, so a later search button press reads the prefixed text as its
                    // keywords.
                    keywordEdit.setText("[编号] " + sku);

                    // Resets the same paging state as searchButtonPress. Bumping the generation
                    // also makes any searchItems response still in flight discard itself.
                    searchGeneration++;
                    itemList.clear();
                    itemListAdapter.notifyDataSetChanged();

                    itemListView.removeFooterView(loadingListViewFooter);

                    pageNo = 0;
                    itemCount = 0;
                    loadingMore = false;
                    hasMore = true;

                    loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
                    AppGlobal.dismissKeyboard(this, keywordEdit);
                    searchItemsBySKU(sku);
                }
                break;

            case ACTIVITY_SELECT_CATEGORY:
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    // The picker returns the whole category list, which replaces the one kept
                    // here.
                    categories = (ArrayList<CategoryItem>) b.getSerializable("categoryItems");
                    if (b.getSerializable("categoryItem") != null) {
                        CategoryItem currentCategory = (CategoryItem) b.getSerializable("categoryItem");
                        categoryId = currentCategory.getCategoryId();
                        categoryText.setText(currentCategory.getCategoryName());
                    } else { // All categories
                        // Need to check if original category still available
                        boolean found = false;
                        for (CategoryItem item : categories) {
                            if (categoryId.equals(item.getCategoryId())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            categoryId = "-1";
                            categoryText.setText("全部种类");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared image cache before leaving, as backButtonPress also does.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    // Methods
    private void loadData() {
        // Two requests run in sequence: categories load first, and the first page of items is
        // requested only after they parse.
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        ServiceAdapter sa = new ServiceAdapter("pos_item/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject jsonObject) {
                if (status.equals("SUCCESS")) {
                    // Load categories
                    try {
                        JSONArray categoryArray = jsonObject.getJSONObject("return_data").getJSONArray("categories");
                        categories = new ArrayList<>();
                        // Puts a synthetic "-1" all-categories entry ahead of the server's
                        // categories, so the picker always offers a way back to no filter.
                        CategoryItem item = new CategoryItem();
                        item.setCategoryId("-1");
                        item.setCategoryName("全部种类");
                        item.setParentCategoryId("0");
                        item.setPosition("0");
                        categories.add(item);
                        for (int i = 0; i < categoryArray.length(); i++) {
                            item = new CategoryItem(categoryArray.getJSONObject(i));
                            categories.add(item);
                        }
                        // Load items
                        searchItems();
                    } catch (Exception e) {
                        // A parse failure here also skips searchItems, leaving the list empty and
                        // categories possibly partly built.
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        sa.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Returns all matching items in a single response, so paging is switched off instead of
     * tracked.
     */
    private void searchItemsBySKU(String sku) {
        ServiceAdapter sa = new ServiceAdapter("pos_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject jsonObject) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONArray itemArray = jsonObject.getJSONObject("return_data").getJSONArray("items");
                        for (int i = 0; i < itemArray.length(); i++) {
                            ItemItem item = new ItemItem(itemArray.getJSONObject(i));
                            itemList.add(item);
                        }
                        // Disable load more
                        hasMore = false;
                        itemListView.removeFooterView(loadingListViewFooter);
                        itemListView.setOnScrollListener(null);

                        if (itemList.size() == 0)
                            loadingIndicatorHelper.showLoadingIndicator("没有找到含有该编号的商品", false);
                        else
                            loadingIndicatorHelper.hideLoadingIndicator();

                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
                // Runs on success and failure alike. This callback does not check
                // searchGeneration.
                loadingMore = false;
            }
        });
        sa.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("sku", sku));
    }

    private void searchItems() {
        // Keeps at most one page request per search in flight; a new search clears the flag before
        // calling here.
        if (loadingMore)
            return;

        loadingMore = true;
        // Captures the generation at request time for comparison when the response arrives.
        final int generation = searchGeneration;
        ServiceAdapter sa = new ServiceAdapter("pos_item/search_items", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject jsonObject) {
                // A stale response returns before touching the list or loadingMore, since the
                // newer search owns both.
                if (generation != searchGeneration)
                    return;
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject dataField = jsonObject.getJSONObject("return_data");
                        // item_count is the server's total for the whole search, not just this
                        // page.
                        itemCount = dataField.getInt("item_count");
                        JSONArray itemArray = dataField.getJSONArray("items");
                        for (int i = 0; i < itemArray.length(); i++) {
                            ItemItem item = new ItemItem(itemArray.getJSONObject(i));
                            itemList.add(item);
                        }
                        // More pages are expected only if this page came back full and the list
                        // still holds fewer than the total. Example: 45 items total; page 1 brings
                        // the list to 40, and 20 >= 20 and 40 < 45 give true; page 2 returns 5, so
                        // it becomes false and the footer is removed.
                        hasMore = (itemArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount);
                        if (hasMore) {
                            // Checking the footer count prevents adding the same footer twice
                            // across pages.
                            if (itemListView.getFooterViewsCount() == 0)
                                itemListView.addFooterView(loadingListViewFooter);
                        } else {
                            itemListView.removeFooterView(loadingListViewFooter);
                        }
                        if (itemCount > 0) {
                            // A fresh listener replaces the previous one on each successful page
                            // that has any results.
                            itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    // Fires when the last visible row is the last row, footer
                                    // included, so the user has reached the end.
                                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                        if (!loadingMore && hasMore) {
                                            // pageNo is advanced before the bounds check. With 45
                                            // items, pageNo 2 gives offset 40 < 45 and a request
                                            // is made; pageNo 3 gives 60 and none is made.
                                            pageNo++;
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }
                                }
                            });
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            // The empty message depends on whether there were keywords and whether
                            // a category filter was set.
                            if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                if (categoryId.equals("-1"))
                                    loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
                                else
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
                            } else {
                                loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
                            }
                        }
                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // A parse failure keeps pageNo as it is, unlike a failed status.
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    // Steps back a page after a failed request so that the next scroll to the end
                    // asks for the same offset again.
                    if (pageNo > 0)
                        pageNo--;
                }
                // Cleared only for the current generation, which allows the next page or search to
                // start.
                loadingMore = false;
            }
        });
        // The keywords and categoryId values are read when the request is made, so later edits
        // affect only later requests.
        sa.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("keywords", keywords),
                new Pair<>("category_id", categoryId),
                new Pair<>("offset", pageNo * ITEMS_PER_PAGE),
                new Pair<>("count", ITEMS_PER_PAGE));
    }

    // Events
    public void categoryPress(View view) {
        if (categories == null)
            return;

        Intent intent = new Intent(this, SelectItemCategoryActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("categoryItems", categories);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void searchButtonPress(View view) {
        // Keywords are read from the field only here, so typing alone starts no search.
        keywords = keywordEdit.getText().toString();
        searchGeneration++;
        itemList.clear();
        // Removing the footer before the new first page avoids a stale loading row; searchItems
        // adds it back if more pages follow.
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
     * The scanner returns its result under scan_result, which onActivityResult reads.
     */
    public void scanButtonPress(View view) {
        Intent i = new Intent(this, ScannerActivity.class);
        startActivityForResult(i, ACTIVITY_SCAN);
    }
}
