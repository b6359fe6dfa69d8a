/*
 * Lets the user edit the phone number of an order that arrives as the serialized "orderItem"
 * extra, posts the new value to the server and, on success, returns the updated item to the
 * caller. onCreate must run first, because it fills the orderItem and view fields that
 * saveButtonPress and its server listener read. Saving locks the input until the listener runs,
 * then unlocks it whatever the outcome.
 */
package com.cyvefen.android.activity.order;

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

public class EditOrderDetailsPhoneActivity extends BasicActivity {
    private EditText phoneEdit;
    private OrderItem orderItem;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_phone);

        Bundle extras = getIntent().getExtras();
        // The launching intent must supply this extra, and the cast assumes it holds an OrderItem.
        orderItem = (OrderItem) extras.getSerializable("orderItem");
        phoneEdit = (EditText) findViewById(R.id.editOrderDetailsPhoneEdit);
        saveButton = (Button) findViewById(R.id.editOrderDetailsPhoneSaveButton);
        phoneEdit.setText(orderItem.getPhone());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Disabling the field and button before the request keeps the text sent to the server the
        // same as the text copied into orderItem on success, and stops a second tap from sending a
        // duplicate request.
        phoneEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("edit_order_details_phone/update_phone", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String resultCode, JSONObject resultData) {
                // Success needs both a SUCCESS result code from the adapter and a return_data
                // string of SUCCESS. Any other value, or a missing return_data that makes
                // getString throw, ends in the same failure toast.
                if (resultCode.equals("SUCCESS")) {
                    try {
                        if (resultData.getString("return_data").equals("SUCCESS")) {
                            orderItem.setPhone(phoneEdit.getText().toString());

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", orderItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            // The edited item goes back under the same "orderItem" key it arrived
                            // with, so the caller reads it the way it wrote it.
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                phoneEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("order_id", orderItem.getOrderId()),
                new Pair("phone", phoneEdit.getText().toString()));
    }
}
