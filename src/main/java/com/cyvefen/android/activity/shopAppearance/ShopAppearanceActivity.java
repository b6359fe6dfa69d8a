/*
 * Shows and edits a shop's site appearance: theme, announcement, language, and links to the
 * desktop and mobile slider screens. For a shop with a valid site or enterprise subscription or
 * trial, onCreate first loads the theme list from the server, and refreshUI then fills the rows
 * from the global shop object; other shops get greyed-out rows with fixed defaults and no request
 * is made. Theme and language are picked from a context menu whose contents depend on the
 * showingMenu field, which the button handler sets just before opening it. A pick is written to
 * the global shop at once, sent to the server, and rolled back with a toast if the request fails.
 */
package com.cyvefen.android.activity.shopAppearance;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SiteThemeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopAppearanceActivity extends BasicActivity {
    /**
     * Request code for the announcement editor; onActivityResult doesn't compare it and redraws on
     * any RESULT_OK.
     */
    private final static int ACTIVITY_EDIT_ANNOUNCEMENT = 566;

    /**
     * Values for showingMenu; their only job is to tell the two context-menu callbacks which menu
     * is open.
     */
    private final static int MENU_THEME = 839;
    private final static int MENU_LANGUAGE = 330;

    /**
     * Set by themeButtonPress or languageButtonPress before openContextMenu, and read by
     * onCreateContextMenu and onContextItemSelected.
     */
    private int showingMenu = 0;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout contentView;
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private TextView themeLabelText;
    private TextView themeText;
    private TextView announcementLabelText;
    private TextView announcementText;
    private TextView languageLabelText;
    private TextView languageText;
    private TextView languageHintText;
    private TextView desktopSliderLabelText;
    private TextView mobileSliderLabelText;

    /**
     * Filled by loadData from the "site_themes" array and null until a load succeeds; iterated by
     * refreshUI's subscribed branch and by the theme menu.
     */
    private ArrayList<SiteThemeItem> siteThemes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_appearance);

        // The helper is used to hide the loading indicator once content is shown, and to show the
        // load-failure message.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.shopAppearanceContentContainer), getLayoutInflater());
        contentView = (LinearLayout)findViewById(R.id.shopAppearanceContentView);
        loadingProgressBar = (ProgressBar)findViewById(R.id.shopAppearanceProgressBar);
        backButton = (ImageButton)findViewById(R.id.shopAppearanceBackButton);
        themeLabelText = (TextView)findViewById(R.id.shopAppearanceThemeLabelText);
        themeText = (TextView)findViewById(R.id.shopAppearanceThemeText);
        announcementLabelText = (TextView)findViewById(R.id.shopAppearanceAnnouncementLabelText);
        announcementText = (TextView)findViewById(R.id.shopAppearanceAnnouncementText);
        languageLabelText = (TextView)findViewById(R.id.shopAppearanceLanguageLabelText);
        languageText = (TextView)findViewById(R.id.shopAppearanceLanguageText);
        languageHintText = (TextView)findViewById(R.id.shopAppearanceLanguageHintText);
        desktopSliderLabelText = (TextView)findViewById(R.id.shopAppearanceDesktopSliderLabelText);
        mobileSliderLabelText = (TextView)findViewById(R.id.shopAppearanceMobileSliderLabelText);

        // Subscribed shops fetch the theme list first, because refreshUI needs siteThemes to name
        // the current theme; other shops skip the request and render the greyed-out defaults at
        // once.
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() || AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            loadData();
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingIndicatorHelper.hideLoadingIndicator();
            refreshUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The announcement editor is the only activity started for a result here; on RESULT_OK the
        // rows are redrawn from the global shop object.
        if (resultCode == RESULT_OK) {
            refreshUI();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every item shares group 0, the view id and order 0, so onContextItemSelected can tell
        // them apart only by title.
        switch (showingMenu) {
            case MENU_LANGUAGE:
                menu.setHeaderTitle("选择语言");
                menu.add(0, v.getId(), 0, "简体中文");
                menu.add(0, v.getId(), 0, "繁体中文");
                menu.add(0, v.getId(), 0, "英语");
                menu.add(0, v.getId(), 0, "德语");
                menu.add(0, v.getId(), 0, "意大利语");
                menu.add(0, v.getId(), 0, "西班牙语");
                menu.add(0, v.getId(), 0, "日语");
                menu.add(0, v.getId(), 0, "法语");
                break;
            case MENU_THEME:
                menu.setHeaderTitle("选择模板");
                for (SiteThemeItem item : siteThemes) {
                    menu.add(0, v.getId(), 0, item.getThemeName());
                }
                // This trailing item lets the theme menu be dismissed; onContextItemSelected
                // returns false for its title before looking at showingMenu.
                menu.add(0, v.getId(), 0, "取消");
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Checked before the switch, so the cancel title never matches a theme or a language.
        if (item.getTitle().equals("取消")) {
            return false;
        }

        switch (showingMenu) {
            case MENU_LANGUAGE:
                // Any title not matched below, the first item included, keeps "ZH_CN"; for
                // example, the "英语" title sets "EN".
                String language = "ZH_CN";
                if (item.getTitle().equals("英语")) {
                    language = "EN";
                } else if (item.getTitle().equals("繁体中文")) {
                    language = "ZH_TW";
                } else if (item.getTitle().equals("德语")) {
                    language = "DE";
                } else if (item.getTitle().equals("意大利语")) {
                    language = "IT";
                } else if (item.getTitle().equals("法语")) {
                    language = "FR";
                } else if (item.getTitle().equals("西班牙语")) {
                    language = "ES";
                } else if (item.getTitle().equals("日语")) {
                    language = "JA";
                }

                // The shop language is changed locally and the UI is redrawn right away, without
                // waiting for the response. The listener restores the progress bar and the back
                // button, whatever the status, and on failure the previous language.
                final String previousLanguage = AppGlobal.getInstance().getShop().getShopLanguage();
                AppGlobal.getInstance().getShop().setShopLanguage(language);
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                ServiceAdapter serviceAdapter = new ServiceAdapter("shop_appearance/update_shop_language", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject returnData) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        if (!status.equals("SUCCESS")) {
                            AppGlobal.getInstance().getShop().setShopLanguage(previousLanguage);
                            refreshUI();
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The language is read back from the global shop, so the request sends the value
                // set just above.
                serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("language", AppGlobal.getInstance().getShop().getShopLanguage()));
                refreshUI();
                break;
            case MENU_THEME:
                // Themes are matched by display name, so of two themes with the same name the
                // first in the list wins; the inner break ends the search and the outer one leaves
                // the switch.
                for (SiteThemeItem itemInList : siteThemes) {
                    if (item.getTitle().equals(itemInList.getThemeName())) {
                        // The previous id is captured before the change is applied, so the failure
                        // listener can restore it.
                        final String previousThemeId = AppGlobal.getInstance().getShop().getSiteThemeId();
                        AppGlobal.getInstance().getShop().setSiteThemeId(itemInList.getSiteThemeId());
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.GONE);
                        ServiceAdapter serviceAdapter2 = new ServiceAdapter("shop_appearance/update_site_theme_id", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject returnData) {
                                loadingProgressBar.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                if (!status.equals("SUCCESS")) {
                                    AppGlobal.getInstance().getShop().setSiteThemeId(previousThemeId);
                                    refreshUI();
                                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        serviceAdapter2.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, String>("site_theme_id", itemInList.getSiteThemeId()));
                        refreshUI();
                        break;
                    }
                }
                break;
        }
        // Every theme or language selection reaches here and is reported as handled, including a
        // theme title that matched nothing.
        return true;
    }

    /**
     * Hides the content until the theme list arrives; on success it rebuilds siteThemes, shows the
     * content and redraws it, and a non-SUCCESS status or a JSON error falls through to the
     * failure message instead.
     */
    private void loadData() {
        contentView.setVisibility(View.GONE);
        ServiceAdapter serviceAdapter = new ServiceAdapter("shop_appearance/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject responseData = returnData.getJSONObject("return_data");
                        // A fresh list replaces the old one, so a repeated load never duplicates
                        // entries.
                        siteThemes = new ArrayList<SiteThemeItem>();
                        JSONArray themesJson = responseData.getJSONArray("site_themes");
                        for (int i = 0; i < themesJson.length(); i++) {
                            JSONObject themeJson = themesJson.getJSONObject(i);
                            SiteThemeItem item = new SiteThemeItem(themeJson);
                            siteThemes.add(item);
                        }

                        contentView.setVisibility(View.VISIBLE);
                        loadingIndicatorHelper.hideLoadingIndicator();
                        refreshUI();
                        // This return keeps a successful load from reaching the failure message
                        // below.
                        return;
                    } catch (Exception ex) { }
                }

                // To this point, either the response has error or the status is not "SUCCESS"
                loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
            }
        });
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void refreshUI() {
        // Same subscription test as onCreate, so the branch taken here matches whether loadData
        // was run.
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() || AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            // This placeholder stays when the shop's theme id matches no loaded theme; if several
            // match, the last one wins because the loop doesn't stop early.
            themeText.setText("未知");
            for (SiteThemeItem item : siteThemes) {
                if (AppGlobal.getInstance().getShop().getSiteThemeId().equals(item.getSiteThemeId())) {
                    themeText.setText(item.getThemeName());
                }
            }

            announcementText.setText(AppGlobal.getInstance().getShop().getSiteAnnouncement());

            // Same fallback for a code outside the eight known ones; this mapping is the reverse
            // of the one in onContextItemSelected.
            languageText.setText("未知");
            if (AppGlobal.getInstance().getShop().getShopLanguage().equals("ZH_CN")) {
                languageText.setText("简体中文");
            } else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("EN")) {
                languageText.setText("英语");
            } else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("FR")) {
                languageText.setText("法语");
            } else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("DE")) {
                languageText.setText("德语");
            } else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("IT")) {
                languageText.setText("意大利语");
            } else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("ZH_TW")) {
                languageText.setText("繁体中文");
            } else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("JA")) {
                languageText.setText("日语");
            } else if (AppGlobal.getInstance().getShop().getShopLanguage().equals("ES")) {
                languageText.setText("西班牙语");
            }
        } else {
            // Unsubscribed shops get every label and value in the disabled colour and fixed
            // default texts, whatever the global shop holds.
            themeLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            themeText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            announcementLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            announcementText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            languageLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            languageText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            languageHintText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            desktopSliderLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            mobileSliderLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));

            themeText.setText("默认");
            languageText.setText("简体中文");
            announcementText.setText("");
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * showingMenu must be set before openContextMenu, because onCreateContextMenu reads it; the
     * view is registered only around the open call.
     */
    public void themeButtonPress(View v) {
        if (checkSiteSubscription()) {
            showingMenu = MENU_THEME;
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    /**
     * Started for a result, so that the row can be redrawn when the editor returns RESULT_OK.
     */
    public void announcementButtonPress(View v) {
        if (checkSiteSubscription()) {
            Intent intent = new Intent(this, EditShopAnnouncementActivity.class);
            startActivityForResult(intent, ACTIVITY_EDIT_ANNOUNCEMENT);
        }
    }

    public void languageButtonPress(View v) {
        if (checkSiteSubscription()) {
            showingMenu = MENU_LANGUAGE;
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    /**
     * The slider screens are started without a result, so coming back from them doesn't trigger
     * refreshUI.
     */
    public void desktopSlidersPress(View v) {
        if (checkSiteSubscription()) {
            Intent intent = new Intent(this, ShopSliderDesktopActivity.class);
            startActivity(intent);
        }
    }

    public void mobileSlidersPress(View v) {
        if (checkSiteSubscription()) {
            Intent intent = new Intent(this, ShopSliderMobileActivity.class);
            startActivity(intent);
        }
    }
}
