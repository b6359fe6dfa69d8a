/*
 * Deletes the signed-in user's account after the password is re-entered, sending it to
 * "delete_user/delete". The deleting flag is set when the request starts and cleared in its
 * callback, and it blocks both back routes in between; during that time the back button is also
 * hidden and the inputs disabled. On server success a non-cancelable dialog appears whose confirm
 * button releases the push account binding when a push service exists, broadcasts a local
 * "LogoutEvent" and opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.cyvefen.android.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.MainActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class DeleteUserActivity extends AppCompatActivity {
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private EditText passwordEdit;
    private Button saveButton;
    /**
     * True only between sending the delete request and its callback. Both back handlers check it.
     */
    private boolean deleting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_user);
        loadingProgressBar = (ProgressBar)findViewById(R.id.deleteUserProgressBar);
        passwordEdit = (EditText)findViewById(R.id.deleteUserPasswordEdit);
        backButton = (ImageButton)findViewById(R.id.deleteUserBackButton);
        saveButton = (Button)findViewById(R.id.deleteUserSaveButton);
    }

    @Override
    public void onBackPressed(){
        // The back key is ignored while a delete request is in flight.
        if (deleting == false)
            finish();
    }

    public void backButtonPress(View sender){
        if (deleting == false)
            finish();
    }

    public void saveButtonPress(View sender){
        // Only emptiness is checked locally. Whether the password is correct is decided by the
        // server, which answers INCORR_PASSWORD if it is not.
        if (passwordEdit.getText().toString().equals(""))
            Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_LONG).show();
        else {
            deleting = true;
            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            passwordEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("处理中...");
            ServiceAdapter serviceAdapter = new ServiceAdapter("delete_user/delete",true,new ServiceAdapter.Listener(){
                @Override
                public void onComplete(final String result,final JSONObject returnObj) {
                    // Only a transport "SUCCESS" together with a "return_data" of "SUCCESS" leads
                    // to the confirm dialog. Any other value or an exception shows a toast and
                    // leaves the user here.
                    if (result.equals("SUCCESS")){
                        try {
                            String returnData = returnObj.getString("return_data");
                            if (returnData.equals("SUCCESS")) {
                                // setCancelable(false) means the dialog can only be closed with
                                // its button, so the unbinding, the logout broadcast and the
                                // return to MainActivity always run together.
                                new AlertDialog.Builder(DeleteUserActivity.this).setTitle("删除成功").setMessage("您的账号与店铺已删除").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // release push binding
                                        if (AppGlobal.getInstance().getPushService() != null)
                                            AppGlobal.getInstance().getPushService().unbindAccount(null);
                                        // send logout event
                                        LocalBroadcastManager.getInstance(DeleteUserActivity.this).sendBroadcast(new Intent("LogoutEvent"));
                                        Intent intent = new Intent(DeleteUserActivity.this, MainActivity.class);
                                        // If MainActivity is already in the task, CLEAR_TOP
                                        // removes the activities stacked above it, this one
                                        // included.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }).show();
                            }
                            else if (returnData.equals("INCORR_PASSWORD"))
                                Toast.makeText(getApplicationContext(), "密码不正确", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                        }
                        catch (Exception exp) {
                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                    // Runs on every outcome, including success while the dialog is showing, so the
                    // controls come back and deleting is reset to false.
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    passwordEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("确认删除");
                    deleting = false;
                }
            });
            serviceAdapter.execute(new Pair<String, String>("password",passwordEdit.getText().toString()));
        }
    }
}
