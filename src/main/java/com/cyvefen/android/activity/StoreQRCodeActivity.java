/*
 * Renders the shop's address as a QR code bitmap with a caption drawn near its bottom edge, then
 * lets the user save that bitmap to the device image store or share it. onCreate builds the bitmap
 * once into qrBitmap, which the save, share and permission-result paths all read. When generation
 * fails, qrBitmap is left null, the loading helper shows a failure message, and the save and share
 * buttons refuse with a toast. Saving first checks the storage write permission; if it is missing,
 * the app requests it and onRequestPermissionsResult completes the save.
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
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.view.QRCodeImageView;
import com.cyvefen.android.view.ShareView;

public class StoreQRCodeActivity extends BasicActivity {
	/**
	 * Request code that lets onRequestPermissionsResult recognise the answer to the storage
	 * permission request made by saveButtonPress.
	 */
	private static final int REQUEST_WRITE_PERMISSION = 100;

	private QRCodeImageView qrCodeImageView;
	private LoadingIndicatorHelper loadingIndicatorHelper;
	/**
	 * Null until onCreate encodes a QR code successfully; the save and share buttons check it
	 * before using it.
	 */
	private Bitmap qrBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_store_qrcode);

		qrCodeImageView = (QRCodeImageView)findViewById(R.id.storeQRCodeImage);
		// Kept hidden until a bitmap exists, so only the loading helper's content shows in the
		// container meanwhile.
		qrCodeImageView.setVisibility(View.GONE);

		loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.storeQRCodeContentContainer), getLayoutInflater());

		try {
			String shopUrl = "https://shop.storefront.example/" + AppGlobal.getInstance().getShop().getShopCode();
			String shopNameWithSuffix = AppGlobal.getInstance().getShop().getShopName() + "@示例商城";
			String url = shopUrl;
			// The encoded address follows the same rule as the subscription screen: a non-empty
			// site domain replaces the storefront address built from the shop code.
			if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
				url = AppGlobal.getInstance().getShop().getSiteDomain();
			}

			// Shops with a subscription that is currently valid, or in a valid trial, get the
			// plain shop name as the caption. All other shops get the name followed by a fixed
			// suffix.
			String text = (AppGlobal.getInstance().shopHasSubscription() && (AppGlobal.getInstance().shopHasValidSubscription() || AppGlobal.getInstance().shopHasValidTrial()) ? AppGlobal.getInstance().getShop().getShopName() : shopNameWithSuffix);
			qrBitmap = encodeQRCodeAsBitmap(url, text);
			if (qrBitmap != null) {
				qrCodeImageView.setImageBitmap(qrBitmap);
				qrCodeImageView.setVisibility(View.VISIBLE);
				loadingIndicatorHelper.hideLoadingIndicator();
			} else {
				loadingIndicatorHelper.showLoadingIndicator("二维码生成失败", false);
			}
		} catch (Exception ex) {
			loadingIndicatorHelper.showLoadingIndicator("二维码生成失败", false);
		}

		// Registers handlers for three share targets, each of which sends qrBitmap.
		// shareButtonPress opens the share view only when qrBitmap is non-null.
		setupShareView(new ShareView.ShareViewListener() {
			@Override
			public void onShare(int shareType) {
				switch (shareType) {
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
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION: {
				// An empty grantResults array, which Android delivers when the request is
				// interrupted, is treated as a refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, AppGlobal.getInstance().getShop().getShopName(), AppGlobal.getInstance().getShop().getShopDescription());
					Toast.makeText(getApplicationContext(), "店铺二维码保存成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "权限获取失败", Toast.LENGTH_LONG).show();
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Requests a 500 by 500 QR matrix for str and copies it pixel by pixel into an ARGB bitmap,
	 * with set modules black and all others white. It then draws text centred at x 250, y 485,
	 * which places the text near the bottom of the 500-pixel image. Returns null when the writer
	 * rejects the input with IllegalArgumentException; a WriterException propagates to the caller.
	 */
	public Bitmap encodeQRCodeAsBitmap(String str, String text) throws WriterException {
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 500, 500, null);
		} catch (IllegalArgumentException iae) {
			return null;
		}

		int w = result.getWidth();
		int h = result.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				bitmap.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		// The text size is 6 scaled pixels converted to pixels, plus 0.5. For example, a
		// scaledDensity of 3 gives 18.5 px.
		paint.setTextSize(6 * this.getResources().getDisplayMetrics().scaledDensity + 0.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.drawText(text, 250, 485, paint);

		return bitmap;
	}

	public void backButtonPress(View v) {
		finish();
	}

	public void saveButtonPress(View v) {
		if (qrBitmap == null) {
			Toast.makeText(getApplicationContext(), "未生成店铺二维码，无法保存。", Toast.LENGTH_LONG).show();
		} else {
			// Without the write permission, the save is deferred to onRequestPermissionsResult,
			// and the success toast appears only after the permission is granted.
			if (ContextCompat.checkSelfPermission(StoreQRCodeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(StoreQRCodeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
			} else {
				MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, AppGlobal.getInstance().getShop().getShopName(), AppGlobal.getInstance().getShop().getShopDescription());
				Toast.makeText(getApplicationContext(), "店铺二维码保存成功", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void shareButtonPress(View v) {
		if (qrBitmap == null) {
			Toast.makeText(getApplicationContext(), "未生成店铺二维码，无法分享。", Toast.LENGTH_LONG).show();
		} else {
			showShareView();
		}
	}
}
