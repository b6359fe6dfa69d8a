/*
 * Gives a user, passed in the launching intent, staff roles in the current shop. The three role
 * switches are sent as "1" or "0" flags. On success the access record from the reply is returned
 * to the caller with RESULT_OK and the screen closes; any failure keeps the screen open with a
 * toast.
 */
package com.cyvefen.android.activity.staff;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.UserItem;
import com.cyvefen.android.data.UserShopAccessItem;

import org.json.JSONObject;

public class AddStaffActivity extends AppCompatActivity {

    /**
     * Comes from the required "userItem" extra, which onCreate reads without a null check, so the
     * launcher must supply it.
     */
    private UserItem userItem;

    private TextView userNameText;
    private TextView emailText;

    private Switch storeManagerSwitch;
    private Switch stockManagerSwitch;
    private Switch salesSwitch;

    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff);

        // get data from previous intent
        Bundle bundle = getIntent().getExtras();
        // getExtras and the cast assume the caller put a serialized UserItem under this key.
        userItem = (UserItem) bundle.getSerializable("userItem");

        // get UI elements
        userNameText = (TextView) findViewById(R.id.addStaffUsernameText);
        emailText = (TextView) findViewById(R.id.addStaffEmailText);
        storeManagerSwitch = (Switch) findViewById(R.id.addStaffStoreManagerSwitch);
        stockManagerSwitch = (Switch) findViewById(R.id.addStaffStockManagerSwitch);
        salesSwitch = (Switch) findViewById(R.id.addStaffSalesSwitch);
        saveButton = (Button) findViewById(R.id.addStaffSaveButton);

        // initialize UI
        userNameText.setText(userItem.getUserName());
        emailText.setText(userItem.getEmail());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // The switches and button are locked while the request is pending, so the flags sent stay
        // the ones shown.
        storeManagerSwitch.setEnabled(false);
        stockManagerSwitch.setEnabled(false);
        salesSwitch.setEnabled(false);

        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        (new ServiceAdapter("add_staff/add_staff", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnJsonObject) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataObj = returnJsonObject.getJSONObject("return_data");

                        UserShopAccessItem shopAccessItem = new UserShopAccessItem(returnDataObj);
                        // An access id of "-1" in an otherwise successful reply counts as a failed
                        // save.
                        if (shopAccessItem.getUserShopAccessId().equals("-1")) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        } else {
                            // The local user is attached before the record is returned, so the
                            // caller gets both the access record and its user under
                            // "shopAccessItem".
                            shopAccessItem.setUser(userItem);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("shopAccessItem", shopAccessItem);

                            // return data
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            // The result is set before finish so the launching screen receives it.
                            setResult(RESULT_OK, intent);

                            // finish activity
                            finish();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // Runs on every outcome, also right after finish on success, so a failed save
                // leaves the form editable again.
                storeManagerSwitch.setEnabled(true);
                stockManagerSwitch.setEnabled(true);
                salesSwitch.setEnabled(true);

                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        })).execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("staff_user_id", userItem.getUserId()),
                new Pair<String, Object>("store_manager_role", storeManagerSwitch.isChecked() ? "1" : "0"),
                new Pair<String, Object>("stock_manager_role", stockManagerSwitch.isChecked() ? "1" : "0"),
                new Pair<String, Object>("sales_role", salesSwitch.isChecked() ? "1" : "0")
        );
    }
}
