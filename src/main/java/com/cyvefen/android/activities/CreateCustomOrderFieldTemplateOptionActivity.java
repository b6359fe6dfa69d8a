/*
 * Collects one option value for a custom order field template and either hands it straight back or
 * saves it to the service first. When the templateId extra is "-1", the text goes back to the
 * caller at once under "option". Otherwise the save press locks the form and calls ServiceAdapter
 * with the shop id and templateId. mhandler then finishes with the saved option's id and value, or
 * restores the form on failure.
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
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

public class CreateCustomOrderFieldTemplateOptionActivity extends AppCompatActivity {
    // template id
    private String templateId;

    // action buttons
    private Button saveButton;
    private ImageButton backButton;

    // edittext
    private EditText fieldOptionText;

    // loading processing bar
    private ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_order_field_template_option);

        // extras
        templateId = getIntent().getStringExtra("templateId");

        // loading indicator
        loadingIndicator = (ProgressBar) findViewById(R.id.createCustomOrderFieldTemplateOptionProgressBar);
        // Hidden at start; it is shown only while a service save is pending.
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.createCustomOrderFieldTemplateOptionBackButton);

        fieldOptionText = (EditText)findViewById(R.id.createCustomOrderFieldTemplateOptionEditText);
        saveButton = (Button)findViewById(R.id.createCustomOrderFieldTemplateOptionSaveButton);
    }

    public void createCustomOrderFieldTemplateOptionBackButtonPress(View view) {
        finish();
    }

    public void createCustomOrderFieldTemplateOptionSaveButtonPress(View view) {
        // Empty text is rejected with a toast and the screen stays open. Text of only spaces
        // passes.
        if (fieldOptionText.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "选项内容不能为空", Toast.LENGTH_LONG).show();
        } else {

            // A "-1" id marks a template that is not saved yet, so the option is kept only by the
            // caller. The result carries "option" alone, with no "optionId".
            if (templateId.equals("-1")) {
                Intent intent = new Intent();
                intent.putExtra("option",fieldOptionText.getText().toString());
                setResult(RESULT_OK,intent);
                finish();
            } else {
                //disable option text
                fieldOptionText.setEnabled(false);
                //disable save button
                saveButton.setEnabled(false);
                // The text field and save button are locked and the back button hidden while the
                // request is pending, so the saved text matches what was typed.
                saveButton.setText("保存中 ...");
                //show loading status
                loadingIndicator.setVisibility(View.VISIBLE);
                //hide action buttons
                backButton.setVisibility(View.GONE);

                //save the new options
                ServiceAdapter.createShopOrderCustomFieldTemplateOption(AppGlobal.getInstance().getShopInfo().getShopId(), templateId, fieldOptionText.getText().toString(), mhandler);
            }
        }
    }

    /**
     * Handles ServiceAdapter replies, dispatched on the "func" key; only the service-error and
     * option-create replies are acted on.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            // On a service error the controls are restored so the user can edit and retry. The
            // specific status error is shown when present, otherwise a generic message.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CreateCustomOrderFieldTemplateOptionActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateCustomOrderFieldTemplateOptionActivity.this, statusError);
                }

                //enable input text
                fieldOptionText.setEnabled(true);
                //enable save button
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                //hide loading status bar
                loadingIndicator.setVisibility(View.GONE);
                //show action buttons
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_CREATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION)) {
                OrderCustomFieldTemplateOptionItem optionItem = (OrderCustomFieldTemplateOptionItem)bundle.getSerializable("retData");
                // An id of "-1" means the service did not create the option. Any other id is
                // returned, together with the value the service sent back, under the extras
                // "optionId" and "option".
                if (!optionItem.getTemplateOptionId().equals("-1")) {
                    // return option information back to create order field template
                    Intent intent = new Intent();
                    intent.putExtra("optionId",optionItem.getTemplateOptionId());
                    intent.putExtra("option",optionItem.getOptionValue());
                    setResult(RESULT_OK,intent);

                    finish();
                } else {
                    //enable input text
                    fieldOptionText.setEnabled(true);
                    //disable save button
                    saveButton.setEnabled(false);
                    saveButton.setText("保存");
                    //hide loading status
                    loadingIndicator.setVisibility(View.GONE);
                    //show action buttons
                    backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
