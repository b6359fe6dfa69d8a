/*
 * Lets the user change an order's customer name and passes the edited order back to the screen
 * that opened it. onCreate takes the OrderItem from the launching intent and shows its current
 * name. saveButtonPress locks the form and sends shop id, order id and the new name to the update
 * service through ServiceAdapter. Only when both the call status and return_data report success
 * does the listener store the name in the OrderItem, return it as RESULT_OK data and close; every
 * other outcome shows a failure toast and unlocks the form.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.OrderItem;

import org.json.JSONObject;

public class EditOrderDetailsCustomerNameActivity extends BasicActivity {

	private OrderItem orderItem;

	private EditText nameEdit;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_edit_order_details_customer_name);

		Bundle extras = this.getIntent().getExtras();

		// The caller must put a serializable OrderItem under this key; this copy is the one edited
		// and returned on success.
		orderItem = (OrderItem) extras.getSerializable("orderItem");

		nameEdit = (EditText) findViewById(R.id.editOrderDetailsCustomerNameEdit);
		saveButton = (Button) findViewById(R.id.editOrderDetailsCustomerNameSaveButton);

		nameEdit.setText(orderItem.getCustomerName());
	}

	public void backButtonPress(View view) {
		finish();
	}

	public void saveButtonPress(View view) {

		// Locking the field keeps its text fixed until the reply arrives, so the name stored on
		// success is the one that was sent; locking the button stops a second tap from starting a
		// parallel request.
		nameEdit.setEnabled(false);
		saveButton.setEnabled(false);

		saveButton.setText("保存中...");

		ServiceAdapter adapter = new ServiceAdapter(
				"edit_order_details_customer_name/update_customer_name", true,
				new ServiceAdapter.Listener() {

					@Override
					public void onComplete(String status, JSONObject response) {
						// Success is checked at two levels: status describes the call itself,
						// while return_data says whether the server accepted the change.
						if (status.equals("SUCCESS")) {

							try {
								String returnData = response
										.getString("return_data");

								if (returnData.equals("SUCCESS")) {

									orderItem.setCustomerName(nameEdit
											.getText().toString());

									Bundle bundle = new Bundle();

									bundle.putSerializable("orderItem",
											orderItem);

									Intent mIntent = new Intent();
									mIntent.putExtras(bundle);
									setResult(Activity.RESULT_OK, mIntent);

									finish();
								} else {
									Toast.makeText(getApplicationContext(),
											"保存失败", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), "保存失败",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "保存失败",
									Toast.LENGTH_LONG).show();
						}

						// Reached after every branch, so a failed save leaves the form editable
						// for another try.
						nameEdit.setEnabled(true);
						saveButton.setEnabled(true);

						saveButton.setText("保存");
					}
				});

		adapter.execute(new Pair<String, String>("shop_id", AppGlobal
				.getInstance().getShop().getShopId()), new Pair<String, String>(
				"order_id", orderItem.getOrderId()), new Pair<String, String>(
				"customer_name", nameEdit.getText().toString()));
	}

}
