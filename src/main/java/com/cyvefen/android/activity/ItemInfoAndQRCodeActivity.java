/*
 * Builds a shareable order image for one item: its cached thumbnail scaled to 1024 pixels wide,
 * with a band below holding the item name, a QR code of the item's shop link and a caption.
 * onCreate takes one of three paths: no thumbnail, a thumbnail that must be downloaded, or a
 * cached thumbnail. Each path that succeeds calls generateItemInfoAndQRCodeImage, which chains
 * getItemLink, encodeQRCodeAsBitmap, resizeBitmapImage and combineImages. The result is kept in
 * imageBitmap, which the share listener, shareButtonPress and saveButtonPress all read; while it
 * is null they only show a toast.
 */
package com.cyvefen.android.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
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
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.view.ShareView;

public class ItemInfoAndQRCodeActivity extends BasicActivity {
    /**
     * Request code passed to requestPermissions in saveButtonPress and matched in
     * onRequestPermissionsResult; the two must agree or a granted permission never leads to the
     * save.
     */
    private static final int REQUEST_WRITE_PERMISSION = 100; //申请权限回调常量

    private ItemItem itemItem; //待查看的商品的ItemItem对象
    private ImageView imageView; //显示ImageView
    /**
     * Stays null until generation succeeds, and stays null after a failed download or a failed QR
     * encode; the share and save buttons check it to decide whether to refuse.
     */
    private Bitmap imageBitmap = null; //生成的带信息和二维码的商品图片

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_info_and_qrcode);

        //获取Bundle中传递过来的数据
        Bundle bundleData = getIntent().getExtras();
        // getExtras and the "itemItem" entry are used without a null check, so the launching
        // activity must always supply the item under that key.
        itemItem = (ItemItem) bundleData.getSerializable("itemItem");

        //设置默认分享按钮
        imageView = (ImageView) findViewById(R.id.itemInfoAndQRCodeImageView);
        // The listener reads imageBitmap when a share target is tapped, not when it is registered,
        // so it sees an image generated later in this method or after the download. The three tags
        // passed after it are the same three handled in the switch.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int tag) {
            switch (tag) {
                case ShareView.SHARE_WE_CHAT_MESSAGE:
                    SocialNetwork.wxMessageShareImage(ItemInfoAndQRCodeActivity.this, imageBitmap);
                    break;
                case ShareView.SHARE_WE_CHAT_MOMENT:
                    SocialNetwork.wxMomentShareImage(ItemInfoAndQRCodeActivity.this, imageBitmap);
                    break;
                case ShareView.SHARE_FACEBOOK:
                    SocialNetwork.fbShareImage(ItemInfoAndQRCodeActivity.this, imageBitmap);
                    break;
            }
            }
         }, ShareView.SHARE_WE_CHAT_MESSAGE, ShareView.SHARE_WE_CHAT_MOMENT, ShareView.SHARE_FACEBOOK);
        //从本地获取该商品的缩略图，并生成带信息和二维码的商品图片
        if (TextUtils.isEmpty(itemItem.getThumbnail())) { //本商品没有设置缩略图
            // No thumbnail means generation gets no item picture, so the image is only the
            // 1024-pixel-wide band with the name and the QR code.
            imageBitmap = generateItemInfoAndQRCodeImage();
            imageView.setImageBitmap(imageBitmap);
        } else if (ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail()) == null) {
            //该商品已经设置缩略图，但本地缓存没有该缩略图，启动图片下载任务
            ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.ImageDownloadListener() {
                @Override
                public void onComplete(String result) {
                    // Only the exact string "SUCCESS" counts. Generation then re-reads the
                    // thumbnail through localItemImageBitmap, so it relies on the download having
                    // stored it there.
                    if (result.equals("SUCCESS") ) { //图片下载成功
                        imageBitmap = generateItemInfoAndQRCodeImage();
                        imageView.setImageBitmap(imageBitmap);
                    } else { //图片下载失败，提示用户
                        Toast.makeText(getApplicationContext(), "图片下载失败，请返回重试。", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else { //本地缓存有该商品的缩略图，直接生成并显示图片
            imageBitmap = generateItemInfoAndQRCodeImage();
            imageView.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Only REQUEST_WRITE_PERMISSION is handled. On grant it does the same media-store insert as
     * saveButtonPress, titled with the item name. An empty grantResults, as when the request is
     * interrupted, is treated as a refusal.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_WRITE_PERMISSION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //取得了申请权限
                    MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap, itemItem.getItemName(), "扫码下单图片");
                    Toast.makeText(getApplicationContext(), "扫码下单图片保存成功", Toast.LENGTH_LONG).show();
                } else { //没有取得申请权限
                    Toast.makeText(getApplicationContext(), "权限获取失败", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    //生成带商品信息和二维码的图片
    private Bitmap generateItemInfoAndQRCodeImage() {
        // Looked up here rather than passed in, so every path in onCreate can share this method;
        // it is null when the item has no thumbnail, and combineImages then lays out the band
        // alone.
        Bitmap itemImageBitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
        if (itemImageBitmap != null) //调整图片宽度为1024像素，高度按比例缩放
            itemImageBitmap = resizeBitmapImage(itemImageBitmap, 1024);
        // A failed QR encode makes the whole result null, even when the item picture exists.
        Bitmap itemQRCodeBitmap = encodeQRCodeAsBitmap(getItemLink());
        if (itemQRCodeBitmap != null)
            return combineImages(itemImageBitmap, itemQRCodeBitmap, itemItem.getItemName());
        else
            return null;
    }

    private String getItemLink() {
        // The default link is built from the shop code. A non-empty site domain replaces the whole
        // prefix and is used exactly as stored, with the same ref.php path and item id appended.
        String itemLink = "https://shop.example/" + AppGlobal.getInstance().getShop().getShopCode() + "/ref.php?target=item&id=" + itemItem.getItemId();
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            itemLink = AppGlobal.getInstance().getShop().getSiteDomain() + "/ref.php?target=item&id=" + itemItem.getItemId();
        }
        return itemLink;
    }

    //将字符串生成成二维码图片
    public Bitmap encodeQRCodeAsBitmap(String shopUrl) {
        BitMatrix result;
        try {
            // Any encoding failure returns null instead of throwing. The square 500x500 request
            // matters for the pixel loop below.
            result = new MultiFormatWriter().encode(shopUrl, BarcodeFormat.QR_CODE, 500, 500, null);
        } catch (Exception e) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        //逐点写入像素，行列坐标互换
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y< h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel (y, x) is set from cell (x, y), which mirrors the code across its
                // diagonal; this stays in bounds only because w equals h.
                bitmap.setPixel(y, x, result.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Canvas canvasTemp = new Canvas(bitmap);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setColor(Color.GRAY);
        pt.setTextAlign(Paint.Align.CENTER);
        canvasTemp.drawBitmap(bitmap, 0, 0, pt);

        return bitmap;
    }

    //调整Bitmap大小
    public Bitmap resizeBitmapImage(Bitmap originalBitmap, int targetWidth) {
        if (originalBitmap != null) {
            if ((targetWidth > 0) && (originalBitmap.getWidth() > 0)) {
                // Example: a 2048x1536 image with targetWidth 1024 gives scale 2.0 and
                // targetHeight 768. A 1000x333 image gives scale 0.9765625 and height 340, since
                // the cast truncates 340.99.
                float scale = (float) originalBitmap.getWidth() / (float) targetWidth;
                int targetHeight = (int) ((float) originalBitmap.getHeight() / scale);
                Bitmap result = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
                return result;
            } else {
               // This null is passed on to combineImages, which then builds the image as if there
               // were no item picture.
               return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Draws the item picture on top, then a band of qrCodeSize + 20 pixels with the name on the
     * left and the QR code on the right. Example with a 1024x768 picture: the result is 1024x1088,
     * the QR code sits at (724, 768), the name wraps within 704 pixels from x = 20, and the
     * caption starts at (724, 1048). With no picture, blockHeight is 0 and the result is 1024x320.
     */
    public static Bitmap combineImages(Bitmap itemImageBitmap, Bitmap qrCodeBitmap, String itemName) {
        int blockHeight = 0;
        int blockWidth = 1024; //没有商品图片时的默认宽度
        if (itemImageBitmap != null) {
            blockHeight = itemImageBitmap.getHeight();
            blockWidth = itemImageBitmap.getWidth();
        }
        int qrCodeSize = 300; //二维码尺寸，使用300像素
        // The 500-pixel QR bitmap is scaled to a fixed 300 so that the band layout below does not
        // depend on the encoder's output size.
        Bitmap scaledQRCodeBitmap = Bitmap.createScaledBitmap(qrCodeBitmap, qrCodeSize, qrCodeSize, true);

        Bitmap result;
        if (itemImageBitmap != null) {
            result = Bitmap.createBitmap(itemImageBitmap.getWidth(), itemImageBitmap.getHeight() + (qrCodeSize + 20), itemImageBitmap.getConfig());
        } else {
            result = Bitmap.createBitmap(blockWidth, qrCodeSize + 20, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE); //设置背景为白色
        //先绘制商品图片
        if (itemImageBitmap != null)
            canvas.drawBitmap(itemImageBitmap, 0f, 0f, null);
        //再绘制二维码图片
        canvas.drawBitmap(scaledQRCodeBitmap, blockWidth - qrCodeSize, blockHeight, null);
        //再绘制商品名称
        TextPaint nameTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        nameTextPaint.setColor(Color.BLACK);
        nameTextPaint.setTextSize(38);
        nameTextPaint.setTextAlign(Paint.Align.LEFT);
        // The text width is the block width minus qrCodeSize + 20, so long names wrap instead of
        // running under the QR code.
        StaticLayout staticNameLayout = new StaticLayout(itemName, nameTextPaint, blockWidth - (qrCodeSize + 20), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        float nameXPosition = 20;
        // Centres the wrapped name vertically against the 300-pixel QR code; integer division
        // rounds an odd difference toward zero.
        float nameYPosition = blockHeight + (qrCodeSize - staticNameLayout.getHeight())/2;
        // save and restore keep each translate local to one layout, because StaticLayout draws
        // from the canvas origin.
        canvas.save();
        canvas.translate(nameXPosition, nameYPosition);
        staticNameLayout.draw(canvas);
        canvas.restore();
        TextPaint endTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        endTextPaint.setColor(Color.BLACK);
        endTextPaint.setTextSize(25);
        endTextPaint.setTextAlign(Paint.Align.LEFT);
        StaticLayout staticEndLayout = new StaticLayout("扫码下单", endTextPaint, qrCodeSize, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        float endXPosition = blockWidth - qrCodeSize;
        // The caption starts 20 pixels above the bottom of the QR code, over its lower margin, and
        // is centred across the QR code's 300-pixel width.
        float endYPosition = blockHeight + qrCodeSize - 20;
        canvas.save();
        canvas.translate(endXPosition, endYPosition);
        staticEndLayout.draw(canvas);
        canvas.restore();

        return result;
    }

    public void backButtonPress(View view) {
        //结束当前活动
        finish();
    }

    //分享按钮响应
    public void shareButtonPress(View view) {
        if (imageBitmap == null) {
            Toast.makeText(getApplicationContext(), "未生成扫码下单图片，无法分享。", Toast.LENGTH_LONG).show();
        } else {
            showShareView();
        }
    }

    public void saveButtonPress(View view) {
        if (imageBitmap == null) {
            Toast.makeText(getApplicationContext(), "未生成扫码下单图片，无法保存。", Toast.LENGTH_LONG).show();
        } else {
            //检查是否已经取得权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            } else {
                MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap, itemItem.getItemName(), "扫码下单图片");
                Toast.makeText(getApplicationContext(), "扫码下单图片保存成功", Toast.LENGTH_LONG).show();
            }
        }
    }
}
