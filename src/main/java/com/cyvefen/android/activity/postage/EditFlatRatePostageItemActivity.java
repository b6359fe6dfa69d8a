/*
 * Edits or deletes one flat rate postage entry passed in the start intent under
 * "flatRatePostageItem". Each action asks the server first, and only on a SUCCESS reply finishes
 * with RESULT_OK, returning the item and an "action" of "update" or "delete" so the calling list
 * can replace or remove its row by flat rate postage id. Any other reply shows a toast and
 * re-enables the controls for another try.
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
import com.cyvefen.android.data.FlatRatePostageItem;

import org.json.JSONObject;

public class EditFlatRatePostageItemActivity extends AppCompatActivity {

    /**
     * Taken from the start intent; its id addresses both requests, and its postage is overwritten
     * only after the server accepts an update.
     */
    private FlatRatePostageItem flatRatePostageItem;

    private EditText postageEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_flat_rate_postage_item);

        Bundle bundle = getIntent().getExtras();
        flatRatePostageItem = (FlatRatePostageItem) bundle.getSerializable("flatRatePostageItem");

        postageEdit = (EditText) findViewById(R.id.flatRatePostageItemPostageEdit);
        saveButton = (Button) findViewById(R.id.flatRatePostageItemSaveButton);
        deleteButton = (Button) findViewById(R.id.flatRatePostageItemDeleteButton);

        // Same input limit as the list screen's header field: digits and the app's decimal
        // separator only.
        postageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        postageEdit.setText(AppGlobal.getLocalizedStringFromDouble(flatRatePostageItem.getPostage(), 2));
    }

    public void backButtonPress(View view){
        this.finish();
    }

    public void saveButtonPress(View view){

        // postageEdit stays disabled until onComplete, so the text read again on success is the
        // value that was sent.
        postageEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        deleteButton.setEnabled(false);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_flat_rate_postage_item/update_postage_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {

                if(status.equals("SUCCESS")){

                    try{

                        String return_data = json.getString("return_data");
                        if (return_data.equals("SUCCESS")) {

                            // The local item changes only after the server has confirmed, which
                            // keeps the returned copy in step with what was stored.
                            flatRatePostageItem.setPostage(AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2));

                            Bundle bundle = new Bundle();
                            bundle.putString("action", "update");
                            bundle.putSerializable("flatRatePostageItem", flatRatePostageItem);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else if (return_data.equals("EXIST")){

                            Toast.makeText(getApplicationContext(), "该指定地区已经存在。", Toast.LENGTH_LONG).show();
                        }
                        else {

                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){

                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else {

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // Re-enabled on every outcome; after a success finish has already been called, so
                // this only touches the views of a closing activity.
                postageEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                deleteButton.setEnabled(true);
            }
        });

        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("flat_rate_postage_id", flatRatePostageItem.getFlatRatePostageId()),
                new Pair<String, Object>("postage", AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2)));
    }

    /**
     * Asks for confirmation first; the negative button has no listener, so it just dismisses the
     * dialog and sends nothing.
     */
    public void deleteButtonPress(View view){

        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the two buttons are locked during the delete request; postageEdit
                        // stays enabled.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter deleteServiceAdapter = new ServiceAdapter("edit_flat_rate_postage_item/delete_postage_item", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject json) {

                                if (status.equals("SUCCESS")){

                                    try{

                                        String return_data = json.getString("return_data");
                                        if (return_data.equals("SUCCESS")){

                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            // The returned item carries the id the caller uses to
                                            // find and remove its row; its postage is not updated
                                            // here.
                                            bundle.putSerializable("flatRatePostageItem", flatRatePostageItem);

                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);

                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                        else{

                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    catch(Exception e){

                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else{

                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Reached on every outcome, so a failed delete leaves both buttons
                                // usable and the delete label restored.
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });

                        deleteServiceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, Object>("flat_rate_postage_id", flatRatePostageItem.getFlatRatePostageId()));

                    }
                })
                .setNegativeButton("取消",null)
                .show();
    }
}
