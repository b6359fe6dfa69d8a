/*
 * Menu screen whose buttons go back or open the desktop or mobile slider editors, each started as
 * a separate activity with no extras.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvefen.android.R;
import com.cyvefen.android.activity.shopAppearance.ShopSliderDesktopActivity;
import com.cyvefen.android.activity.shopAppearance.ShopSliderMobileActivity;

public class ShopSliderActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_slider);
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Launched without a request code, so nothing comes back to this screen.
     */
    public void desktopSlidersPress(View view) {
        startActivity(new Intent(this, ShopSliderDesktopActivity.class));
    }

    public void mobileSlidersPress(View view) {
        startActivity(new Intent(this, ShopSliderMobileActivity.class));
    }
}
