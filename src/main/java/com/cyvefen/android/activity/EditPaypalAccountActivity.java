/*
 * Edits the shop's PayPal account, which is kept on the shop object held by AppGlobal. onCreate
 * fills the field from the shared shop. saveButtonPress accepts an empty field or a value that
 * AppGlobal.isEmailValid approves, then locks the form and sends the shop id and account to the
 * update service. After a confirmed success the listener stores the account on the shared shop and
 * closes without setting a result. Failures show a toast, and the form is unlocked after each
 * reply.
 */
package com.cyvefen.android.activity;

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

import org.json.JSONObject;

public class EditPaypalAccountActivity extends BasicActivity {

	private EditText accountEdit;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_edit_paypal_account);

		accountEdit = (EditText) findViewById(R.id.editPayPalAccountEdit);
		saveButton = (Button) findViewById(R.id.editPayPalAccountSaveButton);

		accountEdit.setText(AppGlobal.getInstance().getShop().getPaypalAccount());
	}

	public void backButtonPress(View view) {
		finish();
	}

	public void saveButtonPress(View view) {
		
		// Empty text passes, so the account can be cleared; non-empty text must pass the email
		// check. A rejected value shows a toast and sends nothing.
		if (!TextUtils.isEmpty(accountEdit.getText().toString()) && !AppGlobal.isEmailValid(accountEdit.getText().toString())) {
			Toast.makeText(getApplicationContext(), "输入的PayPal账号格式不正确 (需电子邮件格式)", Toast.LENGTH_LONG).show();

		} else {

			// Locking keeps the stored account equal to the one sent and blocks a second request.
			accountEdit.setEnabled(false);
			saveButton.setEnabled(false);

			saveButton.setText("保存中...");

			ServiceAdapter adapter = new ServiceAdapter(
					"edit_paypal_account/update_paypal_account", true,
					new ServiceAdapter.Listener() {

						@Override
						public void onComplete(String status, JSONObject response) {
							if (status.equals("SUCCESS")) {

								try {
									String returnData = response
											.getString("return_data");

									if (returnData.equals("SUCCESS")) {

										// Writing to the shared shop is how the new account
										// reaches other screens, because no result intent is
										// returned.
										AppGlobal.getInstance().getShop().setPaypalAccount(accountEdit.getText().toString());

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

							// Reached after every branch, so the user can correct the input and
							// retry.
							accountEdit.setEnabled(true);
							saveButton.setEnabled(true);

							saveButton.setText("保存");
						}
					});

			adapter.execute(new Pair<String, String>("shop_id", AppGlobal
					.getInstance().getShop().getShopId()), new Pair<String, String>(
					"paypal_account", accountEdit.getText().toString()));
		}
	}

}
