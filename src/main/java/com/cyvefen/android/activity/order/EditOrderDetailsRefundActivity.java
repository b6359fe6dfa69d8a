/*
 * Shows one refund of an order, passed in as the serialized "orderRefundItem" extra, with its
 * amount and time as read-only text and its notes as the only editable field. Saving posts the
 * notes with the shop, order and refund ids. On a confirmed success the notes are copied into the
 * item, which goes back to the caller under the same key. Otherwise a failure toast appears and
 * the form is unlocked for another try.
 */
package com.cyvefen.android.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderRefundItem;

import org.json.JSONObject;

public class EditOrderDetailsRefundActivity extends AppCompatActivity {
    private EditText notesEdit;
    private TextView amountText;
    private TextView timeText;
    private OrderRefundItem orderRefundItem;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_refund);

        Bundle extras = getIntent().getExtras();
        orderRefundItem = (OrderRefundItem) extras.getSerializable("orderRefundItem");
        amountText = (TextView) findViewById(R.id.editOrderDetailsRefundAmountText);
        timeText = (TextView) findViewById(R.id.editOrderDetailsRefundTimeText);
        notesEdit = (EditText) findViewById(R.id.editOrderDetailsRefundNotesEdit);
        saveButton = (Button) findViewById(R.id.editOrderDetailsRefundSaveButton);

        // The amount is formatted as a localized string with two decimals, while the refund time
        // is shown as the item stores it.
        amountText.setText(AppGlobal.getLocalizedStringFromDouble(orderRefundItem.getRefundAmount(), 2));
        timeText.setText(orderRefundItem.getRefundTime());
        notesEdit.setText(orderRefundItem.getNotes());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Locking the notes field while the request runs keeps the text sent equal to the text
        // saved into the item on success, and the disabled button blocks repeat submissions.
        notesEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("edit_order_details_refund/update_notes", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String resultCode, JSONObject resultData) {
                if (resultCode.equals("SUCCESS")) {
                    try {
                        // Both the adapter's result code and the return_data string must be
                        // SUCCESS. A missing or non-string return_data throws and lands in the
                        // catch, which shows the same failure toast.
                        if (resultData.getString("return_data").equals("SUCCESS")) {
                            orderRefundItem.setNotes(notesEdit.getText().toString());

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderRefundItem", orderRefundItem);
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

                // Reached on every path, including success after finish(), so the form is usable
                // again whenever the activity stays open.
                notesEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("order_id", orderRefundItem.getOrderId()),
                new Pair("refund_id", orderRefundItem.getOrderRefundId()),
                new Pair("notes", notesEdit.getText().toString()));
    }
}
