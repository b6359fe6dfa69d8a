/*
 * Edits the seller's comment on an order received as the serialized "orderItem" extra: the current
 * comment fills the text field, and saving posts it with the shop and order ids. On a confirmed
 * success the comment is copied into the item and handed back to the caller with RESULT_OK, and
 * any other outcome shows a failure toast. The field and button stay disabled between the request
 * and its reply.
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

public class EditOrderDetailsSellerCommentActivity extends BasicActivity {
    private EditText commentEdit;
    private OrderItem orderItem;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_seller_comment);

        Bundle extras = getIntent().getExtras();
        // Must be present in the launching intent; orderItem is read again when saving, for the
        // order id and to store the updated comment.
        orderItem = (OrderItem) extras.getSerializable("orderItem");
        commentEdit = (EditText) findViewById(R.id.editOrderDetailsSellerCommentEdit);
        saveButton = (Button) findViewById(R.id.editOrderDetailsSellerCommentSaveButton);
        commentEdit.setText(orderItem.getSellerComment());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Disabling first keeps the comment text fixed until the reply, so the value copied into
        // orderItem is the one the server accepted.
        commentEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("edit_order_details_seller_comment/update_seller_comment", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String resultCode, JSONObject resultData) {
                if (resultCode.equals("SUCCESS")) {
                    try {
                        if (resultData.getString("return_data").equals("SUCCESS")) {
                            // The item changes only after the server confirms, and a failed save
                            // returns nothing to the caller.
                            orderItem.setSellerComment(commentEdit.getText().toString());

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", orderItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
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

                // Runs after every reply, so after a failure the user can edit and retry.
                commentEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("order_id", orderItem.getOrderId()),
                new Pair("comment", commentEdit.getText().toString()));
    }
}
