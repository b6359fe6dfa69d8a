package com.cyvefen.android.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

/**
 * Edits the shop's contact details, prefilled from the cached shop. After the server confirms, the
 * cached shop is updated and RESULT_OK is returned with the text under "shopContactDetails".
 */
public class EditShopContactDetailsActivity extends BasicActivity {

    private EditText contactDetailsEdit;

    private Button saveButton;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_contact_details);

        contactDetailsEdit = (EditText) findViewById(R.id.editShopContactDetailsEdit);

        saveButton = (Button) findViewById(R.id.editShopContactDetailsSaveButton);

        contactDetailsEdit.setText(AppGlobal.getInstance().getShop().getContactDetails());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Disable user input
        contactDetailsEdit.setEnabled(false);
        // Input stays disabled during the request, so the text read on success is the same text
        // that was sent. It also stops a second tap from sending again.
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter sAdapter = new ServiceAdapter("edit_shop_contact_details/update_contact_details", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String state, JSONObject jsonObj) {
                        // Success needs both the adapter state and "return_data" to equal
                        // "SUCCESS". A missing key throws and is reported as a failure.
                        if (state.equals("SUCCESS")) {
                            try {
                                String resultString = jsonObj.getString("return_data");
                                if (resultString.equals("SUCCESS")) {
                                    // Update shop data to local cache
                                    AppGlobal.getInstance().getShop().setContactDetails(
                                            contactDetailsEdit.getText().toString());

                                    setResult(Activity.RESULT_OK, new Intent().putExtra("shopContactDetails", contactDetailsEdit.getText().toString()));
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "保存失败",
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(),
                                        "保存失败",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "保存失败",
                                    Toast.LENGTH_LONG).show();
                        }

                        // Enable user input
                        contactDetailsEdit.setEnabled(true);
                        // Input is re-enabled after every outcome, so a failed save can be
                        // retried.
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });

        // Java cannot create a generic array, so a raw Pair array is used and the unchecked
        // warning is suppressed.
        @SuppressWarnings("unchecked")
        Pair<String, String>[] argPairs = new Pair[]{
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("contact_details", contactDetailsEdit.getText().toString())};
        sAdapter.execute(argPairs);
    }
}
