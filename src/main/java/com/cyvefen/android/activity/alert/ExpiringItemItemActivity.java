/*
 * Shows the expiry records of one item, passed in as the "itemItem" extra, in a list fetched from
 * the "expiring_item_item/get_expiring_item_items" service twenty records at a time. loadItems
 * appends each page to expiringItemList, which the adapter reads directly. It also installs a
 * scroll listener that requests the next page once the last row is visible, and the loadingMore
 * flag keeps a second paged request from starting while one is pending. Records created or edited
 * in the child screens come back through onActivityResult, which patches the same list in place
 * and calls refreshUI to switch between the list and the empty-list message.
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
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpiringItemItemActivity extends AppCompatActivity {

    /**
     * Page size. It is sent as "count", and pageNo * ITEMS_PER_PAGE gives each request's "offset".
     */
    private final static int ITEMS_PER_PAGE = 20;

    private final static int ACTIVITY_CREATE_ITEM = 338;
    private final static int ACTIVITY_EDIT_ITEM = 767;

    /**
     * Footer row shown under the list only while more records may exist. It is inflated once so
     * the same instance can be added and removed.
     */
    private View loadingListViewFooter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ItemItem itemItem;
    private ListView expiringItemListView;
    private ExpiringItemListAdapter expiringItemListAdapter;
    private ArrayList<ExpiringItemItem> expiringItemList = new ArrayList<>();

    /**
     * pageNo is the zero-based page last requested, itemCount is the server's total, loadingMore
     * is true while a request is pending, and hasMore says whether another page may exist.
     */
    private int pageNo = 0;
    private int itemCount = 0;
    private boolean loadingMore = false;
    private boolean hasMore = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expiring_item_item);

        Bundle bundle = getIntent().getExtras();
        // The caller must supply the item as a serializable extra, and its id scopes every
        // request.
        itemItem = (ItemItem)bundle.getSerializable("itemItem");

        expiringItemListView = (ListView) findViewById(R.id.expiringItemItemListView);

        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.expiringItemItemContentContainer), getLayoutInflater());

        expiringItemListAdapter = new ExpiringItemListAdapter(this, expiringItemList);

        expiringItemListView.setAdapter(expiringItemListAdapter);
        expiringItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A click on the footer row reports a position at or past the list size, so such
                // positions are ignored.
                if (position < expiringItemList.size()) {

                    ExpiringItemItem expiringItemItem = (ExpiringItemItem) parent.getItemAtPosition(position);

                    Intent intent = new Intent(ExpiringItemItemActivity.this, EditExpiringItemItemActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("expiringItemItem", expiringItemItem);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
                }
            }
        });

        // The blocking indicator stays until the first page answers, which hides it or replaces it
        // with the empty-list message.
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        loadItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTIVITY_CREATE_ITEM:

                if (resultCode == RESULT_OK) {

                    Bundle bundle = data.getExtras();
                    ExpiringItemItem expiringItemItem = (ExpiringItemItem)bundle.getSerializable("expiringItemItem");
                    // A new record is inserted at index 0 without a reload, and the count and
                    // paging state stay unchanged.
                    expiringItemList.add(0, expiringItemItem);

                    expiringItemListAdapter.notifyDataSetChanged();

                    refreshUI();
                }

                break;
            case ACTIVITY_EDIT_ITEM:

                if (resultCode == RESULT_OK) {

                    Bundle bundle = data.getExtras();
                    ExpiringItemItem expiringItemItem = (ExpiringItemItem)bundle.getSerializable("expiringItemItem");

                    // The returned record is matched by id, and the "action" extra chooses between
                    // replacing it in place and removing it.
                    for (ExpiringItemItem iItem : expiringItemList) {
                        if (expiringItemItem.getExpiringItemId().equals(iItem.getExpiringItemId())) {

                            if (bundle.getString("action").equals("update")) {
                                expiringItemList.set(expiringItemList.indexOf(iItem), expiringItemItem);
                            } else if (bundle.getString("action").equals("delete")) {
                                // The break leaves the for-each loop right after the removal,
                                // because iterating on after a structural change would throw
                                // ConcurrentModificationException.
                                expiringItemList.remove(iItem);
                                break;
                            }
                        }
                    }

                    expiringItemListAdapter.notifyDataSetChanged();

                    refreshUI();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Runs after a local insert or delete, so deleting the last row shows the empty-list message
     * and adding the first row hides it.
     */
    private void refreshUI() {

        if (expiringItemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您没有创建任何保质期记录", false);
        }
    }

    private void loadItems() {

        // A scroll event during a pending load is ignored until onComplete clears the flag.
        if (!loadingMore) {

            loadingMore = true;

            ServiceAdapter serviceAdapterDelegate = new ServiceAdapter("expiring_item_item/get_expiring_item_items", true, new ServiceAdapter.Listener() {

                @Override
                public void onComplete(String status, JSONObject returnData) {

                    if (status.equals("SUCCESS")) {

                        try {

                            JSONObject jsonData = returnData.getJSONObject("return_data");
                            itemCount = jsonData.getInt("expiring_item_count");

                            JSONArray jsonArray = jsonData.getJSONArray("expiring_items");

                            for (int i = 0; i < jsonArray.length(); i++) {

                                ExpiringItemItem expiringItemItem = new ExpiringItemItem(jsonArray.getJSONObject(i));
                                expiringItemList.add(expiringItemItem);
                            }

                            // Paging ends on a short page or once the list reaches the server
                            // total. For example, with a total of 45, pages of 20 and 20 leave
                            // hasMore true, and the third page of 5 sets it false.
                            hasMore = jsonArray.length() >= ITEMS_PER_PAGE && expiringItemList.size() < itemCount;

                            if (hasMore) {
                                // The footer is added only when none exists, so repeated pages
                                // don't stack copies.
                                if (expiringItemListView.getFooterViewsCount() == 0) {
                                    expiringItemListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                expiringItemListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {

                                // The listener is replaced after every successful page. It calls
                                // loadItems only when the last row, footer included, is visible,
                                // nothing is pending and hasMore holds.
                                expiringItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                                    public void onScrollStateChanged(AbsListView view, int scrollState) { }

                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            pageNo++;

                                            // pageNo is raised before this test. With a total of
                                            // 40, the step to page 2 gives offset 40, which is not
                                            // below 40, so no request is sent.
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                                                loadItems();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();

                            } else {
                                loadingIndicatorHelper.showLoadingIndicator("您没有创建任何保质期记录", false);
                            }

                            expiringItemListAdapter.notifyDataSetChanged();
                        }
                        catch (Exception ex) {
                            // On failure the page counter steps back so a later scroll retries the
                            // same offset; it never goes below zero.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // The flag is cleared on every outcome so later scrolls can request again.
                    loadingMore = false;
                }
            });

            serviceAdapterDelegate.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId())
                    , new Pair("item_id", itemItem.getItemId())
                    , new Pair("offset", pageNo * ITEMS_PER_PAGE)
                    , new Pair("count", ITEMS_PER_PAGE)
            );
        }
    }

    public void backButtonPress(View view) {

        // Leaving the screen drops the shared image cache before finishing.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void addButtonPress(View view) {

        Intent intent = new Intent(this, CreateExpiringItemItemActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_CREATE_ITEM);
    }
}
