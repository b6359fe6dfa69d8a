/*
 * Lets the user edit or delete one free-shipping threshold, received under the intent extra
 * "freeShippingItem". The shop's free-shipping mode ("AMOUNT", "ITEMS" or "WEIGHT") chooses which
 * minimum is shown, the precision used to format and parse it, and which keys the field accepts.
 * Save and delete each call a ServiceAdapter endpoint with the shop id and item id. When
 * return_data is "SUCCESS", the activity finishes with RESULT_OK and a result bundle holding an
 * "action" of "update" or "delete" plus the item. Controls stay disabled while a request is in
 * flight and are re-enabled in its callback.
 */
package com.cyvefen.android.activity.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
import com.cyvefen.android.data.FreeShippingItem;

import org.json.JSONObject;

public class EditFreeShippingItemActivity extends AppCompatActivity {

    /**
     * Read once in onCreate, before any button handler can run; a successful save overwrites one
     * of its minimums in place before returning it.
     */
    private FreeShippingItem freeShippingItem;
    private EditText valueEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_free_shipping_item);
        // The launching intent must carry extras with this key, because getExtras() returns null
        // when there are none and this line would then throw.
        freeShippingItem =
                (FreeShippingItem) getIntent().getExtras().getSerializable("freeShippingItem");

        valueEdit = (EditText) findViewById(R.id.editFreeShippingItemValueEdit);
        saveButton = (Button) findViewById(R.id.editFreeShippingItemSaveButton);
        deleteButton = (Button) findViewById(R.id.editFreeShippingItemDeleteButton);

        // The mode string is re-read from the shop on each check; a value matching none of the
        // three branches leaves the field with its layout defaults.
        if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {

            // Amounts are formatted with precision 2, and the same precision is used when saving
            // succeeds in this mode.
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(freeShippingItem.getMinimumAmount(), 2));
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Only digits and AppGlobal's localized decimal separator can be typed, so the text
            // stays parseable by getDoubleFromLocalizedString.
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {

            // The item count is formatted with precision 0, and no decimal flag is set, so the
            // keyboard offers whole numbers only.
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(freeShippingItem.getMinimumItems(), 0));
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {

            // Weight uses precision 3, matching the precision used for minimum_value in the
            // request.
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(freeShippingItem.getMinimumWeight(), 3));
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        }
    }

    /**
     * Finishing without setResult gives the caller RESULT_CANCELED, so nothing changes on that
     * side.
     */
    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // The field is locked so that the text read again in the callback is the same text that
        // was sent.
        valueEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter updateAdapter = new ServiceAdapter("edit_free_shipping_item/update_free_shipping_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseData) {


                // Any status other than "SUCCESS" is treated as a failed request and only shows
                // the save-failed toast.
                if (status.equals("SUCCESS")) {

                    try {

                        String returnData = responseData.getString("return_data");

                        // Only "SUCCESS" updates the item; "EXIST" means the server rejected the
                        // save as a duplicate region, and any other value, or a missing
                        // return_data key, counts as failure.
                        if (returnData.equals("SUCCESS")) {

                            // The local item is updated only after the server accepts the save,
                            // using the precision for the current mode, for example 0 for ITEMS.
                            if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
                                freeShippingItem.setMinimumAmount(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                            } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
                                freeShippingItem.setMinimumItems(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 0));
                            } else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
                                freeShippingItem.setMinimumWeight(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                            }

                            Bundle data = new Bundle();
                            data.putString("action", "update");
                            data.putSerializable("freeShippingItem", freeShippingItem);

                            Intent result = new Intent();
                            result.putExtras(data);
                            // The result must be set before finish() so that the caller receives
                            // the "update" bundle.
                            setResult(Activity.RESULT_OK, result);

                            finish();
                        }
                        else if (returnData.equals("EXIST")) {
                            Toast toast = Toast.makeText(getApplicationContext(), "该指定地区已经存在。", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                            toast.show();
                        }

                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                    toast.show();
                }

                // This runs on every outcome, including right after finish() on success, so the
                // controls never stay locked after a failure.
                valueEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });

        // minimum_value is parsed with precision 3 whatever the mode, and the current mode is sent
        // as free_shipping_type.
        updateAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("free_shipping_id", freeShippingItem.getFreeShippingId()),
                new Pair("minimum_value", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3)),
                new Pair("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping()));

    }

    /**
     * The delete request is sent only from the dialog's positive button.
     */
    public void deleteButtonPress(View view) {

        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Save is disabled as well, so an update cannot race the delete; the value
                        // field stays editable.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter deleteAdapter = new ServiceAdapter("edit_free_shipping_item/delete_free_shipping_item", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject responseData) {

                                if (status.equals("SUCCESS")) {

                                    try {

                                        // Only a return_data of "SUCCESS" counts as deleted. A
                                        // JSON error falls into the catch and shows the same
                                        // failure toast.
                                        String returnData = responseData.getString("return_data");

                                        if (returnData.equals("SUCCESS")) {

                                            Bundle data = new Bundle();
                                            data.putString("action", "delete");
                                            // The item is returned as it was received, tagged with
                                            // action "delete".
                                            data.putSerializable("freeShippingItem", freeShippingItem);

                                            Intent result = new Intent();
                                            result.putExtras(data);
                                            setResult(Activity.RESULT_OK, result);

                                            finish();
                                        }
                                        else {
                                            Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } catch (Exception e) {
                                        Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                                else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                    toast.show();
                                }

                                // The buttons are restored after any outcome so that the user can
                                // retry after a failure.
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });

                        // Unlike the update request, delete sends no minimum_value, only the
                        // identifiers and the mode.
                        deleteAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair("free_shipping_id", freeShippingItem.getFreeShippingId()),
                                new Pair("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
