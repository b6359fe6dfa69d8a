/*
 * Lists the user's shops and lets them make one current, add a new shop, or delete one after a
 * confirm screen. Loading starts in onCreate with ServiceAdapter.getShopList, and every server
 * reply comes back through mhandler, which branches on the "func" string in the message data. A
 * list reply builds the adapter. A subscription reply stores selectedShopItem and its subscription
 * in AppGlobal, then finishes. Errors show a toast or a status error. selectedShopItem is the
 * state shared between row taps, delete buttons, the deletion result and the subscription reply.
 * Back, the back button and a successful add all return RESULT_OK to the caller.
 */
package com.cyvefen.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;

import java.util.ArrayList;

public class ChangeShopActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which child screen is returning: the create-shop
     * screen or the delete confirmation.
     */
    private final static int ADD_SHOP_ACTIVITY             = 90;
    private final static int DELETE_SHOP_CONFIRM_ACTIVITY  = 91;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ListView shopListView;
    private ShopListAdapter shopListAdapter;
    private ArrayList<ShopItem> shopList = null;
    /**
     * Set by a row tap, a delete button or a finished deletion, before the subscription request or
     * context menu that reads it. When the subscription reply arrives it becomes the current shop,
     * so it must be assigned before ServiceAdapter.getShopSubscription is called.
     */
    private ShopItem selectedShopItem;

    /**
     * Created only when a row is tapped and null before that, so every dismiss is guarded by a
     * null check.
     */
    private ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_shop);

        shopListView = (ListView)findViewById(R.id.changeShopListView);
        // Kept hidden until refreshLoadingIndicatorHelper sees a non-empty list.
        shopListView.setVisibility(View.GONE);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.changeShopContentContainer), getLayoutInflater());

        loadShops();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // onContextItemSelected matches items by this exact title text, and both items reuse the
        // pressed view's id.
        menu.setHeaderTitle("确认删除所选中店铺");
        menu.add(0, v.getId(), 0, "删除");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // Only the delete title acts; "取消" or any other item returns false, leaving the menu item
        // unhandled.
        if (item.getTitle().toString().equals("删除")) {
            Intent intent = new Intent(this, DeleteShopConfirmActivity.class);
            Bundle bundle = new Bundle();
            // Sends the id of the shop whose delete button opened the menu; the confirm screen's
            // result is read back through a "shopId" string extra.
            bundle.putSerializable("shopId", selectedShopItem.getShopId());
            intent.putExtras(bundle);
            startActivityForResult(intent, DELETE_SHOP_CONFIRM_ACTIVITY);
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The caller always gets RESULT_OK on back, whether or not anything changed.
        this.setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case ADD_SHOP_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // A shop was created, so success is passed up and this list closes instead of
                    // reloading itself.
                    setResult(RESULT_OK);
                    ChangeShopActivity.this.finish();
                }
                break;
            case DELETE_SHOP_CONFIRM_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String shopId = data.getStringExtra("shopId");
                    // Finds the deleted shop by id. The break after the removal ends the for-each,
                    // so the loop does not keep iterating a list it has just changed.
                    for (ShopItem sItem: shopList) {
                        if (sItem.getShopId().equals(shopId)) {
                            shopList.remove(sItem);
                            // When the deleted shop was the current one, the first remaining shop
                            // takes its place in AppGlobal.
                            if (shopId.equals(AppGlobal.getInstance().getShopInfo().getShopId())) {
                                AppGlobal.getInstance().setShopInfo(shopList.get(0));
                            }
                            // The confirm screen has made the account's default shop current, so
                            // its subscription is loaded to go with it, and this screen closes.
                            selectedShopItem = AppGlobal.getInstance().getShopInfo();
                            // The reply goes to mhandler's subscription branch, which makes
                            // selectedShopItem current and finishes with RESULT_OK.
                            ServiceAdapter.getShopSubscription(selectedShopItem.getShopId(), mhandler);
                            shopListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
        }
    }

    private void refreshLoadingIndicatorHelper() {

        // shopList is null before the first list reply and stays null if that request fails, so
        // both null and empty show the error message.
        if (shopList != null && shopList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            shopListView.setVisibility(View.VISIBLE);
        }
        else {
            loadingIndicatorHelper.showStaticMessage("出错了 没找到店铺");
            shopListView.setVisibility(View.GONE);
        }
    }

    private void loadShops() {
        ServiceAdapter.getShopList(mhandler);
    }

    /**
     * Built without a Looper argument, so the handler binds to the thread that creates the
     * activity, and handleMessage runs on that thread. Each message is expected to carry a "func"
     * string naming the call it answers.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            // The error branch also dismisses any progress dialog, so a failed subscription fetch
            // does not leave the non-cancelable dialog on screen.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ChangeShopActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(ChangeShopActivity.this, statusError);
                }

                refreshLoadingIndicatorHelper();

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            else if (func.equals(ServiceAdapter.RPC_GET_SHOP_LIST)) {
                // Each list reply replaces the whole list and gives the ListView a new adapter
                // around it.
                shopList = (ArrayList<ShopItem>)bundle.getSerializable("retData");

                shopListAdapter = new ShopListAdapter(shopList);
                shopListView.setAdapter(shopListAdapter);

                refreshLoadingIndicatorHelper();
            }
            else if(func.equals(ServiceAdapter.RPC_GET_SHOP_SUBSCRIPTION)) {
                ShopSubscriptionItem shopSubscriptionItem = (ShopSubscriptionItem)bundle.getSerializable("retData");

                // The tapped shop becomes current only once its subscription arrives. A failed
                // fetch goes to the error branch and leaves the current shop unchanged.
                AppGlobal.getInstance().setShopInfo(selectedShopItem);
                AppGlobal.getInstance().setShopSubscriptionInfo(shopSubscriptionItem);

                if (dialog != null) {
                    dialog.dismiss();
                }

                ChangeShopActivity.this.setResult(RESULT_OK);
                ChangeShopActivity.this.finish();
            }
        }
    };

    public void changeShopBackButtonPress(View view) {
        this.setResult(RESULT_OK);
        finish();
    }

    public void changeShopAddButtonPress(View view) {
        Intent intent = new Intent(this, CreateShopActivity.class);
        startActivityForResult(intent, ADD_SHOP_ACTIVITY);
    }

    /**
     * Holds the same ArrayList reference as shopList, so removals made through shopList show up
     * after notifyDataSetChanged.
     */
    public class ShopListAdapter extends BaseAdapter {

        private ArrayList<ShopItem> mList;

        public ShopListAdapter(ArrayList<ShopItem> itemList) {
            mList = itemList;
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is never reused.
            View row = getLayoutInflater().inflate(R.layout.listview_shop_cell, parent, false);

            // The position is stored in the tag so the listener reads it at click time and looks
            // it up in shopList.
            row.setTag(position);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    selectedShopItem = shopList.get(position);
                    // The request starts before the dialog is shown. Either the subscription reply
                    // or the error branch dismisses the dialog.
                    ServiceAdapter.getShopSubscription(selectedShopItem.getShopId(), mhandler);

                    dialog = new ProgressDialog(ChangeShopActivity.this);
                    dialog.setMessage("加载信息中 ...");
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ChangeShopActivity.this, R.drawable.loading_progress));
                    dialog.show();
                }
            });

            TextView nameLbl = (TextView)row.findViewById(R.id.shopCellNameText);
            TextView codeLbl = (TextView)row.findViewById(R.id.shopCellCodeText);
            ImageView tickIconImageView = (ImageView)row.findViewById(R.id.shopCellTickImageView);
            ImageButton deleteButton = (ImageButton)row.findViewById(R.id.shopCellDeleteButton);

            ShopItem item = (ShopItem)getItem(position);

            nameLbl.setText(item.getShopName());
            codeLbl.setText("店铺标识: " + item.getShopCode());

            // The tick marks the row whose shop id matches the current shop in AppGlobal.
            if (AppGlobal.getInstance().getShopInfo().getShopId().equals(item.getShopId())) {
                tickIconImageView.setVisibility(View.VISIBLE);
            }
            else {
                tickIconImageView.setVisibility(View.GONE);
            }

            // The default flag is the string "1"; for example, a shop with code A1 shows "店铺标识: A1
            // (默认店铺)".
            if (item.getDefaultShop().equals("1")) {
                codeLbl.setText(codeLbl.getText() + "  (默认店铺)" );
            }

            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int)view.getTag();
                    selectedShopItem = shopList.get(position);
                    // Registering the button and opening its menu at once shows the delete
                    // confirmation anchored to that button, after selectedShopItem has been set.
                    registerForContextMenu(view);
                    openContextMenu(view);
                }
            });

            return row;
        }
    }
}
