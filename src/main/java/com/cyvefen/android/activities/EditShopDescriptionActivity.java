/*
 * Lets the user edit the current shop's description. The field is prefilled from AppGlobal's shop
 * info. Saving locks the form and passes the shop id and text to ServiceAdapter. mhandler reads
 * the reply's "func" and "retData": on SUCCESS it writes the text back into the shared shop info
 * and finishes with RESULT_OK, otherwise it unlocks the form and shows an error toast.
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

public class EditShopDescriptionActivity extends AppCompatActivity {

    private EditText descriptionEdit;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    /**
     * Bound to the main thread's Looper because it is created with the activity, so view updates
     * here need no thread switch; replies for any other "func" are ignored.
     */
    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String func = bundle.getString("func");
            // Service-level failure: the message comes from AppGlobal when a statusError code is
            // present, otherwise a fixed generic toast is shown.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditShopDescriptionActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopDescriptionActivity.this, statusError);
                }

                // Undo the locking done by editShopDescriptionSaveButtonPress so the form is
                // usable again.
                EditShopDescriptionActivity.this.descriptionEdit.setEnabled(true);
                EditShopDescriptionActivity.this.saveButton.setEnabled(true);
                EditShopDescriptionActivity.this.saveButton.setText("保存");
                EditShopDescriptionActivity.this.loadingIndicator.setVisibility(View.GONE);
                EditShopDescriptionActivity.this.backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_DESCRIPTION)) {
                // The update counts as done only when retData is exactly SUCCESS.
                if (bundle.getString("retData").equals("SUCCESS")) {
                    // The text cannot have changed since sending because the field was disabled,
                    // so it matches what the server stored.
                    AppGlobal.getInstance().getShopInfo().setShopDescription(EditShopDescriptionActivity.this.descriptionEdit.getText().toString());
                    EditShopDescriptionActivity.this.setResult(RESULT_OK);
                    EditShopDescriptionActivity.this.finish();
                } else {
                    // Same recovery as the service-error branch, followed by a save-failed toast.
                    EditShopDescriptionActivity.this.descriptionEdit.setEnabled(true);
                    EditShopDescriptionActivity.this.saveButton.setEnabled(true);
                    EditShopDescriptionActivity.this.saveButton.setText("保存");
                    EditShopDescriptionActivity.this.loadingIndicator.setVisibility(View.GONE);
                    EditShopDescriptionActivity.this.backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_description);

        // Create objects of UI elements
        descriptionEdit = (EditText) findViewById(R.id.editShopDescriptionEdit);
        // Start from the stored description so the user edits the current value rather than an
        // empty field.
        descriptionEdit.setText(AppGlobal.getInstance().getShopInfo().getShopDescription());
        saveButton = (Button) findViewById(R.id.editShopDescriptionSaveButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.editShopDescriptionProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.editShopDescriptionBackButton);
    }

    /**
     * Closes without saving and without setting a result, so the caller sees a canceled result.
     */
    public void editShopDescriptionBackButtonPress(View view) {
        finish();
    }

    /**
     * Any text, empty included, is accepted. The field, save button and back button stay locked
     * until mhandler processes the reply, so a second request cannot be started from this screen
     * meanwhile.
     */
    public void editShopDescriptionSaveButtonPress(View view) {
        // Run service
        descriptionEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        ServiceAdapter.updateShopDescription(AppGlobal.getInstance().getShopInfo().getShopId(), descriptionEdit.getText().toString(), mhandler);
    }
}
