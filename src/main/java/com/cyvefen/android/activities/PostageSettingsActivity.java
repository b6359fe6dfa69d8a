package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.cyvefen.android.R;
import com.cyvefen.android.activity.FreeShippingRuleActivity;

/**
 * A menu screen that opens the postage rule and free-shipping rule editors. Request code 0 is used
 * for both, and no result is handled here.
 */
public class PostageSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postage_settings);
    }

    public void postageSettingsBackButtonPress(View v) {
        finish();
    }

    public void postageSettingsPostageRuleButtonPress(View v) {
        Intent i = new Intent(this, PostageRuleActivity.class);
        startActivityForResult(i, 0);
    }

    public void postageSettingsFreeShippingRuleButtonPress(View v) {
        Intent i = new Intent(this, FreeShippingRuleActivity.class);
        startActivityForResult(i, 0);
    }
}
