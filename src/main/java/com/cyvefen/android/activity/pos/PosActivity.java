/*
 * Shows the POS menu, whose four feature entries are shown in the disabled text colour when the
 * shop has no valid enterprise subscription or trial. When the shop has one, the introduction
 * panel is hidden instead. Each feature button opens its screen only when
 * checkEnterpriseSubscription returns true. The info button explains the POS item overrides in a
 * dialog, and the introduction button opens the online manual.
 */
package com.cyvefen.android.activity.pos;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;

public class PosActivity extends BasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos);

        LinearLayout introductionView = (LinearLayout)findViewById(R.id.posIntroductionView);
        TextView salesInsightLabelText = (TextView)findViewById(R.id.posSalesInsightLabelText);
        TextView saleRecordsLabelText = (TextView)findViewById(R.id.posSaleRecordsLabelText);
        TextView shortlistItemsLabelText = (TextView)findViewById(R.id.posShortlistItemsLabelText);
        TextView posItemsLabelText = (TextView)findViewById(R.id.posPosItemsLabelText);

        // Without a subscription or trial, the introduction panel stays visible and the entries
        // are only recoloured; they can still be pressed.
        if (!AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            salesInsightLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            saleRecordsLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            shortlistItemsLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            posItemsLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        } else {
            introductionView.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void posItemsInfoPress(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelable dialog whose single button just closes it.
        builder.setMessage("如收银系统中需要显示不商品同名称或价格，可以使用此功能重新设置，设置的新名称和价格将在收银系统中覆盖原有的信息（不影响网店的商品名称和价格）。\n\n如留空不设置，则使用与网店相同的名称和价格。");
        builder.setCancelable(true);
        builder.setPositiveButton("好的", null);
        builder.create().show();
    }

    public void salesInsightPress(View v) {
        if (checkEnterpriseSubscription()) {
            startActivity(new Intent(this, PosSalesInsightActivity.class));
        }
    }

    public void saleRecordsPress(View v) {
        if (checkEnterpriseSubscription()) {
            startActivity(new Intent(this, PosSaleRecordActivity.class));
        }
    }

    public void shortlistItemsPress(View v) {
        if (checkEnterpriseSubscription()) {
            startActivity(new Intent(this, PosShortlistItemActivity.class));
        }
    }

    public void posItemsPress(View v) {
        if (checkEnterpriseSubscription()) {
            startActivity(new Intent(this, PosItemActivity.class));
        }
    }

    public void introductionPress(View v) {
        // Opens the manual page, under the official website base URL, through an implicit view
        // intent, so the device's browser or another handler shows it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getOfficialWebsiteURL() + "/manual/pos/introduction.php")));
    }
}
