/*
 * Lets the user rename the current shop. The name is prefilled from AppGlobal's shop info and must
 * be at least three characters long before it is sent. Saving locks the field, save and back
 * buttons, shows the progress bar and calls ServiceAdapter with the shop id, the new name and
 * mhandler. mhandler matches the reply by its "func" key: on SUCCESS the new name is written into
 * the shared shop info and the activity finishes with RESULT_OK, otherwise the form is restored
 * and an error toast is shown.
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

public class EditShopNameActivity extends AppCompatActivity {

    private EditText shopNameEdit;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    /**
     * Created with the activity on the main thread, so it runs there and can update views
     * directly; other "func" values fall through unhandled.
     */
    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String func = bundle.getString("func");
            // Generic service failure: AppGlobal shows the message for a statusError code, or a
            // fixed network-error toast appears when none was sent.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditShopNameActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopNameActivity.this, statusError);
                }

                // Reverses every change made when saving started, returning the screen to its
                // editable state.
                EditShopNameActivity.this.shopNameEdit.setEnabled(true);
                EditShopNameActivity.this.saveButton.setEnabled(true);
                EditShopNameActivity.this.saveButton.setText("保存");
                EditShopNameActivity.this.loadingIndicator.setVisibility(View.GONE);
                EditShopNameActivity.this.backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_NAME)) {
                // Any retData other than exactly SUCCESS is treated as a failed rename.
                if (bundle.getString("retData").equals("SUCCESS")) {
                    // The field was locked during the request, so this is the name the server
                    // accepted.
                    AppGlobal.getInstance().getShopInfo().setShopName(EditShopNameActivity.this.shopNameEdit.getText().toString());
                    EditShopNameActivity.this.setResult(RESULT_OK);
                    EditShopNameActivity.this.finish();
                } else {
                    // Same recovery as on a service error, plus a save-failed toast.
                    EditShopNameActivity.this.shopNameEdit.setEnabled(true);
                    EditShopNameActivity.this.saveButton.setEnabled(true);
                    EditShopNameActivity.this.saveButton.setText("保存");
                    EditShopNameActivity.this.loadingIndicator.setVisibility(View.GONE);
                    EditShopNameActivity.this.backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_name);

        // Create objects of UI elements
        shopNameEdit = (EditText) findViewById(R.id.editShopNameEditText);
        // Prefilled with the current name, so a valid unchanged name can be resent as-is.
        shopNameEdit.setText(AppGlobal.getInstance().getShopInfo().getShopName());
        saveButton = (Button) findViewById(R.id.editShopNameSaveButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.editShopNameProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.editShopNameBackButton);
    }

    /**
     * Exit without saving; no result is set, so the caller sees a canceled result.
     */
    public void editShopNameBackButtonPress(View view) {
        finish();
    }

    /**
     * Rejects names shorter than three characters by String.length, which counts UTF-16 units:
     * "ab" is refused and "abc" is sent. Nothing is locked when validation fails.
     */
    public void editShopNameSaveButtonPress(View view) {
        // Check the entered shop name first
        if (shopNameEdit.getText().toString().equals("") || shopNameEdit.getText().toString().length() < 3) {
            Toast.makeText(getApplicationContext(), "请输入三个字符以上的店铺名称", Toast.LENGTH_LONG).show();
        } else {
            // Run service
            shopNameEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");
            loadingIndicator.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            ServiceAdapter.updateShopName(AppGlobal.getInstance().getShopInfo().getShopId(), shopNameEdit.getText().toString(), mhandler);
        }
    }
}
