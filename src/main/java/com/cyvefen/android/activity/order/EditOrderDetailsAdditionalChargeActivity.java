/*
 * Edits an order's additional charge and returns the updated order to the caller. The field starts
 * with the order's current charge, formatted for the locale. Saving sends the parsed value to the
 * service. Only a "SUCCESS" return_data writes the value into the local OrderItem, recomputes its
 * amount, and sends it back as "orderItem" with RESULT_OK.
 */
package com.cyvefen.android.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;

import org.json.JSONObject;

public class EditOrderDetailsAdditionalChargeActivity extends BasicActivity {

    private EditText additionalChargeEdit;
    private Button saveButton;

    private OrderItem orderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_order_details_additional_charge);

        // The starting intent must carry the order under "orderItem"; its id and current charge
        // are used right away.
        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        additionalChargeEdit = (EditText) findViewById(R.id.editOrderDetailsAdditionalChargeEdit);
        saveButton = (Button) findViewById(R.id.editOrderDetailsAdditionalChargeSaveButton);

        // The key listener allows the same decimal separator that getLocalizedStringFromDouble
        // uses for the prefilled value, so the starting text can be edited and parsed again.
        additionalChargeEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        additionalChargeEdit.setText(AppGlobal.getLocalizedStringFromDouble(orderItem.getAdditionalCharge(), 2));
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // AppGlobal.isDouble is the only check on the text before it is parsed and sent.
        if(!AppGlobal.isDouble(additionalChargeEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的其它费用", Toast.LENGTH_LONG).show();
        }
        else {
            // Disabling the field keeps its text equal to what was sent, so the value written back
            // on success matches what the server stored.
            additionalChargeEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            new ServiceAdapter("edit_order_details_additional_charge/update_additional_charge", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject response) {

                    if (status.equals("SUCCESS")) {

                        try {
                            // The service reports success through the "return_data" string. Any
                            // other value is a failure, and a missing key throws into the catch
                            // below.
                            if(response.getString("return_data").equals("SUCCESS")) {
                                // The local order changes only after the server confirms, using
                                // the text that was locked during the request.
                                orderItem.setAdditionalCharge(AppGlobal.getDoubleFromLocalizedString(additionalChargeEdit.getText().toString(), 2));
                                // The amount is recomputed after the charge is set, so the order
                                // handed back carries a total that includes the new charge.
                                orderItem.updateOrderAmount();

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("orderItem", orderItem);
                                Intent returnIntent = new Intent();
                                returnIntent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception ex)
                        {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // This runs on every path, so a failed save leaves the field editable for
                    // another try.
                    additionalChargeEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("order_id", orderItem.getOrderId()),
                    new Pair<Object, Object>("additional_charge", AppGlobal.getDoubleFromLocalizedString(additionalChargeEdit.getText().toString(), 2)));
        }
    }
}
