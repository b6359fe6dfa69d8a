/*
 * Lets the user change an order's customer name and save it through ServiceAdapter. onCreate reads
 * the order id and current name from the launching intent. The save button rejects an empty name;
 * otherwise it locks the screen and sends the text. mhandler, on a SUCCESS reply, returns the new
 * name with action UPDATE and finishes; otherwise it restores the controls and shows a message.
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

public class EditOrderCustomerNameActivity extends AppCompatActivity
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
        setContentView(R.layout.activity_edit_order_customer_name);

        Intent intent = this.getIntent();
        this.orderId = intent.getStringExtra("orderId");
        this.editText = (EditText)this.findViewById(R.id.editOrderCustomerNameEditText);
        this.editText.setText(intent.getStringExtra("customerName"));
        this.saveButton = (Button)this.findViewById(R.id.editOrderCustomerNameSaveButton);
        this.loadingIndicator = (ProgressBar)this.findViewById(R.id.editOrderCustomerNameProgressBar);
        this.loadingIndicator.setVisibility(View.GONE);
        this.backButton = (ImageButton)this.findViewById(R.id.editOrderCustomerNameBackButton);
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
                    Toast.makeText(EditOrderCustomerNameActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(EditOrderCustomerNameActivity.this, statusError);

                // Undoes the lockout set when the save was sent, so the name can be edited and
                // saved again.
                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
            else if(func.equals(ServiceAdapter.RPC_UPDATE_ORDER_CUSTOMER_NAME))
            {
                String result = bundle.getString("retData");
                // Only the exact string SUCCESS counts as saved; the new name goes back under
                // customerName, the same extra onCreate reads it from.
                if(result.equals("SUCCESS"))
                {
                    Intent intent = new Intent();
                    intent.putExtra("action", "UPDATE");
                    intent.putExtra("customerName", editText.getText().toString());

                    EditOrderCustomerNameActivity.this.setResult(Activity.RESULT_OK, intent);
                    EditOrderCustomerNameActivity.this.finish();
                }
                else
                {
                    // Any other result restores the controls and shows a save-failed toast,
                    // leaving the typed name in place.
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

    public void editOrderCustomerNameBackButtonPress(View v)
    {
        this.finish();
    }

    public void editOrderCustomerNameSaveButtonPress(View v)
    {
        // Only an exactly empty text is rejected, with a prompt and no request. A name made of
        // spaces, for example, still passes and is sent.
        if(this.editText.getText().toString().equals(""))
        {
            Toast.makeText(getApplicationContext(), "请输入顾客姓名", Toast.LENGTH_LONG).show();
        }
        else
        {
            // Locks editing and hides the back button so the name cannot change mid-save; mhandler
            // reverses this on error or failure.
            this.editText.setEnabled(false);
            this.saveButton.setEnabled(false);
            this.saveButton.setText("保存中 ...");
            this.loadingIndicator.setVisibility(View.VISIBLE);
            this.backButton.setVisibility(View.GONE);

            String shopId = AppGlobal.getInstance().getShopInfo().getShopId();
            ServiceAdapter.updateOrderCustomerName(shopId, this.orderId, this.editText.getText().toString(), this.mhandler);
        }
    }
}
