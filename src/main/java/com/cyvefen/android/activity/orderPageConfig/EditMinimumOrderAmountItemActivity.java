/*
 * Lets the user edit or delete one minimum order amount record, which the launching intent passes
 * under the "minimumOrderAmountItem" extra. onCreate fills a numeric field with the current
 * amount, formatted to two decimals. The save and delete handlers each lock the controls and send
 * a ServiceAdapter request with the shop id and the record id, and their listener unlocks the
 * controls when the reply arrives. When the server answers "SUCCESS", the activity returns
 * RESULT_OK with an "action" of "update" or "delete" plus the record, then finishes. Any other
 * reply shows a toast and leaves the screen open.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.cyvefen.android.data.MinimumOrderAmountItem;

import org.json.JSONObject;

public class EditMinimumOrderAmountItemActivity extends AppCompatActivity {
    /**
     * The record being edited. A successful save changes its amount in place before it is handed
     * back to the caller.
     */
    private MinimumOrderAmountItem minimumOrderAmountItem;

    private EditText amountEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_minimum_order_amount_item);

        // getExtras() returns null when the intent has no extras, so the launcher must supply this
        // key or onCreate fails here or at the setText call below.
        minimumOrderAmountItem =
                (MinimumOrderAmountItem) getIntent().getExtras().getSerializable("minimumOrderAmountItem");

        amountEdit = findViewById(R.id.editMinimumOrderAmountItemAmountEdit);
        saveButton = findViewById(R.id.editMinimumOrderAmountItemSaveButton);
        deleteButton = findViewById(R.id.editMinimumOrderAmountItemDeleteButton);

        // Only digits and the decimal point from AppGlobal can be typed, so the text stays
        // parseable by getDoubleFromLocalizedString. Minus signs and grouping separators cannot be
        // entered.
        amountEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        amountEdit.setText(AppGlobal.getLocalizedStringFromDouble(minimumOrderAmountItem.getMinimumAmount(), 2));
    }

    @SuppressWarnings("unused")
    public void backButtonPress(View view) {
        finish();
    }

    @SuppressWarnings("unused")
    public void saveButtonPress(View view) {
        // The field and both buttons stay locked while the request is pending, so a second save or
        // a delete cannot start alongside it. The listener unlocks them.
        amountEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        deleteButton.setEnabled(false);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_minimum_order_amount_item/update_amount", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseData) {
                // status is ServiceAdapter's outcome for the request itself, while return_data
                // holds the server's own verdict.
                if (status.equals("SUCCESS")) {
                    try {
                        String returnData = responseData.getString("return_data");
                        if (returnData.equals("SUCCESS")) {
                            // The amount is read again from the field rather than kept from the
                            // request. The two match only because the field stays disabled until
                            // this listener runs.
                            minimumOrderAmountItem.setMinimumAmount
                                    (AppGlobal.getDoubleFromLocalizedString(amountEdit.getText().toString(), 2));

                            Bundle result = new Bundle();
                            result.putString("action", "update");
                            result.putSerializable("minimumOrderAmountItem", minimumOrderAmountItem);

                            Intent intent = new Intent();
                            intent.putExtras(result);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (returnData.equals("EXIST")) {
                            Toast.makeText(getApplicationContext(), "该指定地区已经存在。", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exception) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // This runs after every branch, including after finish() on success, so the
                // controls are always unlocked once a reply arrives.
                amountEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                deleteButton.setEnabled(true);
            }
        });

        // The amount is parsed again here, with precision argument 2, at the moment the request is
        // sent.
        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("minimum_order_amount_id", minimumOrderAmountItem.getMinimumOrderAmountId()),
                new Pair<String, Object>("minimum_amount", AppGlobal.getDoubleFromLocalizedString(amountEdit.getText().toString(), 2)));
    }

    @SuppressWarnings("unused")
    public void deleteButtonPress(View view) {
        // The delete request starts only from the positive button. The negative button has a null
        // listener and only dismisses the dialog.
        new AlertDialog.Builder(this).
                setTitle("删除").
                setMessage("您确定要删除吗?").
                setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike save, delete leaves the amount field editable while the request
                        // is pending.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_minimum_order_amount_item/delete_amount", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject responseData) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        String returnData = responseData.getString("return_data");
                                        if (returnData.equals("SUCCESS")) {
                                            Bundle result = new Bundle();
                                            result.putString("action", "delete");
                                            result.putSerializable("minimumOrderAmountItem", minimumOrderAmountItem);

                                            Intent intent = new Intent();
                                            intent.putExtras(result);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception exception) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // The buttons are restored whatever the reply was, as in the save
                                // listener.
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });

                        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, Object>("minimum_order_amount_id", minimumOrderAmountItem.getMinimumOrderAmountId()));
                    }
                }).setNegativeButton("取消", null).show();
    }
}
