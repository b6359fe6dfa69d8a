/*
 * Shows one line item of an order on its own screen. onCreate reads the order and the detail item
 * from the Intent extras and fills in name, price and quantity. It hides the variation and image
 * sections when their values are empty. When there is a thumbnail, a loading text shows first and
 * is replaced by the image from the local cache, either at once or after a download completes.
 */
package com.cyvefen.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;

public class OrderDetailsItemActivity extends AppCompatActivity {

	private OrderItem orderItem;
	private OrderDetailItem detailItem;
	
	private TextView nameText;
	private TextView priceText;
	private TextView quantityText;
	private View variationView;
	private LinearLayout variationSection;
	private TextView variationText;
	private LinearLayout imageSection;
	private TextView imageLoadingText;
	private ImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details_item);
		
		Bundle extras = getIntent().getExtras();
		orderItem = (OrderItem) extras.getSerializable("orderItem");
		// Both extras must be present: the order supplies the currency and the detail item
		// supplies everything else.
		detailItem = (OrderDetailItem) extras.getSerializable("orderDetailItem");
		
		nameText = (TextView) findViewById(R.id.orderDetailsItemNameText);
		priceText = (TextView) findViewById(R.id.orderDetailsItemPriceText);
		quantityText = (TextView) findViewById(R.id.orderDetailsItemQuantityText);
		variationView = (View) findViewById(R.id.orderDetailsItemVariationView);
		variationSection = (LinearLayout) findViewById(R.id.orderDetailsItemVariationSection);
		variationText = (TextView) findViewById(R.id.orderDetailsItemVariationText);
		imageSection = (LinearLayout) findViewById(R.id.orderDetailsItemImageSection);
		imageLoadingText = (TextView) findViewById(R.id.orderDetailsItemLoadingImageText);
		imageView = findViewById(R.id.orderDetailsItemImageView);

		nameText.setText(detailItem.getItemName());
		// The price is the stored value with the order currency's symbol in front; no exchange
		// rate is applied.
		priceText.setText(AppGlobal.getInstance().getCurrencyByCode(orderItem.getOrderCurrency()).getCurrencySymbol() + detailItem.getPrice());
		quantityText.setText(detailItem.getQuantity());
		
		// A null or empty variation hides both the separator view and the variation section.
		if (TextUtils.isEmpty(detailItem.getItemVariation())) {
			variationView.setVisibility(View.GONE);
			variationSection.setVisibility(View.GONE);
		} else {
			variationView.setVisibility(View.VISIBLE);
			variationSection.setVisibility(View.VISIBLE);
			variationText.setText(detailItem.getItemVariation());
		}
		
		if (TextUtils.isEmpty(detailItem.getItemThumbnail())) {
			imageSection.setVisibility(View.GONE);
		} else {
			imageSection.setVisibility(View.VISIBLE);
			// Starts in the loading state; only a bitmap that is actually found switches the
			// screen to the image.
			imageLoadingText.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			
			Bitmap cachedBitmap = ImageManager.getInstance().localItemImageBitmap(detailItem.getItemThumbnail());
			if (cachedBitmap == null) {
				ImageManager.getInstance().downloadItemImage(detailItem.getItemThumbnail(), new ImageManager.ImageDownloadListener() {
					public void onComplete(java.lang.String result) {
						if (result.equals("SUCCESS")) {
							// The bitmap is read again from the local cache after the download. If
							// it is still missing, or the download does not report SUCCESS, the
							// loading text stays.
							Bitmap newBitmap = ImageManager.getInstance().localItemImageBitmap(detailItem.getItemThumbnail());
							if (newBitmap != null) {
								imageLoadingText.setVisibility(View.GONE);
								imageView.setVisibility(View.VISIBLE);
								imageView.setImageBitmap(newBitmap);
							}
						}
					}
				});
			} else {
				imageLoadingText.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(cachedBitmap);
			}
		}
	}
	
	
	/************************************************* UIActions *************************************************/
	
	public void backButtonPress(View view) {
        finish();
    }

	
}
