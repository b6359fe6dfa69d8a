/*
 * Collects a new courier's name and website and sends them, with the shop id, to the service. On
 * success it hands the created courier back to the caller as the "courierItem" extra with
 * RESULT_OK. Save is refused while the name is empty, and the inputs stay disabled until the
 * request completes, whatever the outcome.
 */
package com.cyvefen.android.activity.courier;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CourierItem;

import org.json.JSONObject;

public class CreateCourierActivity extends BasicActivity
{
	private EditText nameEdit;
	private EditText websiteEdit;
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_courier);

		nameEdit = (EditText)findViewById(R.id.createCourierNameEdit);
		websiteEdit = (EditText)findViewById(R.id.createCourierWebsiteEdit);
		saveButton = (Button)findViewById(R.id.createCourierSaveButton);
	}
    
    /* click */
    public void backButtonPress(View v)
    {
    	finish();
    }
    public void saveButtonPress(View v)
    {
    	// Only the name is checked; an empty website is sent as an empty string.
    	if (nameEdit.getText().toString().equals(""))
    	{
    		Toast.makeText(getApplicationContext(), "请输入快递公司名称", Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		// Disabling the fields and the button blocks a second submit while the request is
    		// pending.
    		nameEdit.setEnabled(false);
    		websiteEdit.setEnabled(false);
    		saveButton.setEnabled(false);
    		saveButton.setText("保存中...");
    		
    		ServiceAdapter serviceAdapter = new ServiceAdapter("create_courier/create_courier", true, new ServiceAdapter.Listener()
    		{
    			@Override
    			public void onComplete(String status, JSONObject data)
    			{
    				if (status.equals("SUCCESS"))
    				{
    					try
    					{
    						JSONObject returnData = data.getJSONObject("return_data");
    						CourierItem courierItem = new CourierItem(returnData);
    						// The returned id decides the outcome. A positive number means the
    						// courier was created, "-2" means the shop's courier limit is reached,
    						// and any other value is a failure. An id that is not an integer
    						// throws and falls into the catch below.
    						if (Integer.valueOf(courierItem.getCourierId()) > 0)
    						{
    	    					Bundle bundle = new Bundle();
    	    					bundle.putSerializable("courierItem", courierItem);
    	    					
    	    					Intent i = new Intent();    			
    	    					i.putExtras(bundle);
    				        	setResult(RESULT_OK, i);
    				        	
    				        	finish();
    						}
    						else if (courierItem.getCourierId().equals("-2"))
    						{
    							Toast.makeText(getApplicationContext(), "快递公司数量已达上限", Toast.LENGTH_LONG).show();
    						}
    						else
    						{
    							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
    						}
    					}
    					catch (Exception e)
    					{
    						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
    					}
    				}
    				else
    				{
    					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
    				}

		    		// Runs on every path, including success, where finish has already been
		    		// requested.
		    		nameEdit.setEnabled(true);
		    		websiteEdit.setEnabled(true);
		    		saveButton.setEnabled(true);
		    		saveButton.setText("保存");
    			}
    		});
    		serviceAdapter.execute
    		(
    			new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
    			new Pair<String, String>("courier_name", nameEdit.getText().toString()),
    			new Pair<String, String>("courier_website", websiteEdit.getText().toString())
    		);
    	}
    }
}
