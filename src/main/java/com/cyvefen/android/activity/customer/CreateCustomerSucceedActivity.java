/*
 * Read-only screen showing a newly created customer taken from the "shopCustomerItem" extra:
 * email, name, phone and notes. It also shows either the temporary password with its hint, or,
 * when there is no temporary password, a label saying the account already exists, with the
 * password and hint hidden. The back button only finishes, which triggers the opener's
 * onActivityResult.
 */
package com.cyvefen.android.activity.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.R;
import com.cyvefen.android.data.ShopCustomerItem;

public class CreateCustomerSucceedActivity extends AppCompatActivity {

    private TextView emailText;
    private TextView nameText;
    private TextView phoneText;
    private TextView notesText;
    private TextView labelText;
    private TextView passwordText;
    private TextView hintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer_succeed);

        // The extra must be present; if it is not, the first getter call below throws.
        Bundle extras = getIntent().getExtras();
        ShopCustomerItem shopCustomerItem = (ShopCustomerItem) extras.getSerializable("shopCustomerItem");

        emailText = (TextView) findViewById(R.id.createCustomerSucceedEmailText);
        nameText = (TextView) findViewById(R.id.createCustomerSucceedNameText);
        phoneText = (TextView) findViewById(R.id.createCustomerSucceedPhoneText);
        notesText = (TextView) findViewById(R.id.createCustomerSucceedNotesText);
        labelText = (TextView) findViewById(R.id.createCustomerSucceedLabelText);
        passwordText = (TextView) findViewById(R.id.createCustomerSucceedPasswordText);
        hintText = (TextView) findViewById(R.id.createCustomerSucceedHintText);

        emailText.setText(shopCustomerItem.getCustomerEmail());
        nameText.setText(shopCustomerItem.getCustomerName());
        phoneText.setText(shopCustomerItem.getCustomerPhone());
        notesText.setText(shopCustomerItem.getNotes());

        // Only null selects the existing-account branch; any non-null value is shown as the
        // password.
        if (shopCustomerItem.getCustomerTemporaryPassword() != null) {
            labelText.setText("临时密码");
            passwordText.setText(shopCustomerItem.getCustomerTemporaryPassword());
        } else {
            labelText.setText("客户账号已经存在");
            passwordText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

}
