/*
 * Lets a shop edit its "other" payment account, kept in the shop's bank account field on the
 * AppGlobal singleton. onCreate fills the text field from the stored value. Saving sends shop_id
 * and the text to the service. Only when both the result state and return_data are "SUCCESS" is
 * the text stored locally and the activity closed; any other outcome shows a failure toast.
 */
package com.cyvefen.android.activity.payment;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class EditOtherPaymentAccountActivity extends BasicActivity {

    private EditText accountEdit;
    private Button saveButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_other_payment_account);

        accountEdit = findViewById(R.id.editOtherPaymentAccountAccountEdit);
        saveButton = findViewById(R.id.editOtherPaymentAccountSaveButton);
        accountEdit.setText(AppGlobal.getInstance().getShop().getBankAccount());
    }

    public void backButtonPress(View view)
    {
        this.finish();
    }

    public void saveButtonPress(View view)
    {
        // The field and button stay locked until onComplete, which unlocks them after every
        // outcome, so repeated taps cannot send duplicate saves.
        accountEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        ServiceAdapter adapter = new ServiceAdapter("edit_other_payment_account/update_other_account", true, new ServiceAdapter.Listener(){
            @Override
            public void onComplete(String resultState, JSONObject resultData)
            {
                if (resultState.equals("SUCCESS"))
                {
                    try {
                        String returnData = resultData.getString("return_data");
                        if (returnData.equals("SUCCESS")) {
                            // The text is read from the field again at reply time; because the
                            // field was disabled meanwhile, it matches what was sent.
                            AppGlobal.getInstance().getShop().setBankAccount(accountEdit.getText().toString());
                            EditOtherPaymentAccountActivity.this.finish();
                        } else {
                            Toast.makeText(EditOtherPaymentAccountActivity.this.getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(EditOtherPaymentAccountActivity.this.getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(EditOtherPaymentAccountActivity.this.getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
                // Unlocking also runs on success, right after finish() has been requested.
                accountEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });
        // The text is sent without validation, so an empty field is submitted as an empty account.
        adapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("other_account", accountEdit.getText().toString()));
    }
}
