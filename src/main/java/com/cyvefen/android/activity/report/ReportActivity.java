/*
 * Shows the report menu: a list of online-store and point-of-sale report rows that each open a
 * separate report screen. onCreate first grays out the rows that depend on a paid plan, then
 * restores the normal text color for the rows the shop's subscription or trial covers. The button
 * handlers apply the same rules again before they launch a screen, so a grayed row stays blocked
 * even though it can still be tapped. Rows that need ownership also check that the shop's user id
 * equals the logged-in user's id, and show a dialog to staff.
 */
package com.cyvefen.android.activity.report;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;

/**
 * Report menu screen; any visual gating happens once in onCreate and is not recomputed if the
 * subscription changes while the screen is open.
 */
public class ReportActivity extends BasicActivity {
    /**
     * Online report labels; only visits, tax and profits are recolored by plan below, the other
     * five always keep their layout color.
     */
    private TextView onlineSalesTextView;
    private TextView onlineSalesDailyTextView;
    private TextView onlinePopularItemTextView;
    private TextView onlineCustomerSalesTextView;
    private TextView onlineRefundTextView;
    private TextView onlineVisitsTextView;
    private TextView onlineTaxTextView;
    private TextView onlineProfitsTextView;

    /**
     * Point-of-sale labels; every one of them is grayed in onCreate and needs the enterprise plan
     * to be restored.
     */
    private TextView posSalesTextView;
    private TextView posSalesDailyTextView;
    private TextView posPopularItemTextView;
    private TextView posRefundTextView;
    private TextView posTaxTextView;
    private TextView posProfitsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        onlineSalesTextView = findViewById(R.id.reportOnlineSalesTextView);
        onlineSalesDailyTextView = findViewById(R.id.reportOnlineSalesDailyTextView);
        onlinePopularItemTextView = findViewById(R.id.reportOnlinePopularItemTextView);
        onlineCustomerSalesTextView = findViewById(R.id.reportOnlineCustomerSalesTextView);
        onlineRefundTextView = findViewById(R.id.reportOnlineRefundTextView);
        onlineVisitsTextView = findViewById(R.id.reportVisitsTextView);
        onlineTaxTextView = findViewById(R.id.reportOnlineTaxTextView);
        onlineProfitsTextView = findViewById(R.id.reportOnlineProfitsTextView);

        posSalesTextView = findViewById(R.id.reportPosSalesTextView);
        posSalesDailyTextView = findViewById(R.id.reportPosSalesDailyTextView);
        posPopularItemTextView = findViewById(R.id.reportPosPopularItemTextView);
        posRefundTextView = findViewById(R.id.reportPosRefundTextView);
        posTaxTextView = findViewById(R.id.reportPosTaxTextView);
        posProfitsTextView = findViewById(R.id.reportPosProfitsTextView);

        // Graying must come before the plan checks: the checks below only switch labels back to
        // dark text, so reversing the order would leave every gated row gray.
        onlineVisitsTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));
        onlineTaxTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));
        onlineProfitsTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));

        posSalesTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));
        posSalesDailyTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));
        posPopularItemTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));
        posRefundTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));
        posTaxTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));
        posProfitsTextView.setTextColor(this.getResources().getColor(R.color.colorAppDisabledText));

        // A site plan or trial covers only visits and tax, not profits or any POS report.
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial()) {
            onlineVisitsTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            onlineTaxTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
        }

        // Enterprise repeats the visits and tax recoloring, so those rows are dark with either
        // plan, and it also restores every POS row except profits.
        if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            onlineVisitsTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            onlineTaxTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            posSalesTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            posSalesDailyTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            posPopularItemTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            posRefundTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            posTaxTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));

            // Profit rows need both enterprise and ownership, which is tested by comparing the
            // shop's user id with the current user's id; staff accounts keep them gray.
            if (AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
                posProfitsTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
                onlineProfitsTextView.setTextColor(this.getResources().getColor(R.color.colorAppDarkText));
            }
        }
    }

    /**
     * Closes this screen and returns to the previous activity.
     */
    public void backButtonPress(View view) {
        finish();
    }

    /**
     * The first five online report handlers open their screens with no plan check, which matches
     * the labels that onCreate never grays.
     */
    public void onlineSalesButtonPress(View view) {
        Intent intent = new Intent(this, ReportOnlineSalesActivity.class);
        this.startActivity(intent);
    }

    public void onlineSalesDailyButtonPress(View view) {
        Intent intent = new Intent(this, ReportOnlineSalesDailyActivity.class);
        this.startActivity(intent);
    }

    public void onlinePopularItemButtonPress(View view) {
        Intent intent = new Intent(this, ReportOnlinePopularItemsActivity.class);
        this.startActivity(intent);
    }

    public void onlineCustomerSalesButtonPress(View view) {
        Intent intent = new Intent(this, ReportOnlineCustomerSalesActivity.class);
        this.startActivity(intent);
    }

    public void onlineRefundButtonPress(View view) {
        Intent intent = new Intent(this, ReportOnlineRefundActivity.class);
        this.startActivity(intent);
    }

    /**
     * Site visits and online tax open only when checkSiteSubscription returns true; when it is
     * false nothing is started here.
     */
    public void siteVisitsButtonPress(View view) {
        if (this.checkSiteSubscription()) {
            Intent intent = new Intent(this, ReportSiteVisitsActivity.class);
            this.startActivity(intent);
        }
    }

    public void onlineTaxButtonPress(View view) {
        if (this.checkSiteSubscription()) {
            Intent intent = new Intent(this, ReportOnlineTaxActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * Profits repeat the gating from onCreate: first the enterprise check, then the owner
     * comparison, because a gray label alone does not stop the tap.
     */
    public void onlineProfitsButtonPress(View view) {
        if (this.checkEnterpriseSubscription()) {
            if (AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
                Intent intent = new Intent(this, ReportOnlineProfitsActivity.class);
                this.startActivity(intent);
            } else {
                // Staff with a valid plan get an explanatory dialog instead of the report; its
                // single button only dismisses it.
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("此项功能仅限店铺所有者，员工无法使用。")
                        .setNegativeButton("好的", null)
                        .show();
            }
        }
    }

    /**
     * POS sales and the POS handlers after it need only the enterprise check, except POS profits,
     * which also needs ownership.
     */
    public void posSalesButtonPress(View view) {
        if (this.checkEnterpriseSubscription()) {
            Intent intent = new Intent(this, ReportPosSalesActivity.class);
            this.startActivity(intent);
        }
    }

    public void posSalesDailyButtonPress(View view) {
        if (this.checkEnterpriseSubscription()) {
            Intent intent = new Intent(this, ReportPosSalesDailyActivity.class);
            this.startActivity(intent);
        }
    }

    public void posPopularItemButtonPress(View view) {
        if (this.checkEnterpriseSubscription()) {
            Intent intent = new Intent(this, ReportPosPopularItemsActivity.class);
            this.startActivity(intent);
        }
    }

    public void posRefundButtonPress(View view) {
        if (this.checkEnterpriseSubscription()) {
            Intent intent = new Intent(this, ReportPosRefundActivity.class);
            this.startActivity(intent);
        }
    }

    public void posTaxButtonPress(View view) {
        if (this.checkEnterpriseSubscription()) {
            Intent intent = new Intent(this, ReportPosTaxActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * Same two-stage gate as online profits: enterprise first, then the owner comparison, with the
     * staff dialog otherwise.
     */
    public void posProfitsButtonPress(View view) {
        if (this.checkEnterpriseSubscription()) {
            if (AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
                Intent intent = new Intent(this, ReportPosProfitsActivity.class);
                this.startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("此项功能仅限店铺所有者，员工无法使用。")
                        .setNegativeButton("好的", null)
                        .show();
            }
        }
    }
}
