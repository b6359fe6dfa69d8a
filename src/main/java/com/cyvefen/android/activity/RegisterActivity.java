/*
 * Registers a new account. onCreate fetches the selectable currencies from register/load into
 * AppGlobal, while currencyValue defaults to USD. The currency picker is a context menu built from
 * that list, and refreshCurrencySelection labels the choice. registerButtonPress validates the
 * inputs locally and posts them with the device's UTC offset to register/register. On SUCCESS it
 * returns the username and password to the caller in the result Intent and finishes.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends BasicActivity {
	private EditText usernameEdit;
	private EditText emailEdit;
	private TextView currencyText;
	private EditText passwordEdit;
	private Button registerButton;
	
	/**
	 * Currency code sent with the registration; USD until the user picks another entry from the
	 * loaded list.
	 */
	private String currencyValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		usernameEdit = (EditText) findViewById(R.id.registerUsernameEdit);
		emailEdit = (EditText) findViewById(R.id.registerEmailEdit);
		currencyText = (TextView) findViewById(R.id.registerCurrencyText);
		passwordEdit = (EditText) findViewById(R.id.registerPasswordEdit);
		registerButton = (Button) findViewById(R.id.registerRegisterButton);
		
		currencyValue = "USD";
		// Placeholder label until the currency load completes; it stays on any load failure,
		// because only the success path calls refreshCurrencySelection.
		currencyText.setText("加载中");
		
		new ServiceAdapter("register/load", false, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String result, JSONObject return_info) {
				if (result.equals("SUCCESS")) {
					try {
						JSONObject return_data = return_info.getJSONObject("return_data");
						
						// A null or missing currencies entry counts as a failed load, so
						// AppGlobal's list is left as it was.
						if (! return_data.isNull("currencies")) {
		 	                JSONArray dataArray = return_data.getJSONArray("currencies");
		 	                ArrayList<CurrencyItem> currencies = new ArrayList<CurrencyItem>();
		 	                
		 	                for (int i = 0; i < dataArray.length(); i++) {
		 	                	CurrencyItem item = new CurrencyItem(dataArray.getJSONObject(i));
		 	                	currencies.add(item);
		 	                }
		 	                
		 	                // Stored globally because the menu builder and the selection handler
		 	                // both read the list from AppGlobal rather than from this activity.
		 	                AppGlobal.getInstance().setCurrencies(currencies);
		 	                refreshCurrencySelection();
						} else {
							Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
						}
	 				} catch (Exception e) {
	 					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
	 				}
				} else {
					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show(); 	
				}
			}
		}).execute();
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle("选择币种");
        
        // Titles combine name and country; onContextItemSelected rebuilds the same string to find
        // the chosen item, so the two formats must stay identical, and with duplicate titles the
        // first matching currency wins.
        for (CurrencyItem item : AppGlobal.getInstance().getCurrencies()) {
        	menu.add(Menu.NONE, view.getId(), 0, item.getCurrencyName() + " (" + item.getCountry() + ")");
        }
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
        
        for (CurrencyItem currencyItem : AppGlobal.getInstance().getCurrencies()) {
        	if (item.getTitle().equals(currencyItem.getCurrencyName() + " (" + currencyItem.getCountry() + ")")) {
        		currencyValue = currencyItem.getCurrencyCode();
        		refreshCurrencySelection();
        		break;
        	}
        }
		
        return true;
	}
	
	private void refreshCurrencySelection() {
		// Relies on getCurrencyByCode finding currencyValue in the loaded list; the label shows
		// the code, not the country used in the menu titles.
		currencyText.setText(AppGlobal.getInstance().getCurrencyByCode(currencyValue).getCurrencyName() + " (" + currencyValue + ")");
	}
	
	public void backButtonPress(View view) {
		finish();
		return;
	 }
	
	public void selectCurrencyPress(View view) {
		registerForContextMenu(view); 
		openContextMenu(view);
		unregisterForContextMenu(view);
		return;
	}
	
	public void registerButtonPress(View view) {
		// Checks run in order and stop at the first failure: a username of at least three
		// characters, then only characters accepted by AppGlobal.isStringAlphaNumericHyphen, then
		// a non-empty email accepted by AppGlobal.isEmailValid, then a password of at least six
		// characters.
		if (TextUtils.isEmpty(usernameEdit.getText().toString()) || usernameEdit.getText().toString().length() < 3) {
			Toast.makeText(getApplicationContext(), "请输入三个字符以上的用户名", Toast.LENGTH_LONG).show();
			return;
		}
		if (! AppGlobal.isStringAlphaNumericHyphen(usernameEdit.getText().toString())) {
			Toast.makeText(getApplicationContext(), "用户名只能含英文和数字和横线(-)", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(emailEdit.getText().toString()) || (! AppGlobal.isEmailValid(emailEdit.getText().toString()))) {
			Toast.makeText(getApplicationContext(), "请输入正确格式的邮箱地址", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(passwordEdit.getText().toString()) || passwordEdit.getText().toString().length() < 6) {
			Toast.makeText(getApplicationContext(), "请输入六位以上的密码", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Current offset from UTC in minutes
		TimeZone timeZone = TimeZone.getDefault();
        // getOffset at the current instant includes daylight saving, and integer division
        // truncates toward zero, so a zone at UTC+8 gives 28800000 / 60000 = 480 and one at
        // UTC-5:30 gives -19800000 / 60000 = -330.
        int gmtOffset = timeZone.getOffset(GregorianCalendar.getInstance(timeZone).getTimeInMillis()) / 60000;
        String gmtCode = String.valueOf(gmtOffset);
        
		// Locking the fields and button prevents a second submission and edits until the reply;
		// every outcome below unlocks them.
		usernameEdit.setEnabled(false);
		emailEdit.setEnabled(false);
		passwordEdit.setEnabled(false);
		registerButton.setEnabled(false);
		registerButton.setText("注册中 ...");
		
		new ServiceAdapter("register/register", false, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String result, JSONObject return_info) {
				if (result.equals("SUCCESS")) {
					try {
			 			String return_data = return_info.getString("return_data");
			 			
			 			// Only a SUCCESS reply finishes the activity, sending the entered username
			 			// and password back to the caller as extras; EMAIL_EXIST and
			 			// USERNAME_EXIST get their own messages and anything else gets a generic
			 			// failure.
			 			if (return_data.equals("SUCCESS")) {
			 				Intent data = new Intent();
				 			data.putExtra("username", usernameEdit.getText().toString());
				 			data.putExtra("password", passwordEdit.getText().toString());
				 			setResult(Activity.RESULT_OK, data);
		 	            	finish();
			 			} else if (return_data.equals("EMAIL_EXIST")) {
			 				Toast.makeText(getApplicationContext(), "Email已经存在", Toast.LENGTH_LONG).show();
			 			} else if (return_data.equals("USERNAME_EXIST")) {
			 				Toast.makeText(getApplicationContext(), "用户名已经存在", Toast.LENGTH_LONG).show();
			 			} else {
			 				Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
			 			}
		 		    } catch (Exception e) {
		 		    	Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show();
		 	        }
				} else {
					Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_LONG).show(); 		
				}
				
				usernameEdit.setEnabled(true);
				emailEdit.setEnabled(true);
				passwordEdit.setEnabled(true);
				registerButton.setEnabled(true);
				registerButton.setText("注册");
			}
		}).execute(new Pair<String, String>("username", usernameEdit.getText().toString()),
				new Pair<String, String>("email", emailEdit.getText().toString()),
				new Pair<String, String>("currency", currencyValue),
				new Pair<String, String>("password", passwordEdit.getText().toString()),
				new Pair<String, String>("time_offset", gmtCode));
	}
}
