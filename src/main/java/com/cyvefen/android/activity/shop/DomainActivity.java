/*
 * Shows the shop's domain status and lets the user check a .com name, buy it, or renew a domain
 * already owned. Every onResume runs loadData, which hides all sections, shows a loading overlay
 * and calls the "domain/load" service; the reply is stored in AppGlobal as the shop domain and
 * user domain, and decides which section appears. searchDomain checks the typed label, adds
 * ".com", keeps the result in the domain field and asks "domain/search_domain" whether it is free.
 * purchaseButtonPress opens a web console page for that searched domain. renewButtonPress uses the
 * user domain that loadData stored in AppGlobal.
 */
package com.cyvefen.android.activity.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopDomainItem;
import com.cyvefen.android.data.UserDomainItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DomainActivity extends BasicActivity {

    /**
     * Covers the domainContentContainer layout; loadData shows it while loading, and both requests
     * reuse it to show failure text.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private TextView domainProcessingMsgText;
    private LinearLayout domainInfoView;
    private TextView domainNameTextView;
    private TextView domainExpiryTextView;
    private Button renewButton;
    private TextView renewMessageTextView;
    private LinearLayout searchDomainView;
    private EditText searchDomainEdit;
    private Button searchButton;
    private TextView unavailableTextView;
    private TextView availableTextView;
    private LinearLayout purchaseView;

    /**
     * Full name from the last search that passed validation, e.g. "myshop.com"; null until then.
     * Set by searchDomain before its request and read by purchaseButtonPress.
     */
    private String domain;

    /**
     * Only binds views; loading waits for onResume, so the status is fetched again each time the
     * screen returns to the front, such as after the browser page opened by the purchase or renew
     * button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.domainContentContainer), getLayoutInflater());
        domainProcessingMsgText = (TextView) findViewById(R.id.domainProcessingMsgText);
        domainInfoView = (LinearLayout) findViewById(R.id.domainInfoView);
        domainNameTextView = (TextView) findViewById(R.id.domainDomainText);
        domainExpiryTextView = (TextView) findViewById(R.id.domainExpiryText);
        renewButton = (Button) findViewById(R.id.domainRenewButton);
        renewMessageTextView = (TextView) findViewById(R.id.domainRenewMessageTextView);
        searchDomainView = (LinearLayout) findViewById(R.id.domainSearchDomainView);
        searchDomainEdit = (EditText) findViewById(R.id.domainSearchEdit);
        searchButton =  (Button) findViewById(R.id.domainSearchButton);
        unavailableTextView = (TextView) findViewById(R.id.domainSearchDomainUnavailableTextView);
        availableTextView = (TextView) findViewById(R.id.domainSearchDomainAvailableTextView);
        purchaseView = (LinearLayout) findViewById(R.id.domainPurchaseView);

    }

    @Override
    protected void onResume() {
        super.onResume();

        loadData();
    }

    /**
     * The reply decides the visible state: no domain and no completed register order shows the
     * search form; a completed order shows the processing message; an existing domain shows its
     * name and expiry, plus either the renew button or the renew message.
     */
    private void loadData(){
        //Initial display
        domainProcessingMsgText.setVisibility(View.GONE);
        // Every section is hidden first because this runs on each resume, and sections shown by an
        // earlier load would otherwise stay visible next to the new state.
        domainInfoView.setVisibility(View.GONE);
        renewButton.setVisibility(View.GONE);
        renewMessageTextView.setVisibility(View.GONE);
        searchDomainView.setVisibility(View.GONE);
        unavailableTextView.setVisibility(View.GONE);
        availableTextView.setVisibility(View.GONE);
        purchaseView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter loadAdapter = new ServiceAdapter("domain/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = data.getJSONObject("return_data");

                        // A reply without shop_domain counts as a load failure, and the overlay
                        // stays up with the failure text.
                        if (returnData.has("shop_domain")) {
                            AppGlobal.getInstance().setShopDomain(new ShopDomainItem(returnData.getJSONObject("shop_domain")));
                            // A shop domain id of "-1" means the shop has no domain yet. A
                            // non-empty completed_domain_register_orders array then shows the
                            // processing message instead of the search form.
                            if (AppGlobal.getInstance().getShopDomain().getShopDomainId().equals("-1")) {
                                if (returnData.has("completed_domain_register_orders") && returnData.getJSONArray("completed_domain_register_orders").length() > 0) {
                                    domainProcessingMsgText.setVisibility(View.VISIBLE);
                                } else {
                                    searchDomainView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                domainInfoView.setVisibility(View.VISIBLE);
                                domainNameTextView.setText(AppGlobal.getInstance().getShopDomain().getDomain());
                                // Placeholder expiry; it stays when user_domain is absent or its
                                // id is "-1", and in those cases neither the renew button nor the
                                // renew message is shown.
                                domainExpiryTextView.setText("未知");
                                if (returnData.has("user_domain")) {
                                    AppGlobal.getInstance().setUserDomain(new UserDomainItem(returnData.getJSONObject("user_domain")));
                                    if (!AppGlobal.getInstance().getUserDomain().getUserDomainId().equals("-1")) {
                                        domainExpiryTextView.setText(AppGlobal.getInstance().getUserDomain().getDomainExpiry());
                                        // An expiry at most 10 days in the past still offers
                                        // renewal; an older one shows the message instead. For
                                        // example, 5 days past gives false, so the button appears,
                                        // while 30 days past gives true, so the message appears.
                                        if (!expiredTooLong(AppGlobal.getInstance().getUserDomain().getDomainExpiry())) {
                                            renewButton.setVisibility(View.VISIBLE);
                                        } else {
                                            renewMessageTextView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }

                            // The overlay is hidden only on this path; every failure branch keeps
                            // it up with the failure text.
                            loadingIndicatorHelper.hideLoadingIndicator();
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    } catch (Exception ex) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        // The request is keyed by the current shop in AppGlobal, so that shop must be set before
        // this screen opens.
        loadAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Parses a yyyy-MM-dd date as midnight local time and checks whether it is earlier than now
     * minus 10 days. An expiry dated exactly 10 days back gives true unless the clock is exactly
     * at midnight. An unparseable string falls through to false, so loadData shows the renew
     * button.
     */
    private boolean expiredTooLong(String inputString) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date;

        try {
            date = df.parse(inputString);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR,-10); // Subtract 10 days
            return date.before(c.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private void searchDomain() {
        if (TextUtils.isEmpty(searchDomainEdit.getText())) {
            Toast.makeText(getApplicationContext(), "请输入您要注册的域名", Toast.LENGTH_LONG).show();
        } else {
            if (!AppGlobal.isStringAlphaNumericHyphen(searchDomainEdit.getText().toString())) {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("您输入的内容格式不正确，域名只允许包含数字，字母与横线(-)，结尾无需输入.com。")
                        .setNegativeButton("好的", null)
                        .show();
            } else {
                // The user types only the label, and ".com" is appended here; "myshop" becomes
                // "myshop.com". Concatenating with the Editable calls its toString.
                this.domain = searchDomainEdit.getText() + ".com";
                // The field and the button stay disabled until the reply arrives, which blocks a
                // second search while one is running. The old result views are hidden so a
                // previous answer does not sit beside the new one.
                searchDomainEdit.setEnabled(false);
                unavailableTextView.setVisibility(View.GONE);
                availableTextView.setVisibility(View.GONE);
                purchaseView.setVisibility(View.GONE);
                searchButton.setEnabled(false);
                searchButton.setText("查询中...");

                ServiceAdapter saveAdapter = new ServiceAdapter("domain/search_domain", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject data) {
                        if (status.equals("SUCCESS")) {
                            try {
                                JSONObject returnData = data.getJSONObject("return_data");
                                String result = returnData.getString("domain_available");

                                // Only "1" counts as available and reveals the purchase section;
                                // any other value shows the unavailable text.
                                if (result.equals("1")) {
                                    availableTextView.setVisibility(View.VISIBLE);
                                    purchaseView.setVisibility(View.VISIBLE);
                                } else {
                                    unavailableTextView.setVisibility(View.VISIBLE);
                                }

                            } catch (Exception ex) {
                                // A search failure uses the same overlay as the loading step, so
                                // the failure text covers the content.
                                loadingIndicatorHelper.showLoadingIndicator("操作失败，请稍后再试。", false);
                            }
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("操作失败，请稍后再试。", false);
                        }

                        // Runs after every outcome, so the form can be used again after success or
                        // failure.
                        searchDomainEdit.setEnabled(true);
                        searchButton.setEnabled(true);
                        searchButton.setText("查询");
                    };
                });
                // Sends the stored domain field rather than rereading the text box. Because the
                // box is disabled, both hold the same value.
                saveAdapter.execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("domain", domain)
                );
            }
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void searchButtonPress(View v) {
        searchDomain();
    }

    /**
     * The purchase section is only shown after an available result, so domain holds that searched
     * name here. The user id, token, shop id and domain go in as query parameters of a page opened
     * by whichever app handles ACTION_VIEW.
     */
    public void purchaseButtonPress(View v) {
        String url = Endpoints.getWebConsoleURL() + "/mobile/register_domain.php?user_id=" + AppGlobal.getInstance().getUser().getUserId() +
                "&token=" + AppGlobal.getInstance().getUser().getToken() +
                "&shop_id=" + AppGlobal.getInstance().getShop().getShopId() +
                "&domain=" + domain;
        Intent mobileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(mobileIntent);
    }

    /**
     * The renew button is only shown after loadData stored a user domain with a real id, so
     * getUserDomain is set when this runs.
     */
    public void renewButtonPress(View v) {
        String url = Endpoints.getWebConsoleURL() + "/mobile/renew_domain.php?user_id=" + AppGlobal.getInstance().getUser().getUserId() +
                "&token=" + AppGlobal.getInstance().getUser().getToken() +
                "&shop_id=" + AppGlobal.getInstance().getShop().getShopId() +
                "&domain=" + AppGlobal.getInstance().getUserDomain().getDomain();
        Intent mobileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(mobileIntent);
    }
}
