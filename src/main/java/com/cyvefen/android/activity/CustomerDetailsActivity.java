/*
 * Shows one customer's fields and lets the user open a separate editor for the name, phone, notes
 * or points. Each editor receives the current item and its own request code. onActivityResult uses
 * that code to copy back only the edited field and refresh its view. Leaving by either back path
 * returns the whole updated item with RESULT_OK, so the caller can replace its copy.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvefen.android.R;
import com.cyvefen.android.data.ShopCustomerItem;

public class CustomerDetailsActivity extends BasicActivity {
    /**
     * Received from the caller's extras under "customerItem", updated in place by editor results
     * and returned on exit.
     */
    private ShopCustomerItem customerItem;

    private TextView emailText;
    private TextView nameText;
    private TextView phoneText;
    private TextView noteText;
    private TextView pointText;

    /**
     * One request code per editor, so each result is routed to the field that editor changed.
     */
    private static final int ACTIVITY_EDIT_CUSTOMER_NAME = 722;
    private static final int ACTIVITY_EDIT_CUSTOMER_PHONE = 730;
    private static final int ACTIVITY_EDIT_CUSTOMER_NOTE = 732;
    private static final int ACTIVITY_CUSTOMER_POINT_DETAILS = 733;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_details);

        Bundle bundle = getIntent().getExtras();
        // The caller must put the item under "customerItem", since every field on screen is filled
        // from it.
        customerItem = (ShopCustomerItem) bundle.getSerializable("customerItem");

        emailText = (TextView) findViewById(R.id.customerDetailsEmailText);
        nameText = (TextView) findViewById(R.id.customerDetailsNameText);
        phoneText = (TextView) findViewById(R.id.customerDetailsPhoneText);
        noteText = (TextView) findViewById(R.id.customerDetailsNoteText);
        pointText = (TextView) findViewById(R.id.customerDetailsPointText);

        emailText.setText(customerItem.getCustomerEmail());
        nameText.setText(customerItem.getCustomerName());
        phoneText.setText(customerItem.getCustomerPhone());
        noteText.setText(customerItem.getNotes());
        pointText.setText(customerItem.getPoints());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case copies a single field from the returned item, so fields the editor does not
        // own keep the values held here. Unknown codes and results other than RESULT_OK change
        // nothing.
        switch (requestCode) {
            case ACTIVITY_EDIT_CUSTOMER_NAME:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ShopCustomerItem result = (ShopCustomerItem) (bundle.getSerializable("customerItem"));
                    customerItem.setCustomerName(result.getCustomerName());
                    nameText.setText(customerItem.getCustomerName());
                }
                break;
            case ACTIVITY_EDIT_CUSTOMER_PHONE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ShopCustomerItem result = (ShopCustomerItem) (bundle.getSerializable("customerItem"));
                    customerItem.setCustomerPhone(result.getCustomerPhone());
                    phoneText.setText(customerItem.getCustomerPhone());
                }
                break;
            case ACTIVITY_EDIT_CUSTOMER_NOTE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ShopCustomerItem result = (ShopCustomerItem) (bundle.getSerializable("customerItem"));
                    customerItem.setNotes(result.getNotes());
                    noteText.setText(customerItem.getNotes());
                }
                break;
            case ACTIVITY_CUSTOMER_POINT_DETAILS:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The point details screen sends back its own copy of the item, and only its
                    // points are kept.
                    ShopCustomerItem result = (ShopCustomerItem) (bundle.getSerializable("customerItem"));
                    customerItem.setPoints(result.getPoints());
                    pointText.setText(customerItem.getPoints());
                }
                break;
        }
    }

    /**
     * System back and the on-screen back button both return RESULT_OK with the item, even when
     * nothing was edited.
     */
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void backButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Each press handler sends the current item and waits for a result under its own request code.
     */
    public void namePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);

        Intent intent = new Intent(CustomerDetailsActivity.this, EditCustomerNameActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_NAME);
    }

    public void phonePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);

        Intent intent = new Intent(CustomerDetailsActivity.this, EditCustomerPhoneActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_PHONE);
    }

    public void notePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);

        Intent intent = new Intent(CustomerDetailsActivity.this, EditCustomerNoteActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_NOTE);
    }

    public void pointPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("customerItem", customerItem);

        Intent intent = new Intent(CustomerDetailsActivity.this, CustomerPointDetailsActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_CUSTOMER_POINT_DETAILS);
    }
}
