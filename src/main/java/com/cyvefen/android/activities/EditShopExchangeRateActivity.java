/*
 * Edits or deletes one shop exchange rate item passed in by the launching Intent, and shows a live
 * rate for the same currency pair fetched when the screen opens. Update and delete each disable
 * both buttons and call ServiceAdapter with mhandler. The replies return keyed by "func". On a
 * successful update or delete the activity finishes with result -1 (RESULT_OK) and an Intent
 * holding "action" (UPDATE or DELETE) and the item under "shopExchangeRateItem", so the caller can
 * adjust its list. The rate field itself is never disabled, which is why the sent text is kept in
 * submittedRate.
 */
package com.cyvefen.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopExchangeRateItem;

public class EditShopExchangeRateActivity extends AppCompatActivity {

    private TextView currentRateText;

    private TextView fromCurrencyText;
    private TextView toCurrencyText;

    private EditText rateValueEdit;
    private Button updateButton;
    private Button deleteButton;

    /**
     * Item supplied by the caller; its id names the rate to the service, and after a successful
     * update its rate is changed in place before it is returned.
     */
    private ShopExchangeRateItem exchangeRateInfo;

    /**
     * Rate text captured when the update is sent; the success branch parses this instead of the
     * field, which the user may have edited while waiting.
     */
    private String submittedRate;

    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String func = bundle.getString("func");

            // A service error can answer the update, the delete or the live-rate request, so both
            // buttons and both labels are reset.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditShopExchangeRateActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditShopExchangeRateActivity.this, statusError);
                }

                EditShopExchangeRateActivity.this.deleteButton.setEnabled(true);
                EditShopExchangeRateActivity.this.updateButton.setEnabled(true);
                EditShopExchangeRateActivity.this.updateButton.setText("保存");
                EditShopExchangeRateActivity.this.deleteButton.setText("删除");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_EXCHANGE_RATE)) {
                String result = bundle.getString("retData");

                // Delete was disabled only to block a concurrent request, so it is re-enabled
                // whatever the outcome; update stays disabled on success because the activity
                // finishes.
                EditShopExchangeRateActivity.this.deleteButton.setEnabled(true);

                if (result.equals("SUCCESS")) {
                    // For example, a sent text of "7.25" becomes 7.25 here; the text already
                    // passed the empty and AppGlobal.isDouble checks in
                    // editShopExchangeRateSaveButtonPress.
                    EditShopExchangeRateActivity.this.exchangeRateInfo.setRate(Double.valueOf(EditShopExchangeRateActivity.this.submittedRate));

                    // Pass the updated exchange info back
                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("shopExchangeRateItem", EditShopExchangeRateActivity.this.exchangeRateInfo);

                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    // -1 is RESULT_OK; the caller reads "action" to tell an update from a delete.
                    EditShopExchangeRateActivity.this.setResult(-1, intent);
                    EditShopExchangeRateActivity.this.finish();
                } else {
                    // Failed update: give the save button back its label and state so the user can
                    // retry.
                    EditShopExchangeRateActivity.this.updateButton.setEnabled(true);
                    EditShopExchangeRateActivity.this.updateButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "更新汇率失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_SHOP_EXCHANGE_RATE)) {
                String result = bundle.getString("retData");

                // Mirror of the update branch: update is re-enabled whatever the outcome, and
                // delete stays disabled only if the activity is finishing.
                EditShopExchangeRateActivity.this.updateButton.setEnabled(true);

                if (result.equals("SUCCESS")) {
                    // Pass the deleted exchange rate info back
                    Bundle resData = new Bundle();
                    resData.putString("action", "DELETE");
                    // The returned item still holds its id, which lets the caller find and remove
                    // the matching entry.
                    resData.putSerializable("shopExchangeRateItem", EditShopExchangeRateActivity.this.exchangeRateInfo);

                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    EditShopExchangeRateActivity.this.setResult(-1, intent);
                    EditShopExchangeRateActivity.this.finish();
                } else {
                    // Failed delete: restore the delete button so the user can try again.
                    EditShopExchangeRateActivity.this.deleteButton.setEnabled(true);
                    EditShopExchangeRateActivity.this.deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "删除汇率失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_GET_CURRENCIES_EXCHANGE_RATE)) {
                // Reply to the request started in onCreate; the value is shown as received,
                // without formatting.
                String result = bundle.getString("retData");

                EditShopExchangeRateActivity.this.currentRateText.setText("实时汇率为 " + result);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_exchange_rate);

        Intent intent = getIntent();
        // The caller must put the item under "shopExchangeRateItem"; every later step reads it.
        exchangeRateInfo = (ShopExchangeRateItem) intent.getExtras().getSerializable("shopExchangeRateItem");

        // Create objects of UI elements
        currentRateText = (TextView) findViewById(R.id.editShopExchangeRateCurrentRateText);

        fromCurrencyText = (TextView) findViewById(R.id.editShopExchangeRateFromCurrencyText);
        fromCurrencyText.setText(AppGlobal.getInstance().getCurrencyDisplayName(exchangeRateInfo.getFromCurrency()));

        toCurrencyText = (TextView) findViewById(R.id.editShopExchangeRateToCurrencyText);
        toCurrencyText.setText(AppGlobal.getInstance().getCurrencyDisplayName(exchangeRateInfo.getToCurrency()));

        rateValueEdit = (EditText) findViewById(R.id.editShopExchangeRateValueEdit);
        // String.valueOf on the double rate, so a stored rate of 7 appears as "7.0".
        rateValueEdit.setText(String.valueOf(exchangeRateInfo.getRate()));

        updateButton = (Button) findViewById(R.id.editShopExchangeRateSaveButton);
        deleteButton = (Button) findViewById(R.id.editShopExchangeRateDeleteButton);

        // Run service to get current exchange rates
        ServiceAdapter.getCurrenciesExchangeRate(exchangeRateInfo.getFromCurrency(), exchangeRateInfo.getToCurrency(), mhandler);
    }

    public void editShopExchangeRateBackButtonPress(View view) {
        finish();
    }

    /**
     * Empty input and non-numeric input are rejected with a toast before anything is locked or
     * sent.
     */
    public void editShopExchangeRateSaveButtonPress(View view) {
        // Check the entered rate first
        if (rateValueEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入汇率", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isDouble(rateValueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "输入的汇率不是数字", Toast.LENGTH_LONG).show();
        } else {
            // Run service
            updateButton.setEnabled(false);
            deleteButton.setEnabled(false);
            updateButton.setText("保存中 ...");
            // Captured before sending so the success branch stores exactly the value the server
            // received.
            submittedRate = rateValueEdit.getText().toString();
            ServiceAdapter.updateShopExchangeRate(AppGlobal.getInstance().getShopInfo().getShopId(), exchangeRateInfo.getShopExchangeRateId(), submittedRate, mhandler);
        }
    }

    /**
     * Asks for confirmation first; only the positive button sends the delete, and the negative
     * button just closes the dialog.
     */
    public void editShopExchangeRateDeleteButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Run service
                        updateButton.setEnabled(false);
                        // Both buttons are disabled so no update can run while the delete is
                        // pending.
                        deleteButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        ServiceAdapter.deleteShopExchangeRate(AppGlobal.getInstance().getShopInfo().getShopId(), exchangeRateInfo.getShopExchangeRateId(), mhandler);
                    }})
                .setNegativeButton("取消", null).show();
    }
}
