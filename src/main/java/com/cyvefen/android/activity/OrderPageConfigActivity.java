/*
 * Lets the user turn guest checkout on or off and opens further order-page settings screens. The
 * switch starts from the cached shop flag, where "1" means on. Each toggle sends the new value to
 * the service, and the switch stays locked until the reply comes back. The cached flag changes
 * only when both the result code and return_data are SUCCESS. The switch is then set to match the
 * cache, so a failed update puts it back.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import org.json.JSONObject;

public class OrderPageConfigActivity extends BasicActivity {

    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private Switch guestCheckoutSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_page_config);

        loadingProgressBar = (ProgressBar) findViewById(R.id.orderPageConfigProgressBar);
        backButton = (ImageButton) findViewById(R.id.orderPageConfigBackButton);
        guestCheckoutSwitch = (Switch)findViewById(R.id.orderPageConfigGuestCheckoutSwitch);

        guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1") ? true : false);
        guestCheckoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {
                // While a request is in flight the switch is disabled and the back button hidden.
                // This keeps only one update pending and stops the screen being left mid-request.
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                guestCheckoutSwitch.setEnabled(false);

                // Keeps a reference to this listener so it can be reattached after the silent
                // resync below.
                final CompoundButton.OnCheckedChangeListener checkedChangeListener = this;
                new ServiceAdapter("order_page_configure/update_guest_checkout", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultCode, JSONObject responseObject) {
                        if(resultCode.equals("SUCCESS")) {
                            try {
                                String responseData = responseObject.getString("return_data");
                                if(responseData.equals("SUCCESS")) {
                                    // Stores the switch's current state, the value that was sent,
                                    // into the cached shop.
                                    AppGlobal.getInstance().getShop().setEnableGuestCheckout(guestCheckoutSwitch.isChecked() ? "1" : "0");
                                    guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1") ? true : false);
                                }
                            } catch(Exception e) {
                                guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1") ? true : false);
                            }
                        }
                        // The switch is put back in line with the cached flag without sending another request.
                        guestCheckoutSwitch.setOnCheckedChangeListener(null);
                        // After a failed update the cache still holds the old value, so this
                        // returns the switch to its state before the toggle.
                        guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShop().getEnableGuestCheckout().equals("1") ? true : false);
                        guestCheckoutSwitch.setOnCheckedChangeListener(checkedChangeListener);
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        guestCheckoutSwitch.setEnabled(true);
                    }
                }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("enable_guest_checkout", guestCheckoutSwitch.isChecked() ? "1" : "0"));
            }
        });
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void customFieldPress(View view) {
        Intent intent = new Intent(this, OrderCustomFieldTemplateActivity.class);
        startActivity(intent);
    }

    public void taxSettingPress(View view) {
        Intent intent = new Intent(this, TaxSettingActivity.class);
        startActivity(intent);
    }

    public void cartNotePress(View view) {
        Intent intent = new Intent(this, EditShoppingCartNoteActivity.class);
        startActivity(intent);
    }
}
