/*
 * Edits the shop code, starting from the value cached in AppGlobal. Input of at least 3 characters
 * that passes AppGlobal.isStringAlphaNumericHyphen is sent to "edit_shop_code/update_code". A
 * "SUCCESS" reply updates the cached shop and returns RESULT_OK. "SHOP_CODE_EXISTS" shows a
 * duplicate message, and any other outcome shows a generic failure, leaving the editor open for
 * another try.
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

public class EditShopCodeActivity extends AppCompatActivity {

    private EditText codeEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_code);

        codeEdit = (EditText) findViewById(R.id.editShopCodeEdit);
        saveButton = (Button) findViewById(R.id.editShopCodeSaveButton);

        codeEdit.setText(AppGlobal.getInstance().getShop().getShopCode());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Length is checked before format: "ab" is rejected here, while "abc" goes on to the
        // format check.
        if (TextUtils.isEmpty(codeEdit.getText().toString()) || codeEdit.getText().toString().length() < 3) {
            Toast.makeText(getApplicationContext(), "请填写三个字符以上的店铺标识", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isStringAlphaNumericHyphen(codeEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "店铺标识只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
        } else {
            // The field and the button stay disabled while the request runs, so the text cannot
            // change and the save cannot be sent twice.
            codeEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter saveAdapter = new ServiceAdapter("edit_shop_code/update_code", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject data) {
                    if (status.equals("SUCCESS")) {
                        try {
                            // Here return_data is read as a plain string status, not as an object.
                            String returnData = data.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // Caches the text from the still-disabled field, which equals what
                                // was sent, so the calling screen can read the new code from
                                // AppGlobal.
                                AppGlobal.getInstance().getShop().setShopCode(codeEdit.getText().toString());

                                // No data is attached; the caller relies on the cached shop
                                // instead.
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

                    // Runs after every outcome, including success where finish() has already been
                    // called.
                    codeEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                };
            });
            saveAdapter.execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("code", codeEdit.getText().toString())
            );
        }
    }

}
