/*
 * Lets the user set or clear the shop's payment account, an email-style address. The field is
 * prefilled from AppGlobal's shop info. Saving accepts an empty value or one that
 * AppGlobal.isEmailValid approves, locks the field and save button, and sends the text with the
 * shop id through ServiceAdapter. mhandler reads the reply's "func": on SUCCESS it stores the text
 * in the shared shop info and finishes with RESULT_OK, otherwise it unlocks the form and shows a
 * toast.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

public class EditShopPaypalAccountActivity extends AppCompatActivity {

    private EditText accountEdit;
    private Button saveButton;

    /**
     * Runs on the main thread it was created on; only service errors and the account-update reply
     * are acted on.
     */
    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String func = bundle.getString("func");
            // Service failure: AppGlobal shows the message for a statusError code, or a generic
            // toast appears if none was sent.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditShopPaypalAccountActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopPaypalAccountActivity.this, statusError);
                }

                EditShopPaypalAccountActivity.this.accountEdit.setEnabled(true);
                EditShopPaypalAccountActivity.this.saveButton.setEnabled(true);
                EditShopPaypalAccountActivity.this.saveButton.setText("保存");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_PAYPAL_ACCOUNT)) {
                // Only the exact string SUCCESS counts as updated.
                if (bundle.getString("retData").equals("SUCCESS")) {
                    // The field stayed disabled during the request, so the stored value equals
                    // what was sent, possibly empty.
                    AppGlobal.getInstance().getShopInfo().setPaypalAccount(EditShopPaypalAccountActivity.this.accountEdit.getText().toString());
                    EditShopPaypalAccountActivity.this.setResult(RESULT_OK);
                    EditShopPaypalAccountActivity.this.finish();
                } else {
                    // Failed update: unlock the form so the user can correct the account and
                    // retry.
                    EditShopPaypalAccountActivity.this.accountEdit.setEnabled(true);
                    EditShopPaypalAccountActivity.this.saveButton.setEnabled(true);
                    EditShopPaypalAccountActivity.this.saveButton.setText("保存");

                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_paypal_account);

        // Create objects of UI elements
        accountEdit = (EditText) findViewById(R.id.editShopPaypalAccountEditText);
        accountEdit.setText(AppGlobal.getInstance().getShopInfo().getPaypalAccount());
        saveButton = (Button) findViewById(R.id.editShopPaypalAccountSaveButton);
    }

    /**
     * An empty field passes validation, so saving with no text sends an empty account. Only
     * non-empty text must pass AppGlobal.isEmailValid; on rejection nothing is locked or sent.
     */
    public void editShopPaypalAccountSaveButtonPress(View view) {
        // Check the entered account first
        if (!accountEdit.getText().toString().equals("") && !AppGlobal.isEmailValid(accountEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "输入的Paypal账号格式不正确", Toast.LENGTH_LONG).show();
        } else {
            // Run service
            accountEdit.setEnabled(false);
            // The back button is not hidden here, so the user can still leave while the request
            // runs.
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");
            ServiceAdapter.updateShopPaypalAccount(AppGlobal.getInstance().getShopInfo().getShopId(), accountEdit.getText().toString(), mhandler);
        }
    }

    public void editShopPaypalAccountBackButtonPress(View view) {
        finish();
    }
}
