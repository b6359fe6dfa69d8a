/*
 * Edits the postage of an order passed as the serialized "orderItem" extra. The current value is
 * shown as a localized two-decimal string and checked as a number before anything is sent. It is
 * then posted to the server, and on success written back into the item, which is returned to the
 * caller. onCreate sets up the fields that saveButtonPress and its server listener rely on, and
 * input stays locked while a request is pending.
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

public class EditOrderDetailsPostageActivity extends BasicActivity {
    private EditText postageEdit;
    private OrderItem orderItem;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_postage);

        Bundle extras = getIntent().getExtras();
        orderItem = (OrderItem) extras.getSerializable("orderItem");
        postageEdit = (EditText) findViewById(R.id.editOrderDetailsPostageEdit);
        saveButton = (Button) findViewById(R.id.editOrderDetailsPostageSaveButton);

        // Restricts typed characters to digits and the locale's decimal separator. It does not
        // check the overall format, which is left to isDouble in saveButtonPress.
        postageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        postageEdit.setText(AppGlobal.getLocalizedStringFromDouble(orderItem.getPostage(), 2));
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Invalid text never reaches the server: the request is built only when the field parses
        // as a number, and otherwise a toast asks for a valid postage.
        if (AppGlobal.isDouble(postageEdit.getText().toString())) {
            postageEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            new ServiceAdapter("edit_order_details_postage/update_postage", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String resultCode, JSONObject resultData) {
                    if (resultCode.equals("SUCCESS")) {
                        try {
                            if (resultData.getString("return_data").equals("SUCCESS")) {
                                // The field is parsed again here instead of reusing the value
                                // sent. Because the field stayed disabled while the request was
                                // pending, both parses see the same text.
                                orderItem.setPostage(AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2));
                                // Called after setPostage, so anything the item derives from its
                                // postage uses the new value before the item is returned.
                                orderItem.updateOrderAmount();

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

                    postageEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("order_id", orderItem.getOrderId()),
                    new Pair("postage", AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2)));
        } else {
            Toast.makeText(getApplicationContext(), "请输入有效的运费", Toast.LENGTH_LONG).show();
        }
    }
}
