/*
 * Shows one ShopCustomerItem received through the launching intent and lets each editable field be
 * changed in its own child screen. Each press handler sends the whole item under the key
 * customerItem with its own request code. onActivityResult uses that code to copy only the
 * matching field from the returned item into the held one and refresh that field's text view. The
 * held item is the shared state, and both ways of leaving return it with RESULT_OK, so the caller
 * receives the latest edits.
 */
package com.cyvefen.android.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.ShopCustomerItem;

public class CustomerDetailsActivity extends BasicActivity {

    // Constants
    // ********************
    private static final int ACTIVITY_EDIT_CUSTOMER_NAME = 722;
    private static final int ACTIVITY_EDIT_CUSTOMER_PHONE = 730;
    private static final int ACTIVITY_EDIT_CUSTOMER_NOTE = 732;
    private static final int ACTIVITY_CUSTOMER_POINT_DETAILS = 733;

    // Controls
    // ********************
    private TextView emailText;
    private TextView membershipNoText;
    private TextView nameText;
    private TextView phoneText;
    private TextView noteText;
    private TextView pointText;

    // Variables
    // ********************
    private ShopCustomerItem customerItem;

    // Life Cycle
    // ********************
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Launch Boilerplate
        // ********************
        super.onCreate(savedInstanceState);
        // The launching intent must carry a ShopCustomerItem under customerItem, because onCreate
        // reads it without a null check. Every later step relies on that field.
        setContentView(R.layout.activity_customer_details);

        // Variables
        // ********************
        customerItem = (ShopCustomerItem) getIntent().getExtras().getSerializable("customerItem");

        // Controls
        // ********************
        emailText = findViewById(R.id.customerDetailsEmailText);
        // The views are looked up after setContentView and filled once from the received item.
        // Later edits reach them only through onActivityResult.
        membershipNoText = findViewById(R.id.customerDetailsMembershipNumberText);
        nameText = findViewById(R.id.customerDetailsNameText);
        phoneText = findViewById(R.id.customerDetailsPhoneText);
        noteText = findViewById(R.id.customerDetailsNoteText);
        pointText = findViewById(R.id.customerDetailsPointText);

        // Control Events + Properties
        // ********************
        emailText.setText(customerItem.getCustomerEmail());
        membershipNoText.setText(customerItem.getMembershipNumber());
        nameText.setText(customerItem.getCustomerName());
        phoneText.setText(customerItem.getCustomerPhone());
        noteText.setText(customerItem.getNotes());
        pointText.setText(customerItem.getPoints());

    }

    /**
     * The request codes only need to differ from one another. A result other than RESULT_OK, such
     * as a cancelled child, leaves both the held item and the views unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_EDIT_CUSTOMER_NAME) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                ShopCustomerItem result = (ShopCustomerItem) extras.getSerializable("customerItem");
                // Only the name is taken from the returned item, so the rest of the held item
                // keeps its own values.
                customerItem.setCustomerName(result.getCustomerName());
                nameText.setText(customerItem.getCustomerName());
            }
        }
        else if (requestCode == ACTIVITY_EDIT_CUSTOMER_PHONE) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                ShopCustomerItem result = (ShopCustomerItem) extras.getSerializable("customerItem");
                customerItem.setCustomerPhone(result.getCustomerPhone());
                phoneText.setText(customerItem.getCustomerPhone());
            }
        }
        else if (requestCode == ACTIVITY_EDIT_CUSTOMER_NOTE) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                ShopCustomerItem result = (ShopCustomerItem) extras.getSerializable("customerItem");
                customerItem.setNotes(result.getNotes());
                noteText.setText(customerItem.getNotes());
            }
        }
        else if (requestCode == ACTIVITY_CUSTOMER_POINT_DETAILS) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                ShopCustomerItem result = (ShopCustomerItem) extras.getSerializable("customerItem");
                // The point screen may have replaced its whole item after voucher or point
                // changes, but only the points are copied back here.
                customerItem.setPoints(result.getPoints());
                pointText.setText(customerItem.getPoints());
            }
        }
    }

    /**
     * System back and backButtonPress build the same result, so the caller gets the edited item
     * whichever way the screen is left.
     */
    @Override
    public void onBackPressed() {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);

        // Prepare the Return Intent
        Intent intent = new Intent();
        intent.putExtras(b);

        // Return
        setResult(RESULT_OK, intent);

        // Finish the Activity
        finish();
    }

    // Events
    // ********************
    public void backButtonPress(View view) {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);

        // Prepare the Return Intent
        Intent intent = new Intent();
        intent.putExtras(b);

        // Return
        setResult(RESULT_OK, intent);

        // Finish the Activity
        finish();
    }

    public void namePress(View view) {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        // The child receives the whole item, and whatever it returns is read back in
        // onActivityResult under the same key and request code.
        b.putSerializable("customerItem", customerItem);

        // Prepare Intent
        Intent intent = new Intent(this, EditCustomerNameActivity.class);
        intent.putExtras(b);

        // Open the Activity for Result
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_NAME);
    }

    /**
     * Same pattern as namePress; the request code is what routes the reply to the phone branch.
     */
    public void phonePress(View view) {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);

        // Prepare Intent
        Intent intent = new Intent(this, EditCustomerPhoneActivity.class);
        intent.putExtras(b);

        // Open the Activity for Result
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_PHONE);
    }

    public void notePress(View view) {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);

        // Prepare Intent
        Intent intent = new Intent(this, EditCustomerNoteActivity.class);
        intent.putExtras(b);

        // Open the Activity for Result
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_NOTE);
    }

    /**
     * Opens the point log. When that screen is left it returns RESULT_OK with its current item,
     * which the ACTIVITY_CUSTOMER_POINT_DETAILS branch handles.
     */
    public void pointPress(View view) {
        // Append the ShopCustomerItem
        Bundle b = new Bundle();
        b.putSerializable("customerItem", customerItem);

        // Prepare Intent
        Intent intent = new Intent(this, CustomerPointDetailsActivity.class);
        intent.putExtras(b);

        // Open the Activity for Result
        startActivityForResult(intent, ACTIVITY_CUSTOMER_POINT_DETAILS);
    }

}
