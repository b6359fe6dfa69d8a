/*
 * Lets the user search the shop's items and open the expiry records of one by tapping it. loadData
 * first fetches the categories and prepends an "all" entry with id "-1", then runs the first
 * searchItems page. searchItems pages through "expiring_item_setting/search_items" by keywords and
 * categoryId, twenty at a time, appending to itemList, which the adapter reads directly. A search
 * or a scan clears the list and paging state before querying, and a scan goes through
 * searchItemsBySKU, which returns one unpaged batch. A chosen category only sets categoryId and
 * takes effect on the next search, while an item returned from the detail screen replaces its
 * entry in the list.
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

public class ExpiringItemSettingActivity extends AppCompatActivity {

    /**
     * Page size. It is sent as "count" and multiplied by pageNo to give each request's "offset".
     */
    private final static int ITEMS_PER_PAGE = 20;

    /**
     * Request codes matched in onActivityResult. The item-detail screen is started with 90, which
     * falls into the default branch.
     */
    private final static int ACTIVITY_SCAN = 872;
    private final static int ACTIVITY_SELECT_CATEGORY = 873;

    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView itemListView;
    private ItemListAdapter itemListAdapter;
    private ArrayList<ItemItem> itemList = new ArrayList<>();
    private EditText keywordEdit;
    /**
     * Holds the text captured at the last search press, so typing without searching doesn't change
     * what later pages ask for.
     */
    private String keywords = "";
    /**
     * Filled by loadData and replaced by the list the category screen returns. While it is null,
     * categoryPress does nothing.
     */
    private ArrayList<CategoryItem> categories = null;
    private TextView categoryText;
    /**
     * "-1" is the id of the "all" entry that loadData puts at the head of categories.
     */
    private String categoryId = "-1";

    /**
     * pageNo is the zero-based page last requested, itemCount the server total, loadingMore true
     * while a request is pending, and hasMore whether another page may exist.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    private boolean loadingMore = false;
    private boolean hasMore = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expiring_item_setting);

        itemListView = (ListView) findViewById(R.id.expiringItemSettingListView);

        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.expiringItemSettingContentContainer), getLayoutInflater());

        keywordEdit = (EditText)findViewById(R.id.expiringItemSettingKeywordEdit);
        categoryText = (TextView)findViewById(R.id.expiringItemSettingCategoryText);

        // The adapter holds itemList itself, so each change below is followed by
        // notifyDataSetChanged.
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_INTERNAL_EXPIRY_DATE, AppGlobal.getInstance().getShop().getSaleCurrency());

        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions at or past the list size belong to the footer row and are ignored.
                if (position < itemList.size()) {

                    ItemItem itemItem = (ItemItem) parent.getItemAtPosition(position);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);
                    Intent intent = new Intent(ExpiringItemSettingActivity.this, ExpiringItemItemActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 90);
                }
            }
        });

        // loadData, called at the end of onCreate, shows the indicator again right away.
        loadingIndicatorHelper.hideLoadingIndicator();

        /**
         * 搜索框设置监听
         */
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same path as the search button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null); // 搜索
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

                    String skuNo = data.getStringExtra("scan_result");

                    // The prefixed text is for display only. The SKU request sends the raw code,
                    // and the keywords field keeps its old value.
                    keywordEdit.setText("[编号] " + skuNo);

                    // This is the same reset as searchButtonPress, so the SKU results replace the
                    // current list instead of being appended.
                    itemList.clear();
                    itemListView.removeFooterView(loadingListViewFooter);
                    pageNo = 0;
                    itemCount = 0;
                    loadingMore = false;
                    hasMore = true;
                    itemListAdapter.notifyDataSetChanged();
                    loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

                    AppGlobal.dismissKeyboard(this, keywordEdit);

                    searchItemsBySKU(skuNo);
                }

                break;
            case ACTIVITY_SELECT_CATEGORY:

                if (resultCode == RESULT_OK) {

                    Bundle bundle = data.getExtras();

                    categories = (ArrayList<CategoryItem>)bundle.getSerializable("categoryItems");

                    // With no category chosen, the current selection is kept if its id is still in
                    // the returned list; the return leaves the method, since nothing follows.
                    // Otherwise the selection falls back to the "all" entry.
                    if (bundle.getSerializable("categoryItem") == null) {

                        for (CategoryItem ci : categories) {
                            if (categoryId.equals(ci.getCategoryId())) {
                                return;
                            }
                        }

                        categoryId = "-1";
                        categoryText.setText("全部种类");
                    } else {

                        CategoryItem categoryItem = (CategoryItem)bundle.getSerializable("categoryItem");
                        // Only the filter is set here. The list is not reloaded until the next
                        // search.
                        categoryId = categoryItem.getCategoryId();
                        categoryText.setText(categoryItem.getCategoryName());
                    }
                }

                break;

            default:

                // Any other request code, including 90 from the item screen, is treated as
                // returning an updated item, which replaces every list entry with the same id.
                if (resultCode == RESULT_OK) {

                    Bundle bundle = data.getExtras();
                    ItemItem itemItem = (ItemItem)bundle.getSerializable("itemItem");

                    for (ItemItem iItem : itemList) {
                        if (itemItem.getItemId().equals(iItem.getItemId())) {
                            // set is not a structural change, so the for-each loop can continue
                            // without ConcurrentModificationException.
                            itemList.set(itemList.indexOf(iItem), itemItem);
                        }
                    }

                    itemListAdapter.notifyDataSetChanged();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Behaves like backButtonPress: the image cache is cleared and the screen finishes without
        // running the default back handling.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    private void loadData() {

        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        ServiceAdapter serviceAdapterDelegate = new ServiceAdapter("expiring_item_setting/load", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String status, JSONObject returnData) {

                if (status.equals("SUCCESS")) {

                    try {

                        JSONObject jsonData = returnData.getJSONObject("return_data");

                        JSONArray jsonArray1 = jsonData.getJSONArray("categories");

                        categories = new ArrayList<>();

                        // This synthetic first entry matches the initial categoryId of "-1", so
                        // the "all" choice is among the categories passed to the category screen.
                        CategoryItem ci1 = new CategoryItem();
                        ci1.setCategoryId("-1");
                        ci1.setCategoryName("全部种类");
                        ci1.setParentCategoryId("0");
                        ci1.setPosition("0");

                        categories.add(ci1);

                        for (int i = 0; i < jsonArray1.length(); i++) {

                            CategoryItem ci = new CategoryItem(jsonArray1.getJSONObject(i));
                            categories.add(ci);
                        }

                        // The first page of items is requested only after the categories have
                        // loaded. If either step fails, only a toast is shown.
                        searchItems();
                    }
                    catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });

        serviceAdapterDelegate.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void categoryPress(View view) {

        // Nothing opens until loadData has filled categories.
        if (categories != null) {

            Intent intent = new Intent(this, SelectItemCategoryActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categories);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    private void searchItemsBySKU(String skuNo) {

        ServiceAdapter serviceAdapterDelegate = new ServiceAdapter("expiring_item_setting/search_items_by_sku", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String status, JSONObject returnData) {

                if (status.equals("SUCCESS")) {

                    try {
                        JSONObject jsonData = returnData.getJSONObject("return_data");

                        JSONArray jsonArray = jsonData.getJSONArray("items");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            ItemItem itemItem = new ItemItem(jsonArray.getJSONObject(i));
                            itemList.add(itemItem);
                        }

                        // SKU matches arrive as one batch, so paging is switched off: the footer
                        // and scroll listener are removed and hasMore is false.
                        hasMore = false;

                        itemListView.removeFooterView(loadingListViewFooter);
                        itemListView.setOnScrollListener(null);

                        if (itemList.size() == 0) {
                            loadingIndicatorHelper.showLoadingIndicator("没有找到含有该编号的商品", false);
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }

                        itemListAdapter.notifyDataSetChanged();
                    }
                    catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }

                // The flag is cleared as in searchItems, matching the reset done before the scan
                // search.
                loadingMore = false;
            }
        });

        serviceAdapterDelegate.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId())
                , new Pair("sku", skuNo)
        );
    }

    private void searchItems() {

        // Stops a scroll event from starting a second request while one is pending. onComplete
        // clears the flag in every case.
        if (!loadingMore) {

            loadingMore = true;

            ServiceAdapter serviceAdapterDelegate = new ServiceAdapter("expiring_item_setting/search_items", true, new ServiceAdapter.Listener() {

                @Override
                public void onComplete(String status, JSONObject returnData) {

                    if (status.equals("SUCCESS")) {

                        try {

                            JSONObject jsonData = returnData.getJSONObject("return_data");
                            itemCount = jsonData.getInt("item_count");

                            JSONArray jsonArray = jsonData.getJSONArray("items");

                            for (int i = 0; i < jsonArray.length(); i++) {

                                ItemItem itemItem = new ItemItem(jsonArray.getJSONObject(i));
                                itemList.add(itemItem);
                            }

                            // Paging ends when a page comes back short or the list reaches the
                            // server total. With item_count 30, the first page of 20 leaves
                            // hasMore true, and the second page of 10 sets it false.
                            hasMore = jsonArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;

                            if (hasMore) {
                                // This guard keeps repeated pages from adding a second copy of the
                                // footer.
                                if (itemListView.getFooterViewsCount() == 0) {
                                    itemListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {

                                // The listener is re-installed after each successful page. It asks
                                // for the next page only when the last row, footer included, is
                                // visible, nothing is pending and hasMore holds.
                                itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                                    public void onScrollStateChanged(AbsListView view, int scrollState) { }

                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            pageNo++;

                                            // pageNo is raised before this test. With itemCount
                                            // 40, the step to page 2 gives offset 40, which is not
                                            // below 40, so no request is sent.
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();

                            } else {

                                // The empty-result message depends on the text now in the box,
                                // which can differ from the keywords that were sent.
                                if (TextUtils.isEmpty(keywordEdit.getText())) {
                                    loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
                                }
                            }

                            itemListAdapter.notifyDataSetChanged();
                        }
                        catch (Exception ex) {
                            // Steps the page back so a later scroll retries the same offset; it
                            // never goes below zero.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    loadingMore = false;
                }
            });

            serviceAdapterDelegate.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId())
                    , new Pair("keywords", keywords)
                    , new Pair("category_id", categoryId)
                    , new Pair("offset", pageNo * ITEMS_PER_PAGE)
                    , new Pair("count", ITEMS_PER_PAGE)
            );
        }
    }

    public void backButtonPress(View view) {

        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void searchButtonPress(View view) {

        // The keywords are captured once per search, so later pages of the same search reuse them.
        keywords = keywordEdit.getText().toString();

        // Resetting every paging field first makes the new search start at offset 0 with an empty
        // list and no footer.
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

    public void scanButtonPress(View view) {

        // The scanner's result comes back under ACTIVITY_SCAN, with the code in the "scan_result"
        // extra.
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, ACTIVITY_SCAN);
    }
}
