/*
 * Lets a shop user raise or lower one customer's point balance by a typed amount, then hands the
 * updated customer back to the screen that opened it. onCreate reads the "mode" and "customerItem"
 * extras and sets the label and hint to match the mode. saveButtonPress checks the input, turns it
 * into a signed change, computes the expected new balance locally and sends the change to the
 * change_customer_point/update_point service. The customer's points are replaced by that local
 * total and returned with RESULT_OK only when the service answers SUCCESS with return_data
 * SUCCESS; otherwise a toast is shown and the form is unlocked.
 */
package com.cyvefen.android.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;

import org.json.JSONObject;

public class ChangeCustomerPointActivity extends BasicActivity {

    /**
     * Expected to be "increase" or "decrease". Any other value shows an error label, and
     * saveButtonPress then treats the amount as an increase, because only "decrease" adds a minus
     * sign.
     */
    private String mode;
    /**
     * The customer being edited. Its points string is parsed as an integer, and this same object
     * is handed back to the caller after a successful save.
     */
    private ShopCustomerItem customerItem;

    private TextView valueLabelText;
    private EditText valueEdit;
    private TextView valueHintText;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_customer_point);

        // The extras must carry "mode"; if it is missing, mode.equals below throws.
        Bundle extras = getIntent().getExtras();
        mode = extras.getString("mode");
        customerItem = (ShopCustomerItem) extras.getSerializable("customerItem");

        valueLabelText = (TextView) findViewById(R.id.changeCustomerPointValueTextView);
        valueEdit = (EditText) findViewById(R.id.changeCustomerPointValueEdit);
        valueHintText = (TextView) findViewById(R.id.changeCustomerPointDecreaseLabelText);
        saveButton = (Button) findViewById(R.id.changeCustomerPointSaveButton);

        // The hint text is visible only in decrease mode.
        if (mode.equals("increase")) {
            valueLabelText.setText("增加积分");
            valueHintText.setVisibility(View.GONE);
        } else if (mode.equals("decrease")) {
            valueLabelText.setText("减少积分");
            valueHintText.setVisibility(View.VISIBLE);
        } else {
            valueLabelText.setText("错误");
            valueHintText.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {

        // Rejects text that AppGlobal.isInteger does not accept before anything is parsed, so the
        // Integer.valueOf calls below only see text that passed this check.
        if (!AppGlobal.isInteger(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的积分", Toast.LENGTH_LONG).show();
            return;
        }

        // Rewrites the field as its absolute value so the sign comes only from the mode. Typing
        // -30 in decrease mode becomes 30 and is sent as -30, exactly as if 30 had been typed.
        valueEdit.setText(String.valueOf(Math.abs(Integer.valueOf(valueEdit.getText().toString()))));

        String value = valueEdit.getText().toString();
        if (mode.equals("decrease")) {
            value = "-" + value;
        }

        // The expected balance is computed before the request. Current points 120 with value -30
        // give 90. The listener captures this number and stores it on the customer only after the
        // server confirms.
        int newPoints = Integer.valueOf(customerItem.getPoints()) + Integer.valueOf(value);

        // Locks the field and button while the request is in flight so the same change is not sent
        // twice. onComplete unlocks them on every path, including success just before finish.
        valueEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("change_customer_point/update_point", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String responseStatus, JSONObject result) {
                // There are two levels of success: responseStatus reports the call itself, and
                // return_data reports whether the points were changed.
                if (responseStatus.equals("SUCCESS")) {
                    try {
                        String returnData = result.getString("return_data");
                        if (returnData.equals("SUCCESS")) {
                            customerItem.setPoints(String.valueOf(newPoints));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("customerItem", customerItem);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtras(bundle);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } else if (returnData.equals("LIMIT")){
                            Toast.makeText(getApplicationContext(), "操作过于频繁，请稍后再试。", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // A missing or non-string return_data lands here and is reported as an
                        // ordinary save failure.
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // handle failure
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                valueEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("shop_customer_id", customerItem.getShopCustomerId()),
                new Pair<Object, Object>("value", value)
        );
    }
}
