/*
 * Shows a paged list of expiring items fetched from the service, ITEMS_PER_PAGE at a time.
 * Scrolling to the bottom fetches the next page. loadItems appends each page and updates pageNo,
 * itemCount and hasMore. The loadingMore flag allows one request at a time. refreshButtonPress
 * clears everything and bumps requestGeneration so that late replies from before the refresh are
 * dropped. Tapping a row opens the editor, and its result either replaces or removes that row in
 * place.
 */
package com.cyvefen.android.activity.alert;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ExpiringItemListAdapter;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ExpiringItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpiringItemActivity extends AppCompatActivity {

    /**
     * Used both to compute the request offset and to decide whether a short page means the list is
     * exhausted.
     */
    private static final int ITEMS_PER_PAGE = 20;

    private static final int ACTIVITY_EDIT_ITEM = 727;
    private static final int ACTIVITY_EXPIRING_ITEM_SETTINGS = 338;

    private ListView itemListView;
    private View itemListViewFooter;
    private ExpiringItemListAdapter itemListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ArrayList<ExpiringItemItem> itemList = new ArrayList<>();

    /**
     * pageNo counts pages already appended; itemCount is the server-reported total;
     * requestGeneration changes only on refresh and tags each request.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private int requestGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get all the views
        setContentView(R.layout.activity_expiring_item);
        itemListView = (ListView) findViewById(R.id.expiringItemListView);
        // Inflated once and reused; it is added only while more pages remain and removed
        // otherwise.
        itemListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.expiringItemContentContainer),
                getLayoutInflater());

        // Setup item list
        itemListAdapter = new ExpiringItemListAdapter(this, itemList);
        itemListView.setAdapter(itemListAdapter);

        // Process user action
        itemListView.setOnItemClickListener(
                new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions at or past the end of itemList belong to the loading footer,
                        // which has no item to edit.
                        if (position < itemList.size()) {
                            ExpiringItemItem item = (ExpiringItemItem)parent.getItemAtPosition(position);

                            Intent intent = new Intent(ExpiringItemActivity.this, EditExpiringItemItemActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("expiringItemItem", item);
                            intent.putExtras(bundle);

                            startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                        }
                    }
                });

        // Load items
        loadItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==ACTIVITY_EDIT_ITEM && resultCode==RESULT_OK) {

            Bundle bundle = data.getExtras();
            ExpiringItemItem returnedItem = (ExpiringItemItem)bundle.getSerializable("expiringItemItem");

            // Rows are matched by expiring item id. Replacing via set keeps the list size
            // unchanged, so the loop may continue. Removing one must be followed by break, or the
            // for-each iterator throws ConcurrentModificationException.
            for(ExpiringItemItem item:itemList) {
                if (returnedItem.getExpiringItemId().equals(item.getExpiringItemId())) {
                    if (bundle.getString("action").equals("update")) {
                        itemList.set(itemList.indexOf(item), returnedItem);
                    }
                    else if (bundle.getString("action").equals("delete")) {
                        itemList.remove(item);
                        break;
                    }
                }
            }

            itemListAdapter.notifyDataSetChanged();
            refreshUI();
        }
    }

    @Override
    public void onBackPressed() {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * An empty list shows a non-loading message in place of the list; otherwise the indicator is
     * hidden.
     */
    private void refreshUI() {
        if(itemList.size() > 0)
            loadingIndicatorHelper.hideLoadingIndicator();
        else
            loadingIndicatorHelper.showLoadingIndicator("目前没有临近保质期商品", false);
    }

    private void loadItems() {
        // Calls made while a request is in flight are ignored, so scroll events cannot start
        // overlapping page fetches.
        if(!loadingMore) {
            loadingMore = true;
            // Captures the current generation so the callback can recognize a reply that belongs
            // to a list cleared since it was sent.
            final int generation = requestGeneration;

            ServiceAdapter serviceAdapter = new ServiceAdapter("expiring_item/get_expiring_items", true,
                    new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String serviceResult, JSONObject serviceReturnData) {
                            // A stale reply returns without clearing loadingMore, which is why
                            // refreshButtonPress resets that flag itself.
                            if (generation != requestGeneration)
                                return;
                            if (serviceResult.equals("SUCCESS")) {
                                try {
                                    JSONObject returnData = serviceReturnData.getJSONObject("return_data");
                                    itemCount = returnData.getInt("expiring_item_count");
                                    JSONArray jsonArray = returnData.getJSONArray("expiring_items");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        ExpiringItemItem item = new ExpiringItemItem(jsonArray.getJSONObject(i));
                                        itemList.add(item);
                                    }
                                    // pageNo advances only after a page parsed fully; a failure
                                    // keeps the same offset for the next attempt.
                                    pageNo++;

                                    // Example with a total of 45: pages of 20 and 20 leave 40 <
                                    // 45, so hasMore stays true; the last page of 5 is short, so
                                    // it becomes false.
                                    hasMore = ((jsonArray.length() >= ITEMS_PER_PAGE) && (itemList.size() < itemCount));

                                    if(hasMore) {
                                        // The count check keeps the footer from being added twice
                                        // across successive pages.
                                        if(itemListView.getFooterViewsCount() == 0)
                                            itemListView.addFooterView(itemListViewFooter);
                                    }else {
                                        itemListView.removeFooterView(itemListViewFooter);
                                    }

                                    if(itemCount > 0) {
                                        // The listener is replaced after each successful load with
                                        // a non-zero total; it reads the fields live, so it always
                                        // sees the latest pageNo and hasMore.
                                        itemListView.setOnScrollListener(new ListView.OnScrollListener() {
                                            @Override
                                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            }

                                            @Override
                                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                // Fires when the last row, including the footer, is
                                                // visible; the offset check is a second guard
                                                // against asking past the total.
                                                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                                                    if ((!loadingMore) && hasMore) {
                                                        if (pageNo * ITEMS_PER_PAGE < itemCount)
                                                            loadItems();
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    itemListAdapter.notifyDataSetChanged();
                                    refreshUI();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(),"加载失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),"加载失败", Toast.LENGTH_LONG).show();
                            }

                            loadingMore = false;
                        }
                    });

            // The offset is derived from the number of pages loaded, e.g. pageNo 2 requests items
            // starting at 40.
            serviceAdapter.execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Integer>("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair<String, Integer>("count", ITEMS_PER_PAGE));
        }
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void settingButtonPress(View view) {
        Intent intent = new Intent(this, ExpiringItemSettingActivity.class);
        startActivityForResult(intent, ACTIVITY_EXPIRING_ITEM_SETTINGS);
    }

    /**
     * Clearing the list and footer first shows the emptied list at once. Bumping the generation
     * before loading makes any in-flight reply be discarded rather than appended to the fresh
     * list.
     */
    public void refreshButtonPress(View view) {
        itemList.clear();
        itemListView.removeFooterView(itemListViewFooter);
        itemListAdapter.notifyDataSetChanged();

        requestGeneration++;
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;

        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        loadItems();
    }
}
