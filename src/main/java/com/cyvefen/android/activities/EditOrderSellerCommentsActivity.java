/*
 * Edits the seller's comments on a single order, identified only by the "orderId" extra. Save
 * locks the form and passes the text and mhandler to ServiceAdapter. After an error or a reply
 * other than "SUCCESS", the handler unlocks the form. On "SUCCESS" it returns action "UPDATE" with
 * the saved text under "orderSellerComments" and finishes.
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

public class EditOrderSellerCommentsActivity extends AppCompatActivity {
    private EditText editText;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    /**
     * The only order data kept here; the comment text itself lives in editText.
     */
    private String orderId;

    /**********************************************************************************************
     * RPC Call Handler
     *********************************************************************************************/
    Handler mhandler = new Handler() {
        // Dispatches on the reply's "func" key; replies for any other function are ignored.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");

                // A null status gives a generic network error toast; otherwise AppGlobal shows the
                // service's status.
                if (statusError == null) {
                    Toast.makeText(
                            EditOrderSellerCommentsActivity.this,
                            "对不起, 网络服务发生错误。(错误代码_01)",
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    AppGlobal.showServiceStatusError(EditOrderSellerCommentsActivity.this, statusError);
                }

                // Enable all editing elements
                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER_SELLER_COMMENT)) {
                String retData = bundle.getString("retData");

                // The returned text is read from editText at reply time. The field was disabled
                // while the request ran, so it still holds exactly the text that was sent.
                if (retData.equals("SUCCESS")) {
                    // Build return value bundle
                    Bundle resBundle = new Bundle();
                    resBundle.putString("action", "UPDATE");
                    resBundle.putString("orderSellerComments", editText.getText().toString());

                    // Build return intent data
                    Intent res = new Intent();
                    res.putExtras(resBundle);

                    // Set result info
                    setResult(RESULT_OK, res);

                    // Finish
                    finish();
                } else {
                    // Re-enable all editing elements
                    editText.setEnabled(true);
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
        setContentView(R.layout.activity_edit_order_seller_comments);

        // Get order ID
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");

        // Setup UI
        editText = (EditText) findViewById(R.id.editOrderSellerCommentsEdit);
        // Prefilled from the caller's "orderSellerComments" extra, so the user edits the current
        // comments rather than starting blank.
        editText.setText(intent.getStringExtra("orderSellerComments"));

        saveButton = (Button) findViewById(R.id.editOrderSellerCommentsSaveButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.editOrderSellerCommentsProgressBar);
        // The spinner stays hidden until a save starts.
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton) findViewById(R.id.editOrderSellerCommentsBackButton);
    }

    /**********************************************************************************************
     * On "Back" button is hit
     *********************************************************************************************/
    public void editOrderSellerCommentsBackButtonPress(View view) {
        // Leaving without setResult gives the caller RESULT_CANCELED and no data.
        finish();
    }

    /**********************************************************************************************
     * On "Save" button is hit
     *********************************************************************************************/
    public void editOrderSellerCommentsSaveButtonPress(View view) {
        // Disable all editing elements
        editText.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        // Hiding back keeps the user on this screen until mhandler answers, which brings it back
        // on any outcome except success.
        backButton.setVisibility(View.GONE);

        // The text is sent as typed, with no check, so an empty comment is sent too.
        ServiceAdapter.updateOrderSellerComment(
                AppGlobal.getInstance().getShopInfo().getShopId(),
                orderId, editText.getText().toString(), mhandler);
    }
}
