/*
 * Edits the shop's site announcement. The editor is loaded with the current text from the global
 * shop; saving locks the input, sends the shop id and text to the update_announcement service, and
 * waits for the reply. Only a confirmed success copies the text into the global shop and finishes
 * with RESULT_OK. Every other outcome shows a save-failure message.
 */
package com.cyvefen.android.activity.shopAppearance;

import android.app.Activity;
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

import org.json.JSONObject;

public class EditShopAnnouncementActivity extends BasicActivity {
    private EditText announcementEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_shop_announcement);

        announcementEdit = (EditText) findViewById(R.id.editShopAnnouncementEdit);
        saveButton = (Button) findViewById(R.id.editShopAnnouncementSaveButton);

        announcementEdit.setText(AppGlobal.getInstance().getShop().getSiteAnnouncement());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // The input and button are disabled while the request is pending, which prevents a second
        // submission; they are re-enabled at the end of every callback path.
        announcementEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_shop_announcement/update_announcement", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String state, JSONObject jsonObject) {
                // Success requires both the transport state "SUCCESS" and a return_data value of
                // "SUCCESS".
                if (state.equals("SUCCESS")) {
                    try {
                        if (jsonObject.getString("return_data").equals("SUCCESS")) {
                            // The text is re-read from the editor; because the editor was disabled
                            // during the request, it matches what was sent.
                            AppGlobal.getInstance().getShop().setSiteAnnouncement(
                                    announcementEdit.getText().toString()
                            );
                            setResult(Activity.RESULT_OK);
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

                announcementEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });
        serviceAdapter.execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("announcement", announcementEdit.getText().toString())
        );
    }
}
