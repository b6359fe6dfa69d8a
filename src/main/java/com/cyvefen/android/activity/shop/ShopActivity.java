/*
 * Shows and edits the settings of the shop held in the AppGlobal singleton: logo, code, name,
 * stock mode, temporary closure, default shop, sale currency and guest checkout. Stock mode,
 * default shop and sale currency are chosen from a context menu. A button handler sets showingMenu
 * and opens the menu, and onCreateContextMenu and onContextItemSelected read showingMenu to know
 * which list is showing. Those three choices write the new value into the shared shop or user
 * object, redraw through refreshUI, and send it with a ServiceAdapter request. A non-SUCCESS reply
 * writes the previous value back and redraws. Name, code and closure are edited in other
 * activities, and onActivityResult redraws when they return RESULT_OK, while a picked logo goes
 * through addImageToUI to be decoded, cached and uploaded.
 */
package com.cyvefen.android.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShopActivity extends BasicActivity
{
    /**
     * Progress dialog shown only during a logo upload; addImageToUI creates it and the upload
     * callback dismisses it and sets it back to null.
     */
    private ProgressDialog dialog;

    /**
     * loadingProgressBar and backButton are always toggled as a pair: the bar is shown and the
     * back button hidden while a request runs, and the reverse happens in the request's completion
     * callback.
     */
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private TextView codeText, nameText, stockText, closeShopText, defaultShopText, saleCurrencyText;
    private ImageView logoImageView;
    private Switch guestCheckoutSwitch;

    /**
     * Which context menu was opened last. A button handler sets it just before openContextMenu,
     * and both context menu callbacks read it. It stays 0 until a menu is opened and is not reset
     * after a selection.
     */
    private int showingMenu = 0;  // 当前正显示的菜单

    /**
     * These menu constants are only ever compared with showingMenu. Every item is added with the
     * pressed view's id, so onContextItemSelected tells items apart by their title text alone.
     */
    private static final int MENU_STOCK_MODE = 6;  // Context Menu ID - 库存管理
    private static final int MENU_DEFAULT_SHOP = 973;  // Context Menu ID - 默认店铺

    /**
     * onActivityResult sends only this request code to the logo upload path; every other request
     * code leads to a redraw when the result is RESULT_OK.
     */
    private static final int PICK_IMAGE = 565;  // Activity Request ID - 更改照片
    private static final int MENU_SALE_CURRENCY = 556;  // Context Menu ID - 更改销售货币

    /**
     * The name editor and the code editor share this request code, because both only need
     * refreshUI on return.
     */
    private static final int ACTIVITY_EDIT_SHOP_CODE_NAME = 252;  // Activity Request ID - 更改店铺代码或名称
    private static final int ACTIVITY_EDIT_SHOP_DESCRIPTION = 193;
    private static final int ACTIVITY_EDIT_CONTACT_DETAILS = 568;
    private static final int ACTIVITY_EDIT_TEMPORARY_CLOSE = 630;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_shop);

        loadingProgressBar = findViewById(R.id.shopProgressBar);

        backButton = findViewById(R.id.shopBackButton);

        codeText = findViewById(R.id.shopCodeText);
        nameText = findViewById(R.id.shopNameText);
        logoImageView = findViewById(R.id.shopLogoView);
        stockText = findViewById(R.id.shopStockText);
        closeShopText = findViewById(R.id.shopCloseShopText);
        defaultShopText = findViewById(R.id.shopDefaultShopText);
        saleCurrencyText = findViewById(R.id.shopSaleCurrencyText);

        // When the shop has a logo name, the image is taken from the local cache. If it is not
        // cached yet, it is downloaded and set in the callback. With no logo name, the view keeps
        // whatever the layout gives it.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getShopLogo()))  // 如果有logo
        {
            Bitmap logoImageBitmap = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo());  // 用于iv
            if (logoImageBitmap == null)  // 本机目录中尚未有此logo  ==> 从服务器下载
            {
                ImageManager.getInstance().downloadShopImage(AppGlobal.getInstance().getShop().getShopLogo(), new ImageManager.ImageDownloadListener()
                {
                    @Override
                    public void onComplete(String result)
                    {
                        // The result string is not inspected. After the download, the view is set
                        // to whatever the cache returns for the logo name.
                        logoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()));
                    }
                });
            }
            else  // 本机目录中已有此logo  ==> 直接引用
            {
                logoImageView.setImageBitmap(logoImageBitmap);
            }
        }

        guestCheckoutSwitch = findViewById(R.id.shopGuestCheckoutSwitch);
        // The shop stores this flag as the string "1" or "0". Any value other than "1" draws the
        // switch as off.
        guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1"));
        guestCheckoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // The setChecked calls in the reply callback below fire this listener again. This
                // check makes those calls return early when the switch already matches the stored
                // value, so they send nothing. For example, the stored value is "1" and the user
                // turns the switch off: b is false, "0" differs from "1", and the request is sent.
                // If that request fails, setChecked(true) arrives here with "1", which equals the
                // stored value, so the listener returns.
                if ((b ? "1" : "0").equals(AppGlobal.getInstance().getShop().getEnableGuestCheckout()))
                {
                    return;
                }

                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // The switch stays disabled until the reply comes, so a second toggle cannot start
                // another request while one is running.
                guestCheckoutSwitch.setEnabled(false);

                new ServiceAdapter("shop/update_guest_checkout", true, new ServiceAdapter.Listener()
                {
                    @Override
                    public void onComplete(String taskResult, JSONObject taskResultData)
                    {
                        // The stored flag changes only when both the task result and return_data
                        // say SUCCESS. The value written is the switch state at reply time, which
                        // is still the requested state because the switch was disabled.
                        if (taskResult.equals("SUCCESS"))
                        {
                            try
                            {
                                if (taskResultData.getString("return_data").equals("SUCCESS"))
                                {
                                    AppGlobal.getInstance().getShop().setEnableGuestCheckout((guestCheckoutSwitch.isChecked() ? "1" : "0"));
                                    guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1"));
                                }
                            }
                            catch (Exception e)
                            {
                                guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1"));  // 上传失败：此时用shop对象内数值重新绘制开关
                            }
                        }

                        // This runs on every path, so the switch always ends up showing the stored
                        // flag. On any failure it visibly flips back to the old state.
                        guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1"));

                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        guestCheckoutSwitch.setEnabled(true);
                    }
                }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("enable_guest_checkout", (guestCheckoutSwitch.isChecked() ? "1" : "0")));
            }
        });

        // Fills the text fields from the shared shop and user objects. The logo and the switch are
        // set above instead.
        refreshUI();  // 刷新主页面UI
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ShopActivity.PICK_IMAGE)  // 选择店铺logo
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A single pick usually arrives in getData. Some pickers return ClipData instead,
                // and in that case only the first item is used. An empty ClipData does nothing.
                if (data.getData() != null)
                {
                    addImageToUI(data.getData());
                }
                else
                {
                    if (data.getClipData() != null)
                    {
                        if (data.getClipData().getItemCount() > 0)
                        {
                            addImageToUI(data.getClipData().getItemAt(0).getUri());
                        }
                    }
                }
            }
        }
        else
        {
            // The name, code and temporary-close editors come back here. The page is redrawn from
            // the shared shop object only on RESULT_OK; a cancelled edit changes nothing on
            // screen.
            if (resultCode == Activity.RESULT_OK)
            {
                refreshUI();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The item titles added here must match, character for character, the strings that
        // onContextItemSelected compares against, because items are identified by their title.
        if (showingMenu == ShopActivity.MENU_STOCK_MODE)
        {
            menu.setHeaderTitle("库存管理");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "下单减库存");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "关闭");
        }
        else if (showingMenu == ShopActivity.MENU_DEFAULT_SHOP)
        {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "设置为默认店铺");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        }
        else if (showingMenu == ShopActivity.MENU_SALE_CURRENCY)
        {
            menu.setHeaderTitle("选择币种");
            // Each currency item is titled "name (country)". The selection handler rebuilds the
            // same string for each currency to find the one that was picked.
            for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies())
            {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);

        // Only the default-shop menu has this cancel title. It returns before any change is made.
        // The stock menu's "关闭" item is a real choice that turns stock tracking off, not a cancel.
        if (item.getTitle().equals("取消"))
        {
            return false;
        }

        if (showingMenu == ShopActivity.MENU_DEFAULT_SHOP)  // 默认店铺
        {
            if (item.getTitle().equals("设置为默认店铺"))
            {
                // The local user object is updated before the request is sent, and refreshUI below
                // redraws from it straight away. A failed reply puts the previous default back.
                final String previousDefaultShopId = AppGlobal.getInstance().getUser().getDefaultShopId();
                AppGlobal.getInstance().getUser().setDefaultShopId(AppGlobal.getInstance().getShop().getShopId());

                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);

                new ServiceAdapter("shop/update_default_shop", true, new ServiceAdapter.Listener()
                {
                    @Override
                    public void onComplete(String taskResult, JSONObject taskResultData)
                    {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        // On success nothing more is needed, because the user object already holds
                        // the new default. On failure the old id is written back and the page is
                        // redrawn.
                        if (!taskResult.equals("SUCCESS"))
                        {
                            AppGlobal.getInstance().getUser().setDefaultShopId(previousDefaultShopId);
                            refreshUI();
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));

                // This redraws straight away, before the reply arrives, so the page shows the shop
                // as default while the request is still running.
                refreshUI();
            }
        }
        else if (showingMenu == ShopActivity.MENU_STOCK_MODE)  // 库存管理
        {
            // The mode is saved before the change so that a failed reply can write it back.
            final String previousStockMode = AppGlobal.getInstance().getShop().getStockMode();
            if (item.getTitle().equals("下单减库存"))
            {
                // Any title other than "下单减库存" falls through to DISABLED. In this menu that can
                // only be "关闭".
                AppGlobal.getInstance().getShop().setStockMode("PLACE_ORDER");
            }
            else  // 关闭
            {
                AppGlobal.getInstance().getShop().setStockMode("DISABLED");
            }

            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            // The stock mode was set on the shop object just above, and that value is what gets
            // sent. A failed reply puts the previous mode back.
            new ServiceAdapter("shop/update_stock_mode", true, new ServiceAdapter.Listener()
            {
                @Override
                public void onComplete(String taskResult, JSONObject taskResultData)
                {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!taskResult.equals("SUCCESS"))
                    {
                        AppGlobal.getInstance().getShop().setStockMode(previousStockMode);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("stock_mode", AppGlobal.getInstance().getShop().getStockMode()));

            // This redraws with the new mode immediately. The reply callback redraws again only if
            // the request failed.
            refreshUI();
        }
        else if (showingMenu == ShopActivity.MENU_SALE_CURRENCY)  // 更换货币
        {
            for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies())
            {
                if (item.getTitle().equals(currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")"))
                {
                    // Choosing the currency already in use does nothing: no dialog and no request.
                    if (!currencyItem.getCurrencyCode().equals(AppGlobal.getInstance().getShop().getSaleCurrency()))  // 新旧货币不同
                    {
                        final String oldSaleCurrency = AppGlobal.getInstance().getShop().getSaleCurrency();
                        // The new code is written before the dialog opens, so both buttons send
                        // it. Dismissing the dialog with back or an outside tap runs the cancel
                        // listener, which writes the old code back without sending anything.
                        AppGlobal.getInstance().getShop().setSaleCurrency(currencyItem.getCurrencyCode());

                        // The dialog asks whether prices should be converted at the exchange rate.
                        // The two buttons send the same request and differ only in
                        // update_item_price, "1" to convert prices and "0" to keep their numbers
                        // unchanged.
                        new AlertDialog.Builder(this).setTitle("销售货币更改提示").setMessage("在更改销售货币的同时，您需要按汇率换算并更新商品价格吗？")
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        AppGlobal.getInstance().getShop().setSaleCurrency(oldSaleCurrency);
                                    }
                                })
                                // 所有商品按新货币的金额批量更新
                                .setPositiveButton("按汇率更新商品价格", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        loadingProgressBar.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);

                                        new ServiceAdapter("shop/update_sale_currency", true, new ServiceAdapter.Listener()
                                        {
                                            @Override
                                            public void onComplete(String taskResult, JSONObject taskResultData)
                                            {
                                                loadingProgressBar.setVisibility(View.GONE);
                                                backButton.setVisibility(View.VISIBLE);
                                                if (!taskResult.equals("SUCCESS"))
                                                {
                                                    AppGlobal.getInstance().getShop().setSaleCurrency(oldSaleCurrency);
                                                    refreshUI();
                                                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("sale_currency", AppGlobal.getInstance().getShop().getSaleCurrency()), new Pair<>("update_item_price", "1"));

                                        // The page shows the new currency right away. The callback
                                        // above redraws it back to the old currency if the request
                                        // fails.
                                        refreshUI();
                                    }
                                })

                                //  保持商品券面上数字不变 (仅更新货币种类)
                                .setNegativeButton("保持商品价格数值不变", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        loadingProgressBar.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);

                                        new ServiceAdapter("shop/update_sale_currency", true, new ServiceAdapter.Listener()
                                        {
                                            @Override
                                            public void onComplete(String taskResult, JSONObject taskResultData)
                                            {
                                                loadingProgressBar.setVisibility(View.GONE);
                                                backButton.setVisibility(View.VISIBLE);
                                                if (!taskResult.equals("SUCCESS"))
                                                {
                                                    AppGlobal.getInstance().getShop().setSaleCurrency(oldSaleCurrency);
                                                    refreshUI();
                                                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("sale_currency", AppGlobal.getInstance().getShop().getSaleCurrency()), new Pair<>("update_item_price", "0"));

                                        // This is the same redraw as for the convert button,
                                        // before the reply arrives.
                                        refreshUI();
                                    }
                                }).show();
                    }
                }
            }
        }

        // Returns true for every handled selection, including a currency menu pick whose title
        // matched no currency.
        return true;
    }

    /**
     * Decodes the picked image to at most 500 by 500, first with orientation correction and then
     * with a plain decode if that fails. It caches the image locally under a temporary name and
     * uploads it with the user id, token and shop id. The shop's logo name changes only when the
     * server reports SUCCESS and returns its own image name.
     */
    private void addImageToUI(Uri originalImageUri)
    {
        Bitmap logoImageBitmap = AppGlobal.getCorrectlyOrientedImage(this, originalImageUri, 500, 500);  // 根据实际拍照时的手机方向来纠正相片方向
        if (logoImageBitmap == null)  // 纠正方向失败时直接解码
        {
            logoImageBitmap = AppGlobal.decodeUri(originalImageUri, getContentResolver(), 500, 500);
        }

        if (logoImageBitmap == null)
        {
            // Both decodes failed, so nothing is cached or uploaded and no dialog is shown.
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        }
        else
        {
            dialog = new ProgressDialog(this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            // The dialog cannot be cancelled, which blocks the page until the upload callback
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
            dialog.show();

            // The temporary file name is the current time in milliseconds plus ".jpg". It is used
            // only until the server returns the final name.
            String newUUID = System.currentTimeMillis() + ".jpg";  // 生成新的图片文件名
            ImageManager.getInstance().saveLocalShopImageBitmap(newUUID, logoImageBitmap);  // 将图片存入本机缓存文件夹

            // 将新图片上传至服务器
            ArrayList<Pair<String, String>> uploadData = new ArrayList<>();
            uploadData.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
            uploadData.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
            uploadData.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));

            ImageManager.getInstance().uploadImage(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_shop_logo.php", uploadData, "logo_image", newUUID, logoImageBitmap, new ImageManager.ImageUploadListener()
            {
                @Override
                public void onComplete(String imageName, String serverResponse)
                {
                    // The dialog is dismissed only if it is still showing, and the field is
                    // cleared when it is.
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // Every failure path below ends in a toast, and none of them touches the logo
                    // view or the shop object. An empty or non-JSON response is treated as a
                    // failed upload.
                    if (!TextUtils.isEmpty(serverResponse) && AppGlobal.isStringValidJSON(serverResponse))
                    {
                        try
                        {
                            JSONObject jResponse = new JSONObject(serverResponse);

                            if (jResponse.getString("state").equals("success"))
                            {
                                JSONObject jResponseData = jResponse.getJSONObject("return_data");

                                // upload_state is read from return_data only when state is
                                // "success". A missing key throws a JSONException and is reported
                                // by the catch below.
                                if (jResponseData.getString("upload_state").equals("FILE_SIZE_EXCEED"))
                                {
                                    Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                }
                                else if (jResponseData.getString("upload_state").equals("INVALID_FORMAT"))
                                {
                                    Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                }
                                else if (jResponseData.getString("upload_state").equals("SENSITIVE_CONTENT"))
                                {
                                    Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                }
                                else if (jResponseData.getString("upload_state").equals("SUCCESS"))
                                {
                                    String newUploadedImageName = jResponseData.getString("image_name");

                                    // The cached file is renamed from the temporary name to the
                                    // server's name. Later lookups by the shop's logo name, such
                                    // as the one in onCreate, then find it locally and skip the
                                    // download.
                                    ImageManager.getInstance().renameShopImage(imageName, newUploadedImageName);

                                    AppGlobal.getInstance().getShop().setShopLogo(newUploadedImageName);
                                    logoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(newUploadedImageName));
                                }
                                else  // 上传过程中的其他错误
                                {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            }
                            else  // 服务器返回错误
                            {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void pickImageFromAlbum()
    {
        try
        {
            // Asks for any openable image document through a chooser. Any exception while starting
            // the picker shows a toast instead.
            Intent getIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            getIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(getIntent, "选择照片"), ShopActivity.PICK_IMAGE);
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds every text field from the shared shop and user objects. It only sets text and
     * colours, so it can be called as often as needed, including optimistically before a reply.
     */
    private void refreshUI()  // Refresh the main UI of this activity
    {
        codeText.setText(AppGlobal.getInstance().getShop().getShopCode());
        nameText.setText(AppGlobal.getInstance().getShop().getShopName());

        // Only "PLACE_ORDER" and "DISABLED" have labels; any other stored mode is shown as "未知".
        if (AppGlobal.getInstance().getShop().getStockMode().equals("PLACE_ORDER"))  // Stock mode
        {
            stockText.setText("下单减库存");
        }
        else if (AppGlobal.getInstance().getShop().getStockMode().equals("DISABLED"))
        {
            stockText.setText("关闭");
        }
        else
        {
            stockText.setText("未知");
        }

        // The text defaults to open. Only a closed flag of exactly "1" shows the shop as paused.
        closeShopText.setText("正常营业");
        if (AppGlobal.getInstance().getShop().getClosed().equals("1"))
        {
            closeShopText.setText("暂停营业");
        }

        // The text first assumes this shop is the default and uses the disabled colour. It is
        // overwritten below when the shop id differs from the user's default shop id.
        defaultShopText.setText("此店铺为默认店铺");
        defaultShopText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));

        if (!AppGlobal.getInstance().getShop().getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId()))  // 如果不是default shop
        {
            defaultShopText.setText("否");
            defaultShopText.setTextColor(getResources().getColor(R.color.colorAppLightText));
        }

        // If the sale currency code matches no known currency, the text keeps whatever it showed
        // before.
        CurrencyItem saleCurrencyItem = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency());
        if (saleCurrencyItem != null)
        {
            saleCurrencyText.setText(saleCurrencyItem.getCurrencyName() + " " + saleCurrencyItem.getCurrencyCode());
        }
    }

    /**
     * This and the handlers below are called with the pressed view; those that open a context menu
     * attach it to that view.
     */
    public void backButtonPress(View v)  // 返回按钮
    {
        finish();
    }

    public void logoImagePress(View v)  // 店铺logo
    {
        pickImageFromAlbum();
    }

    public void nameButtonPress(View v)  // 店铺名称
    {
        // Both the name and the code editor use the same request code, so either one's RESULT_OK
        // leads to a redraw.
        Intent i = new Intent(this, EditShopNameActivity.class);
        startActivityForResult(i, ShopActivity.ACTIVITY_EDIT_SHOP_CODE_NAME);
    }

    public void codeButtonPress(View v)  // 店铺代码
    {
        Intent i = new Intent(this, EditShopCodeActivity.class);
        startActivityForResult(i, ShopActivity.ACTIVITY_EDIT_SHOP_CODE_NAME);
    }

    public void shopPageButtonPress(View v)  // 店铺主页
    {
        // Started without a request code, so returning from the shop page does not redraw this
        // page.
        Intent i = new Intent(this, ShopPageActivity.class);
        startActivity(i);
    }

    public void stockButtonPress(View v)
    {
        showingMenu = ShopActivity.MENU_STOCK_MODE;

        // The view is registered, its menu opened, and then unregistered at once, so a later
        // long-press on the view does not open the menu. showingMenu must be set before
        // openContextMenu, because onCreateContextMenu reads it.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void closeShopButtonPress(View v)
    {
        Intent i = new Intent(this, EditShopTemporaryCloseActivity.class);
        startActivityForResult(i, ShopActivity.ACTIVITY_EDIT_TEMPORARY_CLOSE);
    }

    public void defaultShopButtonPress(View v)
    {
        // When this shop is already the default, the button does nothing. The menu can therefore
        // only make a shop the default and never unset it.
        if (!AppGlobal.getInstance().getShop().getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId()))  // 如果不是default shop
        {
            showingMenu = ShopActivity.MENU_DEFAULT_SHOP;

            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    public void saleCurrencyButtonPress(View v)
    {
        // The currency list comes from AppGlobal's currencies each time the menu is built; an
        // empty list opens a menu with only a header.
        showingMenu = ShopActivity.MENU_SALE_CURRENCY;

        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void localizationButtonPress(View v)
    {
        // Started without a request code, so no redraw follows on return.
        Intent i = new Intent(this, ShopLocalizationActivity.class);
        startActivity(i);
    }

    public void securityButtonPress(View v)
    {
        // Like the localization page, the security page is started without a result and triggers
        // no redraw when it closes.
        Intent i = new Intent(this, ShopSecurityActivity.class);
        startActivity(i);
    }
}
