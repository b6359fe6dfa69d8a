/*
 * Edits an order's address and returns the updated order to the caller. The field starts with the
 * current address. Saving sends the text as it stands, empty included, with no check. A "SUCCESS"
 * return_data copies it into the OrderItem, which is passed back as "orderItem" with RESULT_OK;
 * any other outcome shows a failure message and unlocks the inputs.
 */
package com.cyvefen.android.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class EditOrderDetailsAddressActivity extends BasicActivity {

    private EditText addressEdit;
    private Button saveButton;

    private OrderItem orderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_order_details_address);

        // The starting intent must carry the order under "orderItem"; its id goes with the update
        // and its address fills the field.
        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        addressEdit = (EditText) findViewById(R.id.editOrderDetailsAddressEdit);
        saveButton = (Button) findViewById(R.id.editOrderDetailsAddressSaveButton);

        addressEdit.setText(orderItem.getAddress());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // The inputs are locked before the request so the text cannot change between sending it
        // and copying it into the order.
        addressEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("edit_order_details_address/update_address", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject response) {

                if (status.equals("SUCCESS")) {

                    try {
                        // Only a "SUCCESS" string in return_data counts as saved; a missing key
                        // throws and is reported the same way as a failure.
                        if(response.getString("return_data").equals("SUCCESS")) {
                            // The local order is updated only after the server confirms, so a
                            // failed save leaves the caller's order as it was.
                            orderItem.setAddress(addressEdit.getText().toString());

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

                // This runs on every branch, so the user can edit and try again after a failure.
                addressEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("order_id", orderItem.getOrderId()),
                new Pair<Object, Object>("address", addressEdit.getText().toString()));
    }
}
