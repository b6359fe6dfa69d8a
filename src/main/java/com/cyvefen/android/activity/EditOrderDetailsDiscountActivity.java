/*
 * Lets the user change an order's discount, recomputes the order amount locally and passes the
 * updated OrderItem back to the opening screen. onCreate reads the OrderItem from the intent and
 * shows its discount. saveButtonPress first rejects text that AppGlobal.isDouble does not accept;
 * valid input locks the form and is sent with shop and order ids to the discount service. When the
 * call and return_data both report success, the listener adjusts the amount, stores the formatted
 * discount, returns the item as RESULT_OK data and finishes; otherwise it shows a failure toast.
 * The form is unlocked at the end of every reply.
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

public class EditOrderDetailsDiscountActivity extends BasicActivity {

	private OrderItem orderItem;

	private EditText discountEdit;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_edit_order_details_discount);

		Bundle extras = this.getIntent().getExtras();

		// The caller must supply a serializable OrderItem under this key; its amount and discount
		// are both rewritten on success.
		orderItem = (OrderItem) extras.getSerializable("orderItem");

		discountEdit = (EditText) findViewById(R.id.editOrderDetailsDiscountEdit);
		saveButton = (Button) findViewById(R.id.editOrderDetailsDiscountSaveButton);

		discountEdit.setText(orderItem.getDiscount());
	}

	public void backButtonPress(View view) {
		finish();
	}

	public void saveButtonPress(View view) {

		// Invalid input stops here with a toast: nothing is locked and no request is made.
		if (!AppGlobal.isDouble(discountEdit.getText().toString())) {

			Toast.makeText(getApplicationContext(), "请输入有效的折扣",
					Toast.LENGTH_LONG).show();

		} else {

			// The locked field guarantees that the value re-read in the success branch is the same
			// one sent to the server.
			discountEdit.setEnabled(false);
			saveButton.setEnabled(false);

			saveButton.setText("保存中...");

			ServiceAdapter adapter = new ServiceAdapter(
					"edit_order_details_discount/update_discount", true,
					new ServiceAdapter.Listener() {

						@Override
						public void onComplete(String status,
								JSONObject response) {
							if (status.equals("SUCCESS")) {

								try {
									String returnData = response
											.getString("return_data");

									if (returnData.equals("SUCCESS")) {

										// New amount = old amount + entered discount − stored
										// discount; for example amount "100", stored discount "10"
										// and entry "15" give 100 + 15 − 10 = 105, which is then
										// formatted. This must run before setDiscount, because it
										// reads the old discount.
										orderItem
												.setAmount(AppGlobal
														.moneyFormatString(AppGlobal
																.parseDouble(
																		orderItem
																				.getAmount())
																.doubleValue()
																+ AppGlobal
																		.parseDouble(
																				discountEdit
																						.getText()
																						.toString())
																		.doubleValue()
																- Double.valueOf(
																		orderItem
																				.getDiscount())
																		.doubleValue()));

										// The discount is kept in the same money string format as
										// the amount.
										orderItem.setDiscount(AppGlobal
												.moneyFormatString(discountEdit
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

							// Runs after every branch, including after finish(), so a failed save
							// can be retried.
							discountEdit.setEnabled(true);
							saveButton.setEnabled(true);

							saveButton.setText("保存");
						}
					});

			adapter.execute(new Pair<String, String>("shop_id", AppGlobal
					.getInstance().getShop().getShopId()), new Pair<String, String>(
					"order_id", orderItem.getOrderId()), new Pair<String, String>(
					"discount", discountEdit.getText().toString()));
		}

	}
}
