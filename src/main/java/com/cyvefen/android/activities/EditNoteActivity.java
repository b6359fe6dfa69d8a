/*
 * Shows a note's content for editing and lets the user save or delete it through ServiceAdapter,
 * reporting the outcome to the caller in the result intent. Update and delete both disable both
 * buttons, post a request with mhandler as the reply target, and wait. mhandler tells outcomes
 * apart by the "func" entry. A service error restores both buttons. A successful update or delete
 * finishes with RESULT_OK, an "action" of "UPDATE" or "DELETE" and the note. A failure restores
 * the button that was used and shows a toast.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.NoteItem;

public class EditNoteActivity extends AppCompatActivity {
    private NoteItem noteInfo;
    private EditText noteEdit;
    private Button updateButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);

        Intent intent = getIntent();
        // This note supplies the id for every request and is the object sent back in the result.
        noteInfo = (NoteItem) intent.getExtras().getSerializable("noteItem");

        noteEdit = findViewById(R.id.editNoteContentEditText);
        updateButton = findViewById(R.id.editNoteUpdateButton);
        deleteButton = findViewById(R.id.editNoteDeleteButton);

        noteEdit.setText(noteInfo.getContent());
    }

    public void editNoteBackButtonPress(View view) {
        finish();
    }

    public void editNoteUpdateButtonPress(View view) {
        // Only exactly empty text is refused; whitespace-only content is not equal to "" and is
        // sent.
        if (noteEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        } else {
            updateButton.setEnabled(false);
            deleteButton.setEnabled(false);
            updateButton.setText("保存中 ...");

            ServiceAdapter.updateNote(noteInfo.getNoteId(), noteEdit.getText().toString(),
                    mhandler);
        }
    }

    public void editNoteDeleteButtonPress(View view) {
        // Deletion starts only from the dialog's positive button; the negative button has no
        // listener and just closes the dialog.
        new AlertDialog.Builder(this)
            .setTitle("删除")
            .setMessage("您确定要删除吗?")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    deleteButton.setText("删除中 ...");

                    ServiceAdapter.deleteNote(noteInfo.getNoteId(), mhandler);
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Created on the UI thread along with the activity, so replies run there and can change the
     * buttons directly.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            final String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditNoteActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditNoteActivity.this, statusError);
                }

                updateButton.setEnabled(true);
                updateButton.setText("保存");
                deleteButton.setEnabled(true);
                deleteButton.setText("删除");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_NOTE)) {
                String result = bundle.getString("retData");

                // Only the delete button is restored before the result is checked; the save button
                // stays disabled unless the update failed.
                deleteButton.setEnabled(true);
                if (result.equals("SUCCESS")) {
                    // The note takes the new text only after the service reports SUCCESS, so the
                    // returned note matches what was saved.
                    noteInfo.setContent(noteEdit.getText().toString());

                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("noteItem", noteInfo);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    updateButton.setEnabled(true);
                    updateButton.setText("保存");

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_NOTE)) {
                String result = bundle.getString("retData");

                updateButton.setEnabled(true);
                if (result.equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    // The caller reads "action" to tell a deletion from an update; both cases
                    // return the note under "noteItem".
                    resData.putString("action", "DELETE");
                    resData.putSerializable("noteItem", noteInfo);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    deleteButton.setEnabled(true);
                    deleteButton.setText("删除");

                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
