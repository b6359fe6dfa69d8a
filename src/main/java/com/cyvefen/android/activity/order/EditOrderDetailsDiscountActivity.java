/*
 * Edits an order's discount, starting from the OrderItem passed in the launching Intent under
 * "orderItem". Typing is limited to a sign, digits and the locale's decimal point, and the value
 * is shown and parsed through AppGlobal's localized number helpers with 2 as their second
 * argument. Saving first checks the text with isDouble. Only valid text locks the inputs and sends
 * the parsed number with the shop and order ids. On a SUCCESS reply at both levels, the discount
 * is written to the OrderItem, updateOrderAmount is called, and the item is returned with
 * RESULT_OK.
 */
package com.cyvefen.android.activity.order;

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

public class EditOrderDetailsDiscountActivity extends BasicActivity {

    private OrderItem orderItem;

    private EditText discountEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_discount);

        // The caller must supply this extra, and the updated item is returned under the same key.
        orderItem = (OrderItem)(getIntent().getExtras().getSerializable("orderItem"));

        discountEdit = (EditText)findViewById(R.id.editOrderDetailsDiscountEdit);
        saveButton = (Button)findViewById(R.id.editOrderDetailsDiscountSaveButton);

        // Allows only a minus sign, digits and the decimal point from AppGlobal. For example, if
        // that point is ',' the accepted set is '-0123456789,'. The filter does not check the
        // order of the characters, which is why saving tests the text with isDouble.
        discountEdit.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        // Shown through the localized formatter with the same 2 used when parsing, so display and
        // parsing follow one format.
        discountEdit.setText(AppGlobal.getLocalizedStringFromDouble(orderItem.getDiscount(), 2));
    }

    public void backButtonPress(View v) { finish(); }

    public void saveButtonPress(View v) {
        // Validation runs before anything is locked, so invalid text only shows a toast and leaves
        // the screen editable with nothing sent.
        if ( !AppGlobal.isDouble(discountEdit.getText().toString()) ) {
            Toast.makeText(getApplicationContext(), "请输入有效的折扣", Toast.LENGTH_LONG).show();
        } else {
            // Locked so the text parsed again in onComplete equals the value that was sent.
            discountEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter adapter = new ServiceAdapter("edit_order_details_discount/update_discount", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject returnData) {
                    if ( result.equals("SUCCESS") ) {
                        try {
                            // The service result and return_data must both be SUCCESS; a missing
                            // return_data or a parse error ends in the catch.
                            if ( returnData.getString("return_data").equals("SUCCESS") ) {
                                // Uses the same parse call as the request, so the stored discount
                                // equals the value sent.
                                orderItem.setDiscount(AppGlobal.getDoubleFromLocalizedString(discountEdit.getText().toString(), 2));
                                // Called after setDiscount, so it works from the new discount
                                // before the item is returned.
                                orderItem.updateOrderAmount();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("orderItem", orderItem);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                EditOrderDetailsDiscountActivity.this.setResult(RESULT_OK, intent);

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
                    // Runs on every outcome, even after finish(), so a failed save can be
                    // repeated.
                    discountEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });
            // The discount is sent as the parsed double rather than as the raw localized text.
            adapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("order_id", orderItem.getOrderId()),
                    new Pair("discount", AppGlobal.getDoubleFromLocalizedString(discountEdit.getText().toString(), 2)));
        }
    }
}
