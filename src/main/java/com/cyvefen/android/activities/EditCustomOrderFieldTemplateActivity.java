/*
 * Edits one custom order field template that arrives as the serialized extra "fieldTemplateItem":
 * its label, its required flag and its list of options. The options fill a ListView whose header
 * holds the label box and required switch and whose footer holds the save and delete buttons.
 * Tapping a row or the add button opens a child activity, and its result changes templateItem's
 * option list in place and sets dataDirty. Save and delete go through ServiceAdapter with mhandler
 * as callback; the handler either restores the controls or finishes with RESULT_OK, an "action" of
 * "UPDATE" or "DELETE", and the template.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldTemplateItem;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

public class EditCustomOrderFieldTemplateActivity extends AppCompatActivity {

    /**
     * Model being edited; the list adapter holds this same reference, so in-place changes to its
     * option list appear after notifyDataSetChanged.
     */
    private OrderCustomFieldTemplateItem templateItem;

    private ProgressBar loadingIndicator;
    private ImageButton backButton;

    private ListView orderFieldsListView;
    private EditCustomOrderFieldTemplateListAdapter templateOptionListAdapter;

    /**
     * Set only when a child option activity returns RESULT_OK; decides whether leaving via back
     * reports a result to the caller.
     */
    private boolean dataDirty = false;

    private EditText fieldLabelText;
    private Switch requiredSwitch;

    private Button saveButton;
    private Button deleteButton;

    /**
     * Request codes that tell onActivityResult which child activity is returning.
     */
    private static final int CREATE_OPTION_ACTIVITY = 90;
    private static final int EDIT_OPTION_ACTIVITY = 91;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_custom_order_field);

        Intent intent = this.getIntent();
        // The launching intent must carry extras with "fieldTemplateItem"; with no extras,
        // getExtras() returns null and this line throws.
        templateItem = (OrderCustomFieldTemplateItem) intent.getExtras().getSerializable("fieldTemplateItem");

        loadingIndicator = (ProgressBar) findViewById(R.id.editCustomOrderFieldTemplateProgressBar);
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton) findViewById(R.id.editCustomOrderFieldTemplateBackButton);

        orderFieldsListView = (ListView) findViewById(R.id.editCustomOrderFieldTemplateListView);
        // The header takes list position 0, so every option row's list position is its option
        // index plus one.
        View header = (View) getLayoutInflater().inflate(R.layout.listview_custom_order_field_header, null);

        fieldLabelText = (EditText) header.findViewById(R.id.customOrderFieldTemplateEditText);
        fieldLabelText.setText(templateItem.getLabel());

        requiredSwitch = (Switch) header.findViewById(R.id.customOrderFieldTemplateRequiredSwitch);
        // required 1: on   0: off
        requiredSwitch.setChecked( (templateItem.getRequired().equals("1")) ? true : false );

        // Header and footer are added before setAdapter, which older Android versions require for
        // addHeaderView.
        orderFieldsListView.addHeaderView(header);

        View footer = getLayoutInflater().inflate(R.layout.listview_edit_custom_order_field_footer, null);
        saveButton = (Button) footer.findViewById(R.id.editCustomOrderFieldTemplateSaveButton);
        deleteButton = (Button) footer.findViewById(R.id.editCustomOrderFieldTemplateDeleteButton);
        orderFieldsListView.addFooterView(footer);

        templateOptionListAdapter = new EditCustomOrderFieldTemplateListAdapter(templateItem);
        orderFieldsListView.setAdapter(templateOptionListAdapter);
        orderFieldsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts list position to option index by subtracting the header. With three
                // options, a tap on the footer at position 4 gives index 3, fails 3 > 3 and is
                // ignored.
                if (templateItem.getOptions().size() > (position - 1) ) {
                    Intent intent = new Intent(EditCustomOrderFieldTemplateActivity.this, EditCustomOrderFieldTemplateOptionActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("templateId", templateItem.getTemplateId());
                    bundle.putString("templateOptionId", templateItem.getOptions().get(position - 1).getTemplateOptionId());
                    // The index is passed out and comes back in the result so the edit or delete
                    // can find the same option.
                    bundle.putInt("index", position - 1);
                    bundle.putString("option", templateItem.getOptions().get(position - 1).getOptionValue());

                    intent.putExtras(bundle);
                    EditCustomOrderFieldTemplateActivity.this.startActivityForResult(intent, EDIT_OPTION_ACTIVITY);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CREATE_OPTION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dataDirty = true;
                    // The create activity returns the new option's id and value; the item is
                    // appended, so it shows as the last row above the footer.
                    Bundle res = data.getExtras();
                    String optionId = res.getString("optionId");
                    String option = res.getString("option");
                    OrderCustomFieldTemplateOptionItem item = new OrderCustomFieldTemplateOptionItem();
                    item.setTemplateOptionId(optionId);
                    item.setOptionValue(option);
                    templateItem.getOptions().add(item);
                    templateOptionListAdapter.notifyDataSetChanged();
                }
                break;
            case EDIT_OPTION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dataDirty = true;
                    Bundle res = data.getExtras();
                    // "UPDATE" replaces the option's value and "DELETE" removes it; an index at or
                    // past the end is ignored. dataDirty is set and the list refreshed for any
                    // action string.
                    String action = res.getString("action");
                    int index = res.getInt("index");
                    String option = res.getString("option");
                    if (action.equals("UPDATE")) {
                        if (templateItem.getOptions().size() > index) {
                            templateItem.getOptions().get(index).setOptionValue(option);
                        }
                    } else if (action.equals("DELETE")) {
                        if (templateItem.getOptions().size() > index) {
                            templateItem.getOptions().remove(index);
                        }
                    }
                    templateOptionListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (dataDirty) {
            Bundle resData = new Bundle();
            resData.putString("action", "UPDATE");
            resData.putSerializable("fieldTemplateItem", templateItem);
            Intent intent = new Intent();
            intent.putExtras(resData);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Opens the create-option activity for this template; its result arrives in the
     * CREATE_OPTION_ACTIVITY branch of onActivityResult.
     */
    public void editCustomOrderFieldTemplateAddOptionButtonPress(View view) {
        Intent intent = new Intent(this, CreateCustomOrderFieldTemplateOptionActivity.class);

        intent.putExtra("templateId", templateItem.getTemplateId());

        this.startActivityForResult(intent, CREATE_OPTION_ACTIVITY);

    }

    /**
     * Same exit logic as onBackPressed, for the on-screen back button.
     */
    public void editCustomOrderFieldTemplateBackButtonPress(View view) {
        if (dataDirty) {
            Bundle resData = new Bundle();
            resData.putString("action", "UPDATE");
            resData.putSerializable("fieldTemplateItem", templateItem);
            Intent intent = new Intent();
            intent.putExtras(resData);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    public void editCustomOrderFieldTemplateSaveButtonPress(View view) {
        // Rejects only a completely empty label; a label of spaces passes.
        if (fieldLabelText.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "标题不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        // Locks every control and hides the back button while the request is pending, so no second
        // save or delete can start; mhandler unlocks them on any failure.
        fieldLabelText.setEnabled(false);
        requiredSwitch.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        deleteButton.setEnabled(false);

        loadingIndicator.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        // Required is sent as "1" or "0"; the hide flags go out unchanged from the template.
        // templateItem itself is not touched until the server reports success.
        ServiceAdapter.updateOrderCustomFieldTemplate(AppGlobal.getInstance().getShopInfo().getShopId(),
                                                               templateItem.getTemplateId(),
                                                               fieldLabelText.getText().toString(),
                                                               (requiredSwitch.isChecked()) ? "1" : "0",
                                                               templateItem.getHideDelivery(),
                                                               templateItem.getHidePickup(),
                                                               mhandler);
    }

    /**
     * Asks for confirmation first; the cancel button only dismisses the dialog.
     */
    public void editCustomOrderFieldTemplateDeleteButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        fieldLabelText.setEnabled(false);
                        requiredSwitch.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        loadingIndicator.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.GONE);

                        ServiceAdapter.deleteOrderCustomFieldTemplate(
                                AppGlobal.getInstance().getShopInfo().getShopId(),
                                templateItem.getTemplateId(),
                                mhandler);

                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Built with no Looper, so it runs on the thread that creates the activity, the main thread,
     * and may touch views. Each message names its call in the "func" string of its data bundle.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            // Any service error: with no statusError a generic toast is shown, otherwise AppGlobal
            // displays the status; controls are then restored for another try.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");

                if (statusError == null) {
                    Toast.makeText(EditCustomOrderFieldTemplateActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditCustomOrderFieldTemplateActivity.this, statusError);
                }

                fieldLabelText.setEnabled(true);
                requiredSwitch.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                deleteButton.setEnabled(true);
                deleteButton.setText("删除");

                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER_CUSTOM_FIELD_TEMPLATE)) {
                // Only the exact reply "SUCCESS" counts. The label and required flag are copied
                // into templateItem here so the returned object matches what the server stored.
                String ret = bundle.getString("retData");
                if (ret.equals("SUCCESS")) {
                    templateItem.setLabel(fieldLabelText.getText().toString());
                    templateItem.setRequired((requiredSwitch.isChecked()) ? "1" : "0");

                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("fieldTemplateItem", templateItem);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    fieldLabelText.setEnabled(true);
                    requiredSwitch.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");

                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_ORDER_CUSTOM_FIELD_TEMPLATE)) {
                String ret = bundle.getString("retData");

                // On success the caller gets action "DELETE" with the template, letting it drop
                // that template.
                if (ret.equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    resData.putString("action", "DELETE");
                    resData.putSerializable("fieldTemplateItem", templateItem);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    fieldLabelText.setEnabled(true);
                    requiredSwitch.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");

                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Supplies one row per option; the ListView adds the header and footer itself. getItem returns
     * null, so the click listener reads options straight from templateItem instead.
     */
    public class EditCustomOrderFieldTemplateListAdapter extends BaseAdapter {
        private OrderCustomFieldTemplateItem templateItem;

        public EditCustomOrderFieldTemplateListAdapter(OrderCustomFieldTemplateItem templateItem) {
            this.templateItem = templateItem;
        }

        @Override
        public int getCount() {
            return templateItem.getOptions().size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View view = EditCustomOrderFieldTemplateActivity.this.getLayoutInflater().inflate(R.layout.listview_custom_order_field_option_cell, parent, false);

            TextView templateOptionText = (TextView)view.findViewById(R.id.customOrderFieldTemplateCellTextView);

            templateOptionText.setText(templateItem.getOptions().get(position).getOptionValue());
            return view;
        }
    }
}
