/*
 * Shows the logged-in user's profile from the AppGlobal singleton. From it the user can change the
 * timezone, open screens to edit email, phone or password, delete the account, or log out.
 * onCreate calls loadData, which fetches the timezone list from "user/load" with the current shop
 * id. Only then does it reveal and fill the content, because refreshUI looks up the timezone
 * display name in that list. A timezone pick updates the local user at once and posts to
 * "user/update_timezone", restoring the previous value if the call fails. Returning from a child
 * screen with RESULT_OK redraws from the global user.
 */
package com.cyvefen.android.activity.user;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.MainActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.TimeZoneItem;
import com.cyvefen.android.data.UserItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends BasicActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private LinearLayout contentView;
    private ImageButton backButton;
    private ProgressBar loadingProgressBar;

    private TextView usernameText;
    private TextView timezoneText;
    private TextView emailText;
    private TextView emailVerifiedText;
    private TextView mobileText;
    private TextView mobileVerifiedText;

    /**
     * Filled by loadData and null until that call succeeds. The timezone menu and
     * getTimezoneDisplayName both iterate it.
     */
    private ArrayList<TimeZoneItem> timezones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // Wraps the content container. It is hidden once loading succeeds and shows "加载失败" when
        // loading fails.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.userContentContainer), getLayoutInflater());
        contentView = (LinearLayout) findViewById(R.id.userContentView);
        backButton = (ImageButton) findViewById(R.id.userBackButton);
        loadingProgressBar = (ProgressBar) findViewById(R.id.userProgressBar);
        usernameText = (TextView) findViewById(R.id.userUsernameText);
        timezoneText = (TextView) findViewById(R.id.userTimezoneText);
        emailText = (TextView) findViewById(R.id.userEmailText);
        emailVerifiedText = (TextView) findViewById(R.id.userEmailVerifiedText);
        mobileText = (TextView) findViewById(R.id.userMobileText);
        mobileVerifiedText = (TextView) findViewById(R.id.userMobileVerifiedText);

        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds one entry per timezone display name plus a trailing "取消" entry. All entries use the
        // view's id, so the selection handler distinguishes them only by title.
        menu.setHeaderTitle("选择时区");
        for (TimeZoneItem i : timezones) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, i.getDisplayName());
        }
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle() != "取消") {
            // Captured before the local change so the failure callback can restore it.
            final String previousTimezone = AppGlobal.getInstance().getUser().getTimezone();
            for (final TimeZoneItem i : timezones) {
                if (item.getTitle().equals(i.getDisplayName())) {
                    timezoneText.setText(item.getTitle());
                    // The local user is changed before the server replies. On failure the
                    // callback puts the previous timezone back.
                    AppGlobal.getInstance().getUser().setTimezone(i.getTimeZone());

                    // The progress bar replaces the back button while the update request runs.
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);

                    ServiceAdapter.Listener callback = new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String status, JSONObject json) {
                            loadingProgressBar.setVisibility(View.GONE);
                            backButton.setVisibility(View.VISIBLE);
                            // Only failure is handled here. On success the timezone already set
                            // locally simply stays.
                            if (!status.equals("SUCCESS")) {
                                AppGlobal.getInstance().getUser().setTimezone(previousTimezone);
                                refreshUI(AppGlobal.getInstance().getUser());
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    ServiceAdapter adapter = new ServiceAdapter("user/update_timezone", true, callback);
                    adapter.execute(new Pair("timezone", i.getTimeZone()));

                    // Redraws at once with the new timezone, before the server replies. The
                    // callback redraws again only on failure.
                    refreshUI(AppGlobal.getInstance().getUser());
                }
            }
            // Returns true whenever the cancel check passes, whether or not a timezone title
            // matched.
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three child screens share request code 0, so only the result code is checked. The
        // redraw reads the global user, so any change stored there is shown.
        if (resultCode == Activity.RESULT_OK) {
            refreshUI(AppGlobal.getInstance().getUser());
        }
    }

    private void loadData() {
        // Content stays hidden until the timezones arrive. On failure it stays hidden and the
        // helper shows the failure text instead.
        contentView.setVisibility(View.GONE);
        ServiceAdapter.Listener callback = new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject json) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = json.getJSONObject("return_data");

                        // Replaced wholesale on each successful load.
                        timezones = new ArrayList<>();
                        JSONArray arrTimezones = returnData.getJSONArray("timezones");
                        for (int i = 0; i < arrTimezones.length(); i++) {
                            JSONObject o = arrTimezones.getJSONObject(i);
                            TimeZoneItem timezoneItem = new TimeZoneItem(o);
                            timezones.add(timezoneItem);
                        }

                        contentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                        refreshUI(AppGlobal.getInstance().getUser());
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        };
        ServiceAdapter adapter = new ServiceAdapter("user/load", true, callback);
        adapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void refreshUI(UserItem user) {
        usernameText.setText(user.getUserName());
        timezoneText.setText(getTimezoneDisplayName(user.getTimezone()));
        emailText.setText(user.getEmail());
        // Any value other than "0" counts as verified; for example, "1" shows a green "已验证".
        if (!user.getEmailVerified().equals("0")) {
            emailVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppGreenText));
            emailVerifiedText.setText("已验证");
        } else {
            emailVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppRedText));
            emailVerifiedText.setText("未验证");
        }
        // An empty mobile number means none is set. A non-empty number is always shown as
        // verified, prefixed by the country number, e.g. "86" and "12345" show "86 12345".
        if (!user.getMobileNumber().equals("")) {
            mobileText.setText(user.getCountryNumber() + " " + user.getMobileNumber());
            mobileVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppGreenText));
            mobileVerifiedText.setText("已验证");
        } else {
            mobileText.setText("未设置");
            mobileVerifiedText.setTextColor(ContextCompat.getColor(this, R.color.colorAppLightText));
            mobileVerifiedText.setText("点击设置");
        }
    }

    /**
     * Linear search by timezone code. It returns an empty string when the code is not in the list,
     * which leaves the timezone field blank.
     */
    public String getTimezoneDisplayName(String tz) {
        for (TimeZoneItem i : timezones) {
            if (i.getTimeZone().equals(tz)) {
                return i.getDisplayName();
            }
        }
        return "";
    }

    public void timezonePress(View v) {
        // Registers the view only long enough to open its menu on a tap, then unregisters it so a
        // long press does not reopen it.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void emailButtonPress(View v) {
        Intent intent = new Intent(this, EditUserEmailActivity.class);
        startActivityForResult(intent, 0);
    }

    public void mobileButtonPress(View v) {
        Intent intent = new Intent(this, EditUserPhoneActivity.class);
        startActivityForResult(intent, 0);
    }

    public void changePasswordButtonPress(View v) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivityForResult(intent, 0);
    }

    public void exitButtonPress(View v) {
        // After confirmation, unbinds the push account if a push service exists and broadcasts
        // "LogoutEvent" locally. It then starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
        // closes the activities above an existing MainActivity in the task.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您确定要退出吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (AppGlobal.getInstance().getPushService() != null) {
                            AppGlobal.getInstance().getPushService().unbindAccount(null);
                        }
                        LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(new Intent("LogoutEvent"));
                        Intent intent = new Intent(UserActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void deleteUserButtonPress(View v) {
        Intent intent = new Intent(this, DeleteUserActivity.class);
        // Started without a result, so returning from it does not trigger a redraw here.
        startActivity(intent);
    }
}
