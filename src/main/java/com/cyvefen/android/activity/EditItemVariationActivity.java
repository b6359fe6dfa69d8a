/*
 * Screen for editing one variation of an item: onCreate fills the form from the ItemItem and
 * ItemVariationItem passed as intent extras, and the save and delete buttons either change that
 * variation locally or send it to the server through ServiceAdapter. When the item id is "0", the
 * screen only checks the value against the item's other variations and returns the result to the
 * caller. Otherwise it locks the form, posts the fields, and unlocks it when the listener runs.
 * Each successful path returns RESULT_OK with the variation and an "action" of "update" or
 * "delete".
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class EditItemVariationActivity extends BasicActivity {

	/**
	 * Editable fields mirror the variation's properties one to one; the expiry date is a TextView
	 * because it is set only through the date picker.
	 */
	private EditText valueEdit;
	private EditText priceEdit;
	private EditText stockEdit;
	private EditText postageEdit;
	private EditText weightEdit;
	private EditText skuEdit;
	private EditText onSalePriceEdit;
	private TextView onSaleExpiryText;

	/**
	 * The extra fields stay hidden until moreContentPress reveals the section and hides this link.
	 */
	private TextView moreContentText;
	private LinearLayout moreContentSection;

	/**
	 * Both come from the launching intent; onCreate casts them without null checks, so callers
	 * must supply both extras.
	 */
	private ItemItem itemItem;
	private ItemVariationItem variationItem;

	private Button saveButton;
	private Button deleteButton;

	/**
	 * Built once in onCreate and reused on every expiryDatePress; its initial date is the day the
	 * screen was created, not the stored expiry.
	 */
	private DatePickerDialog onSaleExpiryDateDialog;

	/**
	 * Field order matters: the intent extras must be read before the setText calls, which read
	 * from variationItem.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_item_variation);

		Bundle bundle = getIntent().getExtras();
		itemItem = (ItemItem)bundle.getSerializable("itemItem");
		variationItem = (ItemVariationItem)bundle.getSerializable("variationItem");

		valueEdit = (EditText)findViewById(R.id.editItemVariationValueEdit);
		priceEdit = (EditText)findViewById(R.id.editItemVariationPriceEdit);
		stockEdit = (EditText)findViewById(R.id.editItemVariationStockEdit);
		postageEdit = (EditText)findViewById(R.id.editItemVariationPostageEdit);
		weightEdit = (EditText)findViewById(R.id.editItemVariationWeightEdit);
		skuEdit = (EditText)findViewById(R.id.editItemVariationSKUEdit);
		onSalePriceEdit = (EditText)findViewById(R.id.editItemVariationOnSalePriceEdit);
		onSaleExpiryText = (TextView)findViewById(R.id.editItemVariationOnSaleExpiryText);

		moreContentText = (TextView)findViewById(R.id.editItemVariationMoreContentText);
		moreContentSection = (LinearLayout)findViewById(R.id.editItemVariationMoreContentSection);

		saveButton = (Button)findViewById(R.id.editItemVariationSaveButton);
		deleteButton = (Button)findViewById(R.id.editItemVariationDeleteButton);

		valueEdit.setText(variationItem.getVariationValue());
		priceEdit.setText(variationItem.getPrice());
		postageEdit.setText(variationItem.getPostage());
		weightEdit.setText(variationItem.getWeight());
		stockEdit.setText(variationItem.getStock());
		skuEdit.setText(variationItem.getSku());
		onSalePriceEdit.setText(variationItem.getOnSalePrice());
		onSaleExpiryText.setText(variationItem.getOnSaleExpiryDate());

		// DatePicker reports a zero-based month, the same as Calendar.set, so the listener passes
		// it straight through; US locale keeps the digits in the formatted date ASCII.
		Calendar onSaleExpiryCalendar = Calendar.getInstance();
		onSaleExpiryDateDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, dayOfMonth);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				onSaleExpiryText.setText(dateFormat.format(calendar.getTime()));
			}
		}, onSaleExpiryCalendar.get(Calendar.YEAR), onSaleExpiryCalendar.get(Calendar.MONTH), onSaleExpiryCalendar.get(Calendar.DAY_OF_MONTH));
		// The transparent window background is set here; the two buttons below pass the dialog
		// itself as their listener, so the positive button commits the picked date through
		// onDateSet.
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		onSaleExpiryDateDialog.getWindow().setBackgroundDrawable(colorDrawable);
		onSaleExpiryDateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", onSaleExpiryDateDialog);
		onSaleExpiryDateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", onSaleExpiryDateDialog);
	}

	/**
	 * Only the scanner is launched for a result, so the request code is not checked; any OK result
	 * writes the scanned text into the SKU field.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			String result = data.getStringExtra("scan_result");
			skuEdit.setText(result);
		}
	}

	/**
	 * One-way reveal: nothing in this screen hides the section again.
	 */
	public void moreContentPress(View view) {
		moreContentSection.setVisibility(View.VISIBLE);
		moreContentText.setVisibility(View.GONE);
	}

	/**
	 * The value field is disabled only while a save or delete request is running, so this stops
	 * the date from changing during a request.
	 */
	public void expiryDatePress(View view) {
		if (valueEdit.isEnabled()) {
			onSaleExpiryDateDialog.show();
		}
	}

	public void backButtonPress(View view) {
		this.finish();
	}

	/**
	 * The scanned code comes back through onActivityResult.
	 */
	public void scanButtonPress(View view) {
		Intent intent = new Intent(EditItemVariationActivity.this, ScannerActivity.class);
		startActivityForResult(intent, 90);
	}

	/**
	 * Checks run in order: empty value, then a price that AppGlobal.isDouble rejects, then the
	 * item-id branch. Only the first failing check shows a toast.
	 */
	public void saveButtonPress(View view) {
		if (TextUtils.isEmpty(valueEdit.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请输入规格选项", Toast.LENGTH_LONG).show();
		} else if (!AppGlobal.isDouble(priceEdit.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请输入有效的价格", Toast.LENGTH_LONG).show();
		} else if (itemItem.getItemId().equals("0")) {
			// Local duplicate check: another variation with the same value text counts as a clash,
			// but the entry with this variation's own id is skipped, so saving without renaming
			// passes. The loop does not stop early, but the result is the same.
			boolean isExisted = false;
			for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
				if (itemVariationItem.getVariationValue().equals(valueEdit.getText().toString()) && !itemVariationItem.getItemVariationId().equals(variationItem.getItemVariationId())) {
					isExisted = true;
				}
			}

			if (isExisted) {
				Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
			} else {
				// Money-like fields are stored after AppGlobal.moneyFormatString; stock, SKU and
				// the date are stored as typed.
				variationItem.setVariationValue(valueEdit.getText().toString());
				variationItem.setPrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
				variationItem.setPostage(AppGlobal.moneyFormatString(postageEdit.getText().toString()));
				variationItem.setWeight(AppGlobal.moneyFormatString(weightEdit.getText().toString()));
				variationItem.setStock(stockEdit.getText().toString());
				variationItem.setSku(skuEdit.getText().toString());
				variationItem.setOnSalePrice(AppGlobal.moneyFormatString(onSalePriceEdit.getText().toString()));
				variationItem.setOnSaleExpiryDate(onSaleExpiryText.getText().toString());

				// The caller gets the same variationItem instance back, with "action" set to
				// "update", so it can replace its entry.
				Bundle bundle = new Bundle();
				bundle.putSerializable("variationItem", variationItem);
				bundle.putString("action", "update");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else {
			// Locking every field and both buttons blocks a second save or a delete while this
			// request runs; the listener below always unlocks them.
			valueEdit.setEnabled(false);
			priceEdit.setEnabled(false);
			stockEdit.setEnabled(false);
			postageEdit.setEnabled(false);
			weightEdit.setEnabled(false);
			skuEdit.setEnabled(false);
			onSalePriceEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
			deleteButton.setEnabled(false);

			// The callback runs after the request. Only status "SUCCESS" with return_data
			// "SUCCESS" updates the variation and closes the screen. "EXIST" shows the duplicate
			// toast. Any other value, a missing key (JSONException), or a failed status shows the
			// generic failure toast and leaves the screen open.
			ServiceAdapter work = new ServiceAdapter("edit_item_variation/update_variation", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String status, JSONObject response) {
					if (status.equals("SUCCESS")) {
						try {
							String returnData = response.getString("return_data");
							if (returnData.equals("SUCCESS")) {
								// The fields are read again here, not captured before the request;
								// since they are disabled during the call, they still hold the
								// values that were sent.
								variationItem.setVariationValue(valueEdit.getText().toString());
								variationItem.setPrice(AppGlobal.moneyFormatString(priceEdit.getText().toString()));
								variationItem.setPostage(AppGlobal.moneyFormatString(postageEdit.getText().toString()));
								variationItem.setWeight(AppGlobal.moneyFormatString(weightEdit.getText().toString()));
								variationItem.setStock(stockEdit.getText().toString());
								variationItem.setSku(skuEdit.getText().toString());
								variationItem.setOnSalePrice(AppGlobal.moneyFormatString(onSalePriceEdit.getText().toString()));
								variationItem.setOnSaleExpiryDate(onSaleExpiryText.getText().toString());

								Bundle bundle = new Bundle();
								bundle.putSerializable("variationItem", variationItem);
								bundle.putString("action", "update");
								Intent intent = new Intent();
								intent.putExtras(bundle);
								setResult(RESULT_OK, intent);
								finish();
							} else if (returnData.equals("EXIST")) {
								Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							}
						} catch (Exception exception) {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}

					// This runs on every outcome, including after finish(), so a failed save
					// leaves the form editable again.
					valueEdit.setEnabled(true);
					priceEdit.setEnabled(true);
					stockEdit.setEnabled(true);
					postageEdit.setEnabled(true);
					weightEdit.setEnabled(true);
					skuEdit.setEnabled(true);
					onSalePriceEdit.setEnabled(true);
					saveButton.setEnabled(true);
					saveButton.setText("保存");
					deleteButton.setEnabled(true);
				}
			});

			// The request sends the raw field text, while the local copy above stores the
			// formatted money values.
			ArrayList<Pair<String,String>> pairs = new ArrayList<Pair<String,String>>();
			pairs.add(new Pair<String,String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
			pairs.add(new Pair<String,String>("item_id", variationItem.getItemId()));
			pairs.add(new Pair<String,String>("variation_id", variationItem.getItemVariationId()));
			pairs.add(new Pair<String,String>("value", valueEdit.getText().toString()));
			pairs.add(new Pair<String,String>("price", priceEdit.getText().toString()));
			pairs.add(new Pair<String,String>("stock", stockEdit.getText().toString()));
			pairs.add(new Pair<String,String>("postage", postageEdit.getText().toString()));
			pairs.add(new Pair<String,String>("weight", weightEdit.getText().toString()));
			pairs.add(new Pair<String,String>("sku", skuEdit.getText().toString()));
			pairs.add(new Pair<String,String>("on_sale_price", onSalePriceEdit.getText().toString()));
			pairs.add(new Pair<String,String>("on_sale_expiry_date", onSaleExpiryText.getText().toString()));
			// Pair is generic, so a raw Pair array is created from the list to match the varargs
			// of execute.
			work.execute(pairs.toArray(new Pair[pairs.size()]));
		}
	}

	/**
	 * The confirm dialog has a negative button with no listener, so cancel only closes the dialog.
	 */
	public void deleteButtonPress(View view) {
		new AlertDialog.Builder(EditItemVariationActivity.this)
			.setTitle("删除")
			.setMessage("您确定要删除吗?")
			.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This mirrors the save path: when the item id is "0", the variation is
					// returned with "action" "delete" and no server call is made.
					if (itemItem.getItemId().equals("0")) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("variationItem", variationItem);
						bundle.putString("action", "delete");
						Intent intent = new Intent();
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// The form is locked the same way as during a save, but the delete button
						// shows the progress text instead of the save button.
						valueEdit.setEnabled(false);
						priceEdit.setEnabled(false);
						stockEdit.setEnabled(false);
						postageEdit.setEnabled(false);
						weightEdit.setEnabled(false);
						skuEdit.setEnabled(false);
						onSalePriceEdit.setEnabled(false);
						saveButton.setEnabled(false);
						deleteButton.setEnabled(false);
						deleteButton.setText("删除中...");

						// Only return_data "SUCCESS" finishes with a delete result. Any other
						// reply, a parse error or a failed status shows the same failure toast,
						// and the form is then unlocked.
						ServiceAdapter work = new ServiceAdapter("edit_item_variation/delete_variation", true, new ServiceAdapter.Listener() {
							@Override
							public void onComplete(String status, JSONObject response) {
								if (status.equals("SUCCESS")) {
									try {
										String returnData = response.getString("return_data");
										if (returnData.equals("SUCCESS")) {
											Bundle bundle = new Bundle();
											bundle.putSerializable("variationItem", variationItem);
											bundle.putString("action", "delete");
											Intent intent = new Intent();
											intent.putExtras(bundle);
											setResult(RESULT_OK, intent);
											finish();
										} else {
											Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
										}
									} catch (Exception exception) {
										Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
								}

								valueEdit.setEnabled(true);
								priceEdit.setEnabled(true);
								stockEdit.setEnabled(true);
								postageEdit.setEnabled(true);
								weightEdit.setEnabled(true);
								skuEdit.setEnabled(true);
								onSalePriceEdit.setEnabled(true);
								saveButton.setEnabled(true);
								deleteButton.setEnabled(true);
								deleteButton.setText("删除");
							}
						});

						// The delete request carries only the ids needed to find the variation,
						// not the form values.
						ArrayList<Pair<String,String>> pairs = new ArrayList<Pair<String,String>>();
						pairs.add(new Pair<String,String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
						pairs.add(new Pair<String,String>("item_id", variationItem.getItemId()));
						pairs.add(new Pair<String,String>("variation_id", variationItem.getItemVariationId()));
						work.execute(pairs.toArray(new Pair[pairs.size()]));
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}
}
