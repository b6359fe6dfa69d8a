/*
 * Shows an existing note passed in as the "noteItem" extra and lets the user update or delete it
 * through the service. On success it returns RESULT_OK with an "action" extra of "update" or
 * "delete" plus the note. Both operations disable the text field and both buttons while their
 * request runs, and the callback restores them on every path. Deletion asks for confirmation in a
 * dialog first.
 */
package com.cyvefen.android.activity.note;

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
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.NoteItem;

import org.json.JSONObject;

public class EditNoteActivity extends BasicActivity {

    /**
     * Set in onCreate from the intent extras, which must contain a serializable "noteItem"; every
     * request uses its note id.
     */
    private NoteItem noteItem;
    private EditText noteEdit;
    private Button saveButton;
    private Button deleteButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_note);

        noteItem = (NoteItem)getIntent().getExtras().getSerializable("noteItem");

        noteEdit = (EditText)findViewById(R.id.editNoteEdit);
        saveButton = (Button)findViewById(R.id.editNoteSaveButton);
        deleteButton = (Button)findViewById(R.id.editNoteDeleteButton);

        noteEdit.setText(noteItem.getContent());

    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * The update flow mirrors note creation: an empty-text check, then the request with the
     * controls locked.
     */
    public void saveButtonPress(View v) {
        if ( TextUtils.isEmpty(noteEdit.getText().toString()) ) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            noteEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            // The delete button is locked too, so an update and a delete cannot run at the same
            // time.
            deleteButton.setEnabled(false);
            new ServiceAdapter("edit_note/update_note", true,
                    new ServiceAdapter.Listener() {
                        public void onComplete(String result, JSONObject json) {
                            if ( result.equals("SUCCESS") ) {
                                try {
                                    // Here return_data is a plain string, and only the value
                                    // "SUCCESS" counts as saved.
                                    String operateResult = json.getString("return_data");
                                    if ( operateResult.equals("SUCCESS") ) {
                                        // The local note takes the new text only after the server
                                        // confirms it. The field was disabled during the request,
                                        // so this is the text that was sent.
                                        noteItem.setContent(noteEdit.getText().toString());
                                        Bundle extras = new Bundle();
                                        extras.putString("action", "update");
                                        extras.putSerializable("noteItem", noteItem);
                                        Intent intent = new Intent();
                                        intent.putExtras(extras);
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
                            // Restores the controls on all paths; on success this follows
                            // finish().
                            noteEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                            deleteButton.setEnabled(true);
                        }
                    }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("note_id", noteItem.getNoteId()),
                    new Pair("note", noteEdit.getText().toString()));
        }
    }

    /**
     * The request is made only from the positive button; the negative button has a null listener
     * and just dismisses the dialog.
     */
    public void deleteButtonPress(View v) {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All three controls are locked, and the delete button shows an
                        // in-progress label until the callback resets it.
                        noteEdit.setEnabled(false);
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        new ServiceAdapter("edit_note/delete_note", true,
                                new ServiceAdapter.Listener() {
                                    public void onComplete(String result, JSONObject json) {
                                        if ( result.equals("SUCCESS") ) {
                                            try {
                                                // As with update, only a return_data string equal to
                                                // "SUCCESS" counts.
                                                String operateResult = json.getString("return_data");
                                                if ( operateResult.equals("SUCCESS") ) {
                                                    Bundle extras = new Bundle();
                                                    extras.putString("action", "delete");
                                                    // The note is returned unchanged under the "delete"
                                                    // action.
                                                    extras.putSerializable("noteItem", noteItem);
                                                    Intent intent = new Intent();
                                                    intent.putExtras(extras);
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
                                        // Runs on every path and puts the original delete label
                                        // back.
                                        noteEdit.setEnabled(true);
                                        saveButton.setEnabled(true);
                                        deleteButton.setEnabled(true);
                                        deleteButton.setText("删除");
                                    }
                                }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair("note_id", noteItem.getNoteId()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
