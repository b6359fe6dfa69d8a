/*
 * Shows the shop's payout settings from the shared AppGlobal info and opens the matching edit or
 * QR code screens. The PayPal section is visible only when the shop's sale currency is in the
 * supported list and its PayPal flag is "1". Inside that section, a verification notice replaces
 * the account whenever the user's email flag is "0" or the mobile number is empty, and the PayPal
 * button applies the same test before opening the editor. Every result from a started screen
 * reloads the data, whatever its result code.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.payment.AlipayPaymentQRCodeActivity;

public class ShopPaymentActivity extends AppCompatActivity {

    private TextView paypalAccountText, paypalAccountVerifiedText;
    private TextView bankAccountText;

    private LinearLayout paypalView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_payment);

        this.paypalAccountText = (TextView)findViewById(R.id.shopPaymentPaypalAccountText);
        this.paypalAccountVerifiedText = (TextView)findViewById(R.id.shopPaymentPaypalAccountVerifiedText);
        this.bankAccountText = (TextView)findViewById(R.id.shopPaymentBankAccountText);

        this.paypalView = (LinearLayout) findViewById(R.id.shopPaymentPaypalView);

        loadUIData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads on any result, including a cancelled edit or a return from the profile screen.
        loadUIData();
    }


    private void loadUIData() {

        paypalAccountText.setText(AppGlobal.getInstance().getShopInfo().getPaypalAccount());
        bankAccountText.setText(AppGlobal.getInstance().getShopInfo().getBankAccount());

        // All three PayPal views are hidden first, and the checks below reveal only the ones that
        // apply.
        this.paypalView.setVisibility(View.GONE);
        this.paypalAccountText.setVisibility(View.GONE);
        this.paypalAccountVerifiedText.setVisibility(View.GONE);

        if (AppGlobal.getInstance().getPaypalSupportCurrencyList().contains(AppGlobal.getInstance().getShopInfo().getSaleCurrency()) &&
                AppGlobal.getInstance().getShopInfo().getEnablePaypal().equals("1")) {

            this.paypalView.setVisibility(View.VISIBLE);

            // This is the same verification test as in shopPaymentPaypalButtonPress; the two must
            // stay in step.
            if (AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("0") ||
                    (AppGlobal.getInstance().getUserInfo().getMobileNumber().equals(""))) {
                this.paypalAccountVerifiedText.setVisibility(View.VISIBLE);
            } else {

                this.paypalAccountText.setVisibility(View.VISIBLE);

                if (AppGlobal.getInstance().getShopInfo().getPaypalAccount().equals("")) {
                    // An empty account shows a tap-to-set prompt instead of a blank field.
                    paypalAccountText.setText("点击设置");
                } else {
                    paypalAccountText.setText(AppGlobal.getInstance().getShopInfo().getPaypalAccount());
                }
            }
        }
    }


    /*
	 *  Whenever a click event occurs on back button
	 * 
	 *  @param	view
	 */
    public void shopPaymentBackButtonPress(View view) {
        finish();
    }


    public void shopPaymentPaypalButtonPress(View view) {

        if (AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("0") ||
                (AppGlobal.getInstance().getUserInfo().getMobileNumber().equals(""))) {

            // One line is appended per missing item; with both missing, the message lists email
            // and then mobile number.
            String verfiedMessage = "激活Paypal收款，需要验证:";

            if (AppGlobal.getInstance().getUserInfo().getEmailVerified().equals("0")) {
                verfiedMessage += "\n电子邮件";
            }

            if (AppGlobal.getInstance().getUserInfo().getMobileNumber().equals("")) {
                verfiedMessage += "\n手机号码";
            }

            new AlertDialog.Builder(ShopPaymentActivity.this)
                    .setTitle("提示")
                    .setMessage(verfiedMessage)
                    .setPositiveButton("去验证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ShopPaymentActivity.this, EditUserProfileActivity.class);
                            // Returns through onActivityResult, so the PayPal section is
                            // re-evaluated after the profile is edited.
                            startActivityForResult(intent, 0);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            Intent intent = new Intent(this, EditShopPaypalAccountActivity.class);
            startActivityForResult(intent, 0);
        }
    }


    /**
     *  Whenever a click event occurs on the WeChat QR code button.
     *
     *  @param	view
     */
    public void shopPaymentWXQRCodeButtonPress(View view) {
        Intent intent = new Intent(this, WXPaymentQRCodeActivity.class);
        // Started without a result, as is the Alipay screen below.
        startActivity(intent);
    }


    /**
     *  Whenever a click event occurs on the Alipay QR code button.
     *
     *  @param	view
     */
    public void shopPaymentAlipayQRCodeButtonPress(View view) {
        Intent intent = new Intent(this, AlipayPaymentQRCodeActivity.class);
        startActivity(intent);
    }


    public void shopPaymentBankAccountButtonPress(View view) {
        // Its result, like every other one here, reloads the bank account text.
        Intent intent = new Intent(this, EditShopAccountDetailsActivity.class);
        startActivityForResult(intent, 0);
    }
}
