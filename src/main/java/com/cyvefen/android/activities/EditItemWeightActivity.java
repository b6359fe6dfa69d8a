/*
 * Lets the user edit an item weight and hands it back to the calling activity as a "weight" extra.
 * The save handler first forces the text to a number. When itemId is "-1" it returns the value at
 * once; otherwise it sends it to ServiceAdapter.updateItemWeight and waits for mhandler. While the
 * call runs, the field and save button stay disabled. mhandler re-enables them on an error or
 * failure, and finishes with RESULT_OK on success.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

public class EditItemWeightActivity extends AppCompatActivity {
    /**
     * Taken from the "itemId" extra; the value "-1" selects the path in which nothing is sent to
     * the service and the weight is returned directly.
     */
    private String itemId;
    private EditText editText;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_weight);

        Intent intent = getIntent();
        itemId = intent.getStringExtra("itemId");

        editText = findViewById(R.id.editItemWeightEditText);
        editText.setText(intent.getStringExtra("weight"));

        saveButton = findViewById(R.id.editItemWeightSaveButton);
    }

    public void editItemWeightBackButtonPress(View view) {
        finish();
    }

    public void editItemWeightSaveButtonPress(View view) {
        // Empty text or text that AppGlobal.isDouble rejects is replaced by "0", so the
        // Double.valueOf calls below parse either accepted text or "0".
        if (editText.getText().toString().equals("")) {
            editText.setText("0");
        } else if (!AppGlobal.isDouble(editText.getText().toString())) {
            editText.setText("0");
        }

        if (itemId.equals("-1")) {
            Intent intent = new Intent();
            // The weight is returned in Double's own string form, so a typed "5" comes back as
            // "5.0".
            intent.putExtra("weight", String.valueOf(Double.valueOf(editText.getText().toString())));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Disabling the field keeps the text fixed until the reply arrives, so mhandler
            // returns the same value that was sent.
            editText.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");

            ServiceAdapter.updateItemWeight(AppGlobal.getInstance().getShopInfo().getShopId(),
                    itemId, editText.getText().toString(), mhandler);
        }
    }

    /**
     * Built while the activity is constructed on the UI thread, so replies are handled there and
     * may touch the views; each message names its call in the "func" entry.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            final String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditItemWeightActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditItemWeightActivity.this, statusError);
                }

                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_WEIGHT)) {
                String result = bundle.getString("retData");
                if (result.equals("SUCCESS")) {
                    Intent intent = new Intent();
                    intent.putExtra("weight", String.valueOf(Double.valueOf(editText.getText().toString())));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    editText.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
