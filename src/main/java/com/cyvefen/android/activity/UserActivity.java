/*
 * Shows the logged-in user's profile from AppGlobal and lets the user change the timezone, open
 * the email, phone and password editors, or log out. refreshUI fills every field from the shared
 * user object. It runs on create, after a timezone change or its failure, and after any child
 * editor returns OK. The timezone picker is a context menu built from AppGlobal's timezone list. A
 * pick updates the local user at once and sends it to the service, and the old value comes back if
 * the request fails. Logging out unbinds push, broadcasts a logout event and returns to
 * MainActivity.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.TimeZoneItem;
import com.cyvefen.android.data.UserItem;

import org.json.JSONObject;

public class UserActivity extends BasicActivity {

    private TextView usernameText;
    private TextView timezoneText;
    private TextView emailText;
    private TextView emailVerifiedText;
    private TextView mobileText;
    private TextView mobileVerifiedText;
    /**
     * Shown while a timezone update is in flight; the back button is hidden for the same span.
     */
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        backButton = (ImageButton) findViewById(R.id.userBackButton);
        loadingProgressBar = (ProgressBar) findViewById(R.id.userProgressBar);
        usernameText = (TextView) findViewById(R.id.userUsernameText);
        timezoneText = (TextView) findViewById(R.id.userTimezoneText);
        emailText = (TextView) findViewById(R.id.userEmailText);
        emailVerifiedText = (TextView) findViewById(R.id.userEmailVerifiedText);
        mobileText = (TextView) findViewById(R.id.userMobileText);
        mobileVerifiedText = (TextView) findViewById(R.id.userMobileVerifiedText);

        refreshUI(AppGlobal.getInstance().getUser());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("选择时区");

        // One entry per known timezone, titled by its display name; the title is how
        // onContextItemSelected finds the chosen timezone again.
        for(TimeZoneItem item: AppGlobal.getInstance().getTimezones()) {
            menu.add(Menu.NONE, v.getId(), 0, item.getDisplayName());
        }
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        CharSequence title = "取消";
        if(item.getTitle() != title) {
            // Captured before the change so the listener can restore it; final because the
            // anonymous listener reads it.
            final String previousTimezone = AppGlobal.getInstance().getUser().getTimezone();
            for(TimeZoneItem timezone: AppGlobal.getInstance().getTimezones()) {
                // Matches the menu title against each display name, then sends that entry's
                // timezone value, not the display text.
                if(item.getTitle().equals(timezone.getDisplayName())) {
                    timezoneText.setText(item.getTitle());
                    // The local user changes before the request is sent. The listener restores
                    // the controls, and on failure the previous timezone.
                    AppGlobal.getInstance().getUser().setTimezone(timezone.getTimeZone());
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                    ServiceAdapter adapter = new ServiceAdapter("user/update_timezone", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String status, JSONObject returnObject)
                        {
                            loadingProgressBar.setVisibility(View.GONE);
                            backButton.setVisibility(View.VISIBLE);
                            if (!status.equals("SUCCESS")) {
                                // On failure the old timezone is put back, and refreshUI redraws
                                // the label from it.
                                AppGlobal.getInstance().getUser().setTimezone(previousTimezone);
                                refreshUI(AppGlobal.getInstance().getUser());
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    adapter.execute(new Pair<String, String>("timezone", timezone.getTimeZone()));
                    // Runs right after the request is queued, so the label already shows the new
                    // timezone while the request is pending.
                    refreshUI(AppGlobal.getInstance().getUser());
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The child editors all use request code 0 and are not told apart; any OK result just
        // redraws from the shared user object, so edits made to it by those screens show up.
        if (resultCode == Activity.RESULT_OK) {
            refreshUI(AppGlobal.getInstance().getUser());
        }
    }

    private void refreshUI(UserItem user)
    {
        usernameText.setText(user.getUserName());
        // The stored timezone value is turned into its display name through AppGlobal for the
        // label.
        timezoneText.setText(AppGlobal.getInstance().getTimezoneDisplayName(user.getTimezone()));
        emailText.setText(user.getEmail());
        // The email verified flag is a string: "0" means unverified, and any other value, e.g.
        // "1", shows verified in green.
        if(!user.getEmailVerified().equals("0")) {
            emailVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppGreenText));
            emailVerifiedText.setText("已验证");
        }
        else {
            emailVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppRedText));
            emailVerifiedText.setText("未验证");
        }

        // Mobile has no separate flag: a non-empty number shows as verified, and an empty string
        // shows the not-set text with a prompt to set it.
        if(!user.getMobileNumber().equals("")) {
            mobileText.setText(user.getMobileNumber());
            mobileVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppGreenText));
            mobileVerifiedText.setText("已验证");
        }
        else {
            mobileText.setText("未设置");
            mobileVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppLightText));
            mobileVerifiedText.setText("点击设置");
        }
    }

    public void timezonePress(View view)
    {
        // Registered for just this tap, so a click opens the picker and no long-press menu stays
        // attached.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void backButtonPress(View view)
    {
        finish();
    }

    public void emailButtonPress(View view)
    {
        Intent i = new Intent(this, EditUserEmailActivity.class);
        startActivityForResult(i, 0);
    }

    public void mobileButtonPress(View view)
    {
        Intent i = new Intent(this, EditUserPhoneActivity.class);
        startActivityForResult(i, 0);
    }

    public void changePasswordButtonPress(View view)
    {
        Intent i = new Intent(this, ChangePasswordActivity.class);
        startActivityForResult(i, 0);
    }

    public void exitButtonPress(View view)
    {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setMessage("您确定要登出吗?");
        // Only the confirm button logs out; cancel just closes the dialog.
        confirmDialog.setPositiveButton("确定", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The push service may be absent, so it is unbound only when present.
                if(AppGlobal.getInstance().getPushService() != null) {
                    AppGlobal.getInstance().getPushService().unbindAccount(null);
                }
                // Sent through LocalBroadcastManager, so only receivers in this app registered for
                // "LogoutEvent" get it.
                LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(new Intent("LogoutEvent"));
                Intent intent = new Intent(UserActivity.this, MainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, when MainActivity is already in the task, the
                // activities above it, this screen among them, are finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        confirmDialog.setNegativeButton("取消", null);
        confirmDialog.show();
    }

}
