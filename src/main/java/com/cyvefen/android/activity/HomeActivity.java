/*
 * Runs the merchant's home dashboard. It shows the current shop's name, logo, recent order count
 * and weekly sales, at most one renewal banner, and feature buttons drawn for the shop's
 * subscription tier. All shared state lives in the AppGlobal singleton. onResume calls
 * refreshData, which posts the shop id to "home/load_data", stores the returned shop,
 * subscription, domains, statistics and currency settings in AppGlobal, and then calls refreshUI.
 * refreshUI also runs from onCreate, from onActivityResult and on each local
 * "SupportMessageReceivedEvent", and it only reads AppGlobal. One-off dialogs are shown from
 * onCreate, and the public ...ButtonPress methods are click handlers that open screens or web
 * pages, some of them gated by subscription checks.
 */
package com.cyvefen.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.activity.alert.AlertActivity;
import com.cyvefen.android.activity.courier.CourierActivity;
import com.cyvefen.android.activity.customer.CustomerActivity;
import com.cyvefen.android.activity.exchangeRate.ExchangeRateActivity;
import com.cyvefen.android.activity.item.ItemActivity;
import com.cyvefen.android.activity.itemSync.ItemSyncActivity;
import com.cyvefen.android.activity.marketing.MarketingActivity;
import com.cyvefen.android.activity.note.NoteActivity;
import com.cyvefen.android.activity.order.OrderActivity;
import com.cyvefen.android.activity.orderPageConfig.OrderPageConfigActivity;
import com.cyvefen.android.activity.payment.PaymentSettingActivity;
import com.cyvefen.android.activity.pos.PosActivity;
import com.cyvefen.android.activity.postage.PostageSettingActivity;
import com.cyvefen.android.activity.referral.ReferralResellerActivity;
import com.cyvefen.android.activity.report.ReportActivity;
import com.cyvefen.android.activity.shop.ChangeShopActivity;
import com.cyvefen.android.activity.shop.DomainActivity;
import com.cyvefen.android.activity.shop.ShopActivity;
import com.cyvefen.android.activity.shop.ShopSubscriptionActivity;
import com.cyvefen.android.activity.shop.StoreQRCodeActivity;
import com.cyvefen.android.activity.shopAppearance.ShopAppearanceActivity;
import com.cyvefen.android.activity.shopLog.ShopLogActivity;
import com.cyvefen.android.activity.staff.StaffActivity;
import com.cyvefen.android.activity.stockRequest.StockRequestActivity;
import com.cyvefen.android.activity.supplier.SupplierActivity;
import com.cyvefen.android.activity.support.SupportActivity;
import com.cyvefen.android.activity.user.UserActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopDomainItem;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;
import com.cyvefen.android.data.UserDomainItem;
import com.cyvefen.android.view.ShareView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Home screen activity. Its fields hold view references looked up once in onCreate and the kind of
 * renewal banner last drawn, which links refreshUI to renewAlertButtonPress.
 */
public class HomeActivity extends BasicActivity {

    /**
     * Request codes for startActivityForResult. Every returning screen triggers refreshUI, but
     * only ACTIVITY_CHANGE_SHOP also reruns the subscription expiry dialog.
     */
    private static final int ACTIVITY_SUPPORT = 763;
    private static final int ACTIVITY_SHOP = 133;
    private static final int ACTIVITY_DOMAIN = 620;
    private static final int ACTIVITY_SUBSCRIPTION = 621;
    private static final int ACTIVITY_CHANGE_SHOP = 622;

    private ImageView supportIconImage;
    private ImageView shopLogoImageView;
    private TextView shopNameText;
    private TextView orderCountText;
    private TextView weekOnlineSalesText;
    private TextView weekPosSalesText;
    private LinearLayout expiryView;
    private TextView expiryLabelText;
    private ImageView iconSubscription;
    /**
     * Menu icons that refreshUI switches between normal and "_disabled" drawables by tier. Only
     * the picture changes; each click handler applies its own checks, if any.
     */
    private ImageView iconAppearance;
    private ImageView iconOrderConf;
    private ImageView iconExchangeRate;
    private ImageView iconShopAlert;
    private ImageView iconStaff;
    private ImageView iconItemSync;
    private ImageView iconSupplier;
    private ImageView iconShopLog;
    private ImageView iconPosSystem;

    /**
     * Button groups that refreshUI shows or hides as whole rows. The stock-request and POS buttons
     * each have a placeholder view that takes their place when there is no enterprise subscription
     * or trial.
     */
    private LinearLayout activeSiteButtonsView;
    private LinearLayout activeSiteEnterpriseButtonsView;
    private LinearLayout stockRequestButtonView;
    private LinearLayout stockRequestPlaceholderButtonView;
    private LinearLayout posButtonView;
    private LinearLayout posPlaceholderButtonView;
    private LinearLayout activeEnterpriseButtonsView;

    /**
     * Rows shown in place of the active groups. siteButtonsView is visible only when no valid site
     * or enterprise subscription or trial exists, and enterpriseButtonsView whenever there is no
     * enterprise one.
     */
    private LinearLayout siteButtonsView;
    private LinearLayout enterpriseButtonsView;

    private TextView appVersionText;

    /**
     * Banner kind from the last refreshUI call: "" for none, "Domain" or "Subscription".
     * renewAlertButtonPress compares these exact strings, so both places must use the same
     * spelling.
     */
    private String renewAlertType = "";

    // BroadcastReceiver
    BroadcastReceiver mSupportMessageReceivedEventMessageReceiver = new BroadcastReceiver() {
        // Registered in onCreate and unregistered in onBackPressed. Each broadcast redraws from
        // whatever AppGlobal holds at that moment; it does not reload anything from the server.
        public void onReceive(Context context, Intent intent) {
            refreshUI();
        }
    };

    /**
     * Sets up the screen in a fixed order: bind push, find views, register the receiver, fill the
     * footer, configure sharing, draw from cached state, show at most one launch dialog, then ask
     * for notification permission.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Binding runs only when a push service exists; a null service just skips it. The user
        // from getUser is dereferenced without a check, so a logged-in user must already be
        // stored.
        if (AppGlobal.getInstance().getPushService() != null) {
            AppGlobal.getInstance().getPushService().bindAccount(AppGlobal.getInstance().getUser().getUserId(), null);
        }

        // These lookups must run before any refreshUI call, because refreshUI writes to every one
        // of these fields.
        supportIconImage = (ImageView)findViewById(R.id.homeSupportIconImage);
        shopLogoImageView = (ImageView)findViewById(R.id.homeShopLogoImageView);
        shopNameText = (TextView)findViewById(R.id.homeShopNameText);
        orderCountText = (TextView)findViewById(R.id.homeOrderCountText);
        weekOnlineSalesText = (TextView)findViewById(R.id.homeWeekOnlineSalesText);
        weekPosSalesText = (TextView)findViewById(R.id.homeWeekPosSalesText);
        expiryView = (LinearLayout)findViewById(R.id.homeExpiryView);
        expiryLabelText = (TextView)findViewById(R.id.homeExpiryLabelText);
        iconSubscription = (ImageView)findViewById(R.id.homeIconSubscription);
        iconAppearance = (ImageView)findViewById(R.id.homeIconAppearance);
        iconOrderConf = (ImageView)findViewById(R.id.homeIconOrderConf);
        iconExchangeRate = (ImageView)findViewById(R.id.homeIconExchangeRate);
        iconShopAlert = (ImageView)findViewById(R.id.homeIconShopAlert);
        iconStaff = (ImageView)findViewById(R.id.homeIconStaff);
        iconItemSync = (ImageView)findViewById(R.id.homeIconItemSync);
        iconSupplier = (ImageView)findViewById(R.id.homeIconSupplier);
        iconShopLog = (ImageView)findViewById(R.id.homeIconShopLog);
        iconPosSystem = (ImageView)findViewById(R.id.homeIconPosSystem);

        activeSiteButtonsView = (LinearLayout)findViewById(R.id.homeActiveSiteButtonsView);
        activeSiteEnterpriseButtonsView = (LinearLayout)findViewById(R.id.homeActiveSiteEnterpriseButtonsView);
        stockRequestButtonView = (LinearLayout)findViewById(R.id.homeStockRequestButtonView);
        stockRequestPlaceholderButtonView = (LinearLayout)findViewById(R.id.homeStockRequestViewPlaceholder);
        posButtonView = (LinearLayout)findViewById(R.id.homePosButtonView);
        posPlaceholderButtonView = (LinearLayout)findViewById(R.id.homePosViewPlaceholder);
        activeEnterpriseButtonsView = (LinearLayout)findViewById(R.id.homeActiveEnterpriseButtonsView);
        siteButtonsView = (LinearLayout)findViewById(R.id.homeSiteButtonsView);
        enterpriseButtonsView = (LinearLayout)findViewById(R.id.homeEnterpriseButtonsView);

        appVersionText = (TextView)findViewById(R.id.homeVersionText);

        // Registered before the first refreshUI, so support events that arrive from now on redraw
        // the screen.
        LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(mSupportMessageReceivedEventMessageReceiver, new IntentFilter("SupportMessageReceivedEvent"));

        PackageInfo pInfo;
        // The footer shows the web-console hint plus the installed version name. If the package
        // lookup fails, the text view keeps its layout default.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionText.setText("使用电脑网页版 请登录官网 webconsole.example\n" +
                    "圈子店铺 v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The five targets listed after the listener make up the share sheet. Each case reads the
        // shop name, link and logo at tap time, so sharing after a shop switch uses the new shop.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int selection) {
                switch (selection) {
                    case ShareView.SHARE_WE_CHAT_MESSAGE:
                        // WeChat session and moment shares both pass the shop name as title, a
                        // fixed welcome line, the link from getShopLink and the bitmap from
                        // getShopLogoBitmap.
                        SocialNetwork.wxMessageShareLink(
                                HomeActivity.this,
                                AppGlobal.getInstance().getShop().getShopName(),
                                "欢迎光临本店，点击即可下单。",
                                getShopLink(),
                                getShopLogoBitmap());
                        break;

                    case ShareView.SHARE_WE_CHAT_MOMENT:
                        SocialNetwork.wxMomentShareLink(
                                HomeActivity.this,
                                AppGlobal.getInstance().getShop().getShopName(),
                                "欢迎光临本店，点击即可下单。",
                                getShopLink(),
                                getShopLogoBitmap());
                        break;

                    case ShareView.SHARE_FACEBOOK:
                        // The Facebook share sends only the shop name and link, with no
                        // description or image.
                        SocialNetwork.fbShareLink(
                                HomeActivity.this,
                                AppGlobal.getInstance().getShop().getShopName(),
                                getShopLink());
                        break;

                    case ShareView.SHARE_QR_CODE:
                        // The QR code screen gets no extras; it reads the shop itself.
                        Intent intent = new Intent(HomeActivity.this, StoreQRCodeActivity.class);
                        startActivity(intent);
                        break;

                    case ShareView.SHARE_COPY:
                        // Copies the same link the other targets share, then confirms with a long
                        // toast.
                        AppGlobal.setClipboard(HomeActivity.this, getShopLink());
                        Toast.makeText(getApplicationContext(), "店铺链接已复制到剪贴板", Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        },
                ShareView.SHARE_WE_CHAT_MESSAGE,
                ShareView.SHARE_WE_CHAT_MOMENT,
                ShareView.SHARE_FACEBOOK,
                ShareView.SHARE_QR_CODE,
                ShareView.SHARE_COPY);

        // Draws from cached AppGlobal state straight away. Fresh server data arrives later through
        // refreshData, because onResume runs after onCreate.
        refreshUI();
        // Allows at most one launch dialog. When the rating prompt shows on this run, the expiry
        // warning is skipped so that two dialogs never stack.
        if (!checkRecommendAlert()) {
            checkSubscriptionAlert();
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request. Request code 1 is not read anywhere in this class.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    /**
     * Requests started from this screen land here before onResume, so the screen is redrawn from
     * cached state first and then reloaded from the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Redraws for every request code and result code, since any returning screen may have
        // changed the shop data held in AppGlobal.
        refreshUI();
        if (requestCode == ACTIVITY_CHANGE_SHOP) {
            // After a shop switch, the expiry dialog is checked again against the subscription
            // AppGlobal holds now.
            checkSubscriptionAlert();
        }
    }

    @Override
    public void onBackPressed() {
        // The receiver is removed before finishing so it does not outlive the activity. finish is
        // called in place of super.onBackPressed, and then "ExitEvent" is broadcast locally for
        // other listeners in the app.
        LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(mSupportMessageReceivedEventMessageReceiver);
        finish();

        // send exit event
        Intent i = new Intent("ExitEvent");
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return from another screen, so the dashboard reloads
        // each time it comes to the foreground.
        refreshData();
    }

    private void refreshData() {
        // Sends the current shop id to "home/load_data". The callback only writes AppGlobal and
        // then redraws.
        new ServiceAdapter("home/load_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                // Any result other than "SUCCESS" leaves both AppGlobal and the screen unchanged.
                if (result.equals("SUCCESS")) {
                    try {
                        // Keys are read in a fixed order. A missing or mistyped key throws at that
                        // point: setters already run stay applied, the rest are skipped, and
                        // refreshUI is not called.
                        JSONObject returnData = jsonObject.getJSONObject("return_data");
                        AppGlobal.getInstance().setShop(new ShopItem(returnData.getJSONObject("shop")));
                        AppGlobal.getInstance().setShopSubscription(new ShopSubscriptionItem(returnData.getJSONObject("shop_subscription")));
                        AppGlobal.getInstance().setUnreadSupportThreadCount(returnData.getString("unread_support_thread_count"));
                        // The order count is read as a double; refreshUI formats it with zero
                        // decimals.
                        AppGlobal.getInstance().setTodayOrders(returnData.getDouble("last_24_hr_order_count"));
                        AppGlobal.getInstance().setWeekOnlineSales(returnData.getDouble("week_online_sales"));
                        AppGlobal.getInstance().setWeekPosSales(returnData.getDouble("week_pos_sales"));

                        JSONObject shopConfiguration = returnData.getJSONObject("shop_configuration");
                        // Stores the shop's decimal and currency-position settings as strings
                        // straight from the response.
                        AppGlobal.getInstance().setDecimalPoint(shopConfiguration.getString("decimal_point"));
                        AppGlobal.getInstance().setCurrencySymbolBeforeAmount(shopConfiguration.getString("currency_symbol_before_amount"));

                        // Domains are optional in the response. An absent key stores null, and
                        // refreshUI treats null as "no domain banner".
                        if (returnData.has("shop_domain")) {
                            AppGlobal.getInstance().setShopDomain(new ShopDomainItem(returnData.getJSONObject("shop_domain")));
                        } else {
                            AppGlobal.getInstance().setShopDomain(null);
                        }

                        if (returnData.has("user_domain")) {
                            AppGlobal.getInstance().setUserDomain(new UserDomainItem(returnData.getJSONObject("user_domain")));
                        } else {
                            AppGlobal.getInstance().setUserDomain(null);
                        }

                        // Redraws only after every field is stored, so the screen never mixes the
                        // new shop with old statistics.
                        refreshUI();

                    } catch (Exception exception) {

                    }
                }
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Counts launches of this activity in private preferences and shows a store-rating prompt only
     * on the 100th. It returns true only then, which lets onCreate skip the expiry dialog. For
     * example, a stored 99 becomes 100 and the prompt shows; a stored 100 becomes 101 and the
     * prompt never shows again.
     */
    private boolean checkRecommendAlert() {
        SharedPreferences preferences = getSharedPreferences("CYVEFENPreferences", MODE_PRIVATE);
        int runCount = preferences.getInt("runCount", 0);
        runCount++;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("runCount", runCount);
        // commit writes synchronously, so the new count is saved whether or not the dialog is
        // dismissed.
        editor.commit();

        if (runCount == 100) {
            new AlertDialog.Builder(this)
                    .setTitle("您喜欢圈子店铺吗？")
                    .setMessage("如果喜欢，恳请您给我们一份好评和鼓励。")
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the store app's page for this package. NO_HISTORY keeps the
                            // store out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
                            // opens it in its own task.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(intent);

                            } catch (ActivityNotFoundException e) {
                                // If no app handles market URIs, falls back to the store's web
                                // page for the same package id.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    })
                    .setNegativeButton("不喜欢", null)
                    .show();
            // The count is already past 100, so choosing either button ends the prompt for good.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a dialog when the subscription has expired or ends within 7 days. It does nothing when
     * the shop has no subscription or neither expiry date is set.
     */
    private void checkSubscriptionAlert() {
        if (AppGlobal.getInstance().shopHasSubscription()) {
            // Expiry Alert
            if (AppGlobal.getInstance().getShopSubscription().getSiteExpiry() != null ||
                    AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry() != null) {
                // already expired, or expiring within 7 days

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                // Enterprise expiry takes precedence over site expiry when both are set. The
                // yyyy-MM-dd pattern parses to local midnight at the start of that day, so during
                // the expiry day itself the date is already before now and counts as expired.
                try {
                    Date expiryDate = new Date();
                    if (AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry() != null ) {
                        expiryDate = dateFormat.parse(AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry());

                    } else if (AppGlobal.getInstance().getShopSubscription().getSiteExpiry() != null ) {
                        expiryDate = dateFormat.parse(AppGlobal.getInstance().getShopSubscription().getSiteExpiry());
                    }

                    Date today = new Date();
                    // The window is 7 × 24 × 3600 × 1000 = 604,800,000 ms, which fits in an int. A
                    // date earlier than that instant but not earlier than now gets the renew
                    // dialog.
                    Date expiryAlertDate = new Date(System.currentTimeMillis() + 7 * 24 * 3600 * 1000);

                    // Expiry is tested first, so an expired shop always gets the reopen dialog
                    // rather than the renew one.
                    if (expiryDate.before(today)) {
                        new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("您好，您的店铺已经过期，客户已经无法访问您的店铺。")
                                .setPositiveButton("重新开通", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An expired shop goes to the web pricing page, with the
                                        // user id, token and shop id appended as query parameters.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                Endpoints.getWebConsoleURL() +
                                                        "/mobile/shop_subscription_pricing_table.php?user_id=" +
                                                        AppGlobal.getInstance().getUser().getUserId() +
                                                        "&token=" +
                                                        AppGlobal.getInstance().getUser().getToken() +
                                                        "&shop_id=" +
                                                        AppGlobal.getInstance().getShop().getShopId()));
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("知道了", null)
                                .show();
                    } else if (expiryDate.before(expiryAlertDate)) {
                        new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("您好，您的店铺即将过期，请及时续费避免影响您的使用。")
                                .setPositiveButton("续费", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A shop that has not yet expired renews in-app through
                                        // the subscription screen.
                                        Intent intent = new Intent(HomeActivity.this, ShopSubscriptionActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("知道了", null)
                                .show();
                    }
                } catch (Exception exception) {
                    // An unparseable date lands here and no dialog is shown.
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the shop's site domain string unchanged when one is set. Otherwise it builds the web
     * shop base URL plus "/" plus the shop code; for example, code "abc" with no site domain gives
     * the base URL followed by "/abc".
     */
    private String getShopLink() {
        String shopLink = Endpoints.getWebShopURL() + "/" + AppGlobal.getInstance().getShop().getShopCode();
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            shopLink = AppGlobal.getInstance().getShop().getSiteDomain();
        }
        return shopLink;
    }

    /**
     * Decodes the bundled default logo first, then swaps in the locally cached shop logo if there
     * is one. It never downloads, so until refreshUI has cached the logo, the default is what gets
     * shared.
     */
    private Bitmap getShopLogoBitmap() {
        Bitmap shopLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shop_logo_default);
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getShopLogo())) {
            Bitmap b = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo());
            if (b != null)
                shopLogoBitmap = b;
        }
        return shopLogoBitmap;
    }

    /**
     * Redraws only from AppGlobal in three parts: header and statistics, at most one renewal
     * banner, then button groups and icons for the subscription tier.
     */
    private void refreshUI() {
        // The unread count is stored as a string. The isInteger check guards Integer.valueOf, so
        // "3" shows the new-mail icon while "0" or a non-numeric value shows the plain one.
        if (AppGlobal.isInteger(AppGlobal.getInstance().getUnreadSupportThreadCount()) &&
                Integer.valueOf(AppGlobal.getInstance().getUnreadSupportThreadCount()) > 0) {
            supportIconImage.setImageResource(R.drawable.home_top_mail_new);

        } else {
            supportIconImage.setImageResource(R.drawable.home_top_mail);

        }

        // With no logo set, the image view keeps what it already shows. An uncached logo is
        // downloaded and set only on "SUCCESS"; a cached one is set directly.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getShopLogo())) {
            if (ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()) == null) {
                ImageManager.getInstance().downloadShopImage(AppGlobal.getInstance().getShop().getShopLogo(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        if (result.equals("SUCCESS")) {
                            shopLogoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()));
                        }

                    }
                });
            } else {
                shopLogoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo()));
            }
        }

        shopNameText.setText(AppGlobal.getInstance().getShop().getShopName());
        // Order count is formatted with 0 decimals and both sales totals with 2.
        orderCountText.setText(AppGlobal.getLocalizedStringFromDouble(AppGlobal.getInstance().getTodayOrders(), 0));
        weekOnlineSalesText.setText(AppGlobal.getLocalizedStringFromDouble(AppGlobal.getInstance().getWeekOnlineSales(), 2));
        weekPosSalesText.setText(AppGlobal.getLocalizedStringFromDouble(AppGlobal.getInstance().getWeekPosSales(), 2));

        // Both are reset on every call, so a banner from an earlier call disappears once its
        // condition no longer holds.
        renewAlertType = "";
        expiryView.setVisibility(View.GONE);
        // domain alert
        if (AppGlobal.getInstance().getShopDomain() != null && !AppGlobal.getInstance().getShopDomain().getShopDomainId().equals("-1") &&
                AppGlobal.getInstance().getUserDomain() != null && !AppGlobal.getInstance().getUserDomain().getUserDomainId().equals("-1") &&
                AppGlobal.getInstance().getShopDomain().getDomain().toUpperCase().contains(AppGlobal.getInstance().getUserDomain().getDomain().toUpperCase()) &&
                AppGlobal.getInstance().getShop().getSiteDomain().toUpperCase().contains(AppGlobal.getInstance().getShopDomain().getDomain().toUpperCase())) {
            // already expired, or expiring within 30 days

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // The domain banner is considered only when both domain records exist with ids other
            // than "-1", the shop domain contains the user domain, and the shop's site domain
            // contains the shop domain, all compared in upper case.
            try {
                // An empty domain expiry leaves expiryDate at this instant, and today is taken a
                // moment later. The banner therefore still shows: as expired if the clock has
                // moved on, or as expiring if both fall in the same millisecond.
                Date expiryDate = new Date();
                if (!StringUtil.isEmpty(AppGlobal.getInstance().getUserDomain().getDomainExpiry())) {
                    expiryDate = dateFormat.parse(AppGlobal.getInstance().getUserDomain().getDomainExpiry());
                }

                Date today = new Date();
                // The 30L forces long arithmetic, because 30 × 24 × 3600 × 1000 = 2,592,000,000 is
                // larger than the int maximum of 2,147,483,647.
                Date expiryAlertDate = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);

                // Uses the same order as the dialog: the expired text first, otherwise the 30-day
                // warning. A later date leaves the banner hidden and renewAlertType empty.
                if (expiryDate.before(today)) {
                    renewAlertType = "Domain";
                    expiryView.setVisibility(View.VISIBLE);
                    expiryLabelText.setText("域名已经过期，请及时续费避免失去该域名。");
                } else if (expiryDate.before(expiryAlertDate)) {
                    renewAlertType = "Domain";
                    expiryView.setVisibility(View.VISIBLE);
                    expiryLabelText.setText("域名即将过期，请及时续费避免影响您的使用。");
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }

        // The subscription banner is checked only when no domain banner was set, so the domain
        // warning wins when both apply.
        if (renewAlertType.equals("") && AppGlobal.getInstance().shopHasSubscription()) {
            // already expired, or expiring within 14 days

            if (AppGlobal.getInstance().getShopSubscription().getSiteExpiry() != null ||
                    AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry() != null) {

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    // Uses the same enterprise-first choice and midnight parsing as
                    // checkSubscriptionAlert. The 14-day window is 1,209,600,000 ms, so the banner
                    // appears a week before the dialog does.
                    Date expiryDate = new Date();
                    if (AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry() != null ) {
                        expiryDate = dateFormat.parse(AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry());

                    } else if (AppGlobal.getInstance().getShopSubscription().getSiteExpiry() != null ) {
                        expiryDate = dateFormat.parse(AppGlobal.getInstance().getShopSubscription().getSiteExpiry());
                    }

                    Date today = new Date();
                    Date expiryAlertDate = new Date(System.currentTimeMillis() + 14 * 24 * 3600 * 1000);

                    if (expiryDate.before(today)) {
                        renewAlertType = "Subscription";
                        expiryView.setVisibility(View.VISIBLE);
                        expiryLabelText.setText("店铺已经过期，客户已经无法访问您的店铺。");
                    } else if (expiryDate.before(expiryAlertDate)) {
                        renewAlertType = "Subscription";
                        expiryView.setVisibility(View.VISIBLE);
                        expiryLabelText.setText("店铺即将过期，请及时续费避免影响您的使用。");
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        // enterprise subscription active
        if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            // Enterprise is tested before site, so a shop with both gets the enterprise layout.
            // Every group is visible, the placeholders and upgrade rows are hidden, and all icons
            // are enabled except supplier.
            activeSiteButtonsView.setVisibility(View.VISIBLE);
            activeSiteEnterpriseButtonsView.setVisibility(View.VISIBLE);
            stockRequestButtonView.setVisibility(View.VISIBLE);
            stockRequestPlaceholderButtonView.setVisibility(View.GONE);
            posButtonView.setVisibility(View.VISIBLE);
            posPlaceholderButtonView.setVisibility(View.GONE);
            activeEnterpriseButtonsView.setVisibility(View.VISIBLE);
            siteButtonsView.setVisibility(View.GONE);
            enterpriseButtonsView.setVisibility(View.GONE);

            iconSubscription.setImageResource(R.drawable.subscription_btn);
            iconAppearance.setImageResource(R.drawable.appearance_btn);
            iconOrderConf.setImageResource(R.drawable.order_page_conf_btn);
            iconExchangeRate.setImageResource(R.drawable.exchange_rate_btn);
            iconShopAlert.setImageResource(R.drawable.alert_btn);
            iconStaff.setImageResource(R.drawable.staff_btn);
            iconItemSync.setImageResource(R.drawable.item_sync_btn);
            iconShopLog.setImageResource(R.drawable.log_btn);
            iconPosSystem.setImageResource(R.drawable.pos_btn);
            // The supplier icon is enabled only when the logged-in user owns the shop, matching
            // the owner check in supplierButtonPress.
            if (AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
                iconSupplier.setImageResource(R.drawable.supplier_btn);
            } else {
                iconSupplier.setImageResource(R.drawable.supplier_btn_disabled);
            }

        } else if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial()) {
            // site subscription active
            activeSiteButtonsView.setVisibility(View.VISIBLE);
            // Site tier: the general groups are visible, stock request and POS are replaced by
            // placeholders, enterprise-only icons are drawn disabled, and the enterprise upgrade
            // row is shown.
            activeSiteEnterpriseButtonsView.setVisibility(View.VISIBLE);
            stockRequestButtonView.setVisibility(View.GONE);
            stockRequestPlaceholderButtonView.setVisibility(View.VISIBLE);
            posButtonView.setVisibility(View.GONE);
            posPlaceholderButtonView.setVisibility(View.VISIBLE);
            activeEnterpriseButtonsView.setVisibility(View.GONE);
            siteButtonsView.setVisibility(View.GONE);
            enterpriseButtonsView.setVisibility(View.VISIBLE);

            iconSubscription.setImageResource(R.drawable.subscription_btn);
            iconAppearance.setImageResource(R.drawable.appearance_btn);
            iconOrderConf.setImageResource(R.drawable.order_page_conf_btn);
            iconExchangeRate.setImageResource(R.drawable.exchange_rate_btn);
            iconShopAlert.setImageResource(R.drawable.alert_btn);
            iconStaff.setImageResource(R.drawable.staff_btn_disabled);
            iconItemSync.setImageResource(R.drawable.item_sync_btn_disabled);
            iconShopLog.setImageResource(R.drawable.log_btn_disabled);
            iconPosSystem.setImageResource(R.drawable.pos_btn_disabled);
            iconSupplier.setImageResource(R.drawable.supplier_btn_disabled);

        } else {
            // No valid tier: the active groups are hidden, both upgrade rows are shown and every
            // icon is drawn disabled.
            activeSiteButtonsView.setVisibility(View.GONE);
            activeSiteEnterpriseButtonsView.setVisibility(View.GONE);
            activeEnterpriseButtonsView.setVisibility(View.GONE);
            siteButtonsView.setVisibility(View.VISIBLE);
            enterpriseButtonsView.setVisibility(View.VISIBLE);

            iconSubscription.setImageResource(R.drawable.subscription_btn_disabled);
            iconAppearance.setImageResource(R.drawable.appearance_btn_disabled);
            iconOrderConf.setImageResource(R.drawable.order_page_conf_btn_disabled);
            iconExchangeRate.setImageResource(R.drawable.exchange_rate_btn_disabled);
            iconShopAlert.setImageResource(R.drawable.alert_btn_disabled);
            iconStaff.setImageResource(R.drawable.staff_btn_disabled);
            iconItemSync.setImageResource(R.drawable.item_sync_btn_disabled);
            iconShopLog.setImageResource(R.drawable.log_btn_disabled);
            iconPosSystem.setImageResource(R.drawable.pos_btn_disabled);
            iconSupplier.setImageResource(R.drawable.supplier_btn_disabled);
        }

    }

    public void shopButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, ShopActivity.class);
        // Opened for a result so that returning triggers refreshUI.
        startActivityForResult(intent, ACTIVITY_SHOP);
    }

    public void shareButtonPress(View view) {
        // Shows the share sheet configured in onCreate.
        showShareView();
    }

    public void changeShopButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, ChangeShopActivity.class);
        // Opened for a result so that onActivityResult redraws and reruns the expiry dialog for
        // the chosen shop.
        startActivityForResult(intent, ACTIVITY_CHANGE_SHOP);
    }

    public void renewAlertButtonPress(View view) {

        // Acts on the banner refreshUI last drew. When renewAlertType is empty, a tap does
        // nothing.
        if (renewAlertType.equals("Domain")) {
            // Shops with a valid site or enterprise subscription or trial renew through in-app
            // screens; all others are sent to a web page.
            if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() ||
                    AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
                Intent intent = new Intent(HomeActivity.this, DomainActivity.class);
                startActivity(intent);
            } else {
                // The web renewal URL carries the user id, token, shop id and shop domain. The
                // "Domain" type is only set by refreshUI when a shop domain is stored.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        Endpoints.getWebConsoleURL() +
                                "/mobile/renew_domain.php?user_id=" +
                                AppGlobal.getInstance().getUser().getUserId() +
                                "&token=" +
                                AppGlobal.getInstance().getUser().getToken() +
                                "&shop_id=" +
                                AppGlobal.getInstance().getShop().getShopId() +
                                "&domain=" +
                                AppGlobal.getInstance().getShopDomain().getDomain())
                );
                startActivity(intent);
            }

        } else if (renewAlertType.equals("Subscription")) {
            if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() ||
                    AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
                Intent intent = new Intent(HomeActivity.this, ShopSubscriptionActivity.class);
                startActivity(intent);
            } else {
                // Same pricing page as the expiry dialog and subscriptionButtonPress.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        Endpoints.getWebConsoleURL() +
                                "/mobile/shop_subscription_pricing_table.php?user_id=" +
                                AppGlobal.getInstance().getUser().getUserId() +
                                "&token=" +
                                AppGlobal.getInstance().getUser().getToken() +
                                "&shop_id=" +
                                AppGlobal.getInstance().getShop().getShopId())
                );
                startActivity(intent);
            }
        }

    }

    public void customerButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, CustomerActivity.class);
        startActivity(intent);
    }

    public void itemButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, ItemActivity.class);
        startActivity(intent);
    }

    public void orderButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, OrderActivity.class);
        startActivity(intent);
    }

    public void supportButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, SupportActivity.class);
        // Opened for a result so that returning from support redraws the mail icon from AppGlobal.
        startActivityForResult(intent, ACTIVITY_SUPPORT);
    }

    public void userButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, UserActivity.class);
        startActivity(intent);
    }

    public void viewStoreButtonPress(View view) {
        // Opens the same link used for sharing, in whatever app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getShopLink()));
        startActivity(intent);
    }

    public void orderConfigureButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, OrderPageConfigActivity.class);
        startActivity(intent);
    }

    public void courierButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, CourierActivity.class);
        startActivity(intent);
    }

    public void reportButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, ReportActivity.class);
        startActivity(intent);
    }

    public void exchangeRateButtonPress(View view) {
        // Opens the screen only when checkSiteSubscription returns true; otherwise nothing is
        // started here.
        if (checkSiteSubscription()) {
            Intent intent = new Intent(HomeActivity.this, ExchangeRateActivity.class);
            startActivity(intent);
        }
    }

    public void marketButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, MarketingActivity.class);
        startActivity(intent);
    }

    public void paymentSettingButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, PaymentSettingActivity.class);
        startActivity(intent);
    }

    public void postageSettingButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, PostageSettingActivity.class);
        startActivity(intent);
    }

    public void pcButtonPress(View view) {
        // Informational only: a dialog pointing to the desktop web console, with a single dismiss
        // button.
        new AlertDialog.Builder(this)
                .setTitle("电脑端后台管理")
                .setMessage("电脑上管理店铺效率更高，适合需要管理大量订单和商品的商家，支持订单批量导出与打印，商品批量上新与导入，订单打印与打印模板等。\n\n使用电脑网页后台管理，请登录官网:\nwebconsole.example")
                .setNegativeButton("好的", null)
                .show();
    }

    public void alertButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, AlertActivity.class);
        startActivity(intent);
    }

    public void appearanceButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, ShopAppearanceActivity.class);
        startActivity(intent);
    }

    public void subscriptionStatusButtonPress(View view) {

        // Gated by checkSiteSubscription and opened for a result, so the screen redraws on return.
        if (checkSiteSubscription()) {
            Intent intent = new Intent(HomeActivity.this, ShopSubscriptionActivity.class);
            startActivityForResult(intent, ACTIVITY_SUBSCRIPTION);
        }
    }

    public void domainButtonPress(View view) {

        // Gated by checkSiteSubscription and opened for a result, so domain changes are redrawn on
        // return.
        if (checkSiteSubscription()) {
            Intent intent = new Intent(HomeActivity.this, DomainActivity.class);
            startActivityForResult(intent, ACTIVITY_DOMAIN);
        }
    }

    public void shopNoteButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, NoteActivity.class);
        startActivity(intent);
    }

    public void staffButtonPress(View view) {
        // Opens without a tier check here; the tier is reflected only in the icon drawn by
        // refreshUI.
        Intent intent = new Intent(HomeActivity.this, StaffActivity.class);
        startActivity(intent);
    }

    public void stockRequestButtonPress(View view) {
        // Enterprise-only screens open only when checkEnterpriseSubscription returns true.
        if (checkEnterpriseSubscription()) {
            Intent intent = new Intent(HomeActivity.this, StockRequestActivity.class);
            startActivity(intent);
        }
    }

    public void shopLogButtonPress(View view) {
        if (checkEnterpriseSubscription()) {
            Intent intent = new Intent(HomeActivity.this, ShopLogActivity.class);
            startActivity(intent);
        }
    }

    public void itemSyncButtonPress(View view) {
        if (checkEnterpriseSubscription()) {
            Intent intent = new Intent(HomeActivity.this, ItemSyncActivity.class);
            startActivity(intent);
        }
    }

    public void posButtonPress(View view) {
        // Opens with no subscription check here; refreshUI swaps this button for a placeholder in
        // the site tier.
        Intent intent = new Intent(HomeActivity.this, PosActivity.class);
        startActivity(intent);
    }

    public void supplierButtonPress(View view) {
        // Two gates in order: the enterprise subscription check first, then ownership. Staff get a
        // dialog saying the feature is limited to the shop owner.
        if (checkEnterpriseSubscription()) {
            if (AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
                Intent intent = new Intent(HomeActivity.this, SupplierActivity.class);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("此项功能仅限店铺所有者，员工无法使用。")
                        .setNegativeButton("好的", null)
                        .show();
            }
        }
    }

    public void referralResellerButtonPress(View view) {
        Intent intent = new Intent(HomeActivity.this, ReferralResellerActivity.class);
        startActivity(intent);
    }

    public void subscriptionButtonPress(View view) {
        // Opens the web pricing page directly with no tier check, passing the user id, token and
        // shop id.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                Endpoints.getWebConsoleURL() +
                        "/mobile/shop_subscription_pricing_table.php?user_id=" +
                        AppGlobal.getInstance().getUser().getUserId() +
                        "&token=" +
                        AppGlobal.getInstance().getUser().getToken() +
                        "&shop_id=" +
                        AppGlobal.getInstance().getShop().getShopId())
        );
        startActivity(intent);
    }

    public void manualButtonPress(View view) {
        // Opens the manual page under the official website URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getOfficialWebsiteURL() + "/manual/index.php"));
        startActivity(intent);
    }
}
