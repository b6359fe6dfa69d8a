/*
 * Builds a QR code for the current shop's web address, draws a caption under it, and shows it,
 * then lets the user save it to the gallery or share it. onCreate generates the bitmap once into
 * qrBitmap, and the save and share handlers both refuse to run while it is null. The encoded
 * address is the shop's custom domain when one is set, otherwise the web shop URL plus the shop
 * code. Saving on Android Q and later writes through MediaStore directly; older versions may first
 * need a storage permission request, and the actual save then happens in
 * onRequestPermissionsResult.
 */
package com.cyvefen.android.activity.shop;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.view.QRCodeImageView;
import com.cyvefen.android.view.ShareView;

import java.io.IOException;
import java.io.OutputStream;

public class StoreQRCodeActivity extends BasicActivity {
    /**
     * Request code that ties the pre-Q permission request in saveButtonPress to its result
     * callback.
     */
    private static final int REQUEST_WRITE_PERMISSION = 100;
    /**
     * Stays null when encoding failed or threw; save, share and the share targets all read this
     * field.
     */
    private Bitmap qrBitmap;
    private QRCodeImageView qrCodeImageView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_qrcode);

        qrCodeImageView = findViewById(R.id.storeQRCodeImage);
        // Hidden until a bitmap exists, so a failed generation shows only the loading helper's
        // message.
        qrCodeImageView.setVisibility(View.GONE);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout) findViewById(R.id.storeQRCodeContentContainer), getLayoutInflater());

        try {
            // Fallback address, used only when the shop has no site domain.
            String siteAddress = Endpoints.getWebShopURL() + "/" + AppGlobal.getInstance().getShop().getShopCode();
            String shopTitle = AppGlobal.getInstance().getShop().getShopName() + "@圈子店铺";
            // The caption is the bare shop name when the shop has a valid site or enterprise
            // subscription or trial; otherwise the fixed suffix is appended.
            qrBitmap = encodeQRCodeAsBitmap(
                    TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain()) ? siteAddress : AppGlobal.getInstance().getShop().getSiteDomain(),
                    AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() || AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial() ? AppGlobal.getInstance().getShop().getShopName() : shopTitle
            );
            if (qrBitmap != null) {
                qrCodeImageView.setImageBitmap(qrBitmap);
                qrCodeImageView.setVisibility(View.VISIBLE);
                loadingIndicatorHelper.hideLoadingIndicator();
            } else {
                loadingIndicatorHelper.showLoadingIndicator("二维码生成失败", false);
            }
        } catch (Exception e) {
            loadingIndicatorHelper.showLoadingIndicator("二维码生成失败", false);
        }

        // Each share target receives qrBitmap; shareButtonPress only opens this view once it is
        // non-null.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int viewId) {
                switch (viewId) {
                    case ShareView.SHARE_WE_CHAT_MESSAGE:
                        SocialNetwork.wxMessageShareImage(StoreQRCodeActivity.this, qrBitmap);
                        break;
                    case ShareView.SHARE_WE_CHAT_MOMENT:
                        SocialNetwork.wxMomentShareImage(StoreQRCodeActivity.this, qrBitmap);
                        break;
                    case ShareView.SHARE_FACEBOOK:
                        SocialNetwork.fbShareImage(StoreQRCodeActivity.this, qrBitmap);
                        break;
                }
            }
        }, ShareView.SHARE_WE_CHAT_MESSAGE, ShareView.SHARE_WE_CHAT_MOMENT, ShareView.SHARE_FACEBOOK);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, AppGlobal.getInstance().getShop().getShopName(), "");
                Toast.makeText(getApplicationContext(), "店铺二维码保存成功", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "权限获取失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    public Bitmap encodeQRCodeAsBitmap(String str, String shopName) throws WriterException {
        BitMatrix result;
        try {
            // Requests a 500 by 500 matrix with no hints. An IllegalArgumentException yields null,
            // while a WriterException propagates to the caller.
            result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 500, 500, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // The bitmap is sized from the matrix itself, so the pixel loop always matches it.
        int w = result.getWidth();
        int h = result.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black and unset ones opaque white.
                bitmap.setPixel(x, y, result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.GRAY);
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Converts 6sp to pixels and rounds up by half a pixel; for example, a scaledDensity of
        // 3.0 gives 18.5px.
        float textSize = 6.0f * scaledDensity + 0.5f;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Centred at x=250, half the requested 500 width, with the baseline at y=485 so the text
        // sits in the bottom margin of the code.
        canvas.drawText(shopName, 250, 485, paint);

        return bitmap;
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        if (qrBitmap == null) {
            Toast.makeText(getApplicationContext(), "未生成店铺二维码，无法保存。", Toast.LENGTH_LONG).show();
            return;
        }

        // On Q and later the image is inserted under Pictures through MediaStore, without any
        // runtime permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            // Named from the shop code and written as a JPEG at quality 100.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, AppGlobal.getInstance().getShop().getShopCode() + "_qrcode.jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // If the insert returns no Uri, nothing is written and no message is shown.
            if (uri != null) {
                try (OutputStream fos = getContentResolver().openOutputStream(uri)) {
                    qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Toast.makeText(getApplicationContext(), "店铺二维码保存成功", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Before Q, writing needs WRITE_EXTERNAL_STORAGE; when it is missing, the save is
            // deferred to onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            } else {
                MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, AppGlobal.getInstance().getShop().getShopName(), "");
                Toast.makeText(getApplicationContext(), "店铺二维码保存成功", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void shareButtonPress(View v) {
        if (qrBitmap == null) {
            Toast.makeText(getApplicationContext(), "未生成店铺二维码，无法分享。", Toast.LENGTH_LONG).show();
            return ;
        }

        showShareView();
    }
}
