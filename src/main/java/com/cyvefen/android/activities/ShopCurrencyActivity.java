/*
 * Lets the user pick the shop's sale currency and exchange-rate currency from the shared currency
 * list, and saves each choice to the server. Each button press records which picker is open in
 * showingMenu, then opens a context menu built from AppGlobal's currency list.
 * onContextItemSelected matches the chosen title back to a CurrencyItem. A sale-currency change
 * first asks whether item prices should be converted, while an exchange-currency change is sent at
 * once. ServiceAdapter replies through mhandler, which writes the new code into the shared shop
 * info only on a SUCCESS reply.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;

import java.util.ArrayList;

public class ShopCurrencyActivity extends AppCompatActivity {

    /**
     * Values stored in showingMenu to tell which button opened the shared context menu; they are
     * not used as menu item ids.
     */
    private final static int SALE_CURRENCY_MENU = 660;
    private final static int EXCHANGE_CURRENCY_MENU = 661;

    private TextView saleCurrencyText;
    private TextView exchangeCurrencyText;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;
    /**
     * Currency codes for the current choices; the labels show display names, while these codes are
     * what gets sent and saved.
     */
    private String saleCurrencyValue;
    private String exchangeCurrencyValue;
    /**
     * Flag string sent with a sale-currency update: "1" when the user chose to convert item
     * prices, "0" otherwise.
     */
    private String updateItemPrice = "0";
    /**
     * Which picker is open, set by the button handlers just before the menu opens; while it is
     * still 0, a selection matches neither branch and nothing changes.
     */
    private int showingMenu = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_currency);

        // Set saleCurrencyText with current sale currency name
        saleCurrencyText = (TextView) findViewById(R.id.shopCurrencySaleCurrencyText);
        // Set exchangeCurrencyText with current exchange rate currency name
        exchangeCurrencyText = (TextView) findViewById(R.id.shopCurrencyExchangeCurrencyText);

        saleCurrencyValue = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
        saleCurrencyText.setText(AppGlobal.getInstance().getCurrencyDisplayName(saleCurrencyValue));

        exchangeCurrencyValue = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
        exchangeCurrencyText.setText(AppGlobal.getInstance().getCurrencyDisplayName(exchangeCurrencyValue));

        loadingIndicator = (ProgressBar) findViewById(R.id.shopCurrencyProgressBar);
        // The spinner stays hidden until a save request is sent, and the back button is hidden
        // while one is running.
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton) findViewById(R.id.shopCurrencyBackButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("选择币种");
        ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
        for (CurrencyItem item : list) {
            // Every item gets the clicked view's id, so items cannot be told apart by id;
            // onContextItemSelected matches on the title text instead, e.g. name "X" and country
            // "Y" give "X (Y)".
            menu.add(Menu.NONE, v.getId(), 0, (item.getCurrencyName() + " (" + item.getCountry() + ")"));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().equals("取消")) {
            // Cancel, do nothing
            return false;
        } else {
            if (showingMenu == SALE_CURRENCY_MENU) {
                ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
                for (final CurrencyItem cItem : list) {
                    // Rebuilds each title exactly as onCreateContextMenu does, so that the picked
                    // title can be matched to its currency.
                    if (item.getTitle().equals(cItem.getCurrencyName() + " (" + cItem.getCountry() + ")")) {
                        // Choosing the current sale currency again only resets the label, with no
                        // dialog and no request.
                        if (!cItem.getCurrencyCode().equals(saleCurrencyValue)) {
                            // Currency has been changed, ask user if they want to update item price
                            new AlertDialog.Builder(ShopCurrencyActivity.this)
                                    .setTitle("销售货币更改提示")
                                    .setMessage("您需要在更改销售货币的同时，按照当前的汇率同时更新商品价格吗？")
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Proceed with update shop currency, passing the parameter that user wants to update item price
                                            updateItemPrice = "1";

                                            // Hide back button and show loading UI
                                            loadingIndicator.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.GONE);

                                            // show() returns before the user answers, so the label
                                            // and saleCurrencyValue below are already updated when
                                            // this runs; the request sends that new code together
                                            // with the old code still held in shop info.
                                            ServiceAdapter.updateShopSaleCurrency(AppGlobal.getInstance().getShopInfo().getShopId(), saleCurrencyValue, updateItemPrice, AppGlobal.getInstance().getShopInfo().getSaleCurrency(), mhandler);
                                        }
                                    })
                                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Proceed with update shop currency, passing the parameter that user does not want to update item price
                                            updateItemPrice = "0";

                                            // Hide back button and show loading UI
                                            loadingIndicator.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.GONE);

                                            // Same request as the positive button, differing only
                                            // in the "0" price flag.
                                            ServiceAdapter.updateShopSaleCurrency(AppGlobal.getInstance().getShopInfo().getShopId(), saleCurrencyValue, updateItemPrice, AppGlobal.getInstance().getShopInfo().getSaleCurrency(), mhandler);
                                        }
                                    })
                                    .show();
                        }

                        // Runs as soon as the dialog appears, before any answer; the shared shop
                        // info keeps the old code until the server replies SUCCESS.
                        saleCurrencyText.setText(cItem.getCurrencyName());
                        saleCurrencyValue = cItem.getCurrencyCode();
                    }
                }
            } else if (showingMenu == EXCHANGE_CURRENCY_MENU) {
                ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
                for (CurrencyItem cItem : list) {
                    if (item.getTitle().equals(cItem.getCurrencyName() + " (" + cItem.getCountry() + ")")) {
                        // The exchange currency needs no confirmation: the label, the code and the
                        // save request all follow the selection at once.
                        exchangeCurrencyText.setText(cItem.getCurrencyName());
                        exchangeCurrencyValue = cItem.getCurrencyCode();

                        // Hide back button and show loading UI
                        loadingIndicator.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.GONE);

                        // Save to currency settings to server
                        ServiceAdapter.updateShopExchangeCurrency(AppGlobal.getInstance().getShopInfo().getShopId(), exchangeCurrencyValue, mhandler);
                        // Stops at the first title match, so only one save request is sent.
                        break;
                    }
                }
            }
        }
        // Returning true marks the selection as handled.
        return true;
    }

    /**
     * Receives every ServiceAdapter reply for this screen, with "func" naming the call being
     * answered; each branch hides the spinner and shows the back button again.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // No status text gets a generic network-error toast; otherwise AppGlobal shows the
                // server's status error.
                if (statusError == null) {
                    Toast.makeText(ShopCurrencyActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ShopCurrencyActivity.this, statusError);
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_SALE_CURRENCY)) {
                String retData = bundle.getString("retData");
                // Only a SUCCESS reply copies the chosen code into the shared shop info; any other
                // reply shows a toast, and the shop info keeps its old code.
                if (retData.equals("SUCCESS")) {
                    AppGlobal.getInstance().getShopInfo().setSaleCurrency(saleCurrencyValue);
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_EXCHANGE_CURRENCY)) {
                String retData = bundle.getString("retData");
                if (retData.equals("SUCCESS")) {
                    AppGlobal.getInstance().getShopInfo().setExchangeCurrency(exchangeCurrencyValue);
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
        }
    };

    public void shopCurrencyBackButtonPress(View view) {
        finish();
    }

    public void shopCurrencySaleCurrencyButtonPress(View view) {
        // The mode must be set before the menu opens, because onContextItemSelected reads it to
        // decide which currency the pick applies to. Registering is needed for openContextMenu to
        // show the menu, and unregistering straight after keeps a later long press on the button
        // from opening it.
        showingMenu = SALE_CURRENCY_MENU;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void shopCurrencyExchangeCurrencyButtonPress(View view) {
        // Same sequence as the sale button, applied to the exchange-rate currency.
        showingMenu = EXCHANGE_CURRENCY_MENU;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

}
