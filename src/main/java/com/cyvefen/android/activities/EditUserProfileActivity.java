/*
 * Shows the signed-in user's profile from the shared AppGlobal user record and lets the user
 * change the timezone, open the email, mobile and password editors, or log out. onCreate binds the
 * views and fills them through initDataAndUIWithUserItem. The timezone button opens a context menu
 * built from AppGlobal's timezone list, and a pick stores the zone id in timezoneValue. Save sends
 * that id through ServiceAdapter.updateUserInfo, and the reply arrives as a Message on mhandler,
 * which either finishes the screen or restores the controls. The email and mobile editors are
 * started for a result; on RESULT_OK this screen re-reads the shared user record they have
 * updated.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.user.ChangePasswordActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.TimeZoneItem;
import com.cyvefen.android.data.UserItem;

import java.util.ArrayList;
import java.util.List;

public class EditUserProfileActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * only need to be distinct from each other.
     */
    private static final int    EMAIL_ACTIVITY = 90;
    private static final int    MOBILE_ACTIVITY = 91;

    private TextView                usernameText;
    private Button                  timezoneButton;
    /**
     * Zone id sent on save. The button shows only the display name, so this field, not the button
     * text, is what gets saved. It is set from the user record on load and replaced by a
     * context-menu pick.
     */
    private String                  timezoneValue;
    private TextView                emailText;
    private TextView                emailVerifiedText;
    private TextView                mobileText;
    private TextView                mobileVerifiedText;

    private Button                  saveButton;
    private Button                  changePasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile);

        usernameText = (TextView)findViewById(R.id.editUserProfileUsernameText);
        timezoneButton = (Button)findViewById(R.id.editUserProfileTimezoneButton);
        emailText = (TextView)findViewById(R.id.editUserProfileEmailText);
        emailVerifiedText = (TextView)findViewById(R.id.editUserProfileEmailVerifiedText);
        mobileText = (TextView)findViewById(R.id.editUserProfileMobileText);
        mobileVerifiedText = (TextView)findViewById(R.id.editUserProfileMobileVerifiedText);
        saveButton = (Button)findViewById(R.id.editUserProfileSaveButton);
        changePasswordButton = (Button)findViewById(R.id.editUserProfileChangePasswordButton);

        // The views must be bound above before this call, because it writes into all of them.
        initDataAndUIWithUserItem(AppGlobal.getInstance().getUserInfo());
        // Registering the button lets openContextMenu in editUserProfileTimezoneButtonPress show
        // the menu built in onCreateContextMenu.
        registerForContextMenu(timezoneButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("选择时区");
        // Every item, including the trailing cancel entry, gets the button's view id as its item
        // id, so onContextItemSelected can tell the items apart only by title.
        ArrayList<TimeZoneItem> list = AppGlobal.getInstance().getTimezoneList();
        for (TimeZoneItem item: list) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, item.getDisplayName());
        }
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = true;

        if (!(item.getTitle() == "取消")) {
            ArrayList<TimeZoneItem> list = AppGlobal.getInstance().getTimezoneList();
            // Matches the chosen title against each display name. With no match nothing changes;
            // if two zones share a display name, the later one's id wins.
            for (TimeZoneItem tItem: list) {
                if (item.getTitle().equals(tItem.getDisplayName())) {
                    timezoneButton.setText(item.getTitle());
                    timezoneValue = tItem.getTimeZone();
                }
            }
        } else {
            retValue = false;
        }

        return retValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both editors write their change into the shared user record before returning RESULT_OK,
        // so re-reading it here refreshes the labels. A cancelled editor or any other request code
        // leaves the screen as it is.
        switch (requestCode) {
            case EMAIL_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    initDataAndUIWithUserItem(AppGlobal.getInstance().getUserInfo());
                }
                break;
            case MOBILE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    initDataAndUIWithUserItem(AppGlobal.getInstance().getUserInfo());
                }
                break;
        }
    }

    /**
     * This also resets timezoneValue from the record, so coming back from the email or mobile
     * editor with RESULT_OK discards an unsaved timezone pick.
     */
    private void initDataAndUIWithUserItem(UserItem userItem) {
        usernameText.setText(userItem.getUserName());
        timezoneValue = userItem.getTimezone();
        timezoneButton.setText(AppGlobal.getInstance().getTimezoneDisplayName(timezoneValue));
        emailText.setText(userItem.getEmail());
        // Only the exact string "0" counts as unverified; any other value, such as "1", shows the
        // green verified label.
        if (userItem.getEmailVerified().equals("0")) {
            emailVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.text_red));
            emailVerifiedText.setText("未验证");
        } else {
            emailVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.text_green));
            emailVerifiedText.setText("已验证");
        }

        // An empty number shows the not-set prompt. Any other number is shown as verified, because
        // no separate mobile verification flag is read.
        if (userItem.getMobileNumber().equals("")) {
            mobileText.setText("未设置");
            mobileVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
            mobileVerifiedText.setText("点击设置");
        } else {
            mobileText.setText(userItem.getMobileNumber());
            mobileVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.text_green));
            mobileVerifiedText.setText("已验证");
        }
    }

    /**
     * Blocks the timezone, save and change-password controls while an update request is in flight;
     * mhandler re-enables them on either reply. The email and mobile rows are not covered.
     */
    private void enableUIs(boolean enable) {
        timezoneButton.setEnabled(enable);
        saveButton.setEnabled(enable);
        changePasswordButton.setEnabled(enable);
    }

    public void editUserProfileBackButtonPress(View ViewItem) {
        finish();
    }

    public void editUserProfileTimezoneButtonPress(View ViewItem) {
        openContextMenu(ViewItem);
    }

    public void editUserProfileEmailButtonPress(View ViewItem) {
        // Started for a result so that onActivityResult can refresh the email labels when this
        // editor reports RESULT_OK.
        Intent  editEmailIntent = new Intent(EditUserProfileActivity.this, EditUserProfileEmailActivity.class);
        startActivityForResult(editEmailIntent, EMAIL_ACTIVITY);
    }

    public void editUserProfileMobileButtonPress(View ViewItem) {
        Intent  editMobileIntent = new Intent(EditUserProfileActivity.this, EditUserProfileMobileActivity.class);
        startActivityForResult(editMobileIntent, MOBILE_ACTIVITY);
    }

    public void editUserProfileChangePasswordButtonPress(View ViewItem) {
        // Started without a request code, so returning from the password screen does not refresh
        // this one.
        Intent  changePasswordIntent = new Intent(EditUserProfileActivity.this, ChangePasswordActivity.class);
        startActivity(changePasswordIntent);
    }

    public void editUserProfileExitButtonPress(View ViewItem) {
        new AlertDialog.Builder(this).setTitle("删除")
                .setMessage("您确定要登出吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> tags = new ArrayList<String>();
                        tags.add(AppGlobal.getInstance().getUserInfo().getUserId());

                        // The push service may be absent, so it is unbound only when one exists.
                        if (AppGlobal.getInstance().getPushService() != null) {
                            AppGlobal.getInstance().getPushService().unbindAccount(null);
                        }

                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EditUserProfileActivity.this);
                        // The local broadcast reaches only receivers inside this app that are
                        // registered for the "LogoutEvent" action.
                        Intent broadcast_intent = new Intent("LogoutEvent");
                        broadcastManager.sendBroadcast(broadcast_intent);

                        Intent intent = new Intent(EditUserProfileActivity.this, RootActivity.class);
                        // With FLAG_ACTIVITY_CLEAR_TOP, if RootActivity is already in the task,
                        // every activity above it, including this one, is finished.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void editUserProfileSaveButtonPress(View ViewItem) {
        // The controls stay disabled until mhandler gets either the service-error reply or the
        // update reply for this call.
        enableUIs(false);
        saveButton.setText("保存中 ...");
        ServiceAdapter.updateUserInfo(timezoneValue, mhandler);
    }

    /**
     * Created with the activity, so its no-argument constructor binds it to the main thread's
     * looper, and replies are handled there. In the bundle, "func" names the call that replied and
     * "retData" holds its result code.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // A missing statusError gives the generic network toast; otherwise AppGlobal shows
                // the message for that status.
                if (statusError == null) {
                    Toast.makeText(EditUserProfileActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EditUserProfileActivity.this, statusError);
                }
                enableUIs(true);
                saveButton.setText("保存");
            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_UPDATE_USER_INFO)) {
                String returnData = bundle.getString("retData");
                // Only on SUCCESS is the new zone id copied into the shared user record, so later
                // loads of this screen show it. Every other result keeps the old value there and
                // re-enables the form.
                if (returnData.equals("SUCCESS")) {
                    AppGlobal.getInstance().getUserInfo().setTimezone(timezoneValue);
                    finish();
                } else if (returnData.equals("EMAIL_EXISTS")) {
                    Toast.makeText(getApplicationContext(), "更新失败，电子邮件已经存在。", Toast.LENGTH_LONG).show();                } else {
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
                enableUIs(true);
                saveButton.setText("保存");
            }
        }
    };
}
