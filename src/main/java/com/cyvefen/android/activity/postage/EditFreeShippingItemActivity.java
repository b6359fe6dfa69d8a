/*
 * Edits or deletes one region-specific free-shipping item received in the "freeShippingItem"
 * extra, showing and saving only the minimum that matches the shop's free-shipping mode. Save
 * posts to update_free_shipping_item, and delete, after a confirmation dialog, posts to
 * delete_free_shipping_item. On success each sets RESULT_OK with the item and an "action" extra of
 * "update" or "delete", then finishes. EditFreeShippingActivity uses this result to replace or
 * remove the row with the same id. On failure a toast appears and the screen stays open with its
 * controls re-enabled.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.FreeShippingItem;

import org.json.JSONObject;

public class EditFreeShippingItemActivity extends AppCompatActivity {
    /**
     * The item being edited. Its id identifies it both to the server and to the calling screen,
     * and a successful save overwrites its mode-specific minimum before it is returned.
     */
    private FreeShippingItem freeShippingItem;

    private Button saveButton;
    private Button deleteButton;
    private EditText valueEdit;

    /**
     * Requires the "freeShippingItem" extra. The mode decides which minimum fills the field and
     * whether decimals are allowed (AMOUNT and WEIGHT) or only whole numbers (ITEMS); any other
     * mode leaves the field empty with the layout's input type.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_free_shipping_item);

        Intent intent = getIntent();
        freeShippingItem = (FreeShippingItem)intent.getExtras().getSerializable("freeShippingItem");

        valueEdit = (EditText) findViewById(R.id.editFreeShippingItemValueEdit);
        saveButton = (Button) findViewById(R.id.editFreeShippingItemSaveButton);
        deleteButton = (Button) findViewById(R.id.editFreeShippingItemDeleteButton);

        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")){
            valueEdit.setText(freeShippingItem.getMinimumAmount());
            valueEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")){
            valueEdit.setText(freeShippingItem.getMinimumItems());
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")){
            valueEdit.setText(freeShippingItem.getMinimumWeight());
            valueEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }
    }

    public void backButtonPress(View view){
        finish();
    }

    /**
     * Sends the typed text as the new minimum. The local item is changed only after the server
     * answers SUCCESS, so a failed save leaves the object as it arrived.
     */
    public void saveButtonPress(View view){
        valueEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter adapter = new ServiceAdapter("edit_free_shipping_item/update_free_shipping_item",
                true, new ServiceAdapter.Listener(){
            public void onComplete(String resultStatus, JSONObject resultJSON){
                if(resultStatus.equals("SUCCESS")){
                    try {
                        String returnData = resultJSON.getString("return_data");
                        if (returnData.equals("SUCCESS")){
                            if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")){
                                // An empty field is stored as "0" in the returned item; for
                                // example, clearing an amount of "100" returns minimumAmount "0".
                                freeShippingItem.setMinimumAmount(!TextUtils.isEmpty(valueEdit.getText().toString()) ? valueEdit.getText().toString() : "0");
                            }
                            else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")){
                                freeShippingItem.setMinimumItems(!TextUtils.isEmpty(valueEdit.getText().toString()) ? valueEdit.getText().toString() : "0");
                            }
                            else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")){
                                freeShippingItem.setMinimumWeight(!TextUtils.isEmpty(valueEdit.getText().toString()) ? valueEdit.getText().toString() : "0");
                            }

                            // The "action" value tells the calling screen to replace the matching
                            // row rather than remove it.
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "update");
                            bundle.putSerializable("freeShippingItem", freeShippingItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else if (returnData.equals("EXIST")){
                            Toast.makeText(getApplicationContext(),"该指定地区已经存在。", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(),"保存失败", Toast.LENGTH_LONG).show();
                }

                // Runs on every outcome, including right after finish() on success, so a failed
                // save can be retried.
                valueEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }});

        adapter.execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("free_shipping_id", freeShippingItem.getFreeShippingId()),
                new Pair<String, String>("minimum_value", valueEdit.getText().toString()),
                new Pair<String, String>("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping())
        );
    }

    /**
     * Nothing is sent until the user confirms; the cancel button has no listener and only
     * dismisses the dialog.
     */
    public void deleteButtonPress(View view){
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both buttons are disabled so a save and a delete cannot be pending at
                        // the same time; the value field stays editable.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter deleteServiceAdapter = new ServiceAdapter("edit_free_shipping_item/delete_free_shipping_item",
                                true, new ServiceAdapter.Listener(){
                            public void onComplete(String resultStatus, JSONObject resultJSON){
                                if(resultStatus.equals("SUCCESS")){
                                    try {
                                        String returnData = resultJSON.getString("return_data");
                                        if (returnData.equals("SUCCESS")){
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            // The calling screen removes the row whose id matches
                                            // this item; the item's minimum fields play no part in
                                            // a delete.
                                            bundle.putSerializable("freeShippingItem", freeShippingItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);
                                            setResult(RESULT_OK, intent);
                                            finish();

                                        }
                                        else {
                                            Toast.makeText(getApplicationContext(),"删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    catch (Exception e){
                                        Toast.makeText(getApplicationContext(),"删除失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(getApplicationContext(),"删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Restores both buttons on every outcome, so a failed delete can
                                // be retried or the value saved instead.
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }});

                        // No minimum_value is sent; the delete request carries only the shop id,
                        // the item id and the mode.
                        deleteServiceAdapter.execute(
                                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, String>("free_shipping_id", freeShippingItem.getFreeShippingId()),
                                new Pair<String, String>("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping())
                        );
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
