/*
 * Lets the user pick the shop's free-shipping rule and its threshold, then saves both to the
 * server. onCreate reads the current rule from the shared shop object in AppGlobal, the context
 * menu changes ruleValue, and refreshUI redraws the rule label and threshold row from it.
 * saveButtonPress checks the threshold for the chosen rule and posts the rule with all three
 * minimums to free_shipping_rule/update_rule. On a SUCCESS reply it writes the rule and the edited
 * minimum back into the shop object and finishes with RESULT_OK. The threshold field's enabled
 * state doubles as a busy flag while a save is in flight.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class FreeShippingRuleActivity extends BasicActivity {
	private TextView ruleText;
	private LinearLayout valueSection;
	private TextView valueText;
	private TextView valueEdit;
	private TextView valueHintText;
	private Button saveButton;

	/**
	 * Rule shown on screen. The menu sets it to ORDER_ITEMS, ORDER_AMOUNT, ORDER_WEIGHT or
	 * DISABLED, and refreshUI treats any value other than the first three as the off state.
	 */
	private String ruleValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_shipping_rule);

		ruleText = (TextView) findViewById(R.id.freeShippingRuleText);
		valueSection = (LinearLayout) findViewById(R.id.freeShippingRuleValueSection);
		valueText = (TextView) findViewById(R.id.freeShippingRuleValueText);
		valueEdit = (TextView) findViewById(R.id.freeShippingRuleValueEdit);
		valueHintText = (TextView) findViewById(R.id.freeShippingRuleValueHintText);
		saveButton = (Button) findViewById(R.id.freeShippingRuleSaveButton);

		// Starts from the shop's saved rule, so the screen first shows what is already stored.
		ruleValue = AppGlobal.getInstance().getShop().getFreeShippingRule();
		refreshUI();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("选择免运费方式");
		// Every option reuses the clicked view's id as its item id, so onContextItemSelected can
		// tell them apart only by title.
		menu.add(0, v.getId(), 0, "关闭");
		menu.add(0, v.getId(), 0, "满商品数量免运费");
		menu.add(0, v.getId(), 0, "满订单金额免运费");
		menu.add(0, v.getId(), 0, "满重量免运费");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Titles map to rule codes, and any title not matched below, including the 关闭 option,
		// falls to DISABLED.
		if (!item.getTitle().toString().equals("取消")) {
			if (item.getTitle().equals("满商品数量免运费")) {
				ruleValue = "ORDER_ITEMS";
			} else if (item.getTitle().equals("满订单金额免运费")) {
				ruleValue = "ORDER_AMOUNT";
			} else if (item.getTitle().equals("满重量免运费")) {
				ruleValue = "ORDER_WEIGHT";
			} else {
				ruleValue = "DISABLED";
			}

			refreshUI();
		}

		return true;
	}

	/**
	 * Each threshold rule sets the label and hint, loads that rule's stored minimum into the field
	 * and shows the section. Any other value shows 关闭 and hides the section.
	 */
	private void refreshUI() {
		if (ruleValue.equals("ORDER_ITEMS")) {
			ruleText.setText("满商品数量免运费");

			valueText.setText("商品数量");

			// Switching rules loads the stored minimum for the new rule, so text typed while
			// another rule was selected is replaced.
			valueEdit.setText(AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderItems());

			valueHintText.setText("订单商品数量达到预设值时免运费");

			valueSection.setVisibility(View.VISIBLE);
		} else if (ruleValue.equals("ORDER_AMOUNT")) {
			ruleText.setText("满订单金额免运费");

			valueText.setText("订单金额");

			valueEdit.setText(AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderAmount());

			valueHintText.setText("订单金额达到预设值时免运费");

			valueSection.setVisibility(View.VISIBLE);
		} else if (ruleValue.equals("ORDER_WEIGHT")) {
			ruleText.setText("满重量免运费");

			valueText.setText("总重量 (kg)");

			valueEdit.setText(AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderWeight());

			valueHintText.setText("订单总重量达到预设值时免运费");

			valueSection.setVisibility(View.VISIBLE);
		} else {
			ruleText.setText("关闭");

			valueSection.setVisibility(View.GONE);
		}
	}

	public void backButtonPress(View v) {
		finish();
	}

	public void selectRulePress(View v) {
		// The field is disabled only while a save is running, so the menu cannot change ruleValue
		// before the save callback reads it.
		if (valueEdit.isEnabled()) {
			// Registering only around openContextMenu opens the menu on a tap and leaves the view
			// without a long-press menu afterwards.
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);
		}
	}

	/**
	 * Every branch sends the same five parameters: the field text for the active rule's minimum,
	 * and the shop's stored values for the other two, so those stay as they were. For example,
	 * saving ORDER_AMOUNT with 99.5 sends minimum_order_amount=99.5 along with the stored item and
	 * weight minimums.
	 */
	public void saveButtonPress(View v) {
		if (ruleValue.equals("ORDER_ITEMS")) {
			// The item-count rule needs an integer. Any other text shows a toast and sends
			// nothing.
			if (!AppGlobal.isInteger(valueEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), "请输入有效的数量", Toast.LENGTH_LONG).show();
				return;
			}

			// Locks the field, and with it the rule menu, until the callback re-enables them.
			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");

			ServiceAdapter serviceAdapter = new ServiceAdapter("free_shipping_rule/update_rule", true,
					new ServiceAdapter.Listener() {
						public void onComplete(String status, JSONObject data) {
							// The change counts as saved only when both the request status and
							// return_data are SUCCESS. A missing return_data throws JSONException
							// and gets the same failure toast from the catch.
							if (status.equals("SUCCESS")) {
								try {
									String returnData = data.getString("return_data");

									if (returnData.equals("SUCCESS")) {
										// The shop object is changed only here, after the server
										// accepted the change, so other screens reading it see the
										// new rule.
										AppGlobal.getInstance().getShop().setFreeShippingRule(ruleValue);

										AppGlobal.getInstance().getShop()
												.setFreeShippingMinimumOrderItems(valueEdit.getText().toString());

										// RESULT_OK tells the calling screen that the shop
										// settings changed.
										setResult(RESULT_OK);
										finish();
									} else {
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							}

							// Runs on every outcome, so the user can edit and retry after a
							// failure.
							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					});

			serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("free_shipping_rule", ruleValue), new Pair<String, String>(
							"minimum_order_amount", AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderAmount()),
					new Pair<String, String>("minimum_order_items", valueEdit.getText().toString()), new Pair<String, String>(
							"minimum_order_weight", AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderWeight()));
		} else if (ruleValue.equals("ORDER_AMOUNT")) {
			// Amount and weight accept any text that AppGlobal.isDouble allows.
			if (!AppGlobal.isDouble(valueEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), "请输入有效的金额", Toast.LENGTH_LONG).show();
				return;
			}

			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");

			ServiceAdapter serviceAdapter = new ServiceAdapter("free_shipping_rule/update_rule", true,
					new ServiceAdapter.Listener() {
						public void onComplete(String status, JSONObject data) {
							if (status.equals("SUCCESS")) {
								try {
									String returnData = data.getString("return_data");

									if (returnData.equals("SUCCESS")) {
										AppGlobal.getInstance().getShop().setFreeShippingRule(ruleValue);

										AppGlobal.getInstance().getShop()
												.setFreeShippingMinimumOrderAmount(AppGlobal.moneyFormatString(valueEdit.getText().toString()));

										setResult(RESULT_OK);
										finish();
									} else {
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							}

							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					});

			serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("free_shipping_rule", ruleValue), new Pair<String, String>(
							"minimum_order_amount", valueEdit.getText().toString()), new Pair<String, String>("minimum_order_items",
							AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderItems()), new Pair<String, String>(
							"minimum_order_weight", AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderWeight()));
		} else if (ruleValue.equals("ORDER_WEIGHT")) {
			if (!AppGlobal.isDouble(valueEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), "请输入有效的重量", Toast.LENGTH_LONG).show();
				return;
			}

			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");

			ServiceAdapter serviceAdapter = new ServiceAdapter("free_shipping_rule/update_rule", true,
					new ServiceAdapter.Listener() {
						public void onComplete(String status, JSONObject data) {
							if (status.equals("SUCCESS")) {
								try {
									String returnData = data.getString("return_data");

									if (returnData.equals("SUCCESS")) {
										AppGlobal.getInstance().getShop().setFreeShippingRule(ruleValue);

										// Weight is stored through the same moneyFormatString call
										// as the amount.
										AppGlobal.getInstance().getShop()
												.setFreeShippingMinimumOrderWeight(AppGlobal.moneyFormatString(valueEdit.getText().toString()));

										setResult(RESULT_OK);
										finish();
									} else {
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							}

							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					});

			serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("free_shipping_rule", ruleValue), new Pair<String, String>(
							"minimum_order_amount", AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderAmount()),
					new Pair<String, String>("minimum_order_items", AppGlobal.getInstance().getShop()
							.getFreeShippingMinimumOrderItems()), new Pair<String, String>("minimum_order_weight", valueEdit
							.getText().toString()));
		} else {
			// Turning the rule off skips validation. All three stored minimums are resent
			// unchanged, and on success only the rule is updated locally.
			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");

			ServiceAdapter serviceAdapter = new ServiceAdapter("free_shipping_rule/update_rule", true,
					new ServiceAdapter.Listener() {
						public void onComplete(String status, JSONObject data) {
							if (status.equals("SUCCESS")) {
								try {
									String returnData = data.getString("return_data");

									if (returnData.equals("SUCCESS")) {
										AppGlobal.getInstance().getShop().setFreeShippingRule(ruleValue);

										setResult(RESULT_OK);
										finish();
									} else {
										Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
							}

							valueEdit.setEnabled(true);
							saveButton.setEnabled(true);
							saveButton.setText("保存");
						}
					});

			serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("free_shipping_rule", ruleValue), new Pair<String, String>(
							"minimum_order_amount", AppGlobal.getInstance().getShop().getFreeShippingMinimumOrderAmount()),
					new Pair<String, String>("minimum_order_items", AppGlobal.getInstance().getShop()
							.getFreeShippingMinimumOrderItems()), new Pair<String, String>("minimum_order_weight", AppGlobal
							.getInstance().getShop().getFreeShippingMinimumOrderWeight()));
		}
	}
}
