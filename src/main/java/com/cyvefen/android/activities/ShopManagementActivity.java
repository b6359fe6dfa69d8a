/*
 * Shows and changes the shop's stock mode and default-shop flag, and opens the temporary-close
 * screen. Each change is sent through ServiceAdapter together with mhandler, and the reply comes
 * back as a Message whose bundle key "func" names the call. The handler writes to the shared shop
 * info only when the reply is "SUCCESS", then hides the loading indicator and shows the back
 * button again. While a call is pending, the indicator is visible and the back button is hidden;
 * the default-shop switch is also disabled during its own call.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

public class ShopManagementActivity extends AppCompatActivity {

    private TextView stockModeText, closeShopText;
    private Switch defaultShopSwitch;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    private String closeShopValue;
    private String stockModeValue;


    /**
     * Created on the thread that builds the activity, so handleMessage runs on the UI thread and
     * can touch the views directly.
     */
    Handler mhandler = new Handler() {

        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            // With no statusError a generic toast is shown; otherwise AppGlobal shows the status.
            // In both cases the pending state is cleared, whichever call failed.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {

                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ShopManagementActivity.this, "对不起, " + "网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ShopManagementActivity.this, statusError);
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                defaultShopSwitch.setEnabled(true);

            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_STOCK_MODE)) {

                String retData = bundle.getString("retData");

                // stockModeValue was set before the call, so on success it is what gets stored; on
                // failure the label keeps the chosen title until the next loadUIData restores it
                // from the shop info.
                if (retData.equals("SUCCESS")) {
                    AppGlobal.getInstance().getShopInfo().setStockMode(stockModeValue);
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);

            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_DEFAULT_SHOP)) {

                String retData = bundle.getString("retData");

                if (retData.equals("SUCCESS")) {
                    // The switch is read when the reply arrives; it was disabled during the call,
                    // so it still holds the value that was sent.
                    AppGlobal.getInstance().getShopInfo().setDefaultShop(defaultShopSwitch.isChecked() ? "1" : "0");
                } else {
                    Toast.makeText(getApplicationContext(), "更改失败", Toast.LENGTH_LONG).show();
                }

                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                defaultShopSwitch.setEnabled(true);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_management);

        // Set UI components
        this.stockModeText = (TextView) findViewById(R.id.shopManagementStockText);
        this.closeShopText = (TextView) findViewById(R.id.shopManagementCloseShopText);
        this.defaultShopSwitch = (Switch) findViewById(R.id.shopManagementDefaultShopSwitch);
        // setChecked in loadUIData fires this listener whenever it changes the switch state, which
        // sends an update call for the loaded value.
        this.defaultShopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);

                // Call service to upload changes
                ServiceAdapter.updateShopDefaultShop(AppGlobal.getInstance().getShopInfo().getShopId(), isChecked ? "1" : "0", mhandler);
                // Stays disabled until the handler receives the reply or an error.
                defaultShopSwitch.setEnabled(false);
            }
        });

        this.loadingIndicator = (ProgressBar) findViewById(R.id.shopManagementProgressBar);
        this.loadingIndicator.setVisibility(View.GONE);
        this.backButton = (ImageButton) findViewById(R.id.shopManagementBackButton);

        // Runs after loadingIndicator and backButton are found, because the switch listener, which
        // setChecked can trigger, uses both.
        loadUIData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads, for example after the temporary-close screen saves its change.
        if (resultCode == RESULT_OK) {
            loadUIData();
        }
    }


    private void loadUIData() {

        stockModeValue = AppGlobal.getInstance().getShopInfo().getStockMode();
        // Only "PLACE_ORDER" is shown as on; any other stored value is shown as off.
        if (stockModeValue.equals("PLACE_ORDER")) {
            stockModeText.setText("开启");
        } else {
            stockModeText.setText("关闭");
        }

        closeShopValue = AppGlobal.getInstance().getShopInfo().getClosed();
        // A closed flag of "1" is shown as on; any other value is shown as off.
        if (closeShopValue.equals("1")) {
            closeShopText.setText("开启");
        } else {
            closeShopText.setText("关闭");
        }

        this.defaultShopSwitch.setChecked(AppGlobal.getInstance().getShopInfo().getDefaultShop().equals("1"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("库存管理");
        // All three items share group 0, the view's id and order 0, so onContextItemSelected can
        // tell them apart only by title.
        menu.add(0, v.getId(), 0, "开启");
        menu.add(0, v.getId(), 0, "关闭");
        menu.add(0, v.getId(), 0, "取消");
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The cancel title returns false without changing anything; any other title is copied into
        // the label first.
        if (item.getTitle().equals("取消")) {
            return false;
        } else {
            stockModeText.setText(item.getTitle());
        }

        // Choose stock mode item
        if (item.getTitle().equals("开启")) {
            // The on title maps to "PLACE_ORDER" and every other title to "DISABLED", the same
            // pair loadUIData reads back.
            stockModeValue = "PLACE_ORDER";
        } else {
            stockModeValue = "DISABLED";
        }

        // Post network service
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        ServiceAdapter.updateShopStockMode(AppGlobal.getInstance().getShopInfo().getShopId(), stockModeValue, mhandler);

        return true;
    }


    /**
     *  Whenever a click event occurs on close shop button
     *
     *  @param  view
     */
    public void shopManagementCloseShopButtonPress(View view) {
        final Intent intent = new Intent(this, TemporaryCloseShopActivity.class);
        startActivityForResult(intent, 0);
    }


    /**
     *  Whenever a click event occurs on stock button
     *
     *  @param  view
     */
    public void shopManagementStockModeButtonPress(View view) {
        // The view is registered only long enough to open the menu, so this press opens it but a
        // long press on the view does not.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }


    /**
     *  Whenever a click event occurs on back button
     *
     *  @param  view
     */
    public void shopManagementBackButtonPress(View view) {
        finish();
    }
}
