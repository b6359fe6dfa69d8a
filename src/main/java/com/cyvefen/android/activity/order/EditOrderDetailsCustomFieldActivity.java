/*
 * Edits the value of one custom field of an order, given an OrderCustomFieldItem passed in the
 * launching Intent under "orderCustomFieldItem". Saving locks the field and sends the shop id, the
 * item's order and field ids and the new text. On a SUCCESS reply at both levels it writes the
 * value into the item, returns it to the caller as RESULT_OK and closes. Any other outcome shows a
 * failure toast and unlocks the field so the user can try again.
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
import com.cyvefen.android.data.OrderCustomFieldItem;

import org.json.JSONObject;

public class EditOrderDetailsCustomFieldActivity extends BasicActivity {

    private OrderCustomFieldItem customFieldItem;

    private EditText customFieldEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_custom_field);

        // The caller must supply this extra, and the same key carries the updated item back.
        customFieldItem = (OrderCustomFieldItem)(getIntent().getExtras().getSerializable("orderCustomFieldItem"));

        customFieldEdit = (EditText)findViewById(R.id.editOrderDetailsCustomFieldEdit);
        saveButton = (Button)findViewById(R.id.editOrderDetailsCustomFieldSaveButton);

        customFieldEdit.setText(customFieldItem.getValue());
    }

    public void backButtonPress(View v) { finish(); }

    public void saveButtonPress(View v) {
        // The field is locked so the text read in onComplete equals the value that was sent.
        customFieldEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter adapter = new ServiceAdapter("edit_order_details_custom_field/update_custom_field", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if ( result.equals("SUCCESS") ) {
                    try {
                        // The service result and return_data must both be SUCCESS. A missing
                        // return_data throws and lands in the catch.
                        if ( returnData.getString("return_data").equals("SUCCESS") ) {
                            // The local item changes only after the server has accepted the value.
                            customFieldItem.setValue(customFieldEdit.getText().toString());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderCustomFieldItem", customFieldItem);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            EditOrderDetailsCustomFieldActivity.this.setResult(RESULT_OK, intent);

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
                // Runs after every outcome, even after finish(), so a failed save can be repeated.
                customFieldEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });
        // order_id and field_id both come from the passed item, and together they pick which field
        // of which order is updated.
        adapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("order_id", customFieldItem.getOrderId()),
                new Pair("field_id", customFieldItem.getFieldId()),
                new Pair("value", customFieldEdit.getText().toString()));
    }
}
