/*
 * Lets the user switch off customer ordering for the current shop and attach a note. onCreate
 * fills the switch and the note from the shop cached in AppGlobal. saveButtonPress sends both
 * values to the update service. When the service answers "SUCCESS", it writes the same values back
 * into that cached shop before returning RESULT_OK; any failure shows a toast and leaves the cache
 * as it was.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class DisableCustomerOrderActivity extends BasicActivity {

    private Switch disableSwitch;
    private EditText notesEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disable_customer_order);

        disableSwitch = (Switch) findViewById(R.id.disableCustomerOrderDisableSwitch);
        notesEdit = (EditText) findViewById(R.id.disableCustomerOrderNotesEdit);
        saveButton = (Button) findViewById(R.id.disableCustomerOrderSaveButton);

        // The shop stores the flag as the string "1" for disabled; any other value, including "0",
        // shows the switch off.
        disableSwitch.setChecked(
                AppGlobal.getInstance().getShop().getDisableCustomerOrder().equals("1")
        );
        notesEdit.setText(AppGlobal.getInstance().getShop().getDisableCustomerOrderNotes());
    }

    // UI Actions
    public void backButtonPress(View sender) {
        finish();
    }

    public void saveButtonPress(View sender) {
        // The controls are locked before the request, so the values read again in onComplete still
        // match what was sent.
        disableSwitch.setEnabled(false);
        notesEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("disable_customer_order/update_disable_and_notes", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        // Both the transport result and the return_data string must be "SUCCESS".
                        // Only then is the cached shop updated, so a rejected save leaves it
                        // matching the server.
                        if (returnData.getString("return_data").equals("SUCCESS")) {
                            // The same "1"/"0" mapping used for the request is applied to the
                            // cache.
                            AppGlobal.getInstance().getShop().setDisableCustomerOrder(disableSwitch.isChecked() ? "1" : "0");
                            AppGlobal.getInstance().getShop().setDisableCustomerOrderNotes(notesEdit.getText().toString());

                            // finish and pass result
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // This runs after every outcome; on success the activity is already finishing.
                disableSwitch.setEnabled(true);
                notesEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("disable", disableSwitch.isChecked() ? "1" : "0"),
                new Pair("disable_notes", notesEdit.getText().toString())
        );

    }
}
