/*
 * Collects one option value for a custom order field template and hands it back to the calling
 * activity as a serialized "optionItem" extra with RESULT_OK. onCreate reads the template from the
 * "templateItem" intent extra, and saveButtonPress relies on it. When the template id is "0", the
 * option is built locally with a random UUID and returned at once. Otherwise saveButtonPress posts
 * the shop id, template id and option value to the service and returns the option parsed from the
 * response. Failures show a toast and leave the screen open for another try.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

import java.util.UUID;

import org.json.JSONObject;

public class CreateOrderCustomFieldTemplateOptionActivity extends BasicActivity {
    /**
     * Template the new option belongs to; its id decides between the local path and the service
     * call in saveButtonPress.
     */
    private OrderCustomFieldTemplateItem templateItem;

    private EditText optionEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_order_custom_field_template_option);

        // getExtras() is dereferenced directly, so the starting intent must carry the
        // "templateItem" extra.
        templateItem = (OrderCustomFieldTemplateItem)getIntent().getExtras().getSerializable("templateItem");

        optionEdit = (EditText)findViewById(R.id.createOrderCustomFieldTemplateOptionEdit);
        saveButton = (Button)findViewById(R.id.createOrderCustomFieldTemplateOptionSaveButton);
    }

    public void backButtonPress(View view){
        finish();
    }

    public void saveButtonPress(View view){
        if(optionEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "请输入选项内容", Toast.LENGTH_LONG).show();
        } else {
            // A template id of "0" skips the server entirely: the option gets a client-generated
            // UUID as its id and goes straight back to the caller.
            if(templateItem.getTemplateId().equals("0")){
                OrderCustomFieldTemplateOptionItem newOption = new OrderCustomFieldTemplateOptionItem();
                newOption.setTemplateOptionId(UUID.randomUUID().toString());
                newOption.setOptionValue(optionEdit.getText().toString());

                Bundle bundle = new Bundle();
                bundle.putSerializable("optionItem", newOption);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                // Disable UI
                optionEdit.setEnabled(false);
                // The button is disabled along with the edit so a second tap cannot start a
                // duplicate request while this one is pending.
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Call service
                ServiceAdapter adapter = new ServiceAdapter("create_order_custom_field_template_option/create_option", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject response) {
                        if(result.equals("SUCCESS")){
                            try {
                                JSONObject returnValueObj = response.getJSONObject("return_data");

                                OrderCustomFieldTemplateOptionItem newOption = new OrderCustomFieldTemplateOptionItem(returnValueObj);

                                // A returned option id of "-1" counts as a save failure even
                                // though the call itself reported SUCCESS.
                                if(!newOption.getTemplateOptionId().equals("-1")){
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("optionItem", newOption);

                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);

                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        // Restore UI
                        optionEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });

                Pair shopIdParam = new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId());
                Pair templateIdParam = new Pair("template_id", templateItem.getTemplateId());
                // The option value is read again here; the edit is already disabled, so it matches
                // the text that passed the empty check.
                Pair optionValueParam = new Pair("option_value", optionEdit.getText().toString());
                adapter.execute(shopIdParam, templateIdParam, optionValueParam);
            }
        }
    }

}
