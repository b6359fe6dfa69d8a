/*
 * Searches the shop's items by keyword, 20 at a time, and returns the one the user picks to the
 * screen that opened it. searchButtonPress resets the paging state and calls searchItems, which
 * sends one page request; a scroll listener installed after each successful response asks for the
 * next page when the list bottom is reached. The fields loadingMore, hasMore, pageNo and itemCount
 * are shared between these paths, and searchGeneration lets responses from an older search be
 * ignored. Tapping a row opens AddFreeShippingExcludedItemActivity; when that returns OK, its item
 * is passed back as this activity's result and the activity finishes.
 */
package com.cyvefen.android.activity.marketing;

import android.app.Activity;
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
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeShippingExcludedItemSelectActivity extends AppCompatActivity {
    /**
     * Page size, used both as the request's count and offset step and in the check for more pages.
     */
    private static final int ITEMS_PER_PAGE = 20;
    private EditText keywordEdit;
    private ListView itemListView;
    private View loadingListViewFooter;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ArrayList<ItemItem> itemList = new ArrayList<>();
    private ItemListAdapter itemListAdapter;
    /**
     * Captured when a search starts, so later pages reuse the same query even if the text box is
     * edited in between.
     */
    private String keywords = "";
    /**
     * Zero-based page index; the offset sent is pageNo * 20, so page 2 asks for items starting at
     * 40.
     */
    private int pageNo = 0;
    private int itemCount = 0;

    /**
     * Blocks overlapping requests: set before a request is sent and cleared when a response for
     * the current search arrives.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Each new search increments this; every listener keeps the value from when it was created and
     * drops its response if the value has since changed.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_shipping_excluded_item_select);

        itemListView = (ListView) findViewById(R.id.freeShippingExcludedItemSelectListView);
        // Inflated once with no parent so the same view can be added to and removed from the list
        // as paging requires.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.freeShippingExcludedItemSelectContentContainer), getLayoutInflater());

        keywordEdit = (EditText) findViewById(R.id.freeShippingExcludedItemSelectKeywordEdit);

        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_INTERNAL_VIEW, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the item count belong to the loading footer, so taps on it
                // are ignored.
                if (position < itemList.size()) {
                    ItemItem itemItem = (ItemItem) parent.getItemAtPosition(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);
                    Intent intent = new Intent(FreeShippingExcludedItemSelectActivity.this, AddFreeShippingExcludedItemActivity.class);
                    intent.putExtras(bundle);
                    // This is the only activity started for a result here, so onActivityResult
                    // acts on any OK result without checking the request code.
                    startActivityForResult(intent, 90);
                }
            }
        });

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action takes the same path as the search button; the view
                // argument is not used, so null is passed.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });

        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        // The first search runs with empty keywords.
        searchItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the chosen item unchanged under the same "itemItem" key and closes, so the
        // opener receives it directly.
        if(resultCode == Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            ItemItem itemItem = (ItemItem) bundle.getSerializable("itemItem");

            Bundle result = new Bundle();
            result.putSerializable("itemItem", itemItem);

            Intent intent = new Intent();
            intent.putExtras(result);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The image cache is cleared on both ways of leaving the screen, the system back key and
        // the back button.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    private void searchItems() {
        if (!loadingMore) {
            loadingMore = true;
            final int generation = searchGeneration;
            ServiceAdapter.Listener listener = new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject serviceResponse) {
                    // A stale response returns without touching loadingMore; searchButtonPress has
                    // already reset it for the new search.
                    if (generation != searchGeneration) {
                        return;
                    }
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject jsonObject = serviceResponse.getJSONObject("return_data");
                            itemCount = jsonObject.getInt("item_count");
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ItemItem itemItem = new ItemItem(jsonArray.getJSONObject(i));
                                itemList.add(itemItem);
                            }

                            // More pages exist only if this page was full and fewer items are
                            // loaded than the total. With item_count 45: pages of 20, 20 and 5
                            // give sizes 20, 40 and 45, and hasMore becomes false on the third
                            // page.
                            hasMore = (jsonArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount);
                            if (hasMore) {
                                // Checked so the footer is never added twice.
                                if (itemListView.getFooterViewsCount() == 0)
                                    itemListView.addFooterView(loadingListViewFooter);
                            } else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // Replaced after each successful response; it fires when the last
                                // visible row is the final row, counting the footer.
                                itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            pageNo++;
                                            // pageNo is raised first, then checked against the
                                            // total: with 45 items and pageNo now 2, 40 < 45, so
                                            // offset 40 is requested.
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }

                                    public void onScrollStateChanged(AbsListView view,
                                                                     int scrollState) {
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {

                                // The empty message depends on the text box's current contents:
                                // one text when it is empty and another that quotes the keyword.
                                if(TextUtils.isEmpty(keywordEdit.getText())) {
                                    loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
                                }
                            }

                            itemListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Undoing the increment makes the next scroll ask for the same page
                            // again; page 0 is left unchanged.
                            if (pageNo > 0) pageNo--;
                            Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast toast = Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    loadingMore = false;
                }
            };

            // Each request sends the shop id, the stored keywords, a fixed category_id of "-1",
            // and the offset and count for the current page.
            new ServiceAdapter("free_shipping_excluded_item_select/search_items", true, listener).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("keywords", keywords),
                    new Pair("category_id", "-1"),
                    new Pair("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair("count", ITEMS_PER_PAGE));
        }
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * Starts a new search from scratch: it clears the results and footer, resets paging, and bumps
     * the generation so any response still in flight is dropped.
     */
    public void searchButtonPress(View view) {
        keywords = keywordEdit.getText().toString();

        itemList.clear();
        itemListView.removeFooterView(loadingListViewFooter);
        pageNo = 0;
        itemCount = 0;
        searchGeneration++;
        // Cleared here because a dropped stale response never clears it, and the new request would
        // otherwise be blocked.
        loadingMore = false;
        hasMore = true;

        itemListAdapter.notifyDataSetChanged();

        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

        AppGlobal.dismissKeyboard(this, keywordEdit);

        searchItems();
    }
}
