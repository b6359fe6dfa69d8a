/*
 * Builds one shareable image from the item's cached thumbnail (if any), a QR code for the item's
 * shop link, the item name and a caption, then shows it and lets the user share or save it.
 * onCreate first makes sure the thumbnail is in the local image cache, downloading it when
 * missing, and only then calls generateItemInfoAndQRCodeImage, which chains resizeBitmapImage,
 * getItemLink, encodeQRCodeAsBitmap and combineImages. The result is kept in imageBitmap, which
 * the share listener, shareButtonPress, saveButtonPress and onRequestPermissionsResult all read.
 * On Android Q and later saving writes a JPEG through a MediaStore row; on older versions it
 * checks for storage permission, and the permission callback finishes the save.
 */
package com.cyvefen.android.activity.item;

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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.view.ShareView;

import java.io.IOException;
import java.io.OutputStream;

public class ItemInfoAndQRCodeActivity extends BasicActivity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
     * request made in saveButtonPress.
     */
    private final static int REQUEST_WRITE_PERMISSION = 100;

    private ItemItem itemItem;
    private ImageView imageView;
    /**
     * Final composed image; stays null until generation succeeds, and also stays null when the
     * download fails or QR encoding returns null.
     */
    private Bitmap imageBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_info_and_qrcode);

        // Assumes the launching intent carries extras with a serialized item under "itemItem";
        // without them this line throws.
        itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");

        imageView = findViewById(R.id.itemInfoAndQRCodeImageView);

        // Every share button passes the current imageBitmap to SocialNetwork; shareButtonPress
        // keeps the panel closed while that bitmap is null.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int buttonId) {
                if(buttonId == ShareView.SHARE_WE_CHAT_MESSAGE){
                    SocialNetwork.wxMessageShareImage(ItemInfoAndQRCodeActivity.this, imageBitmap);
                } else if(buttonId == ShareView.SHARE_WE_CHAT_MOMENT){
                    SocialNetwork.wxMomentShareImage(ItemInfoAndQRCodeActivity.this, imageBitmap);
                }else if(buttonId == ShareView.SHARE_FACEBOOK){
                    SocialNetwork.fbShareImage(ItemInfoAndQRCodeActivity.this, imageBitmap);
                }
            }
        },ShareView.SHARE_WE_CHAT_MESSAGE, ShareView.SHARE_WE_CHAT_MOMENT, ShareView.SHARE_FACEBOOK);

        // Three cases: no thumbnail, so generate straight away with the QR strip only; thumbnail
        // not yet cached, so download first; already cached, so generate directly. Generation
        // reads the thumbnail back from the cache, which is why the download must finish first.
        if(TextUtils.isEmpty(itemItem.getThumbnail())) {
            imageBitmap = generateItemInfoAndQRCodeImage();
            imageView.setImageBitmap(imageBitmap);
        } else if(ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail()) == null) {
            ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.ImageDownloadListener() {
                @Override
                public void onComplete(final String result) {
                    // Only the exact status "SUCCESS" triggers generation; any other status leaves
                    // imageBitmap null, so share and save later show their "not generated" toast.
                    if(result.equals("SUCCESS")) {
                        imageBitmap = generateItemInfoAndQRCodeImage();
                        imageView.setImageBitmap(imageBitmap);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),"图片下载失败，请返回重试。",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        } else {
            imageBitmap = generateItemInfoAndQRCodeImage();
            imageView.setImageBitmap(imageBitmap);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_WRITE_PERMISSION) {
            // An empty grantResults array, as delivered when the request is interrupted, is
            // treated as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Completes the pre-Q save deferred by saveButtonPress, storing the image with the
                // item name as its title.
                MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap,itemItem.getItemName(),"扫码下单图片");
                Toast toast = Toast.makeText(getApplicationContext(),"扫码下单图片保存成功",Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(),"权限获取失败",Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Returns null only when QR encoding fails; a missing cached thumbnail just leaves image null,
     * and combineImages then draws the QR strip alone.
     */
    private Bitmap generateItemInfoAndQRCodeImage() {
        Bitmap image = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
        // Rescaling to 1024 px wide fixes the layout width, because combineImages takes its width
        // from this bitmap.
        if(image != null) {
            image = resizeBitmapImage(image, 1024);
        }

        String urlString = getItemLink();

        Bitmap qrcodeImage = encodeQRCodeAsBitmap(urlString);

        if(qrcodeImage != null) {
            return combineImages(image, qrcodeImage, itemItem.getItemName());
        }

        return null;
    }

    /**
     * Builds "<web shop URL>/<shop code>/ref.php?target=item&id=<item id>"; a non-empty site
     * domain replaces the URL and shop code prefix, e.g. item id 42 gives
     * "<domain>/ref.php?target=item&id=42".
     */
    private String getItemLink() {
        String link = Endpoints.getWebShopURL() + "/" +
                AppGlobal.getInstance().getShop().getShopCode() + "/" +
                "ref.php?target=item&id=" + itemItem.getItemId();

        if(!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            link = AppGlobal.getInstance().getShop().getSiteDomain() + "/" +
                    "ref.php?target=item&id=" + itemItem.getItemId();
        }

        return link;
    }

    public Bitmap encodeQRCodeAsBitmap(String message) {
        BitMatrix result;

        try {
            // Any exception from the encoder returns null, which makes
            // generateItemInfoAndQRCodeImage return null as well.
            result = new MultiFormatWriter().encode(message,
                    BarcodeFormat.QR_CODE, 500, 500, null);

        } catch (Exception iae) {
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight();
        // The bitmap takes the matrix size, and each set module becomes a black pixel and each
        // clear one a white pixel.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(y, x, result.get(x, y) ? Color.BLACK: Color.WHITE);
            }
        }

        Canvas bmpQR = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        bmpQR.drawBitmap(bitmap, 0, 0, paint);

        return bitmap;
    }

    public Bitmap resizeBitmapImage(Bitmap bitmap, int width) {
        // A null bitmap, a non-positive target width or a zero-width source all return null.
        if(bitmap != null && width > 0 && bitmap.getWidth() > 0) {
            // Height is divided by the same ratio to keep the aspect, e.g. 2048x1536 to width 1024
            // gives ratio 2.0 and height 768.
            float scaleRatio = (float)(bitmap.getWidth())/width;
            int height = (int)(bitmap.getHeight()/scaleRatio);

            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            return newBitmap;
        }

        return null;
    }

    /**
     * Stacks the photo on top of a strip qrCodeSize + padding = 320 px tall, with the QR code at
     * the right, the item name centred in the column to its left and the caption near the QR
     * code's bottom. With no photo the canvas is a 1024x320 strip, since width stays 1024 and
     * height stays 0.
     */
    public static Bitmap combineImages(Bitmap bitmap, Bitmap qrcodeImage, String itemName) {
        int width = 1024;
        int height = 0;

        if(bitmap != null) {
            height = bitmap.getHeight();
            width = bitmap.getWidth();
        }

        int padding = 20;
        int qrCodeSize = 300; // 二维码尺寸

        // Shrinks the 500 px QR code to 300 px so it fits the strip.
        qrcodeImage = Bitmap.createScaledBitmap(qrcodeImage, qrCodeSize, qrCodeSize, true);

        Bitmap comboImage = null;

        if(bitmap != null) {
            // Reuses the photo's pixel config and adds 320 px below it, e.g. 1024x768 becomes
            // 1024x1088.
            comboImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + (qrCodeSize + padding), bitmap.getConfig());
        } else {
            comboImage = Bitmap.createBitmap(width, qrCodeSize + padding, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(comboImage);
        canvas.drawColor(Color.WHITE);
        if(bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null); // 画出原图
        }
        // The QR code's left edge sits at width - 300 and its top at the photo's bottom, e.g. x =
        // 724 for a 1024 wide canvas, so it touches the right edge.
        canvas.drawBitmap(qrcodeImage, width - qrCodeSize, height, null); // 画出二维码

        // 设置文字的样式
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(38);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // 计算文字区域的大小
        int qrCodeLeftColumnWidth = width - qrCodeSize - padding;
        StaticLayout staticLayout = new StaticLayout(
                itemName, textPaint, qrCodeLeftColumnWidth,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // Centres the name against the QR code's 300 px height using integer division, e.g. a 90
        // px layout starts 105 px below the photo.
        float textY = (qrCodeSize - staticLayout.getHeight()) / 2 + height; // 在底部垂直居中

        // save and restore keep the translate from shifting the drawing that follows.
        canvas.save();
        canvas.translate(padding, textY);

        // 绘制文字
        staticLayout.draw(canvas);
        canvas.restore();

        // 设置文字的样式
        TextPaint qrcodeTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        qrcodeTextPaint.setColor(Color.BLACK);
        qrcodeTextPaint.setTextSize(25);
        qrcodeTextPaint.setTextAlign(Paint.Align.LEFT);

        StaticLayout qrcodeStaticLayout = new StaticLayout(
                "扫码下单", qrcodeTextPaint, qrCodeSize,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // The caption's top is set 20 px above the QR code's bottom edge, at height + 280.
        textY = height + qrCodeSize - padding;

        canvas.save();
        // The caption layout is exactly qrCodeSize wide and starts at the QR code's left edge, so
        // the centred text lines up under the code.
        canvas.translate(width - qrCodeSize, textY);

        // 绘制文字
        qrcodeStaticLayout.draw(canvas);
        canvas.restore();

        return comboImage;
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void shareButtonPress(View v) {
        // Without an image there is nothing to hand to the share panel, so a toast is shown
        // instead.
        if(imageBitmap == null) {
            Toast toast = Toast.makeText(getApplicationContext(),"未生成扫码下单图片，无法分享。",Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        showShareView();
    }

    public void saveButtonPress(View v) {
        if(imageBitmap == null) {
            Toast toast = Toast.makeText(getApplicationContext(),"未生成扫码下单图片，无法保存。",Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // On Q and later no permission is requested: a MediaStore row in Pictures gets the item
        // name and JPEG type, then the bitmap is compressed at quality 100 into its stream, which
        // try-with-resources closes. If insert returns null nothing is written and no toast
        // appears.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues imageDetails = new ContentValues();
            imageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, itemItem.getItemName());
            imageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            imageDetails.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageDetails);
            if (imageUri != null) {
                try (OutputStream outputStream = getContentResolver().openOutputStream(imageUri)) {
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    Toast toast = Toast.makeText(getApplicationContext(),"扫码下单图片保存成功",Toast.LENGTH_LONG);
                    toast.show();
                } catch (IOException e) {
                    Toast toast = Toast.makeText(getApplicationContext(),"保存失败",Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else {
            // Before Q, writing needs WRITE_EXTERNAL_STORAGE; when missing, the request is made
            // and onRequestPermissionsResult performs the same insert once it is granted.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_PERMISSION);
            } else {
                MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap,itemItem.getItemName(),"扫码下单图片");
                Toast toast = Toast.makeText(getApplicationContext(),"扫码下单图片保存成功",Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
