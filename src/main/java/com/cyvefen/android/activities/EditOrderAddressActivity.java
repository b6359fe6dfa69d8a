/*
 * Edits an order's address text, saves it through ServiceAdapter.updateOrderAddress and returns
 * the new address to the caller. The save handler disables the field and save button, shows the
 * progress bar and hides the back button. mhandler reverses these steps on a service error or a
 * non-SUCCESS reply. On SUCCESS it finishes with RESULT_OK and the extras "action" = "UPDATE" and
 * "orderAddress".
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

public class EditOrderAddressActivity extends AppCompatActivity {
    private String orderId;
    private EditText editText;
    private Button saveButton;
    private ImageButton backButton;
    private ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_address);

        Intent intent = getIntent();
        // Comes only from the launching intent's "orderId" extra and is sent unchanged with the
        // update.
        orderId = intent.getStringExtra("orderId");

        editText = findViewById(R.id.editOrderAddressEdit);
        editText.setText(intent.getStringExtra("orderAddress"));

        saveButton = findViewById(R.id.editOrderAddressSaveButton);
        loadingIndicator = findViewById(R.id.editOrderAddressProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = findViewById(R.id.editOrderAddressBackButton);
    }

    public void editOrderAddressBackButtonPress(View view) {
        finish();
    }

    public void editOrderAddressSaveButtonPress(View view) {
        // The text is not checked, so an empty address is sent as it is.
        editText.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        ServiceAdapter.updateOrderAddress(AppGlobal.getInstance().getShopInfo().getShopId(),
                orderId, editText.getText().toString(), mhandler);
    }

    /**
     * Created with the activity on the UI thread, so its replies run there and may change the
     * views; the "func" entry names the call that replied.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            final String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditOrderAddressActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditOrderAddressActivity.this, statusError);
                }

                // Restoring every control lets the user retry or leave after a network or status
                // error.
                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER_ADDRESS)) {
                String result = bundle.getString("retData");
                if (result.equals("SUCCESS")) {
                    Intent intent = new Intent();
                    intent.putExtra("action", "UPDATE");
                    // The field has stayed disabled since the save press, so the address returned
                    // is the one that was sent.
                    intent.putExtra("orderAddress", editText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    editText.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
