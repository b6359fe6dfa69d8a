/*
 * Edits one weight-based postage item received through the launching intent's "weightPostageItem"
 * extra. Its four numbers are shown in four fields that accept only digits and AppGlobal's decimal
 * point. The screen sends either an update or a delete request through ServiceAdapter, locking the
 * controls while the request is pending and unlocking them in the listener. When return_data is
 * "SUCCESS", the item is handed back to the caller with an "action" of "update" or "delete" and
 * the activity finishes. Any other outcome shows a toast and leaves the screen open for another
 * try.
 */
package com.cyvefen.android.activity.postage;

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
import com.cyvefen.android.data.WeightPostageItem;

import org.json.JSONObject;

public class EditWeightPostageItemActivity extends AppCompatActivity {

    private EditText baseEdit;
    private EditText basePostageEdit;
    private EditText additionalEdit;
    private EditText additionalPostageEdit;
    private Button saveButton;
    private Button deleteButton;

    /**
     * The item being edited. It is read once in onCreate and changed only after a successful
     * update, and it is the object sent back in the result for both update and delete.
     */
    private WeightPostageItem weightPostageItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_weight_postage_item);

        // Assumes the extras bundle exists and holds a WeightPostageItem under this key; nothing
        // is done when it is absent.
        weightPostageItem = (WeightPostageItem) getIntent().getExtras().getSerializable("weightPostageItem");

        baseEdit = (EditText) findViewById(R.id.weightPostageItemBaseEdit);
        basePostageEdit = (EditText) findViewById(R.id.weightPostageItemBasePostageEdit);
        additionalEdit = (EditText) findViewById(R.id.weightPostageItemAdditionalEdit);
        additionalPostageEdit = (EditText) findViewById(R.id.weightPostageItemAdditionalPostageEdit);
        saveButton = (Button) findViewById(R.id.weightPostageItemSaveButton);
        deleteButton = (Button) findViewById(R.id.weightPostageItemDeleteButton);

        // DigitsKeyListener admits only the listed characters, here the ten digits plus
        // AppGlobal's decimal point, so minus signs, spaces and other separators cannot be typed.
        baseEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        basePostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        additionalEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        additionalPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // Weights are shown with 3 decimals and postage amounts with 2, and the same precisions
        // are passed when the text is parsed on save, so each field is written and read back at
        // its own scale.
        baseEdit.setText(AppGlobal.getLocalizedStringFromDouble(weightPostageItem.getBase(), 3));
        basePostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(weightPostageItem.getBasePostage(), 2));
        additionalEdit.setText(AppGlobal.getLocalizedStringFromDouble(weightPostageItem.getAdditional(), 3));
        additionalPostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(weightPostageItem.getAdditionalPostage(), 2));
    }

    /**
     * Handles the press on back button.
     * @param v view of the pressed button
     */
    public void backButtonPress(View v) {
        // Finishes without calling setResult, so the caller sees RESULT_CANCELED with no data.
        finish();
    }

    /**
     * Process the save button press by sending an update request for the postage item to the service
     * @param v view of the save button
     */
    public void saveButtonPress(View v) {
        // All inputs and both buttons are disabled before the request, so the values sent cannot
        // change and a second save or delete cannot start until onComplete enables them again.
        baseEdit.setEnabled(false);
        basePostageEdit.setEnabled(false);
        additionalEdit.setEnabled(false);
        additionalPostageEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        deleteButton.setEnabled(false);

        // Two levels of result are checked: responseStatus must be "SUCCESS", and then return_data
        // chooses between success, "EXIST" and any other failure.
        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_weight_postage_item/update_postage_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String responseStatus, JSONObject responseJSON) {
                String saveResult;
                if(responseStatus.equals("SUCCESS")) {
                    try {
                        // getString throws if return_data is missing, which lands in the catch
                        // below and shows the generic save-failed toast.
                        saveResult = responseJSON.getString("return_data");

                        if (saveResult.equals("SUCCESS")) {
                            // Update the postage item with the saved values
                            weightPostageItem.setBase(baseEdit.getText().toString().equals("") ? 1 : AppGlobal.getDoubleFromLocalizedString(baseEdit.getText().toString(), 3));
                            // The item is filled by parsing the fields again with the same rules
                            // used for the request. The fields stayed disabled while waiting, so
                            // the stored values match what was sent. Unlike base, these three
                            // fields get no default for empty text.
                            weightPostageItem.setBasePostage(AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2));
                            weightPostageItem.setAdditional(AppGlobal.getDoubleFromLocalizedString(additionalEdit.getText().toString(), 3));
                            weightPostageItem.setAdditionalPostage(AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2));

                            // The caller receives action "update" and the changed item under the
                            // same "weightPostageItem" key it passed in, with RESULT_OK.
                            Bundle b = new Bundle();
                            b.putString("action", "update");
                            b.putSerializable("weightPostageItem", weightPostageItem);
                            Intent intent = new Intent();
                            intent.putExtras(b);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if(saveResult.equals("EXIST")) {
                            // "EXIST" is a separate server answer with its own message; the
                            // activity stays open so the values can be changed and saved again.
                            Toast toast = Toast.makeText(getApplicationContext(), "该指定地区已经存在。", Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } catch (Exception ex) {
                        Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                    toast.show();
                }

                // Runs on every outcome, including after finish() on success, and restores the
                // controls and the save label that was replaced while the request was pending.
                baseEdit.setEnabled(true);
                basePostageEdit.setEnabled(true);
                additionalEdit.setEnabled(true);
                additionalPostageEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                deleteButton.setEnabled(true);
            }
        });

        // Sends the shop id from AppGlobal, the item id and the four parsed numbers as name/value
        // pairs. A blank base field is sent as 1; for example, leaving base empty sends base=1
        // while the other fields are parsed as typed.
        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("weight_postage_id", weightPostageItem.getWeightPostageId()),
                new Pair<>("base", baseEdit.getText().toString().equals("") ? 1 : AppGlobal.getDoubleFromLocalizedString(baseEdit.getText().toString(), 3)),
                new Pair<>("base_postage", AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2)),
                new Pair<>("additional", AppGlobal.getDoubleFromLocalizedString(additionalEdit.getText().toString(), 3)),
                new Pair<>("additional_postage", AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2)));
    }

    /**
     * Process delete button press
     * @param v view of the delete button
     */
    public void deleteButtonPress(View v) {
        // Nothing is sent until the dialog is confirmed. The negative button has a null listener,
        // so cancelling only dismisses the dialog.
        new AlertDialog.Builder(EditWeightPostageItemActivity.this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two buttons are disabled here, because a delete does not read
                        // the text fields.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_weight_postage_item/delete_postage_item", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String responseStatus, JSONObject responseJSON) {
                                if(responseStatus.equals("SUCCESS")) {
                                    try {
                                        // As with save, a missing return_data throws and is
                                        // reported as a delete failure. Only "SUCCESS" counts
                                        // here, and there is no "EXIST" case.
                                        String saveResult = responseJSON.getString("return_data");

                                        if (saveResult.equals("SUCCESS")) {
                                            // The item is returned unchanged, with action
                                            // "delete", under the same key used for updates.
                                            Bundle b = new Bundle();
                                            b.putString("action", "delete");
                                            b.putSerializable("weightPostageItem", weightPostageItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(b);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } catch (Exception ex) {
                                        Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG);
                                    toast.show();
                                }

                                // Restores both buttons and the delete label on every outcome; the
                                // text fields were never disabled.
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });

                        // A delete sends only the shop id and the item id.
                        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<>("weight_postage_id", weightPostageItem.getWeightPostageId()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
