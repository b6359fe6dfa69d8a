/*
 * Alert menu screen linking to the low-stock and expiring-item lists. On creation it dims both
 * entry labels when the shop has neither a site nor an enterprise subscription or trial. Each
 * entry button opens its list only when the inherited checkSiteSubscription() returns true, so the
 * dimmed labels are only a visual hint and the check decides.
 */
package com.cyvefen.android.activity.alert;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;

public class AlertActivity extends BasicActivity {
    private TextView expiringItemLabelText;
    private TextView lowStockItemLabelText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        expiringItemLabelText = findViewById(R.id.alertExpiringItemLabelText);
        lowStockItemLabelText = findViewById(R.id.alertLowStockItemLabelText);

        // Both checks must fail for the labels to dim; either subscription kind keeps the normal
        // colour.
        if (!AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial()
                && !AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            expiringItemLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            lowStockItemLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void lowStockItemButtonPress(View v) {
        if(checkSiteSubscription()) {
            startActivity(new Intent(this, LowStockItemActivity.class));
        }
    }

    public void expiringItemButtonPress(View v) {
        if(checkSiteSubscription()) {
            startActivity(new Intent(this, ExpiringItemActivity.class));
        }
    }
}
