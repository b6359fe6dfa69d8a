/*
 * Form that creates a shop, either the user's default shop when a "shopCode" extra is passed or an
 * extra shop otherwise. onCreate picks the mode, fills default values and registers the two
 * currency buttons for a shared context menu. showingMenu records which button opened that menu,
 * so the selection is written to the right currency. Saving validates the name and code and calls
 * ServiceAdapter.createShop. mhandler then chains to getShopInfoById with the returned id, stores
 * the shop and a new subscription in AppGlobal and finishes with RESULT_OK.
 */
package com.cyvefen.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;

import java.util.ArrayList;

public class CreateShopActivity extends AppCompatActivity {


    /**
     * Two arbitrary markers stored in showingMenu to tell the sale-currency menu from the
     * exchange-currency menu.
     */
    private static final int SALE_CURRENCY_MENU = 660;
    private static final int EXCHANGE_CURRENCY_MENU = 661;


    private ImageButton backButton;
    private TextView titleText;
    private Button saleCurrencyButton;
    private String saleCurrencyValue;
    private Button exchangeCurrencyButton;
    private String exchangeCurrencyValue;
    private EditText shopCodeEdit;
    private EditText shopNameEdit;
    private EditText shopDescriptionEdit;
    private Button saveButton;

    /**
     * Written by each currency button handler just before openContextMenu, then read by
     * onCreateContextMenu and onContextItemSelected.
     */
    private int showingMenu;

    private ShopItem shopItem = new ShopItem();
    private String shopCode = null;
    /**
     * "1" means the default shop and "0" an extra shop; the value is sent to the server and also
     * controls onBackPressed.
     */
    private String defaultShop = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shop);

        // 获取传递值
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null && !bundle.isEmpty()) {
            // shopCode is set only from this extra, and whether it is null picks the default-shop
            // mode below.
            shopCode = bundle.getString("shopCode");
        }

        // 设置控件
        backButton = (ImageButton) findViewById(R.id.createShopBackButton);
        titleText = (TextView) findViewById(R.id.createShopTitleTextView);
        saleCurrencyButton = (Button) findViewById(R.id.createShopSaleCurrencyButton);
        exchangeCurrencyButton = (Button) findViewById(R.id.createShopExchangeCurrencyButton);
        shopCodeEdit = (EditText) findViewById(R.id.createShopShopCodeEdit);
        shopNameEdit = (EditText) findViewById(R.id.createShopShopNameEdit);
        shopDescriptionEdit = (EditText) findViewById(R.id.createShopShopDescriptionEdit);
        saveButton = (Button) findViewById(R.id.createShopSaveButton);

        shopCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Live feedback only: grey while the code holds letters, digits and hyphens as
                // AppGlobal judges them, red otherwise; the save handler checks the same rule
                // again.
                if (AppGlobal.isStringAlphaNumericHyphen(s.toString())) {
                    shopCodeEdit.setTextColor(Color.parseColor("#868686"));
                }
                else {
                    shopCodeEdit.setTextColor(Color.RED);
                }
            }
        });

        // 设置默认值
        if (shopCode != null) {
            shopCodeEdit.setText(shopCode);
            // Example: a code of "abc" gives the name "abc的店铺".
            shopNameEdit.setText(shopCode + "的店铺");
            defaultShop = "1";
            // In default-shop mode the back button is hidden, so leaving depends on onBackPressed.
            backButton.setVisibility(View.GONE);
            titleText.setText("创建默认店铺");
        }
        else {
            shopCodeEdit.setText("");
            shopNameEdit.setText("");
            defaultShop = "0";
            backButton.setVisibility(View.VISIBLE);
            titleText.setText("创建店铺");
        }

        // Defaults are CNY for sales and USD for settlement, shown through AppGlobal's display
        // names.
        saleCurrencyValue = "CNY";
        saleCurrencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(saleCurrencyValue));
        exchangeCurrencyValue = "USD";
        exchangeCurrencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(exchangeCurrencyValue));
        shopDescriptionEdit.setText("欢迎来我的小店, 请大家多多捧场。");

        // 设置Action菜单
        registerForContextMenu(saleCurrencyButton);
        registerForContextMenu(exchangeCurrencyButton);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (showingMenu == SALE_CURRENCY_MENU || showingMenu == EXCHANGE_CURRENCY_MENU) {
            menu.setHeaderTitle("选择币种");

            ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
            for (CurrencyItem item : list) {
                // Every entry gets the same item id, v.getId(), so onContextItemSelected finds the
                // choice by its title in the form "name (country)".
                menu.add(0, v.getId(), 0, item.getCurrencyName() + " (" + item.getCountry() + ")");
            }
        }

        // The cancel entry is added in every case, even when no currency menu is selected.
        menu.add(0, v.getId(), 0, "取消");
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getTitle() != "取消") {

            if (showingMenu == SALE_CURRENCY_MENU) {
                // 绑定币种选择值
                ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
                for (CurrencyItem cItem : list) {
                    // The title is rebuilt in the same format as in onCreateContextMenu; when
                    // nothing matches, the button and value stay unchanged. The button then shows
                    // the bare currency name rather than AppGlobal's display name used in
                    // onCreate.
                    if (item.getTitle().equals(cItem.getCurrencyName() + " (" + cItem.getCountry() + ")")) {
                        saleCurrencyButton.setText(cItem.getCurrencyName());
                        saleCurrencyValue = cItem.getCurrencyCode();
                    }
                }
            }

            else if (showingMenu == EXCHANGE_CURRENCY_MENU) {
                // 绑定币种选择值
                ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
                for (CurrencyItem cItem : list) {
                    if (item.getTitle().equals(cItem.getCurrencyName() + " (" + cItem.getCountry() + ")")) {
                        exchangeCurrencyButton.setText(cItem.getCurrencyName());
                        exchangeCurrencyValue = cItem.getCurrencyCode();
                    }
                }
            }
            return true; // 返回true,如果你处理好想要的动作,做一个状态转换和你不想再触发考虑的onContextItemSelected。
        }
        else {
            return false; // 表明项目属于另一个菜单的重要的事件处理程序被调用
        }

    }



    /**
     * Handles three replies in turn: the create-shop result, then the shop info fetched for the
     * new id, plus service errors at any step.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            final Bundle bundle = msg.getData();

            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CreateShopActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateShopActivity.this, statusError);
                }

                // Re-enabled so the user can correct the form and save again.
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_CREATE_SHOP)) {
                String result = bundle.getString("retData");

                // An integer result is the new shop's id; the save button stays disabled while the
                // follow-up shop-info request runs on this same handler.
                if (AppGlobal.isInteger(result)) {
                    ServiceAdapter.getShopInfoById(result, mhandler);
                }
                else {
                    // A non-integer result is a status word: "EXISTS" for a taken code, "LIMIT"
                    // for the shop limit, anything else a plain failure.
                    if (result.equals("EXISTS")) {
                        Toast.makeText(getApplicationContext(), "店铺标识已经存在，请更换店铺标识。", Toast.LENGTH_LONG).show();
                    }
                    else if (result.equals("LIMIT")) {
                        Toast.makeText(getApplicationContext(), "对不起，您已经达到店铺上限。一个账户最多可以创建五个店铺。", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "创建失败。", Toast.LENGTH_LONG).show();
                    }

                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }
            else if (bundle.getString("func").equals(ServiceAdapter.RPC_GET_SHOP_INFO_BY_ID)) {
                // The fetched shop becomes the current shop in AppGlobal, and the subscription
                // info is reset to a new item whose id is "-1".
                AppGlobal.getInstance().setShopInfo((ShopItem) bundle.getSerializable("retData"));
                ShopSubscriptionItem shopSubscriptionItem = new ShopSubscriptionItem();
                shopSubscriptionItem.setShopSubscriptionId("-1");
                AppGlobal.getInstance().setShopSubscriptionInfo(shopSubscriptionItem);

                // Finishes with RESULT_OK and no result data; the caller gets the new shop only
                // through AppGlobal.
                CreateShopActivity.this.setResult(RESULT_OK);
                CreateShopActivity.this.finish();
            }
        }
    };


    @Override
    public void onBackPressed() {
        // Back works for an extra shop, or for the default shop once shopItem holds an integer
        // shop id; otherwise the press is ignored.
        if (!defaultShop.equals("1") || AppGlobal.isInteger(shopItem.getShopId())) {
            super.onBackPressed();
        }
    }


    // 返回按钮
    public void createShopBackButtonPress(View view) {
        // Closes without the onBackPressed check; in default-shop mode this button is hidden.
        finish();
    }


    // 代购多重结算说明按钮
    public void createShopExchangeCurrencyInfoButtonPress(View view) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        // Explains dual-currency settlement; the positive button only closes the dialog.
        dlgAlert.setMessage("专为代购用户提供的多货币之间实时结算功能。\n\n例如，您是在美国，专为中国顾客代购，请设置商品货币为人民币，结算货币为美元，系统将会为您的商品和每笔订单都用两种货币结算，方便您查看和计算成本。");
        dlgAlert.setCancelable(true);
        dlgAlert.setPositiveButton("知道了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dlgAlert.create().show();
    }


    // 销售币种
    public void createShopSaleCurrencyButtonPress(View view) {
        // Must be set before openContextMenu, because the menu is built from this value.
        showingMenu = SALE_CURRENCY_MENU;
        openContextMenu(view);
    }


    // 结算币种
    public void createShopExchangeCurrencyButtonPress(View view) {
        showingMenu = EXCHANGE_CURRENCY_MENU;
        openContextMenu(view);
    }


    // 保存店铺
    public void createShopSaveButtonPress(View view) {

        // The length check alone also rejects empty text; example: "ab" is refused and "abc"
        // passes.
        if (shopNameEdit.getText().toString().equals("") || (shopNameEdit.getText().toString().length() < 3)) {
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺名称", Toast.LENGTH_LONG).show();
            return;
        }

        if (shopCodeEdit.getText().toString().equals("") || (shopCodeEdit.getText().toString().length() < 3)) {
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺标识", Toast.LENGTH_LONG).show();
            return;
        }

        // Same character rule as the live colouring, here enforced before any request is sent.
        if (!AppGlobal.isStringAlphaNumericHyphen(shopCodeEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "店铺标识只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
            return;
        }

        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");

        // shopItem is filled from the form, but createShop receives the same values as separate
        // arguments; the shop id in shopItem is read only by onBackPressed.
        shopItem.setUserId(AppGlobal.getInstance().getUserInfo().getUserId());
        shopItem.setShopCode(shopCodeEdit.getText().toString());
        shopItem.setShopName(shopNameEdit.getText().toString());
        shopItem.setShopDescription(shopDescriptionEdit.getText().toString());
        shopItem.setSaleCurrency(saleCurrencyValue);
        shopItem.setExchangeCurrency(exchangeCurrencyValue);
        shopItem.setDefaultShop(defaultShop);

        // The reply reaches mhandler with func RPC_CREATE_SHOP or RPC_SERVICE_ERROR.
        ServiceAdapter.createShop(shopCodeEdit.getText().toString(), shopNameEdit.getText().toString(), shopDescriptionEdit.getText().toString(), saleCurrencyValue, exchangeCurrencyValue, defaultShop, mhandler);
    }

}
