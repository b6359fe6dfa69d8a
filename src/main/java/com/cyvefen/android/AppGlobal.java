/*
 * Keeps one instance for the whole process. Screens fill it with the user, shop, subscription and
 * currency data after loading them, and read that data back through getInstance. The money and
 * number helpers read two shop settings from that instance: the decimal point and where the
 * currency symbol goes. The price helpers also look up symbols in the loaded currency list, so the
 * settings and the list should be set before prices are shown. The subscription checks compare the
 * loaded expiry strings with the current day. The static image helpers decode pictures from
 * content URIs, turn them upright, scale them and pick a JPEG quality.
 */
package com.cyvefen.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopDomainItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;
import com.cyvefen.android.data.TimeZoneItem;
import com.cyvefen.android.data.UserDomainItem;
import com.cyvefen.android.data.UserItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the signed-in user, the current shop and its settings for the whole app, plus the shared
 * number, date and image helpers.
 */
public class AppGlobal {
    public static final boolean DEBUG = true;
    public static final boolean SHOW_LOG = true;

    public static final String ITEM_IMAGES_CACHE_FOLDER = "ItemImages";
    public static final String SHOP_IMAGES_CACHE_FOLDER = "ShopImages";
    public static final String OTHERS_CACHE_FOLDER = "Others";

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same fields.
     */
    private static AppGlobal ourInstance = new AppGlobal();

    private UserItem user;
    private ShopItem shop;
    private ShopSubscriptionItem shopSubscription;
    /**
     * Starts empty rather than null, so a currency lookup made before loading simply finds
     * nothing.
     */
    private ArrayList<CurrencyItem> currencies = new ArrayList<>();
    private ShopDomainItem shopDomain;
    private UserDomainItem userDomain;
    // Stays null: no push service is set up in this build.
    private CloudPushService pushService;
    // "." or ",", as the shop configuration gives it
    private String decimalPoint = ".";
    // "1" puts the currency symbol before the amount
    private String currencySymbolBeforeAmount = "1";
    private String unreadSupportThreadCount = "0";
    private double todayOrders;
    private double weekOnlineSales;
    private double weekPosSales;
    // The oldest version's screens (package activities) load these two lists themselves.
    private ArrayList<TimeZoneItem> timezoneList;
    /**
     * Null until set; paypalPaymentAvailable treats a null list as no PayPal currencies.
     */
    private ArrayList<String> paypalSupportCurrencyList;

    private AppGlobal() {
    }

    public static AppGlobal getInstance() {
        return ourInstance;
    }

    public UserItem getUser() {
        return user;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    public ShopItem getShop() {
        return shop;
    }

    public void setShop(ShopItem shop) {
        this.shop = shop;
    }

    public ShopSubscriptionItem getShopSubscription() {
        return shopSubscription;
    }

    public void setShopSubscription(ShopSubscriptionItem shopSubscription) {
        this.shopSubscription = shopSubscription;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in later lookups.
     */
    public ArrayList<CurrencyItem> getCurrencies() {
        return currencies;
    }

    /**
     * The list must not be null, because getCurrencyByCode iterates it directly.
     */
    public void setCurrencies(ArrayList<CurrencyItem> currencies) {
        this.currencies = currencies;
    }

    /**
     * Returns null when no loaded currency has this code.
     */
    public CurrencyItem getCurrencyByCode(String currencyCode) {
        // Returns the first match. The comparison is exact and case-sensitive, and equals is
        // called on each loaded code, so every loaded currency needs a non-null code. A null
        // argument finds nothing.
        for (CurrencyItem currencyItem : currencies) {
            if (currencyItem.getCurrencyCode().equals(currencyCode)) {
                return currencyItem;
            }
        }
        return null;
    }

    public ShopDomainItem getShopDomain() {
        return shopDomain;
    }

    public void setShopDomain(ShopDomainItem shopDomain) {
        this.shopDomain = shopDomain;
    }

    public UserDomainItem getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(UserDomainItem userDomain) {
        this.userDomain = userDomain;
    }

    public CloudPushService getPushService() {
        return pushService;
    }

    public String getDecimalPoint() {
        return decimalPoint;
    }

    public void setDecimalPoint(String decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    public String getCurrencySymbolBeforeAmount() {
        return currencySymbolBeforeAmount;
    }

    public void setCurrencySymbolBeforeAmount(String currencySymbolBeforeAmount) {
        this.currencySymbolBeforeAmount = currencySymbolBeforeAmount;
    }

    public String getUnreadSupportThreadCount() {
        return unreadSupportThreadCount;
    }

    public void setUnreadSupportThreadCount(String unreadSupportThreadCount) {
        this.unreadSupportThreadCount = unreadSupportThreadCount;
    }

    public double getTodayOrders() {
        return todayOrders;
    }

    public void setTodayOrders(double todayOrders) {
        this.todayOrders = todayOrders;
    }

    public double getWeekOnlineSales() {
        return weekOnlineSales;
    }

    public void setWeekOnlineSales(double weekOnlineSales) {
        this.weekOnlineSales = weekOnlineSales;
    }

    public double getWeekPosSales() {
        return weekPosSales;
    }

    public void setWeekPosSales(double weekPosSales) {
        this.weekPosSales = weekPosSales;
    }

    // The oldest version's screens (package activities) name the values above as follows.

    public UserItem getUserInfo() {
        return user;
    }

    public void setUserInfo(UserItem user) {
        this.user = user;
    }

    public ShopItem getShopInfo() {
        return shop;
    }

    public void setShopInfo(ShopItem shop) {
        this.shop = shop;
    }

    public ShopSubscriptionItem getShopSubscriptionInfo() {
        return shopSubscription;
    }

    public void setShopSubscriptionInfo(ShopSubscriptionItem shopSubscription) {
        this.shopSubscription = shopSubscription;
    }

    public ArrayList<CurrencyItem> getCurrencyList() {
        return currencies;
    }

    public void setCurrencyList(ArrayList<CurrencyItem> currencies) {
        this.currencies = currencies;
    }

    public ArrayList<TimeZoneItem> getTimezoneList() {
        return timezoneList;
    }

    public void setTimezoneList(ArrayList<TimeZoneItem> timezoneList) {
        this.timezoneList = timezoneList;
    }

    public ArrayList<String> getPaypalSupportCurrencyList() {
        return paypalSupportCurrencyList;
    }

    public void setPaypalSupportCurrencyList(ArrayList<String> paypalSupportCurrencyList) {
        this.paypalSupportCurrencyList = paypalSupportCurrencyList;
    }

    /**
     * The currency's name and code, e.g. "人民币 (CNY)"; the code alone when it is not loaded.
     */
    public String getCurrencyDisplayName(String currencyCode) {
        CurrencyItem currencyItem = getCurrencyByCode(currencyCode);
        return currencyItem == null ? currencyCode : currencyItem.getCurrencyName() + " (" + currencyCode + ")";
    }

    /**
     * Returns the code itself when the zone is not in the loaded list.
     */
    public String getTimezoneDisplayName(String timezone) {
        // A list that was never set is treated like one with no match.
        if (timezoneList != null) {
            for (TimeZoneItem timeZoneItem : timezoneList) {
                if (timeZoneItem.getTimeZone().equals(timezone)) {
                    return timeZoneItem.getDisplayName();
                }
            }
        }
        return timezone;
    }

    /**
     * An order status as the oldest version's screens show it, e.g. "PAID" gives "已付款"; the
     * status itself when it has no name here.
     */
    public static String getOrderStatusDisplayName(String status) {
        // Matching is exact and case-sensitive, so "paid" falls through and comes back unchanged;
        // a null status comes back as null.
        String[][] names = {{"PLACED", "已下单"}, {"UNPAID", "未付款"}, {"PAID", "已付款"}, {"COMPLETED", "完成"}, {"CANCELED", "取消"}, {"REFUNDED", "已退款"}};
        for (String[] name : names) {
            if (name[0].equals(status)) {
                return name[1];
            }
        }
        return status;
    }

    public boolean shopHasSite() {
        // Gives the same answer as shopHasValidSiteSubscription: a subscription record whose site
        // expiry is after today, with trials not counted.
        return shopHasValidSiteSubscription();
    }

    /**
     * PayPal payments are shown where the loaded list holds the shop's sale currency and the shop
     * takes PayPal.
     */
    public boolean paypalPaymentAvailable() {
        // The shop must be set before this is called whenever the list is present, because its
        // sale currency is read then. An enable flag other than exactly "1" gives false.
        return paypalSupportCurrencyList != null && paypalSupportCurrencyList.contains(shop.getSaleCurrency()) && "1".equals(shop.getEnablePaypal());
    }

    /**
     * The number without trailing zeros, e.g. 5.0 gives "5" and 5.50 gives "5.5".
     */
    public static String trimFloatZero(double value) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 0.1 gives "0.1"
        // rather than a long binary expansion. toPlainString keeps large values in plain form,
        // e.g. 1.0E7 gives "10000000".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Encodes text as a 500 x 500 QR code with caption in grey near the bottom edge. Returns null
     * when ZXing rejects the input.
     */
    public static Bitmap encodeQRCodeAsBitmap(Context context, String text, String caption) throws WriterException {
        BitMatrix result;
        try {
            // The matrix comes back at the requested 500 x 500 size. Arguments ZXing rejects end
            // here with null, while other encoding failures propagate as WriterException.
            result = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 500, 500, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                // Set modules become opaque black pixels and all others opaque white.
                bitmap.setPixel(x, y, result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        // A 6sp size converted to pixels with 0.5 added; for a scaledDensity of 2.0 that is 12.5
        // pixels.
        paint.setTextSize(6.0f * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // With centre alignment, x 250 is the middle of the 500-pixel width, and y 485 is the text
        // baseline, 15 pixels above the bottom edge.
        new Canvas(bitmap).drawText(caption, 250, 485, paint);
        return bitmap;
    }

    public static void showServiceStatusError(Context context, String statusError) {
        // The caller's status text is shown in parentheses after the fixed message, as a long
        // toast.
        Toast.makeText(context, "对不起, 网络服务发生错误。(" + statusError + ")", Toast.LENGTH_LONG).show();
    }

    // Subscription

    /**
     * False when no subscription was loaded or the shop has no subscription record (id "-1").
     */
    public boolean shopHasSubscription() {
        // A null id also counts as having no subscription.
        return shopSubscription != null && shopSubscription.getShopSubscriptionId() != null
                && !shopSubscription.getShopSubscriptionId().equals("-1");
    }

    public boolean shopHasValidSiteSubscription() {
        // A missing expiry, an unreadable one, or one that falls today gives false, as
        // isDateAfterToday decides.
        return shopHasSubscription() && isDateAfterToday(shopSubscription.getSiteExpiry());
    }

    public boolean shopHasValidSiteSubscriptionOrTrial() {
        // Either a paid site expiry or a trial expiry after today is enough.
        return shopHasSubscription() && (isDateAfterToday(shopSubscription.getSiteExpiry())
                || isDateAfterToday(shopSubscription.getTrialExpiry()));
    }

    public boolean shopHasValidEnterpriseSubscription() {
        return shopHasSubscription() && isDateAfterToday(shopSubscription.getEnterpriseExpiry());
    }

    public boolean shopHasValidEnterpriseSubscriptionOrTrial() {
        // The enterprise expiry and the enterprise trial expiry are checked independently of the
        // site dates.
        return shopHasSubscription() && (isDateAfterToday(shopSubscription.getEnterpriseExpiry())
                || isDateAfterToday(shopSubscription.getEnterpriseTrialExpiry()));
    }

    // Numbers and money

    /**
     * Formats with the given number of decimals and the shop's decimal point, e.g. 5.5 with 2
     * gives "5.50" or "5,50".
     */
    public static String getLocalizedStringFromDouble(double value, int decimals) {
        // Locale.US fixes the separator at "." before it is swapped, and no grouping separators
        // are added. For example, 1234.5 with 2 decimals and "," gives "1234,50".
        String result = String.format(Locale.US, "%." + decimals + "f", value);
        return result.replace(".", getInstance().getDecimalPoint());
    }

    /**
     * Reads text typed with the shop's decimal point, rounded to the given decimals, e.g. "12,5"
     * gives 12.5. Text that is not a number gives 0.
     */
    public static double getDoubleFromLocalizedString(String value, int decimals) {
        try {
            // Only the shop's decimal point is turned into ".". With "," set, "12.5" still parses
            // as 12.5, but "1,234.5" becomes "1.234.5" and gives 0. A null value also ends in the
            // catch and gives 0. Example: "12,345" with "," and 2 decimals parses as 12.345 and
            // rounds half up to 12.35.
            double result = Double.parseDouble(value.replace(getInstance().getDecimalPoint(), "."));
            return roundDoubleValue(result, decimals);
        } catch (Exception e) {
            return 0;
        }
    }

    public static double roundDoubleValue(double value, int decimals) {
        // valueOf takes the double's shortest decimal text. So 2.675 rounds half up to 2.68, even
        // though its binary value lies just below 2.675.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static String moneyFormatString(double value) {
        // Always uses "." whatever the shop's decimal point, e.g. 5 gives "5.00".
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * The text may use the shop's decimal point.
     */
    public static String moneyFormatString(String value) {
        // Text that can't be read becomes "0.00".
        return moneyFormatString(getDoubleFromLocalizedString(value, 2));
    }

    /**
     * Rounds a money value to the 2 decimals that amounts in the currency are kept in.
     */
    public static double getShopMoneyDecimalValue(String currency, double value) {
        // Rounds half up through roundDoubleValue, e.g. 3.455 gives 3.46.
        return roundDoubleValue(value, 2);
    }

    /**
     * In the shop's sale currency.
     */
    public static String getLocalizedPriceWithCurrencySymbol(double value) {
        // The shop must be set, since its sale currency is read here.
        return getLocalizedPriceWithCurrencySymbol(getInstance().getShop().getSaleCurrency(), value);
    }

    /**
     * The symbol goes before the amount only when the setting is "1", e.g. "€123,89" or
     * "123.89€". An unknown currency code gives the amount without a symbol.
     */
    public static String getLocalizedPriceWithCurrencySymbol(String currencyCode, double value) {
        String symbol = "";
        CurrencyItem currencyItem = getInstance().getCurrencyByCode(currencyCode);
        // A currency with a null symbol is also shown without one, and no space is ever put
        // between symbol and amount.
        if (currencyItem != null && currencyItem.getCurrencySymbol() != null) {
            symbol = currencyItem.getCurrencySymbol();
        }
        String amount = getLocalizedStringFromDouble(value, 2);
        // Any setting other than exactly "1", including null, puts the symbol after the amount.
        if ("1".equals(getInstance().getCurrencySymbolBeforeAmount())) {
            return symbol + amount;
        } else {
            return amount + symbol;
        }
    }

    /**
     * Accepts text with the shop's decimal point as well as with ".".
     */
    public static boolean isDouble(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            // Double.parseDouble also accepts forms such as "1e3", "NaN", "Infinity" and
            // surrounding spaces, so these count as numbers here.
            Double.parseDouble(value.replace(getInstance().getDecimalPoint(), "."));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            // A leading sign is accepted. Values outside the int range, such as "3000000000", give
            // false, and so do decimals like "1.0".
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Text

    public static boolean isEmailValid(String email) {
        // The whole text must match Android's built-in address pattern, not just a part of it.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Only letters, digits and "-", at least one character.
     */
    public static boolean isStringAlphaNumericHyphen(String value) {
        // The class holds only ASCII letters, so accented letters and spaces give false.
        return value != null && value.matches("[a-zA-Z0-9-]+");
    }

    /**
     * True for a JSON object or a JSON array.
     */
    public static boolean isStringValidJSON(String value) {
        try {
            // An object is tried first and an array only when that fails; plain values such as a
            // number or a quoted string give false.
            new JSONObject(value);
        } catch (Exception e) {
            try {
                new JSONArray(value);
            } catch (Exception e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    public static String md5(String value) {
        try {
            // MD5 and UTF-8 are required on every Java platform, so the catch mainly turns a null
            // value's failure into a RuntimeException.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff makes negative bytes print as two hex digits, so the result is
                // always 32 characters.
                result.append(String.format("%02x", b & 0xff));
            }
            return result.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Dates

    /**
     * Reads the date part ("yyyy-MM-dd") of a date string from the server; null if it has none.
     */
    private static Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
            // parse reads from the start and ignores trailing text, so a value with a time after
            // the date still parses. The result is local midnight of that day in the device's
            // default time zone.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only for a date later than today; today, past dates, null and unreadable text give
     * false.
     */
    public static boolean isDateAfterToday(String date) {
        Date theDate = parseDate(date);
        if (theDate == null) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        // Cutting today to local midnight makes the comparison work by day. Today's date equals
        // this instant and is not after it, while tomorrow's date is.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return theDate.after(today.getTime());
    }

    /**
     * True when date1 is a later day than date2; false if either can't be read.
     */
    public static boolean isDateAfterDate(String date1, String date2) {
        Date theDate1 = parseDate(date1);
        Date theDate2 = parseDate(date2);
        if (theDate1 == null || theDate2 == null) {
            return false;
        }
        // Both values are local midnights, so the same day gives false; any time in the input was
        // already dropped by parseDate.
        return theDate1.after(theDate2);
    }

    // UI

    public static void dismissKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Nothing happens when the input method service isn't available.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    // Images

    /**
     * Decodes the image with a power-of-two sample size so that it fits within maxWidth x
     * maxHeight as nearly as that allows. Returns null if the image can't be read.
     */
    public static Bitmap decodeUri(Uri uri, ContentResolver contentResolver, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the image size into options, without allocating pixels.
            options.inJustDecodeBounds = true;
            InputStream is = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            // The stream has been consumed, so it is closed here and the content is opened again
            // for the real decode.
            if (is != null) {
                is.close();
            }

            int sampleSize = 1;
            // Uses integer division against both limits. For example, 4000 x 3000 into 1024 x 1024
            // tries 1, 2 and 4 and stops at 1000 x 750. When the size couldn't be read, the
            // dimensions are -1, the loop doesn't run, and the second decode is tried at full
            // size.
            while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
                sampleSize *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            is = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            if (is != null) {
                is.close();
            }
            return bitmap;
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the image within maxWidth x maxHeight and turns it upright by the orientation the
     * media store records for it. Returns null when there is no orientation record or the image
     * can't be read; callers then fall back to decodeUri.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxWidth, int maxHeight) {
        int orientation = -1;
        try {
            // Queries only the ORIENTATION column; a result with anything other than exactly one
            // row leaves orientation at -1.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    orientation = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            orientation = -1;
        }
        if (orientation < 0) {
            return null;
        }

        // The size limits apply before rotation, so a 1000 x 750 result turned by 90 becomes 750 x
        // 1000.
        Bitmap bitmap = decodeUri(uri, context.getContentResolver(), maxWidth, maxHeight);
        if (bitmap != null && orientation > 0) {
            Matrix matrix = new Matrix();
            // The recorded value is in degrees; 0 skips the extra bitmap copy.
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to fit within width x height, keeping its aspect ratio. A null bitmap
     * gives null.
     */
    public static Bitmap imageScaleResize(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit. For example, 2000 x 1000 into 800 x 800 uses 0.4
        // and gives 800 x 400. A ratio above 1 enlarges smaller images.
        float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Each side is kept at least 1 pixel, which createScaledBitmap requires.
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * JPEG quality for an upload: the more pixels, the lower.
     */
    public static int getCompressQuality(Bitmap bitmap) {
        // long keeps the product from overflowing int. 3000 x 2000 is 6,000,000 and gives 60, and
        // 1280 x 960 is 1,228,800 and gives 75. Exactly 1000 x 1000 is not over the limit and
        // gives 90.
        long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (pixels > 4000000) {
            return 60;
        } else if (pixels > 1000000) {
            return 75;
        } else {
            return 90;
        }
    }
}
