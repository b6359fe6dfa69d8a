/*
 * Shows the shop's standalone site status, decided once in onCreate from AppGlobal. With a site,
 * it shows the info section with the domain and the expiry from the subscription info; otherwise
 * it shows the intro section with a title saying no site is open.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;

public class SiteActivity extends AppCompatActivity {

    private TextView titleText;
    private TextView domainText;
    private TextView expiryText;
    private LinearLayout introLayout;
    private LinearLayout infoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site);

        titleText = (TextView)findViewById(R.id.siteTitleText);
        domainText = (TextView)findViewById(R.id.siteDomainTextView);
        expiryText = (TextView)findViewById(R.id.siteExpiryTextView);
        introLayout = (LinearLayout)findViewById(R.id.siteIntroSection);
        infoLayout = (LinearLayout)findViewById(R.id.siteInfoSection);

        // Exactly one of the two sections is visible after this branch; the title text changes
        // only when there is no site.
        if (AppGlobal.getInstance().shopHasSite()) {
            introLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            domainText.setText(AppGlobal.getInstance().getShopInfo().getSiteDomain());
            expiryText.setText((AppGlobal.getInstance().getShopSubscriptionInfo().getSiteExpiry()));
        }
        else {
            introLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            titleText.setText("您尚未开通独立商城");
        }
    }

    public void siteBackButtonPress(View view) {
        finish();
    }

}
