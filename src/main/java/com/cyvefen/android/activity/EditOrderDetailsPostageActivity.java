/*
 * Lets the user change an order's postage, recomputes the order amount locally and passes the
 * updated OrderItem back to the opening screen. onCreate reads the OrderItem from the intent and
 * shows its postage. saveButtonPress rejects text that AppGlobal.isDouble does not accept; valid
 * input locks the form and is sent with shop and order ids to the postage service. On a confirmed
 * success the listener adjusts the amount, stores the formatted postage, returns the item as
 * RESULT_OK data and finishes; otherwise it shows a failure toast. The form is unlocked after
 * every reply.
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

public class EditOrderDetailsPostageActivity extends BasicActivity {

	private OrderItem orderItem;

	private EditText postageEdit;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_edit_order_details_postage);

		Bundle extras = this.getIntent().getExtras();

		// The caller must supply a serializable OrderItem under this key; its amount and postage
		// are rewritten on success.
		orderItem = (OrderItem) extras.getSerializable("orderItem");

		postageEdit = (EditText) findViewById(R.id.editOrderDetailsPostageEdit);
		saveButton = (Button) findViewById(R.id.editOrderDetailsPostageSaveButton);

		postageEdit.setText(orderItem.getPostage());
	}

	public void backButtonPress(View view) {
		finish();
	}

	public void saveButtonPress(View view) {

		// Invalid input only triggers a toast; the form stays editable and no request is sent.
		if (!AppGlobal.isDouble(postageEdit.getText().toString())) {

			Toast.makeText(getApplicationContext(), "请输入有效的运费",
					Toast.LENGTH_LONG).show();

		} else {

			// Locking the field keeps the value used in the amount calculation equal to the value
			// sent to the server.
			postageEdit.setEnabled(false);
			saveButton.setEnabled(false);

			saveButton.setText("保存中...");

			ServiceAdapter adapter = new ServiceAdapter(
					"edit_order_details_postage/update_postage", true,
					new ServiceAdapter.Listener() {

						@Override
						public void onComplete(String status,
								JSONObject response) {
							if (status.equals("SUCCESS")) {

								try {
									String returnData = response
											.getString("return_data");

									if (returnData.equals("SUCCESS")) {

										// New amount = old amount + entered postage − stored
										// postage; for example amount "50", stored postage "8" and
										// entry "12" give 50 + 12 − 8 = 54 before formatting. This
										// must run before setPostage, because it reads the old
										// postage.
										orderItem
												.setAmount(AppGlobal
														.moneyFormatString(AppGlobal
																.parseDouble(
																		orderItem
																				.getAmount())
																.doubleValue()
																+ AppGlobal
																		.parseDouble(
																				postageEdit
																						.getText()
																						.toString())
																		.doubleValue()
																- Double.valueOf(
																		orderItem
																				.getPostage())
																		.doubleValue()));

										// The postage is stored in the same money string format as
										// the amount.
										orderItem.setPostage(AppGlobal
												.moneyFormatString(postageEdit
														.getText().toString()));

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
									Toast.makeText(getApplicationContext(),
											"保存失败", Toast.LENGTH_LONG).show();

								}
							} else {
								Toast.makeText(getApplicationContext(), "保存失败",
										Toast.LENGTH_LONG).show();
							}

							// Runs after every outcome so the user can edit and retry.
							postageEdit.setEnabled(true);
							saveButton.setEnabled(true);

							saveButton.setText("保存");
						}
					});

			adapter.execute(new Pair<String, String>("shop_id", AppGlobal
					.getInstance().getShop().getShopId()), new Pair<String, String>(
					"order_id", orderItem.getOrderId()), new Pair<String, String>(
					"postage", postageEdit.getText().toString()));
		}

	}
}
