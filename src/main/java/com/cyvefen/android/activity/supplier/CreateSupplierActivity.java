/*
 * Collects a new supplier's details in seven text fields and submits them to the service when save
 * is pressed. saveButtonPress refuses an empty name, then locks every field and the save button
 * while the request runs. It sends the shop id from AppGlobal along with the field values. A
 * positive supplier id in the reply is returned to the caller as RESULT_OK with the created
 * SupplierItem, and the screen closes. Any other reply shows a toast and unlocks the form so the
 * user can try again.
 */
package com.cyvefen.android.activity.supplier;

import android.app.Activity;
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
import com.cyvefen.android.data.SupplierItem;

import org.json.JSONObject;

public class CreateSupplierActivity extends AppCompatActivity {

    private EditText nameEdit, addressEdit, websiteEdit, contactNameEdit, contactNumberEdit, emailEdit, notesEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_supplier);

        nameEdit = findViewById(R.id.createSupplierNameEdit);
        addressEdit = findViewById(R.id.createSupplierAddressEdit);
        websiteEdit = findViewById(R.id.createSupplierWebsiteEdit);
        contactNameEdit = findViewById(R.id.createSupplierContactNameEdit);
        contactNumberEdit = findViewById(R.id.createSupplierContactNumberEdit);
        emailEdit = findViewById(R.id.createSupplierEmailEdit);
        notesEdit = findViewById(R.id.createSupplierNotesEdit);

        saveButton = findViewById(R.id.createSupplierSaveButton);
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Only an exactly empty name is refused; a name made only of spaces passes.
        if (nameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入供应商名称", Toast.LENGTH_LONG).show();
        } else {
            // Locking the fields keeps the values fixed while the request is in flight, and
            // disabling the button stops a second submission.
            nameEdit.setEnabled(false);
            addressEdit.setEnabled(false);
            websiteEdit.setEnabled(false);
            contactNameEdit.setEnabled(false);
            contactNumberEdit.setEnabled(false);
            emailEdit.setEnabled(false);
            notesEdit.setEnabled(false);

            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter("create_supplier/add_supplier", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject responseObject) {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject dataObject = responseObject.getJSONObject("return_data");

                            SupplierItem supplierItem = new SupplierItem(dataObject);

                            // Integer.valueOf throws for a non-numeric id, which the catch turns
                            // into a save failure. For example, "12" succeeds, "-2" shows the
                            // supplier-limit toast, and "0" or "-1" show the generic failure.
                            if (Integer.valueOf(supplierItem.getSupplierId()) > 0) {
                                Bundle bundle = new Bundle();
                                // The caller reads the new supplier from the result intent under
                                // the "supplierItem" key.
                                bundle.putSerializable("supplierItem", supplierItem);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);

                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else if (supplierItem.getSupplierId().equals("-2")) {
                                Toast.makeText(getApplicationContext(), "供应商数量已达上限", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // This runs after every branch, so the form is unlocked after any failure; on
                    // success it also runs after finish() has been called.
                    nameEdit.setEnabled(true);
                    addressEdit.setEnabled(true);
                    websiteEdit.setEnabled(true);
                    contactNameEdit.setEnabled(true);
                    contactNumberEdit.setEnabled(true);
                    emailEdit.setEnabled(true);
                    notesEdit.setEnabled(true);

                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            // The values are read when the request is sent; the fields are already locked, so they
            // match what was checked above.
            serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("business_name", nameEdit.getText().toString()),
                    new Pair<>("address", addressEdit.getText().toString()),
                    new Pair<>("website", websiteEdit.getText().toString()),
                    new Pair<>("contact_name", contactNameEdit.getText().toString()),
                    new Pair<>("contact_number", contactNumberEdit.getText().toString()),
                    new Pair<>("email", emailEdit.getText().toString()),
                    new Pair<>("notes", notesEdit.getText().toString()));
        }
    }
}
