/*
 * Screen where the user writes a note, optionally pre-filled from a "note" extra, and saves it
 * with ServiceAdapter.createNote together with the user's timezone. The add handler disables its
 * button and sends the request, and mhandler receives the reply. When the returned note id is
 * anything but "-1", the created NoteItem goes back to the caller under action "ADD" and the
 * screen closes; otherwise the button is enabled again so the user can retry.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.NoteItem;

// 手机端创建笔记
public class CreateNoteActivity extends AppCompatActivity {

    private EditText noteEdit;      // 内容
    private Button addButton;       // 提交按钮


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_note);


        // 获取传递值
        Intent intent = getIntent();

        // 设置控制
        noteEdit = (EditText) findViewById(R.id.createNoteContentEditText);
        addButton = (Button) findViewById(R.id.createNoteAddButton);

        // 设置传递的笔记内容
        Bundle bundle = intent.getExtras();
        // Started without extras, the bundle is null; both checks keep the field empty unless a
        // "note" string was passed.
        if (bundle != null && bundle.getString("note") != null) {
            noteEdit.setText(bundle.getString("note"));
        }

    }



    // 添加按钮
    public void createNoteAddButtonPress(View view) {
        // Only an exactly empty text is rejected; whitespace is not trimmed.
        if (noteEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_LONG).show();
        }
        else {
            // Stays disabled until mhandler handles the reply.
            addButton.setEnabled(false);
            addButton.setText("保存中 ...");

            // The timezone comes from the user info held by AppGlobal, so that user info must
            // already be set.
            ServiceAdapter.createNote(noteEdit.getText().toString(), AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
        }
    }


    /**
     * Handles only the service-error reply and the create-note reply, chosen by the bundle's
     * "func" key.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            final Bundle bundle = msg.getData();

            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // Without a statusError a generic network toast is shown; otherwise AppGlobal
                // shows a message for the status.
                if (statusError == null) {
                    Toast.makeText(CreateNoteActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateNoteActivity.this, statusError);
                }

                addButton.setEnabled(true);
                addButton.setText("添加");
            } else if (func.equals(ServiceAdapter.RPC_CREATE_NOTE)) {

                NoteItem result = (NoteItem) bundle.getSerializable("retData");

                // A note id of "-1" means the server did not create the note; any other id is
                // treated as success.
                if (!result.getNoteId().equals("-1")) {
                    // 返回创建的笔记
                    Bundle resData = new Bundle();
                    resData.putString("action", "ADD");
                    resData.putSerializable("noteItem", result);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(Activity.RESULT_OK, intent);

                    // 返回
                    finish();
                }
                else {
                    addButton.setEnabled(true);
                    addButton.setText("添加");
                    Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    // 返回按钮
    public void createNoteBackButtonPress(View view) {
        // 关闭界面
        finish();
    }
}
