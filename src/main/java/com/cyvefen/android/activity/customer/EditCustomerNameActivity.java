/*
 * Lets the user change one customer's name, saves it on the server, and hands the updated item
 * back to the screen that opened this one. onCreate reads the serialized customer from the
 * launching intent and fills the edit box with its name. saveButtonPress locks the controls and
 * sends every customer field, taking only the name from the edit box. On a confirmed save it
 * writes the new name into the item and returns it with RESULT_OK. Any failure shows a toast and
 * unlocks the controls for another try.
 */
package com.cyvefen.android.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;

import org.json.JSONObject;

public class EditCustomerNameActivity extends BasicActivity {
	private EditText nameEdit;
	private Button saveButton;

	private ShopCustomerItem customerItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_customer_name);

		// The caller must supply a "customerItem" extra, and the result is returned under the same
		// key.
		customerItem = (ShopCustomerItem) getIntent().getExtras().getSerializable("customerItem");

		nameEdit = (EditText) findViewById(R.id.editCustomerNameEdit);
		saveButton = (Button) findViewById(R.id.editCustomerNameSaveButton);
		nameEdit.setText(customerItem.getCustomerName());
	}
	
	public void backButtonPress(View v) {
		finish();
	}

	public void saveButtonPress(View v) {
		// Locking the field and button while the request runs stops the user from editing the text
		// or sending a second save before the reply arrives.
		nameEdit.setEnabled(false);
		saveButton.setEnabled(false);
		saveButton.setText("保存中...");
		// The request carries the whole record. Phone and note come from the stored item so that
		// they are sent back unchanged.
		new ServiceAdapter("edit_customer_name/update_customer", true, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String resultFlag, JSONObject jsonObject) {
				if(resultFlag.equals("SUCCESS")) {
					try{
						// Both the transport flag and "return_data" must be "SUCCESS". A missing
						// key throws and ends in the catch below.
						if(jsonObject.getString("return_data").equals("SUCCESS")) {
							// The item is changed only after the server confirms, so a failed save
							// leaves it as it was.
							customerItem.setCustomerName(nameEdit.getText().toString());

							Bundle data = new Bundle();
							data.putSerializable("customerItem", customerItem);

							Intent result = new Intent();
							result.putExtras(data);
							setResult(RESULT_OK, result);
							finish();
						}
						else {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
					}
					catch(Exception e) {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				}
				// This runs on every outcome, so after a failure the user can edit and retry.
				nameEdit.setEnabled(true);
				saveButton.setEnabled(true);
				saveButton.setText("保存");
			}
		}).execute(
				new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
				new Pair<String, Object>("shop_customer_id", customerItem.getShopCustomerId()),
				new Pair<String, Object>("customer_name", nameEdit.getText().toString()),
				new Pair<String, Object>("customer_phone", customerItem.getCustomerPhone()),
				new Pair<String, Object>("customer_note", customerItem.getNotes()));
	}

}
