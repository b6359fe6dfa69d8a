/*
 * Searches one supplier's items with keyword and category filters, loading results a page at a
 * time as the user scrolls. loadData fetches the supplier and category lists, selects the first
 * supplier and starts the first search. searchButtonPress resets all paging state, bumps
 * searchGeneration and calls searchItems. searchItems appends each page to itemList and installs a
 * scroll listener that asks for the next page near the bottom. Callbacks from a search that has
 * since been replaced are ignored through the generation counter, and the loadingMore flag keeps
 * only one request in flight.
 */
package com.cyvefen.android.activity.supplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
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
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.activity.item.ItemDetailsActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.SupplierItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupplierItemActivity extends AppCompatActivity {

    /**
     * MENU_SUPPLIER is the value stored in showingMenu while the supplier context menu is open;
     * the two ACTIVITY_ codes are request codes matched in onActivityResult.
     */
    private static final int MENU_SUPPLIER = 978;
    /**
     * Page size sent as count; it is also used to compute the offset and to decide whether more
     * pages exist.
     */
    private static final int ITEMS_PER_PAGE = 20;
    private static final int ACTIVITY_EDIT_ITEM = 871;
    private static final int ACTIVITY_SELECT_CATEGORY = 873;

    private TextView supplierText;
    private TextView categoryText;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ItemListAdapter itemListAdapter;
    private EditText keywordEdit;
    private ListView itemListView;
    private View loadingListViewFooter;
    private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
    /**
     * Both stay null until loadData succeeds; supplierPress and categoryPress do nothing while
     * they are null.
     */
    private ArrayList<SupplierItem> suppliers = null;
    private ArrayList<CategoryItem> categories = null;
    /**
     * "-1" is the unfiltered value; for categories it matches the synthetic all-categories entry
     * built in loadData.
     */
    private String supplierId = "-1";
    private String keywords = "";
    private String categoryId = "-1";
    /**
     * Zero-based page index; the request offset is pageNo * ITEMS_PER_PAGE, e.g. page 2 asks for
     * offset 40.
     */
    private int pageNo = 0;
    /**
     * Total match count reported by the server for the current search, used to stop paging.
     */
    private int itemCount = 0;
    /**
     * Set while a search request is in flight, so scroll events do not start a second request. The
     * callback of the current search clears it on every path.
     */
    private boolean loadingMore = false;
    /**
     * Incremented on every new search; each searchItems call captures the value so a late response
     * from an older search can recognise itself and be dropped.
     */
    private int searchGeneration = 0;
    /**
     * True while the last page was full and fewer items are loaded than itemCount; it gates both
     * the footer and further scroll-triggered loads.
     */
    private boolean hasMore = true;
    /**
     * Tells onCreateContextMenu which menu to build; set just before openContextMenu in
     * supplierPress.
     */
    private int showingMenu = 0;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_supplier_item);

        supplierText = (TextView) findViewById(R.id.supplierItemSupplierText);
        keywordEdit = (EditText) findViewById(R.id.supplierItemKeywordEdit);
        categoryText = (TextView) findViewById(R.id.supplierItemCategoryText);
        itemListView = (ListView) findViewById(R.id.supplierItemListView);

        // Inflated once and reused, so the same instance can be added and removed as the footer
        // across pages and searches.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.supplierItemContentContainer), getLayoutInflater());

        // The adapter renders itemList directly; searchItems and onActivityResult mutate that list
        // and then call notifyDataSetChanged.
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_DEFAULT,
                AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The loading footer counts as a list position, so clicks past the data rows are
                // ignored.
                if (position < itemList.size()) {

                    ItemItem itemItem = (ItemItem) l.getItemAtPosition(position);

                    Intent intent = new Intent(SupplierItemActivity.this, ItemDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                }
            }
        });

        // The spinner stays hidden until searchButtonPress shows it.
        loadingIndicatorHelper.hideLoadingIndicator();

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's search action runs the same reset-and-search path as the search
                // button.
                if (i == EditorInfo.IME_ACTION_SEARCH) {

                    searchButtonPress(null);

                    return true;
                }

                return false;
            }
        });

        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        // Each supplier's business name becomes a menu entry; all entries share the view id, so
        // the choice is later told apart only by title.
        if (showingMenu == MENU_SUPPLIER) {

            for (SupplierItem supplierItem : suppliers) {
                contextMenu.add(0, view.getId(), 0, supplierItem.getBusinessName());
            }

            // Titles are compared with this literal in onContextItemSelected to recognise the
            // cancel entry.
            contextMenu.add(0, view.getId(), 0, "取消");
        }
    }

    public boolean onContextItemSelected(MenuItem item) {

        super.onContextItemSelected(item);

        // Matches the chosen title against business names; with duplicate names, the first
        // supplier in the list wins.
        if (!item.getTitle().equals("取消")) {

            if (showingMenu == MENU_SUPPLIER) {

                for (SupplierItem supplierItem : suppliers) {
                    if (item.getTitle().equals(supplierItem.getBusinessName())) {

                        supplierId = supplierItem.getSupplierId();
                        supplierText.setText(supplierItem.getBusinessName());

                        // Changing supplier restarts the search from page 0 with the new
                        // supplierId.
                        searchButtonPress(null);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case ACTIVITY_EDIT_ITEM:

                Bundle extras = intent.getExtras();
                ItemItem itemItem = (ItemItem) extras.getSerializable("itemItem");

                for (ItemItem item : itemList) {

                    // Matched by item id because the returned item is a deserialized copy; after
                    // an update the loop keeps going, but after a delete it must break to avoid
                    // ConcurrentModificationException.
                    if (itemItem.getItemId().equals(item.getItemId())) {

                        if (extras.getString("action").equals("update")) {

                            itemList.set(itemList.indexOf(item), itemItem);
                        }
                        else if (extras.getString("action").equals("delete")) {

                            itemList.remove(item);
                            break;
                        }
                    }
                }

                // Runs even when no item matched, which only redraws the rows unchanged.
                itemListAdapter.notifyDataSetChanged();

                break;

            case ACTIVITY_SELECT_CATEGORY:

                if (resultCode == Activity.RESULT_OK) {

                    extras = intent.getExtras();
                    // The category screen returns the full list, which replaces the cached one so
                    // later openings reflect its changes.
                    categories = (ArrayList<CategoryItem>) extras.getSerializable("categoryItems");
                    // A null selected item means no category was picked, so the current filter is
                    // checked against the new list.
                    if (extras.getSerializable("categoryItem") == null) {

                        // keep the current category if it still exists, otherwise fall back to all categories
                        for (CategoryItem item : categories) {

                            if (categoryId.equals(item.getCategoryId())) {
                                // Returns from onActivityResult entirely, leaving categoryId and
                                // its label unchanged because the category still exists.
                                return;
                            }
                        }

                        // The old category is gone from the list, so the filter falls back to the
                        // unfiltered value and its label.
                        categoryId = "-1";
                        categoryText.setText("全部种类");
                    }
                    else {

                        CategoryItem category = (CategoryItem) extras.getSerializable("categoryItem");
                        categoryId = category.getCategoryId();
                        categoryText.setText(category.getCategoryName());
                    }
                }

                break;
        }
    }

    /**
     * Clears the shared image cache before leaving, the same as the on-screen back button does.
     */
    public void onBackPressed() {

        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * Requests the shop's suppliers and categories in one call; on success the first supplier is
     * selected and a search starts, and categories gets an all-categories entry at the front.
     */
    private void loadData() {

        ServiceAdapter serviceAdapter = new ServiceAdapter("supplier_item/load", true,
                new ServiceAdapter.Listener() {
                    public void onComplete(String status, JSONObject response) {

                        if (status.equals("SUCCESS")) {

                            try {

                                JSONObject jsonObject = response.getJSONObject("return_data");

                                JSONArray supplierArray = jsonObject.getJSONArray("suppliers");
                                ArrayList<SupplierItem> supplierList = new ArrayList<SupplierItem>();
                                // With no suppliers, suppliers stays null, so the supplier menu
                                // never opens and no search runs; only a message is shown in the
                                // supplier field.
                                if (supplierArray.length() > 0) {

                                    for (int i = 0; i < supplierArray.length(); i++) {

                                        SupplierItem supplierItem = new SupplierItem(supplierArray.getJSONObject(i));
                                        supplierList.add(supplierItem);
                                    }

                                    suppliers = supplierList;
                                    // The first supplier returned becomes the default filter for
                                    // the first search.
                                    supplierId = suppliers.get(0).getSupplierId();
                                    supplierText.setText(suppliers.get(0).getBusinessName());

                                    // Starts the search before categories is filled, which works
                                    // because categoryId still holds the unfiltered "-1".
                                    searchButtonPress(null);
                                }
                                else {
                                    supplierText.setText("供应商加载失败，请返回重试。");
                                }

                                JSONArray categoryArray = jsonObject.getJSONArray("categories");
                                categories = new ArrayList<CategoryItem>();
                                // Synthetic first entry whose id "-1" equals the unfiltered
                                // categoryId, so choosing it in the category screen clears the
                                // filter.
                                CategoryItem anyCategory = new CategoryItem();
                                anyCategory.setCategoryId("-1");
                                anyCategory.setCategoryName("全部种类");
                                anyCategory.setParentCategoryId("0");
                                anyCategory.setPosition("0");
                                categories.add(anyCategory);
                                for (int i = 0; i < categoryArray.length(); i++) {

                                    CategoryItem object = new CategoryItem(categoryArray.getJSONObject(i));
                                    categories.add(object);
                                }
                            }
                            catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void searchItems() {

        // Drops the call while a request is in flight; searchButtonPress clears the flag first so
        // a new search is never blocked by an old one.
        if (!loadingMore) {

            loadingMore = true;
            // Captured now so the callback can tell whether searchButtonPress started a newer
            // search in the meantime.
            final int generation = searchGeneration;

            ServiceAdapter serviceAdapter = new ServiceAdapter("supplier_item/search_items", true,
                    new ServiceAdapter.Listener() {
                        public void onComplete(String status, JSONObject response) {

                            // A stale response returns without touching itemList or loadingMore;
                            // the newer search has already reset both.
                            if (generation != searchGeneration) {
                                return;
                            }

                            if (status.equals("SUCCESS")) {

                                try {

                                    JSONObject jsonObject = response.getJSONObject("return_data");
                                    // Total matches for the whole search, not just this page.
                                    itemCount = jsonObject.getInt("item_count");

                                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        ItemItem itemItem = new ItemItem(jsonArray.getJSONObject(i));
                                        itemList.add(itemItem);
                                    }

                                    // Example with itemCount 45: pages of 20 and 20 leave hasMore
                                    // true (40 < 45), while the last page of 5 is short, so
                                    // hasMore turns false and the footer is removed.
                                    hasMore = (jsonArray.length() >= ITEMS_PER_PAGE) &&
                                            itemList.size() < itemCount;
                                    if (hasMore) {
                                        // Checked so the footer is added only once while pages
                                        // keep coming.
                                        if (itemListView.getFooterViewsCount() == 0) {
                                            itemListView.addFooterView(loadingListViewFooter);
                                        }
                                    }
                                    else {
                                        itemListView.removeFooterView(loadingListViewFooter);
                                    }
                                    if (itemCount > 0) {

                                        // Installed again after each successful page, replacing
                                        // the previous listener; it only runs with at least one
                                        // match.
                                        itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                            public void onScrollStateChanged(AbsListView absListView, int i) {

                                            }

                                            public void onScroll(AbsListView absListView, int first, int visibleCount, int totalCount) {

                                                // True when the last visible row is the last row,
                                                // which includes the loading footer while it is
                                                // attached.
                                                if ((first + visibleCount) == totalCount) {
                                                    // pageNo is advanced before the offset check, so the
                                                    // next request uses offset pageNo * 20, e.g. page 1
                                                    // requests offset 20.
                                                    if (!loadingMore && hasMore) {
                                                        pageNo++;
                                                        if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                            searchItems();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                        loadingIndicatorHelper.hideLoadingIndicator();
                                    }
                                    else {
                                        // Empty-state message depends on the filters: no keyword
                                        // and all categories, no keyword with a category, or a
                                        // message that includes the keyword.
                                        if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                            if (categoryId.equals("-1")) {
                                                loadingIndicatorHelper.showLoadingIndicator("此供应商没有任何商品", false);
                                            }
                                            else {
                                                loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
                                            }
                                        }
                                        else {
                                            loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() +
                                                    "”的商品", false);
                                        }
                                    }
                                    itemListAdapter.notifyDataSetChanged();
                                }
                                catch (Exception e) {
                                    // Rolls back the page advanced by the scroll listener so the
                                    // next scroll retries the same offset; page 0 is never
                                    // lowered.
                                    if (pageNo > 0) pageNo--;
                                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (pageNo > 0) pageNo--;
                                Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                            }

                            // Cleared on every non-stale path, success or failure, so scrolling
                            // can start the next request.
                            loadingMore = false;
                        }
                    });
            // The offset is read when the request is built, so it reflects any pageNo increment
            // the scroll listener made just before calling.
            serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("keywords", keywords),
                    new Pair("supplier_id", supplierId),
                    new Pair("category_id", categoryId),
                    new Pair("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair("count", ITEMS_PER_PAGE));
        }
    }

    /**
     * Does nothing until loadData has set suppliers.
     */
    public void supplierPress(View view) {

        if (suppliers != null) {

            showingMenu = MENU_SUPPLIER;
            // Registers only around openContextMenu so the menu can open just from this press and
            // not from a long-press later.
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    }

    public void categoryPress(View view) {

        // categories is non-null only after loadData succeeds; the list is passed to the category
        // screen, which returns it in onActivityResult.
        if (categories != null) {

            Intent intent = new Intent(this, SelectItemCategoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categories);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    public void backButtonPress(View v) {

        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void searchButtonPress(View view) {

        // clear previous search
        keywords = keywordEdit.getText().toString();
        // The list is cleared and the footer removed before the new request so no rows from the
        // previous search remain.
        itemList.clear();
        itemListView.removeFooterView(loadingListViewFooter);
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        // Invalidates any in-flight callback from the previous search; clearing loadingMore above
        // lets searchItems start right away.
        searchGeneration++;
        hasMore = true;
        itemListAdapter.notifyDataSetChanged();

        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

        AppGlobal.dismissKeyboard(this, keywordEdit);
        // Hides the keyboard first, then sends the request for page 0 with the current supplier,
        // keyword and category.
        searchItems();
    }
}
