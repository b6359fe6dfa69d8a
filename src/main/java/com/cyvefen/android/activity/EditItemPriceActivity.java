/*
 * Edits a price for one item, one variation, or all variations of an item, with the mode chosen by
 * the integer "update" extra matched against the four constants. onCreate reads the item (and an
 * optional variation) from the launching intent, then sets the title and the prefilled value.
 * saveButtonPress checks that the entry is a number, then either changes the objects in memory or
 * sends the change to a service endpoint and applies it only after a success reply. Either way the
 * edited object goes back to the caller through setResult with the same "update" code, and the
 * activity finishes.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

/**
 * Every mode has the same shape. When the item id is "0" the change is applied in memory with no
 * network call. Otherwise the form is locked, a ServiceAdapter request is sent, and the in-memory
 * change happens only in its success callback.
 */
public class EditItemPriceActivity extends BasicActivity {
	/**
	 * These mode codes are compared with the "update" extra and echoed back in the result.
	 * UPDATE_VARIATION, UPDATE_ITEM and UPDATE_BULK have the same values as in
	 * EditItemSKUActivity.
	 */
	public static final int UPDATE_VARIATION		= 583;
	public static final int UPDATE_ITEM				= 861;
	public static final int UPDATE_BULK				= 18;
	public static final int UPDATE_BULK_BY_RATE		= 167;

	private int updateMethod = 0;
	private ItemItem itemItem;
	private ItemVariationItem variationItem;

	private TextView titleText;
	private EditText valueEdit;
	private TextView hintText;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_item_price);

		Bundle extras = getIntent().getExtras();
		
		// Bundle.getInt returns 0 when the key is absent. Since 0 matches no mode, the
		// single-price title is shown, nothing is prefilled, and save does nothing after the
		// number check.
		updateMethod = extras.getInt("update");
		itemItem = (ItemItem)extras.getSerializable("itemItem");
		// Only UPDATE_VARIATION reads variationItem, so callers using that mode must pass it. In
		// other modes it can be omitted and stays null.
		if (extras.getSerializable("variationItem") != null)
			variationItem = (ItemVariationItem)extras.getSerializable("variationItem");
		
		titleText = (TextView)findViewById(R.id.editItemPriceTitleText);
		valueEdit = (EditText)findViewById(R.id.editItemPriceEdit);
		hintText = (TextView)findViewById(R.id.editItemPriceHintText);
		saveButton = (Button)findViewById(R.id.editItemPriceSaveButton);
		
		// The hint is hidden by default and shown only for the rate mode, where the entered number
		// is a multiplier rather than a price.
		hintText.setVisibility(View.GONE);
		
		if (updateMethod == UPDATE_BULK)
			titleText.setText("批量更新价格");
		else if (updateMethod == UPDATE_BULK_BY_RATE) {
			titleText.setText("批量更新价格 (按比例)");
			hintText.setVisibility(View.VISIBLE);
		}
		else
			titleText.setText("更新价格");
		
		// Single-item and single-variation modes prefill the current price, and bulk starts at
		// "0". Rate mode leaves the field empty, so the user must type a rate.
		if (updateMethod == UPDATE_ITEM)
			valueEdit.setText(itemItem.getPrice());
		else if (updateMethod == UPDATE_VARIATION)
			valueEdit.setText(variationItem.getPrice());
		else if (updateMethod == UPDATE_BULK)
			valueEdit.setText("0");
	}
	
	public void backButtonPress(View view) {
		finish();
	}
	
	public void saveButtonPress(View view) {
		// AppGlobal.isDouble guards every mode, including the rate mode, so a non-numeric entry
		// only shows a toast and keeps the screen open.
		if (!AppGlobal.isDouble(valueEdit.getText().toString()))
			Toast.makeText(getApplicationContext(), "请输入正确的价格", Toast.LENGTH_LONG).show();
		else {
			if (updateMethod == UPDATE_BULK) {
				// An item id of "0" takes the local path: every variation gets the entered price
				// formatted by AppGlobal.moneyFormatString, and the whole item is returned.
				if (itemItem.getItemId().equals("0")) {
					for (ItemVariationItem  variation : itemItem.getItemVariations())
						variation.setPrice(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
					
					Bundle bundle = new Bundle();
					bundle.putInt("update", updateMethod);
					bundle.putSerializable("itemItem", itemItem);
					
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Disabling the field and the button blocks a second submission and keeps the
					// text fixed, because the callback rereads valueEdit to apply the price.
					valueEdit.setEnabled(false);
					saveButton.setEnabled(false);
					saveButton.setText("保存中...");
					
					new ServiceAdapter("edit_item_price/bulk_update_price", true, new ServiceAdapter.Listener() {
						@Override
						public void onComplete(String status, JSONObject json) {
							// Success needs both the adapter status and the "return_data" field to
							// equal "SUCCESS". If the field is missing, getString throws, and the
							// catch turns that into the same failure toast.
							if (status.equals("SUCCESS")) {
								try {
									if (json.getString("return_data").equals("SUCCESS")) {
										for (ItemVariationItem  variation : itemItem.getItemVariations())
											variation.setPrice(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
										
										Bundle bundle = new Bundle();
										bundle.putInt("update", updateMethod);
										bundle.putSerializable("itemItem", itemItem);
										
										Intent intent = new Intent();
										intent.putExtras(bundle);
										setResult(RESULT_OK, intent);
										finish();
									} else
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							// This runs after every outcome, including after finish() on success,
							// so a failed save leaves the form editable for a retry.
							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
								new Pair("item_id", itemItem.getItemId()),
								new Pair("price", valueEdit.getText().toString()));
				}
			} else if (updateMethod == UPDATE_BULK_BY_RATE) {
				// Rate mode multiplies each variation's current price by the entered factor: a
				// variation at 20 with rate 0.5 becomes moneyFormatString(10.0). On the server
				// path, the raw rate is sent as "price_rate" instead of new prices.
				if (itemItem.getItemId().equals("0")) {
					for (ItemVariationItem variation : itemItem.getItemVariations())
						variation.setPrice(AppGlobal.moneyFormatString(AppGlobal.parseDouble(variation.getPrice()) * AppGlobal.parseDouble(valueEdit.getText().toString())));
					
					Bundle bundle = new Bundle();
					bundle.putInt("update", updateMethod);
					bundle.putSerializable("itemItem", itemItem);
					
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					valueEdit.setEnabled(false);
					saveButton.setEnabled(false);
					saveButton.setText("保存中...");
					
					new ServiceAdapter("edit_item_price/bulk_update_price_by_rate", true, new ServiceAdapter.Listener() {
						@Override
						public void onComplete(String status, JSONObject json) {
							if (status.equals("SUCCESS")) {
								try {
									if (json.getString("return_data").equals("SUCCESS")) {
										for (ItemVariationItem variation : itemItem.getItemVariations())
											variation.setPrice(AppGlobal.moneyFormatString(AppGlobal.parseDouble(variation.getPrice()) * AppGlobal.parseDouble(valueEdit.getText().toString())));
										
										Bundle bundle = new Bundle();
										bundle.putInt("update", updateMethod);
										bundle.putSerializable("itemItem", itemItem);
										
										Intent intent = new Intent();
										intent.putExtras(bundle);
										setResult(RESULT_OK, intent);
										finish();
									} else
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
							new Pair("item_id", itemItem.getItemId()),
							new Pair("price_rate", valueEdit.getText().toString()));
				}
			} else if (updateMethod == UPDATE_ITEM) {
				// Item mode sets only the item's own price; its variations are left unchanged.
				if (itemItem.getItemId().equals("0")) {
					itemItem.setPrice(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
					
					Bundle bundle = new Bundle();
					bundle.putInt("update", updateMethod);
					bundle.putSerializable("itemItem", itemItem);
					
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					valueEdit.setEnabled(false);
					saveButton.setEnabled(false);
					saveButton.setText("保存中...");
					
					new ServiceAdapter("edit_item_price/update_price", true, new ServiceAdapter.Listener() {
						@Override
						public void onComplete(String status, JSONObject json) {
							if (status.equals("SUCCESS")) {
								try {
									if (json.getString("return_data").equals("SUCCESS")) {
										itemItem.setPrice(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
										
										Bundle bundle = new Bundle();
										bundle.putInt("update", updateMethod);
										bundle.putSerializable("itemItem", itemItem);
										
										Intent intent = new Intent();
										intent.putExtras(bundle);
										setResult(RESULT_OK, intent);
										finish();
									} else
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
								new Pair("item_id", itemItem.getItemId()),
								new Pair("item_variation", ""),
								new Pair("price", valueEdit.getText().toString()));
				}
			} else if (updateMethod == UPDATE_VARIATION) {
				if (itemItem.getItemId().equals("0")) {
					variationItem.setPrice(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
					
					Bundle bundle = new Bundle();
					bundle.putInt("update", updateMethod);
					// Variation mode returns the edited variation under "variationItem" instead of
					// "itemItem", so the caller must read that key.
					bundle.putSerializable("variationItem", variationItem);
					
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					valueEdit.setEnabled(false);
					saveButton.setEnabled(false);
					saveButton.setText("保存中...");
					
					new ServiceAdapter("edit_item_price/update_price", true, new ServiceAdapter.Listener() {
						@Override
						public void onComplete(String status, JSONObject json) {
							if (status.equals("SUCCESS")) {
								try {
									if (json.getString("return_data").equals("SUCCESS")) {
										variationItem.setPrice(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
										
										Bundle bundle = new Bundle();
										bundle.putInt("update", updateMethod);
										bundle.putSerializable("variationItem", variationItem);
										
										Intent intent = new Intent();
										intent.putExtras(bundle);
										setResult(RESULT_OK, intent);
										finish();
									} else
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
							new Pair("item_id", itemItem.getItemId()),
							new Pair("item_variation", variationItem.getVariationValue()),
							new Pair("price", valueEdit.getText().toString()));
				}
			}
		}
	}
}
