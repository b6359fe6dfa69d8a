/*
 * Lets the user rename or delete one delivery region passed in under "deliveryRegionItem" and
 * reports the outcome to the list screen. Save and delete each disable the controls, send a
 * request through ServiceAdapter carrying the shop id and region id, and handle the reply in a
 * listener. Only a result of "SUCCESS" with return_data "SUCCESS" ends the screen, with RESULT_OK,
 * an "action" of "update" or "delete", and the item. Any other reply shows a toast and re-enables
 * the controls so the user can retry. The back button finishes without setting a result.
 */
package com.cyvefen.android.activity.postage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.DeliveryRegionItem;

import org.json.JSONObject;

public class EditDeliveryRegionActivity extends AppCompatActivity {

    private EditText nameEdit;
    private Button saveButton;
    private Button deleteButton;
    /**
     * The region being edited; its name changes only after the server confirms the save, so a
     * failed save leaves it as received.
     */
    private DeliveryRegionItem deliveryRegionItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_delivery_region);

        deliveryRegionItem = (DeliveryRegionItem)getIntent().getExtras().getSerializable("deliveryRegionItem");

        nameEdit = (EditText) findViewById(R.id.editDeliveryRegionNameEdit);
        saveButton = (Button) findViewById(R.id.editDeliveryRegionSaveButton);
        deleteButton = (Button) findViewById(R.id.editDeliveryRegionDeleteButton);

        // Fills the field with the current name so an unchanged save sends the same name back.
        nameEdit.setText(deliveryRegionItem.getRegionName());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // Only an empty string is rejected; a name made only of spaces passes TextUtils.isEmpty
        // and is sent.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入地区名称", Toast.LENGTH_LONG).show();
        }
        else {
            // Disabling the controls blocks a second save or delete while the request is pending,
            // and keeps the name fixed until the listener reads it.
            nameEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_delivery_region/update_delivery_region", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject json) {
                    // The outer result reports whether the call itself succeeded; the server's
                    // verdict arrives separately in return_data.
                    if (result.equals("SUCCESS")) {
                        try {
                            String returnValue = json.getString("return_data");
                            if (returnValue.equals("SUCCESS")) {
                                // The field was disabled during the request, so this is the same
                                // text that was sent as region_name.
                                deliveryRegionItem.setRegionName(nameEdit.getText().toString());
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("action", "update");
                                bundle.putSerializable("deliveryRegionItem", deliveryRegionItem);
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else if (returnValue.equals("EXIST")) {
                                Toast.makeText(getApplicationContext(), "更新可配送区域已经存在。", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                    // These lines run after every branch, even after finish() on success, because
                    // finish does not stop the listener's code.
                    nameEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                }
            });

            @SuppressWarnings("unchecked")
            Pair<String, String> params[] = new Pair[3];
            params[0] = new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId());
            params[1] = new Pair("delivery_region_id", deliveryRegionItem.getDeliveryRegionId());
            params[2] = new Pair("region_name", nameEdit.getText().toString());
            // The parameters go in the order shop_id, delivery_region_id, region_name.
            serviceAdapter.execute(params);
        }
    }

    public void deleteButtonPress(View v) {
        // The request is sent only after the user confirms; the cancel button has a null listener
        // and just closes the dialog.
        new AlertDialog.Builder(this)
            .setTitle("删除")
            .setMessage("您确定要删除吗?")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unlike save, delete leaves nameEdit enabled while the request runs.
                    deleteButton.setEnabled(false);
                    saveButton.setEnabled(false);
                    deleteButton.setText("删除中 ...");

                    ServiceAdapter serviceAdapter = new ServiceAdapter("edit_delivery_region/delete_delivery_region", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject json) {
                            if (result.equals("SUCCESS")) {
                                try {
                                    String returnValue = json.getString("return_data");
                                    if (returnValue.equals("SUCCESS")) {
                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("action", "delete");
                                        bundle.putSerializable("deliveryRegionItem", deliveryRegionItem);
                                        intent.putExtras(bundle);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                    else if (returnValue.equals("EXIST")) {
                                        Toast.makeText(getApplicationContext(), "删除失败！该地区在商品运费模板中正在被使用，请将相关运费模板中的‘该指定地区’删除后重试。", Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                            }
                            // Re-enables both buttons and restores the delete label after any
                            // outcome so the user can retry.
                            saveButton.setEnabled(true);
                            deleteButton.setEnabled(true);
                            deleteButton.setText("删除");
                        }
                    });

                    @SuppressWarnings("unchecked")
                    Pair<String, String> params[] = new Pair[2];
                    params[0] = new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId());
                    params[1] = new Pair("delivery_region_id", deliveryRegionItem.getDeliveryRegionId());
                    serviceAdapter.execute(params);
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }
}
