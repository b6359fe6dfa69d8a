/*
 * Edits one order custom-field template, passed in under "templateItem", together with that
 * template's list of options. onCreate builds a ListView whose header holds the label field and
 * three switches and whose footer holds save and delete, fills them from the template, and then
 * calls loadData. loadData fetches the options and only then creates the adapter and the row click
 * handler. Tapping an option opens the option editor, and the add button opens the option creator.
 * Both report back through onActivityResult, which patches templateOptionList in place and
 * refreshes the adapter. Save and delete lock the controls while their request is pending, and on
 * success return RESULT_OK with an "action" and the template.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.OrderCustomFieldTemplateOptionListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditOrderCustomFieldTemplateActivity extends BasicActivity {
    /**
     * Request codes that let onActivityResult tell the create and edit child activities apart; the
     * two values only need to differ.
     */
    private static final int ACTIVITY_CREATE_OPTION = 338;
    private static final int ACTIVITY_EDIT_OPTION = 767;

    private OrderCustomFieldTemplateItem templateItem;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ListView templateOptionListView;
    /**
     * This stays null until loadData succeeds, which is why the create branch of onActivityResult
     * checks it.
     */
    private OrderCustomFieldTemplateOptionListAdapter templateOptionListAdapter;
    /**
     * The adapter is given this same list, so every add, set or remove here shows on screen once
     * notifyDataSetChanged is called.
     */
    private ArrayList<OrderCustomFieldTemplateOptionItem> templateOptionList
            = new ArrayList<OrderCustomFieldTemplateOptionItem>();

    private EditText templateLabelEdit;
    private Switch requiredSwitch;
    private Switch hideDeliverySwitch;
    private Switch hidePickupSwitch;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_custom_field_template);

        templateItem = (OrderCustomFieldTemplateItem) getIntent().getExtras().getSerializable("templateItem");
        templateOptionListView = findViewById(R.id.editOrderCustomFieldTemplateListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.editOrderCustomFieldTemplateContentContainer), getLayoutInflater());

        View headerView = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_header, null);
        templateLabelEdit = headerView.findViewById(R.id.orderCustomFieldTemplateLabelEdit);
        requiredSwitch = headerView.findViewById(R.id.orderCustomFieldTemplateRequiredSwitch);
        hideDeliverySwitch = headerView.findViewById(R.id.orderCustomFieldTemplateHideDeliverySwitch);
        hidePickupSwitch = headerView.findViewById(R.id.orderCustomFieldTemplateHidePickupSwitch);
        // Header and footer are attached before loadData calls setAdapter. List positions
        // therefore include the header row, which is why the click handler fetches items through
        // parent.getItemAtPosition instead of indexing this list.
        templateOptionListView.addHeaderView(headerView);

        View footerView = getLayoutInflater().inflate(R.layout.listview_order_custom_field_template_footer, null);
        saveButton = footerView.findViewById(R.id.orderCustomFieldTemplateSaveButton);
        deleteButton = footerView.findViewById(R.id.orderCustomFieldTemplateDeleteButton);
        templateOptionListView.addFooterView(footerView);

        templateLabelEdit.setText(templateItem.getLabel());
        // Flags are stored as the strings "1" and "0"; any value other than "1" leaves the switch
        // off, and a null flag would throw.
        requiredSwitch.setChecked(templateItem.getRequired().equals("1"));
        hideDeliverySwitch.setChecked(templateItem.getHideDelivery().equals("1"));
        hidePickupSwitch.setChecked(templateItem.getHidePickup().equals("1"));

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTIVITY_CREATE_OPTION:
                // The Intent is read only when the child returned RESULT_OK, the case in which it
                // sets the "optionItem" extra.
                if (resultCode == RESULT_OK) {
                    OrderCustomFieldTemplateOptionItem templateOptionItem =
                            (OrderCustomFieldTemplateOptionItem) data.getExtras().getSerializable("optionItem");

                    templateOptionList.add(templateOptionItem);
                    // An option may be added before loadData finishes. It is still kept in the
                    // shared list and shows once the adapter is created, with the fetched options
                    // appended after it.
                    if (templateOptionListAdapter != null) {
                        templateOptionListAdapter.notifyDataSetChanged();
                    }
                }

                break;
            case ACTIVITY_EDIT_OPTION:
                if (resultCode == RESULT_OK) {
                    Bundle result = data.getExtras();
                    OrderCustomFieldTemplateOptionItem templateOptionItem =
                            (OrderCustomFieldTemplateOptionItem) result.getSerializable("optionItem");

                    // The option is matched by its id. Calling set during the loop is allowed, and
                    // remove is followed at once by break, so the iterator is never advanced after
                    // the list changes.
                    for (OrderCustomFieldTemplateOptionItem item : templateOptionList) {
                        if (templateOptionItem.getTemplateOptionId().equals(item.getTemplateOptionId())) {
                            if (result.getString("action").equals("update")) {
                                templateOptionList.set(templateOptionList.indexOf(item), templateOptionItem);
                            } else if (result.getString("action").equals("delete")) {
                                templateOptionList.remove(item);
                            }

                            break;
                        }
                    }

                    // No null check is needed here: this branch starts only from the row click
                    // handler, which is registered after the adapter is assigned.
                    templateOptionListAdapter.notifyDataSetChanged();
                }

                break;
        }
    }

    /**
     * Fetches the template's options, fills the list, and wires the adapter and row clicks.
     * onCreate is the only caller, and it calls this once.
     */
    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_order_custom_field_template/get_options", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseData) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONArray optionDataArray = responseData.getJSONArray("return_data");
                        // Fetched options are appended to templateOptionList without clearing it
                        // first, so anything already added stays ahead of them.
                        for (int i = 0; i < optionDataArray.length(); ++i) {
                            OrderCustomFieldTemplateOptionItem templateOptionItem =
                                    new OrderCustomFieldTemplateOptionItem(optionDataArray.getJSONObject(i));

                            templateOptionList.add(templateOptionItem);
                        }

                        templateOptionListAdapter = new OrderCustomFieldTemplateOptionListAdapter(EditOrderCustomFieldTemplateActivity.this, templateOptionList);
                        templateOptionListView.setAdapter(templateOptionListAdapter);

                        templateOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                OrderCustomFieldTemplateOptionItem templateOptionItem = (OrderCustomFieldTemplateOptionItem) parent.getItemAtPosition(position);

                                Intent intent = new Intent(EditOrderCustomFieldTemplateActivity.this, EditOrderCustomFieldTemplateOptionActivity.class);
                                Bundle templateOption = new Bundle();
                                templateOption.putSerializable("templateItem", templateItem);
                                templateOption.putSerializable("optionItem", templateOptionItem);

                                intent.putExtras(templateOption);

                                startActivityForResult(intent, ACTIVITY_EDIT_OPTION);
                            }
                        });

                        // The loading indicator is hidden only after the adapter and listener are
                        // in place. A parse error or a failed request leaves a failure message,
                        // and nothing retries.
                        loadingIndicatorHelper.hideLoadingIndicator();
                    } catch (Exception exception) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("template_id", templateItem.getTemplateId()));
    }

    @SuppressWarnings("unused")
    public void backButtonPress(View view) {
        finish();
    }

    @SuppressWarnings("unused")
    public void addOptionButtonPress(View view) {
        // The label field's enabled state acts as the "no save or delete pending" flag, so options
        // cannot be added while such a request is in flight.
        if (templateLabelEdit.isEnabled()) {
            Intent intent = new Intent(this, CreateOrderCustomFieldTemplateOptionActivity.class);
            Bundle templateOption = new Bundle();
            templateOption.putSerializable("templateItem", templateItem);

            intent.putExtras(templateOption);

            startActivityForResult(intent, ACTIVITY_CREATE_OPTION);
        }
    }

    @SuppressWarnings("unused")
    public void saveButtonPress(View view) {
        // TextUtils.isEmpty rejects only an empty label; a label made of spaces still passes.
        if (TextUtils.isEmpty(templateLabelEdit.getText())) {
            Toast.makeText(getApplicationContext(), "请输入栏目标题", Toast.LENGTH_LONG).show();
        } else {
            templateLabelEdit.setEnabled(false);
            requiredSwitch.setEnabled(false);
            hideDeliverySwitch.setEnabled(false);
            hidePickupSwitch.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_order_custom_field_template/update_template", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject responseData) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnData = responseData.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // The template object is changed only after the server confirms.
                                // The values are read from controls that have stayed disabled
                                // since the request was sent, so they match what was sent.
                                templateItem.setLabel(templateLabelEdit.getText().toString());
                                templateItem.setRequired(requiredSwitch.isChecked() ? "1" : "0");
                                templateItem.setHideDelivery(hideDeliverySwitch.isChecked() ? "1" : "0");
                                templateItem.setHidePickup(hidePickupSwitch.isChecked() ? "1" : "0");

                                Bundle result = new Bundle();
                                result.putString("action", "update");
                                result.putSerializable("templateItem", templateItem);

                                Intent intent = new Intent();
                                intent.putExtras(result);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception exception) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    templateLabelEdit.setEnabled(true);
                    requiredSwitch.setEnabled(true);
                    hideDeliverySwitch.setEnabled(true);
                    hidePickupSwitch.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                }
            });

            // The switch states are sent with the same "1"/"0" encoding that onCreate reads.
            serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("template_id", templateItem.getTemplateId()),
                    new Pair<String, Object>("label", templateLabelEdit.getText().toString()),
                    new Pair<String, Object>("required", requiredSwitch.isChecked() ? "1" : "0"),
                    new Pair<String, Object>("hide_delivery", hideDeliverySwitch.isChecked() ? "1" : "0"),
                    new Pair<String, Object>("hide_pickup", hidePickupSwitch.isChecked() ? "1" : "0"));
        }
    }

    @SuppressWarnings("unused")
    public void deleteButtonPress(View view) {
        // Deletion starts only from the positive button; "取消" dismisses the dialog and does
        // nothing else.
        new AlertDialog.Builder(this).
                setTitle("删除").
                setMessage("您确定要删除吗?").
                setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Every input is locked during the delete request, which also blocks
                        // addOptionButtonPress through the label field's enabled state.
                        templateLabelEdit.setEnabled(false);
                        requiredSwitch.setEnabled(false);
                        hideDeliverySwitch.setEnabled(false);
                        hidePickupSwitch.setEnabled(false);
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_order_custom_field_template/delete_template", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject responseData) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        String returnData = responseData.getString("return_data");
                                        if (returnData.equals("SUCCESS")) {
                                            Bundle result = new Bundle();
                                            result.putString("action", "delete");
                                            result.putSerializable("templateItem", templateItem);

                                            Intent intent = new Intent();
                                            intent.putExtras(result);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception exception) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Everything is unlocked again after any reply, so on failure the
                                // user can retry, edit or add options.
                                templateLabelEdit.setEnabled(true);
                                requiredSwitch.setEnabled(true);
                                hideDeliverySwitch.setEnabled(true);
                                hidePickupSwitch.setEnabled(true);
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });

                        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, Object>("template_id", templateItem.getTemplateId()));
                    }
                }).setNegativeButton("取消", null).show();
    }
}
