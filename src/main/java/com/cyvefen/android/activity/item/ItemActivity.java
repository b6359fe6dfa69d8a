/*
 * Lists a shop's items page by page and keeps that list in step with the screens it opens.
 * onCreate wires the adapter and the click handler, then loadItems requests the first page; each
 * successful response appends items, decides whether more pages exist, and installs a scroll
 * listener that requests the next page when the bottom row comes into view. Tapping an item opens
 * its details screen for a result, and onActivityResult replaces or removes that entry depending
 * on the returned "action"; a newly created item is inserted at the top. The loadingMore flag, the
 * page counter and the server-reported total are shared between the load callback and the scroll
 * listener, and they decide when another request may start.
 */
package com.cyvefen.android.activity.item;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.category.CategoryActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemActivity extends BasicActivity {

    /**
     * Request codes that let onActivityResult tell a create result from an edit result.
     */
    private static final int ACTIVITY_CREATE_ITEM = 73;
    private static final int ACTIVITY_EDIT_ITEM = 351;
    /**
     * Used for the request count, for the offset (pageNo times this) and for detecting a short,
     * final page.
     */
    private static final int ITEMS_PER_PAGE = 20;

    private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
    private ListView itemListView;
    private View itemListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ItemListAdapter itemListAdapter;
    /**
     * Zero-based page index; the next request's offset is pageNo * ITEMS_PER_PAGE.
     */
    private int pageNo = 0;
    /**
     * Total number of items reported by the server, not the number loaded so far.
     */
    private int itemCount = 0;
    /**
     * True while a request is in flight; loadItems ignores calls while it is set.
     */
    private boolean loadingMore = false;
    /**
     * Cleared when the last page has been reached so scrolling stops requesting pages.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        itemListView = (ListView) findViewById(R.id.itemListView);
        // Inflated once and added to or removed from the list as hasMore changes.
        itemListViewFooter = getLayoutInflater().inflate(
                R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.itemContentContainer),
                getLayoutInflater());
        itemListAdapter = new ItemListAdapter(this, itemList, ItemListAdapter.LAYOUT_DEFAULT,
                AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);


        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The loading footer occupies the position just past the last item, so this check
                // ignores taps on it.
                if (position < itemList.size()) {
                    ItemItem selectedItem = (ItemItem) parent.getItemAtPosition(position);

                    // Get selected item's details
                    Intent intent = new Intent(ItemActivity.this, ItemDetailsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("itemItem", selectedItem);
                    intent.putExtras(extras);
                    // Started for a result so that edits and deletions made in the details screen
                    // come back to onActivityResult.
                    startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                }
            }
        });


        loadItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTIVITY_CREATE_ITEM:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    ItemItem addedItem = (ItemItem) extras.getSerializable("itemItem");
                    // New items go to the top, so they are visible without scrolling.
                    itemList.add(0, addedItem);
                    itemListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
            case ACTIVITY_EDIT_ITEM:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    ItemItem editedItem = (ItemItem) extras.getSerializable("itemItem");
                    // Update uses set, which leaves the list size alone, so the loop can continue;
                    // delete must break at once because continuing a for-each after remove throws
                    // ConcurrentModificationException.
                    for (ItemItem item : itemList) {
                        if (editedItem.getItemId().equals(item.getItemId())) {
                            // Only "update" and "delete" change the list; any other action value
                            // leaves it as it was before the adapter refresh.
                            if(extras.getString("action").equals("update"))
                                itemList.set(itemList.indexOf(item), editedItem);
                            else if (extras.getString("action").equals("delete")) {
                                itemList.remove(item);
                                break;
                            }
                        }
                    }
                    itemListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The image cache is cleared on every exit path, both the back key and the back button.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    private void refreshUI() {
        // An empty list shows a message in the loading indicator in place of a blank list.
        if (itemList.size() > 0)
            loadingIndicatorHelper.hideLoadingIndicator();
        else
            loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何商品", false);
    }

    private void loadItems() {
        // onScroll can fire many times while a page is loading; this flag keeps those calls from
        // starting overlapping requests.
        if (!loadingMore) {
            loadingMore = true;
            ServiceAdapter sa = new ServiceAdapter(
                    "item/get_items",
                    true,
                    new ServiceAdapter.Listener() {
                        public void onComplete(String status, JSONObject r) {
                            if (status.equals("SUCCESS")) {
                                try {
                                    JSONObject objReturnData = r
                                            .getJSONObject("return_data");
                                    itemCount = objReturnData.getInt("item_count");
                                    JSONArray itemArray = objReturnData
                                            .getJSONArray("items");
                                    for (int i = 0; i < itemArray.length(); i++) {
                                        ItemItem item = new ItemItem(itemArray
                                                .getJSONObject(i));
                                        itemList.add(item);
                                    }

                                    // A page shorter than 20 or a list that already holds
                                    // itemCount entries ends paging; with 45 items, pages return
                                    // 20, 20 and 5, and the 5-item page clears hasMore.
                                    hasMore = itemArray.length() < ITEMS_PER_PAGE
                                            || itemList.size() >= itemCount ? false
                                            : true;
                                    if (hasMore) {
                                        // Show loading footer
                                        if (itemListView.getFooterViewsCount() == 0)
                                            itemListView
                                                    .addFooterView(itemListViewFooter);
                                    } else {
                                        itemListView.removeFooterView(itemListViewFooter);
                                    }

                                    // The listener is set again after each successful load,
                                    // replacing the previous one, and is not set at all when the
                                    // shop has no items.
                                    if (itemCount > 0) {
                                        itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            }

                                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                // Fires when the last visible row is the last row of
                                                // the adapter, which includes the footer while it is
                                                // shown.
                                                if (firstVisibleItem + visibleItemCount == totalItemCount &&
                                                        loadingMore == false &&
                                                        hasMore == true) {
                                                    pageNo++;
                                                    // The page counter moves first and the request is
                                                    // sent only when the new offset is still below the
                                                    // total; with itemCount 40 and pageNo going to 2, 2
                                                    // * 20 = 40 is not below 40, so nothing is
                                                    // requested.
                                                    if (pageNo * ITEMS_PER_PAGE < itemCount)
                                                        loadItems();
                                                }
                                            }
                                        });
                                    }
                                    itemListAdapter.notifyDataSetChanged();
                                    refreshUI();
                                } catch (Exception e) {
                                    // Stepping back one page means the next scroll retries the
                                    // same offset instead of skipping the failed page.
                                    if (pageNo > 0)
                                        pageNo--;
                                    Toast.makeText(getApplicationContext(), "加载失败",
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (pageNo > 0)
                                    pageNo--;
                                Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                            }

                            // Cleared after every response, successful or not, so the next scroll
                            // or call can load again.
                            loadingMore = false;

                        }
                    }
            );

            // The offset is derived from the page counter; page 2 requests offset 40 with count
            // 20.
            sa.execute(new Pair("shop_id", AppGlobal.getInstance().getShop()
                            .getShopId()),
                    new Pair("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair("count", ITEMS_PER_PAGE));
        }
    }

    public void backButtonPress(View view) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void addButtonPress(View view) {
        Intent intent = new Intent(this, CreateItemActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
    }

    public void categoryButtonPress(View view) {
        Intent intent = new Intent(this, CategoryActivity.class);
        startActivity(intent);
    }

    public void searchButtonPress(View view) {
        Intent intent = new Intent(this, SearchItemActivity.class);
        startActivity(intent);
    }

    /**
     * Shows an information dialog about importing items from the web back office; the button has
     * no listener and only closes the dialog.
     */
    public void importButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("电脑端商品导入")
                .setMessage(
                        "电脑端后台管理支持商品批量导入，请登录电脑网页版后台管理，选择商品菜单中的‘快速添加’，点击右上角的导入功能。\n\n电脑后台同时支持批量修改和删除商品，使用电脑网页后台管理，请登录官网:\nstorefront.example")
                .setNegativeButton("好的", null).show();
    }

}
