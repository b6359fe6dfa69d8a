/*
 * Edits the shop name, starting from the cached AppGlobal shop. A name of at least 3 characters is
 * sent to "edit_shop_name/update_name". A "SUCCESS" reply writes the new name into the cached shop
 * and closes with RESULT_OK. "SHOP_CODE_EXISTS" shows the same shop-code message as the code
 * editor, and other outcomes show a generic failure.
 */
package com.cyvefen.android.activity.shop;

import android.os.Bundle;
import android.text.TextUtils;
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

public class EditShopNameActivity extends AppCompatActivity {

    private EditText nameEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_name);

        nameEdit = (EditText) findViewById(R.id.editShopNameEdit);
        saveButton = (Button) findViewById(R.id.editShopNameSaveButton);

        nameEdit.setText(AppGlobal.getInstance().getShop().getShopName());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Only the length is checked, unlike the code editor: "ab" is rejected, and any 3
        // characters, including spaces or symbols, are sent.
        if (TextUtils.isEmpty(nameEdit.getText().toString()) || nameEdit.getText().toString().length() < 3) {
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺名称", Toast.LENGTH_LONG).show();
        } else {
            // The field stays disabled until the reply arrives, so the name cached on success
            // equals the one sent.
            nameEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter saveAdapter = new ServiceAdapter("edit_shop_name/update_name", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject data) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnData = data.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // Updates the shared shop object, so other screens reading
                                // AppGlobal see the new name without reloading.
                                AppGlobal.getInstance().getShop().setShopName(nameEdit.getText().toString());

                                setResult(RESULT_OK);

                                finish();
                            } else if (returnData.equals("SHOP_CODE_EXISTS")) {
                                Toast.makeText(getApplicationContext(), "店铺标识已经存在，请更换店铺标识。", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Runs after every outcome, so a rejected name can be corrected and saved
                    // again.
                    nameEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                };
            });
            saveAdapter.execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("name", nameEdit.getText().toString())
            );
        }
    }

}
