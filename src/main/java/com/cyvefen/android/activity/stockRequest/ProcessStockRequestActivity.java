/*
 * Shows one stock transfer request passed in by the launching screen, lets the user act on it, and
 * hands the updated request back. onCreate fills the list header from the passed-in request, picks
 * which footer buttons are visible from the request status and the current shop's side, and
 * fetches the request's line items from the service before revealing the list. Each footer button
 * opens a confirm dialog that stores the target status in updateStatus and then calls
 * updateStatus(). That method locks the buttons and posts to one of two endpoints. On success it
 * returns the changed request with RESULT_OK and closes.
 */
package com.cyvefen.android.activity.stockRequest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.StockRequestItem;
import com.cyvefen.android.data.StockRequestItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessStockRequestActivity extends AppCompatActivity {

    /**
     * The header and footer views are list header/footer rows, so they scroll with the items and
     * are hidden or shown along with the ListView.
     */
    private TextView idText, statusText, dateText, fromShopText, toShopText, notesText;
    private ListView requestDetailsListView;
    private Button processButton, cancelButton, rejectButton;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * The request as received from the caller; it supplies the header text, the ids sent to the
     * service, and, after a status change, the object returned to the caller.
     */
    private StockRequestItem requestItem;
    private ArrayList<StockRequestItemItem> requestItemList;
    /**
     * Target status chosen by the last confirmed dialog. While it is still "PENDING",
     * updateStatus() returns before touching the UI or the server. The async callbacks read it
     * again when they finish, so it must not change while a request is in flight.
     */
    private String updateStatus = "PENDING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_stock_request);

        Bundle extra = getIntent().getExtras();
        // Requires the launching intent to carry a serialized StockRequestItem under
        // "requestItem"; every later step in onCreate dereferences it.
        requestItem = (StockRequestItem)extra.getSerializable("requestItem");

        // list view
        requestDetailsListView = findViewById(R.id.processStockRequestListView);

        // loading view
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.processStockRequestContentContainer), getLayoutInflater());

        // header and footer
        View headerView = getLayoutInflater().inflate(R.layout.listview_process_stock_request_header, null);
        // Added before setAdapter is called in the load callback, as older ListView versions
        // require. A header added this way has null data, which the click handler relies on.
        requestDetailsListView.addHeaderView(headerView);

        idText = headerView.findViewById(R.id.processStockRequestIDText);
        statusText = headerView.findViewById(R.id.processStockRequestStatusText);
        dateText = headerView.findViewById(R.id.processStockRequestDateText);
        fromShopText = headerView.findViewById(R.id.processStockRequestFromShopText);
        toShopText = headerView.findViewById(R.id.processStockRequestToShopText);
        notesText = headerView.findViewById(R.id.processStockRequestNotesText);

        View footerView = getLayoutInflater().inflate(R.layout.listview_process_stock_request_footer, null);
        requestDetailsListView.addFooterView(footerView);

        processButton = footerView.findViewById(R.id.processStockRequestProcessButton);
        cancelButton = footerView.findViewById(R.id.processStockRequestCancelButton);
        rejectButton = footerView.findViewById(R.id.processStockRequestRejectButton);

        // data
        idText.setText(requestItem.getStockRequestId());
        // Maps the four known status codes to display labels; any other code falls through to the
        // last label.
        String status = requestItem.getStatus().equals("PENDING")?"待处理":
                requestItem.getStatus().equals("REJECTED")?"拒绝":
                        requestItem.getStatus().equals("COMPLETED")?"完成":
                                requestItem.getStatus().equals("CANCELED")?"取消":"未知";
        statusText.setText(status);
        dateText.setText(requestItem.getCreateTime());
        fromShopText.setText(requestItem.getFromShopName());
        toShopText.setText(requestItem.getToShopName());
        notesText.setText(requestItem.getNotes());

        // hide list until details are loaded
        requestDetailsListView.setVisibility(View.GONE);

        // button permission
        if(requestItem.getStatus().equals("PENDING") && requestItem.getFromShopId().equals(AppGlobal.getInstance().getShop().getShopId())) {
            cancelButton.setVisibility(View.GONE);
        } else if (requestItem.getStatus().equals("PENDING") && requestItem.getToShopId().equals(AppGlobal.getInstance().getShop().getShopId())){
            processButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
        } else {
            processButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
        }

        requestDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                // Positions count the header row, so position 0 is the header. getItemAtPosition
                // returns its null data, and the null check below skips it and the footer.
                StockRequestItemItem item = (StockRequestItemItem)parentAdapter.getItemAtPosition(position);
                if(item != null) {
                    Intent intent = new Intent(ProcessStockRequestActivity.this, StockRequestViewItemActivity.class);
                    Bundle extra = new Bundle();
                    // The item id opened in the detail screen is the one belonging to the current
                    // shop's side of the transfer: from-side ids for the sending shop, to-side ids
                    // otherwise.
                    if (requestItem.getFromShopId().equals(AppGlobal.getInstance().getShop().getShopId())) {
                        extra.putSerializable("itemId", item.getFromItemId());
                    } else {
                        extra.putSerializable("itemId", item.getToItemId());
                    }

                    intent.putExtras(extra);
                    startActivity(intent);
                }
            }
        });

        // load request details
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        // Only the items are taken from this response. The header keeps the values from the
        // passed-in request, so a freshly parsed StockRequestItem is built just to call
        // getItems().
        new ServiceAdapter("process_stock_request/get_request", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String state, JSONObject result) {
                // 1. check http return status
                if(state.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = result.getJSONObject("return_data");
                        StockRequestItem stockRequestItem = new StockRequestItem(returnData);
                        requestItemList = stockRequestItem.getItems();
                        // An empty item list counts as a failure: with zero items the failure
                        // message is shown and the list stays hidden, exactly as for a non-SUCCESS
                        // state or a parse exception.
                        if(requestItemList.size() > 0) {
                            requestDetailsListView.setAdapter(new RequestDetailListAdapter(requestItemList));
                            requestDetailsListView.setVisibility(View.VISIBLE);
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("request_id", requestItem.getStockRequestId()));
    }

    // back button pressed
    public void backButtonPress(View view) {
        this.finish();
    }

    /**
     * Must be called after updateStatus is set to COMPLETED, REJECTED or CANCELED. The UI step
     * disables all three buttons and relabels only the pressed one, so a second tap cannot send a
     * duplicate request while the first is pending.
     */
    public void updateStatus() {
        // update button UI
        if(updateStatus.equals("COMPLETED")) {
            processButton.setText("处理中...");
            processButton.setEnabled(false);
            cancelButton.setEnabled(false);
            rejectButton.setEnabled(false);
        } else if(updateStatus.equals("REJECTED")) {
            rejectButton.setText("处理中...");
            cancelButton.setEnabled(false);
            processButton.setEnabled(false);
            rejectButton.setEnabled(false);
        } else if(updateStatus.equals("CANCELED")) {
            cancelButton.setText("处理中...");
            rejectButton.setEnabled(false);
            processButton.setEnabled(false);
            cancelButton.setEnabled(false);
        } else {
            return;
        }

        // update server
        if(updateStatus.equals("COMPLETED")) {
            // Completing goes to its own endpoint, whose return_data is an object with a
            // request_state, not a plain string. The other two statuses share update_status below
            // and also send the status value.
            new ServiceAdapter("process_stock_request/process_request", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String state, JSONObject result) {
                    // 1. check http return status
                    if (state.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = result.getJSONObject("return_data");
                            // On success the status is written into the original request and sent
                            // back to the caller, which can update its own copy without reloading.
                            if (returnData.getString("request_state").equals("SUCCESS")) {
                                requestItem.setStatus(updateStatus);
                                Bundle extra = new Bundle();
                                extra.putSerializable("requestItem", requestItem);
                                Intent intent = new Intent();
                                intent.putExtras(extra);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else if(returnData.getString("request_state").equals("FAILED")){
                                String message = "以下商品存在问题：\n";
                                JSONArray itemsState = returnData.getJSONArray("items_state");
                                // Builds one sentence per problem item. Codes other than the two
                                // handled add nothing, so the message may end up as only its
                                // heading line.
                                for(int i=0;i<itemsState.length();i++) {
                                    JSONObject item = itemsState.getJSONObject(i);
                                    if(item.getString("code").equals("VARIATION_NOT_EXIST")) {
                                        message += item.getString("item_name") + " (" + item.getString("item_variation")+ ")不存在。";
                                    } else if (item.getString("code").equals("STOCK_WARNING")) {
                                        String variation = item.getString("item_variation");
                                        // The variation bracket is dropped when empty. For an item
                                        // with an empty variation, current stock 2 and requested
                                        // stock 5, the text reads the name, then the low-stock
                                        // phrase, then 2 and 5.
                                        message += item.getString("item_name") + (TextUtils.isEmpty(variation)?"":" (" + variation + ")")  + " 没有足够的库存，当前库存：" + item.getString("current_stock") +"，请求库存：" + item.getString("request_stock") + "。";
                                    }
                                }

                                // The activity may be finishing by the time the callback runs, and
                                // showing a dialog on a finishing activity can fail, so the dialog
                                // is skipped then.
                                if (!isFinishing()) new AlertDialog.Builder(ProcessStockRequestActivity.this)
                                        .setTitle("处理失败")
                                        .setMessage(message)
                                        .setNegativeButton("确定", null)
                                        .show();
                            } else {
                                // A request_state other than SUCCESS or FAILED reuses the loading
                                // overlay to show the failure text, without a spinner.
                                loadingIndicatorHelper.showLoadingIndicator("处理失败", false);
                            }
                        } catch (Exception e) {
                            // Any missing key or wrong JSON type in the response lands here,
                            // including inside the items_state loop; a partly built message is
                            // then discarded.
                            Toast.makeText(getApplicationContext(), "处理失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "处理失败", Toast.LENGTH_LONG).show();
                    }

                    // Runs after every outcome, including success where finish() was already
                    // called. Labels and enabled state are restored for all three buttons, but
                    // buttons hidden in onCreate stay hidden.
                    processButton.setText("确认调配");
                    cancelButton.setText("取消调配请求");
                    rejectButton.setText("拒绝调配");
                    processButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                    rejectButton.setEnabled(true);
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("request_id", requestItem.getStockRequestId()));
        } else {
            new ServiceAdapter("process_stock_request/update_status", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String state, JSONObject result) {
                    // 1. check http return status
                    if (state.equals("SUCCESS")) {
                        try {
                            // For update_status, return_data is read as a plain string, and only
                            // the exact value SUCCESS counts as done.
                            String returnData = result.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                requestItem.setStatus(updateStatus);
                                Bundle extra = new Bundle();
                                extra.putSerializable("requestItem", requestItem);
                                Intent intent = new Intent();
                                intent.putExtras(extra);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "处理失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "处理失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "处理失败", Toast.LENGTH_LONG).show();
                    }

                    processButton.setText("确认调配");
                    cancelButton.setText("取消调配请求");
                    rejectButton.setText("拒绝调配");
                    processButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                    rejectButton.setEnabled(true);
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("request_id", requestItem.getStockRequestId()), new Pair("status", updateStatus));
        }
    }

    // process request
    public void processButtonPress(View view) {
        // Only the positive button sets the target status and starts the update; the negative
        // button just closes the dialog, leaving updateStatus unchanged.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您确定要处理调配请求吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the call because updateStatus() and its callback both branch
                        // on this field.
                        updateStatus = "COMPLETED";
                        updateStatus();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // cancel request
    public void cancelButtonPress(View view) {
        // ask user to confirm
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您确定要取消调配请求吗?")
                .setPositiveButton("取消调配请求", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateStatus = "CANCELED";
                        updateStatus();
                    }
                })
                .setNegativeButton("不取消", null)
                .show();
    }

    // reject request
    public void rejectButtonPress(View view) {
        // ask user to confirm
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您确定要拒绝调配请求吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateStatus = "REJECTED";
                        updateStatus();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Inner, non-static class, so it can use the activity's layout inflater. The list passed in is
     * shared with requestItemList, not copied.
     */
    public class RequestDetailListAdapter extends BaseAdapter {
        private ArrayList<StockRequestItemItem> itemList;

        public RequestDetailListAdapter(ArrayList<StockRequestItemItem> itemList) {
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            // Counts only the items; ListView wraps this adapter to add the header and footer rows
            // around them.
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions within itemList, so they carry no meaning beyond the
            // current list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is not reused. Each cell
            // therefore starts from the layout defaults, so the variation view needs no reset to
            // visible.
            View cellView = getLayoutInflater().inflate(R.layout.listview_stock_request_item_item_cell, parent, false);

            TextView nameText = cellView.findViewById(R.id.stockRequestItemItemCellNameText);
            TextView variationText = cellView.findViewById(R.id.stockRequestItemItemCellVariationText);
            TextView stockText = cellView.findViewById(R.id.stockRequestItemItemCellStockText);

            StockRequestItemItem item = (StockRequestItemItem)getItem(position);

            nameText.setText(item.getFromItemName());
            variationText.setText(item.getItemVariation());
            // Items without a variation get no empty line: the variation view is removed from the
            // layout rather than left blank.
            if(TextUtils.isEmpty(item.getItemVariation())) {
                variationText.setVisibility(View.GONE);
            }
            stockText.setText("请求库存 " + item.getRequestStock());

            return cellView;
        }
    }
}
