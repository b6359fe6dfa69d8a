/*
 * Lets the user define an exchange rate between two currencies and sends it to the server as a new
 * record. The pair starts as CNY to USD. Tapping either currency label opens a context menu built
 * from the global currency list, and each choice refreshes the labels and asks the server for the
 * live rate of the pair. Saving checks the typed rate and locks the form until the server replies.
 * A positive id in the reply hands the created item back to the caller with RESULT_OK and closes
 * the screen.
 */
package com.cyvefen.android.activity.exchangeRate;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopExchangeRateItem;

import org.json.JSONObject;

public class CreateExchangeRateActivity extends BasicActivity {

	/**
	 * Placeholder until a save reply arrives; saveButtonPress replaces it with the item parsed
	 * from the server's return_data.
	 */
	private ShopExchangeRateItem exchangeRateItem = new ShopExchangeRateItem();

	private EditText rateEdit;
	private TextView fromText;
	private TextView toText;
	private TextView liveRateText;
	private Button saveButton;
	private String fromCurrency;
	private String toCurrency;
	/**
	 * Values only need to differ from each other; showMenu holds one of them so the shared menu
	 * handler knows which side it is setting.
	 */
	private static final int MENU_FROM_CURRENCY = 199;
	private static final int MENU_TO_CURRENCY = 200;
	private int showMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_create_exchange_rate);
		rateEdit = (EditText) findViewById(R.id.createExchangeRateValueEdit);
		fromText = (TextView) findViewById(R.id.createExchangeRateFromCurrencyText);
		toText = (TextView) findViewById(R.id.createExchangeRateToCurrencyText);
		liveRateText = (TextView) findViewById(R.id.createExchangeRateLiveRateText);
		saveButton = (Button) findViewById(R.id.createExchangeRateSaveButton);

		// Only digits and the locale's decimal point can be typed, so no minus sign or grouping
		// character can reach the rate field.
		rateEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

		// The defaults must be set before refreshCurrencySelection, which looks both codes up by
		// code to build the labels.
		fromCurrency = "CNY";
		toCurrency = "USD";
		refreshCurrencySelection();
	}

	// 下拉菜单
	@Override
	public void onCreateContextMenu(ContextMenu menu, View target, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, target, menuInfo);

		menu.setHeaderTitle("选择币种");

		// Each item reuses the tapped view's id, so items differ only by title;
		// onContextItemSelected finds the currency by rebuilding the same "name (country)" text.
		for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()) {
			menu.add(Menu.NONE, target.getId(), Menu.NONE,
					currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The super result is ignored and true is always returned, even when no title matched.
		super.onContextItemSelected(item);

		for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()) {
			if (!item.getTitle().equals(currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")"))
				continue;

			// If showMenu was never set (0), a matching title changes neither currency but the
			// labels and live rate still refresh.
			if (showMenu == MENU_FROM_CURRENCY) {
				fromCurrency = currencyItem.getCurrencyCode();
			} else if (showMenu == MENU_TO_CURRENCY) {
				toCurrency = currencyItem.getCurrencyCode();
			}

			refreshCurrencySelection();

			break;
		}

		return true;
	}

	// 刷新下拉菜单
	private void refreshCurrencySelection() {

		// Both codes must exist in the global currency list, because the looked-up currency is
		// used without a null check.
		fromText.setText(AppGlobal.getInstance().getCurrencyByCode(fromCurrency).getCurrencyName() + " (" + fromCurrency + ")");
		toText.setText(AppGlobal.getInstance().getCurrencyByCode(toCurrency).getCurrencyName() + " (" + toCurrency + ")");
		liveRateText.setText("实时汇率加载中...");
		// Runs on every currency change; the label reads loading until the listener replaces it
		// with the rate or a failure message.
		new ServiceAdapter("create_exchange_rate/get_live_exchange_rate", false, new ServiceAdapter.Listener(){

			@Override
			public void onComplete(String status, JSONObject data) {
				if(status.equals("SUCCESS")){
					try {
						// A missing or non-numeric return_data throws and ends in the failure
						// branch; a successful rate is shown to 8 decimal places.
						double rate = data.getDouble("return_data");
						liveRateText.setText("当前实时汇率为：" + AppGlobal.getLocalizedStringFromDouble(rate, 8));
					} catch (Exception ignored) {
						liveRateText.setText("实时汇率加载失败");
					}
				}else{
					liveRateText.setText("实时汇率加载失败");
				}
			}

		}).execute(new Pair<String, Object>("from_currency", fromCurrency),
						new Pair<String, Object>("to_currency", toCurrency));
	}

	@SuppressWarnings("UnusedParameters")
	public void backButtonPress(View view) {
		this.finish();
	}

	// 判断哪种币种被点击了
	@SuppressWarnings("UnusedParameters")
	public void fromCurrencyPress(View view) {
		// The enabled state of the rate field doubles as a busy flag, so the currency menus stay
		// closed while a save is in progress.
		if (rateEdit.isEnabled()) {
			showMenu = MENU_FROM_CURRENCY;
			// The view is registered only long enough to open the menu, so a long press on the
			// label does not open it later.
			registerForContextMenu(view);
			openContextMenu(view);
			unregisterForContextMenu(view);
		}
	}

	@SuppressWarnings("UnusedParameters")
	public void toCurrencyPress(View view) {
		if (rateEdit.isEnabled()) {
			showMenu = MENU_TO_CURRENCY;
			registerForContextMenu(view);
			openContextMenu(view);
			unregisterForContextMenu(view);
		}
	}

	// 保存rate
	@SuppressWarnings("UnusedParameters")
	public void saveButtonPress(View view) {
		// Validation runs before anything is disabled, so a rejected input leaves the form usable.
		if (!AppGlobal.isDouble(rateEdit.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请输入有效的汇率", Toast.LENGTH_LONG).show();
			return;
		}

		rateEdit.setEnabled(false);
		saveButton.setEnabled(false);
		saveButton.setText("保存中...");

		new ServiceAdapter("create_exchange_rate/create_exchange_rate", true, new ServiceAdapter.Listener() {

			@Override
			public void onComplete(String status, JSONObject data) {
				if(status.equals("SUCCESS")){
					try {
						JSONObject tempJSONObject = data.getJSONObject("return_data");
						exchangeRateItem = new ShopExchangeRateItem(tempJSONObject);

						// An id that is not an integer throws, which is caught and reported as a
						// save failure; any id of 1 or more counts as created.
						if (Integer.valueOf(exchangeRateItem.getShopExchangeRateId()) > 0) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("exchangeRateItem", exchangeRateItem);

							Intent mIntent = new Intent();
							mIntent.putExtras(bundle);
							CreateExchangeRateActivity.this.setResult(RESULT_OK, mIntent);

							CreateExchangeRateActivity.this.finish();
						}else{
							// Among non-positive ids, only "-2" gets the custom-rate-limit
							// message; every other id gets the generic failure.
							if(exchangeRateItem.getShopExchangeRateId().equals("-2")){
								Toast.makeText(getApplicationContext(), "自定义汇率数量已达上限", Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception ignored) {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				}

				// Runs on every path, including success after finish(), so a failed attempt always
				// leaves the form editable again.
				rateEdit.setEnabled(true);
				saveButton.setEnabled(true);
				saveButton.setText("保存");
			}
		}).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, Object>("from_currency", fromCurrency),
					new Pair<String, Object>("to_currency", toCurrency),
					new Pair<String, Object>("rate", AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(),8)));
	}

}
