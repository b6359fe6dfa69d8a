/*
 * Edits the SKU of an item or of one of its variations, with the mode chosen by the "update"
 * extra. The value can be typed, or filled from ScannerActivity through startActivityForResult and
 * onActivityResult. saveButtonPress either sets the SKU in memory when the item id is "0", or
 * posts it to "edit_item_sku/update_sku" and sets it only after a success reply. In both cases it
 * returns the edited object with the same "update" code and finishes. Only the item and variation
 * modes act on save.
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

public class EditItemSKUActivity extends BasicActivity {
	/**
	 * These values match the corresponding mode codes in EditItemPriceActivity, so a caller can
	 * pass one code to either screen.
	 */
	public static final int UPDATE_VARIATION	= 583;
	public static final int UPDATE_ITEM			= 861;
	public static final int UPDATE_BULK			= 18;
	
	private int updateMethod = 0;
	private ItemItem itemItem;
	private ItemVariationItem variationItem;
	
	private TextView titleText;
	private EditText valueEdit;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_item_sku);

		Bundle extras = getIntent().getExtras();
		
		updateMethod = extras.getInt("update");
		itemItem = (ItemItem)extras.getSerializable("itemItem");
		// variationItem is read only in variation mode, so that mode needs it in the extras.
		if (extras.getSerializable("variationItem") != null)
			variationItem = (ItemVariationItem)extras.getSerializable("variationItem");
		
		titleText = (TextView)findViewById(R.id.editItemSKUTitleText);
		valueEdit = (EditText)findViewById(R.id.editItemSKUEdit);
		saveButton = (Button)findViewById(R.id.editItemSKUSaveButton);
		
		titleText.setText("更新编号(SKU)");
		
		// Modes other than item and variation leave the field empty.
		if (updateMethod == UPDATE_ITEM)
			valueEdit.setText(itemItem.getSku());
		else if (updateMethod == UPDATE_VARIATION)
			valueEdit.setText(variationItem.getSku());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any RESULT_OK result replaces the field with the "scan_result" extra. The request code
		// is not checked, so this relies on the scanner being the only activity started for a
		// result here.
		if (resultCode == RESULT_OK)
			valueEdit.setText(data.getStringExtra("scan_result"));
	}

	public void backButtonPress(View view) {
		finish();
	}

	public void scanButtonPress(View view) {
		Intent intent = new Intent(this, ScannerActivity.class);
		startActivityForResult(intent, 90);
	}

	/**
	 * Unlike the price screen, there is no check on the input: whatever text is in the field,
	 * including an empty one, is stored as the SKU.
	 */
	public void saveButtonPress(View view) {
		if (updateMethod == UPDATE_ITEM) {
			if (itemItem.getItemId().equals("0")) {
				itemItem.setSku(valueEdit.getText().toString());
				
				Bundle bundle = new Bundle();
				bundle.putInt("update", updateMethod);
				bundle.putSerializable("itemItem", itemItem);
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// Locking the field keeps the SKU fixed until the callback reads it back to store
				// it.
				valueEdit.setEnabled(false);
				saveButton.setEnabled(false);
				saveButton.setText("保存中...");
				
				new ServiceAdapter("edit_item_sku/update_sku", true, new ServiceAdapter.Listener() {
					@Override
					public void onComplete(String status, JSONObject json) {
						// Both the adapter status and "return_data" must be "SUCCESS". A missing
						// field throws inside the try and shows the same failure toast.
						if (status.equals("SUCCESS")) {
							try {
								if (json.getString("return_data").equals("SUCCESS")) {
									itemItem.setSku(valueEdit.getText().toString());
									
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
						// The controls are re-enabled after every outcome, so a failed save can be
						// retried.
						valueEdit.setEnabled(true);
						saveButton.setEnabled(true);
						saveButton.setText("保存");
					}
				}).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
							new Pair("item_id", itemItem.getItemId()),
							new Pair("item_variation", ""),
							new Pair("sku", valueEdit.getText().toString()));
			}
		} else if (updateMethod == UPDATE_VARIATION) {
			if (itemItem.getItemId().equals("0")) {
				variationItem.setSku(valueEdit.getText().toString());
				
				Bundle bundle = new Bundle();
				bundle.putInt("update", updateMethod);
				// The variation result goes back under "variationItem", not "itemItem".
				bundle.putSerializable("variationItem", variationItem);
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				valueEdit.setEnabled(false);
				saveButton.setEnabled(false);
				saveButton.setText("保存中...");
				
				new ServiceAdapter("edit_item_sku/update_sku", true, new ServiceAdapter.Listener() {
					@Override
					public void onComplete(String status, JSONObject json) {
						if (status.equals("SUCCESS")) {
							try {
								if (json.getString("return_data").equals("SUCCESS")) {
									variationItem.setSku(valueEdit.getText().toString());
									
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
							new Pair("sku", valueEdit.getText().toString()));
			}
		}
	}
}
