/*
 * Edits the shop's code, prefilled from the shared shop info in AppGlobal. Save checks the text
 * locally, locks the form and sends it through ServiceAdapter. On "SUCCESS", mhandler stores the
 * code into AppGlobal and finishes. On "EXISTS" it shows its own toast, and on any other reply a
 * generic failure toast. The form is unlocked after every update reply, whatever its result.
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

public class EditShopCodeActivity extends AppCompatActivity {
    private EditText shopCodeEdit;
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

                // A null status gives a generic network error toast; otherwise AppGlobal shows the
                // service's status.
                if (statusError == null) {
                    Toast.makeText(
                            EditShopCodeActivity.this,
                            "对不起, 网络服务发生错误。(错误代码_01)",
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopCodeActivity.this, statusError);
                }

                // Enable all editing elements
                shopCodeEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);

            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_CODE)) {
                String result = bundle.getString("retData");

                if (result.equals("SUCCESS")) {
                    // The new code goes into the shared shop info before finishing. setResult
                    // carries no intent data, so AppGlobal's shop info is where the saved code
                    // ends up.
                    AppGlobal.getInstance().getShopInfo()
                            .setShopCode(shopCodeEdit.getText().toString());
                    setResult(RESULT_OK);
                    finish();
                } else if (result.equals("EXISTS")) {
                    Toast.makeText(
                            getApplicationContext(), "店铺标识已经存在，请更换店铺标识。", Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // Re-enable all editing elements
                shopCodeEdit.setEnabled(true);
                // This unlocking runs after every update reply, including "SUCCESS", where finish
                // has already been called.
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**********************************************************************************************
     * onCreate
     *********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_code);

        // Setup UI
        shopCodeEdit = (EditText) findViewById(R.id.editShopCodeEditText);
        // Prefilled from the current shared shop code rather than from intent extras.
        shopCodeEdit.setText(AppGlobal.getInstance().getShopInfo().getShopCode());

        // Setup UI
        saveButton = (Button) findViewById(R.id.editShopCodeSaveButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.editShopCodeProgressBar);
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton) findViewById(R.id.editShopCodeBackButton);
    }

    /**********************************************************************************************
     * On "Back" button is hit
     *********************************************************************************************/
    public void editShopCodeBackButtonPress(View view) {
        // No result is set, so the caller gets RESULT_CANCELED and AppGlobal keeps the old code.
        finish();
    }

    /**********************************************************************************************
     * On "Save" button is hit
     *********************************************************************************************/
    public void editShopCodeSaveButtonPress(View view) {
        // Empty text is caught first, so isStringAlphaNumericHyphen is never asked about an empty
        // string.
        if (shopCodeEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "店铺标识不能为空", Toast.LENGTH_LONG).show();
        } else {
            // Text that AppGlobal.isStringAlphaNumericHyphen rejects is refused with a toast,
            // nothing is sent, and the form stays editable.
            if (!AppGlobal.isStringAlphaNumericHyphen(shopCodeEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "店铺标识只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
            } else {
                // Disable all editing elements
                shopCodeEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中 ...");
                loadingIndicator.setVisibility(View.VISIBLE);
                // The form stays locked until mhandler receives the update reply or a service
                // error.
                backButton.setVisibility(View.GONE);

                ServiceAdapter.updateShopCode(
                        AppGlobal.getInstance().getShopInfo().getShopId(),
                        shopCodeEdit.getText().toString(), mhandler);
            }
        }
    }
}
