/*
 * Edits the shop's other payment account, which is kept on the shop object held by AppGlobal.
 * onCreate shows the current bank account from that shared shop. saveButtonPress locks the form
 * and sends the shop id and the new text to the update service. On a confirmed success the
 * listener writes the text back into the shared shop and closes. No result intent is set, so other
 * screens see the change only through AppGlobal.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import org.json.JSONObject;

public class EditOtherPaymentAccountActivity extends BasicActivity {

	private EditText accountEdit;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_edit_other_payment_account);

		accountEdit = (EditText) findViewById(R.id.editOtherPaymentAccountAccountEdit);
		saveButton = (Button) findViewById(R.id.editOtherPaymentAccountSaveButton);

		// Reads the bank account field of the shared shop, the same field written back after a
		// successful save.
		accountEdit.setText(AppGlobal.getInstance().getShop().getBankAccount());
	}

	public void backButtonPress(View view) {
		finish();
	}

	public void saveButtonPress(View view) {

		// Keeps the text and the single request stable until the reply arrives.
		accountEdit.setEnabled(false);
		saveButton.setEnabled(false);

		saveButton.setText("保存中...");

		ServiceAdapter adapter = new ServiceAdapter(
				"edit_other_payment_account/update_other_account", true,
				new ServiceAdapter.Listener() {

					@Override
					public void onComplete(String status, JSONObject response) {
						if (status.equals("SUCCESS")) {

							try {
								String returnData = response
										.getString("return_data");

								if (returnData.equals("SUCCESS")) {

									// Updates the global shop in place, so any screen that later
									// reads it through AppGlobal gets the new account without
									// reloading.
									AppGlobal.getInstance()
											.getShop()
											.setBankAccount(
													accountEdit.getText()
															.toString());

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

						// Runs on every outcome so the form can be used again after a failure.
						accountEdit.setEnabled(true);
						saveButton.setEnabled(true);

						saveButton.setText("保存");
					}
				});

		// Only the shop id and account text are sent; no order is involved.
		adapter.execute(new Pair<String, String>("shop_id", AppGlobal
				.getInstance().getShop().getShopId()), new Pair<String, String>(
				"other_account", accountEdit.getText().toString()));
	}

}
