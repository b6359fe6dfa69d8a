/*
 * Acts as a menu for the customer screens: it shows the activity_customer layout and handles three
 * buttons, which close it or open the customer search or settings screen. Nothing is passed to the
 * started screens and nothing is read back from them.
 */
package com.cyvefen.android.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;

public class CustomerActivity extends BasicActivity {

    //***********************************************************
    // Life Cycle
    //***********************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Launch Boilerplate
        // ********************
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
    }

    //***********************************************************
    // Events
    //***********************************************************
    public void backButtonPress(View view) {
        this.finish();
    }

    public void searchButtonPress(View view) {
        // A plain explicit intent with no extras; this screen stays on the back stack under the
        // search screen.
        Intent intent = new Intent(this, SearchCustomerActivity.class);
        startActivity(intent);
    }

    public void settingButtonPress(View view) {
        Intent intent = new Intent(this, CustomerSettingActivity.class);
        startActivity(intent);
    }
}
