/*
 * Shows the shop's subscription tier, its expiry date and its web address, and links out to
 * purchase pages. Every onResume calls loadData, which hides the info, fetches the subscription,
 * stores it in AppGlobal as a ShopSubscriptionItem and then runs refreshUI. As a result, returning
 * from the browser or DomainActivity shows fresh data. refreshUI picks one tier from the stored
 * expiry dates and shows only that tier's buttons, and the purchase handlers open web console
 * pages that carry the user id, token and shop id in the query.
 */
package com.cyvefen.android.activity.shop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopSubscriptionItem;

import org.json.JSONObject;

public class ShopSubscriptionActivity extends BasicActivity {
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout subscriptionInfoView;
    private TextView typeText;
    private TextView domainText;
    private TextView domainLabelText;
    private TextView domainHintText;
    private TextView expiryLabelText;
    private TextView expiryDateText;
    private Button siteRechargeButton;
    private Button enterpriseRechargeButton;
    private Button upgradeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_subscription);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.shopSubscriptionContentContainer), getLayoutInflater());
        subscriptionInfoView = (LinearLayout)findViewById(R.id.shopSubscriptionInfoView);
        typeText = (TextView)findViewById(R.id.shopSubscriptionTypeText);
        domainText = (TextView)findViewById(R.id.shopSubscriptionDomainText);
        domainLabelText = (TextView)findViewById(R.id.shopSubscriptionDomainLabelText);
        domainHintText = (TextView)findViewById(R.id.shopSubscriptionDomainHintText);
        expiryLabelText = (TextView)findViewById(R.id.shopSubscriptionExpiryDateLabelText);
        expiryDateText = (TextView)findViewById(R.id.shopSubscriptionExpiryDateText);
        siteRechargeButton = (Button)findViewById(R.id.shopSubscriptionSiteRechargeButton);
        enterpriseRechargeButton = (Button)findViewById(R.id.shopSubscriptionEnterpriseRechargeButton);
        upgradeButton = (Button)findViewById(R.id.shopSubscriptionUpgradeButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate repeats the fetch every time the screen comes back
        // to the front.
        loadData();
    }

    private void loadData() {
        subscriptionInfoView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        ServiceAdapter serviceAdapter = new ServiceAdapter("shop_subscription/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String threadResult, JSONObject json) {
                if (threadResult.equals("SUCCESS")) {
                    try {
                        JSONObject shopSubscriptionJson = json.getJSONObject("return_data");
                        // The parsed subscription is stored in AppGlobal first because refreshUI
                        // reads it from there, not from this JSON.
                        AppGlobal.getInstance().setShopSubscription(new ShopSubscriptionItem(shopSubscriptionJson));
                        refreshUI();
                        subscriptionInfoView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                    }
                    catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void refreshUI() {
        // All three buttons start hidden so that only the chosen branch's buttons show, even when
        // a reload moves the shop to another tier.
        siteRechargeButton.setVisibility(View.GONE);
        enterpriseRechargeButton.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);

        // Branches are tried in order and the first match wins; any enterprise expiry date counts
        // here, with no date check.
        if (AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry() != null) {
            typeText.setText("企业版");
            expiryLabelText.setText("有效期至");
            expiryDateText.setText(AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry());
            enterpriseRechargeButton.setVisibility(View.VISIBLE);
        }
        else if (AppGlobal.getInstance().getShopSubscription().getEnterpriseTrialExpiry() != null
                && AppGlobal.isDateAfterToday(AppGlobal.getInstance().getShopSubscription().getEnterpriseTrialExpiry())) {
            // An enterprise trial whose date AppGlobal.isDateAfterToday accepts shows as a trial,
            // with both site and enterprise recharge offered.
            typeText.setText("试用版");
            expiryLabelText.setText("试用期至");
            expiryDateText.setText(AppGlobal.getInstance().getShopSubscription().getEnterpriseTrialExpiry());
            siteRechargeButton.setVisibility(View.VISIBLE);
            enterpriseRechargeButton.setVisibility(View.VISIBLE);
        }
        else if (AppGlobal.getInstance().getShopSubscription().getEnterpriseTrialExpiry() != null
                && !AppGlobal.isDateAfterToday(AppGlobal.getInstance().getShopSubscription().getEnterpriseTrialExpiry())
                && AppGlobal.getInstance().getShopSubscription().getSiteExpiry() == null) {
            // A trial whose date is not accepted still shows as a trial when there is no site
            // subscription. Example: no enterprise expiry, trial date not accepted and no site
            // expiry lands here; with a site expiry set, the next branch shows the site edition
            // instead.
            typeText.setText("试用版");
            expiryLabelText.setText("试用期至");
            expiryDateText.setText(AppGlobal.getInstance().getShopSubscription().getEnterpriseTrialExpiry());
            siteRechargeButton.setVisibility(View.VISIBLE);
            enterpriseRechargeButton.setVisibility(View.VISIBLE);
        }
        else if (AppGlobal.getInstance().getShopSubscription().getSiteExpiry() != null) {
            typeText.setText("独立电商版");
            expiryLabelText.setText("有效期至");
            expiryDateText.setText(AppGlobal.getInstance().getShopSubscription().getSiteExpiry());
            // The site edition offers renewal and an upgrade.
            siteRechargeButton.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.VISIBLE);
        }
        else if (AppGlobal.getInstance().getShopSubscription().getTrialExpiry() != null
                && AppGlobal.isDateAfterToday(AppGlobal.getInstance().getShopSubscription().getTrialExpiry())) {
            // The plain trial is checked only after every enterprise and site case, and it offers
            // site recharge and an upgrade.
            typeText.setText("试用版");
            expiryLabelText.setText("试用期至");
            expiryDateText.setText(AppGlobal.getInstance().getShopSubscription().getTrialExpiry());
            siteRechargeButton.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.VISIBLE);
        }
        else {
            // Reached when no date matches, for example a plain trial whose date is not accepted;
            // no button is shown.
            typeText.setText("未知");
            expiryLabelText.setText("有效期至");
            expiryDateText.setText("未知");
        }

        // The default address is the web shop base URL plus "/" and the shop code; for example,
        // shop code abc gives the base followed by /abc.
        String domain = Endpoints.getWebShopURL() + "/" + AppGlobal.getInstance().getShop().getShopCode();
        // A custom site domain replaces the default and hides the hint. Without one, the labels
        // are recoloured, the hint is shown, and domainPress opens DomainActivity.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            domain = AppGlobal.getInstance().getShop().getSiteDomain();
            domainHintText.setVisibility(View.GONE);
        }
        else {
            domainLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
            domainText.setTextColor(getResources().getColor(R.color.colorAppLightText));
            domainHintText.setVisibility(View.VISIBLE);
        }
        domainText.setText(domain);

        // Overrides the branch above: with a valid enterprise subscription the upgrade button is
        // made INVISIBLE, which hides it but keeps its space in the layout.
        if (AppGlobal.getInstance().shopHasValidEnterpriseSubscription()) {
            upgradeButton.setVisibility(View.INVISIBLE);
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void domainPress(View view) {
        // Tapping the address does nothing once a site domain is set.
        if (TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            Intent intent = new Intent(this, DomainActivity.class);
            startActivity(intent);
        }
    }

    public void enterpriseRechargeButtonPress(View view) {
        // The two recharge handlers build the same order page URL and differ only in the type
        // parameter, enterprise here and site below.
        String orderPageURL = Endpoints.getWebConsoleURL() + "/mobile/create_shop_subscription_order.php?user_id=" + AppGlobal.getInstance().getUser().getUserId()
                + "&token=" + AppGlobal.getInstance().getUser().getToken()
                + "&shop_id=" + AppGlobal.getInstance().getShop().getShopId()
                + "&type=enterprise";
        // ACTION_VIEW lets the system pick an app, normally a browser, so the purchase happens
        // outside this app; onResume reloads the data when the user comes back.
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(orderPageURL));
        startActivity(webIntent);
    }

    public void siteRechargeButtonPress(View view) {
        String orderPageURL = Endpoints.getWebConsoleURL() + "/mobile/create_shop_subscription_order.php?user_id=" + AppGlobal.getInstance().getUser().getUserId()
                + "&token=" + AppGlobal.getInstance().getUser().getToken()
                + "&shop_id=" + AppGlobal.getInstance().getShop().getShopId()
                + "&type=site";
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(orderPageURL));
        startActivity(webIntent);
    }

    public void upgradeButtonPress(View view) {
        // Same query as the order page but with no type parameter, pointing at the pricing table.
        String pricingPageURL = Endpoints.getWebConsoleURL() + "/mobile/shop_subscription_pricing_table.php?user_id=" + AppGlobal.getInstance().getUser().getUserId()
                + "&token=" + AppGlobal.getInstance().getUser().getToken()
                + "&shop_id=" + AppGlobal.getInstance().getShop().getShopId();
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pricingPageURL));
        startActivity(webIntent);
    }
}
