/*
 * Shows one saved exchange rate, received as the "exchangeRateItem" extra, so it can be updated or
 * deleted. Both actions lock the form, call the server, and on success return the item with an
 * "action" extra of "update" or "delete" under RESULT_OK, then finish. The caller tells the two
 * results apart only by that extra. A failure shows a toast and unlocks the form. The live rate
 * for the fixed pair is requested once, when the screen is created.
 */
package com.cyvefen.android.activity.exchangeRate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopExchangeRateItem;

import org.json.JSONObject;

public class EditExchangeRateActivity extends BasicActivity {

	private EditText valueEdit;
	private Button saveButton;
	private Button deleteButton;
	private TextView liveRateText;
	private TextView currenciesText;
	private ShopExchangeRateItem exchangeRateItem;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_edit_exchange_rate);

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras holding this key, since bundle and item are used
		// without null checks.
		exchangeRateItem = (ShopExchangeRateItem) bundle.getSerializable("exchangeRateItem");
		
		currenciesText = (TextView)findViewById(R.id.editExchangeRateCurrenciesText);
		liveRateText = (TextView)findViewById(R.id.editExchangeRateLiveRateText);
		valueEdit = (EditText)findViewById(R.id.editExchangeRateValueEdit);
		saveButton = (Button)findViewById(R.id.editExchangeRateSaveButton);
		deleteButton = (Button)findViewById(R.id.editExchangeRateDeleteButton);
		
		// Both codes of the stored item must resolve through the global currency list for this
		// label to be built.
		currenciesText.setText(AppGlobal.getInstance().getCurrencyByCode(exchangeRateItem.getFromCurrency()).getCurrencyName() + "(" + exchangeRateItem.getFromCurrency() + ")"
				+ " - " + AppGlobal.getInstance().getCurrencyByCode(exchangeRateItem.getToCurrency()).getCurrencyName() + "("+exchangeRateItem.getToCurrency() + ")");
		valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
		// Pre-fills the stored rate with up to 8 decimal places in the locale's format, which is
		// the same format saveButtonPress parses back.
		valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(exchangeRateItem.getRate(), 8));
		// The pair cannot change on this screen, so a single live-rate request at creation is
		// enough.
		new ServiceAdapter("edit_exchange_rate/get_live_exchange_rate", false, new ServiceAdapter.Listener(){

			@Override
			public void onComplete(String status, JSONObject data) {
				if(status.equals("SUCCESS")){
					try {
						double rate = data.getDouble("return_data");
						liveRateText.setText("当前实时汇率为：" + AppGlobal.getLocalizedStringFromDouble(rate, 8));
					} catch (Exception ignored) {
						liveRateText.setText("实时汇率加载失败");
					}
				}else{
					liveRateText.setText("实时汇率加载失败");
				}
			}

		}).execute(new Pair<String, Object>("from_currency",exchangeRateItem.getFromCurrency()),
				new Pair<String, Object>("to_currency", exchangeRateItem.getToCurrency()));
	}
	
	/**
	 * Finishes without setting a result, so the caller sees a cancel and keeps its list as it was.
	 */
	public void backButtonPress(@SuppressWarnings("UnusedParameters") View view){
		this.finish();
	}
	
	// 保存rate
	public void saveButtonPress(@SuppressWarnings("UnusedParameters") View view){
		// Validation runs before any locking, so invalid input leaves every control enabled.
		if (!AppGlobal.isDouble(valueEdit.getText().toString())) {
    		Toast.makeText(getApplicationContext(), "请输入有效的汇率", Toast.LENGTH_LONG).show();
    		return;
    	}

		// All three controls are locked so a delete cannot start while an update is still waiting
		// for its reply.
		valueEdit.setEnabled(false);
		saveButton.setEnabled(false);
		saveButton.setText("保存中 ...");
		deleteButton.setEnabled(false);
		deleteButton.setText("删除");
		
		new ServiceAdapter("edit_exchange_rate/update_exchange_rate", true, new ServiceAdapter.Listener(){

			@Override
			public void onComplete(String status, JSONObject data) {

				if(status.equals("SUCCESS")){
					try {
						// Success needs both the transport status and a return_data string equal
						// to "SUCCESS"; a missing return_data throws and is reported as a failure.
						if (data.getString("return_data").equals("SUCCESS")) {
							// The local copy takes the new rate only after the server confirms it;
							// the field is still disabled, so this is the same text that was sent.
							exchangeRateItem.setRate(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 8));
							Bundle bundle = new Bundle();
							// "update" tells the caller to replace its copy of the item with the
							// one in this bundle.
							bundle.putString("action", "update");
							bundle.putSerializable("exchangeRateItem", exchangeRateItem);

							Intent mIntent = new Intent();
							mIntent.putExtras(bundle);
							EditExchangeRateActivity.this.setResult(RESULT_OK, mIntent);

							EditExchangeRateActivity.this.finish();
						}else{
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
					} catch (Exception ignored) {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				}
				
				// Runs on every path, including after finish(), so a failed save leaves the form
				// usable.
				valueEdit.setEnabled(true);
				saveButton.setEnabled(true);
				saveButton.setText("保存");
				deleteButton.setEnabled(true);
				deleteButton.setText("删除");
			}
			
		}).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
						new Pair<String, Object>("shop_exchange_rate_id", exchangeRateItem.getShopExchangeRateId()),
						new Pair<String, Object>("rate", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 8)));
	}
	
	// 执行删除
	public void deleteButtonPress(@SuppressWarnings("UnusedParameters") View view){
		// Nothing is locked or sent until the user confirms; the negative button has no listener
		// and simply closes the dialog.
		new AlertDialog.Builder(this).setTitle("删除").setMessage("您确定要删除吗?").setPositiveButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same lock as saving, with the delete button labelled as busy instead of
				// save.
				valueEdit.setEnabled(false);
				saveButton.setEnabled(false);
				saveButton.setText("保存");
				deleteButton.setEnabled(false);
				deleteButton.setText("删除中 ...");
				
				new ServiceAdapter("edit_exchange_rate/delete_exchange_rate", true, new ServiceAdapter.Listener(){

					@Override
					public void onComplete(String status, JSONObject data) {
						if(status.equals("SUCCESS")){
							try {
								if (data.getString("return_data").equals("SUCCESS")) {
									Bundle bundle = new Bundle();
									// "delete" tells the caller to remove the item; it is sent
									// back unchanged so the caller can identify it by its id.
									bundle.putString("action", "delete");
									bundle.putSerializable("exchangeRateItem", exchangeRateItem);

									Intent mIntent = new Intent();
									mIntent.putExtras(bundle);
									EditExchangeRateActivity.this.setResult(RESULT_OK, mIntent);

									EditExchangeRateActivity.this.finish();
								}else{
									Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
								}
							}
							 catch (Exception ignored) {
								Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
						}
						
						// Re-enables the form on every outcome, so a failed delete can be tried
						// again or turned into an edit.
						valueEdit.setEnabled(true);
						saveButton.setEnabled(true);
						saveButton.setText("保存");
						deleteButton.setEnabled(true);
						deleteButton.setText("删除");
					}
					
				}).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
								new Pair<String, Object>("shop_exchange_rate_id", exchangeRateItem.getShopExchangeRateId()));
			}
			
		}).setNegativeButton("取消", null).show();
	}
}
