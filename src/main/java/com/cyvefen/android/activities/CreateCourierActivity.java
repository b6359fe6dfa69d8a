/*
 * Collects a courier company name and an optional website, sends them to
 * ServiceAdapter.createCourier, and returns the resulting CourierItem to the caller. Before the
 * call, the press handler copies the typed fields into the courierInfo member. When the reply
 * arrives, mhandler adds the id the service returned. The item handed back therefore combines the
 * values typed on this screen with the server's id. A failure restores the add button for another
 * attempt.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CourierItem;

public class CreateCourierActivity extends AppCompatActivity {
    private EditText courierNameEdit;
    private EditText courierWebsiteEdit;
    /**
     * Created once per activity and filled on each add attempt; a retry overwrites the name and
     * website before the next request.
     */
    private CourierItem courierInfo = new CourierItem();
    private Button addButton;

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CreateCourierActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", android.widget.Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateCourierActivity.this, statusError);
                }
                addButton.setEnabled(true);
                addButton.setText("添加");
            } else if (func.equals(ServiceAdapter.RPC_CREATE_COURIER)) {
                // Unlike the support screens, the service returns only the new id as a string,
                // with "-1" meaning creation failed.
                String result = bundle.getString("retData");
                if (!result.equals("-1")) {
                    // The id is set on the item prepared in the press handler, so its name and
                    // website are the typed values rather than anything the service returned.
                    courierInfo.setCourierId(result);
                    Bundle resData = new Bundle();
                    resData.putString("action", "ADD");
                    resData.putSerializable("courierItem", courierInfo);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    CreateCourierActivity.this.setResult(RESULT_OK, intent);
                    finish();
                } else {
                    addButton.setEnabled(true);
                    addButton.setText("添加");
                    Toast.makeText(getApplicationContext(), "创建快递信息失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_courier);

        courierNameEdit = (EditText) findViewById(R.id.createCourierNameEditText);
        courierWebsiteEdit = (EditText) findViewById(R.id.createCourierWebsiteEditText);
        addButton = (Button) findViewById(R.id.createCourierAddButton);
    }

    public void createCourierBackButtonPress(View view) {
        finish();
    }

    public void createCourierAddButtonPress(View view) {
        // Only the name is required; an empty website is passed on as an empty string.
        if (courierNameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入快递公司名称", Toast.LENGTH_LONG).show();
        } else {
            // Disabling the button before the request prevents a second tap from creating a
            // duplicate courier while this one is pending.
            addButton.setEnabled(false);
            addButton.setText("保存中 ...");
            // The fields are stored now because the reply carries only the id, and mhandler needs
            // the rest to build the returned item.
            courierInfo.setCourierName(courierNameEdit.getText().toString());
            courierInfo.setCourierWebsite(courierWebsiteEdit.getText().toString());
            ServiceAdapter.createCourier(courierNameEdit.getText().toString(), courierWebsiteEdit.getText().toString(), mhandler);
        }
    }
}
