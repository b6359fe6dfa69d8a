/*
 * Collects a delivery region and a minimum value for a free-shipping rule, submits them to the
 * create service and returns the created FreeShippingItem to the calling activity. The region list
 * comes from the launching intent, and the first region is preselected. The context menu opened by
 * regionButtonPress replaces regionId and the shown name. The shop's free-shipping mode chooses
 * the value label and keyboard type. saveButtonPress locks the inputs, sends the shop id,
 * regionId, the typed value and the mode, and unlocks the inputs once the service answers.
 */
package com.cyvefen.android.activity.postage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FreeShippingItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateFreeShippingItemActivity extends AppCompatActivity {

	private TextView regionText;
	private LinearLayout regionSelect;
	private TextView valueLabel;
	private EditText valueEdit;
	private Button saveButton;
	
	private ArrayList<DeliveryRegionItem> regionList = new ArrayList<DeliveryRegionItem>();
	/**
	 * Region id sent on save; it stays null if the region list is empty.
	 */
	private String regionId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_free_shipping_item);
		
		// The caller must pass the region list as a Serializable under "regions".
		regionList = (ArrayList<DeliveryRegionItem>) this.getIntent().getExtras().getSerializable("regions");
		
		regionText = (TextView) this.findViewById(R.id.createFreeShippingItemRegionText);
		regionSelect = (LinearLayout) this.findViewById(R.id.createFreeShippingItemRegionSelect);
		valueLabel = (TextView) this.findViewById(R.id.createFreeShippingItemValueText);
		valueEdit = (EditText) this.findViewById(R.id.createFreeShippingItemValueEdit);
		saveButton = (Button) this.findViewById(R.id.createFreeShippingItemSaveButton);
		
		for (DeliveryRegionItem di : regionList) {
			// Only the first region sets regionId and the label; later iterations leave them
			// untouched.
			if (regionId == null) {
				regionId = di.getDeliveryRegionId();
				regionText.setText(di.getRegionName());
			}
		}
		
		// Amount and weight modes allow decimal input, while item count allows whole numbers only;
		// any other mode keeps the layout's label and input type.
		if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
			valueLabel.setText("免运费最低金额");
			valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
			valueLabel.setText("免运费最少商品数量");
			valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
			valueLabel.setText("免运费最低重量");
			valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		for (DeliveryRegionItem i : regionList) {
			// Every entry uses the tapped view's id as its item id, so onContextItemSelected tells
			// entries apart by title alone; the final entry is the cancel choice.
			menu.add(Menu.NONE, v.getId(), Menu.NONE, i.getRegionName());
		}
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)	{
		super.onContextItemSelected(item);

		if (!item.getTitle().equals("取消")) {
			for (DeliveryRegionItem i : regionList) {
				// Because matching is by title, two regions with the same name resolve to the
				// first one in the list.
				if (item.getTitle().equals(i.getRegionName())) {
					regionId = i.getDeliveryRegionId();
					
					regionText.setText(i.getRegionName());
					
					return true;
				}
			}
		}
		// Cancel, or a title that matches no region, leaves regionId unchanged.
		return false;
	}

	public void backButtonPress(View v) {
		this.finish();
	}
	
	public void regionButtonPress(View v) {
		// Registering only for this call lets a tap open the menu, and unregistering afterwards
		// removes the long-press menu from the view again.
		this.registerForContextMenu(v);
		this.openContextMenu(v);
		this.unregisterForContextMenu(v);
	}
	
	public void saveButtonPress(View v) {
		// Inputs stay locked until the service callback re-enables them on every outcome, so the
		// save button cannot be pressed again while a request is pending.
		regionSelect.setClickable(false);
		valueEdit.setEnabled(false);
		saveButton.setEnabled(false);
		saveButton.setText("保存中...");

		new ServiceAdapter("create_free_shipping_item/create_free_shipping_item", true, new ServiceAdapter.Listener() {

			@Override
			public void onComplete(String status, JSONObject result) {
				if (status.equals("SUCCESS")) {
					try {
						JSONObject return_data = result.getJSONObject("return_data");
						FreeShippingItem f = new FreeShippingItem(return_data);
						
						// The returned id encodes the outcome: a positive id such as "15" means
						// the rule was created and is passed back with RESULT_OK. "-2" and "0" map
						// to specific messages, and any other value maps to a generic failure. An
						// id that Integer.valueOf cannot parse throws and lands in the catch
						// below.
						if (Integer.valueOf(f.getFreeShippingId()) > 0) { //Success
							Bundle b = new Bundle();
							b.putSerializable("freeShippingItem", f);
							
							Intent resultIntent = new Intent();
							resultIntent.putExtras(b);
							setResult(Activity.RESULT_OK, resultIntent);
							
							CreateFreeShippingItemActivity.this.finish();
						}
						else if (f.getFreeShippingId().equals("-2")) {
							Toast.makeText(getApplicationContext(), "指定地区数量已达上限", Toast.LENGTH_LONG).show();
						}
						else if (f.getFreeShippingId().equals("0")) {
							Toast.makeText(getApplicationContext(), "该指定地区已经存在", Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				}

				regionSelect.setClickable(true);
				valueEdit.setEnabled(true);
				saveButton.setEnabled(true);
				saveButton.setText("保存");
			}
		}).execute(
				new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
				new Pair<String, String>("region_id", regionId),
				new Pair<String, String>("minimum_value", valueEdit.getText().toString()),
				new Pair<String, String>("free_shipping_type", AppGlobal.getInstance().getShop().getFreeShipping())
				);
	}
	
}
