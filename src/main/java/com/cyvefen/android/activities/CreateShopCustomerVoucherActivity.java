/*
 * Lets a shop create a voucher for one customer in exchange for points, then hands the deducted
 * points back to the calling screen. onCreate reads the ShopCustomerItem from the launching
 * intent, fills the form from a default VoucherItem and prepares a date picker. The type button's
 * context menu sets typeValue. The save handler validates the fields in order, disables the form
 * and calls ServiceAdapter.createShopCustomerVoucher with mhandler. That handler's reply either
 * finishes the screen with RESULT_OK or re-enables the form for another try.
 */
package com.cyvefen.android.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopCustomerItem;
import com.cyvefen.android.data.VoucherItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateShopCustomerVoucherActivity extends AppCompatActivity {
	private EditText pointsEdit;
	private Button typeButton;
	private EditText valueEdit;
	private EditText miniPurchaseEdit;
	private EditText stockEdit;
	private Button expiredDateButton;
    private Button saveButton;
    
    /**
     * Customer the voucher is for; its shop-customer id and customer id are sent with the save
     * request. It is read from the "shopCustomerItem" extra, which onCreate expects to be present.
     */
    private ShopCustomerItem shopCustomerItem;

    /**
     * Default voucher whose fields only seed the form; it is read through getters and never sent
     * or changed.
     */
    private VoucherItem voucherItem = new VoucherItem();
    /**
     * Type code sent to the service, "CASH" or "DISCOUNT" after a menu choice; it starts as the
     * default voucher's type.
     */
    private String typeValue;
    
    /**
     * Points as entered, negated on save (50 becomes "-50") and returned to the caller under
     * "points" once the voucher is created.
     */
    private String pointsValue;

    private SimpleDateFormat dateFormatter;
    private DatePickerDialog datePickerDialog;

    /**
     * Receives service replies, where the "func" entry names the call that answered. An error
     * reply re-enables the form so the user can retry.
     */
    Handler mhandler = new Handler() {
    	  public void handleMessage(Message msg){
    		  Bundle bundle = msg.getData();
    		  if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR))
    		  {
    			  String statusError = bundle.getString("statusError");
    			  // Without a statusError only the generic network message is shown; otherwise
    			  // AppGlobal turns the status into a message.
    			  if (statusError == null)
    					  Toast.makeText(CreateShopCustomerVoucherActivity.this,
    							  "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
    			  else
        			  AppGlobal.showServiceStatusError(CreateShopCustomerVoucherActivity.this, statusError);

        		  // Undo the disabling and the "saving" label set by the save handler, so the form
        		  // is usable again.
        		  enableUIs(true);
        		  saveButton.setText("保存");
    		  }
    		  else
    		  {
	    		  if (bundle.getString("func").equals(ServiceAdapter.RPC_CREATE_SHOP_CUSTOMER_VOUCHER))
	    		  {
	    			  String retCode = bundle.getString("retData");
	    			  // The reply is the new voucher's id; only a positive id closes the screen.
	    			  // Any other value keeps the form open for another try.
	    			  if (Integer.valueOf(retCode) > 0)
	    			  {
	    		        // The caller receives the negated points, not the raw entry.
	    		        Bundle resData = new Bundle();
	    		        resData.putString("points", pointsValue);
	    		  
		                Intent retIntent = new Intent();
		                retIntent.putExtras(resData);
		                setResult(RESULT_OK, retIntent);
		                finish();
	    			  }
	    			  else
	    			  {
	    	        	  enableUIs(true);
	    	        	  saveButton.setText("保存");
	    	        	  Toast.makeText(getApplicationContext(), "创建优惠券失败", Toast.LENGTH_LONG).show();
	    			  }
	    		  }
    		  }
    	  }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shop_customer_voucher);

        Intent dataIntent = getIntent();
        Bundle extras = dataIntent.getExtras();
        shopCustomerItem = (ShopCustomerItem)extras.getSerializable("shopCustomerItem");
        
        pointsEdit = (EditText)findViewById(R.id.createShopCustomerVoucherPointsEdit);

        // typeValue must hold a value before save, since the validation chain calls equals on it.
        typeValue = voucherItem.getVoucherType();
        typeButton = (Button)findViewById(R.id.createShopCustomerVoucherTypeButton);
        valueEdit = (EditText)findViewById(R.id.createShopCustomerVoucherValueEdit);
        miniPurchaseEdit = (EditText)findViewById(R.id.createShopCustomerVoucherMiniPurchaseEdit);
        stockEdit = (EditText)findViewById(R.id.createShopCustomerVoucherStockEdit);
        expiredDateButton = (Button)findViewById(R.id.createShopCustomerVoucherExpiredDateButton);
        saveButton = (Button)findViewById(R.id.createShopCustomerVoucherSaveButton);

        if (voucherItem.getVoucherType().equals("CASH"))
        	typeButton.setText("代金券");
        else
        	typeButton.setText("折扣券");
        // The form is rendered from the defaults; stock and expiry date are shown as text exactly
        // as the item returns them.
        valueEdit.setText( String.valueOf(voucherItem.getVoucherValue()) );
        miniPurchaseEdit.setText( String.valueOf(voucherItem.getMinimumPurchase()) );
        stockEdit.setText( voucherItem.getStock() );
        expiredDateButton.setText( voucherItem.getExpiredDate() );

        // expired date
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        
        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today's date, and a chosen date is written into the expiry button
        // text, which is what save validates and sends.
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it passes through unchanged;
                // for example month 2 and day 5 of 2030 format as "2030-03-05".
                newDate.set(year, monthOfYear, dayOfMonth);
                expiredDateButton.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // The dialog itself is the click listener, so OK still delivers onDateSet and only the
        // button labels change.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
        
        // Both buttons get the same type menu on long press, because onCreateContextMenu builds it
        // without checking the view.
        registerForContextMenu(typeButton);
        registerForContextMenu(expiredDateButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle("类型");
        
        // All items carry the view's id, so a selection is told apart by its title.
        menu.add(0, v.getId(), 0, "代金券");
        menu.add(0, v.getId(), 0, "折扣券");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Returning false for cancel leaves the click unhandled; any other item is reported as
    	// consumed.
    	boolean retVal = false;
    	
        if (item.getTitle()=="取消");
        else
        {
        	retVal = true;
        	
        	if (item.getTitle().equals("代金券"))
        	{
        		typeValue = "CASH";
        		typeButton.setText("代金券");
        	}
        	else if (item.getTitle().equals("折扣券"))
        	{
        		typeValue = "DISCOUNT";
        		typeButton.setText("折扣券");
        	}
        }
        
        return retVal;
    }

    /**
     * Turns every input and the save button on or off together while a request is in flight; the
     * points field is not included.
     */
    private void enableUIs(boolean enable)
    {
    	typeButton.setEnabled(enable);
    	valueEdit.setEnabled(enable);
    	miniPurchaseEdit.setEnabled(enable);
    	stockEdit.setEnabled(enable);
    	expiredDateButton.setEnabled(enable);
        saveButton.setEnabled(enable);
        
    }

    public void createShopCustomerVoucherBackButtonPress(View view) {
        finish();
    }

    /**
     * Opens the type menu registered in onCreate.
     */
    public void createShopCustomerVoucherTypeButtonPress(View view) {
        openContextMenu(view);
    }

    public void createShopCustomerVoucherExpiredDateButtonPress(View view) {
    	datePickerDialog.show();
    }

    /**
     * Checks run in order and the first failure shows a toast and stops; only when every check
     * passes is the request sent.
     */
    public void createShopCustomerVoucherSaveButtonPress(View view) {
    	if (!AppGlobal.isInteger(pointsEdit.getText().toString()))
    	{
    		Toast.makeText(getApplicationContext(), "扣除积分必须是整数", Toast.LENGTH_LONG).show();
    	}
    	else if (Integer.valueOf(pointsEdit.getText().toString())<0)
    	{
    		Toast.makeText(getApplicationContext(), "填入的积分不能小于0，扣除积分前面不需要添加负号（-）。", Toast.LENGTH_LONG).show();
    	}
    	else if (valueEdit.getText().toString().equals(""))
    	{
    		Toast.makeText(getApplicationContext(), "请输入优惠券数值", Toast.LENGTH_LONG).show();
    	}
    	else if (miniPurchaseEdit.getText().toString().equals(""))
    	{
    		Toast.makeText(getApplicationContext(), "请输入最低消费", Toast.LENGTH_LONG).show();
    	}
    	else if (stockEdit.getText().toString().equals(""))
    	{
    		Toast.makeText(getApplicationContext(), "请输入数量", Toast.LENGTH_LONG).show();
    	}
    	else if (expiredDateButton.getText().toString().equals(""))
    	{
    		Toast.makeText(getApplicationContext(), "请选择过期时间", Toast.LENGTH_LONG).show();
    	}
    	else if (AppGlobal.isDouble(valueEdit.getText().toString()) && (Float.parseFloat(valueEdit.getText().toString())<=0))
    	{
    		Toast.makeText(getApplicationContext(), "优惠数值必须大于 0", Toast.LENGTH_LONG).show();
    	}
    	else if (AppGlobal.isDouble(miniPurchaseEdit.getText().toString()) && (Float.parseFloat(miniPurchaseEdit.getText().toString())<=0))
    	{
    		Toast.makeText(getApplicationContext(), "最低消费必须大于 0", Toast.LENGTH_LONG).show();
    	}
    	else if (AppGlobal.isDouble(stockEdit.getText().toString()) && (Float.parseFloat(stockEdit.getText().toString())<=0))
    	{
    		Toast.makeText(getApplicationContext(), "数量必须大于 0", Toast.LENGTH_LONG).show();
    	}
    	else if (typeValue.equals("CASH") && Float.parseFloat(miniPurchaseEdit.getText().toString())<Float.parseFloat(valueEdit.getText().toString()))
    	{
    		Toast.makeText(getApplicationContext(), "优惠数值必须小于最低消费", Toast.LENGTH_LONG).show();
    	}
    	else if (!(typeValue.equals("CASH") || typeValue.equals("DISCOUNT")))
    	{
    		Toast.makeText(getApplicationContext(), "类型不正确", Toast.LENGTH_LONG).show();
    	}
    	else if (typeValue.equals("DISCOUNT") && (Float.parseFloat(valueEdit.getText().toString())<1f || Float.parseFloat(valueEdit.getText().toString())>9.99))
    	{
    		Toast.makeText(getApplicationContext(), "折扣要在 1 和 9.99折之间", Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		// The form stays disabled until mhandler handles the reply.
    		enableUIs(false);
    		saveButton.setText("保存中 ...");

    		// The points were already checked to be a non-negative integer, so the negation gives
    		// zero or less.
    		pointsValue = String.valueOf(0 - Integer.valueOf(pointsEdit.getText().toString()));
    		
        	// Shop id and sale currency come from the global shop info; the points go to the
        	// service as entered, not negated.
        	ServiceAdapter.createShopCustomerVoucher(AppGlobal.getInstance().getShopInfo().getShopId(),
    				                                 typeValue, valueEdit.getText().toString(),
    				                                 miniPurchaseEdit.getText().toString(),
	    			                                 stockEdit.getText().toString(),
	    			                                 AppGlobal.getInstance().getShopInfo().getSaleCurrency(),
	    			                                 expiredDateButton.getText().toString(),
	    			                                 shopCustomerItem.getShopCustomerId(),
	    			                                 shopCustomerItem.getCustomerId(),
	    			                                 pointsEdit.getText().toString(),
	    			                                 mhandler);
    	}
    }
}
