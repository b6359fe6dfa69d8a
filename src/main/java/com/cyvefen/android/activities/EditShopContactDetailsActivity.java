/*
 * Lets the user edit the current shop's contact details text. onCreate fills the field from the
 * shop info held by AppGlobal. The save handler locks the form and sends the text with the shop id
 * through ServiceAdapter. The reply reaches mhandler as a Message whose data Bundle names the call
 * under "func". On a SUCCESS reply the shared shop info is updated and the activity finishes with
 * RESULT_OK; on a service error or any other reply the form is unlocked for another try.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

public class EditShopContactDetailsActivity extends AppCompatActivity {

    private EditText contactDetailsEdit;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's Looper and
     * may touch views directly; replies whose "func" matches neither branch are ignored.
     */
    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String func = bundle.getString("func");
            // A generic service failure may carry a statusError code: without one a fixed
            // network-error toast is shown, with one AppGlobal turns the code into a message.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditShopContactDetailsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopContactDetailsActivity.this, statusError);
                }

                // Reverses each lock set in editShopContactDetailsSaveButtonPress, so the user can
                // retry or leave.
                EditShopContactDetailsActivity.this.contactDetailsEdit.setEnabled(true);
                EditShopContactDetailsActivity.this.saveButton.setEnabled(true);
                EditShopContactDetailsActivity.this.saveButton.setText("保存");
                EditShopContactDetailsActivity.this.loadingIndicator.setVisibility(View.GONE);
                EditShopContactDetailsActivity.this.backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_CONTACT_DETAILS)) {
                // Only the exact reply string SUCCESS counts as saved; any other value takes the
                // failure branch.
                if (bundle.getString("retData").equals("SUCCESS")) {
                    // The field was disabled while the request ran, so its text is what was sent;
                    // storing it in AppGlobal's shop info lets later readers see the new value
                    // without reloading.
                    AppGlobal.getInstance().getShopInfo().setContactDetails(EditShopContactDetailsActivity.this.contactDetailsEdit.getText().toString());
                    EditShopContactDetailsActivity.this.setResult(RESULT_OK);
                    EditShopContactDetailsActivity.this.finish();
                } else {
                    // Failed update: restore the same editable state as the service-error branch,
                    // then report the failure.
                    EditShopContactDetailsActivity.this.contactDetailsEdit.setEnabled(true);
                    EditShopContactDetailsActivity.this.saveButton.setEnabled(true);
                    EditShopContactDetailsActivity.this.saveButton.setText("保存");
                    EditShopContactDetailsActivity.this.loadingIndicator.setVisibility(View.GONE);
                    EditShopContactDetailsActivity.this.backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_contact_details);

        // Create objects of UI elements
        contactDetailsEdit = (EditText) findViewById(R.id.editShopContactDetailsEdit);
        // Prefilled with the stored value, so pressing save without edits resends the same text.
        contactDetailsEdit.setText(AppGlobal.getInstance().getShopInfo().getContactDetails());
        saveButton = (Button) findViewById(R.id.editShopContactDetailsSaveButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.editShopContactDetailsProgressBar);
        // Kept hidden until a save is in progress.
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.editShopContactDetailsBackButton);
    }

    /**
     * Leaves without saving; no result is set, so the caller receives the default canceled result.
     */
    public void editShopContactDetailsBackButtonPress(View view) {
        finish();
    }

    /**
     * No validation is done, so any text including an empty one is sent. Disabling the field and
     * save button and hiding back blocks edits, a second request and leaving until mhandler
     * handles the reply.
     */
    public void editShopContactDetailsSaveButtonPress(View view) {
        // Run service
        contactDetailsEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        ServiceAdapter.updateShopContactDetails(AppGlobal.getInstance().getShopInfo().getShopId(), contactDetailsEdit.getText().toString(), mhandler);
    }
}
