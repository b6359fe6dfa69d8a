/*
 * Edits or removes one staff member's role flags in the current shop. onCreate fills the screen
 * from the UserShopAccessItem extra. Save sends the switch states; after a confirmed reply it
 * copies them into that item and returns it with action "update". Delete asks for confirmation
 * first, then returns the same item with action "delete". While a request runs, the switches and
 * both buttons are disabled, and each callback turns them back on whatever the outcome.
 */
package com.cyvefen.android.activity.staff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.UserShopAccessItem;

import org.json.JSONObject;

public class EditStaffActivity extends AppCompatActivity {

    /**
     * Comes from the required "shopAccessItem" extra. Its nested user supplies the name, the email
     * and the ids used in the self-edit checks.
     */
    private UserShopAccessItem shopAccessItem;

    private TextView userNameText;
    private TextView emailText;

    private Switch storeManagerSwitch;
    private Switch stockManagerSwitch;
    private Switch salesSwitch;

    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_staff);

        // get data from previous intent
        Bundle bundle = getIntent().getExtras();
        shopAccessItem = (UserShopAccessItem) bundle.getSerializable("shopAccessItem");

        // get UI elements
        userNameText = (TextView) findViewById(R.id.editStaffUsernameText);
        emailText = (TextView) findViewById(R.id.editStaffEmailText);
        storeManagerSwitch = (Switch) findViewById(R.id.editStaffStoreManagerSwitch);
        stockManagerSwitch = (Switch) findViewById(R.id.editStaffStockManagerSwitch);
        salesSwitch = (Switch) findViewById(R.id.editStaffSalesSwitch);
        saveButton = (Button) findViewById(R.id.editStaffSaveButton);
        deleteButton = (Button) findViewById(R.id.editStaffDeleteButton);

        // initialize UI
        userNameText.setText(shopAccessItem.getUser().getUserName());
        emailText.setText(shopAccessItem.getUser().getEmail());
        // Roles are stored as strings; only "1" turns a switch on, and any other value leaves it
        // off.
        storeManagerSwitch.setChecked(shopAccessItem.getStoreManagerRole().equals("1"));
        stockManagerSwitch.setChecked(shopAccessItem.getStockManagerRole().equals("1"));
        salesSwitch.setChecked(shopAccessItem.getSalesRole().equals("1"));
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // No request is sent when the edited user has the same id as the user held by AppGlobal,
        // so nobody can change their own roles here.
        if (shopAccessItem.getUser().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
            Toast.makeText(getApplicationContext(), "无法更新自己的权限", Toast.LENGTH_LONG).show();
        } else {
            stockManagerSwitch.setEnabled(false);
            storeManagerSwitch.setEnabled(false);
            salesSwitch.setEnabled(false);

            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            // Delete is locked too, so save and delete cannot run at the same time.
            deleteButton.setEnabled(false);

            (new ServiceAdapter("edit_staff/update_shop_access", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject returnJsonObject) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String returnDataString = returnJsonObject.getString("return_data");

                            // Both the outer status and the inner return_data must equal
                            // "SUCCESS"; anything else keeps the screen open with a toast.
                            if (returnDataString.equals("SUCCESS")) {
                                // The item takes the switch values only after the server confirms.
                                // The switches stay disabled until then, so they still hold the
                                // values that were sent.
                                shopAccessItem.setStoreManagerRole(storeManagerSwitch.isChecked() ? "1" : "0");
                                shopAccessItem.setStockManagerRole(stockManagerSwitch.isChecked() ? "1" : "0");
                                shopAccessItem.setSalesRole(salesSwitch.isChecked() ? "1" : "0");

                                Bundle bundle = new Bundle();
                                // The action extra tells the caller whether to update or remove
                                // its copy of the item.
                                bundle.putString("action", "update");
                                bundle.putSerializable("shopAccessItem", shopAccessItem);

                                // return data
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);

                                // finish activity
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

                    storeManagerSwitch.setEnabled(true);
                    stockManagerSwitch.setEnabled(true);
                    salesSwitch.setEnabled(true);

                    saveButton.setEnabled(true);
                    saveButton.setText("保存");

                    deleteButton.setEnabled(true);
                }
            })).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("user_shop_access_id", shopAccessItem.getUserShopAccessId()),
                    new Pair<String, Object>("store_manager_role", storeManagerSwitch.isChecked() ? "1" : "0"),
                    new Pair<String, Object>("stock_manager_role", stockManagerSwitch.isChecked() ? "1" : "0"),
                    new Pair<String, Object>("sales_role", salesSwitch.isChecked() ? "1" : "0")
            );
        }
    }

    public void deleteButtonPress(View v) {
        // The toast blocks deletion only when the edited user matches the AppGlobal user and the
        // shop's user id differs from the item's user id. When those last two ids are equal, the
        // dialog opens even for oneself.
        if (!AppGlobal.getInstance().getShop().getUserId().equals(shopAccessItem.getUserId()) &&
                shopAccessItem.getUser().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
            Toast.makeText(getApplicationContext(), "无法删除自己", Toast.LENGTH_LONG).show();
        } else {
            (new AlertDialog.Builder(this))
                    .setTitle("删除")
                    .setMessage("您确定要删除吗?")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        // The request is sent only from the positive button; the negative button
                        // has no listener and just closes the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Every control is locked while the delete request runs.
                            stockManagerSwitch.setEnabled(false);
                            storeManagerSwitch.setEnabled(false);
                            salesSwitch.setEnabled(false);

                            deleteButton.setEnabled(false);

                            saveButton.setEnabled(false);

                            deleteButton.setText("删除中 ...");


                            (new ServiceAdapter("edit_staff/delete_shop_access", true, new ServiceAdapter.Listener() {
                                @Override
                                public void onComplete(String status, JSONObject returnJsonObject) {
                                    if (status.equals("SUCCESS")) {
                                        try {
                                            String returnDataString = returnJsonObject.getString("return_data");

                                            // As with save, both status levels must be "SUCCESS"
                                            // before the screen closes.
                                            if (returnDataString.equals("SUCCESS")) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("action", "delete");
                                                // The item is returned unchanged so the caller can
                                                // find the entry to remove.
                                                bundle.putSerializable("shopAccessItem", shopAccessItem);

                                                // return data
                                                Intent intent = new Intent();
                                                intent.putExtras(bundle);
                                                setResult(RESULT_OK, intent);

                                                // finish activity
                                                finish();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }

                                    // Runs on every outcome, so a failed delete leaves both save
                                    // and delete usable again.
                                    stockManagerSwitch.setEnabled(true);
                                    storeManagerSwitch.setEnabled(true);
                                    salesSwitch.setEnabled(true);

                                    saveButton.setEnabled(true);

                                    deleteButton.setEnabled(true);
                                    deleteButton.setText("删除");
                                }
                            })).execute(
                                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                    new Pair<String, Object>("user_shop_access_id", shopAccessItem.getUserShopAccessId())
                            );
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
}
