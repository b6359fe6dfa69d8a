/*
 * Shows the signed-in user's referral code, the referrer they have set, and, for users whose
 * reseller id is not positive, which subscribed shop receives their referral benefit. onCreate
 * hides the content behind a loading indicator and calls loadData, which fills subscribedShops and
 * resellerItem from the server and then calls refreshUI. refreshUI reads the global user object on
 * every call, so changes written there by the shop menu or by SetReferralUsernameActivity appear
 * once it runs again. Tap handlers set showingMenu before opening a context menu, and
 * onCreateContextMenu and onContextItemSelected both branch on that value.
 */
package com.cyvefen.android.activity.referral;

import android.content.Intent;
import android.net.Uri;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ResellerItem;
import com.cyvefen.android.data.ShopItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferralResellerActivity extends AppCompatActivity
{
    /**
     * Arbitrary tags stored in showingMenu to tell the two context menus apart; only equality
     * against them matters.
     */
    private static final int MENU_BENEFIT_SHOP = 769;
    private static final int MENU_COPY_CODE = 978;

    /**
     * Starts at 0, which matches neither tag, so a context menu opened before any tap handler runs
     * gets no entries.
     */
    private int showingMenu;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ScrollView contentScrollView;
    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private TextView myReferralCodeText;
    private TextView referralUsernameText;
    private TextView referralUsernameLabel;
    private TextView benefitShopText;
    private TextView benefitShopLabel;
    private View benefitShopSeparator;
    private LinearLayout benefitShopSection;

    /**
     * Stays null until loadData succeeds; refreshUI dereferences it, so it must only run after a
     * successful load.
     */
    private ResellerItem resellerItem = null;
    /**
     * Filled once by loadData; the shop menu, the benefit-shop text and the empty-list message all
     * read this list.
     */
    private ArrayList<ShopItem> subscribedShops = new ArrayList<ShopItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        showingMenu = 0;

        setContentView(R.layout.activity_referral_reseller);

        backButton = findViewById(R.id.referralResellerBackButton);

        loadingProgressBar = findViewById(R.id.referralResellerProgressBar);

        contentScrollView = findViewById(R.id.referralResellerContentScrollView);
        myReferralCodeText = findViewById(R.id.referralResellerMyCodeText);
        referralUsernameText = findViewById(R.id.referralResellerReferralUsernameText);
        referralUsernameLabel = findViewById(R.id.referralResellerReferralUsernameLabel);
        benefitShopText = findViewById(R.id.referralResellerBenefitShopText);
        benefitShopLabel = findViewById(R.id.referralResellerBenefitShopLabel);

        benefitShopSeparator = findViewById(R.id.referralResellerBenefitShopSeparator);
        benefitShopSection = findViewById(R.id.referralResellerBenefitShopSection);

        RelativeLayout rootView = findViewById(R.id.referralResellerContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(rootView, getLayoutInflater());

        // The scroll view stays hidden until loadData succeeds, so the user never sees fields
        // before their values exist.
        loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

        contentScrollView.setVisibility(View.GONE);

        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (showingMenu == MENU_COPY_CODE)
        {
            // Every entry shares the view's id, so onContextItemSelected tells entries apart by
            // title, not by id.
            menu.add(Menu.NONE, v.getId(), 0, "复制推荐码");
            menu.add(Menu.NONE, v.getId(), 0, "取消");
        }
        else if (showingMenu == MENU_BENEFIT_SHOP)
        {
            // One entry per subscribed shop, titled with the shop name that onContextItemSelected
            // later matches against.
            for (ShopItem shop : subscribedShops)
            {
                menu.add(Menu.NONE, v.getId(), 0, shop.getShopName());
            }

            menu.add(Menu.NONE, v.getId(), 0, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        super.onContextItemSelected(item);

        // The cancel entry (取消) only dismisses the menu; returning false leaves the event
        // unhandled.
        boolean cancelSelected = item.getTitle().equals("取消");

        if (!cancelSelected)
        {
            if (showingMenu == MENU_COPY_CODE)
            {
                // The referral code is the user's own user name, the same value refreshUI shows in
                // myReferralCodeText.
                AppGlobal.setClipboard(this, AppGlobal.getInstance().getUser().getUserName());
                Toast.makeText(getApplicationContext(), "推荐码已复制到剪贴板", Toast.LENGTH_LONG).show();
            }
            else if (showingMenu == MENU_BENEFIT_SHOP)
            {
                for (final ShopItem shop : subscribedShops)
                {
                    // Matching by name means that if two shops share a name, the first in list
                    // order is picked because of the break below.
                    if (item.getTitle().equals(shop.getShopName()))
                    {
                        // The old id is kept so the failure callback can roll the optimistic
                        // change back.
                        final String previousShopId = AppGlobal.getInstance().getUser().getReferralBenefitShopId();
                        AppGlobal.getInstance().getUser().setReferralBenefitShopId(shop.getShopId());

                        // The back button is hidden while the request runs and restored in the
                        // callback whatever the status.
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.GONE);

                        new ServiceAdapter("referral_reseller/update_referral_benefit_shop_id", true, new ServiceAdapter.Listener() {
                            public void onComplete(String status, JSONObject data) {
                                loadingProgressBar.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);

                                // On any non-SUCCESS status the global user gets the previous id
                                // again and the screen is redrawn with it.
                                if (!"SUCCESS".equals(status))
                                {
                                    AppGlobal.getInstance().getUser().setReferralBenefitShopId(previousShopId);
                                    refreshUI();
                                    Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).execute(new Pair<String, Object>("benefit_shop_id", shop.getShopId()));

                        // Runs right after the request is started, before the callback, so the new
                        // shop name shows at once.
                        refreshUI();

                        break;
                    }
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
        // Runs for any request and result code, so a referrer saved by SetReferralUsernameActivity
        // into the global user appears on return.
        refreshUI();
    }

    private void loadData()
    {
        new ServiceAdapter("referral_reseller/load_data", true, new ServiceAdapter.Listener() {
            public void onComplete(String status, JSONObject data) {
                // Any other status leaves the loading indicator showing a failure message with no
                // way to retry on this screen.
                if (status.equals("SUCCESS"))
                {
                    try
                    {
                        JSONObject returnData = data.getJSONObject("return_data");

                        JSONArray subscribedShopsJSON = returnData.getJSONArray("subscribed_shops");

                        // Shops are appended, so each call adds to what earlier calls stored.
                        for (int i = 0; i < subscribedShopsJSON.length(); i++)
                        {
                            ShopItem shopItem = new ShopItem(subscribedShopsJSON.getJSONObject(i));
                            subscribedShops.add(shopItem);
                        }

                        resellerItem = new ResellerItem(returnData.getJSONObject("reseller"));

                        // refreshUI runs inside the try, so a failure there, such as a reseller id
                        // that Integer.valueOf cannot parse, also lands in the catch and shows the
                        // failure message.
                        refreshUI();
                        contentScrollView.setVisibility(View.VISIBLE);

                        loadingIndicatorHelper.hideLoadingIndicator();
                    }
                    catch (Exception e)
                    {
                        loadingIndicatorHelper.showLoadingIndicator("数据加载失败", false);
                    }
                }
                else
                {
                    loadingIndicatorHelper.showLoadingIndicator("数据加载失败", false);
                }
            }
        }).execute();
    }

    private void refreshUI()
    {
        myReferralCodeText.setText(AppGlobal.getInstance().getUser().getUserName());

        // An empty referrer means none is set yet; the row stays in normal colours and
        // referralUsernamePress still opens the editor.
        if (AppGlobal.getInstance().getUser().getReferralUsername().equals(""))
        {
            referralUsernameText.setText("未设置");
        }
        else
        {
            referralUsernameText.setText(AppGlobal.getInstance().getUser().getReferralUsername());
            // Once a referrer is set it is greyed out, matching referralUsernamePress, which then
            // does nothing.
            referralUsernameText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            referralUsernameLabel.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        }

        // The id is a string parsed here; "12" hides the benefit-shop section, while "0" or "-1"
        // shows it.
        if (Integer.valueOf(resellerItem.getResellerId()) > 0)
        {
            benefitShopSeparator.setVisibility(View.GONE);
            benefitShopSection.setVisibility(View.GONE);
        }
        else
        {
            benefitShopSeparator.setVisibility(View.VISIBLE);
            benefitShopSection.setVisibility(View.VISIBLE);

            // With no subscribed shops the row is greyed and referralBenefitShopPress opens no
            // menu.
            if (subscribedShops.size() == 0)
            {
                benefitShopText.setText("您目前没有任何付费版本店铺");
                benefitShopText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
                benefitShopLabel.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            }
            else
            {
                benefitShopText.setText(getReferralBenefitShopText());
            }
        }
    }

    private String getReferralBenefitShopText()
    {
        String benefitShopText = "未设置";

        // The loop does not stop at a match, so the last shop whose id equals the user's benefit
        // shop id supplies the name; with no match the not-set text stays.
        for (ShopItem shop : subscribedShops)
        {
            if (shop.getShopId().equals(AppGlobal.getInstance().getUser().getReferralBenefitShopId()))
            {
                benefitShopText = shop.getShopName();
            }
        }

        return benefitShopText;
    }

    public void myReferralCodePress(View source)
    {
        showingMenu = MENU_COPY_CODE;
        // The view is registered only for this one opening, so a later long-press on it does not
        // bring the menu back.
        registerForContextMenu(source);
        openContextMenu(source);
        unregisterForContextMenu(source);
    }

    public void backButtonPress(View source)
    {
        finish();
    }

    public void referralUsernamePress(View source)
    {
        if (AppGlobal.getInstance().getUser().getReferralUsername().equals(""))
        {
            startActivityForResult(new Intent(this, SetReferralUsernameActivity.class), 0);
        }
    }

    public void referralBenefitShopPress(View source)
    {
        // Without subscribed shops the menu would hold only the cancel entry, so the tap is
        // ignored.
        if (subscribedShops.size() > 0)
        {
            showingMenu = MENU_BENEFIT_SHOP;
            registerForContextMenu(source);
            openContextMenu(source);
            unregisterForContextMenu(source);
        }
    }

    public void referralIntroductionPress(View source)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getOfficialWebsiteURL() + "/manual/reseller/referral.php"));
        startActivity(i);
    }

    public void resellerIntroductionPress(View source)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getOfficialWebsiteURL() + "/manual/reseller/reseller.php"));
        startActivity(i);
    }
}
