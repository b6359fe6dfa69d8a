/*
 * Collects a tax name and rate, checks them locally, and posts them to the create_shop_tax service
 * for the current shop. saveButtonPress validates the input, locks the form and sends the request.
 * The ServiceAdapter callback then either returns the created ShopTaxItem to the calling activity
 * under the "shopTaxItem" extra with RESULT_OK, or shows an error and unlocks the form.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopTaxItem;

import org.json.JSONObject;

public class CreateShopTaxActivity extends AppCompatActivity {

    private EditText nameEdit, rateEdit;
    private Button saveButton;
    private TextView hintTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shop_tax);

        nameEdit = (EditText) findViewById(R.id.createShopTaxNameEdit);
        rateEdit = (EditText) findViewById(R.id.createShopTaxRateEdit);
        saveButton = (Button) findViewById(R.id.createShopTaxSaveButton);
        hintTextView = (TextView) findViewById(R.id.createShopTaxHintText);

        // Only digits and the app's decimal separator can be typed, so a minus sign can never be
        // entered.
        rateEdit.setKeyListener(
                DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint())
        );

        // The example 0.15 is formatted by the same localized helper that parses the input, so the
        // hint shows the exact form the field accepts.
        hintTextView.setText("税率范围要在 0-1 之间：如税率为 15%，请填入 " +
                AppGlobal.getLocalizedStringFromDouble(0.15, 2) + "。");
    }

    // UI Actions
    public void backButtonPress(View sender) {
        finish();
    }

    public void saveButtonPress(View sender) {

        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入税种名称", Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppGlobal.isDouble(rateEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的税率", Toast.LENGTH_LONG).show();
            return;
        }

        // The range is 0 inclusive to 1 exclusive: "0.15" passes as 0.15, while "1" parses to 1.00
        // and is rejected because the upper test is strict.
        if (!(AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 2) >= 0.00 &&
                AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 2) < 1.00)
        ) {
            Toast.makeText(getApplicationContext(), "税率范围要在 0-1 之间", Toast.LENGTH_LONG).show();
            return;
        }

        // Inputs stay locked until onComplete runs, which blocks a second submit while the request
        // is pending.
        nameEdit.setEnabled(false);
        rateEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // The rate is sent as the parsed double rather than the raw text.
        new ServiceAdapter("create_shop_tax/create_shop_tax", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject r = returnData.getJSONObject("return_data");
                        ShopTaxItem item = new ShopTaxItem(r);

                        // A positive id means the tax was created. Integer.valueOf throws on a
                        // non-numeric id, and the catch below turns that into the generic failure
                        // toast.
                        if (Integer.valueOf(item.getShopTaxId()) > 0) {
                            Bundle data = new Bundle();
                            data.putSerializable("shopTaxItem", item);
                            Intent intent = new Intent();
                            intent.putExtras(data);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // An id of "-2" gets its own message about the shop reaching its
                            // tax-type limit; any other non-positive id is a plain failure.
                            if (item.getShopTaxId().equals("-2")) {
                                Toast.makeText(getApplicationContext(), "税种数量已达上限", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // This runs after every outcome; after success finish() has already been called.
                nameEdit.setEnabled(true);
                rateEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("tax_name", nameEdit.getText().toString()),
                new Pair("tax_rate", AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 2))
        );
    }
}
