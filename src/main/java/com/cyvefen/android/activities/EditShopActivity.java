/*
 * Edits the current shop's settings and logo, starting from the shop info held by AppGlobal and
 * writing the result back there only after the service accepts it. onCreate copies the stored
 * values into the controls and into the string fields that hold the codes sent to the server. Menu
 * buttons set showingMenu and open a context menu; onCreateContextMenu builds the entries from
 * showingMenu, and onContextItemSelected maps the chosen title back to a code. Text fields are
 * edited in child activities whose results come back through onActivityResult. Saving passes a
 * ShopItem snapshot to ServiceAdapter.updateShopInfo, and mhandler handles the reply; the logo is
 * uploaded separately by ImageUploadTask.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.shop.EditShopContactDetailsActivity;
import com.cyvefen.android.activity.shop.EditShopDescriptionActivity;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class EditShopActivity extends AppCompatActivity {

    ////////////////////////////////////////////////////////////////////////
    // For popup menus
    private static final int SALE_CURRENCY_MENU = 660;
    /**
     * Like SALE_CURRENCY_MENU above, these codes are only stored in showingMenu and compared
     * against it, so they need to differ from each other and from 0, which is its value before any
     * button is pressed.
     */
    private static final int EXCHANGE_CURRENCY_MENU = 661;
    private static final int SHOP_LAYOUT_MENU = 662;
    private static final int SHOP_LANGUAGE_MENU = 663;
    private static final int STOCK_MODE_MENU = 664;
    // For image picker
    private static final int PICK_IMAGE = 91;
    // For join Activity
    private static final int SHOP_DESCRIPTION_ACTIVITY = 90;
    /**
     * Request codes for startActivityForResult, with PICK_IMAGE and SHOP_DESCRIPTION_ACTIVITY
     * above; onActivityResult switches on them, so all six (90 to 95) must stay distinct.
     */
    private static final int SHOP_BANK_ACCOUNT_ACTIVITY = 92;
    private static final int SHOP_CONTACT_DETAILS_ACTIVITY = 93;
    private static final int SHOP_EDIT_USER_PROFILE_ACTIVITY = 94;
    private static final int SHOP_PAYPAL_ACCOUNT_ACTIVITY = 95;

    ////////////////////////////////////////////////////////////////////////
    // Data from gui
    private ShopItem shopItem;
    /**
     * Server-side codes ("EN"/"ZH_CN", layout and stock mode codes, currency codes), kept apart
     * from the button text, which shows display labels; filled in onCreate, changed in
     * onContextItemSelected, read by editShopSaveButtonPress.
     */
    private String shopLanguageValue = "";
    private String shopLayoutValue = "";
    private String stockModeValue = "";
    private String saleCurrencyValue = "";
    private String exchangeCurrencyValue = "";
    /**
     * Set from the picked image in onActivityResult, replaced by a 200x200 copy in
     * ImageUploadTask.doInBackground, then shown and cached in onPostExecute.
     */
    private Bitmap bitmap;

    ////////////////////////////////////////////////////////////////////////
    // GUI input controls
    private Button saveButton;
    private EditText shopCodeEdit;
    private EditText shopNameEdit;
    private ImageView shopLogoImageView;
    private Button saleCurrencyButton;
    private Button exchangeCurrencyButton;
    private TextView shopDescriptionText;
    private TextView shopContactDetailsText;
    private TextView shopAccountDetailsText;
    private Button shopLanguageButton;
    private Button shopLayoutButton;
    private LinearLayout shopPaypalAccountRow;
    private View shopPaypalAccountSeparator;
    private TextView shopSetPaypalAccountText;
    private TextView shopPaypalAccountVerifiedText;
    private Button stockModeButton;
    private Switch defaultShopSwitch;

    ////////////////////////////////////////////////////////////////////////
    // Other global variables
    private RemoteDrawableManager remoteDrawableManager;
    /**
     * Created in ImageUploadTask.onPreExecute and dismissed in onPostExecute or by its own cancel
     * button.
     */
    private ProgressDialog dialog;
    /**
     * Kept in a field so the progress dialog's cancel button can reach the running task.
     */
    private ImageUploadTask imageUploadTask;
    /**
     * Sent with the save request as "0" or "1"; only the "yes" answer of the sale currency dialog
     * sets it to "1", and nothing here sets it back, so it stays "1" for the rest of this
     * activity.
     */
    private String updateItemPrice = "0";

    ////////////////////////////////////////////////////////////////////////
    // Callback data
    private int showingMenu = 0;

    ////////////////////////////////////////////////////////////////////////
    // System functions
    // Initial function
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fills every control from AppGlobal's shop and user info; the menus and save later read
        // the code fields set here, so a value the user never touches is sent back as it was
        // loaded.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop);

        // Init shopItem
        shopItem = new ShopItem();

        // find gui components
        shopLogoImageView = (ImageView) findViewById(R.id.editShopShopLogoView);
        saleCurrencyButton = (Button) findViewById(R.id.editShopSaleCurrencyButton);
        exchangeCurrencyButton = (Button) findViewById(R.id.editShopExchangeCurrencyButton);
        shopLanguageButton = (Button) findViewById(R.id.editShopShopLanguageButton);
        shopLayoutButton = (Button) findViewById(R.id.editShopShopLayoutButton);
        stockModeButton = (Button) findViewById(R.id.editShopStockModeButton);
        shopNameEdit = (EditText) findViewById(R.id.editShopShopNameEdit);
        shopCodeEdit = (EditText) findViewById(R.id.editShopShopCodeEdit);
        shopDescriptionText = (TextView)findViewById(R.id.editShopShopDescriptionText);
        shopContactDetailsText = (TextView)findViewById(R.id.editShopContactDetailsText);
        shopAccountDetailsText = (TextView)findViewById(R.id.editShopAccountDetailsText);
        shopSetPaypalAccountText = (TextView)findViewById(R.id.editShopSetPaypalAccountText);
        shopPaypalAccountVerifiedText = (TextView)findViewById(R.id.editShopPaypalAccountVerifiedText);
        shopPaypalAccountRow = (LinearLayout)findViewById(R.id.editShopPaypalAccountRow);
        shopPaypalAccountSeparator = findViewById(R.id.editShopPaypalAccountSeparator);
        defaultShopSwitch = (Switch)findViewById(R.id.editShopDefaultShopSwitch);
        saveButton = (Button)findViewById(R.id.editShopSaveButton);

        // Recolours the shop code while typing: grey when AppGlobal.isStringAlphaNumericHyphen
        // accepts the text, red otherwise; it only hints, and editShopSaveButtonPress checks the
        // same rule again before sending.
        shopCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            @Override
            public void afterTextChanged(Editable s) {
                if (AppGlobal.isStringAlphaNumericHyphen(s.toString())) {
                    shopCodeEdit.setTextColor(Color.parseColor("#868686"));
                } else {
                    shopCodeEdit.setTextColor(Color.parseColor("#ff0000"));
                }
            }
        });
        // Default shop logo
        Bitmap defaultProfileImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.shop_logo);
        // The bundled logo is shown first so the view is not empty while the remote logo is
        // fetched on another thread.
        shopLogoImageView.setImageBitmap(defaultProfileImage);
        // Get remote Image
        remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, null);
        // The remote URL is the shop resource base URL with the stored logo name appended; the
        // logo name is also passed on its own.
        remoteDrawableManager.fetchDrawableOnThread(Endpoints.getInstance().getShopResURL() + AppGlobal.getInstance().getShopInfo().getShopLogo(), shopLogoImageView, AppGlobal.getInstance().getShopInfo().getShopLogo(), false, true);
        // Set text
        shopCodeEdit.setText(AppGlobal.getInstance().getShopInfo().getShopCode());
        shopNameEdit.setText(AppGlobal.getInstance().getShopInfo().getShopName());
        // Currency buttons show getCurrencyDisplayName of the stored code, while the code itself
        // is kept in the field for saving.
        saleCurrencyValue = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
        saleCurrencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(saleCurrencyValue));
        exchangeCurrencyValue = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
        exchangeCurrencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(exchangeCurrencyValue));

        shopDescriptionText.setText(AppGlobal.getInstance().getShopInfo().getShopDescription());
        shopContactDetailsText.setText(AppGlobal.getInstance().getShopInfo().getContactDetails());
        shopAccountDetailsText.setText(AppGlobal.getInstance().getShopInfo().getBankAccount());
        // With no PayPal account stored, the text keeps whatever the layout gives it.
        if (!AppGlobal.getInstance().getShopInfo().getPaypalAccount().equals("")) {
            shopSetPaypalAccountText.setText(AppGlobal.getInstance().getShopInfo().getPaypalAccount());
        }

        // display Shop Layout
        shopLayoutValue = AppGlobal.getInstance().getShopInfo().getShopLayout();
        // Any layout code other than "THUMBNAIL_LARGE" or "LIST" shows the medium label; these
        // labels are the same strings the layout menu offers, since onContextItemSelected maps a
        // choice back only by comparing titles.
        if (shopLayoutValue.equals("THUMBNAIL_LARGE")) {
            shopLayoutButton.setText("大图 (一行一个商品)");
        } else if (shopLayoutValue.equals("LIST")) {
            shopLayoutButton.setText("列表 (紧凑排列)");
        } else {
            shopLayoutButton.setText("中图 (一行两个商品)");
        }
        // display Stock Mode
        stockModeValue = AppGlobal.getInstance().getShopInfo().getStockMode();
        // Only "PLACE_ORDER" shows the on label; any other code shows off, yet stockModeValue
        // keeps the loaded code until the user picks from the menu.
        if (stockModeValue.equals("PLACE_ORDER")) {
            stockModeButton.setText("开启");
        } else {
            stockModeButton.setText("关闭");
        }
        // display ShopLanguage
        shopLanguageValue = AppGlobal.getInstance().getShopInfo().getShopLanguage();
        // Only "EN" shows the English label; any other code shows Simplified Chinese but is kept
        // unchanged in shopLanguageValue.
        if (shopLanguageValue.equals("EN")) {
            shopLanguageButton.setText("英文");
        } else {
            shopLanguageButton.setText("简体中文");
        }
        // display Default Shop
        defaultShopSwitch.setChecked(AppGlobal.getInstance().getShopInfo().getDefaultShop().equals("1"));
        // Handle Paypal Account
        if (AppGlobal.getInstance().getPaypalSupportCurrencyList().contains(AppGlobal.getInstance().getShopInfo().getSaleCurrency())
                && AppGlobal.getInstance().getShopInfo().getEnablePaypal().equals("1")) {
            // The PayPal row is shown only when the saved sale currency is in the PayPal currency
            // list and PayPal is enabled for the shop; this is decided once here, so picking
            // another sale currency in the menu does not change it.
            shopPaypalAccountSeparator.setVisibility(View.VISIBLE);
            shopPaypalAccountRow.setVisibility(View.VISIBLE);
            // With an unverified email ("0") or no mobile number, the verification prompt replaces
            // the account text; tapping it runs editShopPaypalAccountVerifiedTextPress.
            if (AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("0") || AppGlobal.getInstance().getUserInfo().getMobileNumber().equals("")) {
                shopSetPaypalAccountText.setVisibility(View.GONE);
                shopPaypalAccountVerifiedText.setVisibility(View.VISIBLE);
            } else {
                shopSetPaypalAccountText.setVisibility(View.VISIBLE);
                shopPaypalAccountVerifiedText.setVisibility(View.GONE);
            }
        }
        // register pull-up buttons
        registerForContextMenu(saleCurrencyButton);
        // Registering lets openContextMenu show a menu for these buttons; a long press also opens
        // one, built from whatever showingMenu last held, which gives only the cancel entry while
        // it is still 0.
        registerForContextMenu(exchangeCurrencyButton);
        registerForContextMenu(shopLayoutButton);
        registerForContextMenu(stockModeButton);
        registerForContextMenu(shopLanguageButton);
    }

    // Popup menus (also known as pull-up menu)
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The entries depend on showingMenu, not on which view v is; every item gets v's id, so
        // onContextItemSelected can tell items apart only by their titles.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (showingMenu == SALE_CURRENCY_MENU || showingMenu == EXCHANGE_CURRENCY_MENU) {
            menu.setHeaderTitle("选择币种");
            // Each currency title is name + " (" + country + ")", e.g. name "Dollar" and country
            // "US" give "Dollar (US)"; onContextItemSelected rebuilds this same string to find the
            // chosen currency.
            ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
            for (CurrencyItem item : list) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, item.getCurrencyName() + " (" + item.getCountry() + ")");
            }
        } else if (showingMenu == SHOP_LAYOUT_MENU) {
            menu.setHeaderTitle("选择排版类型");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "大图 (一行一个商品)");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "中图 (一行两个商品)");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "列表 (紧凑排列)");
        } else if (showingMenu == SHOP_LANGUAGE_MENU) {
            menu.setHeaderTitle("选择语言");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "英文");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "简体中文");
        } else if (showingMenu == STOCK_MODE_MENU) {
            menu.setHeaderTitle("库存管理");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "开启");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "关闭");
        }
        // The cancel entry is added to every menu, last; selecting it makes onContextItemSelected
        // return false.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true except for the cancel title, and turns the chosen title back into a code
        // using showingMenu to know which menu was shown.
        boolean retVal = true;
        // The cancel title is checked first, so it is never taken for a currency or option.
        if (item.getTitle().equals("取消")) {
            retVal = false;
        } else if (showingMenu == SALE_CURRENCY_MENU) {
            // The whole currency list is scanned with no break, so if two currencies ever gave the
            // same title the last one would win.
            ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
            for (CurrencyItem cItem : list) {
                if (item.getTitle().equals(cItem.getCurrencyName() + " (" + cItem.getCountry() + ")")) {
                    // The dialog is shown only when the code really changes; it does not block, so
                    // the button and saleCurrencyValue below change at once and the answer only
                    // decides updateItemPrice.
                    if (!cItem.getCurrencyCode().equals(saleCurrencyValue)) {
                        // Want to change price?
                        new AlertDialog.Builder(this)
                                .setTitle("销售货币更改提示")
                                .setMessage("您需要在更改销售货币的同时，按照当前的汇率同时更新商品价格吗？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateItemPrice = "1";
                                    }})
                                .setNegativeButton("否", null).show();
                    }
                    // After a choice the button shows only the currency name, not the display name
                    // used in onCreate.
                    saleCurrencyButton.setText(cItem.getCurrencyName());
                    saleCurrencyValue = cItem.getCurrencyCode();
                }
            }
        } else if (showingMenu == EXCHANGE_CURRENCY_MENU) {
            ArrayList<CurrencyItem> list = AppGlobal.getInstance().getCurrencyList();
            for (CurrencyItem cItem : list) {
                if (item.getTitle().equals(cItem.getCurrencyName() + " (" + cItem.getCountry() + ")")) {
                    exchangeCurrencyButton.setText(cItem.getCurrencyName());
                    exchangeCurrencyValue = cItem.getCurrencyCode();
                }
            }
        } else if (showingMenu == SHOP_LAYOUT_MENU) {
            // Any title other than the list or large labels maps to "THUMBNAIL_MEDIUM".
            shopLayoutButton.setText(item.getTitle());
            if (item.getTitle().equals("列表 (紧凑排列)")) {
                shopLayoutValue = "LIST";
            } else if (item.getTitle().equals("大图 (一行一个商品)")) {
                shopLayoutValue = "THUMBNAIL_LARGE";
            } else {
                shopLayoutValue = "THUMBNAIL_MEDIUM";
            }
        } else if (showingMenu == SHOP_LANGUAGE_MENU) {
            // Any title other than the English label maps to "ZH_CN".
            shopLanguageButton.setText(item.getTitle());
            if (item.getTitle().equals("英文")) {
                shopLanguageValue = "EN";
            } else {
                shopLanguageValue = "ZH_CN";
            }
        } else if (showingMenu == STOCK_MODE_MENU) {
            // Any title other than the on label maps to "DISABLED".
            stockModeButton.setText(item.getTitle());
            if (item.getTitle().equals("开启")) {
                stockModeValue = "PLACE_ORDER";
            } else {
                stockModeValue = "DISABLED";
            }
        }
        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Child results only update the text views; nothing reaches AppGlobal until save succeeds,
        // except the logo, which ImageUploadTask stores itself.
        switch (requestCode) {
            case PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The picked image is decoded first with orientation correction, then by plain
                    // AppGlobal.decodeUri if that gives nothing; both get the same two size
                    // arguments and their exceptions are swallowed, so a double failure ends in
                    // the error toast.
                    Uri selectedImageUri = data.getData();
                    bitmap = null;
                    try {
                        bitmap = AppGlobal.getCorrectlyOrientedImage(this, selectedImageUri, 768, 1500);
                    } catch (Exception ignored) { }
                    // The upload starts only with a decoded bitmap, because doInBackground scales
                    // and compresses this field.
                    if (bitmap == null) {
                        try {
                            bitmap = AppGlobal.decodeUri(selectedImageUri, getContentResolver(), 768, 1500);
                        } catch (Exception ignored) { }
                    }

                    if (bitmap != null) {
                        imageUploadTask = new ImageUploadTask();
                        imageUploadTask.execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case SHOP_DESCRIPTION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String shopDescription = data.getStringExtra("shopDescription");
                    shopDescriptionText.setText(shopDescription);
                }
                break;
            case SHOP_BANK_ACCOUNT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String shopAccountDetails = data.getStringExtra("shopBankAccount");
                    shopAccountDetailsText.setText(shopAccountDetails);
                }
                break;
            case SHOP_CONTACT_DETAILS_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String shopContactDetails = data.getStringExtra("shopContactDetails");
                    shopContactDetailsText.setText(shopContactDetails);
                }
                break;
            // The result code is ignored here: the user info is re-read after the profile screen
            // closes, and the same rule as in onCreate picks the account text or the verification
            // prompt.
            case SHOP_EDIT_USER_PROFILE_ACTIVITY:
                if (!AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("0") && !AppGlobal.getInstance().getUserInfo().getMobileNumber().equals("")) {
                    shopSetPaypalAccountText.setVisibility(View.VISIBLE);
                    shopPaypalAccountVerifiedText.setVisibility(View.GONE);
                } else {
                    shopSetPaypalAccountText.setVisibility(View.GONE);
                    shopPaypalAccountVerifiedText.setVisibility(View.VISIBLE);
                }
                break;
            // The account shown is read from AppGlobal's shop info, not from the returned intent;
            // an empty account shows the "tap to set" text.
            case SHOP_PAYPAL_ACCOUNT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    shopSetPaypalAccountText.setVisibility(View.VISIBLE);
                    if (AppGlobal.getInstance().getShopInfo().getPaypalAccount().equals("")) {
                        shopSetPaypalAccountText.setText("点击设置");
                    } else {
                        shopSetPaypalAccountText.setText(AppGlobal.getInstance().getShopInfo().getPaypalAccount());
                    }
                    shopPaypalAccountVerifiedText.setVisibility(View.GONE);
                }
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // User-defined functions
    private void pickImageFromAlbum () {
        // Below API 19 it uses ACTION_GET_CONTENT, from 19 on ACTION_OPEN_DOCUMENT with
        // CATEGORY_OPENABLE; both go through a chooser and come back to onActivityResult as
        // PICK_IMAGE, and any exception while starting gives a toast.
        try {
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
            }
        } catch (Exception ignored) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    // Button Press Event Handler
    public void editShopBackButtonPress(View view) {
        // Leaves with RESULT_OK without saving, so unsaved edits are dropped.
        setResult(RESULT_OK);
        finish();
    }

    public void editShopShopLogoViewPress(View view) {
        // Load album to select image
        pickImageFromAlbum();
    }

    public void editShopExchangeCurrencyInfoButtonPress(View view) {
        // Shows an explanation of the exchange currency; its button only closes the dialog.
        androidx.appcompat.app.AlertDialog.Builder dlgAlert  = new androidx.appcompat.app.AlertDialog.Builder(this);
        dlgAlert.setMessage("专为代购用户提供的多货币之间实时结算功能。\n\n例如，您是在美国，专为中国顾客代购，请设置商品货币为人民币，结算货币为美元，系统将会为您的商品和每笔订单都用两种货币结算，方便您查看和计算成本。");
        dlgAlert.setCancelable(true);
        dlgAlert.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }});
        dlgAlert.create().show();
    }

    public void editShopSaleCurrencyButtonPress(View view) {
        // showingMenu must be set before openContextMenu, because both onCreateContextMenu and
        // onContextItemSelected read it to know which list is shown.
        showingMenu = SALE_CURRENCY_MENU;
        openContextMenu(view);
    }

    public void editShopExchangeCurrencyButtonPress(View view) {
        showingMenu = EXCHANGE_CURRENCY_MENU;
        openContextMenu(view);
    }

    public void editShopShopLayoutButtonPress(View view) {
        showingMenu = SHOP_LAYOUT_MENU;
        openContextMenu(view);
    }

    public void editShopShopLanguageButtonPress(View view) {
        showingMenu = SHOP_LANGUAGE_MENU;
        openContextMenu(view);
    }

    public void editShopStockModeButtonPress(View view) {
        showingMenu = STOCK_MODE_MENU;
        openContextMenu(view);
    }

    public void editShopShopDescriptionTextViewPress(View view) {
        Intent intent = new Intent(this, EditShopDescriptionActivity.class);
        // The child gets the current text, which may be an unsaved edit, under the same key that
        // onActivityResult reads back.
        intent.putExtra("shopDescription", shopDescriptionText.getText().toString());
        startActivityForResult(intent, SHOP_DESCRIPTION_ACTIVITY);
    }

    public void editShopContactDetailsTextViewPress(View view) {
        Intent intent = new Intent(this, EditShopContactDetailsActivity.class);
        intent.putExtra("shopContactDetails", shopContactDetailsText.getText().toString());
        startActivityForResult(intent, SHOP_CONTACT_DETAILS_ACTIVITY);
    }

    public void editShopAccountDetailsTextViewPress(View view) {
        Intent intent = new Intent(this, EditShopAccountDetailsActivity.class);
        intent.putExtra("shopBankAccount", shopAccountDetailsText.getText().toString());
        startActivityForResult(intent, SHOP_BANK_ACCOUNT_ACTIVITY);
    }

    public void editShopPaypalAccountVerifiedTextPress(View view) {
        // Does nothing once the email is verified and a mobile number exists; otherwise the
        // message lists each missing item on its own line.
        if (AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("0") || AppGlobal.getInstance().getUserInfo().getMobileNumber().equals("")) {
            String verfiedMessage = "激活Paypal收款，需要验证:";
            if (AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("0")) {
                verfiedMessage += "\n电子邮件";
            }
            if (AppGlobal.getInstance().getUserInfo().getMobileNumber().equals("")) {
                verfiedMessage += "\n手机号码";
            }
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(verfiedMessage)
                    .setPositiveButton("去验证", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Started for result so onActivityResult can re-check the user info
                            // and update the PayPal row.
                            Intent intent = new Intent(EditShopActivity.this, EditUserProfileActivity.class);
                            startActivityForResult(intent, SHOP_EDIT_USER_PROFILE_ACTIVITY);
                        }
                    })
                    .setNegativeButton("取消", null).show();
        }
    }

    public void editShopSetPaypalAccountTextPress(View view) {
        Intent intent = new Intent(this, EditShopPaypalAccountActivity.class);
        startActivityForResult(intent, SHOP_PAYPAL_ACCOUNT_ACTIVITY);
    }

    public void editShopQRButtonPress(View view) {
        Intent intent = new Intent(this, ShopQRCodeActivity.class);
        // Started without a request code, so nothing comes back to onActivityResult.
        startActivity(intent);
    }

    public void editShopSaveButtonPress(View view) {
        // Checks run in order and stop at the first failure: name of at least three characters
        // (which already rejects empty), non-empty shop code, then the alphanumeric-hyphen rule;
        // e.g. "ab" fails, "abc" passes.
        if (shopNameEdit.getText().toString().equals("") || shopNameEdit.getText().toString().length() < 3) {
            Toast.makeText(getApplicationContext(), "请输入三个字符以上的店铺名称", Toast.LENGTH_LONG).show();
        } else if (shopCodeEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请填写店铺标识", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isStringAlphaNumericHyphen(shopCodeEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "店铺标识只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
        } else {
            // The button stays disabled while the request is pending; mhandler enables it again on
            // every reply it handles.
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");
            // shopItem is a snapshot of the form; on success mhandler copies from it, not from the
            // controls, which may have changed meanwhile.
            shopItem.setShopCode(shopCodeEdit.getText().toString());
            shopItem.setShopName(shopNameEdit.getText().toString());
            shopItem.setShopDescription(shopDescriptionText.getText().toString());
            shopItem.setContactDetails(shopContactDetailsText.getText().toString());
            shopItem.setSaleCurrency(saleCurrencyValue);
            shopItem.setExchangeCurrency(exchangeCurrencyValue);
            shopItem.setBankAccount(shopAccountDetailsText.getText().toString());
            shopItem.setShopLayout(shopLayoutValue);
            shopItem.setStockMode(stockModeValue);
            shopItem.setShopLanguage(shopLanguageValue);
            // The default flag is "1" only when the switch is on, otherwise "0".
            shopItem.setDefaultShop("0");
            if (defaultShopSwitch.isChecked()) shopItem.setDefaultShop("1");
            // The sale currency from AppGlobal is still the one saved before, since AppGlobal is
            // only updated on success, so the call gets both the old and the new currency with
            // updateItemPrice.
            ServiceAdapter.updateShopInfo(AppGlobal.getInstance().getShopInfo().getShopId(), shopItem.getShopCode(), shopItem.getShopName(),
                    shopItem.getShopDescription(), shopItem.getContactDetails(), shopItem.getSaleCurrency(),
                    shopItem.getExchangeCurrency(), shopItem.getBankAccount(), shopItem.getShopLayout(), shopItem.getShopLanguage(),
                    shopItem.getStockMode(), shopItem.getDefaultShop(), updateItemPrice,
                    AppGlobal.getInstance().getShopInfo().getSaleCurrency(), mhandler);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Service Handler and image upload task
    Handler mhandler = new Handler() {
        // Replies are told apart by the bundle's "func" string; messages with any other func are
        // ignored.
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // A null statusError gives a generic toast; otherwise AppGlobal shows the service's
            // status error.
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (null == statusError) {
                    Toast.makeText(EditShopActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopActivity.this, statusError);
                }
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_UPDATE_SHOP_INFO)) {
                // "SUCCESS" copies the snapshot into AppGlobal's shop info and closes with
                // RESULT_OK; "EXISTS" means the shop code is taken; any other result is a general
                // failure.
                String result = bundle.getString("retData");
                if (result.equals("SUCCESS")) {
                    AppGlobal.getInstance().getShopInfo().setShopCode(shopItem.getShopCode());
                    AppGlobal.getInstance().getShopInfo().setShopName(shopItem.getShopName());
                    AppGlobal.getInstance().getShopInfo().setShopDescription(shopItem.getShopDescription());
                    AppGlobal.getInstance().getShopInfo().setContactDetails(shopItem.getContactDetails());
                    AppGlobal.getInstance().getShopInfo().setSaleCurrency(shopItem.getSaleCurrency());
                    AppGlobal.getInstance().getShopInfo().setExchangeCurrency(shopItem.getExchangeCurrency());
                    AppGlobal.getInstance().getShopInfo().setBankAccount(shopItem.getBankAccount());
                    AppGlobal.getInstance().getShopInfo().setShopLayout(shopItem.getShopLayout());
                    AppGlobal.getInstance().getShopInfo().setStockMode(shopItem.getStockMode());
                    AppGlobal.getInstance().getShopInfo().setShopLanguage(shopItem.getShopLanguage());
                    AppGlobal.getInstance().getShopInfo().setDefaultShop(shopItem.getDefaultShop());
                    setResult(RESULT_OK);
                    finish();
                } else if (result.equals("EXISTS")) {
                    Toast.makeText(getApplicationContext(), "店铺标识已经存在，请更换店铺标识。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "更新失败。", Toast.LENGTH_LONG).show();
                }
                // The button is reset after every update reply, including success, where finish
                // has already been called.
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }
    };

    /**
     * This uploads the picked logo as multipart/form-data. Each text field goes in its own part,
     * followed by the image as a JPEG part. The image name in the handler's reply is taken as the
     * new logo name.
     */
    class ImageUploadTask extends AsyncTask<Void, Integer, String> {

        /**
         * Each part starts with "--" + boundary + CRLF, and the body ends with "--" + boundary +
         * "--" + CRLF; the boundary "*****" must match the one given in the Content-Type header.
         */
        String attachmentName;
        String attachmentFileName;
        String crlf;
        String twoHyphens;
        String boundary;
        public ImageUploadTask () {
            // The image part's name as the current upload handler reads it.
            this.attachmentName = "logo_image";
            // The file name is the current millisecond count plus ".jpg", fixed when the task is
            // constructed.
            this.attachmentFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
            this.crlf = "\r\n";
            this.twoHyphens = "--";
            this.boundary =  "*****";
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the dialog can't be dismissed by back
            // or an outside tap, only by its cancel button.
            dialog = new ProgressDialog(EditShopActivity.this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(EditShopActivity.this, R.drawable.loading_progress));
            // Cancels through the imageUploadTask field, which onActivityResult sets before
            // execute, so it is this task; a cancelled AsyncTask does not run onPostExecute.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    imageUploadTask.cancel(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... unsued) {
            // Stays null on any exception, which onPostExecute reports as a failed upload.
            String s = null;
            try {
                // The current version's upload handler for the logo (the older service's URL is gone).
                URL url = new URL(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_shop_logo.php");
                // A POST with output and input enabled, no caches, and a multipart body whose
                // boundary matches the parts written below.
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
                // Three text parts (user id, shop id, token), each header, blank line, value,
                // CRLF, come before the image part.
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getUserId() + crlf);
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"shop_id\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(AppGlobal.getInstance().getShopInfo().getShopId() + crlf);
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"token\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getToken() + crlf);
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
                request.writeBytes(crlf);
                ByteArrayOutputStream oByteBuffer = new ByteArrayOutputStream();
                // Scales to exactly 200x200 whatever the aspect ratio and compresses as JPEG at
                // quality 100; the field is replaced, so the logo shown and cached later is this
                // scaled copy.
                bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oByteBuffer);
                request.write(oByteBuffer.toByteArray());
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
                // The reply is read line by line and joined without separators before it is
                // parsed.
                InputStream is = httpUrlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                // The handler answers JSON; the stored image's name is its image_name (none when refused).
                s = new JSONObject(sb.toString()).getJSONObject("return_data").getString("image_name");
                request.flush();
                request.close();
            } catch (Exception e) {
                // Handle Error on Main Thread (Post Execution)
            }
            return s;
        }

        /**
         * Nothing calls publishProgress, so this stays empty.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                if (dialog.isShowing()) { // Update UI Here
                    dialog.dismiss();
                }

                // A non-empty name is taken as success: the scaled bitmap is shown, the name is
                // stored as the shop's logo in AppGlobal and the bitmap is saved locally under
                // that name, without going through updateShopInfo.
                if (!TextUtils.isEmpty(sResponse)) {
                    shopLogoImageView.setImageBitmap(bitmap);
                    AppGlobal.getInstance().getShopInfo().setShopLogo(sResponse);
                    RemoteDrawableManager.saveImageToLocal(EditShopActivity.this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, sResponse, bitmap);
                } else {
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), "上传失败(内部错误)", Toast.LENGTH_LONG).show();
            }
        }

    }
}
