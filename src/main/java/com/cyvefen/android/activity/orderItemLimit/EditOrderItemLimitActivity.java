/*
 * Edits or deletes one existing order item limit, passed in as "orderItemLimitItem". Saving checks
 * that the input is an integer, sends the new quantity, and on a confirmed success updates the
 * local copy and returns it with action "update". Deleting asks for confirmation, sends the
 * delete, and on success returns the item with action "delete". Both outcomes use RESULT_OK, so
 * the caller must read "action" to tell them apart. While a request runs the controls are
 * disabled, and the callback enables them again.
 */
package com.cyvefen.android.activity.orderItemLimit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItemLimitItem;

import org.json.JSONObject;

public class EditOrderItemLimitActivity extends AppCompatActivity {
    private OrderItemLimitItem orderItemLimitItem;

    //Views
    private EditText valueEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_item_limit);

        orderItemLimitItem = (OrderItemLimitItem) getIntent().getExtras().getSerializable("orderItemLimitItem");

        //Views
        valueEdit = findViewById(R.id.editOrderItemLimitQtyEdit);
        saveButton = findViewById(R.id.editOrderItemLimitSaveButton);
        deleteButton = findViewById(R.id.editOrderItemLimitDeleteButton);

        // The quantity limit is held as a string and shown as is.
        valueEdit.setText(orderItemLimitItem.getQuantityLimit());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Input must pass AppGlobal.isInteger before anything is sent; otherwise only a toast
        // appears and nothing is disabled.
        if (!AppGlobal.isInteger(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的数量", Toast.LENGTH_LONG).show();
        } else {
            // The box is locked because the success handler reads its text again to store the new
            // value, so it must still match what was sent.
            valueEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            new ServiceAdapter("edit_order_item_limit/update_order_item_limit", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String responseType, JSONObject responseData) {
                    if (responseType.equals("SUCCESS")) {
                        try {
                            // responseType only tells whether the call itself succeeded; the
                            // update counts only if return_data is the string "SUCCESS".
                            if (responseData.getString("return_data").equals("SUCCESS")) {
                                orderItemLimitItem.setQuantityLimit(valueEdit.getText().toString());

                                //Pass results back
                                Bundle bundle = new Bundle();
                                // Tells the caller to replace its copy of this limit rather than
                                // remove it.
                                bundle.putString("action", "update");
                                bundle.putSerializable("orderItemLimitItem", orderItemLimitItem);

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

                    // Runs after every outcome so the user can retry after a failure.
                    valueEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("order_item_limit_id", orderItemLimitItem.getOrderItemLimitId()),
                    new Pair<>("quantity_limit", valueEdit.getText().toString())
            );
        }
    }

    public void deleteButtonPress(View view) {
        // Nothing is sent until the user confirms; the cancel button only closes the dialog.
        new AlertDialog
                .Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // All three controls are disabled so no save can run alongside the
                                // delete.
                                valueEdit.setEnabled(false);
                                deleteButton.setEnabled(false);
                                saveButton.setEnabled(false);
                                deleteButton.setText("删除中 ...");

                                new ServiceAdapter("edit_order_item_limit/delete_order_item_limit", true, new ServiceAdapter.Listener() {
                                    @Override
                                    public void onComplete(String responseType, JSONObject responseData) {
                                        if (responseType.equals("SUCCESS")) {
                                            try {
                                                String returnDataStatus = responseData.getString("return_data");
                                                // As with saving, the delete counts only if
                                                // return_data is the string "SUCCESS".
                                                if (returnDataStatus.equals("SUCCESS")) {
                                                    //Pass results back
                                                    Bundle bundle = new Bundle();
                                                    // Tells the caller to remove this limit; the item is
                                                    // sent back unchanged.
                                                    bundle.putString("action", "delete");
                                                    bundle.putSerializable("orderItemLimitItem", orderItemLimitItem);

                                                    Intent intent = new Intent();
                                                    intent.putExtras(bundle);
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }

                                        // Restores the controls after a failed delete so the user
                                        // can try again.
                                        valueEdit.setEnabled(true);
                                        saveButton.setEnabled(true);
                                        deleteButton.setEnabled(true);
                                        deleteButton.setText("删除");
                                    }
                                }).execute(
                                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                        new Pair<>("order_item_limit_id", orderItemLimitItem.getOrderItemLimitId())
                                );
                            }
                        })
                .setNegativeButton("取消", null)
                .show();
    }
}
