/*
 * Builds a new custom order field template. The label and three switches sit in the list header,
 * the options fill the list body, and the save button is in the footer. Options are kept locally
 * in templateOptionList. Adding an option opens CreateOrderCustomFieldTemplateOptionActivity, and
 * tapping one opens EditOrderCustomFieldTemplateOptionActivity. Both screens get the current
 * templateItem, and their results come back through onActivityResult, told apart by two request
 * codes. Save checks the label and the option count, then sends the label, the flags and the
 * option values to the create_template service. A positive template id returns the item to the
 * caller.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.OrderCustomFieldTemplateOptionListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 新建自定义栏目
 */

public class CreateOrderCustomFieldTemplateActivity extends BasicActivity {
    /**
     * These request codes tell option-create results from option-edit results in onActivityResult.
     * They must differ from each other.
     */
    private static final int ACTIVITY_CREATE_OPTION = 338;
    private static final int ACTIVITY_EDIT_OPTION = 767;

    // 自定义栏目模板选项
    private ArrayList<OrderCustomFieldTemplateOptionItem> templateOptionList = new ArrayList<>();

    // 选项列表
    private ListView templateOptionListView;

    // 选项列表适配器
    private OrderCustomFieldTemplateOptionListAdapter templateOptionListAdapter;

    // 栏目设置组件
    private EditText templateLabelEdit;
    /**
     * Each switch is sent as "1" when checked and "0" otherwise.
     */
    private Switch requiredSwitch;
    private Switch hideDeliverySwitch;
    private Switch hidePickupSwitch;

    private Button saveButton;

    // 自定义栏目模板
    private OrderCustomFieldTemplateItem templateItem = new OrderCustomFieldTemplateItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order_custom_field_template);

        templateOptionListView = (ListView)this.findViewById(R.id.createOrderCustomFieldTemplateListView);

        // set list view header
        View header = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_header,
                null);
        // The header controls are looked up on the separately inflated header view rather than
        // through the activity layout.
        templateLabelEdit = (EditText)header.findViewById(R.id.orderCustomFieldTemplateLabelEdit);
        requiredSwitch = (Switch)header.findViewById(R.id.orderCustomFieldTemplateRequiredSwitch);
        hideDeliverySwitch = (Switch)header.findViewById(R.id.orderCustomFieldTemplateHideDeliverySwitch);
        hidePickupSwitch = (Switch)header.findViewById(R.id.orderCustomFieldTemplateHidePickupSwitch);
        // The header and footer are added before setAdapter below, as older ListView versions
        // require. They also take list positions, so position 0 is the header.
        templateOptionListView.addHeaderView(header);

        // set list view footer
        View footer = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_footer,
                null);
        saveButton = (Button)footer.findViewById(R.id.orderCustomFieldTemplateSaveButton);
        // hide delete button
        Button deleteButton = (Button)footer.findViewById(R.id.orderCustomFieldTemplateDeleteButton);
        // No saved template exists yet on this screen, so the footer's delete button is hidden.
        deleteButton.setVisibility(View.GONE);
        templateOptionListView.addFooterView(footer);

        // fill in template fields and option list
        templateLabelEdit.setText(templateItem.getLabel());
        // getRequired() must be non-null on the fresh item. Only "1" turns the switch on.
        requiredSwitch.setChecked(templateItem.getRequired().equals("1"));

        templateOptionListAdapter = new OrderCustomFieldTemplateOptionListAdapter(this,
                templateOptionList);
        templateOptionListView.setAdapter(templateOptionListAdapter);

        // 选项点击事件
        templateOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderCustomFieldTemplateOptionItem item = (OrderCustomFieldTemplateOptionItem)
                        parent.getItemAtPosition(position);
                // Header and footer rows have no data item, so tapping them returns null and does
                // nothing.
                if (item == null) {
                    return;
                }

                Intent newIntent = new Intent(CreateOrderCustomFieldTemplateActivity.this,
                        EditOrderCustomFieldTemplateOptionActivity.class);
                Bundle bundle = new Bundle();
                // templateItem goes along so the edit screen knows which template the option
                // belongs to.
                bundle.putSerializable("templateItem", templateItem);
                bundle.putSerializable("optionItem", item);
                newIntent.putExtras(bundle);
                startActivityForResult(newIntent, ACTIVITY_EDIT_OPTION);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ACTIVITY_CREATE_OPTION: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();

                    OrderCustomFieldTemplateOptionItem item = (OrderCustomFieldTemplateOptionItem)
                            bundle.getSerializable("optionItem");
                    // The new option is appended at the end. For a template that is not yet saved,
                    // its id is a local UUID.
                    templateOptionList.add(item);
                    templateOptionListAdapter.notifyDataSetChanged();
                }
                break;
            }

            case ACTIVITY_EDIT_OPTION: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();

                    OrderCustomFieldTemplateOptionItem item = (OrderCustomFieldTemplateOptionItem)
                            bundle.getSerializable("optionItem");

                    // Options are matched by option id. "update" replaces the option in place and
                    // keeps its position. "delete" removes it and must break at once, because
                    // removing inside a for-each and then continuing would throw
                    // ConcurrentModificationException. For [a, b, c], deleting b leaves [a, c].
                    for (OrderCustomFieldTemplateOptionItem optionItem : templateOptionList) {
                        if (item.getTemplateOptionId().equals(optionItem.getTemplateOptionId())) {
                            if (bundle.getString("action").equals("update")) {
                                int index = templateOptionList.indexOf(optionItem);
                                templateOptionList.set(index, item);
                            } else if (bundle.getString("action").equals("delete")) {
                                templateOptionList.remove(optionItem);
                                break;
                            }
                        }
                    }

                    // Runs even when no id matched, so the list is redrawn either way.
                    templateOptionListAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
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
     * 新增选项
     *
     * @param v 当前view
     */
    public void addOptionButtonPress(View v) {
        // The label field's enabled state doubles as a "not saving" flag. While a save request is
        // pending it is disabled, so no option screen can be opened.
        if (templateLabelEdit.isEnabled()) {
            Intent intent = new Intent(this, CreateOrderCustomFieldTemplateOptionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("templateItem", templateItem);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_CREATE_OPTION);
        }
    }

    /**
     * 保存栏目模板
     *
     * @param v 当前view
     */
    public void saveButtonPress(View v) {
        // An empty label is rejected first. Then up to 100 options are allowed, so 100 passes and
        // 101 shows the limit toast.
        if (TextUtils.isEmpty(templateLabelEdit.getText())) {
            Toast.makeText(getApplicationContext(), "请输入栏目标题", Toast.LENGTH_LONG).show();
        } else if (templateOptionList.size() > 100) {
            Toast.makeText(getApplicationContext(), "选项数量超过上限，最多可以创建100个选项。", Toast.LENGTH_LONG).show();
        } else {
            // service call
            templateLabelEdit.setEnabled(false);
            requiredSwitch.setEnabled(false);
            hideDeliverySwitch.setEnabled(false);
            hidePickupSwitch.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            // Only the option values are sent, in list order. Any local UUID ids stay on the
            // device.
            ArrayList<String> optionList = new ArrayList<>();
            for (OrderCustomFieldTemplateOptionItem item : templateOptionList) {
                optionList.add(item.getOptionValue());
            }

            ServiceAdapter serviceAdapter = new ServiceAdapter("create_order_custom_field_template/create_template", true,
                    new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject json) {
                            if (result.equals("SUCCESS")) {
                                try {
                                    JSONObject jsonData = json.getJSONObject("return_data");
                                    // The field is overwritten with the returned item before its
                                    // id is checked. A positive id then returns this item to the
                                    // caller.
                                    templateItem = new OrderCustomFieldTemplateItem(jsonData);

                                    // A non-numeric id throws here and lands in the catch as a
                                    // save failure.
                                    if (Integer.valueOf(templateItem.getTemplateId()) > 0) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("templateItem", templateItem);
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    } else {
                                        // "-2" means the custom field limit was reached. Any other
                                        // id of zero or below is a generic failure.
                                        if (templateItem.getTemplateId().equals("-2")) {
                                            Toast.makeText(getApplicationContext(), "自定义栏目数量已达上限",
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "保存失败",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "保存失败",
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败",
                                        Toast.LENGTH_LONG).show();
                            }

                            // The form is unlocked on every outcome. This also re-enables
                            // addOptionButtonPress, which checks the label field.
                            templateLabelEdit.setEnabled(true);
                            requiredSwitch.setEnabled(true);
                            hideDeliverySwitch.setEnabled(true);
                            hidePickupSwitch.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    });

            AppGlobal appGlobal = AppGlobal.getInstance();
            // The options are passed as the Object[] produced by toArray().
            serviceAdapter.execute(
                    new Pair<>("shop_id", appGlobal.getShop().getShopId()),
                    new Pair<>("label", templateLabelEdit.getText().toString()),
                    new Pair<>("required", requiredSwitch.isChecked() ? "1" : "0"),
                    new Pair<>("hide_delivery", hideDeliverySwitch.isChecked() ? "1" : "0"),
                    new Pair<>("hide_pickup", hidePickupSwitch.isChecked() ? "1" : "0"),
                    new Pair<>("options", optionList.toArray())
            );
        }
    }
}
