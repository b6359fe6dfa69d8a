/*
 * Lets the user switch the active shop, delete a shop they own, or go on to create a new one.
 * onCreate fetches shops from the change_shop/get_manager_access_shops service into shopList and
 * binds them to ShopListAdapter. Tapping a cell stores it in selectedShopItem, shows the shared
 * progress dialog and calls loadShopData, which copies that shop and its figures into AppGlobal
 * and finishes with RESULT_OK. Deleting goes through deleteSelectedShop, which falls through to
 * loadShopData when the removed shop was the active one. The selectedShopItem and dialog fields
 * are shared between these paths and must be set before the network call that reads them.
 */
package com.cyvefen.android.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopDomainItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;
import com.cyvefen.android.data.UserDomainItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeShopActivity extends BasicActivity {

    private ListView shopListView;
    /**
     * Replaced wholesale by loadShops: it is null from the start of a load until a successful
     * reply, and stays null if the load fails. It is the same list object handed to
     * ShopListAdapter, so a removal in deleteSelectedShop appears in the view once
     * notifyDataSetChanged is called.
     */
    private ArrayList<ShopItem> shopList = new ArrayList<ShopItem>();
    private ShopListAdapter shopListAdapter;
    /**
     * Shop the user last tapped or asked to delete; deleteSelectedShop and loadShopData read it
     * both when building the request and again when handling the reply.
     */
    private ShopItem selectedShopItem;
    /**
     * One progress dialog shared across steps: it is created by the cell click or by
     * deleteSelectedShop and dismissed by whichever callback ends the flow, including
     * loadShopData.
     */
    private ProgressDialog dialog = null;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Request code for CreateShopActivity, matched in onActivityResult.
     */
    private static final int ACTIVITY_CREATE_SHOP = 568;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_shop);

        shopListView = (ListView)findViewById(R.id.changeShopListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.changeShopContentContainer), getLayoutInflater());

        loadShops();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back always reports RESULT_OK, whether or not the active shop changed.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // CreateShopActivity only returns RESULT_OK after it has stored the new shop as active in
        // AppGlobal, so this screen passes the result on and closes without reloading; a cancelled
        // creation leaves the list as it was.
        if (requestCode==ACTIVITY_CREATE_SHOP && resultCode==RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void loadShops()
    {
        // Clearing the list and adapter first leaves the list view empty while the loading
        // indicator shows, so no stale cell can be tapped during the reload.
        shopList = null;
        shopListView.setAdapter(null);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("change_shop/get_manager_access_shops", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result_code, JSONObject json) {
                if (result_code.equals("SUCCESS"))
                {
                    // Any parse error, such as a missing return_data array or a bad shop entry, is
                    // caught and shown with the same failure indicator as a non-SUCCESS result,
                    // leaving shopList null.
                    try {
                        JSONArray return_shops = json.getJSONArray("return_data");
                        ArrayList<ShopItem> loaded_shops_list = new ArrayList<ShopItem>();
                        for (int i=0; i<return_shops.length(); i++)
                        {
                            ShopItem shopItem = new ShopItem(return_shops.getJSONObject(i));
                            loaded_shops_list.add(shopItem);
                        }
                        shopList = loaded_shops_list;

                        shopListAdapter = new ShopListAdapter(shopList);
                        shopListView.setAdapter(shopListAdapter);
                        loadingIndicatorHelper.hideLoadingIndicator();
                    } catch (Exception ex) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }

        }).execute();
    }

    private void deleteSelectedShop()
    {
        // The dialog cannot be cancelled, so the user cannot act again until one of the reply
        // branches below, or loadShopData, dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("处理中，请稍等 ...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
        dialog.show();

        new ServiceAdapter("change_shop/delete_shop", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result_code, JSONObject json) {
                if (result_code.equals("SUCCESS"))
                {
                    try {
                        // The inner return_data string carries the delete outcome: SUCCESS, LAST
                        // (answered with the keep-at-least-one-shop message) or anything else
                        // (generic failure).
                        String return_code = json.getString("return_data");
                        if (return_code.equals("SUCCESS"))
                        {
                            // If the deleted shop was the active one, another shop must become
                            // active: the first remaining entry is chosen and loaded, and
                            // loadShopData then dismisses the dialog and closes the screen. For
                            // example, with shops A (active), B and C, deleting A selects and
                            // loads B. Deleting a shop that is not active just closes the screen
                            // with RESULT_OK.
                            if (selectedShopItem.getShopId().equals(AppGlobal.getInstance().getShop().getShopId())) {
                                shopList.remove(selectedShopItem);
                                shopListAdapter.notifyDataSetChanged();
                                if (shopList.size() > 0) {
                                    selectedShopItem = shopList.get(0);
                                    loadShopData();
                                } else {
                                    // An empty list after removal ends with the same message as
                                    // the LAST reply.
                                    dialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "删除失败，请至少保留一个店铺。", Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                        else if (return_code.equals("LAST"))
                        {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "删除失败，请至少保留一个店铺。", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ex)
                    {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
            }

        }).execute(new Pair("shop_id", selectedShopItem.getShopId()));
    }

    /**
     * Needs selectedShopItem set and dialog already created, because the callback dismisses dialog
     * on every outcome. On success it makes the selected shop active in AppGlobal, stores the
     * subscription, unread support count, 24-hour order count, weekly online and POS sales,
     * decimal and currency-symbol settings, then closes with RESULT_OK; on any failure it shows a
     * toast and the screen stays open.
     */
    public void loadShopData()
    {
        new ServiceAdapter("change_shop/load_shop_2", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result_code, JSONObject json) {
                if (result_code.equals("SUCCESS"))
                {
                    try {
                        JSONObject return_data = json.getJSONObject("return_data");

                        AppGlobal.getInstance().setShop(selectedShopItem);

                        ShopSubscriptionItem shopSubscriptionItem = new ShopSubscriptionItem(return_data.getJSONObject("shop_subscription"));
                        AppGlobal.getInstance().setShopSubscription(shopSubscriptionItem);
                        AppGlobal.getInstance().setUnreadSupportThreadCount(return_data.getString("unread_support_thread_count"));
                        AppGlobal.getInstance().setTodayOrders(return_data.getDouble("last_24_hr_order_count"));
                        AppGlobal.getInstance().setWeekOnlineSales(return_data.getDouble("week_online_sales"));
                        AppGlobal.getInstance().setWeekPosSales(return_data.getDouble("week_pos_sales"));

                        JSONObject shopConfiguration = return_data.getJSONObject("shop_configuration");
                        AppGlobal.getInstance().setDecimalPoint(shopConfiguration.getString("decimal_point"));
                        AppGlobal.getInstance().setCurrencySymbolBeforeAmount(shopConfiguration.getString("currency_symbol_before_amount"));

                        // Domain entries are optional in the reply; when absent they are set to
                        // null so values from the previously active shop do not carry over.
                        if (return_data.has("shop_domain"))
                            AppGlobal.getInstance().setShopDomain(new ShopDomainItem(return_data.getJSONObject("shop_domain")));
                        else
                            AppGlobal.getInstance().setShopDomain(null);

                        if (return_data.has("user_domain"))
                            AppGlobal.getInstance().setUserDomain(new UserDomainItem(return_data.getJSONObject("user_domain")));
                        else
                            AppGlobal.getInstance().setUserDomain(null);

                        setResult(Activity.RESULT_OK);
                        finish();
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }

                // Runs after both branches, so the dialog closes on success, server failure and
                // parse error alike.
                dialog.dismiss();
            }

        }).execute(new Pair("shop_id", selectedShopItem.getShopId()));
    }

    public void backButtonPress(View v)
    {
        // Same outcome as the back key: RESULT_OK, then close.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void addButtonPress(View v)
    {
        Intent intent = new Intent(ChangeShopActivity.this, CreateShopActivity.class);
        // The result comes back through onActivityResult.
        startActivityForResult(intent, ACTIVITY_CREATE_SHOP);
    }

    /**
     * One cell per shop in the given list, with a tap to switch, a tick on the active shop and a
     * delete button on shops the user owns.
     */
    public class ShopListAdapter extends BaseAdapter {

        private ArrayList<ShopItem> mList;

        public ShopListAdapter(ArrayList<ShopItem> list) {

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

            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new cell is inflated on every call and convertView is ignored, so the tag and
            // listeners set below always belong to this position.
            View vi = getLayoutInflater().inflate(R.layout.listview_shop_cell, parent, false);
            vi.setTag(position);
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read back from the tag and looked up in the activity's
                    // shopList, the same list this adapter holds.
                    int position = (Integer)v.getTag();
                    selectedShopItem = shopList.get(position);
                    dialog = new ProgressDialog(ChangeShopActivity.this);
                    dialog.setMessage("加载信息中 ...");
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ChangeShopActivity.this, R.drawable.loading_progress));
                    dialog.show();
                    loadShopData();
                }
            });

            TextView shopCellNameText = (TextView)vi.findViewById(R.id.shopCellNameText);
            TextView shopCellCodeText = (TextView)vi.findViewById(R.id.shopCellCodeText);
            ImageView shopCellTickImageView = (ImageView)vi.findViewById(R.id.shopCellTickImageView);
            ImageButton shopCellDeleteButton = (ImageButton)vi.findViewById(R.id.shopCellDeleteButton);

            ShopItem item = (ShopItem)getItem(position);
            shopCellNameText.setText(item.getShopName());
            shopCellCodeText.setText("店铺标识: " + item.getShopCode());

            // The tick marks the shop that AppGlobal currently holds as active.
            if (AppGlobal.getInstance().getShop().getShopId().equals(item.getShopId()))
                shopCellTickImageView.setVisibility(View.VISIBLE);
            else
                shopCellTickImageView.setVisibility(View.GONE);

            // Adds the default-shop label when this shop matches the user's default shop id.
            if (item.getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId()))
                shopCellCodeText.setText(shopCellCodeText.getText() + "  (默认店铺)");

            // Only shops whose user id matches the logged-in user get a working delete button; for
            // the rest it is hidden.
            if (item.getUserId().equals(AppGlobal.getInstance().getUser().getUserId()))
            {
                shopCellDeleteButton.setTag(position);
                shopCellDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer)v.getTag();
                        selectedShopItem = shopList.get(position);
                        // Deletion runs only from the confirmation dialog's positive button; the
                        // negative button just closes the dialog.
                        new AlertDialog.Builder(ChangeShopActivity.this)
                                .setTitle("注意")
                                .setMessage("您确定要删除吗？删除店铺将无法恢复，请谨慎操作！")
                                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteSelectedShop();
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                });
            }
            else
            {
                shopCellDeleteButton.setVisibility(View.GONE);
            }

            return vi;
        }
    }
    
}
