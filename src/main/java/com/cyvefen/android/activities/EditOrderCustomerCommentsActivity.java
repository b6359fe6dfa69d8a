/*
 * Lets the user edit an order's customer comments and save them through ServiceAdapter. onCreate
 * reads the order id and the current comments from the launching intent. The save button locks the
 * screen and sends the text. mhandler, on a SUCCESS reply, returns the new comments with action
 * UPDATE and finishes; otherwise it restores the controls and shows a message.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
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

public class EditOrderCustomerCommentsActivity extends AppCompatActivity
{
    /**
     * Order id from the launching intent, sent unchanged with every save.
     */
    private String orderId;
    private EditText editText;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_order_customer_comments);

        Intent intent = this.getIntent();
        this.orderId = intent.getStringExtra("orderId");
        this.editText = (EditText)this.findViewById(R.id.editOrderCustomerCommentsEdit);
        this.editText.setText(intent.getStringExtra("orderCustomerComments"));
        this.saveButton = (Button)this.findViewById(R.id.editOrderCustomerCommentsSaveButton);
        this.loadingIndicator = (ProgressBar)this.findViewById(R.id.editOrderCustomerCommentsProgressBar);
        this.loadingIndicator.setVisibility(View.GONE);
        this.backButton = (ImageButton)this.findViewById(R.id.editOrderCustomerCommentsBackButton);
    }

    /**
     * Built with the activity, so its messages run on that thread's looper and may update the
     * views; func names the request that answered.
     */
    Handler mhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if(func.equals(ServiceAdapter.RPC_SERVICE_ERROR))
            {
                String statusError = bundle.getString("statusError");
                if(statusError == null)
                    Toast.makeText(EditOrderCustomerCommentsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(EditOrderCustomerCommentsActivity.this, statusError);

                // Undoes the save-press lockout, so the user can correct the text and try again.
                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
            else if(func.equals(ServiceAdapter.RPC_UPDATE_ORDER_ORDER_COMMENT))
            {
                String result = bundle.getString("retData");
                // The comments returned are read back from the edit box. It stays disabled during
                // the save, so they match the text that was sent.
                if(result.equals("SUCCESS"))
                {
                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putString("orderCustomerComments", editText.getText().toString());

                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else
                {
                    // Any other result restores the controls and shows a save-failed toast; the
                    // typed comments stay in place.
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

    public void editOrderCustomerCommentsBackButtonPress(View v)
    {
        this.finish();
    }

    public void editOrderCustomerCommentsSaveButtonPress(View v)
    {
        // Disables editing and hides the back button until mhandler answers. The text, even when
        // empty, is sent unchecked, unlike the customer name screen.
        editText.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        String shopId = AppGlobal.getInstance().getShopInfo().getShopId();
        ServiceAdapter.updateOrderOrderComment(shopId,
                                               this.orderId,
                                               editText.getText().toString(),
                                               this.mhandler);
    }
}
