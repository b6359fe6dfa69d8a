/*
 * Lets the user edit the value of one order custom field and save it through ServiceAdapter. The
 * field arrives as a serializable OrderCustomFieldItem in the launching intent. The save button
 * locks the screen and sends the order id, field id and new text. mhandler then either returns the
 * updated item to the caller and finishes, or unlocks the screen and reports the problem.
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
import com.cyvefen.android.data.OrderCustomFieldItem;

public class EditOrderCustomFieldActivity extends AppCompatActivity
{
    /**
     * Supplies the order id and field id for the save. On success its value is overwritten with
     * the edited text, and this same object is returned to the caller.
     */
    private OrderCustomFieldItem fieldItem;
    private EditText editText;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_custom_field);

        Intent intent = this.getIntent();
        // The caller must supply orderCustomField; the editor starts from that field's current
        // value.
        fieldItem = (OrderCustomFieldItem)intent.getExtras().getSerializable("orderCustomField");
        editText = (EditText)this.findViewById(R.id.editOrderCustomFieldEditText);
        editText.setText(fieldItem.getValue());
        saveButton = (Button)this.findViewById(R.id.editOrderCustomFieldSaveButton);
        loadingIndicator = (ProgressBar)this.findViewById(R.id.editOrderCustomFieldProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton)this.findViewById(R.id.editOrderCustomFieldBackButton);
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
                    Toast.makeText(EditOrderCustomFieldActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(EditOrderCustomFieldActivity.this, statusError);

                // Undoes the lockout from the save press, so the user can retry after reading the
                // error.
                editText.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
            else if(func.equals(ServiceAdapter.RPC_UPDATE_ORDER_CUSTOM_FIELD))
            {
                String result = bundle.getString("retData");
                // Only the exact string SUCCESS counts as saved. fieldItem's value is changed only
                // at this point, so a failed save leaves the item as it arrived.
                if(result.equals("SUCCESS"))
                {
                    fieldItem.setValue(editText.getText().toString());
                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("customField", fieldItem);

                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else
                {
                    // Any other result restores the controls and shows a save-failed toast,
                    // keeping the edited text in the box for a retry.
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

    public void editOrderCustomFieldBackButtonPress(View v)
    {
        this.finish();
    }

    public void editOrderCustomFieldSaveButtonPress(View v)
    {
        // Disables editing and hides the back button while the request runs; mhandler reverses
        // these steps on error or failure.
        editText.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        String shopId = AppGlobal.getInstance().getShopInfo().getShopId();
        ServiceAdapter.updateOrderCustomField(shopId,
                                              fieldItem.getOrderId(),
                                              fieldItem.getFieldId(),
                                              editText.getText().toString(),
                                              this.mhandler);
    }
}
