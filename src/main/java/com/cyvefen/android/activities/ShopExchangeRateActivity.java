/*
 * Lists a shop's custom exchange rates and lets the user add, edit and delete them. The whole list
 * is fetched in one request, and mhandler builds the adapter and the click and long-press
 * listeners when it arrives. A long press stores the pressed item and opens a context menu.
 * Choosing delete sends a delete request and sets processing, which blocks further long presses
 * until the reply or an error clears it. The edit and create screens report back under request
 * code 90 with an UPDATE, DELETE or ADD action, and that result is applied to the local list.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopExchangeRateItem;

import java.util.ArrayList;

public class ShopExchangeRateActivity extends AppCompatActivity {

    /**
     * Item from the last long press. Both the delete request and its success reply use it, and the
     * processing check on long press keeps it from changing while a delete is pending.
     */
    private ShopExchangeRateItem longPressedItem;
    private ListView exchangeRateListView;
    private ShopExchangeRateListAdapter exchangeRateListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ArrayList<ShopExchangeRateItem> itemList = null;
    /**
     * Set while a delete request is pending. The delete reply and the error reply both clear it.
     */
    private boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_exchange_rate);

        exchangeRateListView = (ListView) findViewById(R.id.customExchangeRateListView);
        // Kept hidden until refreshLoadingIndicatorHelper finds at least one item.
        exchangeRateListView.setVisibility(View.GONE);

        LinearLayout exchangeRateContentContainer = (LinearLayout) findViewById(R.id.customExchangeRateContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(exchangeRateContentContainer, getLayoutInflater());

        loadShopExchangeRates();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("确认删除所选中汇率");
        // Both entries share the view's id, so onContextItemSelected tells them apart by title.
        // The titles here must match the string checked there.
        menu.add(0, v.getId(), 0, "删除");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        if(item.getTitle().toString().equals("删除")) {
            processing = true;
            // The reply arrives in mhandler under RPC_DELETE_SHOP_EXCHANGE_RATE, where
            // longPressedItem is removed on success.
            ServiceAdapter.deleteShopExchangeRate(AppGlobal.getInstance().getShopInfo().getShopId(), longPressedItem.getShopExchangeRateId(), mhandler);
        } else {
            // Any other entry, such as cancel, returns false, so the selection passes on to the
            // default menu handling.
            return false;
        }
        return ret;
    }

    /**
     * Request code 90 is shared by the edit screen (row click) and the create screen (add button),
     * and the action extra tells the results apart.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 90:
            {
                if(resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    if(action.equals("UPDATE")) {
                        ShopExchangeRateItem item = (ShopExchangeRateItem)res.getSerializable("shopExchangeRateItem");
                        for(ShopExchangeRateItem cItem: itemList) {
                            if(item.getShopExchangeRateId().equals(cItem.getShopExchangeRateId())) {
                                // Only the rate is copied into the existing item. The adapter
                                // keeps showing the same object, now with the new value.
                                cItem.setRate(item.getRate());
                                exchangeRateListAdapter.notifyDataSetChanged();
                                // Stops the for-each right after a match. For the DELETE branch
                                // below this is required, since going on after removing from the
                                // ArrayList would throw ConcurrentModificationException.
                                break;
                            }
                        }
                    } else if(action.equals("DELETE")) {
                        ShopExchangeRateItem item = (ShopExchangeRateItem)res.getSerializable("shopExchangeRateItem");
                        for(ShopExchangeRateItem cItem: itemList) {
                            if(item.getShopExchangeRateId().equals(cItem.getShopExchangeRateId())) {
                                itemList.remove(cItem);
                                exchangeRateListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        // The list may have just become empty, so the empty-state message has to
                        // be rechecked.
                        refreshLoadingIndicatorHelper();
                    } else if(action.equals("ADD")) {
                        ShopExchangeRateItem item = (ShopExchangeRateItem)res.getSerializable("shopExchangeRateItem");
                        if(itemList == null) {
                            // The list never loaded, so it is requested again; it holds the new rate.
                            loadShopExchangeRates();
                        } else {
                            // New rates go to the top of the list.
                            itemList.add(0, item);
                            exchangeRateListAdapter.notifyDataSetChanged();
                            refreshLoadingIndicatorHelper();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the list when it has items, otherwise shows the "no custom rates" message and hides
     * the list.
     */
    private void refreshLoadingIndicatorHelper() {
        if(itemList != null && itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            exchangeRateListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("暂无任何自定义汇率");
            exchangeRateListView.setVisibility(View.GONE);
        }
    }

    private void loadShopExchangeRates() {
        // The reply is handled in mhandler under RPC_GET_SHOP_EXCHANGE_RATE_LIST.
        ServiceAdapter.getShopExchangeRateList(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
    }

    /**
     * Reads from the list it is given, not from a copy, so removals and insertions through
     * itemList show after notifyDataSetChanged.
     */
    public class ShopExchangeRateListAdapter extends BaseAdapter {
        private ArrayList<ShopExchangeRateItem> mList;

        public ShopExchangeRateListAdapter(ArrayList<ShopExchangeRateItem> itemList) {
            mList = itemList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos)
        {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 重写getView方法
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.listview_shop_exchange_rate_cell, parent, false);

            TextView exchangeCurrencies = (TextView)row.findViewById(R.id.shopExchangeRateCurrenciesText);
            TextView exchangeRateValue = (TextView)row.findViewById(R.id.shopExchangeRateValueText);

            ShopExchangeRateItem item = (ShopExchangeRateItem) getItem(position);

            // This placeholder label is used when AppGlobal has no currency for the code. A found
            // currency is shown as its code followed by its name in parentheses.
            String fromCurrencyStr = "未知";
            CurrencyItem fromCurrency = AppGlobal.getInstance().getCurrencyByCode(item.getFromCurrency());
            if(fromCurrency != null) {
                fromCurrencyStr = fromCurrency.getCurrencyCode() + "(" + fromCurrency.getCurrencyName() + ")";
            }

            String toCurrencyStr = "未知";
            CurrencyItem toCurrency = AppGlobal.getInstance().getCurrencyByCode(item.getToCurrency());
            if(toCurrency != null) {
                toCurrencyStr = toCurrency.getCurrencyCode() + "(" + toCurrency.getCurrencyName() + ")";
            }

            // The two currency labels are joined with " : " on one line.
            exchangeCurrencies.setText(fromCurrencyStr + " : " + toCurrencyStr);

            exchangeRateValue.setText(String.valueOf(item.getRate()));

            return row;
        }
    }

    /**
     * Receives the service replies and branches on the "func" string in the message bundle.
     */
    Handler mhandler = new Handler() {
        public void handleMessage (Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if(func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if(statusError == null) {
                    Toast.makeText(ShopExchangeRateActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ShopExchangeRateActivity.this, statusError);
                }

                // Clears the pending-delete flag after an error so long presses work again.
                processing = false;

                refreshLoadingIndicatorHelper();
            } else if(func.equals(ServiceAdapter.RPC_GET_SHOP_EXCHANGE_RATE_LIST)) {
                // Every list reply replaces itemList and the adapter and attaches the listeners
                // again, so a reload after a never-loaded list, triggered by ADD, starts over.
                itemList = (ArrayList<ShopExchangeRateItem>)bundle.getSerializable("retData");
                exchangeRateListAdapter = new ShopExchangeRateListAdapter(itemList);
                exchangeRateListView.setAdapter(exchangeRateListAdapter);
                exchangeRateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ShopExchangeRateItem item = (ShopExchangeRateItem)parent.getItemAtPosition(position);
                        Intent intent = new Intent(ShopExchangeRateActivity.this, EditShopExchangeRateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("shopExchangeRateItem", item);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 90);
                    }
                });

                exchangeRateListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Long presses are ignored while a delete is pending. Returning true
                        // either way consumes the press, so no click follows it.
                        if(!processing) {
                            longPressedItem = (ShopExchangeRateItem)parent.getItemAtPosition(position);
                            // The list is registered for a context menu on each long press, and
                            // openContextMenu then shows the menu at once.
                            registerForContextMenu(parent);
                            openContextMenu(parent);
                        }
                        return true;
                    }
                });
                refreshLoadingIndicatorHelper();
            } else if(func.equals(ServiceAdapter.RPC_DELETE_SHOP_EXCHANGE_RATE)) {
                String res = bundle.getString("retData");
                // Only the exact "SUCCESS" result removes the item. Any other reply shows a
                // delete-failed toast.
                if(res.equals("SUCCESS")) {
                    itemList.remove(longPressedItem);
                    exchangeRateListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }

                processing = false;

                refreshLoadingIndicatorHelper();
            }
        }
    };

    public void customExchangeRateBackButtonPress(View view) {
        finish();
    }

    public void customExchangeRateAddButtonPress(View view) {
        // The create screen is started without extras. Its result comes back under code 90 with
        // action ADD.
        Intent intent = new Intent(ShopExchangeRateActivity.this, CreateShopExchangeRateActivity.class);
        startActivityForResult(intent, 90);
    }
}
