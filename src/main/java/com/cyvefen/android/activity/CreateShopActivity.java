/*
 * Lets the user create a shop by entering a name, a code and a sale currency, then sends them to
 * the "create_shop/create_shop" service. The currency is picked from a context menu built from
 * AppGlobal's currency list, and saleCurrency carries the chosen code from the picker to the save.
 * saveButtonPress validates the inputs, disables the form during the request, and reads the
 * returned shop id as either an error code or a new shop. On success the shop, its subscription,
 * the unread support count and quick statistics are written into AppGlobal before the activity
 * finishes with RESULT_OK and no result data.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;

import org.json.JSONObject;

public class CreateShopActivity extends BasicActivity {
    private EditText nameEdit;
    private EditText codeEdit;

    private TextView currencyText;
    /**
     * Currency code sent as "sale_currency"; starts as "USD" and changes only through
     * onContextItemSelected.
     */
    private String saleCurrency = "USD";

    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_shop);

        nameEdit = (EditText)findViewById(R.id.createShopNameEdit);
        codeEdit = (EditText)findViewById(R.id.createShopCodeEdit);
        currencyText = (TextView)findViewById(R.id.createShopCurrencyText);
        saveButton = (Button)findViewById(R.id.createShopSaveButton);

        // Fills the currency label from the default code before the user picks anything.
        refreshCurrencySelection();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("选择币种");

        for(CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()){
            // Every item gets the same id (the clicked view's id), so selections cannot be told
            // apart by id; onContextItemSelected matches them by this title text instead.
            menu.add(Menu.NONE, v.getId(), (int)Menu.NONE, currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        for(CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()){
            // Rebuilds each title in the same "name (country)" form used when the menu was built,
            // and the first currency whose title matches wins. Any change to the title format must
            // be made in both places.
            if(item.getTitle().equals(currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")")){
                saleCurrency = currencyItem.getCurrencyCode();
                refreshCurrencySelection();
                break;
            }
        }

        // Returns true for every item, marking the selection as handled even when no title
        // matched.
        return true;
    }

    private void refreshCurrencySelection(){
        // Shows the currency name next to its code, e.g. a name "US Dollar" with code "USD" gives
        // "US Dollar (USD)".
        currencyText.setText(AppGlobal.getInstance().getCurrencyByCode(saleCurrency).getCurrencyName() + " (" + saleCurrency + ")");
    }

    public void selectCurrencyPress(View view){
        // The view is registered only for the length of this call, so the menu opens on this tap
        // and not on a later long press of the view.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void backButtonPress(View view){
        finish();
    }

    public void saveButtonPress(View view){
        // Check user input
        if(nameEdit.getText().toString().equals("") || nameEdit.getText().toString().length() < 3){
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺名称", Toast.LENGTH_LONG).show();
        } else if(codeEdit.getText().toString().equals("") || codeEdit.getText().toString().length() < 3){
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺标识", Toast.LENGTH_LONG).show();
        } else if(!AppGlobal.isStringAlphaNumericHyphen(codeEdit.getText().toString())){
            Toast.makeText(getApplicationContext(), "店铺标识只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
        } else {
            // Disable UI
            nameEdit.setEnabled(false);
            codeEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            // Call service
            ServiceAdapter adapter = new ServiceAdapter("create_shop/create_shop", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject response) {
                    if(result.equals("SUCCESS")){
                        try {
                            JSONObject returnValueObj = response.getJSONObject("return_data");

                            JSONObject shopObj = returnValueObj.getJSONObject("shop");
                            ShopItem shopItem = new ShopItem(shopObj);

                            // The returned shop id doubles as a status: "-1" means creation
                            // failed, "0" that the code is already taken, and "-2" that the
                            // account's shop limit is reached; any other value is a real shop id.
                            if(shopItem.getShopId().equals("-1")){
                                Toast.makeText(getApplicationContext(), "创建失败。", Toast.LENGTH_LONG).show();
                            } else if(shopItem.getShopId().equals("0")){
                                Toast.makeText(getApplicationContext(), "店铺标识已经存在，请更换店铺标识。", Toast.LENGTH_LONG).show();
                            } else if(shopItem.getShopId().equals("-2")){
                                Toast.makeText(getApplicationContext(), "您的账号下的店铺数量达到了上限，无法继续创建店铺。", Toast.LENGTH_LONG).show();
                            } else {
                                // AppGlobal is updated one field at a time; if a later key is
                                // missing, control reaches the catch and its toast, and the shop
                                // set here stays in AppGlobal.
                                AppGlobal.getInstance().setShop(shopItem);

                                JSONObject subscriptionObj = returnValueObj.getJSONObject("shop_subscription");
                                AppGlobal.getInstance().setShopSubscription(new ShopSubscriptionItem(subscriptionObj));

                                String unreadSupportThreadCount = returnValueObj.getString("unread_support_thread_count");
                                AppGlobal.getInstance().setUnreadSupportThreadCount(unreadSupportThreadCount);

                                JSONObject shopStatisticsObject = returnValueObj.getJSONObject("quick_shop_statistical_data");
                                AppGlobal.getInstance().setMonthSales(shopStatisticsObject.getString("last_30days_order_amount"));
                                AppGlobal.getInstance().setTodayOrders(shopStatisticsObject.getString("last_24hr_order_count"));
                                AppGlobal.getInstance().setItemCount(shopStatisticsObject.getString("normal_item_count"));

                                // No intent is attached, so the new shop and its data reach the
                                // caller only through AppGlobal.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        } catch(Exception e) {
                            Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
                    }
                    // Restore UI
                    nameEdit.setEnabled(true);
                    codeEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            Pair shopNameParam = new Pair("shop_name", nameEdit.getText().toString());
            Pair shopCodeParam = new Pair("shop_code", codeEdit.getText().toString());
            Pair saleCurrencyParam = new Pair("sale_currency", saleCurrency);

            adapter.execute(shopNameParam, shopCodeParam, saleCurrencyParam);
        }

    }
}
