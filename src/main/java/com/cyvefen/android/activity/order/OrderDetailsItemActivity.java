/*
 * Displays one line item of an order; both the order and the item come from the intent extras,
 * under "orderItem" and "orderDetailItem". Text fields are filled at once, with the price
 * formatted in the order's currency and an empty variation shown as "-". The thumbnail section is
 * hidden when the item has no thumbnail. Otherwise the image is taken from ImageManager's local
 * store, or downloaded and then read back from that store, with a loading text shown until a
 * bitmap is available.
 */
package com.cyvefen.android.activity.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;

public class OrderDetailsItemActivity extends AppCompatActivity {


    private TextView nameText;
    private TextView priceText;
    private TextView quantityText;
    private TextView variationText;
    private TextView skuText;

    private LinearLayout imageSection;
    private TextView imageLoadingText;
    private ImageView imageView;

    private OrderItem orderItem;
    /**
     * detailItem is a field so the download callback below can still read its thumbnail name after
     * onCreate returns.
     */
    private OrderDetailItem detailItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_item);

        Bundle extras = getIntent().getExtras();
        this.orderItem = (OrderItem)extras.getSerializable("orderItem");
        this.detailItem = (OrderDetailItem)extras.getSerializable("orderDetailItem");

        this.nameText = findViewById(R.id.orderDetailsItemNameText);
        this.priceText = findViewById(R.id.orderDetailsItemPriceText);
        this.quantityText = findViewById(R.id.orderDetailsItemQuantityText);
        this.variationText = findViewById(R.id.orderDetailsItemVariationText);
        this.skuText = findViewById(R.id.orderDetailsItemSKUText);

        this.imageSection = findViewById(R.id.orderDetailsItemImageSection);
        this.imageLoadingText = findViewById(R.id.orderDetailsItemLoadingImageText);
        this.imageView = findViewById(R.id.orderDetailsItemImageView);


        // init views
        this.nameText.setText(detailItem.getItemName());
        // The currency code comes from the order rather than the item, so every item opened from
        // the same order is priced in that order's currency.
        this.priceText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), detailItem.getPrice()));
        this.quantityText.setText(AppGlobal.getLocalizedStringFromDouble(detailItem.getQuantity(), 3));
        // TextUtils.isEmpty treats both null and "" as empty, so either case shows "-" instead of
        // a blank field.
        if (TextUtils.isEmpty(detailItem.getItemVariation())) {
            this.variationText.setText("-");
        }
        else {
            this.variationText.setText(detailItem.getItemVariation());
        }
        this.skuText.setText(detailItem.getItemSKU());



        // load image
        if (TextUtils.isEmpty(detailItem.getItemThumbnail())) {
            this.imageSection.setVisibility(View.GONE);
        }
        else {
            this.imageSection.setVisibility(View.VISIBLE);
            // Reset to the loading state first: loading text visible, image hidden until a bitmap
            // exists.
            this.imageLoadingText.setVisibility(View.VISIBLE);
            this.imageView.setVisibility(View.GONE);

            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(detailItem.getItemThumbnail());
            if (bitmap == null) {
                // The callback does not receive the bitmap; on "SUCCESS" it rereads the local
                // store and swaps in the image only when that read returns non-null. Any other
                // result, or a null reread, leaves the loading text showing.
                ImageManager.getInstance().downloadItemImage(detailItem.getItemThumbnail(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        if (result.equals("SUCCESS")) {
                            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(detailItem.getItemThumbnail());
                            if (bitmap != null) {
                                imageLoadingText.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageBitmap(bitmap);
                            }

                        }
                    }
                });
            }
            else {
                // Local hit: the image is shown at once with no download.
                this.imageLoadingText.setVisibility(View.GONE);
                this.imageView.setVisibility(View.VISIBLE);
                this.imageView.setImageBitmap(bitmap);
            }
        }

    }

    public void backButtonPress(View view) {
        this.finish();
    }
}
