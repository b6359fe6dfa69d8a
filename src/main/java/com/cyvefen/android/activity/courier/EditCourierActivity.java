/*
 * Shows an existing courier, passed in as the "courierItem" extra, and lets the user change its
 * name and website or delete it, then reports the outcome back to the list screen. Save and delete
 * both call the service with the shop id and courier id. A result counts as success only when the
 * status is SUCCESS and return_data is also "SUCCESS". The result bundle then carries an "action"
 * of "update" or "delete" along with the courier, which the caller matches by id. Every failure
 * shows a toast and restores the controls so the user can retry.
 */
package com.cyvefen.android.activity.courier;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class EditCourierActivity extends BasicActivity
{
	// data
	private CourierItem courierItem;
	
	// view
	private EditText courierNameEdit;
	private EditText courierWebsiteEdit;
	private Button saveButton;
	private Button deleteButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_courier);

		// retrieve data passed in
		courierItem = (CourierItem)getIntent().getExtras().getSerializable("courierItem");
		
		courierNameEdit = (EditText)findViewById(R.id.editCourierNameEdit);
		courierWebsiteEdit = (EditText)findViewById(R.id.editCourierWebsiteEdit);
		saveButton = (Button)findViewById(R.id.editCourierSaveButton);
		deleteButton = (Button)findViewById(R.id.editCourierDeleteButton);
		
		courierNameEdit.setText(courierItem.getCourierName());
		courierWebsiteEdit.setText(courierItem.getCourierWebsite());
	}
    
    /* click */
    public void backButtonPress(View v)
    {
    	finish();
    }
    
    public void saveButtonPress(View v)
    {
    	// As on the create screen, only the name is required.
    	if (courierNameEdit.getText().toString().equals(""))
    	{
    		Toast.makeText(getApplicationContext(), "请输入快递公司名称", Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		// Delete is disabled as well, so a delete cannot be started while a save is pending.
    		courierNameEdit.setEnabled(false);
    		courierWebsiteEdit.setEnabled(false);
    		saveButton.setEnabled(false);
    		saveButton.setText("保存中...");
    		deleteButton.setEnabled(false);
    		
    		ServiceAdapter serviceAdapter = new ServiceAdapter("edit_courier/update_courier", true, new ServiceAdapter.Listener() {
				@Override
				public void onComplete(String status, JSONObject data) {
					if (status.equals("SUCCESS"))
					{
						try
						{
							String returnData = data.getString("return_data");
							if (returnData.equals("SUCCESS"))
							{
								// The local item is changed only after the server confirms. The
								// fields are still disabled at this point, so their text is
								// exactly what was sent.
								courierItem.setCourierName(courierNameEdit.getText().toString());
								courierItem.setCourierWebsite(courierWebsiteEdit.getText().toString());
								
		    					Bundle bundle = new Bundle();
		    					bundle.putString("action", "update");
		    					bundle.putSerializable("courierItem", courierItem);
		    					
		    					Intent i = new Intent();    			
		    					i.putExtras(bundle);
		    					setResult(RESULT_OK, i);
		    					finish();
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
					
		    		courierNameEdit.setEnabled(true);
		    		courierWebsiteEdit.setEnabled(true);
		    		saveButton.setEnabled(true);
		    		saveButton.setText("保存");
		    		deleteButton.setEnabled(true);
				}
    		});
    		serviceAdapter.execute
    		(
    			new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
    			new Pair<String, String>("courier_id", courierItem.getCourierId()),
    			new Pair<String, String>("courier_name", courierNameEdit.getText().toString()),
    			new Pair<String, String>("courier_website", courierWebsiteEdit.getText().toString())
    		);
    	}
    }
    
    public void deleteButtonPress(View v)
    {
    	// The request is sent only from the confirm button; the cancel button just dismisses the
    	// dialog.
    	new AlertDialog.Builder(this)
    		.setTitle("删除")
    		.setMessage("您确定要删除吗?")
    		.setPositiveButton("删除", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) { 
    				// Only the buttons are disabled here; the text fields stay editable during a
    				// delete.
    				deleteButton.setEnabled(false);
    				saveButton.setEnabled(false);
    				deleteButton.setText("删除中 ...");
    	    		
    	    		ServiceAdapter serviceAdapter = new ServiceAdapter("edit_courier/delete_courier", true, new ServiceAdapter.Listener() {
    					@Override
    					public void onComplete(String status, JSONObject data) {
    						if (status.equals("SUCCESS"))
    						{
    							try
    							{
    								String returnData = data.getString("return_data");
    								if (returnData.equals("SUCCESS"))
    								{
    			    					Bundle bundle = new Bundle();
    			    					bundle.putString("action", "delete");
    			    					// The item is returned unchanged, since the caller only
    			    					// needs its id to remove the entry.
    			    					bundle.putSerializable("courierItem", courierItem);
    			    					
    			    					Intent i = new Intent();    			
    			    					i.putExtras(bundle);
    			    					setResult(RESULT_OK, i);
    			    					finish();
    								}
    								else
    								{
    									Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
    								}
    							}
    							catch (Exception e)
    							{
    								Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
    							}
    						}
    						else
    						{
    							Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
    						}
    						
    						// Restores both buttons and the delete label after any outcome.
    						saveButton.setEnabled(true);
    			    		deleteButton.setEnabled(true);
    						deleteButton.setText("删除");
    					}
    	    		});
    	    		serviceAdapter.execute
    	    		(
    	    			new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
    	    			new Pair<String, String>("courier_id", courierItem.getCourierId())
    	    		);
    			}
    		})
    		.setNegativeButton("取消", null)
    		.show();
    }
}
