/*
 * Edits or deletes an existing supplier passed in by the caller as a serialized SupplierItem.
 * onCreate copies its fields into seven text boxes. saveButtonPress sends them with the shop and
 * supplier ids, and deleteButtonPress asks for confirmation before sending only those two ids.
 * Each request locks the whole form, including both buttons, until its callback runs. A "SUCCESS"
 * return_data finishes with RESULT_OK and an "action" of "update" or "delete" plus the supplier.
 * Any other outcome shows a toast and unlocks the form. The supplierItem field is shared by both
 * paths and changes only after a confirmed update.
 */
package com.cyvefen.android.activity.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SupplierItem;

import org.json.JSONObject;

public class EditSupplierActivity extends AppCompatActivity {

    private EditText nameEdit, addressEdit, websiteEdit, contactNameEdit, contactNumberEdit, emailEdit, notesEdit;
    private Button saveButton, deleteButton;

    /**
     * The caller's supplier; its fields are overwritten only after the server confirms an update,
     * and it is returned in the result for both update and delete.
     */
    private SupplierItem supplierItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_supplier);

        Bundle extras = getIntent().getExtras();
        // The intent must carry a SupplierItem under "supplierItem"; if it is missing, the first
        // setText below throws.
        supplierItem = (SupplierItem) extras.getSerializable("supplierItem");

        nameEdit = findViewById(R.id.editSupplierNameEdit);
        addressEdit = findViewById(R.id.editSupplierAddressEdit);
        websiteEdit = findViewById(R.id.editSupplierWebsiteEdit);
        contactNameEdit = findViewById(R.id.editSupplierContactNameEdit);
        contactNumberEdit = findViewById(R.id.editSupplierContactNumberEdit);
        emailEdit = findViewById(R.id.editSupplierEmailEdit);
        notesEdit = findViewById(R.id.editSupplierNotesEdit);

        saveButton = findViewById(R.id.editSupplierSaveButton);

        deleteButton = findViewById(R.id.editSupplierDeleteButton);

        nameEdit.setText(supplierItem.getBusinessName());
        addressEdit.setText(supplierItem.getAddress());
        websiteEdit.setText(supplierItem.getWebsite());
        contactNameEdit.setText(supplierItem.getContactName());
        contactNumberEdit.setText(supplierItem.getContactNumber());
        emailEdit.setText(supplierItem.getEmail());
        notesEdit.setText(supplierItem.getNotes());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // TextUtils.isEmpty also treats null as empty; for EditText content, this has the same
        // effect as comparing with "".
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入供应商名称", Toast.LENGTH_LONG).show();
        } else {
            // The delete button is locked too, so a save and a delete can never be in flight at
            // the same time.
            nameEdit.setEnabled(false);
            addressEdit.setEnabled(false);
            websiteEdit.setEnabled(false);
            contactNameEdit.setEnabled(false);
            contactNumberEdit.setEnabled(false);
            emailEdit.setEnabled(false);
            notesEdit.setEnabled(false);

            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            deleteButton.setEnabled(false);

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_supplier/update_supplier", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject responseObject) {
                    if (status.equals("SUCCESS")) {
                        try {
                            // Here return_data is read as a string and compared with "SUCCESS",
                            // unlike the object the create screen reads.
                            String returnData = responseObject.getString("return_data");

                            // The values are copied into supplierItem only after the server
                            // confirms the update, so a failed save leaves the caller's supplier
                            // unchanged. The fields are still locked, so they hold exactly the
                            // values that were sent.
                            if (returnData.equals("SUCCESS")) {
                                supplierItem.setBusinessName(nameEdit.getText().toString());
                                supplierItem.setAddress(addressEdit.getText().toString());
                                supplierItem.setWebsite(websiteEdit.getText().toString());
                                supplierItem.setContactName(contactNameEdit.getText().toString());
                                supplierItem.setContactNumber(contactNumberEdit.getText().toString());
                                supplierItem.setEmail(emailEdit.getText().toString());
                                supplierItem.setNotes(notesEdit.getText().toString());

                                Bundle bundle = new Bundle();
                                // Both update and delete return RESULT_OK, so "action" is what
                                // lets the caller tell them apart.
                                bundle.putString("action", "update");
                                bundle.putSerializable("supplierItem", supplierItem);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);

                                setResult(Activity.RESULT_OK, intent);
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

                    // The form is unlocked on every outcome, including after finish() on success.
                    nameEdit.setEnabled(true);
                    addressEdit.setEnabled(true);
                    websiteEdit.setEnabled(true);
                    contactNameEdit.setEnabled(true);
                    contactNumberEdit.setEnabled(true);
                    emailEdit.setEnabled(true);
                    notesEdit.setEnabled(true);

                    saveButton.setEnabled(true);
                    saveButton.setText("保存");

                    deleteButton.setEnabled(true);
                }
            });

            // supplier_id selects which stored supplier the service updates.
            serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("supplier_id", supplierItem.getSupplierId()),
                    new Pair<>("business_name", nameEdit.getText().toString()),
                    new Pair<>("address", addressEdit.getText().toString()),
                    new Pair<>("website", websiteEdit.getText().toString()),
                    new Pair<>("contact_name", contactNameEdit.getText().toString()),
                    new Pair<>("contact_number", contactNumberEdit.getText().toString()),
                    new Pair<>("email", emailEdit.getText().toString()),
                    new Pair<>("notes", notesEdit.getText().toString()));
        }
    }

    /**
     * Nothing is sent unless the positive button is pressed; the negative button has a null
     * listener, so it only closes the dialog.
     */
    public void deleteButtonPress(View view) {
        new AlertDialog.Builder(this).setTitle("删除").setMessage("您确定要删除吗?").
                setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The form is locked only after the user confirms, so cancelling the
                        // dialog leaves it editable.
                        nameEdit.setEnabled(false);
                        addressEdit.setEnabled(false);
                        websiteEdit.setEnabled(false);
                        contactNameEdit.setEnabled(false);
                        contactNumberEdit.setEnabled(false);
                        emailEdit.setEnabled(false);
                        notesEdit.setEnabled(false);

                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);

                        deleteButton.setText("删除中 ...");

                        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_supplier/delete_supplier", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject responseObject) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        String returnData = responseObject.getString("return_data");

                                        if (returnData.equals("SUCCESS")) {
                                            Bundle bundle = new Bundle();
                                            // The unchanged supplierItem is returned, so the
                                            // caller can find which entry to remove, and any
                                            // unsaved edits in the fields are ignored.
                                            bundle.putString("action", "delete");
                                            bundle.putSerializable("supplierItem", supplierItem);

                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);

                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Only the delete button's text was changed, so only its text is
                                // restored; the save button just has to be re-enabled.
                                nameEdit.setEnabled(true);
                                addressEdit.setEnabled(true);
                                websiteEdit.setEnabled(true);
                                contactNameEdit.setEnabled(true);
                                contactNumberEdit.setEnabled(true);
                                emailEdit.setEnabled(true);
                                notesEdit.setEnabled(true);

                                saveButton.setEnabled(true);

                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });

                        // Only the two ids are sent; the text in the fields plays no part in a
                        // delete.
                        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<>("supplier_id", supplierItem.getSupplierId()));
                    }
                }
        ).setNegativeButton("取消", null).show();
    }
}
