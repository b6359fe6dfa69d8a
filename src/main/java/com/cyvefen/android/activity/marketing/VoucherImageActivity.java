/*
 * Draws the voucher passed in the "voucherItem" extra onto a fixed 560×300 bitmap, shows it, and
 * lets the user save it to the photo gallery or share it. onCreate builds voucherBitmap once, and
 * the save button, the share button and the share-menu handlers all reuse it; the save and share
 * buttons refuse to act while it is null. Saving takes one of two paths. On Android Q and later it
 * writes a JPEG into Pictures through a MediaStore insert, with no permission check. Earlier
 * versions need WRITE_EXTERNAL_STORAGE, and if it is not yet granted the save finishes in
 * onRequestPermissionsResult.
 */
package com.cyvefen.android.activity.marketing;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.VoucherItem;
import com.cyvefen.android.view.ShareView;

import java.io.IOException;
import java.io.OutputStream;

public class VoucherImageActivity extends BasicActivity {

    /**
     * Request code that ties the permission request in saveButtonPress to its callback.
     */
    private static final int REQUEST_WRITE_PERMISSION = 100;
    private VoucherItem voucherItem;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ImageView voucherImageView;
    private Bitmap voucherBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_image);

        // get voucher item data from bundle
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Requires the launching intent to carry extras containing the voucher under
        // "voucherItem".
        voucherItem = (VoucherItem)bundle.getSerializable("voucherItem");

        voucherImageView = (ImageView)findViewById(R.id.voucherImageImageView);
        // Kept hidden until a bitmap has been set on it.
        voucherImageView.setVisibility(View.GONE);

        // setup loading indicator
        LinearLayout contentContainerLayout = (LinearLayout)findViewById(R.id.voucherImageContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainerLayout, getLayoutInflater());

        // generate voucher image
        voucherBitmap = getVoucherImage();
        // On a null bitmap the image stays hidden and the indicator shows an image-generation
        // failure message.
        if(voucherBitmap != null) {
            voucherImageView.setImageBitmap(voucherBitmap);
            voucherImageView.setVisibility(View.VISIBLE);
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("优惠券图片生成失败", false);
        }

        // setup share view
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int menuItemId) {
                switch(menuItemId) {
                    case ShareView.SHARE_FACEBOOK:
                        // Facebook
                        SocialNetwork.fbShareImage(VoucherImageActivity.this, voucherBitmap);
                        break;
                    case ShareView.SHARE_WE_CHAT_MOMENT:
                        // WeChat moment
                        SocialNetwork.wxMomentShareImage(VoucherImageActivity.this, voucherBitmap);
                        break;
                    case ShareView.SHARE_WE_CHAT_MESSAGE:
                        // WeChat message
                        SocialNetwork.wxMessageShareImage(VoucherImageActivity.this, voucherBitmap);
                        break;
                }
            }
        }, ShareView.SHARE_WE_CHAT_MESSAGE,
                ShareView.SHARE_WE_CHAT_MOMENT,
                ShareView.SHARE_FACEBOOK);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // save bitmap
                    MediaStore.Images.Media.insertImage(getContentResolver(), voucherBitmap, AppGlobal.getInstance().getShop().getShopName(), "");
                    Toast.makeText(getApplicationContext(), "优惠券图片保存成功", Toast.LENGTH_LONG).show();
                } else {
                    // permission denied
                    Toast.makeText(getApplicationContext(), "权限获取失败", Toast.LENGTH_LONG).show();
                }
            // Other request codes fall through to an empty default.
            default:
        }
    }

    /**
     * Any type other than CASH is drawn as a discount, e.g. the value formatted to 2 decimals
     * followed by 折.
     */
    private String getVoucherType() {
        if(voucherItem.getVoucherType().equals("CASH")) {
           return AppGlobal.getLocalizedPriceWithCurrencySymbol(voucherItem.getCurrency(), voucherItem.getVoucherValue()) + " 代金券";
        } else {
            return AppGlobal.getLocalizedStringFromDouble(voucherItem.getVoucherValue(), 2) + "折 打折券";
        }
    }

    private String getShopLink() {
        // The default link is the web shop URL plus "/" and the shop code; a non-empty site domain
        // replaces it entirely.
        String url = Endpoints.getWebShopURL() + "/" + AppGlobal.getInstance().getShop().getShopCode();
        if(!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            url = AppGlobal.getInstance().getShop().getSiteDomain();
        }
        return url;
    }

    public Bitmap getVoucherImage() {
        // create a bitmap with the voucher image
        Bitmap bitmap = Bitmap.createBitmap(560,300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // draw a rounded rect
        paint.setColor(Color.rgb(210, 36, 36));
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Fills the whole bitmap in red with 10-pixel rounded corners; the corners outside the
        // curve stay transparent in ARGB_8888.
        canvas.drawRoundRect(rect, 10f, 10f, paint);

        //draw headline text
        paint.setColor(Color.WHITE);
        paint.setTextSize(50);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getVoucherType(), 280, 80, paint);

        //draw the second headline text
        paint.setTextSize(35);
        canvas.drawText("优惠码 " + voucherItem.getVoucherCode(), 280, 160, paint);

        //draw paragraph text
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(20);
        canvas.drawText("有效期至 " + voucherItem.getExpiredDate(), 20, 230, paint);
        canvas.drawText("仅限" + AppGlobal.getInstance().getShop().getShopName() + "使用", 20, 255, paint);
        canvas.drawText("网址 " + getShopLink(), 20, 280, paint);

        return bitmap;
    }

    // event handlers
    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        if(voucherBitmap == null) {
            Toast.makeText(getApplicationContext(), "未生成优惠券图片，无法保存。", Toast.LENGTH_LONG).show();
        } else {
            // save voucher image to photo album
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, AppGlobal.getInstance().getShop().getShopName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream outputStream = getContentResolver().openOutputStream(uri))
                    {
                        // JPEG at quality 100; try-with-resources closes the stream, and an
                        // IOException produces the failure toast instead.
                        voucherBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        Toast.makeText(getApplicationContext(), "优惠券图片保存成功", Toast.LENGTH_LONG).show();
                    } catch(IOException ex) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without the permission the method requests it and returns; the save then
                // completes in onRequestPermissionsResult once the user grants it.
                if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                    return;
                } else {
                    MediaStore.Images.Media.insertImage(getContentResolver(), voucherBitmap, AppGlobal.getInstance().getShop().getShopName(), "");
                    Toast.makeText(getApplicationContext(), "优惠券图片保存成功", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void shareButtonPress(View view) {
        if(voucherBitmap == null) {
            Toast.makeText(getApplicationContext(), "未生成优惠券图片，无法分享。", Toast.LENGTH_LONG).show();
        } else {
            // show share view
            showShareView();
        }
    }
}
