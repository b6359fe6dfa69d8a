/*
 * Hub screen for shop settings: it shows the shop code, name and logo from AppGlobal's shop info
 * and opens a separate screen for each group of settings. loadUIData fills the views and runs
 * again from onActivityResult, which fires when the shop info screen returns; that is the only
 * screen here started for a result. The custom exchange rate entry becomes active, both in its
 * text and on press, only when the shop has its own site.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.shopAppearance.ShopAppearanceActivity;
import com.cyvefen.android.RemoteDrawableManager;

public class ShopSettingActivity extends AppCompatActivity {

    private TextView shopCodeText;
    private TextView shopNameText;
    private TextView customExchangeRateText;
    private ImageView shopLogoImageView;
    private RemoteDrawableManager remoteDrawableManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_setting);

        shopCodeText = (TextView)findViewById(R.id.shopSettingShopCodeLabel);
        shopNameText = (TextView)findViewById(R.id.shopSettingShopNameLabel);
        customExchangeRateText = (TextView)findViewById(R.id.shopSettingCustomExchangeRateText);
        shopLogoImageView = (ImageView)findViewById(R.id.shopSettingShopLogoView);

        loadUIData();

        // Set up front so the caller receives RESULT_OK however this screen is later finished.
        setResult(RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads regardless of request and result code, so edits saved in the shop info screen
        // appear without further checks.
        loadUIData();
    }

    private void loadUIData() {
        shopCodeText.setText(AppGlobal.getInstance().getShopInfo().getShopCode());
        shopNameText.setText(AppGlobal.getInstance().getShopInfo().getShopName());
        // Without a site, the text and colour keep whatever the layout defines.
        if (AppGlobal.getInstance().shopHasSite()) {
            customExchangeRateText.setText("自定义汇率");
            customExchangeRateText.setTextColor(Color.BLACK);
        }

        // Show the default shop logo, then load the remote one.
        Bitmap defaultProfileImage = BitmapFactory.decodeResource(getResources(), R.drawable.shop_logo);
        // The bundled logo is shown first so the view is filled while the remote logo is fetched
        // on another thread.
        shopLogoImageView.setImageBitmap(defaultProfileImage);
        // A new manager is made on each reload; the fetch uses the logo file name both as the
        // suffix of the shop resource base URL and as its key.
        remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, null);
        remoteDrawableManager.fetchDrawableOnThread(Endpoints.getInstance().getShopResURL() + AppGlobal.getInstance().getShopInfo().getShopLogo(), shopLogoImageView, AppGlobal.getInstance().getShopInfo().getShopLogo(), false, true);
    }

    public void shopSettingShopInfoButtonPress(View view) {
        Intent intent = new Intent(this, ShopInfoActivity.class);
        // Started for a result so that onActivityResult refreshes the labels and logo afterwards.
        startActivityForResult(intent, 0);
    }

    public void shopSettingManagementButtonPress(View view) {
        Intent intent = new Intent(this, ShopManagementActivity.class);
        startActivity(intent);
    }

    public void shopSettingPaymentButtonPress(View view) {
        Intent intent = new Intent(this, ShopPaymentActivity.class);
        startActivity(intent);
    }

    public void shopSettingAppearanceButtonPress(View view) {
        Intent intent = new Intent(this, ShopAppearanceActivity.class);
        startActivity(intent);
    }

    public void shopSettingCurrencyButtonPress(View view) {
        Intent intent = new Intent(this, ShopCurrencyActivity.class);
        startActivity(intent);
    }

    public void shopSettingCustomOrderProcessButtonPress(View view) {
        Intent intent = new Intent(this, ShopCustomOrderProcessActivity.class);
        startActivity(intent);
    }

    public void shopSettingPostageRuleButtonPress(View view) {
        Intent intent = new Intent(this, PostageSettingsActivity.class);
        startActivity(intent);
    }

    public void shopSettingCustomExchangeRateButtonPress(View view) {
        // Mirrors loadUIData: without a site, the press does nothing.
        if (AppGlobal.getInstance().shopHasSite()) {
            Intent intent = new Intent(this, ShopExchangeRateActivity.class);
            startActivity(intent);
        }
    }

    public void shopSettingBackButtonPress(View view) {
        finish();
    }
}
