/*
 * Collects a refund amount and notes for one order and posts them to the refund service. The order
 * comes in through the "orderItem" extra. On save, the amount is checked and the inputs are locked
 * while the request runs. The callback either hands back the created OrderRefundItem as
 * "orderRefundItem" with RESULT_OK and finishes, or shows a message and unlocks the inputs.
 */
package com.cyvefen.android.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderRefundItem;

import org.json.JSONObject;

public class CreateOrderDetailsRefundActivity extends AppCompatActivity {

    private EditText amountEdit;
    private EditText notesEdit;
    private Button saveButton;

    private OrderItem orderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_order_details_refund);

        // The starting intent must carry an "orderItem" extra, because its order id is sent with
        // every refund request.
        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        amountEdit = (EditText) findViewById(R.id.createOrderDetailsRefundAmountEdit);
        notesEdit = (EditText) findViewById(R.id.createOrderDetailsRefundNotesEdit);
        saveButton = (Button) findViewById(R.id.createOrderDetailsRefundSaveButton);

        // Only digits and the decimal separator from AppGlobal can be typed, so the text matches
        // what getDoubleFromLocalizedString parses when the request is built.
        amountEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Both an empty field and text that AppGlobal.isDouble rejects stop the request before any
        // input is locked.
        if(TextUtils.isEmpty(amountEdit.getText().toString()) || !AppGlobal.isDouble(amountEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的退款金额", Toast.LENGTH_LONG).show();
        }
        else {
            // Locking the fields and the button blocks a second submission, and keeps the amount
            // unchanged while the request runs.
            amountEdit.setEnabled(false);
            notesEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            new ServiceAdapter("create_order_details_refund/create_refund", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject response) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject jsonData = response.getJSONObject("return_data");
                            OrderRefundItem orderRefund = new OrderRefundItem(jsonData);

                            // The refund id comes back as a string. A positive number means a
                            // refund was created. Text that is not a number makes Integer.valueOf
                            // throw, and that lands in the catch below as a save failure.
                            Integer orderRefundIdNumber = Integer.valueOf(orderRefund.getOrderRefundId());
                            if(orderRefundIdNumber > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("orderRefundItem", orderRefund);
                                Intent returnIntent = new Intent();
                                returnIntent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                            else if (orderRefund.getOrderRefundId().equals("-2")) {
                                Toast.makeText(getApplicationContext(), "退款记录已达上限", Toast.LENGTH_LONG).show();
                            }
                            else if (orderRefund.getOrderRefundId().equals("-3")) {
                                Toast.makeText(getApplicationContext(), "添加失败，退款总金额超过订单金额。", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // This also runs on the success path, right after finish() has been requested,
                    // so every branch leaves the inputs enabled.
                    amountEdit.setEnabled(true);
                    notesEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("order_id", orderItem.getOrderId()),
                    new Pair<Object, Object>("refund_amount", AppGlobal.getDoubleFromLocalizedString(amountEdit.getText().toString(), 2)),
                    new Pair<Object, Object>("notes", notesEdit.getText().toString()));
        }
    }
}
