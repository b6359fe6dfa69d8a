/*
 * Lets the user mark the shop as temporarily closed and attach notes, starting from the flag and
 * notes cached on the shared AppGlobal shop. The save sends the shop id, the flag as "1" or "0",
 * and the notes to the update_closed service, with the form locked while it runs. Only when both
 * the status and return_data are SUCCESS are the cached values replaced and the activity finished
 * with RESULT_OK; otherwise a toast reports failure and the controls are unlocked.
 */
package com.cyvefen.android.activity.shop;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class EditShopTemporaryCloseActivity extends BasicActivity {

	private Switch closeSwitch;
	private EditText notesEdit;
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_shop_temporary_close);
		
		closeSwitch = (Switch)findViewById(R.id.editShopTemporaryCloseSwitch);
		notesEdit = (EditText)findViewById(R.id.editShopTemporaryCloseNotesEdit);
		saveButton = (Button)findViewById(R.id.editShopTemporaryCloseSaveButton);
		
		String closed = AppGlobal.getInstance().getShop().getClosed();
		// The flag is kept as a string: only "1" turns the switch on, and any other value leaves
		// it off.
		closeSwitch.setChecked(closed.equals("1"));

		notesEdit.setText(AppGlobal.getInstance().getShop().getCloseNotes());
	}
	
	public void backButtonPress(View v) {
		finish();
	}
	
	public void saveButtonPress(View v) {
		// All three inputs are disabled so the values sent cannot change before the reply, since
		// the listener reads the same views again to update the cache.
		closeSwitch.setEnabled(false);
		notesEdit.setEnabled(false);
		saveButton.setEnabled(false);
		saveButton.setText("保存中...");
		new ServiceAdapter("edit_shop_temporary_close/update_closed",true,new ServiceAdapter.Listener(){
			@Override
			public void onComplete(String status, JSONObject result) {
				if(status.equals("SUCCESS")) {
					try{
						if(result.getString("return_data").equals("SUCCESS")) {
							// The same mapping as the request is used (checked gives "1",
							// unchecked "0"), so the cache matches what the server accepted.
							AppGlobal.getInstance().getShop().setClosed(closeSwitch.isChecked()?"1":"0");
							AppGlobal.getInstance().getShop().setCloseNotes(notesEdit.getText().toString());
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
					}
					catch(Exception e) {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
				} else 
					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				// Reached on success and failure alike, so a failed save leaves every control
				// enabled and the button label restored.
				closeSwitch.setEnabled(true);
				notesEdit.setEnabled(true);
				saveButton.setEnabled(true);
				saveButton.setText("保存");
			}
		}).execute(
				new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
				new Pair<String, String>("closed", closeSwitch.isChecked()?"1":"0"),
				new Pair<String, String>("close_notes", notesEdit.getText().toString())
				);
	}
	
}
