/*
 * Searches the items of a shop that the caller passes in as a serialized "shopItem" extra. Tapping
 * an item opens StockRequestAddItemActivity for it; an OK result from that screen is relayed to
 * this screen's caller as "requestItemItems" with RESULT_OK, and this screen finishes. Results
 * load 20 at a time. searchItems sends one request while loadingMore is clear, and its callback
 * appends the items, sets hasMore from the page size and the server total, and installs a scroll
 * listener that fetches the next page at the list bottom. searchButtonPress resets paging and
 * increments searchGeneration so that stale replies are ignored.
 */
package com.cyvefen.android.activity.stockRequest;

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
import com.cyvefen.android.data.ShopItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockRequestSearchItemActivity extends AppCompatActivity {

    private ListView itemListView;
    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private EditText keywordEdit;

    private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
    private ItemListAdapter itemListAdapter;

    /**
     * The shop whose items are searched; its id is sent with every request.
     */
    private ShopItem shopItem = null;
    /**
     * Holds the text captured at the last search, which paging requests reuse until the next
     * search press.
     */
    private String keywords = "";

    /**
     * Zero-based page index; the offset sent is pageNo * ITEMS_PER_PAGE, so page 1 requests items
     * 20 to 39.
     */
    private int pageNo = 0;
    private final static int ITEMS_PER_PAGE = 20;

    private int itemCount = 0;
    /**
     * Set while a request is in flight, so that scrolling cannot start a second overlapping page
     * load.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Incremented by each new search; a callback whose captured value differs from this one does
     * nothing.
     */
    private int searchGeneration = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request_search_item);

        Bundle bundle = getIntent().getExtras();
        // Read once here; the header text and every request's shop_id depend on it being present.
        shopItem = (ShopItem)bundle.getSerializable("shopItem");

        TextView shopText = (TextView)findViewById(R.id.stockRequestSearchItemShopText);
        shopText.setText(shopItem.getShopName());

        itemListView = (ListView)findViewById(R.id.stockRequestSearchItemListView);

        // loading listbox的footer
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.stockRequestSearchItemContentContainer), getLayoutInflater());

        keywordEdit = (EditText)findViewById(R.id.stockRequestSearchItemKeywordEdit);

        // Prices are shown in the current AppGlobal shop's sale currency, while the items come
        // from shopItem.
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_INTERNAL_VIEW, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
            {
                // Positions at or past itemList.size() belong to the loading footer, so they open
                // nothing.
                if (index < itemList.size()) {
                    ItemItem itemItem = (ItemItem)adapterView.getItemAtPosition(index);

                    Intent intent = new Intent(StockRequestSearchItemActivity.this, StockRequestAddItemActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);
                    intent.putExtras(bundle);
                    // The add screen's result comes back through onActivityResult, which forwards
                    // any OK result whatever the request code.
                    startActivityForResult(intent, 0);
                }
            }
        });

        loadingIndicatorHelper.hideLoadingIndicator();


        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });


        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        searchItems();
    }


    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        // Only an OK result closes this screen; a cancelled add leaves the user on the same list
        // with paging state intact.
        if (result == RESULT_OK) {
            // 传回addItem的结果
            Bundle bundle = new Bundle();
            // Only the add screen's "requestItemItems" value is copied into a fresh bundle, so no
            // other extra reaches the caller.
            bundle.putSerializable("requestItemItems", data.getExtras().getSerializable("requestItemItems"));

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(-1, intent);

            finish();
        }
    }


    /**
     * Back clears the shared image cache and finishes without setting a result.
     */
    @Override
    public void onBackPressed()
    {
        // 清理imageCache
        ImageManager.getInstance().clearImageCache();

        finish();
    }


    private void searchItems()
    {
        if (!loadingMore) {
            loadingMore = true;
            // Captured at send time, so a reply that arrives after a newer search began is
            // recognised and dropped.
            final int generation = searchGeneration;

            ServiceAdapter serviceAdapter = new ServiceAdapter("stock_request_search_item/search_items", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject results) {
                    // Returning here also leaves loadingMore alone; the new search has already
                    // reset it.
                    if (generation != searchGeneration) {
                        return;
                    }
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = results.getJSONObject("return_data");

                            itemCount = returnData.getInt("item_count");

                            JSONArray items = returnData.getJSONArray("items");
                            for (int i=0; i<items.length(); i++) {
                                ItemItem item = new ItemItem(items.getJSONObject(i));
                                itemList.add(item);
                            }

                            // 判断是否继续加载
                            hasMore = (items.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount);

                            // More remain only when the page was full and the total was not
                            // reached. With item_count 25, the first page of 20 gives true and the
                            // second page of 5 gives false, which removes the footer.
                            if (hasMore) {
                                if (itemListView.getFooterViewsCount() == 0) {
                                    itemListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }


                            if (itemCount > 0) {
                                // Replaced after each successful non-empty page. It reads the live
                                // fields, so one listener serves later pages and searches.
                                itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                        //listBox滚动时被调用
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        //listBox滚动时被调用. 当此listBox中的最后一行已显示至屏幕上, 载入下一页商品
                                        if ((firstVisibleItem + visibleItemCount) == (totalItemCount) && !loadingMore && hasMore) {
                                            // With 20 of 45 loaded, pageNo becomes 1, and since 20
                                            // is less than 45 the next page is requested.
                                            pageNo++;
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                searchItems();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // An empty result shows a message in place of the list, using the
                                // current box text rather than the keywords that were sent.
                                if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
                                }
                            }

                            itemListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // On a parse or server failure, pageNo is stepped back so the next
                            // bottom scroll asks for the same offset again.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // Cleared after success or failure of the current search, so the next scroll
                    // or search can send a request.
                    loadingMore = false;
                }
            });
            // The shop id comes from shopItem, not from AppGlobal, and the offset is derived from
            // pageNo at this moment.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", shopItem.getShopId()),
                    new Pair<String, Object>("keywords", keywords),
                    new Pair<String, Object>("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair<String, Object>("count", ITEMS_PER_PAGE));
        }
    }


    public void backButtonPress(View v)
    {
        // 清理imageCache
        ImageManager.getInstance().clearImageCache();

        finish();
    }


    public void searchButtonPress(View v)
    {
        keywords = keywordEdit.getText().toString();

        // The list, footer and counters are reset before searching, so the new results fill an
        // empty list from offset 0.
        itemList.clear();
        // Makes any reply still pending from the previous search return early in its callback.
        searchGeneration++;
        itemListView.removeFooterView(loadingListViewFooter);
        pageNo = 0;
        itemCount = 0;
        // Cleared so that the search below is sent even if an older request has not yet answered.
        loadingMore = false;
        hasMore = true;
        itemListAdapter.notifyDataSetChanged();

        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
        AppGlobal.dismissKeyboard(this, keywordEdit);

        searchItems();
    }


}
