/*
 * Lets the user build a new custom order field template on the device (a label, a required flag
 * and a list of option values), then saves it to the service through a chain of calls. Options are
 * added and edited by starting the option create and edit activities for a result;
 * onActivityResult applies each reply to templateItem and refreshes the list. Saving first creates
 * the template through ServiceAdapter. The reply reaches mhandler, which creates the options one
 * at a time using creatingIndex and finally returns the filled template as an "ADD" result.
 * templateItem is shared by the activity, the list adapter and the handler.
 */
package com.cyvefen.android.activities;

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

public class CreateCustomOrderFieldTemplateActivity extends AppCompatActivity {
    // activity request code
    private static final int CREATE_OPTION_ACTIVITY = 90;
    /**
     * Request codes let onActivityResult tell a returned option add apart from an option edit or
     * delete; the two values only need to differ from each other.
     */
    private static final int EDIT_OPTION_ACTIVITY = 91;

    // current creating template option index
    private int creatingIndex = 0;

    // template
    private OrderCustomFieldTemplateItem templateItem = new OrderCustomFieldTemplateItem();

    // action buttons
    private Button saveButton;
    private ImageButton backButton;

    // edittext
    private EditText fieldLabelText;

    // switch
    private Switch requiredSwitch;

    // listview
    private ListView orderFieldsListView;
    /**
     * The adapter holds the same templateItem object as the activity, so option changes made here
     * appear once notifyDataSetChanged is called.
     */
    private CreateCustomOrderFieldTemplateListAdapter templateOptionListAdapter;

    // loading processing bar
    private ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_order_field);

        // Not saved yet: the option screens read "-1" (a new template's own id is "0").
        templateItem.setTemplateId("-1");

        // loading indicator
        loadingIndicator = (ProgressBar) findViewById(R.id.createCustomOrderFieldTemplateProgressBar);
        // Starts hidden; the handler's failure paths set it hidden again.
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.createCustomOrderFieldTemplateBackButton);

        // listview
        orderFieldsListView = (ListView) findViewById(R.id.createCustomOrderFieldTemplateListView);

        // listview header
        View listHeader = getLayoutInflater().inflate(R.layout.listview_custom_order_field_header,null);
        // The label field and required switch sit in the list header, so they scroll with the
        // options and take list position 0.
        fieldLabelText = (EditText)listHeader.findViewById(R.id.customOrderFieldTemplateEditText);
        requiredSwitch = (Switch)listHeader.findViewById(R.id.customOrderFieldTemplateRequiredSwitch);
        // Because of this header, option rows start at list position 1, which is why the click
        // handler subtracts one to get an option index.
        orderFieldsListView.addHeaderView(listHeader);

        // listview footer
        View listFooter = getLayoutInflater().inflate(R.layout.listview_create_custom_order_field_footer,null);
        saveButton = (Button)listFooter.findViewById(R.id.createCustomOrderFieldTemplateSaveButton);
        // The footer with the save button takes the position right after the last option.
        orderFieldsListView.addFooterView(listFooter);

        // listview listener
        templateOptionListAdapter = new CreateCustomOrderFieldTemplateListAdapter(templateItem);
        orderFieldsListView.setAdapter(templateOptionListAdapter);
        orderFieldsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions that map to an existing option open the editor. With 3 options,
                // rows 1 to 3 give indices 0 to 2, while the footer at position 4 gives index 3,
                // which fails size() > 3.
                if (templateItem.getOptions().size() > (position - 1)) {
                    Intent intent = new Intent(CreateCustomOrderFieldTemplateActivity.this, EditCustomOrderFieldTemplateOptionActivity.class);
                    Bundle b = new Bundle();
                    // Until the template is saved this is "-1", so the edit screen works on the
                    // local option only.
                    b.putString("templateId",templateItem.getTemplateId());
                    b.putString("templateOptionId", templateItem.getOptions().get(position - 1).getTemplateOptionId());
                    // The index goes out and comes back in the result, which is how
                    // onActivityResult finds the row to update or delete.
                    b.putInt("index", position - 1);
                    b.putString("option", templateItem.getOptions().get(position - 1).getOptionValue());
                    intent.putExtras(b);
                    startActivityForResult(intent,EDIT_OPTION_ACTIVITY);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other resultCode, such as a cancelled child screen, leaves the options
        // unchanged.
        switch (requestCode) {
            case CREATE_OPTION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // The option screen returns only the text here. The new option item has no
                    // templateOptionId until the save chain fills one in.
                    String option = data.getExtras().getString("option");
                    OrderCustomFieldTemplateOptionItem templateOption = new OrderCustomFieldTemplateOptionItem();
                    templateOption.setOptionValue(option);
                    templateItem.getOptions().add(templateOption);
                    templateOptionListAdapter.notifyDataSetChanged();
                }
                break;
            case EDIT_OPTION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    // The returned index is checked against the current list size before use; an
                    // index at or beyond size() is ignored for both UPDATE and DELETE.
                    int index = res.getInt("index");
                    if (action.equals("UPDATE")) {
                        String option = res.getString("option");
                        if (templateItem.getOptions().size() > index) {
                            templateItem.getOptions().get(index).setOptionValue(option);
                        }
                    } else if (action.equals("DELETE")) {
                        if (templateItem.getOptions().size() > index) {
                            // The int argument selects remove-by-position, so later options shift
                            // down one index and their rows move up.
                            templateItem.getOptions().remove(index);
                        }
                    }
                    // Called after any OK result, including an unknown action, so the rows redraw
                    // from templateItem.
                    templateOptionListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Passes the current template id. Before saving it is "-1", so the option screen hands the
     * text back without calling the service.
     */
    public void createCustomOrderFieldTemplateAddOptionButtonPress(View view) {
        Intent intent = new Intent(CreateCustomOrderFieldTemplateActivity.this, CreateCustomOrderFieldTemplateOptionActivity.class);
        intent.putExtra("templateId",templateItem.getTemplateId());
        startActivityForResult(intent,CREATE_OPTION_ACTIVITY);
    }

    public void createCustomOrderFieldTemplateBackButtonPress(View view) {
        finish();
    }

    public void createCustomOrderFieldTemplateSaveButtonPress(View view) {
        // An empty label stops the save before any control changes. A label of only spaces passes
        // this check.
        if (fieldLabelText.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "标题不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        //disable save button
        saveButton.setEnabled(false);
        // Disabling the button keeps a second tap from starting another create call while the
        // first is pending. Only the label and required flag ("1" or "0") are sent; options are
        // created one by one after the reply arrives in mhandler.
        saveButton.setText("保存中 ...");
        //save the new order field
        ServiceAdapter.createOrderCustomFieldTemplate(AppGlobal.getInstance().getShopInfo().getShopId(), fieldLabelText.getText().toString(), requiredSwitch.isChecked() ? "1" : "0", mhandler);
    }

    /**
     * Produces one row per option. The ListView places the header and footer around these rows, so
     * adapter positions are list positions minus one.
     */
    public class CreateCustomOrderFieldTemplateListAdapter extends BaseAdapter {
        private OrderCustomFieldTemplateItem templateItem;

        public CreateCustomOrderFieldTemplateListAdapter(OrderCustomFieldTemplateItem templateItem) {
            this.templateItem = templateItem;
        }

        @Override
        public int getCount() {
            return templateItem.getOptions().size();
        }

        @Override
        public Object getItem(int pos) {
            // Rows read their text straight from templateItem, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is its adapter position, which equals the option index the click handler
            // derives.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row shows
            // the current option text at its position.
            View row = getLayoutInflater().inflate(R.layout.listview_custom_order_field_option_cell,parent,false);
            TextView templateOptionText = (TextView)row.findViewById(R.id.customOrderFieldTemplateCellTextView);
            templateOptionText.setText(templateItem.getOptions().get(position).getOptionValue());

            return row;
        }
    }

    /**
     * Receives the service replies for this screen; the "func" key says which call a reply belongs
     * to.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            // On a service error the input controls are restored so the user can retry. A
            // statusError, when present, is shown through AppGlobal; otherwise a generic message
            // is shown.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CreateCustomOrderFieldTemplateActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateCustomOrderFieldTemplateActivity.this, statusError);
                }

                //enable all new order field options
                fieldLabelText.setEnabled(true);
                requiredSwitch.setEnabled(true);
                //enable save button
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                //hide loading status bar
                loadingIndicator.setVisibility(View.GONE);
                //show action buttons
                backButton.setVisibility(View.VISIBLE);
            } else if (func.equals(ServiceAdapter.RPC_CREATE_ORDER_CUSTOM_FIELD_TEMPLATE)) {
                OrderCustomFieldTemplateItem fieldItem = (OrderCustomFieldTemplateItem)bundle.getSerializable("retData");
                // A returned id of "-1" means the template was not created. Any other value is
                // taken as the saved template's id and copied into templateItem with the other
                // server fields.
                if (!fieldItem.getTemplateId().equals("-1")) {
                    // init template id
                    templateItem.setTemplateId(fieldItem.getTemplateId());
                    templateItem.setShopId(fieldItem.getShopId());
                    templateItem.setLabel(fieldItem.getLabel());
                    templateItem.setRequired(fieldItem.getRequired());

                    // With options present, the first create call starts a chain: each option
                    // reply sends the next request, so only one option request is pending at a
                    // time and creatingIndex always names the option being saved.
                    if (templateItem.getOptions().size() > 0) {
                        // create template options
                        creatingIndex = 0;
                        ServiceAdapter.createShopOrderCustomFieldTemplateOption(AppGlobal.getInstance().getShopInfo().getShopId(), templateItem.getTemplateId(), templateItem.getOptions().get(creatingIndex).getOptionValue(), mhandler);
                    } else {
                        // close this activity directly
                        //send the new template back
                        Bundle res = new Bundle();
                        // The caller gets the whole template, with the server's id, shop, label
                        // and required values, under the "ADD" action.
                        res.putString("action", "ADD");
                        res.putSerializable("fieldTemplateItem",templateItem);

                        Intent intent = new Intent();
                        intent.putExtras(res);
                        setResult(RESULT_OK,intent);

                        finish();
                    }
                } else {
                    //enable all new order field options
                    fieldLabelText.setEnabled(true);
                    requiredSwitch.setEnabled(true);
                    //enable save button
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    //hide loading status
                    loadingIndicator.setVisibility(View.GONE);
                    //show action buttons
                    backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_CREATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION)) {
                OrderCustomFieldTemplateOptionItem templateOption = (OrderCustomFieldTemplateOptionItem)bundle.getSerializable("retData");

                // A templateOptionId of "-1" marks a failed option. The chain stops there, and
                // options saved before it keep their ids.
                if (!templateOption.getTemplateOptionId().equals("-1")) {
                    // update template option id
                    templateItem.getOptions().get(creatingIndex).setTemplateOptionId(templateOption.getTemplateOptionId());
                    // The option at creatingIndex takes the server's id and value, so the template
                    // returned at the end carries the saved ids.
                    templateItem.getOptions().get(creatingIndex).setOptionValue(templateOption.getOptionValue());

                    creatingIndex += 1;
                    // Example: with 2 options, the first reply moves creatingIndex to 1 and sends
                    // option 1. The second reply moves it to 2, which equals size(), so the
                    // template is returned and the screen closes.
                    if (templateItem.getOptions().size() > creatingIndex) {
                        // continue create next template options
                        ServiceAdapter.createShopOrderCustomFieldTemplateOption(AppGlobal.getInstance().getShopInfo().getShopId(), templateItem.getTemplateId(), templateItem.getOptions().get(creatingIndex).getOptionValue(), mhandler);
                    } else {
                        // close this activity
                        //send the new template back
                        Bundle res = new Bundle();
                        res.putString("action", "ADD");
                        res.putSerializable("fieldTemplateItem",templateItem);

                        Intent intent = new Intent();
                        intent.putExtras(res);
                        setResult(RESULT_OK,intent);

                        finish();
                    }
                } else {
                    //enable all new order field options
                    fieldLabelText.setEnabled(true);
                    requiredSwitch.setEnabled(true);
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
