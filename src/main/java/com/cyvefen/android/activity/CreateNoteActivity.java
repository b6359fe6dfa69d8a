/*
 * Lets the user write a note and posts it, with the shop id, to the create_note service. The saved
 * note goes back to the caller as the "noteItem" extra with RESULT_OK. The text can start from the
 * "content" extra. Empty text is rejected before any request, and the form is locked while the
 * request runs.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.NoteItem;

import org.json.JSONObject;

public class CreateNoteActivity extends BasicActivity {
    private EditText noteEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_note);

        this.noteEdit = (EditText)findViewById(R.id.createNoteEdit);
        this.saveButton = (Button)findViewById(R.id.createNoteSaveButton);

        // Without a "content" extra the note starts empty.
        if(getIntent().hasExtra("content")) {
            this.noteEdit.setText(getIntent().getStringExtra("content"));
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        if(TextUtils.isEmpty(this.noteEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            // Disabled so the note can't be edited or sent twice while the request runs.
            // onComplete turns both back on.
            this.noteEdit.setEnabled(false);
            this.saveButton.setEnabled(false);
            this.saveButton.setText("保存中...");

            ServiceAdapter itemAdapter = new ServiceAdapter("create_note/create_note", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    if(result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = data.getJSONObject("return_data");

                            NoteItem returnNoteItem = new NoteItem(returnData);
                            // A note id of "-1" in return_data means the service did not save the
                            // note, and any other id counts as success. A missing return_data or a
                            // parse error lands in the catch.
                            if(!returnNoteItem.getNoteId().equals("-1")) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("noteItem", returnNoteItem);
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
                    // This runs on every outcome, so a failed save leaves the form ready to retry.
                    noteEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });
            itemAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("note", this.noteEdit.getText().toString()));
        }
    }
}
