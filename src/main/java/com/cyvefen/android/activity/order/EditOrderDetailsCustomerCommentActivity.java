/*
 * Edits the customer comment of an order passed in the launching Intent under "orderItem". The
 * text field is prefilled from getOrderComment. Saving locks the inputs and sends the shop id,
 * order id and text. Only when the service result and its return_data both equal SUCCESS is the
 * comment stored into the OrderItem and returned under the same key with RESULT_OK; any other
 * result, including a parse error, shows a failure toast and re-enables the inputs.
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

public class EditOrderDetailsCustomerCommentActivity extends BasicActivity {

    private OrderItem orderItem;

    private EditText commentEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_customer_comment);

        // The caller must supply this extra, and the updated item is returned under the same key.
        orderItem = (OrderItem)(getIntent().getExtras().getSerializable("orderItem"));

        commentEdit = (EditText)findViewById(R.id.editOrderDetailsCustomerCommentEdit);
        saveButton = (Button)findViewById(R.id.editOrderDetailsCustomerCommentSaveButton);

        commentEdit.setText(orderItem.getOrderComment());
    }

    public void backButtonPress(View v) { finish(); }

    public void saveButtonPress(View v) {
        // Locking the inputs keeps the comment read back on success equal to the one sent.
        commentEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter adapter = new ServiceAdapter("edit_order_details_customer_comment/update_customer_comment", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if ( result.equals("SUCCESS") ) {
                    try {
                        // A missing return_data makes getString throw, which is handled by the
                        // same failure toast.
                        if ( returnData.getString("return_data").equals("SUCCESS") ) {
                            // The OrderItem is changed only after the server confirms, so a failed
                            // save leaves the caller's copy untouched.
                            orderItem.setOrderComment(commentEdit.getText().toString());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", orderItem);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            EditOrderDetailsCustomerCommentActivity.this.setResult(RESULT_OK, intent);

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
                // Re-enabled on every path, even after finish(), so the user can retry after a
                // failure.
                commentEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });
        // The comment is read here, before the request starts, while the field is already locked.
        adapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("order_id", orderItem.getOrderId()),
                new Pair("comment", commentEdit.getText().toString()));
    }
}
