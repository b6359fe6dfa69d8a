/*
 * Edits an order's customer phone number and saves it through ServiceAdapter. onCreate takes the
 * order id and the current phone number from the intent. The save button rejects empty input,
 * locks the controls and sends the update, and mhandler handles the reply. A SUCCESS reply returns
 * the new number with an UPDATE action; an error or any other reply restores the controls so the
 * user can retry.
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

public class EditOrderPhoneActivity extends AppCompatActivity {
    private EditText editText;
    private ImageButton backButton;
    private Button saveButton;

    private ProgressBar loadingIndicator;
    /**
     * Identifies the order in the update call. It is read from the intent and not changed
     * afterwards.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_phone);

        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        editText = (EditText)findViewById(R.id.editOrderPhoneEditText);
        editText.setText(intent.getStringExtra("orderPhone"));
        saveButton = (Button)findViewById(R.id.editOrderPhoneSaveButton);
        loadingIndicator = (ProgressBar)findViewById(R.id.editOrderPhoneProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton)findViewById(R.id.editOrderPhoneBackButton);
    }

    public void editOrderPhoneBackButtonPress(View view) {
        finish();
    }

    public void editOrderPhoneSaveButtonPress(View view) {
        // Only an empty field is rejected; the number is sent exactly as typed, with no format
        // checks.
        if(editText.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入顾客联系电话", Toast.LENGTH_LONG).show();
        } else {
            // The field and save button are disabled and the on-screen back button is hidden while
            // the request runs, so it cannot be resent from this screen.
            editText.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");
            loadingIndicator.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            ServiceAdapter.updateOrderPhone(AppGlobal.getInstance().getShopInfo().getShopId(), orderId, editText.getText().toString(), mhandler);
        }
    }

    /**
     * Acts only on error and phone-update messages, and the controls stay locked until one of them
     * arrives.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if(func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // A missing status code gives a generic network-error toast; otherwise AppGlobal
                // shows the status-specific message.
                if(statusError == null) {
                    Toast.makeText(EditOrderPhoneActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.getInstance().showServiceStatusError(EditOrderPhoneActivity.this, statusError);
                }

                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if(func.equals(ServiceAdapter.RPC_UPDATE_ORDER_PHONE)) {
                if(bundle.getString("retData").equals("SUCCESS")) {
                    Intent intent = new Intent();
                    intent.putExtra("action", "UPDATE");
                    // The returned number is read from the field, which stayed disabled during the
                    // request, so it matches the value that was sent.
                    intent.putExtra("orderPhone", editText.getText().toString());

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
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
}
