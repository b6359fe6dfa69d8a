/*
 * Menu screen that opens the postage rule screen after a settings request to the service, opens
 * the free-shipping rule screen directly, and closes on the back button.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.activity.FreeShippingRuleActivity;

public class PostageSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postage_settings);
    }

    public void postageSettingsBackButtonPress(View v) {
        finish();
    }

    /**
     * The rule screen shows the rule and rates of the shop info: they are read back first, and the
     * rule screen opens when they are in.
     */
    public void postageSettingsPostageRuleButtonPress(View v) {
        ServiceAdapter.getShopPostageSettings(AppGlobal.getInstance().getShopInfo().getShopId(), mhandler);
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            // Opens the rule screen only when the reply's func is RPC_GET_SHOP_POSTAGE_SETTINGS;
            // every other func, including RPC_SERVICE_ERROR, gets the generic error toast and no
            // screen.
            if (msg.getData().getString("func").equals(ServiceAdapter.RPC_GET_SHOP_POSTAGE_SETTINGS)) {
                Intent i = new Intent(PostageSettingsActivity.this, PostageRuleActivity.class);
                startActivityForResult(i, 0);
            } else {
                Toast.makeText(PostageSettingsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
            }
        }
    };

    public void postageSettingsFreeShippingRuleButtonPress(View v) {
        // Unlike the rule button, this makes no service call before opening its screen.
        Intent i = new Intent(this, FreeShippingRuleActivity.class);
        startActivityForResult(i, 0);
    }
}
