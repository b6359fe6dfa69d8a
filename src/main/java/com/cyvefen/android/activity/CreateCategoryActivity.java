/*
 * Collects a category name and posts it with the active shop id, then returns the created
 * CategoryItem to the caller as the "categoryItem" extra of the result Intent. The name field and
 * save button are disabled while the request runs and re-enabled when it completes, whatever the
 * outcome.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;

import org.json.JSONObject;

public class CreateCategoryActivity extends BasicActivity {
	private EditText nameEdit;
	
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_category);
		
		nameEdit = (EditText) this.findViewById(R.id.createCategoryNameEdit);
		saveButton = (Button) this.findViewById(R.id.createCategorySaveButton);
	}
	
	public void backButtonPress(View v) {
		finish();
	}
	
	public void saveButtonPress(View v) {
		// An empty name is rejected here and never sent.
		if (TextUtils.isEmpty(nameEdit.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请输入种类名称", Toast.LENGTH_LONG).show();
		}
		else {
			// Disabling the input and button prevents a second submission while the request is
			// pending.
			nameEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
			
			new ServiceAdapter("create_category/add_category", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String status, JSONObject json) {
					if (status.equals("SUCCESS")) {
						try {
							JSONObject categoryObject = json.getJSONObject("return_data");
							CategoryItem item = new CategoryItem(categoryObject);
							
							// The service reports the outcome through the category id: "-1" means
							// failure and "0" means the name already exists. Any other value is
							// the new category's id and is returned to the caller.
							if (item.getCategoryId().equals("-1")) {
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							}
							else if (item.getCategoryId().equals("0")) {
								Toast.makeText(getApplicationContext(), "种类已经存在", Toast.LENGTH_LONG).show();
							}
							else {
								Bundle bundle = new Bundle();
								bundle.putSerializable("categoryItem", item);
								
								Intent intent = new Intent();
								intent.putExtras(bundle);
								
								setResult(RESULT_OK, intent);
								finish();
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
					
					// Runs on every outcome, including after finish(), so a failed save leaves the
					// form usable again.
					nameEdit.setEnabled(true);
					saveButton.setEnabled(true);
					saveButton.setText("保存");
				}
			}).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<String, String>("category_name", nameEdit.getText().toString()));
		}
	}
}
