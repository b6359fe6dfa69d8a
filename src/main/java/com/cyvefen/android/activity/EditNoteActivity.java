/*
 * Lets the user change or delete one note, passed in as the "noteItem" extra. Each action calls an
 * edit_note endpoint through ServiceAdapter. Only when the reply's return_data is SUCCESS does the
 * activity finish with RESULT_OK and a bundle holding the note and an "action" of "update" or
 * "delete". While either request is pending, the edit field and both buttons are disabled, so a
 * save and a delete cannot overlap.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class EditNoteActivity extends BasicActivity {

    private NoteItem noteItem;

    private EditText noteEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);

        // getExtras and noteItem are used without null checks, so the activity needs a "noteItem"
        // extra to start.
        noteItem = (NoteItem)getIntent().getExtras().getSerializable("noteItem");

        noteEdit = (EditText)findViewById(R.id.editNoteEdit);
        saveButton = (Button)findViewById(R.id.editNoteSaveButton);
        deleteButton = (Button)findViewById(R.id.editNoteDeleteButton);

        noteEdit.setText(noteItem.getContent());
    }

    public void backButtonPress(View view){
        finish();
    }

    public void saveButtonPress(View view){
        // An empty note is refused locally. Whitespace-only text is not empty to
        // TextUtils.isEmpty, so it is sent.
        if (TextUtils.isEmpty(noteEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            noteEdit.setEnabled(false);
            saveButton.setEnabled(false);

            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);
            ServiceAdapter service = new ServiceAdapter("edit_note/update_note", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject json) {
                    if (status.equals("SUCCESS")) {
                        try {
                            if (json.getString("return_data").equals("SUCCESS")) {
                                // The content is copied into noteItem only after the server
                                // confirms, so a failed save leaves noteItem as it arrived.
                                noteItem.setContent(noteEdit.getText().toString());
                                Bundle bundle = new Bundle();
                                bundle.putString("action", "update");
                                bundle.putSerializable("noteItem", noteItem);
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
                    // Runs after every outcome, so after a failure the user can edit again and
                    // retry either action.
                    noteEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                }
            });
            service.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("note_id", noteItem.getNoteId()),
                    new Pair<>("note", noteEdit.getText().toString()));
        }
    }

    /**
     * Deletion waits for confirmation in a dialog; the cancel button has no listener, so it only
     * closes the dialog and nothing is sent.
     */
    public void deleteButtonPress(View view){
        new AlertDialog.Builder(this).setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        noteEdit.setEnabled(false);
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);

                        deleteButton.setText("删除中 ...");
                        ServiceAdapter service = new ServiceAdapter("edit_note/delete_note", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject json) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        if (json.getString("return_data").equals("SUCCESS")) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            // The note goes back unchanged, tagged with action
                                            // "delete", so the caller receives the same extras
                                            // shape for both actions.
                                            bundle.putSerializable("noteItem", noteItem);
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
                                noteEdit.setEnabled(true);
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });
                        // Only the shop and note ids are sent; a delete does not send the note
                        // text.
                        service.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<>("note_id", noteItem.getNoteId()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
