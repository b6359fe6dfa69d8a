/*
 * Shows a QR code for the current shop and lets the user share it or save it. onCreate builds the
 * code from the shop info held by AppGlobal. The image and the share and save buttons stay hidden
 * until a bitmap is produced, so the later handlers run only once qrBitmap is set. Sharing opens a
 * context menu registered on the share button, and the chosen title decides which
 * SocialNetworkUtils call receives the bitmap. Saving writes the bitmap into the media store; when
 * write permission is missing, it asks first and completes the save in onRequestPermissionsResult
 * once granted.
 */
package com.cyvefen.android.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetworkUtils;
import com.cyvefen.android.view.QRCodeImageView;

public class ShopQRCodeActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions in shopQRCodeSaveButtonPress and matched in
     * onRequestPermissionsResult; the two uses must stay equal.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_PERSMISSION = 100;
    private QRCodeImageView qrCodeImageView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private Button shareButton;
    private Button saveButton;
    /**
     * Built once in onCreate and reused for both sharing and saving; stays null when encoding
     * returns nothing or throws.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_qrcode);

        qrCodeImageView = (QRCodeImageView) findViewById(R.id.shopQRCodeImage);
        qrCodeImageView.setVisibility(View.GONE);

        shareButton = (Button)findViewById(R.id.shopQRCodeShareButton);
        shareButton.setVisibility(View.GONE);

        saveButton = (Button)findViewById(R.id.shopQRCodeSaveButton);
        saveButton.setVisibility(View.GONE);

        registerForContextMenu(shareButton);

        LinearLayout siteContentContainer = (LinearLayout) findViewById(R.id.shopQRCodeContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(siteContentContainer, getLayoutInflater());

        try {
            // By default the code targets the shop's code path with a suffixed label; a shop with
            // its own site replaces both with its domain and its bare name.
            String qrURL = "http://www.shop.example/s/" + AppGlobal.getInstance().getShopInfo().getShopCode();
            String qrText = AppGlobal.getInstance().getShopInfo().getShopName() + "@圈子店铺";
            if (AppGlobal.getInstance().shopHasSite()) {
                qrURL = AppGlobal.getInstance().getShopInfo().getSiteDomain();
                qrText = AppGlobal.getInstance().getShopInfo().getShopName();
            }
            qrBitmap = AppGlobal.encodeQRCodeAsBitmap(this, qrURL, qrText);
            if (qrBitmap != null) {
                qrCodeImageView.setImageBitmap(qrBitmap);
                qrCodeImageView.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                loadingIndicatorHelper.hideLoadingIndicator();
            }
            else {
                loadingIndicatorHelper.showStaticMessage("二维码生成失败");
            }
        } catch (Exception e) {
            loadingIndicatorHelper.showStaticMessage("二维码生成失败");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle("分享二维码");
        // All three items share the share button's id, so onContextItemSelected tells them apart
        // by title; these titles must match the strings compared there.
        menu.add(0, view.getId(), 0, "微信消息");
        menu.add(0, view.getId(), 0, "微信朋友圈");
        menu.add(0, view.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handleItem = true;

        // Handle item selection
        if (item.getTitle().toString().equals("微信消息")) {
            SocialNetworkUtils.sendWXImageMessage(this, qrBitmap);
        }
        else if (item.getTitle().toString().equals("微信朋友圈")) {
            SocialNetworkUtils.sendWXImageMoment(this, qrBitmap);
        }
        else {
            // The cancel entry, and any other title, falls through to here and reports the item as
            // unhandled.
            handleItem = false;
        }

        return handleItem;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_PERSMISSION:
            {
                // An empty result array, which occurs when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, save the QR code to the gallery.
                    MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, AppGlobal.getInstance().getShopInfo().getShopName(), AppGlobal.getInstance().getShopInfo().getShopDescription());
                    Toast.makeText(this, "店铺二维码保存成功", Toast.LENGTH_LONG).show();
                }
                else {
                    // Permission denied.
                    Toast.makeText(this, "权限获取失败", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    public void shopQRCodeBackButtonPress(View view) {
        finish();
    }

    public void shopQRCodeSaveButtonPress(View view) {
        // Without the permission the save is deferred: the result arrives in
        // onRequestPermissionsResult, which repeats the same insert and toast.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_PERSMISSION);
        }
        else {
            // The saved image is titled with the shop name and described with the shop
            // description.
            MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, AppGlobal.getInstance().getShopInfo().getShopName(), AppGlobal.getInstance().getShopInfo().getShopDescription());
            Toast.makeText(this, "店铺二维码保存成功", Toast.LENGTH_LONG).show();
        }
    }

    public void shopQRCodeShareButtonPress(View view) {
        // Opens the menu built in onCreateContextMenu, which works because onCreate registered the
        // share button for context menus.
        openContextMenu(view);
    }
}
