/*
 * Shows a marketing menu that displays the shop's current free-shipping mode and opens the
 * marketing sub-screens. Only the free-shipping screen is started for a result, and on its return
 * refreshUI rereads the mode from the global shop.
 */
package com.cyvefen.android.activity.marketing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;

public class MarketingActivity extends BasicActivity {
    private TextView freeShippingText;

    /**
     * Request code used to recognise a return from the free-shipping screen.
     */
    private final static int ACTIVITY_FREE_SHIPPING = 726;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketing);
        freeShippingText = (TextView) findViewById(R.id.marketingFreeShippingText);
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes on any result code, including cancel, since the shop's mode is reread from the
        // global state either way.
        if (requestCode == ACTIVITY_FREE_SHIPPING) {
            refreshUI();
        }
    }

    private void refreshUI() {
        // This default text stays unless the mode is exactly "ITEMS", "AMOUNT" or "WEIGHT", each
        // of which has its own label.
        freeShippingText.setText("关闭");
        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
            freeShippingText.setText("订单满商品数量免运费");
        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
            freeShippingText.setText("订单满金额免运费");
        } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
            freeShippingText.setText("订单满重量免运费");
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void specialOfferPress(View view) {
        Intent intent = new Intent(this, SpecialOfferActivity.class);
        startActivity(intent);
    }

    public void onSalePress(View view) {
        Intent intent = new Intent(this, OnSaleItemActivity.class);
        startActivity(intent);
    }

    public void voucherPress(View view) {
        Intent intent = new Intent(this, VoucherActivity.class);
        startActivity(intent);
    }

    public void freeShippingPress(View view) {
        Intent intent = new Intent(this, FreeShippingActivity.class);
        startActivityForResult(intent, ACTIVITY_FREE_SHIPPING);
    }
}
