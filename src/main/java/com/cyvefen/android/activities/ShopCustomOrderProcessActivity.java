/*
 * Shows the shop's guest-checkout setting as a switch and saves each user toggle to the server
 * through ServiceAdapter. While a save is pending, the switch is disabled, the spinner is shown
 * and the back button is hidden, and mhandler undoes this when the reply comes. The
 * restoringSwitch flag lets the error path move the switch back to the stored value without its
 * listener sending another save.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

public class ShopCustomOrderProcessActivity extends AppCompatActivity {

    private Switch guestCheckoutSwitch;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;
    /**
     * True only while mhandler resets the switch, so the change listener ignores that change.
     */
    private boolean restoringSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_order_process);

        // Initial guest checkout switch
        guestCheckoutSwitch = (Switch)findViewById(R.id.shopCustomOrderProcessGuestCheckoutSwitch);
        // Checked is set before the listener is attached, so the initial value sends no save; the
        // listener also uses loadingIndicator and backButton, which are assigned further down in
        // onCreate.
        guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShopInfo().getEnableGuestCheckout().equals("1") ? true : false);
        guestCheckoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (restoringSwitch) {
                    return;
                }
                // Show loading UI and save the change to server
                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);

                ServiceAdapter.updateShopEnableGuestCheckout(AppGlobal.getInstance().getShopInfo().getShopId(), isChecked ? "1" : "0", mhandler);

                // Stays disabled until the reply arrives, so only one save is pending at a time
                // and isChecked still holds the sent value when the reply is stored.
                guestCheckoutSwitch.setEnabled(false);
            }
        });

        loadingIndicator = (ProgressBar)findViewById(R.id.shopCustomOrderProcessProgressBar);
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton)findViewById(R.id.shopCustomOrderProcessBackButton);
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ShopCustomOrderProcessActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ShopCustomOrderProcessActivity.this, statusError);
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                // Puts the switch back to the stored setting; the flag around setChecked stops the
                // listener from sending this revert as a new save.
                restoringSwitch = true;
                guestCheckoutSwitch.setChecked(AppGlobal.getInstance().getShopInfo().getEnableGuestCheckout().equals("1"));
                restoringSwitch = false;
                guestCheckoutSwitch.setEnabled(true);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_ENABLE_GUEST_CHECKOUT)) {
                // Store the new setting on success, otherwise show an error message
                String retData = bundle.getString("retData");
                if (retData.equals("SUCCESS")) {
                    // The switch is still disabled here, so its state is the value that was sent.
                    AppGlobal.getInstance().getShopInfo().setEnableGuestCheckout(guestCheckoutSwitch.isChecked() ? "1" : "0");
                } else {
                    Toast.makeText(getApplicationContext(), "更改失败", Toast.LENGTH_LONG).show();
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                guestCheckoutSwitch.setEnabled(true);
            }
        }
    };

    public void shopCustomOrderProcessFieldsButtonPress(View view) {
        Intent intent = new Intent(this, ShopCustomOrderFieldsActivity.class);
        startActivity(intent);
    }

    public void shopCustomOrderProcessBackButtonPress(View view) {
        finish();
    }

}
