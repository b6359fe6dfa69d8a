/*
 * Lets a shop define a conversion rate between two currencies and returns the created rate to the
 * calling screen. onCreate starts with CNY to CNY at rate 1 and asks the service for the live
 * rate, which mhandler shows in currentRateText. Each currency button records in showingMenu which
 * side it edits before opening the shared currency menu. A selection updates exchangeRateInfo and
 * fetches the live rate again. Save validates the rate, disables the button and sends the request;
 * mhandler then either finishes with the new item or re-enables saving.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CurrencyItem;
import com.cyvefen.android.data.ShopExchangeRateItem;

import java.util.ArrayList;

public class CreateShopExchangeRateActivity extends AppCompatActivity {
	/**
	 * Markers stored in showingMenu to tell which button opened the menu; the values only need to
	 * differ from each other and from 0.
	 */
	private static final int FROM_CURRENCY_MENU = 660;
	private static final int TO_CURRENCY_MENU = 661;
	
	/**
	 * Stays 0 until a currency button is pressed; a selection made while neither marker is set
	 * changes nothing.
	 */
	private int showingMenu = 0;

    private TextView currentRateText;
	private Button fromCurrencyButton;
    private Button toCurrencyButton;
    private EditText rateValueEdit;
    private Button saveButton;

    /**
     * Rate being built; on success its id is set from the reply and the whole item is returned to
     * the caller.
     */
    private ShopExchangeRateItem exchangeRateInfo = new ShopExchangeRateItem();

    Handler mhandler = new Handler() {
    	  public void handleMessage(Message msg){
    		  Bundle bundle = msg.getData();
    		  String func = bundle.getString("func");
    		  if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR))
    		  {
    			  String statusError = bundle.getString("statusError");
    			  if (statusError == null)
    					  Toast.makeText(CreateShopExchangeRateActivity.this,
    							  "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
    			  else
        			  AppGlobal.showServiceStatusError(CreateShopExchangeRateActivity.this, statusError);

    			  // Re-enable saving so the user can retry after a failed request.
    			  saveButton.setEnabled(true);
    			  saveButton.setText("保存");
    		  }
    		  else if (func.equals(ServiceAdapter.RPC_CREATE_SHOP_EXCHANGE_RATE))
    		  {
    			  String retData = bundle.getString("retData");
    			  // The reply is the new rate's id, with "-1" meaning the create failed.
    			  if (!retData.equals("-1"))
    			  {
    				  exchangeRateInfo.setShopExchangeRateId(retData);

    				  Bundle resData = new Bundle();
    				  // "ADD" tells the caller this is a new entry rather than a change to an
    				  // existing one.
    				  resData.putString("action", "ADD");
    				  resData.putSerializable("shopExchangeRateItem", exchangeRateInfo);
    			  
   				      Intent retIntent = new Intent();
   				      retIntent.putExtras(resData);
   				      setResult(RESULT_OK, retIntent);
   				      finish();
    			  }
    			  else
    			  {
	    			  saveButton.setEnabled(true);
	    			  saveButton.setText("保存");
	    			  Toast.makeText(getApplicationContext(), "创建汇率失败", Toast.LENGTH_LONG).show(); 
    			  }
    		  }
    		  else if (func.equals(ServiceAdapter.RPC_GET_CURRENCIES_EXCHANGE_RATE))
    		  {
    			  // A live-rate reply only updates the hint text; the editable rate keeps whatever
    			  // the user typed.
    			  String retData = bundle.getString("retData");
    			  currentRateText.setText("实时汇率为 " + retData);
    		  }
    	  }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shop_exchange_rate);

        exchangeRateInfo.setFromCurrency("CNY");
        exchangeRateInfo.setToCurrency("CNY");
        exchangeRateInfo.setRate(1);
        
        currentRateText = (TextView)findViewById(R.id.createShopExchangeRateCurrentRateText);

        fromCurrencyButton = (Button)findViewById(R.id.createShopExchangeRateFromCurrencyButton);
        fromCurrencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(exchangeRateInfo.getFromCurrency()));
        toCurrencyButton = (Button)findViewById(R.id.createShopExchangeRateToCurrencyButton);
        toCurrencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(exchangeRateInfo.getToCurrency()));
        rateValueEdit = (EditText)findViewById(R.id.createShopExchangeRateValueEdit);
        rateValueEdit.setText(String.valueOf(exchangeRateInfo.getRate()));
        saveButton = (Button)findViewById(R.id.createShopExchangeRateSaveButton);
        
    	// Fetch the live rate for the default pair so the hint text fills in.
    	ServiceAdapter.getCurrenciesExchangeRate(exchangeRateInfo.getFromCurrency(),
    			                                 exchangeRateInfo.getToCurrency(),
    			                                 mhandler);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle("选择币种");

        // Items are labelled "name (country)" and share the view id; onContextItemSelected
        // rebuilds the same label to find the chosen currency.
        ArrayList<CurrencyItem> currencies = AppGlobal.getInstance().getCurrencyList();
        for (final CurrencyItem item : currencies) {
        	menu.add(0, v.getId(), 0, item.getCurrencyName() + " (" + item.getCountry() + ")");
        }//for
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean retVal = false;
    	
        if (!item.getTitle().equals("取消"))
        {
        	retVal = true;
        	
        	ArrayList<CurrencyItem> currencies = AppGlobal.getInstance().getCurrencyList();
        	// The first currency whose label matches the selected title wins.
        	for (final CurrencyItem cItem : currencies) {
        		if (item.getTitle().equals(cItem.getCurrencyName() + " (" + cItem.getCountry() + ")"))
        		{
        			if (showingMenu==FROM_CURRENCY_MENU)
        			{
        				fromCurrencyButton.setText(cItem.getCurrencyName());
        				exchangeRateInfo.setFromCurrency(cItem.getCurrencyCode());
        				
        				// The live rate is fetched again after either side changes, paired with
        				// the other side's current code.
        				currentRateText.setText("当前汇率加载中...");
        				ServiceAdapter.getCurrenciesExchangeRate(exchangeRateInfo.getFromCurrency(),
   			                                                 exchangeRateInfo.getToCurrency(),
   			                                                 mhandler);
        			}
        			else if (showingMenu==TO_CURRENCY_MENU)
        			{
        				toCurrencyButton.setText(cItem.getCurrencyName());
        				exchangeRateInfo.setToCurrency(cItem.getCurrencyCode());
        	        	
        				currentRateText.setText("实时汇率加载中...");
        	        	ServiceAdapter.getCurrenciesExchangeRate(exchangeRateInfo.getFromCurrency(),
     			                                                 exchangeRateInfo.getToCurrency(),
     			                                                 mhandler);
        			}
        			break;
        		}
        	}//for
        }

        return retVal;
    }

    public void createShopExchangeRateFromCurrencyButtonPress(View view) {
    	// The marker must be set before the menu opens, because the selection callback reads it.
    	showingMenu = FROM_CURRENCY_MENU;
    	
    	// Registering only around openContextMenu keeps a long press on the button from opening
    	// the menu.
    	registerForContextMenu(view);
    	openContextMenu(view);
    	unregisterForContextMenu(view);
    }

    public void createShopExchangeRateToCurrencyButtonPress(View view) {
    	showingMenu = TO_CURRENCY_MENU;
    	
    	registerForContextMenu(view);
    	openContextMenu(view);
    	unregisterForContextMenu(view);
    }

    public void createShopExchangeRateBackButtonPress(View view) {
        finish();
    }

    /**
     * Rejects an empty or non-numeric rate; otherwise it stores the rate and sends it with both
     * currency codes.
     */
    public void createShopExchangeRateSaveButtonPress(View view) {
    	if (rateValueEdit.getText().toString().equals(""))
    	{
    		Toast.makeText(getApplicationContext(), "请输入汇率", Toast.LENGTH_LONG).show();
    	}
    	else if (!AppGlobal.isDouble(rateValueEdit.getText().toString()))
    	{
    		Toast.makeText(getApplicationContext(), "输入的汇率不是数字", Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		saveButton.setEnabled(false);
    		saveButton.setText("保存中 ...");
    		
    		// The parsed double is stored and then sent through String.valueOf, so an entry of "7"
    		// goes to the service as "7.0".
    		exchangeRateInfo.setRate(Double.valueOf(rateValueEdit.getText().toString()));

    		ServiceAdapter.createShopExchangeRate(AppGlobal.getInstance().getShopInfo().getShopId(), 
    				                              exchangeRateInfo.getFromCurrency(),
    				                              exchangeRateInfo.getToCurrency(),
    				                              String.valueOf(exchangeRateInfo.getRate()),
    				                              mhandler);
    	}
    }
}
