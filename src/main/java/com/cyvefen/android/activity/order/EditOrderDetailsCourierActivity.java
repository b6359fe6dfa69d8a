/*
 * Lets a user edit an order's courier name, courier website and tracking number, starting from the
 * OrderItem passed in the launching Intent under "orderItem". On creation it fills the three
 * fields and loads the shop's courier list through ServiceAdapter. The select button stays
 * disabled until that load succeeds; after that it opens a context menu, and the chosen entry
 * fills the name and website. The scan button starts ScannerActivity and writes its "scan_result"
 * into the tracking field. Saving posts all three values with the shop and order ids, and only a
 * SUCCESS reply at both levels updates the OrderItem and returns it to the caller.
 */
package com.cyvefen.android.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CourierItem;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditOrderDetailsCourierActivity extends BasicActivity {

    private OrderItem orderItem;
    /**
     * Stays null until loadCouriers has parsed the whole list, and stays null if loading fails;
     * selectButtonPress and onCreateContextMenu both check for that.
     */
    private ArrayList<CourierItem> couriers = null;

    private EditText nameEdit;
    private EditText websiteEdit;
    private EditText trackingEdit;

    private Button selectButton;
    private Button scanButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_courier);

        // The caller must supply this extra. The fields below are filled from it, and the updated
        // copy goes back under the same key.
        orderItem = (OrderItem)(getIntent().getExtras().getSerializable("orderItem"));

        nameEdit = (EditText)findViewById(R.id.editOrderDetailsCourierNameEdit);
        websiteEdit = (EditText)findViewById(R.id.editOrderDetailsCourierWebsiteEdit);
        trackingEdit = (EditText)findViewById(R.id.editOrderDetailsCourierTrackingEdit);

        selectButton = (Button)findViewById(R.id.editOrderDetailsCourierSelectButton);
        scanButton = (Button)findViewById(R.id.editOrderDetailsCourierScanButton);
        saveButton = (Button)findViewById(R.id.editOrderDetailsCourierSaveButton);

        nameEdit.setText(orderItem.getCourierName());
        websiteEdit.setText(orderItem.getCourierWebsite());
        trackingEdit.setText(orderItem.getTrackingId());

        // Registering the button lets openContextMenu in selectButtonPress show the menu that
        // onCreateContextMenu builds.
        registerForContextMenu(selectButton);

        // Called after the views are looked up, because it changes selectButton straight away.
        loadCouriers();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("选择快递");
        // The list may still be missing if loading failed
        if ( couriers != null ) {
            for ( CourierItem couriersItem : couriers ) {
                // Every entry uses the button's id and order 0, so entries differ only by title;
                // onContextItemSelected matches on that title.
                menu.add(Menu.NONE, v.getId(), 0, couriersItem.getCourierName());
            }
        }
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cancel entry changes nothing, and returning false leaves the selection unhandled.
        if ( item.getTitle().equals("取消") ) {
            return false;
        }
        // The menu only opens through selectButtonPress after couriers is set. If two couriers
        // share a name, the first one in the list wins. The tracking field is never touched here.
        for ( CourierItem couriersItem : couriers ) {
            if ( couriersItem.getCourierName().equals(item.getTitle()) ) {
                nameEdit.setText(couriersItem.getCourierName());
                websiteEdit.setText(couriersItem.getCourierWebsite());
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any request code is accepted; the only one this screen launches is 0 from
        // scanButtonPress. A cancelled scan leaves the tracking text as it was.
        if (resultCode == RESULT_OK) {
            String result = intent.getStringExtra("scan_result");
            trackingEdit.setText(result);
        }
    }

    private void loadCouriers() {

        // The button stays disabled with a loading label until the list arrives. If the load fails
        // it stays disabled, so no menu can be opened.
        selectButton.setEnabled(false);
        selectButton.setText("加载中...");

        ServiceAdapter adapter = new ServiceAdapter("edit_order_details_courier/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if ( result.equals("SUCCESS") ) {
                    try {
                        // Expects return_data to hold a couriers array of objects. A missing key
                        // or a non-object entry throws, which ends in the failure toast with
                        // couriers still null.
                        JSONArray couriersData = returnData.getJSONObject("return_data").getJSONArray("couriers");

                        ArrayList<CourierItem> couriers = new ArrayList<CourierItem>();
                        for ( int i = 0; i < couriersData.length(); i++ ) {
                            couriers.add(new CourierItem(couriersData.getJSONObject(i)));
                        }
                        // The field is assigned only after every entry has parsed, so a half-built
                        // list is never used by the menu.
                        EditOrderDetailsCourierActivity.this.couriers = couriers;

                        selectButton.setEnabled(true);
                        selectButton.setText("选择");
                    } catch ( Exception e ) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        });
        adapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View v) { finish(); }
    public void selectButtonPress(View v) { if ( couriers != null ) { openContextMenu(v); } }
    public void scanButtonPress(View v) {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, 0);
    }

    public void saveButtonPress(View v) {
        // All inputs are locked while the request runs, so the texts read again in onComplete
        // equal the values that were sent.
        nameEdit.setEnabled(false);
        websiteEdit.setEnabled(false);
        trackingEdit.setEnabled(false);
        selectButton.setEnabled(false);
        scanButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        ServiceAdapter adapter = new ServiceAdapter("edit_order_details_courier/update_courier", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if ( result.equals("SUCCESS") ) {
                    try {
                        // Success needs the service result and return_data to both be SUCCESS. A
                        // missing return_data throws and is caught, which gives the same toast.
                        if ( returnData.getString("return_data").equals("SUCCESS") ) {
                            orderItem.setCourierName(nameEdit.getText().toString());
                            orderItem.setCourierWebsite(websiteEdit.getText().toString());
                            orderItem.setTrackingId(trackingEdit.getText().toString());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", orderItem);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            // The caller gets the updated OrderItem with RESULT_OK. On any failure
                            // no result is set and the screen stays open.
                            EditOrderDetailsCourierActivity.this.setResult(RESULT_OK, intent);

                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
                // Runs after every outcome, even after finish(), so a failed save can be tried
                // again.
                nameEdit.setEnabled(true);
                websiteEdit.setEnabled(true);
                trackingEdit.setEnabled(true);
                selectButton.setEnabled(true);
                scanButton.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        });
        // shop_id comes from the global shop. The other values are the field texts at the moment
        // the button is pressed.
        adapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("order_id", orderItem.getOrderId()),
                new Pair("courier_name", nameEdit.getText().toString()),
                new Pair("courier_website", websiteEdit.getText().toString()),
                new Pair("tracking_id", trackingEdit.getText().toString()));

    }
}
