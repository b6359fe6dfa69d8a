/*
 * Edits two shop settings for order attachments: whether uploads are enabled, and a notes text.
 * loadData fetches both from "order_attachment/load" into the switch and the edit field.
 * saveButtonPress sends the current values to "order_attachment/update_settings" and closes the
 * screen only when the server's return_data is also SUCCESS. While a save is running the inputs
 * and the button are disabled, and the callback re-enables them whatever the outcome.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class OrderAttachmentActivity extends AppCompatActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout contentView;
    private Switch enableSwitch;
    private EditText notesEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_attachment);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderAttachmentContentContainer), getLayoutInflater());
        contentView = (LinearLayout) findViewById(R.id.orderAttachmentContentView);
        enableSwitch = (Switch) findViewById(R.id.orderAttachmentEnableUploadSwitch);
        notesEdit = (EditText) findViewById(R.id.orderAttachmentUploadNotesEdit);
        saveButton = (Button) findViewById(R.id.orderAttachmentSaveButton);

        loadData();
    }

    private void loadData() {
        // The form stays hidden until both values have arrived, so the user cannot edit or save
        // defaults that were never loaded.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        contentView.setVisibility(View.GONE);

        new ServiceAdapter("order_attachment/load", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String result, JSONObject results) {

                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject data = results.getJSONObject("return_data");
                        // Only "1" checks the switch; any other string leaves it off.
                        enableSwitch.setChecked(data.getString("enable_order_attachment_upload").equals("1"));
                        notesEdit.setText(data.getString("order_attachment_notes"));

                        contentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();

                    } catch (Exception e) {
                        // On a parse error or a failed request the form stays hidden and the
                        // indicator area shows the failure text instead.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Disabling the button stops a second save from starting while this one is still pending.
        enableSwitch.setEnabled(false);
        notesEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // The argument values are read when execute is called, so the request sends what the form
        // held at the press: the switch as "1" or "0" and the notes as plain text.
        new ServiceAdapter("order_attachment/update_settings", true, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String result, JSONObject results) {
                // Both the request result and return_data must be SUCCESS before the screen
                // closes. A missing return_data throws and is reported like any other failure.
                if (result.equals("SUCCESS")) {

                    try {
                        String data = results.getString("return_data");
                        if (data.equals("SUCCESS")) {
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

                // This runs on every outcome, even after finish(), so a failed save leaves the
                // form editable and the button labelled "保存" again.
                enableSwitch.setEnabled(true);
                notesEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("enable_order_attachment_upload", enableSwitch.isChecked() ? "1" : "0"),
                new Pair("order_attachment_notes", notesEdit.getText().toString()));
    }
}
