/*
 * Posts requests to the shop's REST backend and hands the replies to the app's screens. Each
 * ServiceAdapter is an AsyncTask that sends its key/value pairs as one JSON body to one action,
 * with the user's session in the URL, and reports "SUCCESS" with the response or "ERROR" to a
 * Listener. The static methods sit on top: each maps a screen request to an action code, a reply
 * key and an item class, and request turns the reply into a Bundle message for the screen's
 * Handler. Work that needs several actions is chained through then, requestInTurn and recursive
 * loaders, each step sent from the previous reply's handler, so the steps always run in order. The
 * current user and shop from AppGlobal supply the session and the default shop_id.
 */
package com.cyvefen.android.adapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.CourierItem;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.CustomerPointLogItem;
import com.cyvefen.android.data.FlatRatePostageItem;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.NoteItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderStatusLogItem;
import com.cyvefen.android.data.PaymentItem;
import com.cyvefen.android.data.PaypalPaymentItem;
import com.cyvefen.android.data.ShopCustomerItem;
import com.cyvefen.android.data.ShopExchangeRateItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;
import com.cyvefen.android.data.SupportMessageItem;
import com.cyvefen.android.data.SupportThreadItem;
import com.cyvefen.android.data.TimeZoneItem;
import com.cyvefen.android.data.UserItem;
import com.cyvefen.android.data.VoucherItem;
import com.cyvefen.android.data.WeightPostageItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance performs one POST. The parameters are the body's key/value pairs and the result is
 * the parsed response, or null on any failure.
 */
public class ServiceAdapter extends AsyncTask<Pair<?, ?>, Void, JSONObject> {

    /**
     * Instance variables
     */

    private String userId;
    /**
     * userId and token stay null unless the instance was built with a session. The URL carries the
     * session query only when both are set.
     */
    private String token;
    /**
     * The action code, e.g. "order/get_outstanding_orders_2", which becomes the path of a .php
     * script under the REST endpoint.
     */
    private String path;
    private ServiceAdapter.Listener listener;

    /**
     * Listener interface
     */

    public interface Listener {
        void onComplete(String status, JSONObject returnData);
    }

    /**
     * Initialization
     */

    public ServiceAdapter(String actionCode, boolean withSession, Listener listener) {
        // The session is read from the current user when the instance is built, not when it runs.
        // With withSession the user must be set; the static request checks this before asking for
        // a session.
        this.path = actionCode;

        this.listener = listener;

        if (withSession) {
            this.userId = AppGlobal.getInstance().getUser().getUserId();
            this.token = AppGlobal.getInstance().getUser().getToken();
        }
    }

    /**
     * Overridden interface
     */

    @Override
    protected JSONObject doInBackground(Pair<?, ?>... inputData) {

        // Stays null unless a 200 reply is read and parsed, so every failure below ends up as
        // "ERROR" in onPostExecute.
        JSONObject returnJSONObject = null;
        HttpURLConnection connection = null;

        try {
            // Build full URL with request parameters
            String urlString = Endpoints.getRestfulAPIEndpoint() + "/" + this.path + ".php";
            // For example, action "note/get_notes" with a session gives
            // ".../note/get_notes.php?user_id=U&token=T"; without a session the query is left off.
            if (this.userId != null && this.token != null) {
                urlString = urlString + "?user_id=" + this.userId + "&token=" + this.token;
            }
            // The session token is masked in the log output
            if (AppGlobal.SHOW_LOG) {Log.d("requestURL", urlString.replace("&token=" + this.token, "&token=***"));}

            // Build the request body
            JSONObject bodyJSONObject = new JSONObject();
            // Each pair's first must be a String key and its second must be non-null, since
            // getClass on null throws and fails the whole request. An array must hold objects: it
            // becomes a JSON array, while a primitive array fails the Object[] cast.
            for (Pair<?, ?> object : inputData) {
                if (object.second.getClass().isArray()) {
                    JSONArray inputArray = new JSONArray();
                    for (Object item : (Object[])object.second) {
                        inputArray.put(item);
                    }

                    // JSONObject.put replaces an earlier value under the same key, so a later pair
                    // wins. The static request relies on this to let a given shop_id override the
                    // current shop's.
                    bodyJSONObject.put((String) object.first, inputArray);
                }
                else {
                    bodyJSONObject.put((String) object.first, object.second);
                }
            }

            // Prepare the connection
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            // Needed before the output stream can be used to send the POST body.
            connection.setDoOutput(true);

            // Set connection parameters
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Both limits are 60 seconds. A timeout throws, is caught, and the caller gets
            // "ERROR".
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            // Set the connection headers
            connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");

            // Open the connection
            connection.connect();

            // Set the body of the POST
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            if (AppGlobal.SHOW_LOG) {Log.d("requestBody", bodyJSONObject.toString());}

            // Write the body
            writer.write(bodyJSONObject.toString());
            // Closing the writer sends the whole body before the response code is read.
            writer.close();

            // Wait for response
            JSONObject responseJSONObject = null;
            // Only status 200 is read; any other code leaves the response null.
            if (connection.getResponseCode() == 200) {
                StringBuilder result = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

                String line;
                // Lines are joined without separators, which does not change the parsed JSON.
                while((line = reader.readLine()) != null) {
                    result.append(line);
                }

                reader.close();

                if (AppGlobal.SHOW_LOG) {Log.d("response", result.toString());}

                // A body that is not a JSON object throws here, and the request ends as "ERROR".
                responseJSONObject = new JSONObject(result.toString());
            }

            if (connection != null) {
                connection.disconnect();
            }

            // Reached only when nothing above threw, so the caught branch keeps the null set at
            // the start.
            returnJSONObject = responseJSONObject;
        }
        catch(Exception exception) {
        }

        return returnJSONObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        // Runs on the main thread after doInBackground. It calls the listener once: with "SUCCESS"
        // and the whole response, or with "ERROR" and null.
        if (result != null && isValidResponseObject(result)) {
            this.listener.onComplete("SUCCESS", result);
        }
        else {
            this.listener.onComplete("ERROR", null);
        }
    }

    /**
     * Private Methods
     */

    private boolean isValidResponseObject(JSONObject result) {

        // A reply is valid only if "state" is exactly "success" and "return_data" is present. A
        // missing state throws in getString and so also counts as invalid.
        boolean returnResult = false;

        try {
            String status = result.getString("state");
            if (status != null && status.equals("success") && result.has("return_data")) {
                returnResult = true;
            }
        }
        catch(Exception exception) {
        }

        return returnResult;
    }

    /**
     * The static API of the oldest version's screens (package activities). Each method answers
     * through the given Handler with a Message whose Bundle holds "func" (the method's RPC code) and
     * "retData" (a data item, a list of them, or the reply's text, e.g. "SUCCESS"). A failed request
     * answers with func RPC_SERVICE_ERROR, and with "statusError" when the backend answered a code
     * where the screen expects data. Each method does its work through the action code of the
     * current version's screen that does the same work.
     */

    public static final String RPC_SERVICE_ERROR = "RPC_SERVICE_ERROR";
    /**
     * Each static method tags its reply with its own code under "func". A failed request replaces
     * the tag with RPC_SERVICE_ERROR, so a screen switches on func to tell its replies from
     * failures.
     */
    public static final String RPC_USER_LOGIN = "RPC_USER_LOGIN";
    public static final String RPC_GET_USER_INFO_BY_USER_ID = "RPC_GET_USER_INFO_BY_USER_ID";
    public static final String RPC_GET_DEFAULT_SHOP_INFO_BY_USER_ID = "RPC_GET_DEFAULT_SHOP_INFO_BY_USER_ID";
    public static final String RPC_GET_SHOP_SUBSCRIPTION = "RPC_GET_SHOP_SUBSCRIPTION";
    public static final String RPC_CURRENCY_LIST = "RPC_CURRENCY_LIST";
    public static final String RPC_TIME_ZONE_LIST = "RPC_TIME_ZONE_LIST";
    public static final String RPC_GET_PAYPAL_SUPPORT_CURRENCY_LIST = "RPC_GET_PAYPAL_SUPPORT_CURRENCY_LIST";
    public static final String RPC_UPDATE_USER_INFO = "RPC_UPDATE_USER_INFO";
    public static final String RPC_UPDATE_USER_EMAIL = "RPC_UPDATE_USER_EMAIL";
    public static final String RPC_UPDATE_USER_MOBILE = "RPC_UPDATE_USER_MOBILE";
    public static final String RPC_SEND_EMAIL_VERIFICATION_CODE = "RPC_SEND_EMAIL_VERIFICATION_CODE";
    public static final String RPC_SEND_MOBILE_VERIFICATION_CODE = "RPC_SEND_MOBILE_VERIFICATION_CODE";
    public static final String RPC_UPDATE_SHOP_INFO = "RPC_UPDATE_SHOP_INFO";
    public static final String RPC_UPDATE_SHOP_BANK_ACCOUNT = "RPC_UPDATE_SHOP_BANK_ACCOUNT";
    public static final String RPC_UPDATE_SHOP_PAYPAL_ACCOUNT = "RPC_UPDATE_SHOP_PAYPAL_ACCOUNT";
    public static final String RPC_UPDATE_SHOP_CLOSED_AND_NOTES = "RPC_UPDATE_SHOP_CLOSED_AND_NOTES";
    public static final String RPC_UPDATE_SHOP_DEFAULT_SHOP = "RPC_UPDATE_SHOP_DEFAULT_SHOP";
    public static final String RPC_UPDATE_SHOP_STOCK_MODE = "RPC_UPDATE_SHOP_STOCK_MODE";
    public static final String RPC_UPDATE_SHOP_SALE_CURRENCY = "RPC_UPDATE_SHOP_SALE_CURRENCY";
    public static final String RPC_UPDATE_SHOP_EXCHANGE_CURRENCY = "RPC_UPDATE_SHOP_EXCHANGE_CURRENCY";
    public static final String RPC_UPDATE_SHOP_ENABLE_GUEST_CHECKOUT = "RPC_UPDATE_SHOP_ENABLE_GUEST_CHECKOUT";
    public static final String RPC_UPDATE_SHOP_POSTAGE_SETTINGS = "RPC_UPDATE_SHOP_POSTAGE_SETTINGS";
    public static final String RPC_GET_SHOP_POSTAGE_SETTINGS = "RPC_GET_SHOP_POSTAGE_SETTINGS";
    public static final String RPC_UPDATE_SHOP_WX_PAYMENT_QRCODE = "RPC_UPDATE_SHOP_WX_PAYMENT_QRCODE";
    public static final String RPC_UPDATE_SHOP_WX_PAYMENT_AUTO_EXCHANGE = "RPC_UPDATE_SHOP_WX_PAYMENT_AUTO_EXCHANGE";
    public static final String RPC_DELETE_SHOP = "RPC_DELETE_SHOP";
    public static final String RPC_GET_SHOP_EXCHANGE_RATE_LIST = "RPC_GET_SHOP_EXCHANGE_RATE_LIST";
    public static final String RPC_CREATE_SHOP_EXCHANGE_RATE = "RPC_CREATE_SHOP_EXCHANGE_RATE";
    public static final String RPC_UPDATE_SHOP_EXCHANGE_RATE = "RPC_UPDATE_SHOP_EXCHANGE_RATE";
    public static final String RPC_DELETE_SHOP_EXCHANGE_RATE = "RPC_DELETE_SHOP_EXCHANGE_RATE";
    public static final String RPC_GET_CURRENCIES_EXCHANGE_RATE = "RPC_GET_CURRENCIES_EXCHANGE_RATE";
    public static final String RPC_GET_SHOP_CURRENCIES_EXCHANGE_RATE = "RPC_GET_SHOP_CURRENCIES_EXCHANGE_RATE";
    public static final String RPC_GET_CATEGORY_LIST = "RPC_GET_CATEGORY_LIST";
    public static final String RPC_DELETE_CATEGORY = "RPC_DELETE_CATEGORY";
    public static final String RPC_SEARCH_ITEMS = "RPC_SEARCH_ITEMS";
    public static final String RPC_SEARCH_ITEM_COUNT = "RPC_SEARCH_ITEM_COUNT";
    public static final String RPC_DELETE_ITEM = "RPC_DELETE_ITEM";
    public static final String RPC_UPDATE_ITEM_DESCRIPTION = "RPC_UPDATE_ITEM_DESCRIPTION";
    public static final String RPC_GET_COURIER_LIST = "RPC_GET_COURIER_LIST";
    public static final String RPC_DELETE_COURIER = "RPC_DELETE_COURIER";
    public static final String RPC_GET_NOTE_LIST = "RPC_GET_NOTE_LIST";
    public static final String RPC_DELETE_NOTE = "RPC_DELETE_NOTE";
    public static final String RPC_GET_THREAD_LIST = "RPC_GET_THREAD_LIST";
    public static final String RPC_GET_THREAD_MESSAGE_LIST = "RPC_GET_THREAD_MESSAGE_LIST";
    public static final String RPC_CREATE_SUPPORT_THREAD = "RPC_CREATE_SUPPORT_THREAD";
    public static final String RPC_REPLY_SUPPORT_THREAD = "RPC_REPLY_SUPPORT_THREAD";
    public static final String RPC_DELETE_SUPPORT_THREAD = "RPC_DELETE_SUPPORT_THREAD";
    public static final String RPC_GET_SHOP_CUSTOMER_COUNT = "RPC_GET_SHOP_CUSTOMER_COUNT";
    public static final String RPC_GET_SHOP_CUSTOMER_LIST = "RPC_GET_SHOP_CUSTOMER_LIST";
    public static final String RPC_UPDATE_SHOP_CUSTOMER_INFO = "RPC_UPDATE_SHOP_CUSTOMER_INFO";
    public static final String RPC_CHANGE_SHOP_CUSTOMER_POINTS = "RPC_CHANGE_SHOP_CUSTOMER_POINTS";
    public static final String RPC_GET_CUSTOMER_POINT_LOG_COUNT = "RPC_GET_CUSTOMER_POINT_LOG_COUNT";
    public static final String RPC_GET_CUSTOMER_POINT_LOG_LIST = "RPC_GET_CUSTOMER_POINT_LOG_LIST";
    public static final String RPC_CREATE_SHOP_CUSTOMER_VOUCHER = "RPC_CREATE_SHOP_CUSTOMER_VOUCHER";
    public static final String RPC_GET_VOUCHER_COUNT = "RPC_GET_VOUCHER_COUNT";
    public static final String RPC_GET_VOUCHER_LIST = "RPC_GET_VOUCHER_LIST";
    public static final String RPC_UPDATE_VOUCHER = "RPC_UPDATE_VOUCHER";
    public static final String RPC_DELETE_VOUCHER = "RPC_DELETE_VOUCHER";
    public static final String RPC_GET_USER_OUTSTANDING_ORDERS = "RPC_GET_USER_OUTSTANDING_ORDERS";
    public static final String RPC_SEARCH_USER_OUTSTANDING_ORDERS = "RPC_SEARCH_USER_OUTSTANDING_ORDERS";
    public static final String RPC_GET_USER_HISTORY_ORDER_COUNT = "RPC_GET_USER_HISTORY_ORDER_COUNT";
    public static final String RPC_GET_USER_HISTORY_ORDERS = "RPC_GET_USER_HISTORY_ORDERS";
    public static final String RPC_SEARCH_USER_HISTORY_ORDER_COUNT = "RPC_SEARCH_USER_HISTORY_ORDER_COUNT";
    public static final String RPC_SEARCH_USER_HISTORY_ORDERS = "RPC_SEARCH_USER_HISTORY_ORDERS";
    public static final String RPC_GET_USER_ORDER_INFO_BY_ID = "RPC_GET_USER_ORDER_INFO_BY_ID";
    public static final String RPC_GET_ORDER_STATUS_LOG = "RPC_GET_ORDER_STATUS_LOG";
    public static final String RPC_GET_ACTIVE_PAYMENT_BY_ORDER_ID = "RPC_GET_ACTIVE_PAYMENT_BY_ORDER_ID";
    public static final String RPC_GET_PAYPAL_PAYMENT_BY_PAYMENT_ID = "RPC_GET_PAYPAL_PAYMENT_BY_PAYMENT_ID";
    public static final String RPC_UPDATE_ORDER_ADDRESS = "RPC_UPDATE_ORDER_ADDRESS";
    public static final String RPC_UPDATE_ORDER_PHONE = "RPC_UPDATE_ORDER_PHONE";
    public static final String RPC_UPDATE_ORDER_CUSTOMER_NAME = "RPC_UPDATE_ORDER_CUSTOMER_NAME";
    public static final String RPC_UPDATE_ORDER_ORDER_COMMENT = "RPC_UPDATE_ORDER_ORDER_COMMENT";
    public static final String RPC_UPDATE_ORDER_SELLER_COMMENT = "RPC_UPDATE_ORDER_SELLER_COMMENT";
    public static final String RPC_UPDATE_ORDER_DISCOUNT = "RPC_UPDATE_ORDER_DISCOUNT";
    public static final String RPC_UPDATE_ORDER_POSTAGE = "RPC_UPDATE_ORDER_POSTAGE";
    public static final String RPC_UPDATE_ORDER_ADDITIONAL_CHARGE = "RPC_UPDATE_ORDER_ADDITIONAL_CHARGE";
    public static final String RPC_UPDATE_ORDER_SHIPPING_INFO = "RPC_UPDATE_ORDER_SHIPPING_INFO";
    public static final String RPC_UPDATE_ORDER_CUSTOM_FIELD = "RPC_UPDATE_ORDER_CUSTOM_FIELD";
    public static final String RPC_GET_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_LIST = "RPC_GET_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_LIST";
    public static final String RPC_CREATE_ORDER_CUSTOM_FIELD_TEMPLATE = "RPC_CREATE_ORDER_CUSTOM_FIELD_TEMPLATE";
    public static final String RPC_UPDATE_ORDER_CUSTOM_FIELD_TEMPLATE = "RPC_UPDATE_ORDER_CUSTOM_FIELD_TEMPLATE";
    public static final String RPC_DELETE_ORDER_CUSTOM_FIELD_TEMPLATE = "RPC_DELETE_ORDER_CUSTOM_FIELD_TEMPLATE";
    public static final String RPC_CREATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION = "RPC_CREATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION";
    public static final String RPC_UPDATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION = "RPC_UPDATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION";
    public static final String RPC_DELETE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION = "RPC_DELETE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION";

    // The whole list of a screen that shows everything at once, asked of a paged action.
    private static final int ALL = 1000;

    // Account, shop and user

    public static void userLogin(String username, String password, Handler handler) {
        // With no key and UserItem as item class, return_data itself becomes the UserItem. request
        // also reads its login_state into loginSuccess and loginMessage, and main/login is sent
        // without a session.
        request(RPC_USER_LOGIN, "main/login", null, UserItem.class, handler, "username", username, "password", password);
    }

    public static void getUserInfoByUserID(Handler handler) {
        // The user and the shop come from the same action under the keys "user" and "shop". Each
        // of the two methods makes its own request.
        request(RPC_GET_USER_INFO_BY_USER_ID, "main/load_init_data_3", "user", UserItem.class, handler);
    }

    public static void getDefaultShopInfoByUserId(Handler handler) {
        request(RPC_GET_DEFAULT_SHOP_INFO_BY_USER_ID, "main/load_init_data_3", "shop", ShopItem.class, handler);
    }

    public static void getShopSubscription(String shopId, Handler handler) {
        // A user without a shop yet (shop id "-1") has no subscription to load.
        if (shopId.equals("-1")) {
            answerWithoutRequest(RPC_GET_SHOP_SUBSCRIPTION, new ShopSubscriptionItem(), handler);
            return;
        }
        // The loaded subscription is built from return_data itself, since no key is given.
        request(RPC_GET_SHOP_SUBSCRIPTION, "shop_subscription/load", null, ShopSubscriptionItem.class, handler, "shop_id", shopId);
    }

    public static void getCurrencyList(Handler handler) {
        // register/load is one of the two actions request sends without a session, even when a
        // user is signed in.
        request(RPC_CURRENCY_LIST, "register/load", "currencies", CurrencyItem.class, handler);
    }

    public static void getTimeZoneList(Handler handler) {
        request(RPC_TIME_ZONE_LIST, "user/load", "timezones", TimeZoneItem.class, handler);
    }

    public static void getPaypalSupportCurrencyList(Handler handler) {
        // The list is a shop's payment setting: none before the user has a shop (shop id "-1").
        if ("-1".equals(AppGlobal.getInstance().getShop().getShopId())) {
            answerWithoutRequest(RPC_GET_PAYPAL_SUPPORT_CURRENCY_LIST, new ArrayList<String>(), handler);
            return;
        }
        // With no item class, the array under paypal_support_currencies becomes a list of strings
        // through readData.
        request(RPC_GET_PAYPAL_SUPPORT_CURRENCY_LIST, "payment_setting/load", "paypal_support_currencies", null, handler);
    }

    public static void updateUserInfo(String timezone, Handler handler) {
        request(RPC_UPDATE_USER_INFO, "user/update_timezone", null, null, handler, "timezone", timezone);
    }

    public static void updateUserEmail(String email, String code, Handler handler) {
        // The action's "EXIST" reply is passed on as "EMAIL_EXISTS", the text this method's caller
        // checks for.
        request(RPC_UPDATE_USER_EMAIL, "edit_user_email/update_email", null, null, renaming(handler, "EXIST", "EMAIL_EXISTS"), "email", email, "code", code);
    }

    public static void updateUserMobile(String mobile, String code, Handler handler) {
        // The country code comes from the signed-in user, not from a parameter; verification code
        // and number go with it.
        request(RPC_UPDATE_USER_MOBILE, "edit_user_phone/update_phone_2", null, null, handler, "country_code", AppGlobal.getInstance().getUser().getCountryCode(), "phone", mobile, "code", code);
    }

    public static void sendEmailVerificationCode(String email, Handler handler) {
        request(RPC_SEND_EMAIL_VERIFICATION_CODE, "edit_user_email/send_verification_code", null, null, handler, "email", email);
    }

    public static void sendMobileVerificationCode(String mobile, Handler handler) {
        request(RPC_SEND_MOBILE_VERIFICATION_CODE, "edit_user_phone/send_verification_code_2", null, null, handler, "country_code", AppGlobal.getInstance().getUser().getCountryCode(), "phone", mobile);
    }

    /**
     * The whole-shop edit: each field that differs from the loaded shop is saved in turn through the
     * action that saves it alone (the code first, as a taken code stops the rest), and the handler
     * is answered once. The layout and the exchange currency have no action of the current version,
     * and its language action is the site subscription's (this screen offers the language to every
     * shop); they go to the older version's shop/update_shop_layout, shop/update_exchange_currency
     * and shop/update_shop_language.
     */
    public static void updateShopInfo(String shopId, String shopCode, String shopName, String shopDescription, String contactDetails, String saleCurrency, String exchangeCurrency, String bankAccount, String shopLayout, String shopLanguage, String stockMode, String defaultShop, String updateItemPrice, String oldSaleCurrency, Handler handler) {
        // Each field is compared with the shop info held in AppGlobal, and only changed fields add
        // a step. For example, a new name and a new stock mode give two requests, and no change at
        // all answers "SUCCESS" without any request.
        ShopItem shop = AppGlobal.getInstance().getShopInfo();
        ArrayList<Object[]> steps = new ArrayList<>();
        if (!shopCode.equals(shop.getShopCode())) {
            steps.add(new Object[] {"edit_shop_code/update_code", "shop_id", shopId, "code", shopCode});
        }
        if (!shopName.equals(shop.getShopName())) {
            steps.add(new Object[] {"edit_shop_name/update_name", "shop_id", shopId, "name", shopName});
        }
        if (!shopDescription.equals(shop.getShopDescription())) {
            steps.add(new Object[] {"edit_shop_description/update_shop_description", "shop_id", shopId, "shop_description", shopDescription});
        }
        if (!contactDetails.equals(shop.getContactDetails())) {
            steps.add(new Object[] {"edit_shop_contact_details/update_contact_details", "shop_id", shopId, "contact_details", contactDetails});
        }
        if (!bankAccount.equals(shop.getBankAccount())) {
            steps.add(new Object[] {"edit_other_payment_account/update_other_account", "shop_id", shopId, "other_account", bankAccount});
        }
        // The sale currency is compared with the oldSaleCurrency argument rather than the loaded
        // shop, and updateItemPrice goes along with the change.
        if (!saleCurrency.equals(oldSaleCurrency)) {
            steps.add(new Object[] {"shop/update_sale_currency", "shop_id", shopId, "sale_currency", saleCurrency, "update_item_price", updateItemPrice});
        }
        if (!exchangeCurrency.equals(shop.getExchangeCurrency())) {
            steps.add(new Object[] {"shop/update_exchange_currency", "shop_id", shopId, "exchange_currency", exchangeCurrency});
        }
        if (!shopLayout.equals(shop.getShopLayout())) {
            steps.add(new Object[] {"shop/update_shop_layout", "shop_id", shopId, "layout", shopLayout});
        }
        if (!shopLanguage.equals(shop.getShopLanguage())) {
            steps.add(new Object[] {"shop/update_shop_language", "shop_id", shopId, "language", shopLanguage});
        }
        if (!stockMode.equals(shop.getStockMode())) {
            steps.add(new Object[] {"shop/update_stock_mode", "shop_id", shopId, "stock_mode", stockMode});
        }
        // A step is added only to make this shop the default: "1" when the shop is not already
        // default. "0" never adds a step.
        if (defaultShop.equals("1") && !defaultShop.equals(shop.getDefaultShop())) {
            steps.add(new Object[] {"shop/update_default_shop", "shop_id", shopId});
        }
        // Steps stop at the first reply that is not "SUCCESS", so a taken code, answered as
        // "SHOP_CODE_EXISTS" and passed on as "EXISTS", saves nothing else.
        requestInTurn(RPC_UPDATE_SHOP_INFO, steps, renaming(handler, "SHOP_CODE_EXISTS", "EXISTS"));
    }

    public static void updateShopBankAccount(String shopId, String bankAccount, Handler handler) {
        request(RPC_UPDATE_SHOP_BANK_ACCOUNT, "edit_other_payment_account/update_other_account", null, null, handler, "shop_id", shopId, "other_account", bankAccount);
    }

    public static void updateShopPaypalAccount(String shopId, String paypalAccount, Handler handler) {
        request(RPC_UPDATE_SHOP_PAYPAL_ACCOUNT, "edit_paypal_account/update_paypal_account", null, null, handler, "shop_id", shopId, "paypal_account", paypalAccount);
    }

    public static void updateShopClosedAndNotes(String shopId, String closed, String closeNotes, Handler handler) {
        request(RPC_UPDATE_SHOP_CLOSED_AND_NOTES, "edit_shop_temporary_close/update_closed", null, null, handler, "shop_id", shopId, "closed", closed, "close_notes", closeNotes);
    }

    public static void updateShopDefaultShop(String shopId, String defaultShop, Handler handler) {
        request(RPC_UPDATE_SHOP_DEFAULT_SHOP, "shop/update_default_shop", null, null, handler, "shop_id", shopId, "default_shop", defaultShop);
    }

    public static void updateShopStockMode(String shopId, String stockMode, Handler handler) {
        request(RPC_UPDATE_SHOP_STOCK_MODE, "shop/update_stock_mode", null, null, handler, "shop_id", shopId, "stock_mode", stockMode);
    }

    public static void updateShopSaleCurrency(String shopId, String saleCurrency, String updateItemPrice, String oldSaleCurrency, Handler handler) {
        request(RPC_UPDATE_SHOP_SALE_CURRENCY, "shop/update_sale_currency", null, null, handler, "shop_id", shopId, "sale_currency", saleCurrency, "update_item_price", updateItemPrice);
    }

    public static void updateShopExchangeCurrency(String shopId, String exchangeCurrency, Handler handler) {
        request(RPC_UPDATE_SHOP_EXCHANGE_CURRENCY, "shop/update_exchange_currency", null, null, handler, "shop_id", shopId, "exchange_currency", exchangeCurrency);
    }

    public static void updateShopEnableGuestCheckout(String shopId, String enableGuestCheckout, Handler handler) {
        request(RPC_UPDATE_SHOP_ENABLE_GUEST_CHECKOUT, "shop/update_guest_checkout", null, null, handler, "shop_id", shopId, "enable_guest_checkout", enableGuestCheckout);
    }

    /**
     * The current version keeps the rates as the shop's default (region "0") postages: the flat rate
     * as its flat-rate postage, the rate per kg as its weight postage of 1 kg and each further 1 kg
     * at that rate. Both are loaded (a default is created where the shop has none, else updated, as
     * the current screens do), then the method and the two rates are stored in turn.
     */
    public static void updateShopPostageSettings(final String shopId, final String postageRule, final String flatRate, final String ratePerKG, final Handler handler) {
        // Three stages chained through then: load the flat-rate postages, then the weight
        // postages, then build and send the saves. A failed load answers the handler with
        // RPC_SERVICE_ERROR and nothing is saved.
        request(RPC_UPDATE_SHOP_POSTAGE_SETTINGS, "edit_flat_rate_postage/load", "flat_rate_postages", FlatRatePostageItem.class, then(handler, flats ->
                request(RPC_UPDATE_SHOP_POSTAGE_SETTINGS, "edit_weight_postage/load", "weight_postages", WeightPostageItem.class, then(handler, weights -> {
                    String flatRatePostageId = defaultFlatRatePostage(flats).getFlatRatePostageId();
                    String weightPostageId = defaultWeightPostage(weights).getWeightPostageId();
                    // Both rate texts are parsed as localized numbers with 2 decimals before being
                    // sent as numbers.
                    double postage = AppGlobal.getDoubleFromLocalizedString(flatRate, 2);
                    double postagePerKG = AppGlobal.getDoubleFromLocalizedString(ratePerKG, 2);
                    ArrayList<Object[]> steps = new ArrayList<>();
                    // Maps the rule names used here to the backend's method codes: FLAT_RATE to
                    // FLAT, RATE_PER_KG to WEIGHT, ITEM_POSTAGE to ITEM; any other rule disables
                    // postage.
                    steps.add(new Object[] {"postage_calculate/update_postage_calculation_method", "shop_id", shopId, "postage_calculation_method", postageRule.equals("FLAT_RATE") ? "FLAT" : postageRule.equals("RATE_PER_KG") ? "WEIGHT" : postageRule.equals("ITEM_POSTAGE") ? "ITEM" : "DISABLED"});
                    if (flatRatePostageId.equals("0")) {
                        steps.add(new Object[] {"edit_flat_rate_postage/create_default_postage", "shop_id", shopId, "postage", postage});
                    }
                    else {
                        steps.add(new Object[] {"edit_flat_rate_postage/update_postage", "shop_id", shopId, "flat_rate_postage_id", flatRatePostageId, "postage", postage});
                    }
                    if (weightPostageId.equals("0")) {
                        // A rate of 12.5 per kg becomes a weight postage of 12.5 for the first 1
                        // kg and 12.5 more for each further 1 kg, which the postage template cell
                        // shows as 1 Kg for 12.50 plus 12.50 per extra Kg.
                        steps.add(new Object[] {"edit_weight_postage/create_default_postage", "shop_id", shopId, "base", 1.0, "base_postage", postagePerKG, "additional", 1.0, "additional_postage", postagePerKG});
                    }
                    else {
                        steps.add(new Object[] {"edit_weight_postage/update_postage", "shop_id", shopId, "weight_postage_id", weightPostageId, "base", 1.0, "base_postage", postagePerKG, "additional", 1.0, "additional_postage", postagePerKG});
                    }
                    // The steps run in order: method, then flat rate, then weight. The first reply
                    // that is not "SUCCESS" is answered and the later steps are not sent.
                    requestInTurn(RPC_UPDATE_SHOP_POSTAGE_SETTINGS, steps, handler);
                }), "shop_id", shopId)), "shop_id", shopId);
    }

    /**
     * Reads the shop's postage rule and rates back into the shop info, through what the current
     * version's postage screens read, and answers with the shop info.
     */
    public static void getShopPostageSettings(final String shopId, final Handler handler) {
        // Three loads chained through then: calculation method, flat-rate postages, weight
        // postages. Any failed load answers the handler with RPC_SERVICE_ERROR. The method comes
        // back as text because no item class is given.
        request(RPC_GET_SHOP_POSTAGE_SETTINGS, "postage_setting/load", "postage_calculation_method", null, then(handler, method ->
                request(RPC_GET_SHOP_POSTAGE_SETTINGS, "edit_flat_rate_postage/load", "flat_rate_postages", FlatRatePostageItem.class, then(handler, flats ->
                        request(RPC_GET_SHOP_POSTAGE_SETTINGS, "edit_weight_postage/load", "weight_postages", WeightPostageItem.class, then(handler, weights -> {
                            String calculationMethod = method.getString("retData");
                            WeightPostageItem weightPostage = defaultWeightPostage(weights);
                            ShopItem shop = AppGlobal.getInstance().getShopInfo();
                            // The reverse of the mapping in updateShopPostageSettings: FLAT,
                            // WEIGHT and ITEM map back to the rule names, anything else to
                            // DISABLED.
                            shop.setPostageRule(calculationMethod.equals("FLAT") ? "FLAT_RATE" : calculationMethod.equals("WEIGHT") ? "RATE_PER_KG" : calculationMethod.equals("ITEM") ? "ITEM_POSTAGE" : "DISABLED");
                            shop.setPostageFlatRate(AppGlobal.getLocalizedStringFromDouble(defaultFlatRatePostage(flats).getPostage(), 2));
                            // The per-kg rate is the default weight postage's base postage divided
                            // by its base weight. For example, 20 for the first 2 kg gives 10,
                            // shown to 2 decimals.
                            shop.setPostagePerKGRate(AppGlobal.getLocalizedStringFromDouble(weightPostage.getBasePostage() / weightPostage.getBase(), 2));
                            // The weights reply is reused as the answer: its func is already
                            // RPC_GET_SHOP_POSTAGE_SETTINGS, and its retData is replaced by the
                            // updated shop info.
                            weights.putSerializable("retData", shop);
                            answer(handler, weights);
                        }), "shop_id", shopId)), "shop_id", shopId)), "shop_id", shopId);
    }

    // The shop's default (region "0") postage among the loaded ones, or a new one (id "0").
    @SuppressWarnings("unchecked")
    private static FlatRatePostageItem defaultFlatRatePostage(Bundle loaded) {
        // The loop does not stop, so the last postage of region "0" wins. retData must be the
        // loaded list, which then guarantees by passing on only successful replies.
        FlatRatePostageItem postage = new FlatRatePostageItem();
        for (FlatRatePostageItem item : (ArrayList<FlatRatePostageItem>) loaded.getSerializable("retData")) {
            if (item.getDeliveryRegionId().equals("0")) {
                postage = item;
            }
        }
        return postage;
    }

    @SuppressWarnings("unchecked")
    private static WeightPostageItem defaultWeightPostage(Bundle loaded) {
        WeightPostageItem postage = new WeightPostageItem();
        for (WeightPostageItem item : (ArrayList<WeightPostageItem>) loaded.getSerializable("retData")) {
            if (item.getDeliveryRegionId().equals("0")) {
                postage = item;
            }
        }
        return postage;
    }

    public static void updateShopWXPaymentQRCode(String shopId, String qrCodeImage, Handler handler) {
        request(RPC_UPDATE_SHOP_WX_PAYMENT_QRCODE, "wechat_payment_qr_code/update_qr_code", null, null, handler, "shop_id", shopId, "qrcode_image", qrCodeImage);
    }

    public static void updateShopWXPaymentAutoExchange(String shopId, String autoExchange, Handler handler) {
        request(RPC_UPDATE_SHOP_WX_PAYMENT_AUTO_EXCHANGE, "wechat_payment_qr_code/update_auto_exchange", null, null, handler, "shop_id", shopId, "auto_exchange", autoExchange);
    }

    public static void deleteShop(String password, String shopId, Handler handler) {
        request(RPC_DELETE_SHOP, "change_shop/delete_shop", null, null, handler, "shop_id", shopId, "password", password);
    }

    // Exchange rates

    public static void getShopExchangeRateList(String shopId, Handler handler) {
        // No key is given, so return_data itself must be the array of rates, each built as a
        // ShopExchangeRateItem.
        request(RPC_GET_SHOP_EXCHANGE_RATE_LIST, "exchange_rate/get_rates", null, ShopExchangeRateItem.class, handler, "shop_id", shopId);
    }

    public static void createShopExchangeRate(String shopId, String fromCurrency, String toCurrency, String rate, Handler handler) {
        // With a key but no item class, the new rate's id comes back as text under
        // shop_exchange_rate_id.
        request(RPC_CREATE_SHOP_EXCHANGE_RATE, "create_exchange_rate/create_exchange_rate", "shop_exchange_rate_id", null, handler, "shop_id", shopId, "from_currency", fromCurrency, "to_currency", toCurrency, "rate", rate);
    }

    public static void updateShopExchangeRate(String shopId, String shopExchangeRateId, String rate, Handler handler) {
        request(RPC_UPDATE_SHOP_EXCHANGE_RATE, "edit_exchange_rate/update_exchange_rate", null, null, handler, "shop_id", shopId, "shop_exchange_rate_id", shopExchangeRateId, "rate", rate);
    }

    public static void deleteShopExchangeRate(String shopId, String shopExchangeRateId, Handler handler) {
        request(RPC_DELETE_SHOP_EXCHANGE_RATE, "edit_exchange_rate/delete_exchange_rate", null, null, handler, "shop_id", shopId, "shop_exchange_rate_id", shopExchangeRateId);
    }

    public static void getCurrenciesExchangeRate(String fromCurrency, String toCurrency, Handler handler) {
        // With neither key nor item class, return_data reaches the screen as text: a number as its
        // digits, an object as "SUCCESS".
        request(RPC_GET_CURRENCIES_EXCHANGE_RATE, "create_exchange_rate/get_live_exchange_rate", null, null, handler, "from_currency", fromCurrency, "to_currency", toCurrency);
    }

    public static void getShopCurrenciesExchangeRate(String shopId, String fromCurrency, String toCurrency, Handler handler) {
        request(RPC_GET_SHOP_CURRENCIES_EXCHANGE_RATE, "item_details_exchange_price/get_exchange_rate", null, null, handler, "shop_id", shopId, "from_currency", fromCurrency, "to_currency", toCurrency);
    }

    // Categories and items

    public static void getCategoryList(String shopId, boolean withAllItems, boolean withItemCount, Handler handler) {
        request(RPC_GET_CATEGORY_LIST, "category/get_categories", null, CategoryItem.class, handler, "shop_id", shopId);
    }

    public static void deleteCategory(String shopId, String categoryId, Handler handler) {
        request(RPC_DELETE_CATEGORY, "edit_category/delete_category", null, null, handler, "shop_id", shopId, "category_id", categoryId);
    }

    public static void searchItems(String shopId, String keywords, String categoryId, String itemState, int offset, int count, String orderBy, Handler handler) {
        // The items are paged by offset and count, and the list under "items" becomes ItemItem
        // objects.
        request(RPC_SEARCH_ITEMS, "search_item/search_items", "items", ItemItem.class, handler, "shop_id", shopId, "keywords", keywords, "category_id", categoryId, "item_state", itemState, "offset", offset, "count", count, "order_by", orderBy);
    }

    public static void searchItemCount(String shopId, String keywords, String categoryId, String itemState, Handler handler) {
        // Asks for a page of one item only to read item_count, which readData turns into text,
        // e.g. 37 becomes "37".
        request(RPC_SEARCH_ITEM_COUNT, "search_item/search_items", "item_count", null, handler, "shop_id", shopId, "keywords", keywords, "category_id", categoryId, "item_state", itemState, "offset", 0, "count", 1);
    }

    public static void deleteItem(String shopId, String itemId, Handler handler) {
        request(RPC_DELETE_ITEM, "item_details/delete_item", null, null, handler, "shop_id", shopId, "item_id", itemId);
    }

    /**
     * The old version kept one description text per item, the current one keeps sections: the item is
     * loaded as the current item list loads it, then its first text section takes the text or, where it
     * has none, a text section is added (whose reply, the new section's id, is answered as "SUCCESS").
     */
    public static void updateItemDescription(final String shopId, final String itemId, final String itemDescription, final Handler handler) {
        // A plain Handler rather than then, because its reply is also checked for its func and the
        // item list. The load asks for up to ALL items of the shop in one page.
        request(RPC_UPDATE_ITEM_DESCRIPTION, "item/get_items", "items", ItemItem.class, new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // Any reply not tagged with this method's func is a failure and goes to the screen
                // unchanged.
                if (!RPC_UPDATE_ITEM_DESCRIPTION.equals(reply.getData().getString("func"))) {
                    answer(handler, reply.getData());
                    return;
                }
                for (ItemItem item : (ArrayList<ItemItem>) reply.getData().getSerializable("retData")) {
                    for (ItemDescriptionItem section : item.getItemDescriptionItems()) {
                        // The first text section of the item with itemId is updated, and return
                        // ends both the search and the add below.
                        if (item.getItemId().equals(itemId) && "text".equals(section.getContentType())) {
                            request(RPC_UPDATE_ITEM_DESCRIPTION, "edit_item_description_text/update_text", null, null, handler, "shop_id", shopId, "item_id", itemId, "section_id", section.getSectionId(), "text_content", itemDescription);
                            return;
                        }
                    }
                }
                // Reached when no loaded item with itemId has a text section, so the text is added
                // as a new section instead.
                request(RPC_UPDATE_ITEM_DESCRIPTION, "add_item_description_text/add_text", null, null, new Handler(handler.getLooper()) {
                    @Override
                    public void handleMessage(Message added) {
                        String sectionId = added.getData().getString("retData");
                        // A reply with a section id is passed on as "SUCCESS". "ERROR" and "LIMIT"
                        // pass unchanged, and a failed request arrives with no retData and func
                        // set to RPC_SERVICE_ERROR.
                        if (sectionId != null && !sectionId.equals("ERROR") && !sectionId.equals("LIMIT")) {
                            added.getData().putString("retData", "SUCCESS");
                        }
                        answer(handler, added.getData());
                    }
                }, "shop_id", shopId, "item_id", itemId, "text_content", itemDescription);
            }
        }, "shop_id", shopId, "offset", 0, "count", ALL);
    }

    // Couriers and notes

    public static void getCourierList(Handler handler) {
        request(RPC_GET_COURIER_LIST, "courier/get_couriers", null, CourierItem.class, handler);
    }

    public static void deleteCourier(String courierId, Handler handler) {
        request(RPC_DELETE_COURIER, "edit_courier/delete_courier", null, null, handler, "courier_id", courierId);
    }

    public static void getNoteList(String timezone, Handler handler) {
        // All notes are asked for in one page of up to ALL.
        request(RPC_GET_NOTE_LIST, "note/get_notes", "notes", NoteItem.class, handler, "offset", 0, "count", ALL);
    }

    public static void deleteNote(String noteId, Handler handler) {
        request(RPC_DELETE_NOTE, "edit_note/delete_note", null, null, handler, "note_id", noteId);
    }

    // Support messages

    public static void getThreadList(String timezone, Handler handler) {
        request(RPC_GET_THREAD_LIST, "support/load_threads", "threads", SupportThreadItem.class, handler, "offset", 0, "count", ALL);
    }

    public static void getThreadMessageList(String supportThreadId, String timezone, Handler handler) {
        // return_data itself is the array of messages, each built as a SupportMessageItem.
        request(RPC_GET_THREAD_MESSAGE_LIST, "support_message/get_messages", null, SupportMessageItem.class, handler, "thread_id", supportThreadId);
    }

    public static void createSupportThread(String category, String messageContent, String timezone, Handler handler) {
        // The reply's return_data object becomes the new thread as a SupportThreadItem.
        request(RPC_CREATE_SUPPORT_THREAD, "send_support_message/send_message", null, SupportThreadItem.class, handler, "category", category, "message_content", messageContent);
    }

    public static void replySupportThread(String supportThreadId, String messageContent, String timezone, Handler handler) {
        request(RPC_REPLY_SUPPORT_THREAD, "reply_support_message/send_message", null, SupportMessageItem.class, handler, "thread_id", supportThreadId, "message_content", messageContent);
    }

    public static void deleteSupportThread(String supportThreadId, Handler handler) {
        request(RPC_DELETE_SUPPORT_THREAD, "support_message/delete_thread", null, null, handler, "thread_id", supportThreadId);
    }

    // Customers and vouchers

    public static void getShopCustomerCount(String shopId, Handler handler) {
        // An empty keyword matches every customer, and a page of one is enough to read
        // shop_customer_count as text.
        request(RPC_GET_SHOP_CUSTOMER_COUNT, "customer/search_customers", "shop_customer_count", null, handler, "shop_id", shopId, "keyword", "", "offset", 0, "count", 1);
    }

    public static void getShopCustomerList(String shopId, int offset, int count, Handler handler) {
        request(RPC_GET_SHOP_CUSTOMER_LIST, "customer/search_customers", "shop_customers", ShopCustomerItem.class, handler, "shop_id", shopId, "keyword", "", "offset", offset, "count", count);
    }

    public static void updateShopCustomerInfo(String shopId, String shopCustomerId, String customerName, String customerPhone, String customerNote, Handler handler) {
        request(RPC_UPDATE_SHOP_CUSTOMER_INFO, "edit_customer_name/update_customer", null, null, handler, "shop_id", shopId, "shop_customer_id", shopCustomerId, "customer_name", customerName, "customer_phone", customerPhone, "customer_note", customerNote);
    }

    public static void changeShopCustomerPoints(String shopId, String shopCustomerId, String pointValue, String logType, String orderId, String notes, Handler handler) {
        // The point value and notes are sent as given; the reply's return_data comes back as text.
        request(RPC_CHANGE_SHOP_CUSTOMER_POINTS, "change_customer_point/update_point", null, null, handler, "shop_id", shopId, "shop_customer_id", shopCustomerId, "value", pointValue, "notes", notes);
    }

    public static void getCustomerPointLogCount(String shopCustomerId, Handler handler) {
        request(RPC_GET_CUSTOMER_POINT_LOG_COUNT, "customer_point_details/get_point_log", "point_log_count", null, handler, "shop_customer_id", shopCustomerId, "offset", 0, "count", 1);
    }

    public static void getCustomerPointLogList(String shopCustomerId, String timezone, int offset, int count, Handler handler) {
        request(RPC_GET_CUSTOMER_POINT_LOG_LIST, "customer_point_details/get_point_log", "point_log", CustomerPointLogItem.class, handler, "shop_customer_id", shopCustomerId, "offset", offset, "count", count);
    }

    public static void createShopCustomerVoucher(String shopId, String voucherType, String voucherValue, String minimumPurchase, String stock, String currency, String expiredDate, String shopCustomerId, String customerId, String pointValue, Handler handler) {
        // The new voucher's id comes back as text under voucher_id.
        request(RPC_CREATE_SHOP_CUSTOMER_VOUCHER, "create_customer_voucher/create_voucher", "voucher_id", null, handler, "shop_id", shopId, "shop_customer_id", shopCustomerId, "point_value", pointValue, "voucher_type", voucherType, "voucher_value", voucherValue, "minimum_purchase", minimumPurchase, "stock", stock, "currency", currency, "expired_date", expiredDate);
    }

    public static void getVoucherCount(String shopId, Handler handler) {
        // A page of one is enough to read voucher_count as text.
        request(RPC_GET_VOUCHER_COUNT, "voucher/get_vouchers", "voucher_count", null, handler, "shop_id", shopId, "offset", 0, "count", 1);
    }

    public static void getVoucherList(String shopId, int offset, int count, Handler handler) {
        request(RPC_GET_VOUCHER_LIST, "voucher/get_vouchers", "vouchers", VoucherItem.class, handler, "shop_id", shopId, "offset", offset, "count", count);
    }

    // The whole voucher, as the oldest version saves it; the current version's screen saves only its stock and expiry date.
    public static void updateVoucher(String shopId, String voucherId, String voucherType, String voucherValue, String minimumPurchase, String stock, String currency, String expiredDate, Handler handler) {
        request(RPC_UPDATE_VOUCHER, "edit_voucher/update_voucher", null, null, handler, "shop_id", shopId, "voucher_id", voucherId, "voucher_type", voucherType, "voucher_value", voucherValue, "minimum_purchase", minimumPurchase, "currency", currency, "stock", stock, "expiry_date", expiredDate);
    }

    public static void deleteVoucher(String shopId, String voucherId, Handler handler) {
        request(RPC_DELETE_VOUCHER, "edit_voucher/delete_voucher", null, null, handler, "shop_id", shopId, "voucher_id", voucherId);
    }

    // Orders

    public static void getUserOutstandingOrders(String shopId, String timezone, Handler handler) {
        // All outstanding orders are asked for in one page of up to ALL.
        request(RPC_GET_USER_OUTSTANDING_ORDERS, "order/get_outstanding_orders_2", "outstanding_orders", OrderItem.class, handler, "shop_id", shopId, "offset", 0, "count", ALL);
    }

    /**
     * The current search covers orders of every status: the orders found are kept where the
     * outstanding orders (getUserOutstandingOrders) list them.
     */
    @SuppressWarnings("unchecked")
    public static void searchUserOutstandingOrders(final String shopId, final String keywords, String timezone, final Handler handler) {
        // Two loads chained through then: the outstanding orders, then the keyword search. Only
        // found orders whose id is among the outstanding ones are kept, in search order. For
        // example, outstanding A and B and found B and C give [B]. A failed load answers the
        // handler with RPC_SERVICE_ERROR.
        request(RPC_SEARCH_USER_OUTSTANDING_ORDERS, "order/get_outstanding_orders_2", "outstanding_orders", OrderItem.class, then(handler, outstanding ->
                request(RPC_SEARCH_USER_OUTSTANDING_ORDERS, "search_order/search_orders_2", "orders", OrderItem.class, then(handler, found -> {
                    ArrayList<String> outstandingIds = new ArrayList<>();
                    for (OrderItem order : (ArrayList<OrderItem>) outstanding.getSerializable("retData")) {
                        outstandingIds.add(order.getOrderId());
                    }
                    ArrayList<OrderItem> orders = new ArrayList<>();
                    for (OrderItem order : (ArrayList<OrderItem>) found.getSerializable("retData")) {
                        if (outstandingIds.contains(order.getOrderId())) {
                            orders.add(order);
                        }
                    }
                    // The search reply is reused as the answer, tagged with this method's func and
                    // carrying the filtered list.
                    found.putSerializable("retData", orders);
                    answer(handler, found);
                }), "shop_id", shopId, "keywords", keywords, "offset", 0, "count", ALL)), "shop_id", shopId, "offset", 0, "count", ALL);
    }

    public static void getUserHistoryOrderCount(String shopId, Handler handler) {
        // History counts come from the order search with empty keywords; a page of one is enough
        // to read order_count.
        request(RPC_GET_USER_HISTORY_ORDER_COUNT, "search_order/search_orders_2", "order_count", null, handler, "shop_id", shopId, "keywords", "", "offset", 0, "count", 1);
    }

    public static void getUserHistoryOrders(String shopId, String timezone, int offset, int count, Handler handler) {
        request(RPC_GET_USER_HISTORY_ORDERS, "search_order/search_orders_2", "orders", OrderItem.class, handler, "shop_id", shopId, "keywords", "", "offset", offset, "count", count);
    }

    public static void searchUserHistoryOrderCount(String shopId, String keywords, Handler handler) {
        request(RPC_SEARCH_USER_HISTORY_ORDER_COUNT, "search_order/search_orders_2", "order_count", null, handler, "shop_id", shopId, "keywords", keywords, "offset", 0, "count", 1);
    }

    public static void searchUserHistoryOrders(String shopId, String keywords, String timezone, int offset, int count, Handler handler) {
        request(RPC_SEARCH_USER_HISTORY_ORDERS, "search_order/search_orders_2", "orders", OrderItem.class, handler, "shop_id", shopId, "keywords", keywords, "offset", offset, "count", count);
    }

    public static void getUserOrderInfoById(String shopId, String orderId, String timezone, Handler handler) {
        // The order and its status log come from the same action under different keys, and each
        // method makes its own request.
        request(RPC_GET_USER_ORDER_INFO_BY_ID, "order_details/get_order_details_3", "order", OrderItem.class, handler, "shop_id", shopId, "order_id", orderId);
    }

    public static void getOrderStatusLog(String shopId, String orderId, String timezone, Handler handler) {
        request(RPC_GET_ORDER_STATUS_LOG, "order_details/get_order_details_3", "order_status_logs", OrderStatusLogItem.class, handler, "shop_id", shopId, "order_id", orderId);
    }

    public static void getActivePaymentByOrderId(String shopId, String orderId, String timezone, Handler handler) {
        // The active payment and the PayPal payment are read from the same reply under "payment"
        // and "paypal_payment".
        request(RPC_GET_ACTIVE_PAYMENT_BY_ORDER_ID, "order_details_payment/get_order_payment", "payment", PaymentItem.class, handler, "shop_id", shopId, "order_id", orderId);
    }

    public static void getPaypalPaymentByPaymentId(String shopId, String orderId, String timezone, String paymentId, Handler handler) {
        request(RPC_GET_PAYPAL_PAYMENT_BY_PAYMENT_ID, "order_details_payment/get_order_payment", "paypal_payment", PaypalPaymentItem.class, handler, "shop_id", shopId, "order_id", orderId);
    }

    public static void updateOrderAddress(String shopId, String orderId, String address, Handler handler) {
        request(RPC_UPDATE_ORDER_ADDRESS, "edit_order_details_address/update_address", null, null, handler, "shop_id", shopId, "order_id", orderId, "address", address);
    }

    public static void updateOrderPhone(String shopId, String orderId, String phone, Handler handler) {
        request(RPC_UPDATE_ORDER_PHONE, "edit_order_details_phone/update_phone", null, null, handler, "shop_id", shopId, "order_id", orderId, "phone", phone);
    }

    public static void updateOrderCustomerName(String shopId, String orderId, String customerName, Handler handler) {
        request(RPC_UPDATE_ORDER_CUSTOMER_NAME, "edit_order_details_customer_name/update_customer_name", null, null, handler, "shop_id", shopId, "order_id", orderId, "customer_name", customerName);
    }

    public static void updateOrderOrderComment(String shopId, String orderId, String comment, Handler handler) {
        request(RPC_UPDATE_ORDER_ORDER_COMMENT, "edit_order_details_customer_comment/update_customer_comment", null, null, handler, "shop_id", shopId, "order_id", orderId, "comment", comment);
    }

    public static void updateOrderSellerComment(String shopId, String orderId, String comment, Handler handler) {
        request(RPC_UPDATE_ORDER_SELLER_COMMENT, "edit_order_details_seller_comment/update_seller_comment", null, null, handler, "shop_id", shopId, "order_id", orderId, "comment", comment);
    }

    public static void updateOrderDiscount(String shopId, String orderId, String discount, Handler handler) {
        request(RPC_UPDATE_ORDER_DISCOUNT, "edit_order_details_discount/update_discount", null, null, handler, "shop_id", shopId, "order_id", orderId, "discount", discount);
    }

    public static void updateOrderPostage(String shopId, String orderId, String postage, Handler handler) {
        request(RPC_UPDATE_ORDER_POSTAGE, "edit_order_details_postage/update_postage", null, null, handler, "shop_id", shopId, "order_id", orderId, "postage", postage);
    }

    public static void updateOrderAdditionalCharge(String shopId, String orderId, String additionalCharge, Handler handler) {
        request(RPC_UPDATE_ORDER_ADDITIONAL_CHARGE, "edit_order_details_additional_charge/update_additional_charge", null, null, handler, "shop_id", shopId, "order_id", orderId, "additional_charge", additionalCharge);
    }

    public static void updateOrderShippingInfo(String shopId, String orderId, String courierName, String courierWebsite, String trackingId, Handler handler) {
        request(RPC_UPDATE_ORDER_SHIPPING_INFO, "edit_order_details_courier/update_courier", null, null, handler, "shop_id", shopId, "order_id", orderId, "courier_name", courierName, "courier_website", courierWebsite, "tracking_id", trackingId);
    }

    public static void updateOrderCustomField(String shopId, String orderId, String fieldId, String value, Handler handler) {
        request(RPC_UPDATE_ORDER_CUSTOM_FIELD, "edit_order_details_custom_field/update_custom_field", null, null, handler, "shop_id", shopId, "order_id", orderId, "field_id", fieldId, "value", value);
    }

    // Order custom field templates

    public static void getShopOrderCustomFieldTemplateList(final String shopId, final Handler handler) {
        // The template list is loaded first; on success loadTemplateOptions fills the options from
        // the first template on.
        request(RPC_GET_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_LIST, "order_custom_field_template/get_templates", null, OrderCustomFieldTemplateItem.class, then(handler, templates -> loadTemplateOptions(shopId, templates, 0, handler)), "shop_id", shopId);
    }

    /**
     * The template list carries no options: each template's options are loaded in turn, as the
     * current version's field screen loads them, and then the list is answered.
     */
    @SuppressWarnings("unchecked")
    private static void loadTemplateOptions(final String shopId, final Bundle templates, final int index, final Handler handler) {
        // Recursive: each call loads one template's options, and the index reaching the list's
        // size answers the handler. For 3 templates that makes three requests in order, and an
        // empty list is answered at once. A failed options load answers RPC_SERVICE_ERROR and
        // stops.
        final ArrayList<OrderCustomFieldTemplateItem> templateList = (ArrayList<OrderCustomFieldTemplateItem>) templates.getSerializable("retData");
        if (index == templateList.size()) {
            answer(handler, templates);
            return;
        }
        request(RPC_GET_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_LIST, "edit_order_custom_field_template/get_options", null, OrderCustomFieldTemplateOptionItem.class, then(handler, options -> {
            // The options are set on the item inside the templates bundle, so the bundle answered
            // at the end carries them.
            templateList.get(index).setOptions((ArrayList<OrderCustomFieldTemplateOptionItem>) options.getSerializable("retData"));
            loadTemplateOptions(shopId, templates, index + 1, handler);
        }), "shop_id", shopId, "template_id", templateList.get(index).getTemplateId());
    }

    public static void createOrderCustomFieldTemplate(String shopId, String label, String required, Handler handler) {
        // The new template starts with delivery and pickup shown and with no options; the empty
        // String array is sent as an empty JSON array.
        request(RPC_CREATE_ORDER_CUSTOM_FIELD_TEMPLATE, "create_order_custom_field_template/create_template", null, OrderCustomFieldTemplateItem.class, handler, "shop_id", shopId, "label", label, "required", required, "hide_delivery", "0", "hide_pickup", "0", "options", new String[0]);
    }

    public static void updateOrderCustomFieldTemplate(String shopId, String templateId, String label, String required, String hideDelivery, String hidePickup, Handler handler) {
        request(RPC_UPDATE_ORDER_CUSTOM_FIELD_TEMPLATE, "edit_order_custom_field_template/update_template", null, null, handler, "shop_id", shopId, "template_id", templateId, "label", label, "required", required, "hide_delivery", hideDelivery, "hide_pickup", hidePickup);
    }

    public static void deleteOrderCustomFieldTemplate(String shopId, String templateId, Handler handler) {
        request(RPC_DELETE_ORDER_CUSTOM_FIELD_TEMPLATE, "edit_order_custom_field_template/delete_template", null, null, handler, "shop_id", shopId, "template_id", templateId);
    }

    public static void createShopOrderCustomFieldTemplateOption(String shopId, String templateId, String optionValue, Handler handler) {
        request(RPC_CREATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION, "create_order_custom_field_template_option/create_option", null, OrderCustomFieldTemplateOptionItem.class, handler, "shop_id", shopId, "template_id", templateId, "option_value", optionValue);
    }

    public static void updateShopOrderCustomFieldTemplateOption(String shopId, String templateId, String templateOptionId, String optionValue, Handler handler) {
        request(RPC_UPDATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION, "edit_order_custom_field_template_option/update_option", null, null, handler, "shop_id", shopId, "template_id", templateId, "template_option_id", templateOptionId, "option_value", optionValue);
    }

    public static void deleteShopOrderCustomFieldTemplateOption(String shopId, String templateId, String templateOptionId, Handler handler) {
        request(RPC_DELETE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION, "edit_order_custom_field_template_option/delete_option", null, null, handler, "shop_id", shopId, "template_id", templateId, "template_option_id", templateOptionId);
    }

    /**
     * The one request of the static API: posts the key/value pairs (plus the current shop's id when
     * no shop_id is given) to actionCode and answers the handler. retData is read from return_data,
     * or from its key when key is given: a JSON object becomes an itemClass (built from the
     * object), an array a list of them (or of strings without itemClass), a text stays as it is,
     * and any other reply where the screen waits for a text becomes "SUCCESS". main/login's reply
     * also gives "loginSuccess" and "loginMessage".
     */
    private static void request(final String func, String actionCode, final String key, final Class<?> itemClass, final Handler handler, Object... keysAndValues) {
        // The user and shop are read once, when the request is built.
        UserItem user = AppGlobal.getInstance().getUser();
        ShopItem shop = AppGlobal.getInstance().getShop();
        // The session goes along only with a signed-in user and not to main/login or
        // register/load.
        boolean withSession = user != null && user.getUserId() != null && !actionCode.equals("main/login") && !actionCode.equals("register/load");
        ArrayList<Pair<String, Object>> pairs = new ArrayList<>();
        // The current shop's id goes first, so a shop_id among keysAndValues, put later, replaces
        // it in the body.
        if (shop != null && shop.getShopId() != null) {
            pairs.add(new Pair<String, Object>("shop_id", shop.getShopId()));
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // keysAndValues must alternate String keys and values, with an even count; a null
            // value is sent as an empty string.
            pairs.add(new Pair<String, Object>((String) keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]));
        }

        new ServiceAdapter(actionCode, withSession, new Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                Bundle bundle = new Bundle();
                // func is set first; the catch below overwrites it on any failure.
                bundle.putString("func", func);
                try {
                    // A failed or invalid reply becomes an exception, so every failure ends in the
                    // catch.
                    if (!status.equals("SUCCESS")) {
                        throw new Exception(status);
                    }
                    Object data = returnData.get("return_data");
                    // For the login, return_data must be an object with login_state. Only
                    // "SUCCESS" sets loginSuccess, and the state itself is kept as the message.
                    if (func.equals(RPC_USER_LOGIN)) {
                        String loginState = ((JSONObject) data).getString("login_state");
                        bundle.putBoolean("loginSuccess", loginState.equals("SUCCESS"));
                        bundle.putString("loginMessage", loginState);
                    }
                    if (key != null) {
                        // When a key is expected but return_data is a text such as a backend code,
                        // that text goes to statusError and the reply fails.
                        if (!(data instanceof JSONObject)) {
                            bundle.putString("statusError", String.valueOf(data));
                            throw new Exception(String.valueOf(data));
                        }
                        data = ((JSONObject) data).get(key);
                    }
                    // An item class means data is expected, so a text reply here is treated as a
                    // backend code: it goes to statusError and the reply fails.
                    if (itemClass != null && data instanceof String) {
                        bundle.putString("statusError", (String) data);
                        throw new Exception((String) data);
                    }
                    // The value must be Serializable; an item class that is not fails this cast,
                    // and the reply ends as RPC_SERVICE_ERROR.
                    bundle.putSerializable("retData", (Serializable) readData(data, itemClass));
                }
                catch (Exception exception) {
                    // Any failure keeps the bundle but renames func. retData is then absent, and
                    // statusError is there only when the backend answered a code.
                    bundle.putString("func", RPC_SERVICE_ERROR);
                }
                // The message is obtained from the target handler, so it is delivered on that
                // handler's looper.
                Message message = handler.obtainMessage();
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).execute(pairs.toArray(new Pair[0]));
    }

    /**
     * Makes the requests of steps (each an action code followed by its key/value pairs) one after
     * another through request(...) and answers the handler once, under func: with the first reply
     * other than "SUCCESS" (a failed request as RPC_SERVICE_ERROR), else with "SUCCESS".
     */
    private static void requestInTurn(final String func, final ArrayList<Object[]> steps, final Handler handler) {
        // An empty list, such as an unchanged shop, answers "SUCCESS" without any request.
        if (steps.isEmpty()) {
            answerWithoutRequest(func, "SUCCESS", handler);
            return;
        }
        // remove consumes the caller's list one step per call, so the list cannot be reused after
        // the call.
        Object[] step = steps.remove(0);
        // Neither key nor item class is given, so a plain reply arrives as text and an object
        // reply as "SUCCESS".
        request(func, (String) step[0], null, null, new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // Only an exact "SUCCESS" under this func goes on to the next step. A failure, or
                // a code such as "SHOP_CODE_EXISTS", is answered as it came, and the steps left
                // are not sent.
                if (func.equals(reply.getData().getString("func")) && "SUCCESS".equals(reply.getData().getString("retData"))) {
                    requestInTurn(func, steps, handler);
                } else {
                    answer(handler, reply.getData());
                }
            }
        }, Arrays.copyOfRange(step, 1, step.length));
    }

    /**
     * A handler that passes each reply on to handler, a reply text from (the current action's
     * answer) renamed to, the name that the old screen reads.
     */
    private static Handler renaming(final Handler handler, final String from, final String to) {
        // Runs on the same looper as handler and changes the reply's bundle in place before
        // passing it on.
        return new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message reply) {
                if (from.equals(reply.getData().getString("retData"))) {
                    reply.getData().putString("retData", to);
                }
                answer(handler, reply.getData());
            }
        };
    }

    /**
     * The handler of one request of a static method that goes on from what it loaded: a failed
     * request answers the screen's handler, any other reply goes on with the next step.
     */
    private static Handler then(final Handler handler, final Step next) {
        return new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // request always sets func, so getString here does not return null.
                if (reply.getData().getString("func").equals(RPC_SERVICE_ERROR)) {
                    answer(handler, reply.getData());
                }
                else {
                    next.run(reply.getData());
                }
            }
        };
    }

    /**
     * The work that a then handler continues with, given the bundle of the successful reply.
     */
    private interface Step {
        void run(Bundle reply);
    }

    /**
     * The answer still goes through the handler's queue, so a screen gets it later on its looper,
     * as it would a real reply.
     */
    private static void answerWithoutRequest(String func, Serializable retData, Handler handler) {
        Bundle bundle = new Bundle();
        bundle.putString("func", func);
        bundle.putSerializable("retData", retData);
        answer(handler, bundle);
    }

    /**
     * The bundle is passed on as it is, so changes made to it earlier, such as by renaming or by a
     * chained step, reach the screen.
     */
    private static void answer(Handler handler, Bundle bundle) {
        Message message = handler.obtainMessage();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private static Object readData(Object data, Class<?> itemClass) throws Exception {
        // Arrays are read item by item, recursively, so an array of objects becomes a list of
        // itemClass objects, and an array of texts becomes a list of strings.
        if (data instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) data).length(); i++) {
                list.add(readData(((JSONArray) data).get(i), itemClass));
            }
            return list;
        }
        if (data instanceof JSONObject && itemClass != null) {
            // itemClass needs a public constructor taking a JSONObject; without one this throws
            // and the reply fails as RPC_SERVICE_ERROR.
            return itemClass.getConstructor(JSONObject.class).newInstance(data);
        }
        // An object with no item class to build, or JSON null, is only an acknowledgement,
        // reported as "SUCCESS".
        if (data instanceof JSONObject || data == JSONObject.NULL) {
            return "SUCCESS";
        }
        // Texts stay as they are, and numbers and booleans become their text: 42 becomes "42",
        // true becomes "true".
        return String.valueOf(data);
    }

}
