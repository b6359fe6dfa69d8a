/*
 * Lets the shop owner pick the decimal separator and whether the currency symbol comes before the
 * amount, both held in AppGlobal. A button press records which choice is open in showingMenu and
 * opens a context menu built from that field. Picking an item writes the new value into AppGlobal
 * at once, redraws, and sends it to the server through ServiceAdapter. If the reply is not
 * SUCCESS, the saved previous value is put back and the screen is redrawn. refreshUI derives every
 * label and the sample amount from the current AppGlobal values.
 */
package com.cyvefen.android.activity.shop;

import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class ShopLocalizationActivity extends AppCompatActivity {
    /**
     * Tags for which context menu is open; they only need to differ from each other and from the
     * initial 0 of showingMenu.
     */
    private final static int MENU_DECIMAL_PLACE = 839;
    private final static int MENU_SYMBOL_BEFORE_AMOUNT = 330;

    /**
     * Set by the two button handlers just before the menu opens; while it is still 0,
     * onCreateContextMenu adds no items.
     */
    private int showingMenu = 0;

    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private TextView decimalPointText;
    private TextView symbolBeforeAmountText;
    private TextView amountSampleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_localization);

        loadingProgressBar = (ProgressBar)findViewById(R.id.shopLocalizationProgressBar);
        backButton = (ImageButton)findViewById(R.id.shopLocalizationBackButton);
        decimalPointText = (TextView)findViewById(R.id.shopLocalizationDecimalPointText);
        symbolBeforeAmountText = (TextView)findViewById(R.id.shopLocalizationSymbolBeforeAmountText);
        amountSampleText = (TextView)findViewById(R.id.shopLocalizationSampleText);

        // Fills the labels from the values already in AppGlobal; nothing is fetched on creation.
        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every item gets the view's id as its item id, so onContextItemSelected can tell the
        // options apart only by their titles, which must match the literals compared there.
        if (showingMenu == MENU_DECIMAL_PLACE) {
            menu.add(0, v.getId(), 0, "小数点 (.)");
            menu.add(0, v.getId(), 0, "分号 (,)");
            menu.add(0, v.getId(), 0, "取消");
        }
        else if (showingMenu == MENU_SYMBOL_BEFORE_AMOUNT) {
            menu.add(0, v.getId(), 0, "是");
            menu.add(0, v.getId(), 0, "否");
            menu.add(0, v.getId(), 0, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // The cancel title returns false and leaves both settings untouched.
        if (!item.getTitle().equals("取消")) {
            if (showingMenu == MENU_DECIMAL_PLACE) {
                final String previousDecimalPoint = AppGlobal.getInstance().getDecimalPoint();
                // Any title other than the comma option falls through to the dot, so the dot
                // option needs no check of its own.
                if (item.getTitle().equals("分号 (,)")) {
                    AppGlobal.getInstance().setDecimalPoint(",");
                }
                else {
                    AppGlobal.getInstance().setDecimalPoint(".");
                }

                // The back button is hidden while the save runs. onComplete restores it whatever
                // threadResult is, and on failure the previous value as well.
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // The request below reads the new value back from AppGlobal, so the set above must
                // happen before execute is called.
                ServiceAdapter serviceAdapter = new ServiceAdapter("shop_localization/update_decimal_point", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String threadResult, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        // previousDecimalPoint was read before the set above, so a failed save
                        // restores the separator that was shown before the pick.
                        if (!threadResult.equals("SUCCESS")) {
                            AppGlobal.getInstance().setDecimalPoint(previousDecimalPoint);
                            refreshUI();
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                       new Pair<String, String>("decimal_point", AppGlobal.getInstance().getDecimalPoint()));

                // Redraws right away with the new value, before any reply arrives; the failure
                // path redraws again after rolling back.
                refreshUI();
            }
            else if (showingMenu == MENU_SYMBOL_BEFORE_AMOUNT) {
                final String previousSymbolBeforeAmount = AppGlobal.getInstance().getCurrencySymbolBeforeAmount();
                // Stored as the string "0" for no and "1" for yes; any title other than the no
                // option sets "1".
                if (item.getTitle().equals("否")) {
                    AppGlobal.getInstance().setCurrencySymbolBeforeAmount("0");
                }
                else {
                    AppGlobal.getInstance().setCurrencySymbolBeforeAmount("1");
                }

                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                ServiceAdapter serviceAdapter = new ServiceAdapter("shop_localization/update_currency_symbol_before_amount", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String threadResult, JSONObject json) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        if (!threadResult.equals("SUCCESS")) {
                            AppGlobal.getInstance().setCurrencySymbolBeforeAmount(previousSymbolBeforeAmount);
                            refreshUI();
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("currency_symbol_before_amount", AppGlobal.getInstance().getCurrencySymbolBeforeAmount()));

                refreshUI();
            }

            return true;
        }

        return false;
    }

    private void refreshUI() {
        // Example: decimal point "," with symbol flag "1" gives the comma label and the sample
        // €123,89, while "." with "0" gives 123.89€.
        if (AppGlobal.getInstance().getDecimalPoint().equals(",")) {
            decimalPointText.setText("分号 (,)");
        }
        else {
            decimalPointText.setText("小数点 (.)");
        }

        // The yes/no label treats every value but "0" as yes, while the sample below puts the
        // symbol first only for exactly "1".
        if (AppGlobal.getInstance().getCurrencySymbolBeforeAmount().equals("0")) {
            symbolBeforeAmountText.setText("否");
        }
        else {
            symbolBeforeAmountText.setText("是");
        }

        if (AppGlobal.getInstance().getCurrencySymbolBeforeAmount().equals("1")) {
            if (AppGlobal.getInstance().getDecimalPoint().equals(",")) {
                amountSampleText.setText("金额格式 如：€123,89");
            }
            else {
                amountSampleText.setText("金额格式 如：€123.89");
            }
        }
        else {
            if (AppGlobal.getInstance().getDecimalPoint().equals(",")) {
                amountSampleText.setText("金额格式 如：123,89€");
            }
            else {
                amountSampleText.setText("金额格式 如：123.89€");
            }
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void decimalPlaceButtonPress(View view) {
        showingMenu = MENU_DECIMAL_PLACE;
        // Registering just for this call and unregistering right after means the menu opens only
        // through this handler, not on a later long press of the view.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void symbolBeforeAmountButtonPress(View view) {
        showingMenu = MENU_SYMBOL_BEFORE_AMOUNT;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }
}
