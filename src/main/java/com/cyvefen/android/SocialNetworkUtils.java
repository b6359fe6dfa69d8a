/*
 * Builds WeChat share requests with the Tencent SDK and prepares the bitmaps those shares carry.
 * Each send method creates an API handle, registers it with WX_APP_ID, wraps a web page, image or
 * text in a media message, and sends it to a chat (session scene) or to the timeline. The bitmap
 * helpers load files from subfolders of the app cache directory and fall back to a bundled
 * drawable when none decodes. They also stack images vertically, add a QR-code strip under an item
 * image, and compute a width that keeps the pixel area of a tall combined image bounded.
 */
package com.cyvefen.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.cyvefen.android.data.ItemImageItem;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class SocialNetworkUtils {
	/**
	 * Read by every send method when it creates and registers the API handle; it is public and not
	 * final, so callers may assign it before sending.
	 */
	public static String WX_APP_ID = "YOUR_WX_APP_ID";
	
	/**
	 * Shares a link card to a chat; title and content must be non-null because their length() is
	 * called.
	 */
	public static void sendWXMessage(Context context, String title,
			String content, String webUrl, Bitmap icon) {
		// 将app_id注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		// A new handle is created and registered on every call; no handle is kept between calls.
		api.registerApp(WX_APP_ID);
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = webUrl;
		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = title;
		// Over-long text is cut, not rejected: a 600-char title becomes its first 500 chars, and a
		// 512-char title is kept whole.
		if (title.length() > 512) {
			msg.title = title.substring(0, 500);
		}
		msg.description = content;
		if (content.length() > 1024) {
			msg.description = content.substring(0, 1000);
		}
		

		Bitmap thumb = icon;

		// A null icon sends the card without a thumbnail.
		if (thumb != null) {
			try {
				Bitmap thumbSmall = Bitmap.createScaledBitmap(thumb, 80, 80,
						true);

				msg.setThumbImage(thumbSmall);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the current time in milliseconds, so two requests made in the same
		// millisecond share an id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * Same card as the four-argument sendWXMessage, but posted to the timeline scene.
	 */
	public static void sendWXMoment(Context context, String title,
			String content, String webUrl, Bitmap icon) {
		// 将app_id注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = webUrl;
		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = title;
		if (title.length() > 512) {
			msg.title = title.substring(0, 500);
		}
		msg.description = content;
		if (content.length() > 1024) {
			msg.description = content.substring(0, 1000);
		}
		
		Bitmap thumb = icon;
		if (thumb != null) {
			try {
				Bitmap thumbSmall = Bitmap.createScaledBitmap(thumb, 80, 80,
						true);

				msg.setThumbImage(thumbSmall);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	/**
	 * Posts the full bitmap to the timeline; bmp must be non-null because a thumbnail is scaled
	 * from it.
	 */
	public static void sendWXImageMoment(Context context, Bitmap bmp) {
		// 将app_id注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);

		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		// The 80x80 thumbnail is sent as PNG bytes in thumbData, not through setThumbImage as in
		// the link-card methods.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);

		byte[] thumbByte = bmpToByteArray(thumbBmp);
		msg.thumbData = thumbByte;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	public static void sendWXImageMessage(Context context, Bitmap bmp) {
		// 将app_id注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);

		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		Bitmap thumbBmp =  Bitmap.createScaledBitmap(bmp, 80, 80, true);

		byte[] thumbByte = bmpToByteArray(thumbBmp);
		msg.thumbData = thumbByte;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * Like the two-argument version, but the thumbnail comes from icon, which must be non-null.
	 */
	public static void sendWXImageMessage(Context context, Bitmap bmp, Bitmap icon) {
		// 将app_id注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);

		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		Bitmap thumbBmp = Bitmap.createScaledBitmap(icon, 80, 80, true);
		byte[] thumbArray = bmpToByteArray(thumbBmp);
		msg.thumbData = thumbArray;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
	
	public static void sendWXMessage(Context context, String content) {
		// 将app_id注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);

		WXTextObject textObject = new WXTextObject();
		textObject.text = content;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObject;
		// The description repeats the text content.
		msg.description = content;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * Encodes as PNG, which is lossless, so the quality value 100 has no effect; bmp must be
	 * non-null.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Looks up the shop logo file named in AppGlobal's shop record inside the shop-image cache
	 * folder; AppGlobal's shop must be non-null here.
	 */
	public static Bitmap getWXDefaultProfileIcon(Context context) {
		Bitmap result = null;
		String directoryToSave = context.getCacheDir().getAbsolutePath();
		directoryToSave = directoryToSave +File.separator+ AppGlobal.SHOP_IMAGES_CACHE_FOLDER;
		File file = new File(directoryToSave);
		// The cache folder is created if absent, even when no logo is then read from it.
		if (!file.exists()) {
			file.mkdirs();
		}

		if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop()
				.getShopLogo())) {
			String fromDirectoryPath = directoryToSave
					+ File.separator
					+ AppGlobal.getInstance().getShop().getShopLogo();
			File fromFile = new File(fromDirectoryPath);

			if (fromFile.exists()) {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				result = BitmapFactory.decodeFile(fromDirectoryPath, bmOptions);
				if (result != null) {
					// A decoded logo is always scaled to 150x150, ignoring its aspect ratio.
					result = Bitmap.createScaledBitmap(result, 150, 150, true);
				}
			}
		}

		// A missing name, missing file or failed decode all fall back to the bundled default icon,
		// so the result is not null while that resource decodes.
		if (result == null) {
			result = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.wx_default_icon);
		}

		return result;
	}
	
	/**
	 * Same lookup and fallback as getWXDefaultProfileIcon, but reads the given thumbnail name from
	 * the item-image cache folder.
	 */
	public static Bitmap getWXDefaultItemIcon(Context context, String thumbnail) {
		Bitmap result = null;
		String directoryToSave = context.getCacheDir().getAbsolutePath();
		directoryToSave = directoryToSave +File.separator+ AppGlobal.ITEM_IMAGES_CACHE_FOLDER;
		File file = new File(directoryToSave);
		if (!file.exists()) {
			file.mkdirs();
		}

		if (!TextUtils.isEmpty(thumbnail)){
			String fromDirectoryPath = directoryToSave
					+ File.separator
					+ thumbnail;
			File fromFile = new File(fromDirectoryPath);

			if (fromFile.exists()) {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				result = BitmapFactory.decodeFile(fromDirectoryPath, bmOptions);
				if (result != null) {
					result = Bitmap.createScaledBitmap(result, 150, 150, true);
				}
			}
		}

		if (result == null) {
			result = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.wx_default_icon);
		}

		return result;
	}
	
	/**
	 * Returns null if either bitmap is null; otherwise returns a new bitmap with a 200-pixel strip
	 * added below the image.
	 */
	public static Bitmap attachItemQRCodeNameToItemImage(Bitmap img, Bitmap qrcode, String itemName) {
		Bitmap result = null;
		int length = 200;
		int padding = 10;
		if (img != null && qrcode != null) {
			Bitmap resizedQRCode = Bitmap.createScaledBitmap(qrcode, length, length, true);
			// The canvas keeps the image width and adds 200 rows below it, using the source
			// image's pixel config.
			result = Bitmap.createBitmap(img.getWidth(), img.getHeight()+length, img.getConfig());
			Canvas canvas = new Canvas(result);
			int darkgrayColor = 0xFF888888;
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(img, 0, 0, null);
			// The QR code fills the right-hand 200x200 square of the strip.
			canvas.drawBitmap(resizedQRCode, img.getWidth()-length, img.getHeight(), null);
			
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(darkgrayColor);
			textPaint.setTextSize(26);
			textPaint.setTextAlign(Paint.Align.LEFT);
			// The name column spans the strip left of the QR code, less 10 px on each side; a
			// 720-px image gives 500 px, and a 220-px or narrower image gives zero or less.
			int myTextMaxWidth = img.getWidth()-padding*2-length;
			StaticLayout myStaticLayout = new StaticLayout(itemName, textPaint, myTextMaxWidth,
			        Layout.Alignment.ALIGN_CENTER, 1f,0f, false); 
			int textHeight = myStaticLayout.getHeight();
			float textX = padding;
			// Integer division centres the text block vertically in the strip: a 60-px-high block
			// starts 70 px below the image.
			float textY = img.getHeight()+(length-textHeight)/2;
			canvas.save(); 
			canvas.translate(textX, textY); 
			myStaticLayout.draw(canvas); 
			canvas.restore();
			
			
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(darkgrayColor);
			textPaint.setTextSize(16);
			textPaint.setTextAlign(Paint.Align.LEFT);
			myTextMaxWidth = length;
			myStaticLayout = new StaticLayout("扫码下单", textPaint, myTextMaxWidth,
			        Layout.Alignment.ALIGN_CENTER, 1f,0f, false); 
			textX = img.getWidth()-length;
			// The fixed caption starts 20 px above the bottom edge, so it overlaps the bottom of
			// the QR code.
			textY = img.getHeight()+length-20;
			canvas.save(); 
			canvas.translate(textX, textY); 
			myStaticLayout.draw(canvas); 
			canvas.restore();
		}
		return result;
	}
	
	/**
	 * Scales both images to limitWidth, keeping their aspect ratios, and stacks img1 above img2;
	 * it returns null unless both are non-null and all widths are positive.
	 */
	public static Bitmap attachImageToImage(Bitmap img1, Bitmap img2, int limitWidth) {
		Bitmap result = null;
		if (img1 != null && img2 != null && limitWidth > 0 && img1.getWidth() > 0 && img2.getWidth() > 0) {
			// Example: a 1000x500 img1 with limitWidth 500 gives ratio 2 and a scaled height of
			// 250.
			float ratio = (float)img1.getWidth()/(float)limitWidth;
			int img1Height = (int) ((float)img1.getHeight()/ratio);
			ratio = (float)img2.getWidth()/(float)limitWidth;
			int img2Height = (int) ((float)img2.getHeight()/ratio);
			
			Bitmap newImg1 = Bitmap.createScaledBitmap(img1, limitWidth, img1Height, true);
			Bitmap newImg2 = Bitmap.createScaledBitmap(img2, limitWidth, img2Height, true);
			// The combined bitmap uses img1's pixel config for both halves.
			result = Bitmap.createBitmap(limitWidth, img1Height + img2Height, img1.getConfig());
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(newImg1, 0, 0, null);
			canvas.drawBitmap(newImg2, 0, img1Height, null);
		}
		return result;
	}
	
	// Caps the pixel area of a tall image so it stays within WeChat's image size limit
	private static int limitBitmapWidthForWXImage(int perferredWidth, int perferredHeight) {
		int maxWidth = perferredWidth;
		if (perferredWidth > 0 && perferredHeight > perferredWidth) {
			float ratio = (float)perferredHeight/(float)perferredWidth;
			int top = 2300000;
			// Worked numbers: for 768x3000 the ratio is 3.90625, 2300000 / 3.90625 = 588800, and
			// sqrt gives 767. For 768x6000 the result is 542. When height does not exceed width,
			// the preferred width is returned unchanged.
			maxWidth = (int) Math.sqrt(top / ratio);
		}
		return maxWidth;
	}
	
	/**
	 * Estimates the height of all the images stacked at 768 px wide, plus a 200-px QR strip for a
	 * main item, and returns the width that keeps that stack's area within the WeChat limit.
	 */
	public static int getCombinedItemImageWidth(Context context, ArrayList<ItemImageItem> images, boolean isMainItem) {
		int result = 0;
		String directoryToSave = context.getCacheDir().getAbsolutePath();
		directoryToSave = directoryToSave +File.separator+ AppGlobal.ITEM_IMAGES_CACHE_FOLDER;
		int qrcodeSize = 200;
		int rectHeight = 0; 
		for(ItemImageItem image : images) {
			File file = new File(directoryToSave);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			String fromDirectoryPath = directoryToSave + File.separator + image.getImageName();
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// Only the file's dimensions are read; no pixel memory is allocated.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fromDirectoryPath, bmOptions);
			int width = bmOptions.outWidth;
			int height = bmOptions.outHeight;
			// Files whose bounds could not be read (missing or undecodable) add no height.
			if (width > 0) {
				float ratio;
				ratio = (float)width/768;
				// Example: a 1536x2048 image has ratio 2 and adds 1024 px of height.
				int newHeight = (int) (height/ratio);
				rectHeight += newHeight;
			}
		}
		if (isMainItem) {
			rectHeight +=  qrcodeSize;
		}
		
		// An empty list gives a height of 0, or 200 for a main item, which is not taller than 768,
		// so the result is 768.
		result = limitBitmapWidthForWXImage(768, rectHeight);
		
		return result;
	}
}
