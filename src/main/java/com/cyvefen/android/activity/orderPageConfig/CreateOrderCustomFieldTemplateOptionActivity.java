/*
 * Adds one option to a custom field template received in the "templateItem" extra. If the template
 * id is "0", the option is built locally with a random UUID id and returned at once, with no
 * request. Otherwise it is sent to the create_option service, and the server's option is returned
 * when its id is positive. Both paths finish with RESULT_OK and the option in the "optionItem"
 * extra, the key the template screens read in onActivityResult.
 */
package com.cyvefen.android.activity.orderPageConfig;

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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 自定义栏目模板选项创建
 */

public class CreateOrderCustomFieldTemplateOptionActivity extends BasicActivity {
    private OrderCustomFieldTemplateItem templateItem;

    private EditText optionEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order_custom_field_template_option);

        // The caller must supply extras holding the template under "templateItem". Only its
        // template id is used.
        templateItem = (OrderCustomFieldTemplateItem)getIntent().getExtras().getSerializable("templateItem");

        optionEdit = (EditText)this.findViewById(R.id.createOrderCustomFieldTemplateOptionEdit);
        saveButton = (Button)this.findViewById(R.id.createOrderCustomFieldTemplateOptionSaveButton);
    }

    /**
     * 返回按钮
     *
     * @param v 当前view
     */
    public void backButtonPress(View v) {
        finish();
    }

    /**
     * 保存按钮
     *
     * @param v 当前view
     */
    public void saveButtonPress(View v) {
        // Only an exactly empty string is rejected. Whitespace-only input passes.
        if (optionEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入选项内容", Toast.LENGTH_LONG).show();
        } else if (templateItem.getTemplateId().equals("0")) {
            // template not saved yet: keep the option locally with a temporary id
            OrderCustomFieldTemplateOptionItem item = new OrderCustomFieldTemplateOptionItem();
            // This UUID string is only a local key. The template screen matches edit results
            // against it, and its create request sends option values, not ids.
            item.setTemplateOptionId(UUID.randomUUID().toString());
            item.setOptionValue(optionEdit.getText().toString());

            Bundle bundle = new Bundle();
            bundle.putSerializable("optionItem", item);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // service call
            optionEdit.setEnabled(false);
            // The inputs stay locked until onComplete runs, so a pending request cannot be sent
            // twice.
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter("create_order_custom_field_template_option/create_option", true,
                    new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject json) {
                            if (result.equals("SUCCESS")) {
                                try {
                                    JSONObject jsonData = json.getJSONObject("return_data");
                                    OrderCustomFieldTemplateOptionItem optionItem = new OrderCustomFieldTemplateOptionItem(jsonData);

                                    // Integer.valueOf throws on a non-numeric id, which the catch
                                    // reports as a failure. "-2" below means the option limit was
                                    // reached.
                                    if (Integer.valueOf(optionItem.getTemplateOptionId()) > 0) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("optionItem", optionItem);
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    } else {
                                        if (optionItem.getTemplateOptionId().equals("-2")) {
                                            Toast.makeText(getApplicationContext(), "选项数量已达上限", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }

                            // Runs for every outcome, including after finish() on success.
                            optionEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    });

            AppGlobal appGlobal = AppGlobal.getInstance();
            // The template id comes from the passed templateItem, and the value is the raw text of
            // the field.
            serviceAdapter.execute(
                    new Pair<>("shop_id", appGlobal.getShop().getShopId()),
                    new Pair<>("template_id", templateItem.getTemplateId()),
                    new Pair<>("option_value", optionEdit.getText().toString())
            );
        }
    }
}
