/*
 * Edits one postage rule of a postage template: base quantity, base postage, additional quantity
 * and additional postage. The caller passes the parent template, the rule being edited and the
 * list of rules as Serializable extras, and onCreate fills the four fields from the rule. Save and
 * delete either return the changed rule straight to the caller or first call the server, depending
 * on the parent template's id. Every successful path ends with RESULT_OK and an intent whose
 * "action" extra ("update" or "delete") and "templateItemItem" extra tell the caller how to change
 * its list.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemPostageTemplateItemItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Save and delete never change the caller's list themselves; they only hand the edited rule back
 * through setResult.
 */
public class EditItemPostageTemplateItemActivity extends AppCompatActivity {

    /**
     * Parent template; its id decides whether save and delete call the server.
     */
    private ItemPostageTemplateItem templateItem;
    /**
     * The rule being edited; it is changed in place and sent back as the result extra.
     */
    private ItemPostageTemplateItemItem templateItemItem;
    /**
     * Filled from the "templateItemItems" extra in onCreate, which replaces the empty list set
     * here.
     */
    private ArrayList<ItemPostageTemplateItemItem> templateItemItemList = new ArrayList<>();

    private EditText baseEdit;
    private EditText basePostageEdit;
    private EditText additionalEdit;
    private EditText additionalPostageEdit;

    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_postage_template_item);

        // All three extras must be present; a missing bundle or rule makes the casts or the later
        // getters fail.
        Bundle extras = getIntent().getExtras();
        templateItem = (ItemPostageTemplateItem)extras.getSerializable("templateItem");
        templateItemItem = (ItemPostageTemplateItemItem)extras.getSerializable("templateItemItem");
        templateItemItemList = (ArrayList<ItemPostageTemplateItemItem>)extras.getSerializable("templateItemItems");

        baseEdit = findViewById(R.id.editItemPostageTemplateItemBaseEdit);
        basePostageEdit = findViewById(R.id.editItemPostageTemplateItemBasePostageEdit);
        additionalEdit = findViewById(R.id.editItemPostageTemplateItemAdditionalEdit);
        additionalPostageEdit = findViewById(R.id.editItemPostageTemplateItemAdditionalPostageEdit);
        saveButton = findViewById(R.id.editItemPostageTemplateItemSaveButton);
        deleteButton = findViewById(R.id.editItemPostageTemplateItemDeleteButton);

        // Only digits and the current locale's decimal separator can be typed, so the postage
        // fields take no minus sign, grouping separator or other characters.
        basePostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"+ AppGlobal.getInstance().getDecimalPoint()));
        additionalPostageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"+ AppGlobal.getInstance().getDecimalPoint()));

        // The fields show the rule's current values, with postage formatted to two decimal places
        // in the user's locale.
        baseEdit.setText(templateItemItem.getBase());
        basePostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(templateItemItem.getBasePostage(), 2));
        additionalEdit.setText(templateItemItem.getAdditional());
        additionalPostageEdit.setText(AppGlobal.getLocalizedStringFromDouble(templateItemItem.getAdditionalPostage(), 2));
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Writes the field values into the rule and returns it as an "update" result, either directly
     * or after the server accepts it.
     */
    public void saveButtonPress(View view) {
        // When the template id is "0" the edit stays local and no request is made. Any other id is
        // sent to the server first.
        if(templateItem.getItemPostageTemplateId().equals("0")) {
            // An empty base becomes "1" and an empty additional becomes "0", so a cleared field
            // still yields a usable quantity. For example, a blank base with base postage "8.50"
            // is stored as base "1" and postage 8.5.
            templateItemItem.setBase(!TextUtils.isEmpty(baseEdit.getText().toString()) ? baseEdit.getText().toString() : "1");
            templateItemItem.setBasePostage(AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2));
            templateItemItem.setAdditional(!TextUtils.isEmpty(additionalEdit.getText().toString()) ? additionalEdit.getText().toString() : "0");
            templateItemItem.setAdditionalPostage(AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2));

            Bundle bundle = new Bundle();
            bundle.putString("action", "update");
            bundle.putSerializable("templateItemItem", templateItemItem);
            Intent backIntent = new Intent();
            backIntent.putExtras(bundle);
            setResult(RESULT_OK, backIntent);
            finish();
        }else{
            // Controls are locked while the request runs, so the user can't change the values or
            // send a second save or delete. The callback unlocks them again.
            baseEdit.setEnabled(false);
            basePostageEdit.setEnabled(false);
            additionalEdit.setEnabled(false);
            additionalPostageEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_postage_template_item/update_template_item", true,
                    new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject jObject) {
                            // Success needs two checks: the transport result must be "SUCCESS",
                            // and the response's "return_data" must also be "SUCCESS".
                            if (result.equals("SUCCESS")) {
                                try {
                                    String strResult = jObject.getString("return_data");
                                    if (strResult.equals("SUCCESS")){
                                        // The fields are read again here rather than reused from
                                        // the request. Because they were locked since the request
                                        // was sent, they still hold the values the server
                                        // received, with the same defaults applied.
                                        templateItemItem.setBase(TextUtils.isEmpty(baseEdit.getText().toString()) ? "1" : baseEdit.getText().toString());
                                        templateItemItem.setBasePostage(AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2));
                                        templateItemItem.setAdditional(TextUtils.isEmpty(additionalEdit.getText().toString()) ? "0" : additionalEdit.getText().toString());
                                        templateItemItem.setAdditionalPostage(AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2));

                                        Bundle bundle = new Bundle();
                                        bundle.putString("action", "update");
                                        bundle.putSerializable("templateItemItem", templateItemItem);
                                        Intent backIntent = new Intent();
                                        backIntent.putExtras(bundle);
                                        setResult(RESULT_OK, backIntent);
                                        finish();
                                    }
                                    else if (strResult.equals("EXIST")){
                                        Toast.makeText(getApplicationContext(), "该指定地区已经存在。", Toast.LENGTH_LONG).show();
                                    }
                                    else{
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                    }
                                }catch(Exception ex){
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }

                            // This runs on every outcome, including after finish(), so after any
                            // failure the user can edit the values and try again.
                            baseEdit.setEnabled(true);
                            basePostageEdit.setEnabled(true);
                            additionalEdit.setEnabled(true);
                            additionalPostageEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                            deleteButton.setEnabled(true);
                        }
                    });

            // The request sends the same defaults as the local branch. Postage goes as a double
            // rounded to two places, not as the typed text.
            serviceAdapter.execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("template_id", templateItem.getItemPostageTemplateId()),
                    new Pair("template_item_id", templateItemItem.getItemPostageTemplateItemId()),
                    new Pair("base", !baseEdit.getText().toString().equals("") ? baseEdit.getText().toString() : "1"),
                    new Pair("base_postage", AppGlobal.getDoubleFromLocalizedString(basePostageEdit.getText().toString(), 2)),
                    new Pair("additional", !TextUtils.isEmpty(additionalEdit.getText().toString()) ? additionalEdit.getText().toString() : "0"),
                    new Pair("additional_postage", AppGlobal.getDoubleFromLocalizedString(additionalPostageEdit.getText().toString(), 2)));
        }
    }

    /**
     * Asks for confirmation first. Only the positive button deletes; the negative button just
     * closes the dialog.
     */
    public void deleteButtonPress(View view) {
        new AlertDialog.Builder(EditItemPostageTemplateItemActivity.this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As with save, a template id of "0" returns the rule with action "delete"
                        // and no server call.
                        if(templateItem.getItemPostageTemplateId().equals("0")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "delete");
                            bundle.putSerializable("templateItemItem", templateItemItem);
                            Intent backIntent = new Intent();
                            backIntent.putExtras(bundle);
                            setResult(RESULT_OK, backIntent);
                            finish();
                        }else {
                            // Only the two buttons are locked here; the edit fields stay enabled
                            // because their values are not sent.
                            deleteButton.setEnabled(false);
                            saveButton.setEnabled(false);
                            deleteButton.setText("删除中 ...");

                            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_postage_template_item/delete_template_item", true,
                                    new ServiceAdapter.Listener() {
                                        @Override
                                        public void onComplete(String result, JSONObject jObject) {
                                            if (result.equals("SUCCESS")) {
                                                try {
                                                    String strResult = jObject.getString("return_data");
                                                    if (strResult.equals("SUCCESS")) {
                                                        // The caller receives the rule as it was passed in,
                                                        // so it can find and remove the matching entry.
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("action", "delete");
                                                        bundle.putSerializable("templateItemItem", templateItemItem);
                                                        Intent backIntent = new Intent();
                                                        backIntent.putExtras(bundle);
                                                        setResult(RESULT_OK, backIntent);
                                                        finish();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (Exception ex) {
                                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }

                                            // Restores both buttons and the delete label after a
                                            // failure. On success finish() has already been
                                            // requested.
                                            saveButton.setEnabled(true);
                                            deleteButton.setEnabled(true);
                                            deleteButton.setText("删除");
                                        }
                                    });

                            serviceAdapter.execute(
                                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                    new Pair("template_id", templateItem.getItemPostageTemplateId()),
                                    new Pair("template_item_id", templateItemItem.getItemPostageTemplateItemId()));
                        }
                    }})
                .setNegativeButton("取消", null).show();
    }
}
