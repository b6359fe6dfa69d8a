/*
 * Shows the shop's payment settings and opens the editor screen for each payment method. On
 * creation the content is hidden while the load endpoint fetches the list of currencies PayPal
 * supports; on success the content appears and refreshUI fills it, and on failure the loading
 * indicator shows a load-failed message. refreshUI reads shop and user values from AppGlobal and
 * decides whether the PayPal section, the account text or a verification notice is visible. The
 * PayPal button requires a verified email and a mobile number before it opens the PayPal editor,
 * and otherwise offers to open the user screen. Screens started for a result trigger a refresh
 * when they return.
 */
package com.cyvefen.android.activity.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.user.UserActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentSettingActivity extends BasicActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult does not tell them apart.
     */
    private static final int ACTIVITY_EDIT_PAYPAL_ACCOUNT = 956;
    private static final int ACTIVITY_EDIT_OTHER_ACCOUNT = 71;

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout contentView;
    private TextView paypalAccountText;
    private TextView paypalAccountVerifiedText;
    private TextView bankAccountText;
    private LinearLayout paypalView;

    /**
     * Null until a load succeeds; refreshUI dereferences it, which is why onActivityResult checks
     * it first.
     */
    private ArrayList<String> paypalSupportCurrencies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_setting);

        // The indicator lives in the content container and is reused to show the load-failed
        // message.
        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) this.findViewById(R.id.shopPaymentContentContainer), getLayoutInflater());
        this.contentView = (LinearLayout) this.findViewById(R.id.shopPaymentContentView);
        this.paypalAccountText = this.findViewById(R.id.shopPaymentPaypalAccountText);
        this.paypalAccountVerifiedText = this.findViewById(R.id.shopPaymentPaypalAccountVerifiedText);
        this.bankAccountText = this.findViewById(R.id.shopPaymentBankAccountText);
        this.paypalView = this.findViewById(R.id.shopPaymentPaypalView);

        this.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so returning from any started screen refreshes the UI
        // from the shop and user values those screens may have changed, once the load has
        // filled the currency list (loadData refreshes the UI itself when it completes).
        if (this.paypalSupportCurrencies != null) {
            this.refreshUI();
        }
    }

    private void loadData() {
        // Content stays hidden until the load succeeds, and remains hidden on failure.
        this.contentView.setVisibility(View.GONE);

        new ServiceAdapter("payment_setting/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataObject = jsonObject.getJSONObject("return_data");

                        // parse paypal supported currencies
                        PaymentSettingActivity.this.paypalSupportCurrencies = new ArrayList<>();
                        JSONArray paypalSupportCurrenciesJsonArray = returnDataObject.getJSONArray("paypal_support_currencies");
                        for (int i=0; i<paypalSupportCurrenciesJsonArray.length(); i++) {
                            PaymentSettingActivity.this.paypalSupportCurrencies.add(paypalSupportCurrenciesJsonArray.getString(i));
                        }

                        PaymentSettingActivity.this.contentView.setVisibility(View.VISIBLE);
                        PaymentSettingActivity.this.loadingIndicatorHelper.hideLoadingIndicator();

                        // Called after the list is filled because refreshUI needs it.
                        PaymentSettingActivity.this.refreshUI();
                    } catch(Exception ex) {
                        // A parse error, such as a missing paypal_support_currencies array, gets
                        // the same failure state as a non-SUCCESS result.
                        PaymentSettingActivity.this.loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    PaymentSettingActivity.this.loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void refreshUI() {
        // Set here first, but this text may be replaced below when the PayPal section is shown.
        this.paypalAccountText.setText(AppGlobal.getInstance().getShop().getPaypalAccount());

        this.bankAccountText.setText(AppGlobal.getInstance().getShop().getBankAccount());

        // Everything PayPal-related is hidden first so each call starts clean; for example, an
        // unsupported sale currency leaves the whole section hidden.
        this.paypalView.setVisibility(View.GONE);
        this.paypalAccountText.setVisibility(View.GONE);
        this.paypalAccountVerifiedText.setVisibility(View.GONE);
        // Both conditions are required: the shop's sale currency is in the supported list and the
        // PayPal flag is exactly "1".
        if (this.paypalSupportCurrencies.contains(AppGlobal.getInstance().getShop().getSaleCurrency()) && AppGlobal.getInstance().getShop().getEnablePaypal().equals("1")) {
            this.paypalView.setVisibility(View.VISIBLE);
            // Same test as paypalButtonPress: an unverified email ("0") or an empty mobile number
            // shows the verification notice instead of the account.
            if (AppGlobal.getInstance().getUser().getEmailVerified().equals("0") || AppGlobal.getInstance().getUser().getMobileNumber().equals("")) {
                this.paypalAccountVerifiedText.setVisibility(View.VISIBLE);
            } else {
                this.paypalAccountText.setVisibility(View.VISIBLE);
                // An empty account shows a tap-to-set prompt.
                if (AppGlobal.getInstance().getShop().getPaypalAccount().equals("")) {
                    this.paypalAccountText.setText("点击设置");
                } else {
                    this.paypalAccountText.setText(AppGlobal.getInstance().getShop().getPaypalAccount());
                }
            }
        }
    }

    public void backButtonPress(View view) {
        this.finish();
    }

    public void wxQRCodeButtonPress(View view) {
        // The QR code screens are started without a request code, so returning from them does not
        // trigger the onActivityResult refresh.
        Intent wxQRCodeActivityIntent = new Intent(this, WeChatPaymentQRCodeActivity.class);
        this.startActivity(wxQRCodeActivityIntent);
    }

    public void alipayQRCodeButtonPress(View view) {
        Intent alipayQRCodeActivityIntent = new Intent(this, AlipayPaymentQRCodeActivity.class);
        this.startActivity(alipayQRCodeActivityIntent);
    }

    public void otherQRCodeButtonPress(View view) {
        Intent otherQRCodeActivityIntent = new Intent(this, OtherPaymentQRCodeActivity.class);
        this.startActivity(otherQRCodeActivityIntent);
    }

    public void paypalButtonPress(View view) {
        // The message lists what is missing: with an unverified email and no mobile number it is
        // the header, then email, then mobile number; with a verified email it is the header plus
        // the mobile line.
        if (AppGlobal.getInstance().getUser().getEmailVerified().equals("0") ||
                AppGlobal.getInstance().getUser().getMobileNumber().equals("")) {
            // 激活PayPal, 需要活验证邮箱和手机
            String alertMessage = "";
            if (AppGlobal.getInstance().getUser().getEmailVerified().equals("0")) {
                alertMessage = "激活PayPal收款，需要验证:\n电子邮件";
                if (AppGlobal.getInstance().getUser().getMobileNumber().equals("")) {
                    alertMessage += "\n手机号码";
                }
            } else {
                alertMessage = "激活PayPal收款，需要验证:";
                if (AppGlobal.getInstance().getUser().getMobileNumber().equals("")) {
                    alertMessage += "\n手机号码";
                }
            }

            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(alertMessage)
                    .setPositiveButton("去验证", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent userProfileActivityIntent = new Intent(PaymentSettingActivity.this, UserActivity.class);
                            // Request code 0; because onActivityResult ignores codes, returning
                            // from the user screen still refreshes the verification-dependent
                            // views.
                            PaymentSettingActivity.this.startActivityForResult(userProfileActivityIntent, 0);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            // PayPal 账号
            Intent editPaypalAccountActivityIntent = new Intent(this, EditPaypalAccountActivity.class);
            // Returning from the editor refreshes the displayed PayPal account.
            this.startActivityForResult(editPaypalAccountActivityIntent, ACTIVITY_EDIT_PAYPAL_ACCOUNT);
        }
    }

    public void bankAccountButtonPress(View view) {
        // Returning from the editor refreshes the bank account text through onActivityResult.
        Intent editOtherPaymentAccountActivityIntent = new Intent(this, EditOtherPaymentAccountActivity.class);
        this.startActivityForResult(editOtherPaymentAccountActivityIntent, ACTIVITY_EDIT_OTHER_ACCOUNT);
    }
}
