/*
 * Shows the shop held in the app-wide AppGlobal state and lets the user edit its settings, the
 * logo, and whether it is the default shop. refreshUI copies every shop field into the views and
 * is called after any local change, after an editor screen returns RESULT_OK, and after a failed
 * update is rolled back. The choice settings share one context-menu path: a button handler stores
 * its menu id in showingMenu, onCreateContextMenu builds items for that id, and
 * onContextItemSelected writes the choice into the shop before sending it with ServiceAdapter,
 * restoring the previous value if the reply state is not "SUCCESS". A logo is picked with the
 * system document picker, scaled, saved locally under a temporary name, uploaded, and renamed to
 * the name the server returns.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShopActivity extends BasicActivity {

    /**
     * These views are looked up once in onCreate and rewritten from the shop object by refreshUI;
     * the views keep no settings of their own.
     */
    private TextView codeText;
    private TextView nameText;
    private ImageView logoImageView;

    private TextView descriptionText;
    private TextView contactText;
    private LinearLayout announcementRow;
    private TextView announcementText;
    private TextView stockText;
    private TextView closeShopText;

    private TextView layoutText;
    private TextView languageText;
    private TextView saleCurrencyText;
    private TextView exchangeCurrencyText;

    private ImageButton backButton;
    private Switch defaultShopSwitch;

    /**
     * Upload dialog of the most recent addImageToUI call; each upload callback compares it with
     * its own dialog before clearing it, because a later upload may already have replaced it.
     */
    private ProgressDialog dialog;
    private ProgressBar loadingProgressBar;

    /**
     * Set by a button handler just before its context menu opens and read by both menu callbacks,
     * so it decides which items are built and how the chosen title is handled.
     */
    private int showingMenu = 0;
    /**
     * Menu ids are only compared for equality against showingMenu; their values carry no other
     * meaning.
     */
    private final static int MENU_MOBILE_LAYOUT = 5;
    private final static int MENU_STOCK_MODE = 6;
    private final static int MENU_LANGUAGE = 330;
    private final static int MENU_SALE_CURRENCY = 556;
    private final static int MENU_EXCHANGE_CURRENCY = 62;

    /**
     * Request codes for the editor screens; onActivityResult treats all of them alike and only
     * checks for RESULT_OK.
     */
    private final static int ACTIVITY_EDIT_SHOP_CODE_NAME = 252;
    private final static int ACTIVITY_EDIT_SHOP_DESCRIPTION = 193;
    private final static int ACTIVITY_EDIT_CONTACT_DETAILS = 568;
    private final static int ACTIVITY_EDIT_ANNOUNCEMENT = 566;
    private final static int ACTIVITY_EDIT_TEMPORARY_CLOSE = 630;

    /**
     * The only request code onActivityResult handles separately; its result carries image URIs
     * instead of a finished edit.
     */
    private final static int PICK_IMAGE = 565;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the lookups below, or findViewById has nothing to search
        // and returns null.
        setContentView(R.layout.activity_shop);

        loadingProgressBar = (ProgressBar) findViewById(R.id.shopProgressBar);
        backButton = (ImageButton) findViewById(R.id.shopBackButton);

        codeText = (TextView) findViewById(R.id.shopCodeText);
        nameText = (TextView) findViewById(R.id.shopNameText);
        logoImageView = (ImageView) findViewById(R.id.shopLogoView);

        descriptionText = (TextView) findViewById(R.id.shopDescriptionText);
        contactText = (TextView) findViewById(R.id.shopContactText);
        announcementRow = (LinearLayout) findViewById(R.id.shopAnnouncementRow);
        announcementText = (TextView) findViewById(R.id.shopAnnouncementText);
        stockText = (TextView) findViewById(R.id.shopStockText);
        closeShopText = (TextView) findViewById(R.id.shopCloseShopText);

        layoutText = (TextView) findViewById(R.id.shopLayoutText);
        languageText = (TextView) findViewById(R.id.shopLanguageText);
        saleCurrencyText = (TextView) findViewById(R.id.shopSaleCurrencyText);
        exchangeCurrencyText = (TextView) findViewById(R.id.shopExchangeCurrencyText);

        defaultShopSwitch = (Switch) findViewById(R.id.shopDefaultShopSwitch);

        // With no logo name stored, the view keeps whatever the layout gives it and no download
        // starts.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getShopLogo())) {
            Bitmap localBitmap = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo());
            // A null bitmap means no local copy under that name, so the image is downloaded first
            // and the view filled when the download completes.
            if (localBitmap == null) {
                ImageManager.getInstance().downloadShopImage(AppGlobal.getInstance().getShop().getShopLogo(),
                        new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(String result) {
                                // The listener ignores its result argument and reads the
                                // downloaded file back from local storage by the logo name.
                                logoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()));
                            }
                        });
            }
            else {
                logoImageView.setImageBitmap(localBitmap);
            }
        }

        // Runs before the switch listener is attached, because refreshUI calls setChecked, which
        // would otherwise fire the listener and send an update request while the screen opens.
        refreshUI();

        // Each user toggle sends the new state to the server; the stored flag changes only when
        // both the request state and its return_data are "SUCCESS".
        defaultShopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Kept so the listener can remove itself and be attached again around the
                // refreshUI call in the reply handler.
                final CompoundButton.OnCheckedChangeListener self = this;
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // Disabling the switch and hiding the back button keeps a second toggle or leaving
                // the screen from happening while a request is outstanding; the reply handler
                // restores all three.
                defaultShopSwitch.setEnabled(false);
                new ServiceAdapter("shop/update_default_shop", true, new ServiceAdapter.Listener() {
                    public void onComplete(String state, JSONObject returnData) {
                        if (state.equals("SUCCESS")) {
                            try {
                                if (returnData.getString("return_data").equals("SUCCESS")) {
                                    // The value sent is read from the switch again, which is still
                                    // disabled, so it matches what was in the request.
                                    AppGlobal.getInstance().getShop().setDefaultShop(defaultShopSwitch.isChecked()?"1":"0");
                                    refreshUI();
                                }
                            }
                            catch (Exception e) {
                                // An exception while reading return_data leaves the stored flag
                                // unchanged; the refreshUI below puts the switch back.
                                refreshUI();
                            }
                        }
                        // Any reply that did not store the flag puts the switch back to the stored
                        // flag without sending another request.
                        defaultShopSwitch.setOnCheckedChangeListener(null);
                        refreshUI();
                        // Example: stored flag "0", user turns the switch on, server fails:
                        // refreshUI unchecks the switch while no listener is attached, so no
                        // second request goes out.
                        defaultShopSwitch.setOnCheckedChangeListener(self);
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        defaultShopSwitch.setEnabled(true);
                    }
                }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("default_shop", defaultShopSwitch.isChecked()?"1":"0"));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Picker results are handled here; any other request code is one of the editor screens.
        if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // A single pick arrives in getData; several picks (the picker allows multiple)
                // arrive in getClipData, and each URI starts its own upload.
                if (intent.getData() != null) {
                    Uri uri = intent.getData();
                    addImageToUI(uri);
                }
                else if (intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        // Each upload sets the logo when it succeeds, so with several images the
                        // logo ends up as the one whose upload finishes last.
                        addImageToUI(uri);
                    }
                }
            }
        }
        else {
            if (resultCode == RESULT_OK) {
                // Editor screens change the shared shop object themselves; a cancelled editor (not
                // RESULT_OK) leaves the views as they are.
                refreshUI();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every item takes the view id as its item id and order 0, so onContextItemSelected tells
        // choices apart only by title; these titles must stay identical to the ones compared there
        // and in refreshUI.
        if (showingMenu == MENU_MOBILE_LAYOUT) {
            menu.setHeaderTitle("选择排版类型");
            menu.add(Menu.NONE, v.getId(), 0, "大图 (一行一个商品)");
            menu.add(Menu.NONE, v.getId(), 0, "中图 (一行两个商品)");
            menu.add(Menu.NONE, v.getId(), 0, "列表 (紧凑排列)");
        }
        else if (showingMenu == MENU_STOCK_MODE) {
            menu.setHeaderTitle("库存管理");
            menu.add(Menu.NONE, v.getId(), 0, "下单减库存");
            menu.add(Menu.NONE, v.getId(), 0, "关闭");
        }
        else if (showingMenu == MENU_LANGUAGE) {
            menu.setHeaderTitle("选择语言");
            menu.add(Menu.NONE, v.getId(), 0, "英文");
            menu.add(Menu.NONE, v.getId(), 0, "简体中文");
        }
        else if (showingMenu == MENU_SALE_CURRENCY || showingMenu == MENU_EXCHANGE_CURRENCY) {
            menu.setHeaderTitle("选择币种");
            // Currency items are titled "name (country)", the same pattern the selection handler
            // rebuilds to find the chosen currency.
            for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()) {
                menu.add(Menu.NONE, v.getId(), 0, currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The base result is ignored; this method returns true whatever it did.
        super.onContextItemSelected(item);
        if (item.getTitle().equals("取消")) {
            return false;
        }
        // Each setting branch saves the current value first, so the failure handler can restore
        // exactly what was shown before the choice.
        if (showingMenu == MENU_MOBILE_LAYOUT) {
            final String previousLayout = AppGlobal.getInstance().getShop().getShopLayout();
            if (item.getTitle().equals("列表 (紧凑排列)")) {
                AppGlobal.getInstance().getShop().setShopLayout("LIST");
            }
            else if (item.getTitle().equals("大图 (一行一个商品)")) {
                AppGlobal.getInstance().getShop().setShopLayout("THUMBNAIL_LARGE");
            }
            else {
                AppGlobal.getInstance().getShop().setShopLayout("THUMBNAIL_MEDIUM");
            }
            // The shop is changed locally and the UI refreshed right away, without waiting for the
            // server. The listener restores the progress bar and the back button, and on failure
            // the previous value.
            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            new ServiceAdapter("shop/update_shop_layout", true, new ServiceAdapter.Listener() {
                public void onComplete(String state, JSONObject returnData) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!state.equals("SUCCESS")) {
                        AppGlobal.getInstance().getShop().setShopLayout(previousLayout);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("layout", AppGlobal.getInstance().getShop().getShopLayout()));
            refreshUI();
        }
        else if (showingMenu == MENU_STOCK_MODE) {
            final String previousStockMode = AppGlobal.getInstance().getShop().getStockMode();
            if (item.getTitle().equals("下单减库存")) {
                AppGlobal.getInstance().getShop().setStockMode("PLACE_ORDER");
            }
            else {
                AppGlobal.getInstance().getShop().setStockMode("DISABLED");
            }
            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            new ServiceAdapter("shop/update_stock_mode", true, new ServiceAdapter.Listener() {
                public void onComplete(String state, JSONObject returnData) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!state.equals("SUCCESS")) {
                        AppGlobal.getInstance().getShop().setStockMode(previousStockMode);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("stock_mode", AppGlobal.getInstance().getShop().getStockMode()));
            refreshUI();
        }
        else if (showingMenu == MENU_LANGUAGE) {
            final String previousLanguage = AppGlobal.getInstance().getShop().getShopLanguage();
            if (item.getTitle().equals("英文")) {
                AppGlobal.getInstance().getShop().setShopLanguage("EN");
            }
            else {
                AppGlobal.getInstance().getShop().setShopLanguage("ZH_CN");
            }
            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            new ServiceAdapter("shop/update_shop_language", true, new ServiceAdapter.Listener() {
                public void onComplete(String state, JSONObject returnData) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!state.equals("SUCCESS")) {
                        AppGlobal.getInstance().getShop().setShopLanguage(previousLanguage);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("language", AppGlobal.getInstance().getShop().getShopLanguage()));
            refreshUI();
        }
        else if (showingMenu == MENU_SALE_CURRENCY) {
            // The chosen currency is found by comparing the title with each currency's rebuilt
            // "name (country)" string.
            for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()) {
                if (item.getTitle().equals(currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")")) {
                    // Choosing the current sale currency does nothing: no dialog and no request.
                    if (!currencyItem.getCurrencyCode().equals(AppGlobal.getInstance().getShop().getSaleCurrency())) {
                        final String previousCurrency = AppGlobal.getInstance().getShop().getSaleCurrency();
                        // The new code is stored before the dialog so both buttons send it; until
                        // a button or cancel runs, the views still show the old currency.
                        AppGlobal.getInstance().getShop().setSaleCurrency(currencyItem.getCurrencyCode());
                        new AlertDialog.Builder(this)
                                .setTitle("销售货币更改提示")
                                .setMessage("您需要在更改销售货币的同时，按照当前的汇率同时更新商品价格吗？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadingProgressBar.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);
                                        // Both buttons call the same endpoint; they differ only in
                                        // update_item_price, "1" here so the server also converts
                                        // item prices.
                                        new ServiceAdapter("shop/update_sale_currency", true, new ServiceAdapter.Listener() {
                                            public void onComplete(String state, JSONObject returnData) {
                                                loadingProgressBar.setVisibility(View.GONE);
                                                backButton.setVisibility(View.VISIBLE);
                                                if (!state.equals("SUCCESS")) {
                                                    AppGlobal.getInstance().getShop().setSaleCurrency(previousCurrency);
                                                    refreshUI();
                                                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                new Pair("sale_currency", AppGlobal.getInstance().getShop().getSaleCurrency()),
                                                new Pair("update_item_price", "1"));
                                        refreshUI();
                                    }
                                })
                                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadingProgressBar.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);
                                        // Same request as the positive button but with
                                        // update_item_price "0", so item prices stay as they are.
                                        new ServiceAdapter("shop/update_sale_currency", true, new ServiceAdapter.Listener() {
                                            public void onComplete(String state, JSONObject returnData) {
                                                loadingProgressBar.setVisibility(View.GONE);
                                                backButton.setVisibility(View.VISIBLE);
                                                if (!state.equals("SUCCESS")) {
                                                    AppGlobal.getInstance().getShop().setSaleCurrency(previousCurrency);
                                                    refreshUI();
                                                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                new Pair("sale_currency", AppGlobal.getInstance().getShop().getSaleCurrency()),
                                                new Pair("update_item_price", "0"));
                                        refreshUI();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling puts the previous code back.
                                        AppGlobal.getInstance().getShop().setSaleCurrency(previousCurrency);
                                        refreshUI();
                                    }
                                })
                                .show();
                    }
                }
            }
        }
        else if (showingMenu == MENU_EXCHANGE_CURRENCY) {
            // Unlike the sale currency, the exchange currency is sent even when it equals the
            // current one.
            for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()) {
                if (item.getTitle().equals(currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")")) {
                    final String previousExchangeCurrency = AppGlobal.getInstance().getShop().getExchangeCurrency();
                    AppGlobal.getInstance().getShop().setExchangeCurrency(currencyItem.getCurrencyCode());
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                    new ServiceAdapter("shop/update_exchange_currency", true, new ServiceAdapter.Listener() {
                        public void onComplete(String state, JSONObject returnData) {
                            loadingProgressBar.setVisibility(View.GONE);
                            backButton.setVisibility(View.VISIBLE);
                            if (!state.equals("SUCCESS")) {
                                AppGlobal.getInstance().getShop().setExchangeCurrency(previousExchangeCurrency);
                                refreshUI();
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair("exchange_currency", AppGlobal.getInstance().getShop().getExchangeCurrency()));
                    refreshUI();
                    // Stops at the first currency whose title matches, so only one request is
                    // sent.
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Decodes the picked image, then shows a non-cancelable progress dialog until the upload
     * listener reports back.
     */
    private void addImageToUI(Uri imageUri) {
        // Tries the decode that corrects orientation first, both bounded by 500 by 500, and falls
        // back to a plain decode if that returns null.
        Bitmap bitmap = AppGlobal.getCorrectlyOrientedImage(ShopActivity.this, imageUri, 500, 500);
        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(imageUri, getContentResolver(), 500, 500);
        }
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        }
        else {
            dialog = new ProgressDialog(ShopActivity.this);
            // The callback uses this local copy, because the dialog field may point to a newer
            // upload's dialog by the time this upload completes.
            final ProgressDialog uploadDialog = dialog;
            dialog.setMessage("图片上传中, 请稍等 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ShopActivity.this, R.drawable.loading_progress));
            dialog.show();

            // Temporary local name from the current time in milliseconds, for example
            // "1700000000000.jpg"; it is renamed once the server names the file.
            String tempImageName = System.currentTimeMillis() + ".jpg";

            // The bitmap is stored locally before uploading so that, on success, the renamed local
            // file can be shown without downloading it.
            ImageManager.getInstance().saveLocalShopImageBitmap(tempImageName, bitmap);

            ArrayList<Pair> params = new ArrayList<>();
            params.add(new Pair("user_id", AppGlobal.getInstance().getUser().getUserId()));
            params.add(new Pair("token", AppGlobal.getInstance().getUser().getToken()));
            params.add(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));

            // The upload sends user_id, token and shop_id as fields and the image as "logo_image"
            // under the temporary name.
            ImageManager.getInstance().uploadImage(
                    AppGlobal.getShopLogoUploadHandlerEndpoint(),
                    params,
                    "logo_image",
                    tempImageName,
                    bitmap,
                    new ImageManager.ImageUploadListener() {
                        @Override
                        public void onComplete(String imageName, String jsonData) {
                            if (uploadDialog.isShowing()) {
                                uploadDialog.dismiss();
                            }
                            // The field is cleared only if no newer upload has replaced it in the
                            // meantime.
                            if (dialog == uploadDialog) {
                                dialog = null;
                            }
                            // An empty or non-JSON reply, an outer state other than lowercase
                            // "success", a JSON error, or an unrecognised upload_state all end in
                            // the same failure toast.
                            if (!TextUtils.isEmpty(jsonData) && AppGlobal.isStringValidJSON(jsonData)) {
                                try {
                                    JSONObject response = new JSONObject(jsonData);
                                    if (response.getString("state").equals("success")) {
                                        JSONObject uploadResult = response.getJSONObject("return_data");
                                        // Size and format rejections get their own toasts; the
                                        // shop logo and the local file keep their previous values.
                                        if (uploadResult.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        }
                                        else if (uploadResult.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        }
                                        else if (uploadResult.getString("upload_state").equals("SUCCESS")) {

                                            String newFileName = uploadResult.getString("image_name");

                                            // The local file under the temporary name gets the
                                            // server's name, so the cache lookup by logo name
                                            // below finds it.
                                            ImageManager.getInstance().renameShopImage(imageName, newFileName);

                                            // Only the shared shop object is updated here; this
                                            // path sends no separate shop update request.
                                            AppGlobal.getInstance().getShop().setShopLogo(newFileName);

                                            logoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(newFileName));

                                        }
                                        else {
                                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
        }
    }

    private void pickImageFromAlbum() {
        try {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to images that can be
            // opened as streams; results return to onActivityResult under PICK_IMAGE.
            Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            galleryIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(galleryIntent, "选择照片"), PICK_IMAGE);
        }
        catch (Exception e) {
            // Covers the case where starting the chooser throws, for example when no activity can
            // handle it.
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rewrites every view from the shop object, so it can be called any number of times after
     * local changes, rollbacks or editor results.
     */
    private void refreshUI() {

        codeText.setText(AppGlobal.getInstance().getShop().getShopCode());
        nameText.setText(AppGlobal.getInstance().getShop().getShopName());

        descriptionText.setText(AppGlobal.getInstance().getShop().getShopDescription());
        contactText.setText(AppGlobal.getInstance().getShop().getContactDetails());

        // The announcement row shows only when a subscription exists and either it or a trial is
        // valid; otherwise it is hidden, but its text is still set below.
        if (!AppGlobal.getInstance().shopHasSubscription()) {
            announcementRow.setVisibility(View.GONE);
        }
        else if (!AppGlobal.getInstance().shopHasValidSubscription() && !AppGlobal.getInstance().shopHasValidTrial()) {
            announcementRow.setVisibility(View.GONE);
        }
        else {
            announcementRow.setVisibility(View.VISIBLE);
        }

        announcementText.setText(AppGlobal.getInstance().getShop().getSiteAnnouncement());

        // Stock mode, closed state, layout and language each map known codes to display text and
        // fall back to a default text for any other value.
        if (AppGlobal.getInstance().getShop().getStockMode().equals("PLACE_ORDER")) {
            stockText.setText("下单减库存");
        }
        else if (AppGlobal.getInstance().getShop().getStockMode().equals("DISABLED")) {
            stockText.setText("关闭");
        }
        else {
            stockText.setText("未知");
        }

        // The default text is written first and replaced only when getClosed() equals "1".
        closeShopText.setText("未开启");
        if (AppGlobal.getInstance().getShop().getClosed().equals("1")) {
            closeShopText.setText("开启");
        }

        layoutText.setText("未知");
        if (AppGlobal.getInstance().getShop().getShopLayout().equals("THUMBNAIL_MEDIUM")) {
            layoutText.setText("中图 (一行两个商品)");
        }
        else if (AppGlobal.getInstance().getShop().getShopLayout().equals("THUMBNAIL_LARGE")) {
            layoutText.setText("大图 (一行一个商品)");
        }
        else if (AppGlobal.getInstance().getShop().getShopLayout().equals("LIST")) {
            layoutText.setText("列表 (紧凑排列)");
        }

        languageText.setText("未知");
        if (AppGlobal.getInstance().getShop().getShopLanguage().equals("ZH_CN")) {
            languageText.setText("简体中文");
        }
        else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("EN")) {
            languageText.setText("英文");
        }

        // If the currency code is not found, the text view keeps whatever it showed before.
        CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency());
        if (currencyItem != null) {
            saleCurrencyText.setText(currencyItem.getCurrencyName() + " " + currencyItem.getCurrencyCode());
        }

        currencyItem = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getExchangeCurrency());
        if (currencyItem != null) {
            exchangeCurrencyText.setText(currencyItem.getCurrencyName() + " " + currencyItem.getCurrencyCode());
        }

        // Checked only when the stored flag equals "1"; any other value unchecks the switch.
        defaultShopSwitch.setChecked(AppGlobal.getInstance().getShop().getDefaultShop().equals("1"));
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Opens the image picker; the upload itself starts from onActivityResult.
     */
    public void logoImagePress(View view) {
        pickImageFromAlbum();
    }

    /**
     * Opens the code-and-name editor; its result comes back through onActivityResult and refreshes
     * the screen on RESULT_OK.
     */
    public void infoButtonPress(View view) {
        startActivityForResult(new Intent(ShopActivity.this, EditShopCodeNameActivity.class), ACTIVITY_EDIT_SHOP_CODE_NAME);
    }

    public void descriptionButtonPress(View view) {
        startActivityForResult(new Intent(ShopActivity.this, EditShopDescriptionActivity.class), ACTIVITY_EDIT_SHOP_DESCRIPTION);
    }

    public void contactButtonPress(View view) {
        startActivityForResult(new Intent(ShopActivity.this, EditShopContactDetailsActivity.class), ACTIVITY_EDIT_CONTACT_DETAILS);
    }

    public void announcementButtonPress(View view) {
        startActivityForResult(new Intent(ShopActivity.this, EditShopAnnouncementActivity.class), ACTIVITY_EDIT_ANNOUNCEMENT);
    }

    public void stockButtonPress(View view) {
        // Registering the view makes the activity's onCreateContextMenu run for it, and
        // unregistering right after opening means a later long press on the view opens no menu.
        showingMenu = MENU_STOCK_MODE;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void closeShopButtonPress(View view) {
        startActivityForResult(new Intent(ShopActivity.this, EditShopTemporaryCloseActivity.class), ACTIVITY_EDIT_TEMPORARY_CLOSE);
    }

    public void layoutButtonPress(View view) {
        showingMenu = MENU_MOBILE_LAYOUT;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void languageButtonPress(View view) {
        showingMenu = MENU_LANGUAGE;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void saleCurrencyButtonPress(View view) {
        showingMenu = MENU_SALE_CURRENCY;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void exchangeCurrencyButtonPress(View view) {
        showingMenu = MENU_EXCHANGE_CURRENCY;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Shows a static explanation of the exchange currency; the button has no listener, so pressing
     * it only closes the dialog.
     */
    public void exchangeInfoPress(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("专为代购用户提供的多货币之间实时结算功能。\n\n例如，您是在美国，专为中国顾客代购，请设置商品货币为人民币，结算货币为美元，系统将会为您的商品和每笔订单都用两种货币结算，方便您查看和计算成本。");
        dialog.setCancelable(true);
        dialog.setPositiveButton("知道了", null);
        dialog.create().show();
    }
}
