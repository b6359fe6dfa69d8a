/*
 * Edits whether the shop is temporarily closed and its closing notes, then saves both through
 * ServiceAdapter. Pressing save locks every input, hides the back button and shows progress. The
 * reply arrives in mhandler, which either writes the saved values into AppGlobal's shop info and
 * finishes with RESULT_OK, or restores the controls so the user can retry. The closed state
 * travels as the string "1" or "0" in both directions.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

public class TemporaryCloseShopActivity extends AppCompatActivity {

    private EditText closeNotesEdit;
    private Switch closeSwitch;
    private Button saveButton;
    private ImageButton backButton;
    private ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temporary_close_shop);

        closeNotesEdit = (EditText)findViewById(R.id.temporaryCloseShopNotesEdit);
        closeNotesEdit.setText(AppGlobal.getInstance().getShopInfo().getCloseNotes());
        closeSwitch = (Switch)findViewById(R.id.temporaryCloseShopCloseSwitch);
        // Only the exact string "1" shows the switch as closed; any other value leaves it off.
        closeSwitch.setChecked(AppGlobal.getInstance().getShopInfo().getClosed().equals("1"));
        saveButton = (Button)findViewById(R.id.temporaryCloseShopSaveButton);
        loadingIndicator = (ProgressBar)findViewById(R.id.temporaryCloseShopProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton)findViewById(R.id.temporaryCloseShopBackButton);
    }

    public void temporaryCloseShopBackButtonPress(View view) {
        finish();
    }

    public void temporaryCloseShopSaveButtonPress(View view) {
        closeNotesEdit.setEnabled(false);
        closeSwitch.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中 ...");
        loadingIndicator.setVisibility(View.VISIBLE);
        // Hiding back keeps the user on this screen until mhandler receives the reply.
        backButton.setVisibility(View.GONE);
        ServiceAdapter.updateShopClosedAndNotes(AppGlobal.getInstance().getShopInfo().getShopId(), closeSwitch.isChecked() ? "1" : "0", closeNotesEdit.getText().toString(), mhandler);
    }

    /**
     * Created on the thread that constructs the activity, so replies are handled on the main
     * thread, where the views can be touched; the Bundle key func selects the kind of reply.
     */
    Handler mhandler = new Handler(){
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            String func = b.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR))
            {
                String statusError = b.getString("statusError");
                // A missing status error means the call itself failed, shown as a generic message
                // with error code 01; otherwise AppGlobal shows the service's status.
                if (statusError == null) {
                    // Prompt error.
                    Toast.makeText(TemporaryCloseShopActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError(TemporaryCloseShopActivity.this, statusError);
                }
                closeNotesEdit.setEnabled(true);
                closeSwitch.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
            else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_CLOSED_AND_NOTES)) {
                if (b.getString("retData").equals("SUCCESS")) {
                    // The switch and notes have been disabled since the request was sent, so they
                    // still hold exactly the values that were saved.
                    AppGlobal.getInstance().getShopInfo().setClosed(closeSwitch.isChecked() ? "1" : "0");
                    AppGlobal.getInstance().getShopInfo().setCloseNotes(closeNotesEdit.getText().toString());
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    // Any retData other than SUCCESS restores the same controls as the error
                    // branch and shows a save-failure toast.
                    closeNotesEdit.setEnabled(true);
                    closeSwitch.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
