/*
 * Creates a flat-rate postage entry that ties one delivery region to a postage amount for the
 * current shop. The caller passes the available regions as the "regions" extra, and onCreate
 * preselects the first of them. The region row opens a context menu built from the same list, so
 * the user can switch the selected regionId. saveButtonPress locks the form and posts shop id,
 * region id and parsed postage to create_flat_rate_postage_item/create_postage_item. onComplete
 * returns the created FlatRatePostageItem to the caller on a positive id, or shows a toast and
 * unlocks the form.
 */
package com.cyvefen.android.activity.postage;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FlatRatePostageItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateFlatRatePostageItemActivity extends AppCompatActivity {
	/**
	 * Replaced in onCreate by the list from the intent. Menu building and selection both read it,
	 * so its order is the menu order.
	 */
	private ArrayList<DeliveryRegionItem> regionList = new ArrayList<DeliveryRegionItem>();
	
	private LinearLayout regionSelect;
	private TextView regionText;
	private EditText postageEdit;
	private Button saveButton;
	
	/**
	 * Id of the chosen region. It stays null if the passed list is empty, and is then sent as
	 * null.
	 */
	private String regionId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_flat_rate_postage_item);
		
		// Requires the launching intent to carry a "regions" extra holding a serializable list of
		// DeliveryRegionItem.
		regionList = (ArrayList<DeliveryRegionItem>)getIntent().getExtras().getSerializable("regions");
		
		regionText = (TextView)findViewById(R.id.createFlatRatePostageItemRegionText);
		regionSelect = (LinearLayout)findViewById(R.id.createFlatRatePostageItemRegionSelect);
		
		postageEdit = (EditText)findViewById(R.id.createFlatRatePostageItemPostageEdit);
		saveButton = (Button)findViewById(R.id.createFlatRatePostageItemSaveButton);
		
		// Limits typing to digits plus the app's decimal separator, which is the form
		// getDoubleFromLocalizedString is given at save time.
		postageEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"+AppGlobal.getInstance().getDecimalPoint()));
		
		// The null check means only the first region counts. For example, with regions A, B and C,
		// regionId becomes A's id and the label shows A's name.
		for (DeliveryRegionItem item : regionList)
			if (regionId == null) {
				regionId = item.getDeliveryRegionId();
				regionText.setText(item.getRegionName());
			}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Every entry uses the anchor view's id as its item id, so onContextItemSelected must tell
		// entries apart by title. The cancel entry is appended last.
		for (DeliveryRegionItem item : regionList)
			menu.add(Menu.NONE, v.getId(), Menu.NONE, item.getRegionName());
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		
		// Matching is by title, so if two regions share a name the first one wins. Choosing
		// cancel, or a title that matches nothing, returns false and leaves the selection
		// unchanged.
		if (!item.getTitle().equals("取消"))
			for (DeliveryRegionItem regionItem : regionList)
				if (item.getTitle().equals(regionItem.getRegionName())) {
					regionId = regionItem.getDeliveryRegionId();
					regionText.setText(regionItem.getRegionName());
					
					return true;
				}
		
		return false;
	}
	
	public void backButtonPress(View view) {
    	finish();
    }
	
	/**
	 * Registering only for the duration of openContextMenu shows the menu on a plain tap, without
	 * leaving the view set up for long-press menus.
	 */
	public void regionButtonPress(View view) {
		registerForContextMenu(view);
		openContextMenu(view);
		unregisterForContextMenu(view);
	}
	
	public void saveButtonPress(View view) {
		regionSelect.setClickable(false);
		postageEdit.setEnabled(false);
		saveButton.setEnabled(false);
		saveButton.setText("保存中...");
        
        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
        params.add(new Pair<String, Object>("region_id", regionId));
        // Postage is converted from the localized text, with 2 passed as the second argument, and
        // sent as a Double.
        params.add(new Pair<String, Object>("postage", Double.valueOf(AppGlobal.getDoubleFromLocalizedString(postageEdit.getText().toString(), 2))));
        
        ServiceAdapter sender = new ServiceAdapter("create_flat_rate_postage_item/create_postage_item", true, new ServiceAdapter.Listener() {

			@Override
			public void onComplete(String status, JSONObject json) {
				if (!status.equals("SUCCESS"))
        			Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
			    else {
			    	try {
						JSONObject json_return_data = json.getJSONObject("return_data");
						
						FlatRatePostageItem flatRatePostageItem = new FlatRatePostageItem(json_return_data);
						// Uses the same id convention as the other create screens. A positive id
						// is the new entry, "-2" is the region-count limit, and "0" means this
						// region already has an entry. Other values and parse errors are failures.
						if (Integer.valueOf(flatRatePostageItem.getFlatRatePostageId()) > 0) {
							Bundle bundle = new Bundle();
					        bundle.putSerializable("flatRatePostageItem", flatRatePostageItem);
					        
					        Intent intent = new Intent();
					        intent.putExtras(bundle);
					        setResult(RESULT_OK, intent);
							finish();
						}
						else if (flatRatePostageItem.getFlatRatePostageId().equals("-2"))
							Toast.makeText(getApplicationContext(), "指定地区数量已达上限", Toast.LENGTH_LONG).show();
						else if (flatRatePostageItem.getFlatRatePostageId().equals("0"))
							Toast.makeText(getApplicationContext(), "该指定地区已经存在", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
			    }
				
				// Restored on every outcome so the user can retry after a failure.
				regionSelect.setClickable(true);
				postageEdit.setEnabled(true);
				saveButton.setEnabled(true);
				saveButton.setText("保存");
			}
		});
        sender.execute(params.toArray(new Pair[params.size()]));
	}
}
