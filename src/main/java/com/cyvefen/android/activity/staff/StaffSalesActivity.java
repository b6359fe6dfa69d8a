/*
 * Lists orders placed by staff in pages of ORDERS_PER_PAGE, filtered by one staff username or all
 * staff and by keywords. The username list loads first; until it arrives, usernames stays null and
 * both the picker and search do nothing. A search resets the paging state, advances
 * searchGeneration and calls searchOrders, which appends each page to orderList. After a page with
 * results, a scroll listener requests further pages when the list's end is visible. loadingMore
 * allows one request at a time, and generation checks drop replies from an earlier search.
 */
package com.cyvefen.android.activity.staff;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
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
import com.cyvefen.android.activity.order.OrderDetailsActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.OrderListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaffSalesActivity extends AppCompatActivity {

    /**
     * Sent as "count" and used to derive "offset" as pageNo × 20, so pageNo 2 requests offset 40.
     */
    private static final int ORDERS_PER_PAGE=20;

    private TextView usernameText;
    /**
     * Null until loadUsernames succeeds. It gates usernamePress and searchButtonPress, and
     * onCreateContextMenu iterates it.
     */
    private ArrayList<String> usernames=null;
    private EditText keywordEdit;
    private ListView orderListView;
    /**
     * Attached under the list only while hasMore is true.
     */
    private View loadingListViewFooter;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private OrderListAdapter orderListAdapter;
    private ArrayList<OrderItem> orderList=new ArrayList<>();
    /**
     * Captured when search is pressed, so later edits to keywordEdit don't change the query for
     * further pages of the same search.
     */
    private String keywords="";
    private int pageNo=0;
    /**
     * The total the server reports for the current search, compared with orderList's size and
     * pageNo to decide whether more pages exist.
     */
    private int itemCount=0;
    /**
     * True while a request is outstanding; searchOrders does nothing while it is set, so scrolling
     * cannot issue duplicate page requests.
     */
    private boolean loadingMore=false;
    private boolean hasMore=true;
    /**
     * Advanced by each new search, so responses to requests of an earlier search are ignored.
     */
    private int searchGeneration=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_staff_sales);

        usernameText=(TextView) findViewById(R.id.staffSalesUsernameText);
        orderListView = (ListView) findViewById(R.id.staffSalesListView);
        loadingListViewFooter=getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper=new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.staffSalesContentContainer), getLayoutInflater());
        keywordEdit=(EditText) findViewById(R.id.staffSalesKeywordEdit);

        orderListAdapter =new OrderListAdapter(this, orderList);
        orderListView.setAdapter(orderListAdapter);

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View list, int index, long id) {
                // The footer sits after the last order, so this check keeps a tap on it from being
                // read as an order.
                if(index<orderList.size()){
                    OrderItem orderItem=(OrderItem) parent.getItemAtPosition(index);

                    Intent intent = new Intent(StaffSalesActivity.this, OrderDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItem",orderItem);
                    intent.putExtras(bundle);
                    // The request code is not checked on return; onActivityResult treats any
                    // RESULT_OK result as an updated order.
                    startActivityForResult(intent, 90);
                }
            }
        });

        loadingIndicatorHelper.hideLoadingIndicator();

        // The keyboard's search action goes through the same path as the search button.
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    searchButtonPress(null);
                    return true;
                }else{
                    return false;
                }
            }
        });

        // The label and a spinner hold until the username list arrives.
        usernameText.setText("加载中");
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
        loadUsernames();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        // Entries are all-staff first, then each loaded username, then cancel. All of them share
        // the view's id, so a selection is told apart only by its title.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, v.getId(), 0, "全部员工");
        for(String username: usernames){
            menu.add(0, v.getId(), 0, username);
        }
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        super.onContextItemSelected(item);
        // Picking a name only changes the label; searchOrders reads the label when sending, so the
        // filter applies from the next search.
        if(!item.getTitle().equals("取消")){
            usernameText.setText(item.getTitle());
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // The order with the same id is replaced in place; set keeps the list's size, so the
        // for-each loop stays valid.
        if(resultCode==RESULT_OK){
            Bundle extras = data.getExtras();
            OrderItem orderItem= (OrderItem) extras.getSerializable("orderItem");

            for(OrderItem oi: orderList){
                if(orderItem.getOrderId().equals(oi.getOrderId())){
                    orderList.set(orderList.indexOf(oi), orderItem);
                }
            }
            orderListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared image cache before closing, just as backButtonPress does.
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    /**
     * On success the picker and search become usable, the label shows all staff and the overlay
     * prompts the user to tap search. On failure usernames stays null, so only a toast is shown
     * and both stay disabled.
     */
    private void loadUsernames(){
        ServiceAdapter task=new ServiceAdapter("staff_sales/load_usernames", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String returnCode, JSONObject returnJson) {
                if(returnCode.equals("SUCCESS")){
                    try {
                        JSONArray usernameArray = returnJson.getJSONArray("return_data");
                        usernames=new ArrayList<>();
                        for(int i=0;i<usernameArray.length();i++){
                            usernames.add(usernameArray.getString(i));
                        }
                        usernameText.setText("全部员工");
                        loadingIndicatorHelper.showLoadingIndicator("点击搜索按钮查看员工订单", false);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败",Toast.LENGTH_LONG).show();
                    }
                }
                else Toast.makeText(getApplicationContext(), "加载失败",Toast.LENGTH_LONG).show();
            }
        });
        task.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void searchOrders(){
        if(!loadingMore){
            loadingMore=true;
            // Captured per request. If a new search advances searchGeneration before the reply
            // arrives, the reply is ignored; that search has already reset loadingMore itself.
            final int generation=searchGeneration;
            ServiceAdapter task=new ServiceAdapter("staff_sales/search_staff_orders", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String returnCode, JSONObject returnJson) {
                    if(generation!=searchGeneration) return;
                    if(returnCode.equals("SUCCESS")){
                        try {
                            JSONObject orderBlock = returnJson.getJSONObject("return_data");
                            itemCount = orderBlock.getInt("order_count");

                            JSONArray returnData = orderBlock.getJSONArray("orders");
                            OrderItem orderItem;
                            for(int i=0;i<returnData.length();i++){
                                orderItem=new OrderItem(returnData.getJSONObject(i));
                                orderList.add(orderItem);
                            }

                            // More pages exist only if this page was full and fewer orders are
                            // held than the total. For example, 20 received with 40 of 45 held
                            // gives true, while 5 received gives false.
                            hasMore= returnData.length() >= ORDERS_PER_PAGE && orderList.size() < itemCount;
                            if(hasMore){
                                // The footer count is checked so the footer is added only once.
                                if(orderListView.getFooterViewsCount()==0){
                                    orderListView.addFooterView(loadingListViewFooter);
                                }
                            }
                            else {
                                orderListView.removeFooterView(loadingListViewFooter);
                            }

                            if (itemCount > 0) {
                                // Installed again after each page that has results. It fires when
                                // the last row, footer included, is visible, then advances pageNo
                                // and fetches only while pageNo × 20 is below the total. With 45
                                // orders, offsets 20 and 40 load but 60 does not.
                                orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            pageNo++;
                                            if ((pageNo * ORDERS_PER_PAGE) < itemCount) searchOrders();
                                        }
                                    }

                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }
                                });
                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // Zero results pick one of three messages: no keyword with all
                                // staff, no keyword with one staff member, or the keyword that
                                // found nothing.
                                if(TextUtils.isEmpty(keywordEdit.getText().toString())){
                                    if(usernameText.getText().toString().equals("全部员工")){
                                        loadingIndicatorHelper.showLoadingIndicator("目前员工没有任何订单", false);
                                    }
                                    else loadingIndicatorHelper.showLoadingIndicator("该员工目前没有任何订单", false);
                                }
                                else loadingIndicatorHelper.showLoadingIndicator("没有找到含有“"+keywordEdit.getText().toString()+"”的订单", false);
                            }

                            orderListAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "加载失败",Toast.LENGTH_LONG).show();
                            // Steps pageNo back so the next scroll asks for the same offset again;
                            // at zero it stays put.
                            if(pageNo>0) pageNo--;
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "加载失败",Toast.LENGTH_LONG).show();
                        if(pageNo>0) pageNo--;
                    }
                    // Cleared after every reply of the current generation, success or failure, so
                    // the next page can be requested.
                    loadingMore=false;
                }
            });
            task.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("username", usernameText.getText().equals("全部员工")?"":usernameText.getText()),
                    new Pair<String, Object>("keywords", keywords),
                    new Pair<String, Object>("offset", pageNo*ORDERS_PER_PAGE),
                    new Pair<String, Object>("count", ORDERS_PER_PAGE));
        }
    }

    public void usernamePress(View view){
        if(usernames!=null){
            // The view is registered only around openContextMenu, so the menu appears only through
            // this tap.
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    }

    public void backButtonPress(View view){
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void searchButtonPress(View view){
        if(usernames!=null){
            keywords=keywordEdit.getText().toString();
            // Advanced before clearing, so a reply still in flight for the previous search fails
            // its generation check and cannot append stale orders to the cleared list.
            searchGeneration++;
            orderList.clear();
            orderListView.removeFooterView(loadingListViewFooter);
            pageNo=0;
            itemCount=0;
            // Forced false so the new search is not blocked by an old request whose reply will now
            // be ignored.
            loadingMore=false;
            hasMore=true;
            orderListAdapter.notifyDataSetChanged();
            loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);
            AppGlobal.dismissKeyboard(this, keywordEdit);
            searchOrders();
        }
    }
}
