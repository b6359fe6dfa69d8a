/*
 * Shows the current shop's activity log as a paged list, filtered by a staff username picked from
 * a context menu. onCreate starts two requests: one fetches the usernames for the menu, the other
 * fetches the first page of logs. searchShopLog appends each page to logList, which the adapter
 * shares, and works out hasMore from the page size and the server's total count. A scroll listener
 * calls searchShopLog again when the list bottom is reached. Picking a filter resets the paging
 * state and bumps searchGeneration, so a late reply for the old filter is ignored.
 */
package com.cyvefen.android.activity.shopLog;

import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopActivityLogItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopLogActivity extends AppCompatActivity {

    /**
     * Page size, sent as count. The offset is pageNo times this, so pageNo 2 asks from offset 40.
     */
    private static final int LOGS_PER_PAGE = 20;

    /**
     * Stays null until loadUsernames succeeds, and usernamePress opens the menu only once it is
     * non-null.
     */
    private ArrayList<String> usernames = null;

    /**
     * Shows the current filter title, and searchShopLog reads it back to build the username
     * parameter of each request.
     */
    private TextView usernameText;

    private ListView logListView;
    private ShopLogListAdapter logListAdapter;
    /**
     * Footer row that is attached only while hasMore is true and removed otherwise.
     */
    private View loadingListViewFooter;

    /**
     * The same list object is handed to logListAdapter, so clearing or appending here changes the
     * rows shown after notifyDataSetChanged.
     */
    private ArrayList<ShopActivityLogItem> logList = new ArrayList<>();

    /**
     * Zero-based page of the latest request; onScroll raises it and onSearchShopLogFailed lowers
     * it.
     */
    private int pageNo = 0;
    /**
     * Total count reported by the server for the current filter, refreshed on every page; zero
     * means the empty message is shown.
     */
    private int itemCount = 0;

    /**
     * Set when a search starts and cleared at the end of its callback, so a second scroll event
     * cannot start an overlapping request.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;

    /**
     * Goes up each time the filter changes, so a response for an earlier filter is ignored.
     */
    private int searchGeneration = 0;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_log);

        // get UI elements
        usernameText = (TextView) findViewById(R.id.shopLogUsernameText);

        logListView = (ListView) findViewById(R.id.shopLogListView);
        // Inflated once with no parent and then added to or removed from the list as paging state
        // changes.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout) findViewById(R.id.shopLogContentContainer), getLayoutInflater());

        // initialize UI
        logListAdapter = new ShopLogListAdapter(logList);
        logListView.setAdapter(logListAdapter);

        loadingIndicatorHelper.hideLoadingIndicator();
        // The indicator stays over the list until the first page arrives, when searchShopLog hides
        // it or replaces it with a message.
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        // Both requests start at once; the log search does not wait for the usernames, it only
        // reads the title text.
        loadUsernames();
        searchShopLog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every entry uses the anchor view's id, so onContextItemSelected tells entries apart only
        // by title. searchShopLog maps this first title to an empty username, and the last title
        // is the one that changes nothing.
        menu.add(Menu.NONE, v.getId(), 0, "全部员工");
        for (String username : usernames) {
            menu.add(Menu.NONE, v.getId(), 0, username);
        }
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Any other title, even the filter already shown, counts as a new filter and reloads from
        // page 0.
        if (!item.getTitle().equals("取消")) {
            usernameText.setText(item.getTitle());

            logList.clear();
            // Rows, footer and paging state are reset before the new search.
            logListView.removeFooterView(loadingListViewFooter);
            logListAdapter.notifyDataSetChanged();

            pageNo = 0;
            itemCount = 0;
            // Clearing loadingMore lets searchShopLog start even while an older request is still
            // pending. The bumped generation makes that older callback return without touching the
            // list.
            loadingMore = false;
            hasMore = true;
            ++searchGeneration;

            loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
            searchShopLog();
        }

        // Returning false leaves the selection unconsumed.
        return false;
    }

    /**
     * Fetches the shop's usernames into a new list. On a failed status only a toast is shown and
     * usernames keeps its previous value, which is null on first load.
     */
    private void loadUsernames() {
        (new ServiceAdapter("shop_log/load_usernames", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnJsonObject) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONArray returnDataArray = returnJsonObject.getJSONArray("return_data");

                        usernames = new ArrayList<>();

                        for (int i = 0; i < returnDataArray.length(); ++i) {
                            usernames.add(returnDataArray.getString(i));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        })).execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    /**
     * Requests one page at offset pageNo * LOGS_PER_PAGE with the current filter. If a request is
     * already in flight, the call does nothing.
     */
    private void searchShopLog() {
        if (!loadingMore) {
            loadingMore = true;
            // Captured now so the callback can tell whether the filter changed while the request
            // was out.
            final int generation = searchGeneration;

            (new ServiceAdapter("shop_log/search_logs", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject returnJsonObject) {
                    // A response for an earlier filter is dropped.
                    if (generation != searchGeneration) {
                        return;
                    }

                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnDataObj = returnJsonObject.getJSONObject("return_data");
                            itemCount = returnDataObj.getInt("log_count");

                            JSONArray returnDataArray = returnDataObj.getJSONArray("shop_logs");

                            for (int i = 0; i < returnDataArray.length(); ++i) {
                                JSONObject logObj = returnDataArray.getJSONObject(i);

                                ShopActivityLogItem logItem = new ShopActivityLogItem(logObj);
                                logList.add(logItem);
                            }

                            // Example with 45 logs: page 0 returns 20, and 20 < 45 so paging
                            // continues. Page 1 brings the list to 40. Page 2 returns 5 rows,
                            // below the page size, so paging stops. A full page that reaches the
                            // total, such as 40 of 40, also stops it.
                            hasMore = returnDataArray.length() >= LOGS_PER_PAGE &&
                                    logList.size() < itemCount;

                            if (hasMore) {
                                // The footer stays attached across pages, so this check keeps it
                                // from being added twice.
                                if (logListView.getFooterViewsCount() == 0) {
                                    logListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                logListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // attach a listener when there is at least 1 item to load a next batch if the list hits bottom
                                logListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView absListView, int state) {
                                        // do nothing
                                    }

                                    @Override
                                    public void onScroll(AbsListView absListView, int firstVisiblePosition,
                                                         int visibleItemCount, int totalItemCount) {
                                        // totalItemCount includes the footer row, so this holds
                                        // when the last visible row is the final one.
                                        if ((firstVisiblePosition + visibleItemCount == totalItemCount)
                                                && !loadingMore && hasMore) {
                                            ++pageNo;

                                            // pageNo is advanced before the check. With itemCount
                                            // 45, pageNo 2 gives offset 40 < 45 and loads; pageNo
                                            // 3 would give 60 and send nothing.
                                            if ((pageNo * LOGS_PER_PAGE) < itemCount) {
                                                searchShopLog();
                                            }
                                        }
                                    }
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else { // no item
                                loadingIndicatorHelper.showLoadingIndicator("暂时没有操作日志", false);
                            }

                            logListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                            onSearchShopLogFailed();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        onSearchShopLogFailed();
                    }

                    // Reached on every branch except the stale return above, so the next scroll
                    // can load again. A stale reply leaves the flag as the newer search set it.
                    loadingMore = false;
                }
            })).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("username", usernameText.getText().equals("全部员工") ? "" : usernameText.getText()),
                    new Pair<String, Object>("keyword", ""),
                    new Pair<String, Object>("offset", pageNo * LOGS_PER_PAGE),
                    new Pair<String, Object>("count", LOGS_PER_PAGE)
            );
        }
    }

    /**
     * Steps pageNo back so a later scroll asks for the same page again. The failure message covers
     * the list only when nothing is loaded yet; rows already shown stay visible.
     */
    private void onSearchShopLogFailed() {
        if (pageNo > 0) {
            --pageNo;
        }
        if (logList.isEmpty()) {
            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
        }
    }

    public void usernamePress(View v) {
        if (usernames != null) {
            // The view is registered only around openContextMenu, so a long press on it does not
            // open the menu.
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Row adapter over the activity's logList; the item id is just the row position.
     */
    public class ShopLogListAdapter extends BaseAdapter {
        private ArrayList<ShopActivityLogItem> mList;

        public ShopLogListAdapter(ArrayList<ShopActivityLogItem> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // A fresh row is inflated on every call, and the recycled view v is not reused.
            View rowView = getLayoutInflater().inflate(R.layout.listview_shop_log_cell, parent, false);

            TextView usernameCellText = (TextView) rowView.findViewById(R.id.shopLogCellUsernameText);
            TextView timeCellText = (TextView) rowView.findViewById(R.id.shopLogCellTimeText);
            TextView logCellText = (TextView) rowView.findViewById(R.id.shopLogCellLogText);

            ShopActivityLogItem logItem = (ShopActivityLogItem) getItem(pos);

            usernameCellText.setText(logItem.getUsername());
            timeCellText.setText(logItem.getLogTime());
            logCellText.setText(logItem.getLogContent());

            return rowView;
        }
    }
}
