/*
 * Lets the user name a new delivery region and submits it, with the current shop id, to the
 * create_delivery_region/add_delivery_region service. onCreate binds the name field and save
 * button. saveButtonPress validates the name, locks both controls and sends the request, and the
 * listener's onComplete reads the returned region id. On a positive id the created
 * DeliveryRegionItem goes back to the caller as the "deliveryRegionItem" extra and the screen
 * closes; otherwise a toast explains the outcome and the controls are unlocked.
 */
package com.cyvefen.android.activity.postage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateDeliveryRegionActivity extends AppCompatActivity {
	private EditText nameEdit;
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_delivery_region);
		
		nameEdit = (EditText)findViewById(R.id.createDeliveryRegionNameEdit);
		
		saveButton = (Button)findViewById(R.id.createDeliveryRegionSaveButton);
	}
	
	/**
	 * Takes a View so it can serve as a click handler. Finishing without setResult leaves the
	 * caller with RESULT_CANCELED.
	 */
	public void backButtonPress(View view) {
    	finish();
    }
	
	public void saveButtonPress(View view) {
		// An empty name is rejected with a toast asking for a region name, and nothing is sent.
		if (TextUtils.isEmpty(nameEdit.getText().toString()))
			Toast.makeText(getApplicationContext(), "请输入地区名称", Toast.LENGTH_LONG).show();
		else {
			// Disabling the field and button keeps the name fixed and blocks a second submit while
			// the request is pending.
			nameEdit.setEnabled(false);
			saveButton.setEnabled(false);
			saveButton.setText("保存中...");
	        
	        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
	        params.add(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
	        params.add(new Pair<String, Object>("region_name", nameEdit.getText().toString()));
	        
	        ServiceAdapter sender = new ServiceAdapter("create_delivery_region/add_delivery_region", true, new ServiceAdapter.Listener() {

				@Override
				public void onComplete(String status, JSONObject json) {
					if (!status.equals("SUCCESS"))
	        			Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				    else {
				    	try {
							JSONObject json_return_data = json.getJSONObject("return_data");
							
							DeliveryRegionItem deliveryRegionItem = new DeliveryRegionItem(json_return_data);
							// The service encodes the outcome in the id. A positive number is the
							// new region, "0" means the region already exists, "-2" means the
							// region limit is reached, and anything else is a generic failure. A
							// non-numeric id throws here and lands in the catch as a failure.
							if (Integer.valueOf(deliveryRegionItem.getDeliveryRegionId()) > 0) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("deliveryRegionItem", deliveryRegionItem);
								
								Intent intent = new Intent();
								intent.putExtras(bundle);
								setResult(RESULT_OK, intent);
								finish();
							}
							else if (deliveryRegionItem.getDeliveryRegionId().equals("0"))
								Toast.makeText(getApplicationContext(), "您需要添加的可配送区域已经存在", Toast.LENGTH_LONG).show();
							else if (deliveryRegionItem.getDeliveryRegionId().equals("-2"))
								Toast.makeText(getApplicationContext(), "可配送区域数量已达上限", Toast.LENGTH_LONG).show();
							else
								Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
						catch (Exception e) {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
				    }
					
					// Runs after every outcome, including success after finish(), so a failed
					// attempt can be retried.
					nameEdit.setEnabled(true);
					saveButton.setEnabled(true);
					saveButton.setText("保存");
				}
			});
	        sender.execute(params.toArray(new Pair[params.size()]));
		}
	}
}
