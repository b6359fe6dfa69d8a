/*
 * Lets a shop owner choose how order postage is computed and save that choice to the server,
 * keeping the shop object held by AppGlobal in step. onCreate loads the shop's current rule into
 * methodValue and calls refreshUI. refreshUI shows the rule's label and hint, plus one shared
 * amount field for the flat-rate and per-kilogram rules. selectRulePress opens a context menu
 * whose choice rewrites methodValue and redraws the screen. saveButtonPress posts the rule with
 * both rates to postage_calculate/update_rule; only a SUCCESS reply writes the new values into the
 * shop, returns RESULT_OK and finishes.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import org.json.JSONObject;

public class PostageCalculateActivity extends BasicActivity {
	private TextView methodText;
	private LinearLayout valueSection;
	private TextView valueText;
	/**
	 * Shared amount field: it holds the flat rate under FLAT_RATE and the per-kilogram rate under
	 * RATE_PER_KG, and its enabled state also serves as the not-saving flag that selectRulePress
	 * checks.
	 */
	private TextView valueEdit;
	private TextView methodHintText;
	private Button saveButton;
	
	/**
	 * Rule code being edited; the menu sets it to FLAT_RATE, RATE_PER_KG, ITEM_POSTAGE or
	 * DISABLED, but the first value is whatever the shop reports, and any unrecognised code goes
	 * down the fallback paths of refreshUI and saveButtonPress.
	 */
	private String methodValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postage_calculate);
		
		methodText = (TextView) findViewById(R.id.postageCalculateText);
		valueSection = (LinearLayout) findViewById(R.id.postageCalculateValueSection);
		valueText = (TextView) findViewById(R.id.postageCalculateValueText);
		valueEdit = (TextView) findViewById(R.id.postageCalculateValueEdit);
		methodHintText = (TextView) findViewById(R.id.postageCalculateMethodHintText);
		saveButton = (Button) findViewById(R.id.postageCalculateSaveButton);
		
		// Starts from the rule stored on the shared shop object so the first refreshUI reflects
		// the current setting.
		methodValue = AppGlobal.getInstance().getShop().getPostageRule();
		refreshUI();
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Every item reuses the clicked view's id with order 0, so they keep insertion order and
        // onContextItemSelected tells them apart only by title text.
        menu.setHeaderTitle("选择运费计算方式");
        menu.add(Menu.NONE, view.getId(), 0, "关闭");
        menu.add(Menu.NONE, view.getId(), 0, "固定运费");
        menu.add(Menu.NONE, view.getId(), 0, "按重量计算");
        menu.add(Menu.NONE, view.getId(), 0, "按商品运费计算");
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// Titles are compared literally: the three named rules map to their codes, a title of 取消
		// leaves the rule unchanged, and every other title, including 关闭, falls through to
		// DISABLED.
		if (!item.getTitle().toString().equals("取消")) {
			if (item.getTitle().equals( "固定运费")) {
	        	methodValue = "FLAT_RATE";
	        } else if (item.getTitle().equals( "按重量计算")) {
	        	methodValue = "RATE_PER_KG";
	        } else if (item.getTitle().equals( "按商品运费计算")) {
	        	methodValue = "ITEM_POSTAGE";
	        } else {
	        	methodValue = "DISABLED";
	        }
			
			refreshUI();
		}
		
        return true;
	}
	
	/**
	 * Redraws from methodValue alone; each switch into FLAT_RATE or RATE_PER_KG reloads the field
	 * from the shop's stored rate, so text typed under the other rule is discarded, while
	 * ITEM_POSTAGE and the fallback hide the amount section without touching its text.
	 */
	private void refreshUI() {
		if (methodValue.equals("FLAT_RATE")) {
        	methodText.setText("固定运费");
        	valueText.setText("固定运费价格");
        	valueEdit.setText(AppGlobal.getInstance().getShop().getPostageFlatRate());
        	methodHintText.setVisibility(View.VISIBLE);
        	methodHintText.setText("系统将使用预设的固定运费作为订单总运费");
        	valueSection.setVisibility(View.VISIBLE);
        } else if (methodValue.equals("ITEM_POSTAGE")) {
        	methodText.setText("按商品运费计算");
        	methodHintText.setVisibility(View.VISIBLE);
        	methodHintText.setText("系统会累加订单中所有商品的运费总和作为总运费，每个商品的运费请在商品页面设置。");
        	valueSection.setVisibility(View.GONE);
        } else if (methodValue.equals("RATE_PER_KG")) {
        	methodText.setText("按重量计算");
        		
        	valueText.setText("每公斤价格");
        	valueEdit.setText(AppGlobal.getInstance().getShop().getPostagePerKGRate());
        	methodHintText.setVisibility(View.VISIBLE);
        	methodHintText.setText("系统会算计订单的总重量，并使用单位重量的费用乘以总重量作为订单的总运费。每个商品的重量请在商品页面设置。");
	        	
        	valueSection.setVisibility(View.VISIBLE);
        } else  {
        	methodText.setText("关闭");
        	methodHintText.setVisibility(View.GONE);
        	valueSection.setVisibility(View.GONE);
        }
	}
	
	public void backButtonPress(View view) {
		finish();
		return;
	}
	
	public void selectRulePress(View view) {
		// The field is disabled only while a save is in flight, so this blocks changing the rule
		// mid-request; registering just around openContextMenu keeps long presses on the view from
		// opening the menu at other times.
		if (valueEdit.isEnabled()) {
			registerForContextMenu(view);
			openContextMenu(view);
			unregisterForContextMenu(view);
		}
		return;
	}
	
	/**
	 * Each branch posts all four parameters so the server always receives both rates: the field's
	 * text fills the rate that belongs to the selected rule and the shop's stored value fills the
	 * other. For example, under RATE_PER_KG with the field reading 2.5, rate_per_kg is 2.5 and
	 * flat_rate is the shop's saved flat rate.
	 */
	public void saveButtonPress(View view) {
		if (methodValue.equals("FLAT_RATE")) {
			// Rules that use the amount field are rejected before any request when
			// AppGlobal.isDouble returns false for its text.
			if (! AppGlobal.isDouble(valueEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), "请输入有效的运费", Toast.LENGTH_LONG).show();
				return;
			}
			
			// Disabling the field and button blocks edits, rule changes and repeat saves until the
			// reply arrives.
			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
			
			new ServiceAdapter("postage_calculate/update_rule", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String result, JSONObject return_info) {
					if (result.equals("SUCCESS")) {
						try {
							String return_data = return_info.getString("return_data");
							
			 				if (return_data.equals("SUCCESS")) {
			 					// The shop is updated only when both the transport result and
			 					// return_data are SUCCESS; the stored rate goes through
			 					// AppGlobal.moneyFormatString, while the request carried the raw
			 					// text.
			 					AppGlobal.getInstance().getShop().setPostageRule(methodValue);
								AppGlobal.getInstance().getShop().setPostageFlatRate(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
			 					
								setResult(Activity.RESULT_OK);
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
					
					// Runs after every outcome, including a successful finish, so the screen is
					// usable again whenever the activity stays open.
					valueEdit.setEnabled(true);
					saveButton.setEnabled(true);
					saveButton.setText("保存");
				}
			}).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("postage_rule", methodValue),
					new Pair<String, String>("flat_rate", valueEdit.getText().toString()),
					new Pair<String, String>("rate_per_kg", AppGlobal.getInstance().getShop().getPostagePerKGRate()));
		} else if (methodValue.equals("ITEM_POSTAGE")) {
			// Per-item postage needs no amount, so there is no validation and both rates are
			// resent unchanged from the shop.
			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
			
			new ServiceAdapter("postage_calculate/update_rule", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String result, JSONObject return_info) {
					if (result.equals("SUCCESS")) {
						try {
							String return_data = return_info.getString("return_data");
							
			 				if (return_data.equals("SUCCESS")) {
			 					AppGlobal.getInstance().getShop().setPostageRule(methodValue);
			 					
								setResult(Activity.RESULT_OK);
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
			}).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("postage_rule", methodValue),
					new Pair<String, String>("flat_rate", AppGlobal.getInstance().getShop().getPostageFlatRate()),
					new Pair<String, String>("rate_per_kg", AppGlobal.getInstance().getShop().getPostagePerKGRate()));
		} else if (methodValue.equals("RATE_PER_KG")) {
			if (! AppGlobal.isDouble(valueEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), "请输入有效的运费", Toast.LENGTH_LONG).show();
				return;
			}
			
			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
			
			new ServiceAdapter("postage_calculate/update_rule", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String result, JSONObject return_info) {
					if (result.equals("SUCCESS")) {
						try {
							String return_data = return_info.getString("return_data");
							
			 				if (return_data.equals("SUCCESS")) {
			 					AppGlobal.getInstance().getShop().setPostageRule(methodValue);
								// Mirrors the flat-rate branch but stores the formatted text as
								// the per-kilogram rate.
								AppGlobal.getInstance().getShop().setPostagePerKGRate(AppGlobal.moneyFormatString(valueEdit.getText().toString()));
			 					
								setResult(Activity.RESULT_OK);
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
			}).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("postage_rule", methodValue),
					new Pair<String, String>("flat_rate", AppGlobal.getInstance().getShop().getPostageFlatRate()),
					new Pair<String, String>("rate_per_kg", valueEdit.getText().toString()));
		} else {		
			valueEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
			
			// The fallback posts the literal DISABLED rather than methodValue, while on success
			// the shop still records methodValue as its rule.
			new ServiceAdapter("postage_calculate/update_rule", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String result, JSONObject return_info) {
					if (result.equals("SUCCESS")) {
						try {
							String return_data = return_info.getString("return_data");
							
			 				if (return_data.equals("SUCCESS")) {
			 					AppGlobal.getInstance().getShop().setPostageRule(methodValue);
			 					
								setResult(Activity.RESULT_OK);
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
			}).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
					new Pair<String, String>("postage_rule", "DISABLED"),
					new Pair<String, String>("flat_rate", AppGlobal.getInstance().getShop().getPostageFlatRate()),
					new Pair<String, String>("rate_per_kg", AppGlobal.getInstance().getShop().getPostagePerKGRate()));
			}
		
		return;
	}
}
