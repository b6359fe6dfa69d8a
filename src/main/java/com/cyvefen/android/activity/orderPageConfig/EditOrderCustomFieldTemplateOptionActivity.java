/*
 * Lets the user edit or delete one option of an order custom-field template, starting from the
 * template, the option and its index passed in the launching intent. Save and delete each end by
 * returning an intent to the caller with an "action" of "update" or "delete", the option index and
 * the option object. When the template id is "0" the change is returned directly. For any other
 * id, the update_option or delete_option service must first report SUCCESS, and the buttons stay
 * disabled until that reply arrives.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import org.json.JSONObject;

public class EditOrderCustomFieldTemplateOptionActivity extends BasicActivity {
    private OrderCustomFieldTemplateItem templateItem;
    /**
     * Position of the option in the caller's list, echoed back unchanged in every result.
     * Bundle.getInt yields 0 when the extra is absent.
     */
    private int optionIndex;
    /**
     * Option being edited. Its value is changed in place only on a successful save, and the same
     * object is then sent back as the optionItem result.
     */
    private OrderCustomFieldTemplateOptionItem optionItem;

    private EditText optionEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_custom_field_template_option);

        // The caller must supply the templateItem, optionIndex and optionItem extras; the two
        // serializable ones are dereferenced here and in the handlers without null checks.
        Bundle extras = getIntent().getExtras();
        templateItem = (OrderCustomFieldTemplateItem) extras.getSerializable("templateItem");
        optionIndex = extras.getInt("optionIndex");
        optionItem = (OrderCustomFieldTemplateOptionItem) extras.getSerializable("optionItem");

        optionEdit = findViewById(R.id.editOrderCustomFieldTemplateOptionEdit);
        saveButton = findViewById(R.id.editOrderCustomFieldTemplateOptionSaveButton);
        deleteButton = findViewById(R.id.editOrderCustomFieldTemplateOptionDeleteButton);

        // display existing data
        optionEdit.setText(optionItem.getOptionValue());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Empty input is rejected with a toast asking for option text; whitespace-only text such
        // as " " is not empty and passes this check.
        if (optionEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入选项内容", Toast.LENGTH_LONG).show();
        } else if (templateItem.getTemplateId().equals("0")) {
            optionItem.setOptionValue(optionEdit.getText().toString());
            Bundle bundle = new Bundle();
            bundle.putString("action", "update");
            bundle.putInt("optionIndex", optionIndex);
            bundle.putSerializable("optionItem", optionItem);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // The input and both buttons are locked while the request is in flight, so a second
            // save or a delete cannot start. They are unlocked in onComplete whatever the outcome.
            optionEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);

            new ServiceAdapter("edit_order_custom_field_template_option/update_option", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject data) {
                    // Success needs both the status and the return_data field to equal SUCCESS. A
                    // missing return_data makes getString throw, which lands in the catch and
                    // shows the same save-failed toast.
                    if (status.equals("SUCCESS")) {
                        try {
                            if (data.getString("return_data").equals("SUCCESS")) {
                                // The edit text is still disabled here, so reading it gives the
                                // same value that was sent as option_value.
                                optionItem.setOptionValue(optionEdit.getText().toString());
                                Bundle bundle = new Bundle();
                                bundle.putString("action", "update");
                                bundle.putInt("optionIndex", optionIndex);
                                bundle.putSerializable("optionItem", optionItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    // On failure this restores the form so the user can retry.
                    optionEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                }
            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("template_id", templateItem.getTemplateId()),
                    new Pair<>("template_option_id", optionItem.getTemplateOptionId()),
                    new Pair<>("option_value", optionEdit.getText().toString()));
        }
    }

    public void deleteButtonPress(View view) {
        // Nothing is removed until the user confirms; the cancel button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleting follows the same split as saving. Template id "0" returns
                        // action "delete" immediately; otherwise delete_option must succeed first.
                        // In both cases the result carries the option index and object.
                        if (templateItem.getTemplateId().equals("0")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "delete");
                            bundle.putInt("optionIndex", optionIndex);
                            bundle.putSerializable("optionItem", optionItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // The save and delete buttons are locked and the delete button is
                            // relabelled as in progress until onComplete restores them.
                            deleteButton.setEnabled(false);
                            saveButton.setEnabled(false);
                            deleteButton.setText("删除中 ...");

                            new ServiceAdapter("edit_order_custom_field_template_option/delete_option", true, new ServiceAdapter.Listener() {
                                @Override
                                public void onComplete(String status, JSONObject data) {
                                    if (status.equals("SUCCESS")) {
                                        try {
                                            if (data.getString("return_data").equals("SUCCESS")) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("action", "delete");
                                                bundle.putInt("optionIndex", optionIndex);
                                                bundle.putSerializable("optionItem", optionItem);
                                                Intent intent = new Intent();
                                                intent.putExtras(bundle);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                    saveButton.setEnabled(true);
                                    deleteButton.setEnabled(true);
                                    deleteButton.setText("删除");
                                }
                            }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                    new Pair<>("template_id", templateItem.getTemplateId()),
                                    new Pair<>("template_option_id", optionItem.getTemplateOptionId()));
                        }

                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
