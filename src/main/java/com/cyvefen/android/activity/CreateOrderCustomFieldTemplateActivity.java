/*
 * Builds a new order custom field template, made of a label, a required flag and an ordered list
 * of option values. It posts the template to the create_order_custom_field_template service and
 * returns the saved one to the caller as "templateItem" with RESULT_OK. The label and switch sit
 * in a ListView header and the save button in its footer, so they scroll with the options. Options
 * are created and edited in separate activities, whose results come back through onActivityResult,
 * keyed by the two request codes. Those results change templateOptionList, which the adapter
 * displays.
 */
package com.cyvefen.android.activity;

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
import com.cyvefen.android.OrderCustomFieldTemplateOptionListAdapter;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateOrderCustomFieldTemplateActivity extends BasicActivity {
    /**
     * These request codes tell the two child activities' results apart in onActivityResult. Their
     * values only need to differ.
     */
    private static final int ACTIVITY_CREATE_OPTION = 338;
    private static final int ACTIVITY_EDIT_OPTION = 767;

    private EditText templateLabelEdit;
    private Switch requiredSwitch;
    private OrderCustomFieldTemplateOptionListAdapter templateOptionListAdapter;
    /**
     * The adapter is given this same list instance, so changes made here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<OrderCustomFieldTemplateOptionItem> templateOptionList;
    private ListView templateOptionListView;
    private Button saveButton;

    /**
     * Starts as a default template and is passed to both option activities. After a service reply
     * it is replaced by the parsed result.
     */
    private OrderCustomFieldTemplateItem templateItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order_custom_field_template);

        this.templateOptionList = new ArrayList<OrderCustomFieldTemplateOptionItem>();

        this.templateOptionListView = (ListView)findViewById(R.id.createOrderCustomFieldTemplateListView);
        View listViewHeader = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_header, null);
        this.templateLabelEdit = (EditText)listViewHeader.findViewById(R.id.orderCustomFieldTemplateLabelEdit);
        this.requiredSwitch = (Switch)listViewHeader.findViewById(R.id.orderCustomFieldTemplateRequiredSwitch);
        this.templateOptionListView.addHeaderView(listViewHeader);

        View listViewFooter = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_footer, null);
        this.saveButton = (Button) listViewFooter.findViewById(R.id.orderCustomFieldTemplateSaveButton);
        Button deleteButton = (Button) listViewFooter.findViewById(R.id.orderCustomFieldTemplateDeleteButton);
        // The footer's delete button is hidden and never given a handler on this screen.
        deleteButton.setVisibility(View.GONE);
        this.templateOptionListView.addFooterView(listViewFooter);

        this.templateItem = new OrderCustomFieldTemplateItem();

        // init controls
        this.templateLabelEdit.setText(this.templateItem.getLabel());
        // The required flag is stored as the string "1" or "0". Any value other than "1" shows the
        // switch off.
        this.requiredSwitch.setChecked(this.templateItem.getRequired().equals("1") ? true : false);

        this.templateOptionListAdapter = new OrderCustomFieldTemplateOptionListAdapter(this, this.templateOptionList);
        this.templateOptionListView.setAdapter(this.templateOptionListAdapter);

        this.templateOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                OrderCustomFieldTemplateOptionItem orderCustomFieldTemplateOptionItem = (OrderCustomFieldTemplateOptionItem)parent.getItemAtPosition(position);
                // With a header and a footer added, the ListView's wrapping adapter returns null
                // for those rows. Taps on the label area or the save row are therefore ignored.
                if (orderCustomFieldTemplateOptionItem == null) {
                    return;
                }
                Intent intent = new Intent(CreateOrderCustomFieldTemplateActivity.this, EditOrderCustomFieldTemplateOptionActivity.class);
                Bundle bundle = new Bundle();
                // The edit activity gets both the template and the tapped option, and its answer
                // arrives under ACTIVITY_EDIT_OPTION.
                bundle.putSerializable("templateItem", CreateOrderCustomFieldTemplateActivity.this.templateItem);
                bundle.putSerializable("optionItem", orderCustomFieldTemplateOptionItem);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_EDIT_OPTION);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by request code. A child that returns anything other than RESULT_OK
        // leaves the list unchanged.
        switch (requestCode) {
            case ACTIVITY_CREATE_OPTION:
                switch (resultCode) {
                    case RESULT_OK:
                        Bundle bundle = data.getExtras();
                        OrderCustomFieldTemplateOptionItem orderCustomFieldTemplateOptionItem = (OrderCustomFieldTemplateOptionItem)bundle.getSerializable("optionItem");
                        // New options are appended, so the list keeps creation order, and that is
                        // the order of the values sent on save.
                        this.templateOptionList.add(orderCustomFieldTemplateOptionItem);
                        this.templateOptionListAdapter.notifyDataSetChanged();
                        break;
                }
                break;
            case ACTIVITY_EDIT_OPTION:
                switch (resultCode) {
                    case RESULT_OK:
                        Bundle editBundle = data.getExtras();
                        OrderCustomFieldTemplateOptionItem editOrderCustomFieldTemplateOptionItem = (OrderCustomFieldTemplateOptionItem)editBundle.getSerializable("optionItem");
                        for(OrderCustomFieldTemplateOptionItem item : this.templateOptionList) {
                            // Options are matched by templateOptionId, so the edit activity must
                            // send back the id it received.
                            if(editOrderCustomFieldTemplateOptionItem.getTemplateOptionId().equals(item.getTemplateOptionId())) {
                                // "update" replaces the item in place. set does not change the
                                // list's structure, so the loop keeps iterating without error and
                                // would replace every option sharing the id.
                                if(editBundle.getString("action").equals("update")) {
                                    this.templateOptionList.set(this.templateOptionList.indexOf(item), editOrderCustomFieldTemplateOptionItem);
                                } else if(editBundle.getString("action").equals("delete"))  {
                                    // After a removal inside a for-each loop, the next step would
                                    // throw ConcurrentModificationException. That is why the loop
                                    // stops right here.
                                    this.templateOptionList.remove(item);
                                    break;
                                }
                            }
                        }

                        this.templateOptionListAdapter.notifyDataSetChanged();
                        break;
                }
                break;
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void addOptionButtonPress(View view) {
        // The label edit is disabled while a save is in flight, so no option can be added then.
        if(this.templateLabelEdit.isEnabled()) {
            Intent intent = new Intent(this, CreateOrderCustomFieldTemplateOptionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("templateItem", this.templateItem);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_CREATE_OPTION);
        }
    }

    public void saveButtonPress(View view) {
        // Only the label is required. A template with no options is sent with an empty array.
        if(TextUtils.isEmpty(this.templateLabelEdit.getText())) {
            Toast.makeText(getApplicationContext(), "请输入栏目标题", Toast.LENGTH_LONG).show();
        } else {
            this.templateLabelEdit.setEnabled(false);
            this.requiredSwitch.setEnabled(false);
            this.saveButton.setEnabled(false);
            this.saveButton.setText("保存中...");

            // Only the option values are collected. Option ids and any other option data never
            // reach the service.
            ArrayList<String> optionValues = new ArrayList<String>();
            for(OrderCustomFieldTemplateOptionItem templateOptionItem : this.templateOptionList) {
                optionValues.add(templateOptionItem.getOptionValue());
            }

            ServiceAdapter itemAdapter = new ServiceAdapter("create_order_custom_field_template/create_template", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    if(result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = data.getJSONObject("return_data");

                            // The field is replaced before the id is checked. After a "-1" reply
                            // it therefore holds the returned data, not the default template.
                            CreateOrderCustomFieldTemplateActivity.this.templateItem = new OrderCustomFieldTemplateItem(returnData);
                            // An id of "-1" signals a failed save. A missing return_data or a
                            // parse error goes to the catch instead.
                            if(!CreateOrderCustomFieldTemplateActivity.this.templateItem.getTemplateId().equals("-1")) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("templateItem", CreateOrderCustomFieldTemplateActivity.this.templateItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    // Re-enabled on every outcome so the user can retry after a failure.
                    CreateOrderCustomFieldTemplateActivity.this.templateLabelEdit.setEnabled(true);
                    CreateOrderCustomFieldTemplateActivity.this.requiredSwitch.setEnabled(true);
                    CreateOrderCustomFieldTemplateActivity.this.saveButton.setEnabled(true);
                    CreateOrderCustomFieldTemplateActivity.this.saveButton.setText("保存");
                }
            });
            // required is encoded back as "1" or "0". options goes in a raw Pair holding an Object
            // array, unlike the other string pairs, and how it is encoded is up to ServiceAdapter.
            itemAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("label", this.templateLabelEdit.getText().toString()),
                    new Pair<String, String>("required", this.requiredSwitch.isChecked() ? "1" : "0"),
                    new Pair("options", optionValues.toArray()));
        }
    }
}
