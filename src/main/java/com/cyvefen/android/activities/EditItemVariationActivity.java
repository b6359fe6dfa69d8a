/*
 * Edits or deletes one variation of an item: its option text and its stock. onCreate takes the
 * ItemVariationItem and its list index from the intent extras. Saving writes the form back into
 * that object and, unless the item id is "-1", makes two ServiceAdapter calls in order:
 * updateItemVariation for the text, then updateItemStock from mhandler once the first succeeds.
 * Deletion goes through a confirm dialog and deleteItemVariation. Each finished path returns an
 * "action" of UPDATE or DELETE, the unchanged index and the variation object to the caller; each
 * failure re-enables both buttons and restores their labels.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemVariationItem;

public class EditItemVariationActivity extends AppCompatActivity {

    private EditText variationEdit;
    private EditText stockEdit;
    private Button saveButton;
    private Button deleteButton;

    /**
     * Shared across the whole flow: it is updated from the form at save time, read by the chained
     * stock call in mhandler, and returned as the result.
     */
    private ItemVariationItem variationInfo;
    /**
     * Passed back unchanged so the caller can locate the entry it handed over.
     */
    private int variationIndex;

    /**
     * Receives the replies from all three service calls, keyed by "func" in the message bundle.
     */
    Handler mhandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditItemVariationActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditItemVariationActivity.this, statusError);
                }
                // Save and delete both disable both buttons, so both are restored here, and both
                // labels are reset whichever one was changed.
                saveButton.setEnabled(true);
                saveButton.setText("确定");
                deleteButton.setEnabled(true);
                deleteButton.setText("删除");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_VARIATION)) {
                String retStr = bundle.getString("retData");
                if (retStr.equals("SUCCESS")) {
                    // Second step of a save: the stock is sent only after the variation text is
                    // accepted, with the variation value as the third argument to target that
                    // variation.
                    ServiceAdapter.updateItemStock(AppGlobal.getInstance().getShopInfo().getShopId(),
                            variationInfo.getItemId(),
                            variationInfo.getVariationValue(),
                            variationInfo.getStock(),
                            mhandler
                            );
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setText("确定");
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    // A reply of "EXIST" shows the duplicate-option toast; any other non-success
                    // reply shows a general failure.
                    if (retStr.equals("EXIST")) {
                        Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_STOCK)) {
                String retStr = bundle.getString("retData");
                if (retStr.equals("SUCCESS")) {
                    Bundle data = new Bundle();
                    data.putString("action", "UPDATE");
                    data.putInt("variationIndex", variationIndex);
                    data.putSerializable("itemVariation", variationInfo);
                    Intent intent = new Intent();
                    intent.putExtras(data);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (retStr.equals("EXISTS")) {
                    saveButton.setEnabled(true);
                    saveButton.setText("确定");
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setText("确定");
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_ITEM_VARIATION)) {
                String retStr = bundle.getString("retData");
                if (retStr.equals("SUCCESS")) {
                    Bundle data = new Bundle();
                    data.putString("action", "DELETE");
                    data.putInt("variationIndex", variationIndex);
                    data.putSerializable("itemVariation", variationInfo);
                    Intent intent = new Intent();
                    intent.putExtras(data);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setText("确定");
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_variation);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // Requires extras holding "itemVariation" and "variationIndex"; getInt yields 0 if the
        // index is missing.
        variationInfo = (ItemVariationItem) data.getSerializable("itemVariation");
        variationIndex = data.getInt("variationIndex");

        variationEdit = (EditText) findViewById(R.id.editItemVariationValueEditText);
        variationEdit.setText(variationInfo.getVariationValue());
        stockEdit = (EditText) findViewById(R.id.editItemVariationStockEditText);
        stockEdit.setText(variationInfo.getStock());

        saveButton = (Button) findViewById(R.id.editItemVariationSaveButton);
        deleteButton = (Button) findViewById(R.id.editItemVariationDeleteButton);
    }

    /**
     * Steps the stock by one only when the field holds an integer, for example "4" to "5"; other
     * text is left as it is.
     */
    public void editItemVariationStockIncreaseButtonPress(View view) {
        if (AppGlobal.isInteger(stockEdit.getText().toString())) {
            int val = Integer.parseInt(stockEdit.getText().toString());
            val = val + 1;
            stockEdit.setText(String.valueOf(val));
        }
    }

    /**
     * There is no lower bound, so "0" steps to "-1".
     */
    public void editItemVariationStockDecreaseButtonPress(View view) {
        if (AppGlobal.isInteger(stockEdit.getText().toString())) {
            int val = Integer.parseInt(stockEdit.getText().toString());
            val = val - 1;
            stockEdit.setText(String.valueOf(val));
        }
    }

    public void editItemVariationBackButtonPress(View view) {
        finish();
    }

    public void editItemVariationSaveButtonPress(View view) {
        // An empty option text is rejected before anything is changed.
        if (variationEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入规格选项", Toast.LENGTH_LONG).show();
        } else {
            // The object is changed before any service call, so after a failed request it keeps
            // the new values, and a retry sends them again.
            variationInfo.setVariationValue(variationEdit.getText().toString());
            // Empty or non-integer stock is saved as "0" instead of being rejected.
            if (stockEdit.getText().toString().equals("") || (!AppGlobal.isInteger(stockEdit.getText().toString()))) {
                variationInfo.setStock("0");
            } else {
                variationInfo.setStock(stockEdit.getText().toString());
            }

            // With item id "-1" the edited object is returned at once as an UPDATE, without
            // contacting the service.
            if (variationInfo.getItemId().equals("-1")) {
                Bundle data = new Bundle();
                data.putString("action", "UPDATE");
                data.putInt("variationIndex", variationIndex);
                data.putSerializable("itemVariation", variationInfo);
                Intent intent = new Intent();
                intent.putExtras(data);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Only the save label changes; both buttons stay disabled until a reply arrives in
                // mhandler.
                saveButton.setEnabled(false);
                deleteButton.setEnabled(false);
                saveButton.setText("保存中 ...");

                // Only the variation text goes in this call; the stock follows from mhandler once
                // this call returns "SUCCESS".
                ServiceAdapter.updateItemVariation(AppGlobal.getInstance().getShopInfo().getShopId(),
                        variationInfo.getItemId(),
                        variationInfo.getItemVariationId(),
                        variationInfo.getVariationValue(),
                        mhandler
                );
            }
        }
    }

    public void editItemVariationDeleteButtonPress(View view) {
        // The removal runs only from the dialog's positive button; the negative button has no
        // listener and just closes the dialog.
        new AlertDialog.Builder(EditItemVariationActivity.this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Same "-1" rule as saving: the deletion is reported to the caller without
                        // a request.
                        if (variationInfo.getItemId().equals("-1")) {
                            Bundle data = new Bundle();
                            data.putString("action", "DELETE");
                            data.putInt("variationIndex", variationIndex);
                            data.putSerializable("itemVariation", variationInfo);
                            Intent intent = new Intent();
                            intent.putExtras(data);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            saveButton.setEnabled(false);
                            deleteButton.setEnabled(false);
                            deleteButton.setText("删除中 ...");

                            ServiceAdapter.deleteItemVariation(AppGlobal.getInstance().getShopInfo().getShopId(),
                                    variationInfo.getItemId(),
                                    variationInfo.getItemVariationId(),
                                    mhandler);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
