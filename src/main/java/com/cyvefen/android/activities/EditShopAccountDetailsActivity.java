/*
 * Loads the shop's bank account text from the shared shop info in AppGlobal into a single field,
 * and sends the edited text to ServiceAdapter when the user saves. The form stays locked while the
 * request runs. On a service error or a reply other than "SUCCESS", mhandler unlocks it and shows
 * a toast, and only a "SUCCESS" reply ends the activity.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

/**
 * Edits the shop's bank account details. On success, the new value is written into the shared
 * shop info in AppGlobal and handed back to the caller under "shopBankAccount".
 */
public class EditShopAccountDetailsActivity extends AppCompatActivity {
    private EditText accountDetailsEdit;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    /**********************************************************************************************
     * RPC Call Handler
     *********************************************************************************************/
    Handler mhandler = new Handler() {
        // Dispatches on the reply's "func" key; replies for other functions are ignored.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");

                // Without a status string a generic network error toast is shown; otherwise
                // AppGlobal shows the service's status.
                if (statusError == null) {
                    Toast.makeText(
                            EditShopAccountDetailsActivity.this,
                            "对不起, 网络服务发生错误。(错误代码_01)",
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopAccountDetailsActivity.this, statusError);
                }

                // Enable all editing elements
                accountDetailsEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);

            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_BANK_ACCOUNT)) {
                String retData = bundle.getString("retData");

                if (retData.equals("SUCCESS")) {
                    // The shared shop info is updated before finishing, so code that later reads
                    // AppGlobal sees the new account. The text is read at reply time, and the
                    // field stayed disabled while the request ran.
                    AppGlobal.getInstance().getShopInfo()
                            .setBankAccount(accountDetailsEdit.getText().toString());
                    // The same text is also handed back in the result intent, for a caller that
                    // reads it from there.
                    setResult(RESULT_OK, new Intent().putExtra("shopBankAccount", accountDetailsEdit.getText().toString()));
                    finish();
                } else {
                    // Re-enable all editing elements
                    accountDetailsEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**********************************************************************************************
     * onCreate
     *********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_account_details);

        // Setup UI
        accountDetailsEdit = (EditText) findViewById(R.id.editShopAccountDetailsEdit);
        // Prefilled from the current shared value rather than from intent extras, so no extras are
        // needed to open this screen.
        accountDetailsEdit.setText(AppGlobal.getInstance().getShopInfo().getBankAccount());

        // Setup UI
        saveButton = (Button) findViewById(R.id.editShopAccountDetailsSaveButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.editShopAccountDetailsProgressBar);
        // The spinner stays hidden until a save is in flight.
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton) findViewById(R.id.editShopAccountDetailsBackButton);
    }

    /**********************************************************************************************
     * On "Back" button is hit
     *********************************************************************************************/
    public void editShopAccountDetailsBackButtonPress(View view) {
        // No setResult is called, so the caller gets RESULT_CANCELED and AppGlobal keeps its old
        // value.
        finish();
    }

    /**********************************************************************************************
     * On "Save" button is hit
     *********************************************************************************************/
    public void editShopAccountDetailsSaveButtonPress(View view) {
        // Disable all editing elements
        accountDetailsEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        // Back is hidden so the user waits for mhandler, which brings it back unless the save
        // succeeds.
        backButton.setVisibility(View.GONE);

        // The text is sent unchecked, including when it is empty.
        ServiceAdapter.updateShopBankAccount(
                AppGlobal.getInstance().getShopInfo().getShopId(),
                accountDetailsEdit.getText().toString(), mhandler);
    }
}
