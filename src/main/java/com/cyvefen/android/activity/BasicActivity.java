/*
 * Base activity giving subclasses a share sheet and subscription gating. setupShareView must run
 * before showShareView or hideShareView do anything, since both skip while no sheet exists. The
 * two check methods return true when AppGlobal reports a valid subscription or trial, and
 * otherwise open a promo dialog and return false, so callers should stop the feature on false.
 * Each promo's positive button opens the web console's pricing page in an external viewer, passing
 * user id, token, shop id and a type in the query.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.view.ShareView;

public class BasicActivity extends AppCompatActivity {
    /**
     * Null until setupShareView runs; replaced by a new sheet on every later call.
     */
    protected ShareView shareView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each call builds a new ShareView, and the shown share methods are fixed when it is constructed.
     */
    protected void setupShareView(ShareView.ShareViewListener listener, int... shareMethods) {
        shareView = new ShareView(this, shareMethods);
        shareView.setListener(listener);
    }

    protected void showShareView() {
        if (shareView != null) {
            shareView.show();
        }
    }

    protected void hideShareView() {
        if (shareView != null) {
            shareView.hide();
        }
    }

    protected boolean checkSiteSubscription() {
        // Site features also pass with an enterprise subscription or trial, since that is the
        // second condition; the promo appears only when both are false.
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() || AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            return true;
        } else {
            showSiteSubscriptionPromo();
            return false;
        }
    }

    protected boolean checkEnterpriseSubscription() {
        // Only the enterprise state counts here, so a shop with just a site subscription gets the
        // enterprise promo.
        if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            return true;
        } else {
            showEnterpriseSubscriptionPromo();
            return false;
        }
    }

    protected void showSiteSubscriptionPromo() {
        // With no subscription record this first label stays. An enterprise expiry, or trial plus
        // site expiries, picks the second label; a trial expiry alone picks the third. A shop with
        // a subscription record but none of these dates keeps the first.
        String positiveButtonText = "点击试用";
        if (AppGlobal.getInstance().shopHasSubscription()) {
            if (AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry() != null) {
                // Subscribed Enterprise
                positiveButtonText = "点击续费";
            } else if (AppGlobal.getInstance().getShopSubscription().getTrialExpiry() != null) {
                // Trialed before
                if (AppGlobal.getInstance().getShopSubscription().getSiteExpiry() != null) {
                    // Subscribed Site
                    positiveButtonText = "点击续费";
                } else {
                    positiveButtonText = "点击开通";
                }
            }
        }

        // show returns at once without waiting for the user; the negative button has a null
        // listener, so it only dismisses.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("此项功能仅限独立电商版或企业版店铺。")
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User and shop are read from AppGlobal when the button is tapped, not
                        // when the dialog was built.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Endpoints.getWebConsoleURL() + "/mobile/shop_subscription_pricing_table.php?user_id=" + AppGlobal.getInstance().getUser().getUserId() + "&token=" + AppGlobal.getInstance().getUser().getToken() + "&shop_id=" + AppGlobal.getInstance().getShop().getShopId() + "&type=site"));
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", null).show();
    }

    protected void showEnterpriseSubscriptionPromo() {
        String positiveButtonText = "点击试用";
        if (AppGlobal.getInstance().shopHasSubscription()) {
            // Only the enterprise trial date is checked first: without it the first label stays
            // even if an enterprise expiry exists.
            if (AppGlobal.getInstance().getShopSubscription().getEnterpriseTrialExpiry() != null) {
                // Trialed before
                if (AppGlobal.getInstance().getShopSubscription().getEnterpriseExpiry() != null) {
                    // Subscribed Enterprise
                    positiveButtonText = "点击续费";
                } else {
                    positiveButtonText = "点击开通";
                }
            }
        }

        new AlertDialog.Builder(this).setTitle("提示").setMessage("此项功能仅限企业版店铺。")
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same page as the site promo; only the type parameter differs.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Endpoints.getWebConsoleURL() + "/mobile/shop_subscription_pricing_table.php?user_id=" + AppGlobal.getInstance().getUser().getUserId() + "&token=" + AppGlobal.getInstance().getUser().getToken() + "&shop_id=" + AppGlobal.getInstance().getShop().getShopId() + "&type=enterprise"));
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", null).show();
    }
}
