/*
 * Lets the user pick an item from the shop's catalogue and add it to a POS shortlist through the
 * service, handing the created entry back to the calling screen. onCreate calls loadData, which
 * fetches the categories and then calls searchItems for the first page of 20 items; scrolling to
 * the end of the list requests further pages. The search button, the keyboard's search action and
 * a barcode scan each clear the list and paging state, then start a new search. The
 * searchGeneration counter makes responses from an abandoned search get dropped. Tapping an item
 * asks for confirmation, calls the add service, and on success finishes with the new entry as the
 * result.
 */
package com.cyvefen.android.activity.pos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import androidx.core.content.ContextCompat;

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
import com.cyvefen.android.data.PosShortlistItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPosShortlistItemActivity extends AppCompatActivity {
    /**
     * Request codes that onActivityResult uses to tell a scanner result from a category-selection
     * result.
     */
    private static final int ACTIVITY_SCAN = 872;
    private static final int ACTIVITY_SELECT_CATEGORY = 873;

    /**
     * Stays null until loadData succeeds, so categoryPress does nothing before then; once loaded,
     * it begins with the synthetic "-1" entry.
     */
    private ArrayList<CategoryItem> categories = null;
    private TextView categoryText;

    private ArrayList<ItemItem> itemList = new ArrayList<>();
    private ItemListAdapter itemListAdapter;
    private ListView itemListView;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private View loadingListViewFooter;
    private EditText keywordEdit;

    /**
     * Page size sent as "count"; the offset of a page is pageNo times this, so page 2 starts at
     * offset 40.
     */
    private static final int ITEMS_PER_PAGE = 20;

    /**
     * Copied from the edit box only when a search is started, so typing alone does not change the
     * paging requests.
     */
    private String keywords = "";
    /**
     * "-1" selects all categories and matches the id of the synthetic entry built in loadData.
     */
    private String categoryId = "-1";
    private int pageNo = 0;
    /**
     * Total number of matching items reported by the server, as opposed to the size of the current
     * page.
     */
    private int itemCount = 0;
    /**
     * Set while a page request is in flight, so scroll events cannot start overlapping requests.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Incremented by every reset, so a searchItems response whose captured value no longer matches
     * is ignored.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pos_shortlist_item);

        categoryText = (TextView) findViewById(R.id.addPosShortlistItemCategoryText);

        itemListView = (ListView) findViewById(R.id.addPosShortlistItemListView);

        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.addPosShortlistItemContentContainer), getLayoutInflater());

        keywordEdit = (EditText)findViewById(R.id.addPosShortlistItemKeywordEdit);

        // The adapter reads itemList directly, so every change to that list is followed by
        // notifyDataSetChanged.
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_INTERNAL_POS_VIEW, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Clicks on the loading footer are ignored
                if (position < itemList.size()) {
                    final ItemItem item = (ItemItem) parent.getItemAtPosition(position);

                    new AlertDialog.Builder(AddPosShortlistItemActivity.this).setMessage("您确定要添加吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // On success the progress dialog stays up until finish closes the
                                // screen; each failure path cancels it before the toast.
                                final ProgressDialog uploadDialog = new ProgressDialog(AddPosShortlistItemActivity.this);
                                uploadDialog.setMessage("处理中, 请稍等 ...");
                                uploadDialog.setIndeterminate(true);
                                uploadDialog.setIndeterminateDrawable(ContextCompat.getDrawable(AddPosShortlistItemActivity.this, R.drawable.loading_progress));
                                uploadDialog.show();

                                new ServiceAdapter("add_pos_shortlist_item/add", true, new ServiceAdapter.Listener() {
                                    @Override
                                    public void onComplete(String result, JSONObject jsonObject) {
                                        if (result.equals("SUCCESS")) {
                                            try {
                                                JSONObject returnData = jsonObject.getJSONObject("return_data");
                                                PosShortlistItemItem posShortlistItem = new PosShortlistItemItem(returnData);
                                                // A positive id means the entry was created; it is
                                                // returned under "posShortlistItem" with RESULT_OK.
                                                // A non-numeric id makes Integer.valueOf throw,
                                                // which the catch below reports as a failure.
                                                if (Integer.valueOf(posShortlistItem.getPosShortlistItemId()).intValue() > 0) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("posShortlistItem", posShortlistItem);

                                                    Intent intent = new Intent();
                                                    intent.putExtras(bundle);
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                } else if (posShortlistItem.getPosShortlistItemId().equals("-2")) {
                                                    uploadDialog.cancel();
                                                    Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "常用商品数量已达上限", Toast.LENGTH_LONG).show();
                                                } else {
                                                    uploadDialog.cancel();
                                                    Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "添加失败", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                uploadDialog.cancel();
                                                Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "添加失败", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            uploadDialog.cancel();
                                            Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "添加失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("item_id", item.getItemId()));
                            }
                        })
                        .setNegativeButton("取消", null).show();
                }
            }
        });

        // loadData, called at the end of onCreate, shows the indicator again straight away.
        loadingIndicatorHelper.hideLoadingIndicator();

        // The keyboard's search key runs the same path as the search button; returning true
        // consumes the action, while other actions fall through to default handling.
        keywordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ACTIVITY_SCAN) {
            if (resultCode == RESULT_OK) {
                String barcode = intent.getStringExtra("scan_result");

                // Only the edit box shows the scanned code; the keywords field keeps its previous
                // value.
                keywordEdit.setText("[编号] " + barcode);

                // Same reset as searchButtonPress. Bumping the generation makes any keyword-search
                // response still in flight get dropped.
                ++searchGeneration;
                itemList.clear();
                itemListView.removeFooterView(loadingListViewFooter);
                pageNo = 0;
                itemCount = 0;
                loadingMore = false;
                hasMore = true;
                itemListAdapter.notifyDataSetChanged();
                loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

                AppGlobal.dismissKeyboard(this, keywordEdit);
                searchItemsBySKU(barcode);
            }
        } else if (requestCode == ACTIVITY_SELECT_CATEGORY) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = intent.getExtras();

                // The selector returns the full list, which replaces the one held here and is
                // passed again on the next categoryPress.
                categories = (ArrayList<CategoryItem>)bundle.getSerializable("categoryItems");

                // With no chosen item, the current category is kept if its id is still in the
                // returned list. For example, with categoryId "12", the method returns early if
                // "12" is still listed; otherwise it falls back to "-1".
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
                    CategoryItem categoryItem = (CategoryItem)bundle.getSerializable("categoryItem");

                    // The new id only takes effect when the next searchItems call sends it.
                    categoryId = categoryItem.getCategoryId();

                    categoryText.setText(categoryItem.getCategoryName());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared image cache before closing, as backButtonPress does.
        ImageManager.getInstance().clearImageCache();

        finish();
    }

    /**
     * Shows the loading indicator, fetches the shop's categories, and only after they parse starts
     * the first searchItems call. A failure shows a toast and no search is made.
     */
    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        new ServiceAdapter("add_pos_shortlist_item/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = jsonObject.getJSONObject("return_data");

                        JSONArray categoriesJSONArray = returnData.getJSONArray("categories");
                        categories = new ArrayList<>();

                        // Synthetic "all categories" entry placed first, with id "-1" to match the
                        // default categoryId.
                        CategoryItem allCategoryItem = new CategoryItem();
                        allCategoryItem.setCategoryId("-1");
                        allCategoryItem.setCategoryName("全部种类");
                        allCategoryItem.setParentCategoryId("0");
                        allCategoryItem.setPosition("0");
                        categories.add(allCategoryItem);

                        for (int i = 0; i < categoriesJSONArray.length(); i++) {
                            JSONObject categoryJSONObject = categoriesJSONArray.getJSONObject(i);
                            CategoryItem categoryItem = new CategoryItem(categoryJSONObject);
                            categories.add(categoryItem);
                        }

                        searchItems();
                    } catch (Exception e) {
                        Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Fetches every item matching the scanned code in one unpaged request and appends it to
     * itemList, which the caller has already cleared. It then turns paging off by clearing
     * hasMore, removing the footer and the scroll listener. This response carries no generation
     * check.
     */
    private void searchItemsBySKU(String sku) {
        new ServiceAdapter("add_pos_shortlist_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = jsonObject.getJSONObject("return_data");

                        JSONArray itemsJSONArray = returnData.getJSONArray("items");

                        for (int i = 0; i < itemsJSONArray.length(); i++) {
                            JSONObject itemJSONObject = itemsJSONArray.getJSONObject(i);
                            ItemItem item = new ItemItem(itemJSONObject);
                            itemList.add(item);
                        }

                        hasMore = false;
                        itemListView.removeFooterView(loadingListViewFooter);
                        itemListView.setOnScrollListener(null);

                        // An empty result leaves the indicator visible with a not-found message
                        // (false as the second argument, unlike the searching state); otherwise
                        // the indicator is hidden.
                        if (itemList.size() == 0) {
                            loadingIndicatorHelper.showLoadingIndicator("没有找到含有该编号的商品", false);
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }

                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }

                // Cleared on every outcome, including a failed request.
                loadingMore = false;
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("sku", sku));
    }

    /**
     * Requests one page at offset pageNo * ITEMS_PER_PAGE using the current keywords and
     * categoryId, then appends the results. The loadingMore check drops calls made while a page is
     * still loading. The generation is captured now, so the response can tell whether a reset
     * happened meanwhile.
     */
    private void searchItems() {
        if (!loadingMore) {
            loadingMore = true;
            final int generation = searchGeneration;
            new ServiceAdapter("add_pos_shortlist_item/search_items", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject jsonObject) {
                    // A response that belongs to an earlier search is dropped.
                    if (generation != searchGeneration) {
                        // Returning here skips resetting loadingMore, which is correct because the
                        // reset that bumped the generation already set it to false.
                        return;
                    }

                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = jsonObject.getJSONObject("return_data");

                            itemCount = returnData.getInt("item_count");

                            JSONArray itemsJSONArray = returnData.getJSONArray("items");

                            for (int i = 0; i < itemsJSONArray.length(); i++) {
                                JSONObject itemJSONObject = itemsJSONArray.getJSONObject(i);
                                ItemItem item = new ItemItem(itemJSONObject);
                                itemList.add(item);
                            }

                            // More pages are expected only when this page was full and fewer items
                            // are held than the total. With item_count 45, pages of 20 and 20 keep
                            // it true at 20 and 40 items; the third page of 5 makes it false.
                            hasMore = (itemsJSONArray.length() >= ITEMS_PER_PAGE) && (itemList.size() < itemCount);
                            if (hasMore) {
                                // The footer count check stops the footer being added twice across
                                // pages.
                                if (itemListView.getFooterViewsCount() == 0) {
                                    itemListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // Installed again after each non-empty page, replacing the
                                // previous listener.
                                itemListView.setOnScrollListener(new ListView.OnScrollListener() {
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Fires when the last row, the footer included, is
                                        // visible. pageNo is incremented before the bound check.
                                        // For example, with item_count 40, pageNo goes to 2 and 2
                                        // * 20 = 40 is not below 40, so no request is made.
                                        if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (!loadingMore) && hasMore) {
                                            ++pageNo;
                                            if ((pageNo * ITEMS_PER_PAGE) < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState)
                                    {
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // With no results, the message depends on whether the keyword box
                                // is empty and whether all categories ("-1") were searched.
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
                            Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(AddPosShortlistItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // Cleared after success or failure so the next scroll to the end can request a
                    // page.
                    loadingMore = false;
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("keywords", keywords),
                    new Pair<>("category_id", categoryId),
                    new Pair<>("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair<>("count", ITEMS_PER_PAGE));
        }
    }

    /**
     * Opens the category selector with the loaded list; its result is handled under
     * ACTIVITY_SELECT_CATEGORY in onActivityResult.
     */
    public void categoryPress(View v) {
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

    /**
     * Takes the keywords from the edit box, bumps the generation to drop older responses, and
     * clears the list and paging state before fetching page 0. The generation check and the
     * loadingMore reset together let this new search start even while an old request is still
     * running.
     */
    public void searchButtonPress(View v) {
        keywords = keywordEdit.getText().toString();
        ++searchGeneration;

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
     * The scanned code comes back through onActivityResult and triggers an SKU search.
     */
    public void scanButtonPress(View v) {
        startActivityForResult(new Intent(this, ScannerActivity.class), ACTIVITY_SCAN);
    }
}
