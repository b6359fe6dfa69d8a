/*
 * Lets the user add points to or take points from one shop customer, sends the signed change to
 * the service, and returns the updated customer to the caller. onCreate reads the "mode" and
 * "customerItem" extras and labels the screen for increase or decrease; any other mode gets an
 * error label. saveButtonPress checks the input, turns it into a positive number, adds a minus
 * sign in decrease mode, and works out the expected new total locally. The form stays disabled
 * until the callback runs; on success the callback writes that total into customerItem and
 * finishes with RESULT_OK.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;

import org.json.JSONObject;

public class ChangeCustomerPointActivity extends BasicActivity {

    /**
     * Set once from the intent. saveButtonPress compares it only with "decrease", so any other
     * value is sent as a positive change.
     */
    private String mode; // increase or decrease

    private TextView valueLabelText;
    private EditText valueEdit;
    private TextView valueHintText;
    private Button saveButton;
    private ShopCustomerItem customerItem;

    /*
    This is the "Increase Point" and "Decrease Point" page.

    There are two modes:
       1. increase point
       2. decrease point

    Features:
        - modify customer points
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_customer_point);

        Bundle bundle = this.getIntent().getExtras();
        this.mode = bundle.getString("mode");
        // The customer arrives as a Serializable under "customerItem". Its points are held as a
        // string and parsed when saving.
        this.customerItem = (ShopCustomerItem) bundle.getSerializable("customerItem");

        valueLabelText = (TextView)this.findViewById(R.id.changeCustomerPointValueTextView);
        valueEdit = (EditText)this.findViewById(R.id.changeCustomerPointValueEdit);
        // This hint is shown only in decrease mode.
        valueHintText = (TextView)this.findViewById(R.id.changeCustomerPointDecreaseLabelText);
        saveButton = (Button)this.findViewById(R.id.changeCustomerPointSaveButton);

        if (this.mode.equals("increase")) {
            valueLabelText.setText("增加积分");
            valueHintText.setVisibility(View.GONE);
        }
        else if (this.mode.equals("decrease")) {
            valueLabelText.setText("减少积分");
            valueHintText.setVisibility(View.VISIBLE);
        }
        else {
            valueLabelText.setText("错误");
            valueHintText.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // AppGlobal.isInteger gates the parsing below, so Integer.valueOf is expected to succeed
        // on input that passes.
        if (!AppGlobal.isInteger(valueEdit.getText().toString())) {
            Toast toast = Toast.makeText(getApplicationContext(), "请输入有效的积分", Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // change to absolute value
        valueEdit.setText(String.valueOf(Math.abs(Integer.valueOf(valueEdit.getText().toString()))));

        // make number negative if decrease mode
        String pointValue = valueEdit.getText().toString();
        // Example: typed "-15" has already become "15" above; decrease mode sends "-15" and
        // increase mode sends "15", so the typed sign never matters.
        if (this.mode.equals("decrease")) {
            pointValue = "-" + pointValue;
        }

        // calculate point value
        int originalValue = Integer.valueOf(this.customerItem.getPoints());
        int addValue = Integer.valueOf(pointValue);
        // The total is only for the local copy: with 40 points and a decrease of 15, newValue is
        // 25. The server receives just the change in "value".
        final int newValue = originalValue + addValue;

        // Disabling the field and button blocks a second submission while the request is pending;
        // the callback enables them again on every path.
        valueEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter sa = new ServiceAdapter("change_customer_point/update_point", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        String serverResult = jsonObject.getString("return_data");
                        // return_data must itself be "SUCCESS". Only then is newValue, captured as
                        // a final local, stored in customerItem and returned to the caller under
                        // "customerItem".
                        if (serverResult.equals("SUCCESS")) {
                            // assign to customer item object
                            ChangeCustomerPointActivity.this.customerItem.setPoints(String.valueOf(newValue));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("customerItem", ChangeCustomerPointActivity.this.customerItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            ChangeCustomerPointActivity.this.setResult(RESULT_OK, intent);
                            ChangeCustomerPointActivity.this.finish();
                        }
                        else {
                            Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    catch (Exception e) {
                        Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                    toast.show();
                }

                // This also runs on success, after finish() has been requested.
                valueEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });
        // Sends the signed change string rather than newValue, together with the shop id and the
        // customer's shop customer id.
        sa.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("shop_customer_id", this.customerItem.getShopCustomerId()),
                new Pair("value", pointValue));

    }
}
