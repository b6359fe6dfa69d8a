/*
 * Edits the per-IP order count limit in the same way as the per-customer editor, but calls
 * "edit_shop_ip_order_limit/update_order_count_limit". The value comes in and goes back out under
 * the same "orderCountLimit" extra key. It is sent unchecked as order_count_limit, and only a
 * "SUCCESS" reply closes the screen with RESULT_OK.
 */
package com.cyvefen.android.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class EditShopIPOrderLimitActivity extends AppCompatActivity {

    private EditText contentEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_ip_order_limit);

        contentEdit = (EditText) findViewById(R.id.editShopIPOrderLimitEdit);
        saveButton = (Button) findViewById(R.id.editShopIPOrderLimitSaveButton);

        // A missing extra gives null, which leaves the field empty.
        contentEdit.setText(getIntent().getStringExtra("orderCountLimit"));
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // The field and the button stay locked until the reply arrives, so the text sent and the
        // text returned are the same.
        contentEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter saveAdapter = new ServiceAdapter("edit_shop_ip_order_limit/update_order_count_limit", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS")) {
                    try {
                        String returnData = data.getString("return_data");
                        if (returnData.equals("SUCCESS")) {
                            Bundle bundle = new Bundle();

                            // The key matches the one read in onCreate, so a caller can use a
                            // single key for both directions.
                            bundle.putString("orderCountLimit", contentEdit.getText().toString());

                            Intent mIntent = new Intent();
                            mIntent.putExtras(bundle);
                            setResult(RESULT_OK, mIntent);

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

                // Runs after every outcome, including success after finish().
                contentEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            };
        });
        // The shop id comes from the cached AppGlobal shop, so that shop must be loaded before
        // this screen opens.
        saveAdapter.execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("order_count_limit", contentEdit.getText().toString())
        );
    }

}
