/*
 * Searches the shop's items, either by keyword and category one page of ITEMS_PER_PAGE at a time,
 * or by a scanned code in a single request, and lists the results. onCreate wires up the list and
 * keyboard and calls loadData, which fetches categories for the picker. searchButtonPress and a
 * scan result both reset paging state and bump searchGeneration before sending a request, and
 * every response callback compares the generation it captured so replies from an older search are
 * dropped. searchItems appends a page, advances pageNo and, while hasMore holds, installs a scroll
 * listener that requests the next page when the end of the list comes into view. Results from item
 * details and the category picker are merged back in onActivityResult.
 */
package com.cyvefen.android.activity.item;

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

public class SearchItemActivity extends BasicActivity {
    /**
     * Request codes that tell the three child screens apart in onActivityResult.
     */
    private static final int ACTIVITY_EDIT_ITEM = 871;
    private static final int ACTIVITY_SCAN = 872;
    private static final int ACTIVITY_SELECT_CATEGORY = 873;

    /**
     * The page size sent as count. Each page's offset is pageNo times this value, so the third
     * page (pageNo 2) requests offset 40.
     */
    private static final int ITEMS_PER_PAGE = 20;

    //////////////////////////////////////////////////////////////////////////////////////
    private TextView categoryText;
    private ListView itemListView;
    private ItemListAdapter itemListAdapter;
    /**
     * A footer row that is attached to the list only while more pages remain.
     */
    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private EditText keywordEdit;

    //////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<ItemItem> itemList = new ArrayList<>();
    /**
     * Stays null until loadData parses a SUCCESS response, so categoryPress does nothing before
     * then. Index 0 is the all-categories entry with id -1.
     */
    private ArrayList<CategoryItem> categories = null;

    /**
     * Captured when a keyword search starts and reused for every later page, instead of being read
     * from the text box again.
     */
    private String keywords = "";
    /**
     * -1 is the all-categories id, matching the entry that loadData puts first.
     */
    private String categoryId = "-1";

    /**
     * The number of pages appended so far for the current search; it advances only after a page
     * parses successfully.
     */
    private int pageNo = 0;
    /**
     * The server-reported total for the current query, used to stop paging.
     */
    private int itemCount = 0;
    /**
     * Guards against overlapping page requests. It is cleared in every completion callback of
     * the current search.
     */
    private boolean loadingMore = false;
    /**
     * Becomes false once a page comes back short or the list reaches itemCount, and after every
     * successful SKU search.
     */
    private boolean hasMore = true;
    /**
     * Bumped whenever a new search starts. Each request captures the value, and its callback drops
     * the response if the value has changed, so late pages from an earlier query are never
     * appended.
     */
    private int searchGeneration = 0;

    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_item);

        //////////////////////////////////////////////////////////////////////////
        // 界面UI控件
        this.categoryText = this.findViewById(R.id.searchItemCategoryText);
        this.itemListView = this.findViewById(R.id.searchItemListView);
        this.loadingListViewFooter = this.getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)this.findViewById(R.id.searchItemContentContainer), this.getLayoutInflater());

        //////////////////////////////////////////////////////////////////////////
        this.keywordEdit = this.findViewById(R.id.searchItemKeywordEdit);

        //////////////////////////////////////////////////////////////////////////
        // 初始化并绑定商品列表到Item List View
        this.itemListAdapter = new ItemListAdapter(this, this.itemList, ItemListAdapter.LAYOUT_DEFAULT, AppGlobal.getInstance().getShop().getSaleCurrency());
        this.itemListView.setAdapter(this.itemListAdapter);
        // 商品列表点击处理
        this.itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parrent, View v, int position, long id) {
                // Taps on rows past the item list, such as the loading footer, are ignored.
                if (position < itemList.size()) {
                    // 打开Item详情画面
                    ItemItem item = (ItemItem) parrent.getItemAtPosition(position);
                    Intent intent = new Intent(SearchItemActivity.this, ItemDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", item);
                    intent.putExtras(bundle);
                    // The details screen reports back through ACTIVITY_EDIT_ITEM with an action of
                    // update or delete.
                    startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                }
            }
        });

        //////////////////////////////////////////////////////////////////////////
        this.loadingIndicatorHelper.hideLoadingIndicator();

        // 处理键盘搜索按钮按下事件
        keywordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action takes the same path as the search button. The
                // handler does not use its view argument, so null is passed, and returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });
        keywordEdit.requestFocus();

        //////////////////////////////////////////////////////////////////////////
        this.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Replaces or drops the item whose id matches the result. Replacing through set does
            // not change the list size, so the for-each loop can go on; a removal must break at
            // once, because continuing the loop would throw ConcurrentModificationException.
            case SearchItemActivity.ACTIVITY_EDIT_ITEM: {
                Bundle bundle = intent.getExtras();
                ItemItem resultItem = (ItemItem) bundle.getSerializable("itemItem");
                for (ItemItem item : this.itemList) {
                    if (resultItem.getItemId().equals(item.getItemId())) {
                        if (bundle.getString("action").equals("update")) {
                            this.itemList.set(this.itemList.indexOf(item), resultItem);
                        } else if (bundle.getString("action").equals("delete")) {
                            this.itemList.remove(item);
                            break;
                        }
                    }
                }
                this.itemListAdapter.notifyDataSetChanged();
                break;
            }
            // A scan starts a fresh SKU search. The text box shows the code behind a label, all
            // paging state is reset, and the generation is bumped so pending keyword pages are
            // discarded; the keywords field itself is left unchanged.
            case SearchItemActivity.ACTIVITY_SCAN: {
                if (resultCode == RESULT_OK) {
                    String scanResult = intent.getStringExtra("scan_result");
                    this.keywordEdit.setText("[编号] " + scanResult);
                    this.itemList.clear();
                    this.searchGeneration++;
                    this.itemListAdapter.notifyDataSetChanged();
                    this.itemListView.removeFooterView(this.loadingListViewFooter);
                    this.pageNo = 0;
                    this.itemCount = 0;
                    this.loadingMore = false;
                    this.hasMore = true;
                    this.loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
                    AppGlobal.dismissKeyboard(this, this.keywordEdit);
                    this.searchItemsBySKU(scanResult);
                }
                break;
            }
            // The picker returns the category list, possibly changed, and the chosen category if
            // there is one. With no choice, the current category is kept if it still exists and is
            // otherwise reset to all. The change applies to the next search; none is started here.
            case SearchItemActivity.ACTIVITY_SELECT_CATEGORY: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    this.categories = (ArrayList<CategoryItem>)bundle.getSerializable("categoryItems");
                    if (bundle.getSerializable("categoryItem") != null) {
                        CategoryItem categoryItem = (CategoryItem)bundle.getSerializable("categoryItem");
                        this.categoryId = categoryItem.getCategoryId();
                        this.categoryText.setText(categoryItem.getCategoryName());
                    } else {
                        // 当前种类仍然存在时保持不变
                        for (CategoryItem categoryItem : this.categories) {
                            if (this.categoryId.equals(categoryItem.getCategoryId())) {
                                // The current category still exists; return ends the handler,
                                // since nothing follows the switch.
                                return;
                            }
                        }
                        this.categoryId = "-1";
                        this.categoryText.setText("全部种类");
                    }
                }
                break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Clears the shared image cache before leaving, as the back button also does.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * Fetches the shop's categories for the picker. A failure only shows a toast, leaving
     * categories null, or partly filled if a single entry fails to parse.
     */
    private void loadData() {
        new ServiceAdapter("search_item/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject json) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject jsonData = json.getJSONObject("return_data");
                        JSONArray jsonCategories = jsonData.getJSONArray("categories");
                        categories = new ArrayList<CategoryItem>();
                        // "显示所有"列表项
                        CategoryItem allItem = new CategoryItem();
                        allItem.setCategoryId("-1");
                        allItem.setCategoryName("全部种类");
                        allItem.setParentCategoryId("0");
                        allItem.setPosition("0");
                        categories.add(allItem);
                        //////////////////////////////////////////////////////////////////////////////////////
                        for (int i = 0; i < jsonCategories.length(); i++) {
                            CategoryItem categoryItem = new CategoryItem(jsonCategories.getJSONObject(i));
                            categories.add(categoryItem);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void searchItemsBySKU(final String sku) {
        // Captured so the callback can detect that a newer search has started.
        final int generation = this.searchGeneration;
        new ServiceAdapter("search_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject json) {
                // The response is stale because a newer search has already reset the state, so it
                // is dropped without touching the list or loadingMore.
                if (generation != searchGeneration) {
                    return;
                }
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject jsonData = json.getJSONObject("return_data");
                        JSONArray jsonArray = jsonData.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ItemItem item = new ItemItem(jsonArray.getJSONObject(i));
                            itemList.add(item);
                        }

                        // 按编号搜索只有一页结果
                        hasMore = false;
                        // A SKU search yields a single page, so the footer and any scroll listener
                        // left by an earlier keyword search are removed, which stops further
                        // paging.
                        itemListView.removeFooterView(loadingListViewFooter);
                        itemListView.setOnScrollListener(null);
                        // 没有搜索结果时提示
                        if (itemList.size() == 0) {
                            loadingIndicatorHelper.showLoadingIndicator("没有找到含有该编号的商品", false);
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }

                // Cleared after both success and failure of a current response.
                loadingMore = false;
            }
        }).execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("sku", sku));
    }

    /**
     * Appends the next page for the current keywords and category. loadingMore blocks any second
     * request until this request's current callback clears it.
     */
    private void searchItems() {
        if (!this.loadingMore) {
            this.loadingMore = true;
            final int generation = this.searchGeneration;
            new ServiceAdapter("search_item/search_items", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject json) {
                    // Stale responses return early without clearing loadingMore, because the
                    // search that bumped the generation has already reset it.
                    if (generation != searchGeneration) {
                        return;
                    }
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject jsonData = json.getJSONObject("return_data");
                            // itemCount is refreshed from every page.
                            itemCount = jsonData.getInt("item_count");
                            JSONArray jsonArray = jsonData.getJSONArray("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ItemItem item = new ItemItem(jsonArray.getJSONObject(i));
                                itemList.add(item);
                            }
                            // Advanced only after a successful parse, so a failed page keeps the
                            // same offset for the next request.
                            pageNo ++;

                            // 判断是否还有下一页
                            hasMore = jsonArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;
                            if (hasMore) {
                                // Checked so that repeated pages do not add the footer twice; it
                                // is the only footer this screen adds.
                                if (itemListView.getFooterViewsCount() == 0) {
                                    itemListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }

                            // An itemCount of zero means the query has no results at all.
                            // Otherwise a new scroll listener replaces the previous one.
                            if (itemCount > 0) {
                                itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Fires when the last visible row is the list's last row,
                                        // footer included, no request is running and more pages
                                        // remain. The offset check adds a second bound: with
                                        // pageNo 2 and itemCount 45, 40 < 45, so page 3 is
                                        // fetched.
                                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMore && hasMore) {
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // The empty-result message depends on the text box's current
                                // contents and the category: no keyword with all categories, no
                                // keyword with a single category, or the typed keyword shown in
                                // quotes.
                                if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                    if (categoryId.equals("-1")) {
                                        loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
                                    } else {
                                        loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
                                    }
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
                                }
                            }
                            itemListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    loadingMore = false;
                }
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("keywords", this.keywords),
                    new Pair<String, Object>("category_id", this.categoryId),
                    new Pair<String, Object>("offset", this.pageNo * ITEMS_PER_PAGE),
                    new Pair<String, Object>("count", ITEMS_PER_PAGE));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // 按钮点击处理: 选择种类
    public void categoryPress(View view) {
        // The picker receives the current list, including the all-categories entry.
        if (this.categories != null) {
            Intent intent = new Intent(SearchItemActivity.this, SelectItemCategoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", this.categories);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    // 按钮点击处理: 返回
    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    // 点击处理: 搜索
    public void searchButtonPress(View view) {
        // Resets all paging state before the first page. The generation bump makes older callbacks
        // drop out, and loadingMore is forced to false so the guard in searchItems lets the new
        // request through even while an older one is still pending.
        this.keywords = this.keywordEdit.getText().toString();
        this.itemList.clear();
        this.itemListView.removeFooterView(this.loadingListViewFooter);
        this.pageNo = 0;
        this.searchGeneration++;
        this.itemCount = 0;
        this.loadingMore = false;
        this.hasMore = true;
        // Notified after clearing, so the list shows no stale rows while the search runs.
        this.itemListAdapter.notifyDataSetChanged();
        this.loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
        AppGlobal.dismissKeyboard(this, this.keywordEdit);
        this.searchItems();
    }

    // 点击处理: 扫描
    public void scanButtonPress(View view) {
        Intent intent = new Intent(SearchItemActivity.this, ScannerActivity.class);
        startActivityForResult(intent, ACTIVITY_SCAN);
    }
}
