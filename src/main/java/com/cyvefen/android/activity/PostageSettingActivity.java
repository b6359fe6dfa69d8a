/*
 * Hub screen for postage settings: two buttons open the postage-rule and free-shipping-rule
 * screens for a result, and the back button just finishes.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvefen.android.R;

public class PostageSettingActivity extends BasicActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postage_setting);
	}
	
	public void backButtonPress(View view) {
		finish();
		return;
	}
	
	public void postageRuleButtonPress(View view) {
		// Both launches use request code 0.
		startActivityForResult(new Intent(PostageSettingActivity.this, PostageCalculateActivity.class), 0);
		return;
	}
	
	public void freeShippingRuleButtonPress(View view) {
		startActivityForResult(new Intent(PostageSettingActivity.this, FreeShippingRuleActivity.class), 0);
		return;
	}
}
