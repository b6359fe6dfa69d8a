/*
 * Collects a pickup location's name and details, posts them to the server, and on success returns
 * the saved location to the caller as the "pickupLocationItem" extra with RESULT_OK.
 * saveButtonPress checks the name, locks the form and sends the request; the listener's onComplete
 * turns the reply into either that result or a toast, then unlocks the form.
 */
package com.cyvefen.android.activity.postage;

import android.app.Activity;
import android.content.Intent;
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
import com.cyvefen.android.data.PickupLocationItem;

import org.json.JSONObject;

public class CreatePickupLocationActivity extends AppCompatActivity {
    private EditText nameEdit;
    private EditText detailsEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_pickup_location);

        nameEdit = (EditText) findViewById(R.id.createPickupLocationNameEdit);
        detailsEdit = (EditText) findViewById(R.id.createPickupLocationDetailsEdit);
        saveButton = (Button) findViewById(R.id.createPickupLocationSaveButton);
    }

    //监听返回按钮动作,关闭当前Activity
    public void backButtonPress(View view) {
        finish();
    }

    //监听保存按钮动作,上传提货点后关闭当前Activity
    public void saveButtonPress(View view) {
        // Only the name is required, and a name made of spaces passes this check; details may be
        // empty and are sent as typed.
        if (nameEdit.getText().toString().equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), "请输入地点名称", Toast.LENGTH_LONG);
            toast.show();
        } else {
            // Fields and button stay disabled until onComplete runs, which blocks a second
            // submission of the same location.
            nameEdit.setEnabled(false);
            detailsEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            ServiceAdapter serviceAdapter = new ServiceAdapter("create_pickup_location/add_pickup_location", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String resultCode, JSONObject dataPackage) {
                    if (resultCode.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = dataPackage.getJSONObject("return_data");
                            PickupLocationItem item = new PickupLocationItem(returnData);
                            // A positive id means the location was saved; "0" and "-2" are the
                            // server's exists and limit replies, and any other value is a failure.
                            // A non-numeric id throws in Integer.valueOf and lands in the catch.
                            if (Integer.valueOf(item.getPickupLocationId()) > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("pickupLocationItem", item);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else if (item.getPickupLocationId().equals("0")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "提货地点已经存在", Toast.LENGTH_LONG);
                                toast.show();
                            } else if (item.getPickupLocationId().equals("-2")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "提货地点数量已达上限", Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                        toast.show();
                    }

                    // Re-enabled on every outcome, even on success just before the activity
                    // closes, so a failed save can be retried.
                    nameEdit.setEnabled(true);
                    detailsEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            });

            // The shop id comes from the app-wide shop held by AppGlobal, which has to be set
            // before this screen saves.
            serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("location_name", nameEdit.getText().toString()),
                    new Pair("location_details", detailsEdit.getText().toString()));
        }
    }
}
