/*
 * Lets the user change or remove one option of a custom order field template, and hands the
 * outcome back to the calling activity through setResult. onCreate reads the template id, option
 * id, list index and current text from the launching intent. The save and delete handlers either
 * return a result at once when templateId is "-1", or lock the form and call ServiceAdapter. The
 * service reply then arrives as a Message on mhandler, which either finishes with an "action" of
 * "UPDATE" or "DELETE" plus the "index", or unlocks the form and shows a toast.
 */
package com.cyvefen.android.activities;

import android.content.DialogInterface;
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

public class EditCustomOrderFieldTemplateOptionActivity extends AppCompatActivity {
    private String templateId;
    private String templateOptionId;
    /**
     * Position of the option in the caller's list, copied unchanged into every result; it is -1
     * when the intent has no "index" extra.
     */
    private int optionIndex;

    private ProgressBar loadingIndicator;

        /**
         * The no-argument Handler binds to the Looper of the thread that creates the activity, so
         * the callbacks below can touch views directly. Each reply names its request in "func",
         * and a func that matches none of the three branches is ignored.
         */
        Handler mhandler = new Handler(){
            public void handleMessage(Message msg){
                Bundle resBundle = msg.getData();
                String func = resBundle.getString("func");
                // A null "statusError" gets a generic toast; any other value is passed to
                // AppGlobal.showServiceStatusError to display.
                if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                    String statusError = resBundle.getString("statusError");
                    if (statusError == null) {
                        Toast.makeText(EditCustomOrderFieldTemplateOptionActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                    }
                    else {
                        AppGlobal.showServiceStatusError(EditCustomOrderFieldTemplateOptionActivity.this, statusError);
                    }
                    // Undoes the lock set before the request: the editor and both buttons are
                    // enabled again, the button labels are reset, the progress bar is hidden and
                    // the back button is shown again.
                    optionEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");
                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                }
                else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION)) {
                    String resStr = resBundle.getString("retData");
                    // Only the exact string "SUCCESS" closes the screen; any other reply keeps the
                    // user here with the form unlocked.
                    if (resStr.equals( "SUCCESS" )) {
                        Intent intent = new Intent();
                        intent.putExtra("action", "UPDATE");
                        intent.putExtra("index", optionIndex);
                        // The text read here is the text that was sent, because the field stays
                        // disabled while the request is pending.
                        intent.putExtra("option", optionEdit.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        optionEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                        deleteButton.setEnabled(true);
                        deleteButton.setText("删除");
                        loadingIndicator.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else if (func.equals(ServiceAdapter.RPC_DELETE_SHOP_ORDER_CUSTOM_FIELD_TEMPLATE_OPTION)) {
                    String resStr = resBundle.getString("retData");
                    if (resStr.equals( "SUCCESS" )) {
                        Intent intent = new Intent();
                        // A delete result carries no "option" extra; the index alone identifies
                        // the entry.
                        intent.putExtra("action", "DELETE");
                        intent.putExtra("index", optionIndex);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        optionEdit.setEnabled(true);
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

        private ImageButton backButton;
        private EditText optionEdit;
        private Button saveButton;
        private Button deleteButton;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_custom_order_field_template_option);

            Intent intent = getIntent();
            templateId = intent.getStringExtra("templateId");
            templateOptionId = intent.getStringExtra("templateOptionId");
            // -1 is the fallback when the caller passes no index.
            optionIndex = intent.getIntExtra("index", -1);
            optionEdit = (EditText)findViewById( R.id.editCustomOrderFieldTemplateOptionEditText );
            optionEdit.setText( intent.getStringExtra("option") );

            loadingIndicator = (ProgressBar)findViewById( R.id.editCustomOrderFieldTemplateOptionProgressBar );
            // Stays hidden until a save or delete request is sent.
            loadingIndicator.setVisibility( View.GONE );

            backButton = (ImageButton)findViewById( R.id.editCustomOrderFieldTemplateOptionBackButton );
            optionEdit = (EditText)findViewById( R.id.editCustomOrderFieldTemplateOptionEditText );
            saveButton = (Button)findViewById( R.id.editCustomOrderFieldTemplateOptionSaveButton );
            deleteButton = (Button)findViewById( R.id.editCustomOrderFieldTemplateOptionDeleteButton );
        }

    public void editCustomOrderFieldTemplateOptionBackButtonPress(View v) {
        finish();
    }

    public void editCustomOrderFieldTemplateOptionSaveButtonPress(View v) {
        // Empty text is rejected before either path runs, so no empty option is ever returned or
        // sent.
        if (optionEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "选项内容不能为空", Toast.LENGTH_LONG).show();
        }
        else if (templateId.equals("-1")) {
            Intent intent = new Intent();
            intent.putExtra("action", "UPDATE");
            intent.putExtra("index", optionIndex);
            intent.putExtra("option", optionEdit.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            // Locks the form so the text cannot change and no second request can start before
            // mhandler gets the reply.
            optionEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");
            deleteButton.setEnabled(false);
            loadingIndicator.setVisibility( View.VISIBLE );
            backButton.setVisibility( View.GONE );
            ServiceAdapter.updateShopOrderCustomFieldTemplateOption( AppGlobal.getInstance().getShopInfo().getShopId(), templateId, templateOptionId, optionEdit.getText().toString(), mhandler );
        }
    }

    public void editCustomOrderFieldTemplateOptionDeleteButtonPress(View v) {
        // Delete also refuses to run while the field is empty.
        if (optionEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "选项内容不能为空", Toast.LENGTH_LONG).show();
        }
        else {
            // Asks for confirmation first; the cancel button has a null listener, so it only
            // dismisses the dialog.
            new android.app.AlertDialog.Builder(this)
                    .setTitle("删除")
                    .setMessage("您确定要删除吗?")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Same "-1" shortcut as save: the delete result is returned without a
                            // service call.
                            if (templateId.equals("-1")) {
                                Intent intent = new Intent();
                                intent.putExtra("action", "DELETE");
                                intent.putExtra("index", optionIndex);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else {
                                optionEdit.setEnabled(false);
                                saveButton.setEnabled(false);
                                deleteButton.setEnabled(false);
                                saveButton.setText("删除中 ...");
                                loadingIndicator.setVisibility( View.VISIBLE );
                                backButton.setVisibility( View.GONE );
                                // The reply comes back on mhandler under the delete func.
                                ServiceAdapter.deleteShopOrderCustomFieldTemplateOption(AppGlobal.getInstance().getShopInfo().getShopId(), templateId, templateOptionId, mhandler);
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

}
