/*
 * Lets the user edit the shop passcode: the field is prefilled from the shared AppGlobal shop, and
 * the save sends the shop id and new text to the update_password service. The cached passcode
 * changes and the activity finishes with RESULT_OK only when the service reports success.
 */
package com.cyvefen.android.activity.shop;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

import org.json.JSONObject;

public class EditShopPasswordActivity extends AppCompatActivity {
	
	private EditText contentEdit;
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_shop_password);
		
		contentEdit=(EditText)findViewById(R.id.editShopPasswordEdit);
		saveButton=(Button)findViewById(R.id.editShopPasswordSaveButton);
		
		// The cached shop is the source of the prefill, so the field starts with whatever was last
		// saved locally.
		contentEdit.setText(AppGlobal.getInstance().getShop().getPasscode());
		
	}
	
	public void backButtonPress(View v) {
		finish();
	}
	
	public void saveButtonPress(View v) {
		// Locking the field and button while the request runs blocks a second tap or an edit, so
		// the text sent matches the text cached later.
		contentEdit.setEnabled(false);
		saveButton.setEnabled(false);
		saveButton.setText("保存中...");
		new ServiceAdapter("edit_shop_password/update_password",true,new ServiceAdapter.Listener(){
			@Override
			public void onComplete(String status, JSONObject result) {
				if(status.equals("SUCCESS")) {
					try{
						// Both checks must pass: the transport status and the return_data value
						// must each equal SUCCESS; a missing key throws and lands in the catch as
						// a failure.
						if(result.getString("return_data").equals("SUCCESS")) {
							// The cache is updated from the field only after confirmation, which
							// works because the field has stayed disabled since the request went
							// out.
							AppGlobal.getInstance().getShop().setPasscode(contentEdit.getText().toString());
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
				
				// This runs on every path, success included, so after any failure the form is
				// usable again for another try.
				contentEdit.setEnabled(true);
				saveButton.setEnabled(true);
				saveButton.setText("保存");
			}
		}).execute(
				new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
				new Pair<String, String>("password", contentEdit.getText().toString()));
	}
	
}
