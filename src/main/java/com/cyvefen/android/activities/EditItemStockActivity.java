/*
 * Edits an item's stock count as a whole number, with plus and minus buttons that step the typed
 * value by one. Saving checks the text, then either returns it directly or runs two ServiceAdapter
 * calls in turn: updateItemStock, then getItemInfo once that returns "SUCCESS". mhandler receives
 * the item from getItemInfo, returns its id, stock and state, and closes the screen. Service
 * errors re-enable the save button that was disabled during the request.
 */
package com.cyvefen.android.activities;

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
import com.cyvefen.android.data.ItemItem;

public class EditItemStockActivity extends AppCompatActivity {

    private EditText itemStockEdit;
    private Button saveButton;

    private String stockValue = "0";
    /**
     * Replaced in onCreate by the "itemId" extra; used both for the update and for reloading the
     * item afterwards.
     */
    private String itemId = "0";

    Handler mhandler=new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Dispatches on the "func" key of each reply; the same handler serves both calls in
            // the save chain.
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if(statusError == null) {
                    Toast.makeText(EditItemStockActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditItemStockActivity.this, statusError);
                }
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_UPDATE_ITEM_STOCK)) {
                String retStr = bundle.getString("retData");
                if(retStr.equals("SUCCESS")) {
                    // After a successful update the item is fetched again, so the result carries
                    // the service's stored stock and state, not just the typed text.
                    ServiceAdapter.getItemInfo(AppGlobal.getInstance().getShopInfo().getShopId(),
                            itemId,
                            mhandler);
                } else {
                    Toast.makeText(getApplicationContext(), "更新失败。", Toast.LENGTH_LONG).show();
                }

                // Runs for both outcomes, so the button is usable again while getItemInfo is still
                // pending.
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            } else if(bundle.getString("func").equals(ServiceAdapter.RPC_GET_ITEM_INFO)) {
               // The item arrives as a Serializable, and its fields become the result extras.
               ItemItem itemItem = (ItemItem) bundle.getSerializable("retData");

                Intent intent = new Intent();
                intent.putExtra("itemId", itemItem.getItemId());
                intent.putExtra("itemStock", itemItem.getStock());
                intent.putExtra("itemState", itemItem.getItemState());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_stock);

        Intent intent = getIntent();
        itemStockEdit = (EditText) findViewById(R.id.editItemStockEditText);
        itemStockEdit.setText(intent.getStringExtra("itemStock"));
        itemId = intent.getStringExtra("itemId");
        saveButton = (Button) findViewById(R.id.editItemStockSaveButton);
    }

    public void editItemStockBackButtonPress(View view) {
        finish();
    }

    public void editItemStockIncreaseButtonPress(View view) {
        // Non-integer text is left untouched; for example "7" becomes "8".
        if (AppGlobal.isInteger(itemStockEdit.getText().toString())) {
            int val = Integer.parseInt(itemStockEdit.getText().toString());
            val = val + 1;
            itemStockEdit.setText(String.valueOf(val));
        }
    }

    /**
     * There is no lower bound, so "0" steps to "-1".
     */
    public void editItemStockDecreaseButtonPress(View view) {
        if (AppGlobal.isInteger(itemStockEdit.getText().toString())) {
            int val = Integer.parseInt(itemStockEdit.getText().toString());
            val = val - 1;
            itemStockEdit.setText(String.valueOf(val));
        }
    }

    public void editItemStockSaveButtonPress(View view) {

        if (!AppGlobal.isInteger(itemStockEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "库存必须是整数", Toast.LENGTH_LONG).show();
        } else {
            // With item id "-1" no request is made, and the result holds only the id and the raw
            // stock text, without an item state.
            if (itemId.equals("-1")) {
                Intent intent = new Intent();
                intent.putExtra("itemId", itemId);
                intent.putExtra("itemStock", itemStockEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                stockValue = itemStockEdit.getText().toString();
                saveButton.setEnabled(false);
                saveButton.setText("保存中 ...");

                // The empty third argument is the slot that EditItemVariationActivity fills with a
                // variation value, so here the stock of the item itself is updated.
                ServiceAdapter.updateItemStock(AppGlobal.getInstance().getShopInfo().getShopId(), itemId, "", stockValue, mhandler);
            }
        }
    }
}
