/*
 * Lets the user change an order's courier name, courier website and tracking number, save them to
 * the service and hand them back to the calling screen. onCreate fills the three fields from the
 * launching intent and asks ServiceAdapter for the courier list. Replies to that request and to
 * the save both arrive on mhandler, which either unlocks the select button or finishes with the
 * saved values. The select button opens a context menu built from itemList; its entries fill name
 * and website, open the courier creation screen, or close the menu. The scan button fills the
 * tracking number from the scanner screen, and onActivityResult tells the two child screens apart
 * by request code.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.courier.CreateCourierActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CourierItem;

import java.util.ArrayList;

public class EditOrderCourierActivity extends AppCompatActivity
{
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * newly created courier from a scanned code.
     */
    private static final int CREATE_COURIER = 90;
    private static final int SCAN_BAR_CODE = 91;

    private String orderId;
    private EditText courierNameEdit;
    private EditText courierWebsiteEdit;
    private EditText trackingIdEdit;
    private Button selectButton;
    private Button saveButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;
    /**
     * Couriers offered in the select menu. It starts empty, so the menu holds only the add and
     * back entries until the list arrives. The reply then replaces it, and each created courier is
     * inserted at its front.
     */
    private ArrayList<CourierItem> itemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_courier);

        Intent intent = this.getIntent();
        this.orderId = intent.getStringExtra("orderId");
        this.courierNameEdit = (EditText) this.findViewById(R.id.editOrderCourierNameEditText);
        this.courierNameEdit.setText(intent.getStringExtra("orderCourierName"));
        this.courierWebsiteEdit = (EditText) this.findViewById(R.id.editOrderCourierWebsiteEditText);
        this.courierWebsiteEdit.setText(intent.getStringExtra("orderCourierWebsite"));
        this.trackingIdEdit = (EditText) this.findViewById(R.id.editOrderCourierTrackingEditText);
        this.trackingIdEdit.setText(intent.getStringExtra("orderTrackingId"));
        this.selectButton = (Button) this.findViewById(R.id.editOrderCourierSelectButton);
        // The select button stays disabled with a loading label until mhandler receives either the
        // courier list or a service error.
        this.selectButton.setEnabled(false);
        this.selectButton.setText("加载中");
        this.saveButton = (Button) this.findViewById(R.id.editOrderCourierSaveButton);
        this.loadingIndicator = (ProgressBar) this.findViewById(R.id.editOrderCourierProgressBar);
        this.loadingIndicator.setVisibility(View.GONE);
        this.backButton = (ImageButton) this.findViewById(R.id.editOrderCourierBackButton);

        // Registering the button is what lets editOrderCourierSelectButtonPress open a menu for it
        // with openContextMenu.
        this.registerForContextMenu(this.selectButton);

        // The list comes back through mhandler under RPC_GET_COURIER_LIST, which stores it in
        // itemList; nothing is returned here.
        ServiceAdapter.getCourierList(this.mhandler);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("选择快递");
        // Every entry gets the same group, item id and order, so onContextItemSelected can tell
        // them apart only by title. Courier names come first in itemList order, then the fixed add
        // and back entries.
        for(CourierItem item : this.itemList)
            menu.add(0, v.getId(), 0, item.getCourierName());

        menu.add(0, v.getId(), 0, "添加");
        menu.add(0, v.getId(), 0, "返回");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean ret = false;
        // The back entry returns false and changes nothing. Picking a listed courier fills name
        // and website and returns true. A title that matches no courier also returns false.
        if(!item.getTitle().equals("返回"))
        {
            if (item.getTitle().equals("添加"))
            {
                Intent intent = new Intent(this, CreateCourierActivity.class);
                startActivityForResult(intent, EditOrderCourierActivity.CREATE_COURIER);

                ret = true;
            }
            else
            {
                // The first courier whose name equals the chosen title wins, so with two
                // same-named couriers the earlier one in itemList supplies the website.
                for (CourierItem cItem : this.itemList)
                {
                    if (cItem.getCourierName().equals(item.getTitle()))
                    {
                        this.courierNameEdit.setText(cItem.getCourierName());
                        this.courierWebsiteEdit.setText(cItem.getCourierWebsite());
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case EditOrderCourierActivity.CREATE_COURIER:
                if(resultCode == Activity.RESULT_OK)
                {
                    Bundle res = data.getExtras();
                    // The courier screen hands back the new courier with no action.
                    if(res.getString("action", "ADD").equals("ADD"))
                    {
                        CourierItem item = (CourierItem)res.getSerializable("courierItem");
                        // Inserting at index 0 puts the new courier at the top of the next select
                        // menu. Name and website are filled right away, so the user need not pick
                        // it again.
                        this.itemList.add(0, item);
                        this.courierNameEdit.setText(item.getCourierName());
                        this.courierWebsiteEdit.setText(item.getCourierWebsite());
                    }
                }
                break;

            case EditOrderCourierActivity.SCAN_BAR_CODE:
                if(resultCode == Activity.RESULT_OK)
                {
                    // The scanner screen returns its text under scan_result, which replaces the
                    // whole tracking number. A cancelled scan or an unknown request code leaves
                    // every field as it was.
                    String contents = data.getStringExtra("scan_result");
                    this.trackingIdEdit.setText(contents);
                }
                break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs there and can touch the views; each reply names its request in the func
     * extra.
     */
    Handler mhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if(func.equals(ServiceAdapter.RPC_SERVICE_ERROR))
            {
                String statusError = bundle.getString("statusError");
                // Without a statusError extra a generic network toast is shown; with one,
                // AppGlobal presents the service's status.
                if(statusError == null)
                    Toast.makeText(EditOrderCourierActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(EditOrderCourierActivity.this, statusError);

                // Undoes the lockout from editOrderCourierSaveButtonPress. An error during the
                // list load also lands here: it enables the select button while itemList is still
                // empty, so the menu offers only add and back, and the button keeps its loading
                // label.
                courierNameEdit.setEnabled(true);
                courierWebsiteEdit.setEnabled(true);
                trackingIdEdit.setEnabled(true);
                selectButton.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
            else if(func.equals(ServiceAdapter.RPC_GET_COURIER_LIST))
            {
                // Replaces itemList wholesale with the service's list rather than merging into it.
                itemList = (ArrayList<CourierItem>)bundle.getSerializable("retData");

                selectButton.setEnabled(true);
                selectButton.setText("选择");
            }
            else if(func.equals(ServiceAdapter.RPC_UPDATE_ORDER_SHIPPING_INFO))
            {
                String result = bundle.getString("retData");
                // Only the exact string SUCCESS counts as saved. The caller receives the values as
                // they now stand in the three fields, under the same extra names onCreate read
                // them from, plus action UPDATE.
                if(result.equals("SUCCESS"))
                {
                    Intent intent = new Intent();
                    intent.putExtra("action", "UPDATE");
                    intent.putExtra("orderCourierName", courierNameEdit.getText().toString());
                    intent.putExtra("orderCourierWebsite", courierWebsiteEdit.getText().toString());
                    intent.putExtra("orderTrackingId", trackingIdEdit.getText().toString());

                    EditOrderCourierActivity.this.setResult(Activity.RESULT_OK, intent);
                    EditOrderCourierActivity.this.finish();
                }
                else
                {
                    // Any other result restores every control locked by the save press, so the
                    // user can edit and retry.
                    courierNameEdit.setEnabled(true);
                    courierWebsiteEdit.setEnabled(true);
                    trackingIdEdit.setEnabled(true);
                    selectButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    loadingIndicator.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public void editOrderCourierBackButtonPress(View v)
    {
        this.finish();
    }

    public void editOrderCourierSelectButtonPress(View v)
    {
        // Opens the menu registered in onCreate; onCreateContextMenu rebuilds it from the current
        // itemList each time.
        this.openContextMenu(v);
    }

    public void editOrderCourierScanButtonPress(View v)
    {
        Intent intent = new Intent(this, ScannerActivity.class);
        this.startActivityForResult(intent, EditOrderCourierActivity.SCAN_BAR_CODE);
    }

    public void editOrderCourierSaveButtonPress(View v)
    {
        // Locks every input and hides the back button, so the values cannot change and the screen
        // cannot be left while the save is pending. mhandler reverses each step on error or
        // failure and finishes the activity on success.
        this.courierNameEdit.setEnabled(false);
        this.courierWebsiteEdit.setEnabled(false);
        this.trackingIdEdit.setEnabled(false);
        this.selectButton.setEnabled(false);
        this.saveButton.setEnabled(false);
        this.saveButton.setText("保存中...");
        this.loadingIndicator.setVisibility(View.VISIBLE);
        this.backButton.setVisibility(View.GONE);

        String shopId = AppGlobal.getInstance().getShopInfo().getShopId();
        // The three texts are sent exactly as typed, empty ones included, since nothing here
        // checks them first.
        ServiceAdapter.updateOrderShippingInfo(shopId,
                                               this.orderId,
                                               this.courierNameEdit.getText().toString(),
                                               this.courierWebsiteEdit.getText().toString(),
                                               this.trackingIdEdit.getText().toString(),
                                               this.mhandler);
    }
}
