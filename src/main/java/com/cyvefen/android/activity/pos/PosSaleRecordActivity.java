/*
 * Lists the shop's POS sale records from the pos_sale_record/search service, one page at a time,
 * filtered by an optional keyword. onCreate wires up the list, the loading footer and the search
 * box, then starts the first request. searchItems appends each returned page to salesList, which
 * SaleListAdapter reads directly, and installs a scroll listener that asks for the next page when
 * the list's end comes into view. searchButtonPress resets all paging state and advances
 * searchGeneration before searching again. Tapping a row opens PosSaleRecordDetailsActivity with
 * that sale as a serializable extra.
 */
package com.cyvefen.android.activity.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.PosSaleItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosSaleRecordActivity extends AppCompatActivity {
    private ListView saleListView;
    /**
     * Backing list shared with SaleListAdapter. searchItems appends to it and searchButtonPress
     * clears it, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<PosSaleItem> salesList = new ArrayList<PosSaleItem>();
    /**
     * Footer row kept on the list only while hasMore is true. It signals that another page will
     * load on scroll.
     */
    private View loadingListViewFooter;
    private SaleListAdapter saleListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private EditText keywordEdit;
    /**
     * Keyword sent with every page request. It is read from the edit box only when a search
     * starts, so later pages reuse the keyword of the current results even if the box has changed
     * since.
     */
    private String keywords = "";
    /**
     * Number of pages loaded for the current search. The next request's offset is pageNo *
     * ITEMS_PER_PAGE, so it must only grow after a page is actually appended.
     */
    private int pageNo = 0;
    private final static int ITEMS_PER_PAGE = 20;
    /**
     * Total number of matching sales, as reported by the server in sale_count.
     */
    private int itemCount = 0;
    /**
     * True while a request is in flight. It stops scroll events from firing overlapping page
     * requests.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Advanced on every new search so that responses to an earlier search are ignored.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_sale_record);

        saleListView = (ListView)findViewById(R.id.posSaleRecordListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)this.findViewById(R.id.posSaleRecordContentContainer), getLayoutInflater());
        keywordEdit = (EditText)findViewById(R.id.posSaleRecordKeywordEdit);

        saleListAdapter = new SaleListAdapter(this, salesList);
        saleListView.setAdapter(saleListAdapter);
        saleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Ignore clicks on the loading footer
                if (position < salesList.size()) {
                    PosSaleItem saleItem = (PosSaleItem) parent.getItemAtPosition(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("posSaleItem", saleItem);
                    Intent intent = new Intent(PosSaleRecordActivity.this, PosSaleRecordDetailsActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 90);
                }
            }
        });

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });

        // The blocking indicator stays up until searchItems hides it or swaps it for an
        // empty-result message.
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        searchItems();
    }

    /**
     * Requests one page starting at offset pageNo * ITEMS_PER_PAGE and appends the results. It
     * does nothing while another request is pending. The current searchGeneration is captured here
     * so the callback can tell whether a newer search started meanwhile.
     */
    private void searchItems() {
        if (!loadingMore) {
            loadingMore = true;
            final int generation = searchGeneration;
            ServiceAdapter serviceAdapter = new ServiceAdapter("pos_sale_record/search", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject json_object) {
                    // A stale response leaves the list and flags alone; searchButtonPress has
                    // already reset loadingMore for the new search.
                    if (generation != searchGeneration)
                        return;
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject return_data = json_object.getJSONObject("return_data");
                            itemCount = return_data.getInt("sale_count");

                            JSONArray sale_records = return_data.getJSONArray("sale_records");
                            for (int index = 0; index < sale_records.length(); index++)
                            {
                                PosSaleItem saleItem = new PosSaleItem(sale_records.getJSONObject(index));
                                salesList.add(saleItem);
                            }
                            // pageNo advances only on success, so after a failure the next scroll
                            // retries the same offset.
                            pageNo++;

                            // A short page or reaching the server total ends paging. Example with
                            // sale_count 45: pages of 20, 20 and 5 give list sizes 20, 40 and 45;
                            // the third page has 5 < 20 records, so hasMore becomes false and the
                            // footer is removed.
                            hasMore = (sale_records.length() >= ITEMS_PER_PAGE && salesList.size() < itemCount);
                            if (hasMore)
                            {
                                // The footer count check keeps the footer from being added a
                                // second time on later pages.
                                if (saleListView.getFooterViewsCount() == 0)
                                    saleListView.addFooterView(loadingListViewFooter);
                            }
                            else
                                saleListView.removeFooterView(loadingListViewFooter);
                            // The listener is set again after every successful page, and each call
                            // replaces the previous one.
                            if (itemCount > 0) {
                                saleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Load the next page once the end of the list is visible
                                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                            if (!loadingMore && hasMore) {
                                                // pageNo is advanced only when a page loads, and the
                                                // request below reads it for its offset; the bound
                                                // check stops paging past the server's total.
                                                if (pageNo * ITEMS_PER_PAGE < itemCount)
                                                    searchItems();
                                            }
                                        }
                                    }
                                });

                                // The indicator is hidden only when there are results; with none,
                                // it turns into one of the two empty-result messages below.
                                loadingIndicatorHelper.hideLoadingIndicator();
                            }
                            else if (TextUtils.isEmpty(keywordEdit.getText()))
                                loadingIndicatorHelper.showLoadingIndicator("暂时没有收银单据", false);
                            else
                                loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的收银单据", false);

                            saleListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Any JSON or parsing error lands here. Items appended before the
                            // error stay in the list.
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // Cleared on both success and failure, so the next scroll to the end can
                    // request again.
                    loadingMore = false;
                }
            });
            // offset and count give server-side paging: page 0 sends 0/20, page 1 sends 20/20, and
            // so on.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("keyword", keywords),
                    new Pair<String, Object>("offset", pageNo * ITEMS_PER_PAGE),
                    new Pair<String, Object>("count", ITEMS_PER_PAGE));
        }
    }

    /**
     * Reads the activity's salesList by reference, so it reflects appends and clears once
     * notified.
     */
    class SaleListAdapter extends BaseAdapter {
        private ArrayList<PosSaleItem> mList;
        private Context context;
        public SaleListAdapter(Context c, ArrayList<PosSaleItem> list) {
            super();
            this.context = c;
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call; convertView is not reused.
            View view = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_pos_sale_record_cell, parent, false);
            TextView numberText = (TextView)view.findViewById(R.id.posSaleRecordNumberText);
            TextView timeText = (TextView)view.findViewById(R.id.posSaleRecordTimeText);
            TextView amountText = (TextView)view.findViewById(R.id.posSaleRecordAmountText);

            PosSaleItem item = (PosSaleItem)getItem(position);
            numberText.setText(item.getSaleNumber());
            timeText.setText(item.getSalePrintTime());
            // The price is formatted with the sale's own currency.
            amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(item.getCurrency(), item.getAmount()));

            return view;
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void downloadButtonPress(View v) {
        // Only shows an informational dialog that points users to the web admin for exporting. No
        // data is exported from here.
        new AlertDialog.Builder(this).setTitle("导出数据").setMessage("电脑端后台管理支持导出销售单数据，请登录电脑网页版后台管理，选择线下收银菜单中的‘导出销售单’。\n\n使用电脑网页后台管理，请登录官网:\nwebadmin.example").setNegativeButton("好的", null).show();
    }

    /**
     * Starts a new search with the edit box text, discarding all loaded pages.
     */
    public void searchButtonPress(View v) {
        keywords = keywordEdit.getText().toString();
        // Advancing the generation first makes any in-flight callback from the old search return
        // without touching the cleared list.
        searchGeneration++;

        salesList.clear();
        saleListView.removeFooterView(loadingListViewFooter);
        pageNo = 0;
        itemCount = 0;
        // Cleared even if an old request is still pending, so the searchItems call below is not
        // blocked; that old response is dropped by the generation check.
        loadingMore = false;
        hasMore = true;

        saleListAdapter.notifyDataSetChanged();
        loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

        AppGlobal.dismissKeyboard(this, keywordEdit);

        searchItems();
    }
}
