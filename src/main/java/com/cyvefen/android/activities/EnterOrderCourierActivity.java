/*
 * Collects a courier name, website and tracking id for an order passed in as the serializable
 * "orderItem" extra, then hands the order back to the caller as a result. On creation it asks
 * ServiceAdapter for the courier list. Every service reply, whether the list, the shipping update
 * or an error, arrives through mhandler, which branches on the bundle's "func" string. The select
 * button's context menu lists the loaded couriers plus add and back entries; add opens a
 * courier-creation screen whose result goes to the front of the list, and scan opens a scanner
 * whose result fills the tracking id. Save locks the buttons and sends the update; only a
 * "SUCCESS" reply copies the fields into the order and finishes with action "UPDATE", while
 * not-now finishes at once with action "NOT_NOW". The back key is overridden with an empty body,
 * so these two buttons are the exits the screen offers.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.courier.CreateCourierActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CourierItem;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

public class EnterOrderCourierActivity extends AppCompatActivity {

    // ------ Constants
    private static final int CREATE_COURIER = 90;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * courier-creation result from a scan result.
     */
    private static final int SCAN_BAR_CODE = 91;

    // ------ UI Variables
    private EditText courierNameEdit, courierWebsiteEdit, trackingIdEdit;
    private Button selectButton, notNowButton, scanButton, saveButton;

    // ------ Data Variables
    private ArrayList<CourierItem> itemList = new ArrayList<CourierItem>();

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_order_courier);

        // ---- Load Passed Data
        Intent intent = getIntent();
        // The caller must supply an "orderItem" extra; this object is changed on a successful save
        // and returned in the result intent.
        orderInfo = (OrderItem)intent.getExtras().getSerializable("orderItem");

        // ---- Setup Interface
        courierNameEdit = (EditText)findViewById(R.id.enterOrderCourierNameEditText);
        courierWebsiteEdit = (EditText)findViewById(R.id.enterOrderCourierWebsiteEditText);
        trackingIdEdit = (EditText)findViewById(R.id.enterOrderCourierTrackingEditText);
        selectButton = (Button)findViewById(R.id.enterOrderCourierSelectButton);
        // Kept disabled with a loading label until mhandler gets a courier list or error reply, so
        // the menu cannot be opened before itemList has been filled.
        selectButton.setEnabled(false);
        selectButton.setText("加载中");
        notNowButton = (Button)findViewById(R.id.enterOrderCourierNotNowButton);
        scanButton = (Button)findViewById(R.id.enterOrderCourierScanButton);
        saveButton = (Button)findViewById(R.id.enterOrderCourierSaveButton);

        // ---- Register Context Menus
        registerForContextMenu(selectButton);

        // ---- Load Couriers
        ServiceAdapter.getCourierList(mhandler);
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every entry gets the same item id, the button's view id, so onContextItemSelected tells
        // entries apart by title alone.
        menu.setHeaderTitle("选择快递");
        for(CourierItem item : itemList) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, item.getCourierName());
        }
        // The add and back entries come after the couriers, but their titles are checked first on
        // selection, so a courier with one of those names would act as that entry.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");
    }

    /**
     * Handles a pick from the select menu: back returns false, add starts CreateCourierActivity,
     * and a courier name fills the name and website fields.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // ---- Checks For Back Selection First
        if (item.getTitle().equals("返回"))
            return false;

        // ---- New Courier Button Selected
        if (item.getTitle().equals("添加")) {

            // ---- Activate Create Courier Activity
            Intent intent = new Intent(this, CreateCourierActivity.class);
            // The created courier comes back to onActivityResult under CREATE_COURIER.
            startActivityForResult(intent, CREATE_COURIER);

            return true;
        }

        // ---- Matches Courier Names
        for(CourierItem cItem : itemList) {
            // Names are compared in list order, so with duplicate names the first courier wins,
            // which after an add is the new one because it is inserted at index 0.
            if (cItem.getCourierName().equals(item.getTitle())) {
                courierNameEdit.setText(cItem.getCourierName());
                courierWebsiteEdit.setText(cItem.getCourierWebsite());
                return true;
            }
        }

        // Returning false lets normal menu processing continue for a title that matched no
        // courier.
        return false;
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code other than RESULT_OK, such as a cancelled child screen, leaves every field
        // untouched.
        switch(requestCode) {
            case CREATE_COURIER:

                // ---- Successful Creation | Selection
                if (resultCode == RESULT_OK) {

                    // ---- Load Bundle Data
                    Bundle res = data.getExtras();

                    // ---- Check Action Type
                    // The courier screen hands back the new courier with no action.
                    if (res.getString("action", "ADD").equals("ADD")) {

                        // ---- Add To List Then Select
                        CourierItem item = (CourierItem)res.getSerializable("courierItem");
                        // Inserting at index 0 puts the new courier at the top of the next select
                        // menu, and the fields are filled as if it had been picked.
                        itemList.add(0, item);
                        courierNameEdit.setText(item.getCourierName());
                        courierWebsiteEdit.setText(item.getCourierWebsite());
                    }
                }
                break;
            // The scanner returns its text under "scan_result", which replaces any tracking id
            // already typed.
            case SCAN_BAR_CODE:

                // ---- Process Scan
                if (resultCode == RESULT_OK) {

                    // ---- Load Contents
                    String contents = data.getStringExtra("scan_result");

                    // ---- Display Code
                    trackingIdEdit.setText(contents);
                }
                break;
        }
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // ---- Disable back button.
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public void enterOrderCourierSaveButtonPress(View view) {
        // ---- Courier Name Is Required
        if (courierNameEdit.getText().toString().equals("")) {
            // Only the name is required; an empty website or tracking id is sent as an empty
            // string.
            Toast.makeText(getApplicationContext(), "请填写快递信息", Toast.LENGTH_LONG).show();
            return;
        }

        // ---- Set Layout
        scanButton.setEnabled(false);
        notNowButton.setEnabled(false);
        selectButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        // ---- Save Shipping Info
        ServiceAdapter.updateOrderShippingInfo(AppGlobal.getInstance().getShopInfo().getShopId(), orderInfo.getOrderId(), courierNameEdit.getText().toString(), courierWebsiteEdit.getText().toString(), trackingIdEdit.getText().toString(), mhandler);
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public void enterOrderCourierNotNowButtonPress(View view) {
        // ---- Create Bundle Object
        Bundle resData = new Bundle();
        // NOT_NOW returns the order unchanged and makes no service call, so the caller tells a
        // skip from a saved update by the action string.
        resData.putString("action", "NOT_NOW");
        resData.putSerializable("orderItem", orderInfo);

        // ---- Create Intent
        Intent intent = new Intent();
        intent.putExtras(resData);

        // ---- Set Result
        setResult(RESULT_OK, intent);
        finish();
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public void enterOrderCourierSelectButtonPress(View view) {
        // Opens the menu built by onCreateContextMenu from the current itemList.
        openContextMenu(view);
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    public void enterOrderCourierScanButtonPress(View view) {
        // ---- Load Barcode Scanner
        Intent intent = new Intent(this, ScannerActivity.class);
        // The scanned code comes back to onActivityResult under SCAN_BAR_CODE.
        startActivityForResult(intent, SCAN_BAR_CODE);
    }

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    private OrderItem orderInfo;

    // -----------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------
    Handler mhandler = new Handler() {
        // The handler is bound to the looper of the thread that builds the activity, so this
        // method can touch the views directly.
        public void handleMessage(Message msg) {
            // ---- Get Function Name
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            // A service error can answer either the courier list load or the save, so every button
            // is unlocked and the select label restored whichever request failed; itemList keeps
            // its previous contents, possibly empty.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {

                // ---- Unable To Connect
                String statusError = bundle.getString("statusError");
                // With no status error the generic network message is shown; otherwise AppGlobal
                // presents the server's status.
                if (statusError == null) {
                    Toast.makeText(EnterOrderCourierActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(EnterOrderCourierActivity.this, statusError);
                }

                // ---- Show Buttons On Error
                scanButton.setEnabled(true);
                notNowButton.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                selectButton.setEnabled(true);
                selectButton.setText("选择");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER_SHIPPING_INFO)) {

                // ---- Anything Other Than SUCCESS Is An Error
                if (bundle.getString("retData").equals("SUCCESS")) {

                    // ---- Update Order Info
                    orderInfo.setCourierName(courierNameEdit.getText().toString());
                    orderInfo.setCourierWebsite(courierWebsiteEdit.getText().toString());
                    orderInfo.setTrackingId(trackingIdEdit.getText().toString());

                    // ---- Create Bundle Object
                    Bundle resData = new Bundle();
                    // UPDATE tells the caller that the order now carries the courier name, website
                    // and tracking id copied from the fields just above, exactly as entered.
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("orderItem", orderInfo);

                    // ---- Create Intent
                    Intent intent = new Intent();
                    intent.putExtras(resData);

                    // ---- Set Result
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // ---- Show Buttons On Error
                    scanButton.setEnabled(true);
                    notNowButton.setEnabled(true);
                    selectButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");

                    // ---- Display Warning
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_GET_COURIER_LIST)) {

                // ---- Store Courier Info
                itemList = (ArrayList<CourierItem>)bundle.getSerializable("retData");

                // ---- Display Courier List Button
                selectButton.setEnabled(true);
                // Replaces the loading label set in onCreate once itemList holds the received
                // list.
                selectButton.setText("选择");
            }
        }
    };
}
