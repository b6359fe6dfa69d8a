/*
 * Lets the user write a new note, sends it to the service, and on success returns the created
 * NoteItem to the calling activity as the "noteItem" result extra. An optional "content" extra
 * prefills the text. While the request runs, the field and button are disabled and the button
 * shows a saving label; the callback restores them on every path.
 */
package com.cyvefen.android.activity.note;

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

public class CreateNoteActivity extends BasicActivity {

    private EditText noteEdit;
    private Button saveButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_note);
        noteEdit = (EditText)findViewById(R.id.createNoteEdit);
        saveButton = (Button)findViewById(R.id.createNoteSaveButton);

        // Prefill is applied only when the caller supplied a "content" extra.
        if(getIntent().hasExtra("content")){
            noteEdit.setText(getIntent().getStringExtra("content"));
        }

    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Only an empty string is rejected; text made only of spaces passes TextUtils.isEmpty and
        // is sent.
        if ( TextUtils.isEmpty(noteEdit.getText().toString()) ) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            // Disabling both controls keeps a second save from starting until the callback
            // re-enables them.
            noteEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            new ServiceAdapter("create_note/create_note", true,
                    new ServiceAdapter.Listener() {
                        public void onComplete(String result, JSONObject json) {
                            if ( result.equals("SUCCESS") ) {
                                try {
                                    JSONObject returnDataJSON = json.getJSONObject("return_data");
                                    NoteItem noteItem = new NoteItem(returnDataJSON);
                                    // The returned id is parsed as an integer. A positive id means
                                    // the note was created, and it is handed back with RESULT_OK.
                                    // An id of -2 shows the limit-reached message, and any other
                                    // value shows a generic failure. A non-numeric id throws and
                                    // lands in the catch below.
                                    if (Integer.valueOf(noteItem.getNoteId()) > 0) {
                                        Bundle extras = new Bundle();
                                        extras.putSerializable("noteItem", noteItem);
                                        Intent intent = new Intent();
                                        intent.putExtras(extras);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }else if(noteItem.getNoteId().equals("-2")){
                                        Toast.makeText(getApplicationContext(), "记录数量已达上限", Toast.LENGTH_LONG).show();
                                    }else {
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                            // Runs on every path, including after finish() on success.
                            noteEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("note", noteEdit.getText().toString()));
        }
    }
}
