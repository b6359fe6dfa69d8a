/*
 * Shows the current shop's subscription summary: a fixed plan-type label, the shop's address and
 * an expiry date. All values are read once in onCreate from the AppGlobal singleton. The buttons
 * either close the screen or open a subscription-order page in an external viewer.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;

public class ShopSubscriptionActivity extends BasicActivity {
	private TextView typeText;
	private TextView domainText;
	private TextView expiryLabelText;
	private TextView expiryDateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_subscription);
		
		typeText = (TextView)findViewById(R.id.shopSubscriptionTypeText);
		domainText = (TextView)findViewById(R.id.shopSubscriptionDomainText);
		expiryLabelText = (TextView)findViewById(R.id.shopSubscriptionExpiryDateLabelText);
		expiryDateText = (TextView)findViewById(R.id.shopSubscriptionExpiryDateText);
		
		typeText.setText("独立电商版");
		
		// The default address is the storefront base plus the shop code. A non-empty site domain
		// replaces it entirely, so a shop with its own domain shows only that domain.
		String shopUrl = "https://shop.storefront.example/" + AppGlobal.getInstance().getShop().getShopCode();
		String domain = shopUrl;
		if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
			domain = AppGlobal.getInstance().getShop().getSiteDomain();
		}
		domainText.setText(domain);
		
		// A site expiry takes precedence over a trial expiry, and each gets its own label. When
		// neither is set, the ordinary expiry label is shown with a fixed unknown-date text.
		if (AppGlobal.getInstance().getShopSubscription().getSiteExpiry() != null) {
			expiryLabelText.setText("有效期至");
			expiryDateText.setText(AppGlobal.getInstance().getShopSubscription().getSiteExpiry());
		} else if (AppGlobal.getInstance().getShopSubscription().getTrialExpiry() != null) {
			expiryLabelText.setText("试用期至");
			expiryDateText.setText(AppGlobal.getInstance().getShopSubscription().getTrialExpiry());
		} else {
			expiryLabelText.setText("有效期至");
			expiryDateText.setText("未知");
		}
	}
	
	public void backButtonPress(View v) {
		finish();
	}
	
	public void rechargeButtonPress(View v) {
		// Puts the user id, token and shop id into the order page address as query parameters,
		// then hands it to whatever app handles ACTION_VIEW for that address.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://console.storefront.example/subscription/create_shop_subscription_order.php?user_id=" + AppGlobal.getInstance().getUser().getUserId() + "&token=" + AppGlobal.getInstance().getUser().getToken() + "&shop_id=" + AppGlobal.getInstance().getShop().getShopId()));
		startActivity(i);
	}
}
