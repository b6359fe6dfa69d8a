/*
 * Hub screen for the shop's order-page settings, where each press handler opens one settings
 * screen once checkSiteSubscription returns true. refreshUI reads the shop and its subscription
 * state from AppGlobal. With a valid site or enterprise subscription or trial, it shows whether
 * customer orders are disabled. Otherwise it draws all nine labels in the disabled colour and
 * shows that setting as off. refreshUI runs on creation and again whenever a launched screen
 * returns RESULT_OK.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.orderItemLimit.OrderItemLimitActivity;

public class OrderPageConfigActivity extends BasicActivity {

    /**
     * Label views that refreshUI greys out when the shop has neither subscription.
     */
    private TextView cartNotesLabelText;
    private TextView customFieldsLabelText;
    private TextView systemFieldsLabelText;
    private TextView miniAmountLabelText;
    private TextView taxSettingLabelText;
    private TextView disableCustomerOrderLabelText;
    private TextView disableCustomerOrderText;
    private TextView itemLimitLabelText;
    private TextView orderAttachmentLabelText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_page_config);

        cartNotesLabelText = (TextView)findViewById(R.id.orderPageConfigCartNotesLabelText);
        customFieldsLabelText = (TextView)findViewById(R.id.orderPageConfigCustomFieldsLabelText);
        systemFieldsLabelText = (TextView)findViewById(R.id.orderPageConfigSystemFieldsLabelText);
        miniAmountLabelText = (TextView)findViewById(R.id.orderPageConfigMiniAmountLabelText);
        taxSettingLabelText = (TextView)findViewById(R.id.orderPageConfigTaxSettingLabelText);
        disableCustomerOrderLabelText = (TextView)findViewById(R.id.orderPageConfigDisableCustomerOrderLabelText);
        disableCustomerOrderText = (TextView)findViewById(R.id.orderPageConfigDisableCustomerOrderText);
        itemLimitLabelText = (TextView)findViewById(R.id.orderPageConfigItemLimitLabelText);
        orderAttachmentLabelText = (TextView)findViewById(R.id.orderPageConfigOrderAttachmentLabelText);

        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only DisableCustomerOrderActivity is started for a result, so this refresh re-reads the
        // shop's disable-customer-order flag after that screen returns OK.
        if (resultCode == RESULT_OK) {
            refreshUI();
        }
    }

    private void refreshUI () {
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() || AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            // The text defaults to "未开启" and switches to "开启" only when the shop's flag is exactly
            // "1".
            disableCustomerOrderText.setText("未开启");

            if (AppGlobal.getInstance().getShop().getDisableCustomerOrder().equals("1")) {
                disableCustomerOrderText.setText("开启");
            }

        } else {
            // Without either subscription, every label is drawn in colorAppDisabledText.
            cartNotesLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            customFieldsLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            systemFieldsLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            miniAmountLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            taxSettingLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            disableCustomerOrderLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            disableCustomerOrderText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            itemLimitLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            orderAttachmentLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));

            // The disable-customer-order setting always shows "未开启" here, whatever the shop's own
            // flag holds.
            disableCustomerOrderText.setText("未开启");
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void systemFieldPress(View v) {
        // Each handler returns early when checkSiteSubscription returns false, so no screen opens.
        if (!checkSiteSubscription()) {
            return;
        }

        startActivity(new Intent(this, OrderSystemFieldActivity.class));
    }

    public void customFieldPress(View v) {
        if (!checkSiteSubscription()) {
            return;
        }

        startActivity(new Intent(this, OrderCustomFieldTemplateActivity.class));
    }

    public void taxSettingPress(View v) {
        if (!checkSiteSubscription()) {
            return;
        }

        startActivity(new Intent(this, TaxSettingActivity.class));
    }

    public void cartNotePress(View v) {
        if (!checkSiteSubscription()) {
            return;
        }

        startActivity(new Intent(this, EditShoppingCartNoteActivity.class));
    }

    public void disableCustomerOrderPress(View v) {
        if (!checkSiteSubscription()) {
            return;
        }

        Intent disableCustomerIntent = new Intent(this, DisableCustomerOrderActivity.class);
        // Request code 0 is never checked in onActivityResult, where any RESULT_OK triggers
        // refreshUI.
        startActivityForResult(disableCustomerIntent, 0);
    }

    public void minimumOrderAMountPress(View v) {
        if (!checkSiteSubscription()) {
            return;
        }

        // The screen is started without a result, so its changes do not trigger refreshUI here.
        // This screen shows no value for the minimum order amount anyway.
        Intent intent = new Intent(this, MinimumOrderAmountActivity.class);
        startActivity(intent);
    }

    public void orderItemLimitPress(View v) {
        if (!checkSiteSubscription()) {
            return;
        }

        // The item limit screen lives in another package but is guarded by the same subscription
        // check as the rest.
        startActivity(new Intent(this, OrderItemLimitActivity.class));
    }

    public void orderAttachmentPress(View v) {
        if (!checkSiteSubscription()) {
            return;
        }

        startActivity(new Intent(this, OrderAttachmentActivity.class));
    }
}
