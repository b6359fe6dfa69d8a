/*
 * Shows the shop's payment settings and opens the screens that edit them. loadUIData fills the
 * account texts from the cached shop and decides whether the PayPal row appears. It runs again
 * after every activity result, whatever the request or result code, so edits made elsewhere show
 * on return. PayPal setup needs a verified email and a mobile number. Without them the row shows a
 * notice, and pressing it offers to open the user screen.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;

public class PaymentSettingActivity extends BasicActivity {

    /**
     * These are request codes for startActivityForResult; onActivityResult does not read them.
     */
    private static final int ACTIVITY_EDIT_PAYPAL_ACCOUNT = 956;
    private static final int ACTIVITY_EDIT_OTHER_ACCOUNT = 71;

    private LinearLayout paypalView;
    private TextView paypalAccountText;
    private TextView paypalAccountVerifiedText;
    private TextView bankAccountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_setting);

        paypalAccountText = (TextView)findViewById(R.id.shopPaymentPaypalAccountText);
        paypalAccountVerifiedText = (TextView)findViewById(R.id.shopPaymentPaypalAccountVerifiedText);
        bankAccountText = (TextView)findViewById(R.id.shopPaymentBankAccountText);
        paypalView = (LinearLayout)findViewById(R.id.shopPaymentPaypalView);

        loadUIData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadUIData();
    }

    private void loadUIData() {
        paypalAccountText.setText(AppGlobal.getInstance().getShop().getPaypalAccount());
        bankAccountText.setText(AppGlobal.getInstance().getShop().getBankAccount());

        // Everything PayPal-related is hidden first, so each reload starts from nothing shown and
        // only the branch below reveals parts.
        paypalView.setVisibility(View.GONE);
        paypalAccountText.setVisibility(View.GONE);
        paypalAccountVerifiedText.setVisibility(View.GONE);

        // The PayPal row appears only if the shop's sale currency is in the supported list and the
        // shop's PayPal flag is "1"; otherwise it stays hidden.
        boolean isPaypalSupportedCurrency = AppGlobal.getInstance().getPaypalSupportCurrencies().contains(AppGlobal.getInstance().getShop().getSaleCurrency());
        boolean isPaypalEnabledAtPlatformSide = AppGlobal.getInstance().getShop().getEnablePaypal().equals("1");

        if(isPaypalSupportedCurrency && isPaypalEnabledAtPlatformSide) {
            paypalView.setVisibility(View.VISIBLE);
            // An unverified email ("0") or an empty mobile number shows the verification notice in
            // place of the account text.
            if(AppGlobal.getInstance().getUser().getEmailVerified().equals("0") || AppGlobal.getInstance().getUser().getMobileNumber().equals("")) {
                paypalAccountVerifiedText.setVisibility(View.VISIBLE);
            }
            else {
                paypalAccountText.setVisibility(View.VISIBLE);
                // An empty account shows a placeholder prompt instead of blank text, which
                // replaces the value set at the top of this method.
                if(AppGlobal.getInstance().getShop().getPaypalAccount().equals("")) {
                    paypalAccountText.setText("点击设置");
                }
                else {
                    paypalAccountText.setText(AppGlobal.getInstance().getShop().getPaypalAccount());
                }
            }
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void wxQRCodeButtonPress(View view) {
        Intent intent = new Intent(this, WeChatPaymentQRCodeActivity.class);
        startActivity(intent);
    }

    public void alipayQRCodeButtonPress(View view) {
        Intent intent = new Intent(this, AlipayPaymentQRCodeActivity.class);
        startActivity(intent);
    }

    public void paypalButtonPress(View view) {
        // Uses the same test as loadUIData. The prompt lists each missing item, one or both, on
        // its own line.
        if(AppGlobal.getInstance().getUser().getEmailVerified().equals("0") || AppGlobal.getInstance().getUser().getMobileNumber().equals("")) {

            String promptString = "激活PayPal收款，需要验证:";
            if(AppGlobal.getInstance().getUser().getEmailVerified().equals("0")) {
                promptString = promptString + "\n" + "电子邮件";
            }
            if(AppGlobal.getInstance().getUser().getMobileNumber().equals("")) {
                promptString = promptString + "\n" + "手机号码";
            }
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(promptString)
                    .setPositiveButton("去验证", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(PaymentSettingActivity.this, UserActivity.class);
                            // Request code 0 still leads to onActivityResult, which reloads the
                            // view so a finished verification reveals the account text.
                            startActivityForResult(intent, 0);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
        else {
            Intent intent = new Intent(this, EditPaypalAccountActivity.class);
            startActivityForResult(intent, ACTIVITY_EDIT_PAYPAL_ACCOUNT);
        }
    }

    public void bankAccountButtonPress(View view) {
        Intent intent = new Intent(this, EditOtherPaymentAccountActivity.class);
        startActivityForResult(intent, ACTIVITY_EDIT_OTHER_ACCOUNT);
    }
}
