/*
 * Form for creating a shop from a name, a code and a sale currency. The currency is picked from a
 * context menu built from AppGlobal's currency list, kept as a code in saleCurrency and shown by
 * refreshCurrencySelection. saveButtonPress checks the inputs, locks the form and posts them to
 * create_shop/create_shop_2. On success it stores the new shop and its figures in AppGlobal and
 * finishes with RESULT_OK, which ChangeShopActivity relays to its own caller.
 */
package com.cyvefen.android.activity.shop;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateShopActivity extends BasicActivity {

    private EditText nameEdit;
    private EditText codeEdit;
    private TextView currencyText;
    private Button saveButton;
    /**
     * Code of the chosen currency, starting at USD; it must be a code getCurrencyByCode can
     * resolve, since refreshCurrencySelection reads the currency name from that lookup as early as
     * onCreate.
     */
    private String saleCurrency = "USD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shop);

        nameEdit = (EditText)findViewById(R.id.createShopNameEdit);
        codeEdit = (EditText)findViewById(R.id.createShopCodeEdit);
        currencyText = (TextView)findViewById(R.id.createShopCurrencyText);
        saveButton = (Button) findViewById(R.id.createShopSaveButton);

        refreshCurrencySelection();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("选择币种");

        ArrayList<CurrencyItem> currency_list = AppGlobal.getInstance().getCurrencies();
        for (CurrencyItem item : currency_list)
        {
            // Each item gets the tapped view's id and a label of the form name (country); that
            // label is the only link back to the currency, matched in onContextItemSelected.
            menu.add(0, v.getId(), 0, item.getCurrencyName() + " ("+item.getCountry()+")");
        }
    }

    public boolean onContextItemSelected(MenuItem item){
        super.onContextItemSelected(item);

        ArrayList<CurrencyItem> currency_list = AppGlobal.getInstance().getCurrencies();
        for (CurrencyItem cItem : currency_list)
        {
            // Rebuilds the same label for each currency and compares it to the picked title; the
            // first currency with a matching label wins, and a title matching none leaves
            // saleCurrency unchanged. The method returns true on every path.
            if (item.getTitle().equals(cItem.getCurrencyName() + " ("+cItem.getCountry()+")"))
            {
                saleCurrency = cItem.getCurrencyCode();
                refreshCurrencySelection();
                break;
            }
        }

        return true;
    }

    private void refreshCurrencySelection()
    {
        CurrencyItem cItem = AppGlobal.getInstance().getCurrencyByCode(saleCurrency);
        currencyText.setText(cItem.getCurrencyName()+" ("+saleCurrency+")");
    }

    public void selectCurrencyPress(View v)
    {
        // Registering only around openContextMenu makes the menu open on a tap of this view, and
        // unregistering afterwards keeps it from also opening on a long press.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void backButtonPress(View v)
    {
        finish();
    }

    public void saveButtonPress(View v)
    {
        // Name and code each need at least three characters, so "ab" is rejected and "abc" passes;
        // the code must then also pass AppGlobal.isStringAlphaNumericHyphen. Each failed check
        // shows a toast and returns before any request.
        if (nameEdit.getText().toString().equals("") || nameEdit.getText().toString().length()<3)
        {
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺名称", Toast.LENGTH_LONG).show();
            return;
        }

        if (codeEdit.getText().toString().equals("") || codeEdit.getText().toString().length()<3)
        {
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺标识", Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppGlobal.isStringAlphaNumericHyphen(codeEdit.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "店铺标识只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
            return;
        }

        // While the request is pending the form can be neither edited nor sent again; the callback
        // re-enables it on every outcome.
        nameEdit.setEnabled(false);
        codeEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("create_shop/create_shop_2", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result_code, JSONObject json) {
                if (result_code.equals("SUCCESS"))
                {
                    try {
                        JSONObject return_data = json.getJSONObject("return_data");

                        ShopItem new_shop = new ShopItem(return_data.getJSONObject("shop"));
                        // The returned shop id doubles as a status: a positive id means the shop
                        // was created, 0 means the code is already taken, -2 means the account's
                        // free-shop limit is reached, and any other value is a generic failure. A
                        // non-numeric id makes Integer.valueOf throw, which the catch below turns
                        // into the generic failure toast.
                        if (Integer.valueOf(new_shop.getShopId())>0)
                        {
                            // Makes the new shop active and stores its subscription, counts,
                            // weekly sales and number-format settings in AppGlobal, as
                            // ChangeShopActivity.loadShopData does for an existing shop.
                            AppGlobal.getInstance().setShop(new_shop);
                            ShopSubscriptionItem shopSubscriptionItem = new ShopSubscriptionItem(return_data.getJSONObject("shop_subscription"));
                            AppGlobal.getInstance().setShopSubscription(shopSubscriptionItem);
                            AppGlobal.getInstance().setUnreadSupportThreadCount(return_data.getString("unread_support_thread_count"));
                            AppGlobal.getInstance().setTodayOrders(return_data.getDouble("last_24_hr_order_count"));
                            AppGlobal.getInstance().setWeekOnlineSales(return_data.getDouble("week_online_sales"));
                            AppGlobal.getInstance().setWeekPosSales(return_data.getDouble("week_pos_sales"));

                            JSONObject shopConfiguration = return_data.getJSONObject("shop_configuration");
                            AppGlobal.getInstance().setDecimalPoint(shopConfiguration.getString("decimal_point"));
                            AppGlobal.getInstance().setCurrencySymbolBeforeAmount(shopConfiguration.getString("currency_symbol_before_amount"));

                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        else
                        {
                            if (new_shop.getShopId().equals("0"))
                                Toast.makeText(getApplicationContext(), "店铺标识已经存在，请更换店铺标识。", Toast.LENGTH_LONG).show();
                            else if (new_shop.getShopId().equals("-2"))
                                Toast.makeText(getApplicationContext(), "您的账号下的免费店铺数量达到了上限，无法继续创建店铺。", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "创建失败。", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ex)
                    {
                        Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
                }

                // Reached after every branch, including a successful finish().
                nameEdit.setEnabled(true);
                codeEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }

        }).execute(
                new Pair("shop_name", nameEdit.getText().toString()),
                new Pair("shop_code", codeEdit.getText().toString()),
                new Pair("sale_currency", saleCurrency)
        );
    }
    
}
