/*
 * Edits or deletes one pickup location, which the caller passes in as a Serializable extra. Save
 * checks that the name is not empty, locks the form and sends the name and details to the server.
 * Delete asks for confirmation and sends only the location id. When the server accepts, the
 * activity returns RESULT_OK with the location and an "action" of "update" or "delete"; on failure
 * it shows a toast and unlocks the controls.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.PickupLocationItem;

import org.json.JSONObject;

public class EditPickupLocationActivity extends AppCompatActivity {

    /**
     * The location being edited; it is updated in place only after the server confirms the save.
     */
    private PickupLocationItem pickupLocationItem;

    private EditText locationNameEdit;
    private EditText locationDetailsEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pickup_location);

        Bundle extras = getIntent().getExtras();
        // The "pickupLocationItem" extra is required; without it the field setup below fails.
        pickupLocationItem = (PickupLocationItem)extras.getSerializable("pickupLocationItem");

        locationNameEdit = findViewById(R.id.editPickupLocationNameEdit);
        locationDetailsEdit = findViewById(R.id.editPickupLocationDetailsEdit);
        saveButton = findViewById(R.id.editPickupLocationSaveButton);
        deleteButton = findViewById(R.id.editPickupLocationDeleteButton);

        locationNameEdit.setText(pickupLocationItem.getLocationName());
        locationDetailsEdit.setText(pickupLocationItem.getLocationDetails());
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Only the name is required. Details may be empty and are sent as an empty string.
     */
    public void saveButtonPress(View view) {
        if(locationNameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入地址名称", Toast.LENGTH_LONG).show();
        }else {
            // The form is locked so the sent values can't change before the callback reads them
            // again, and a second request can't start.
            locationNameEdit.setEnabled(false);
            locationDetailsEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_pickup_location/update_pickup_location", true,
                    new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject jObject) {
                            // As in the other editors, the transport result and the response's
                            // "return_data" must both be "SUCCESS".
                            if (result.equals("SUCCESS")) {
                                try {
                                    String strResult = jObject.getString("return_data");
                                    if (strResult.equals("SUCCESS")) {
                                        // The returned object takes the field text, which matches
                                        // what was sent because the fields were locked.
                                        pickupLocationItem.setLocationName(locationNameEdit.getText().toString());
                                        pickupLocationItem.setLocationDetails(locationDetailsEdit.getText().toString());
                                        Bundle bundle = new Bundle();
                                        bundle.putString("action", "update");
                                        bundle.putSerializable("pickupLocationItem", pickupLocationItem);
                                        Intent backIntent = new Intent();
                                        backIntent.putExtras(bundle);
                                        setResult(RESULT_OK, backIntent);
                                        finish();
                                    } else if (strResult.equals("EXIST")) {
                                        Toast.makeText(getApplicationContext(), "更新失败，提货地点已经存在。", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ex) {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }

                            // Always unlocks the form after the callback, so a failed save can be
                            // corrected and sent again.
                            locationNameEdit.setEnabled(true);
                            locationDetailsEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                            deleteButton.setEnabled(true);
                        }
                    });

            // The location is identified by shop id plus location id. The name and details are
            // sent exactly as typed, without trimming.
            serviceAdapter.execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("location_id", pickupLocationItem.getPickupLocationId()),
                    new Pair("location_name", locationNameEdit.getText().toString()),
                    new Pair("location_details", locationDetailsEdit.getText().toString()));
        }
    }

    /**
     * Unlike the template rule editor, every delete here goes to the server; nothing is removed
     * locally.
     */
    public void deleteButtonPress(View view) {
        new AlertDialog.Builder(EditPickupLocationActivity.this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the buttons are locked during the delete; the text fields stay
                        // editable.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_pickup_location/delete_pickup_location", true,
                                new ServiceAdapter.Listener() {
                                    @Override
                                    public void onComplete(String result, JSONObject jObject) {
                                        if (result.equals("SUCCESS")) {
                                            try {
                                                String strResult = jObject.getString("return_data");
                                                if(strResult.equals("SUCCESS")) {
                                                    // The original object is returned with action
                                                    // "delete" so the caller can remove the matching
                                                    // entry.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("action", "delete");
                                                    bundle.putSerializable("pickupLocationItem", pickupLocationItem);
                                                    Intent backIntent = new Intent();
                                                    backIntent.putExtras(bundle);
                                                    setResult(RESULT_OK, backIntent);
                                                    finish();
                                                }
                                                else{
                                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                }
                                            }catch(Exception ex){
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }
                                        }else{
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }

                                        // Runs after every outcome, so after a failure the user
                                        // can try to delete again.
                                        saveButton.setEnabled(true);
                                        deleteButton.setEnabled(true);
                                        deleteButton.setText("删除");
                                    }
                                });

                        // A delete needs only the shop id and the location id.
                        serviceAdapter.execute(
                                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair("location_id", pickupLocationItem.getPickupLocationId()));
                    }})
                .setNegativeButton("取消", null).show();
    }
}
