/*
 * Collects a new customer's email, name, phone and notes, creates the customer through the
 * create_customer/create_customer service, then opens a result screen. saveButtonPress requires a
 * non-empty, valid email and a non-empty name, disables the button and sends the fields together
 * with the current shop id. When the returned customer has an id other than null or "-1", it is
 * kept in shopCustomerItem and shown in CreateCustomerSucceedActivity. When that screen closes,
 * onActivityResult passes the same item back to this activity's caller with RESULT_OK and
 * finishes.
 */
package com.cyvefen.android.activity.customer;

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
import com.cyvefen.android.data.ShopCustomerItem;

import org.json.JSONObject;

public class CreateCustomerActivity extends AppCompatActivity {

    private EditText emailEdit;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText notesEdit;
    private Button saveButton;
    /**
     * Starts as an empty item. It is replaced by the server's customer whenever a response parses,
     * and onActivityResult returns whatever it holds at that moment.
     */
    private ShopCustomerItem shopCustomerItem = new ShopCustomerItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer);

        emailEdit = (EditText) findViewById(R.id.createCustomerEmailEdit);
        nameEdit = (EditText) findViewById(R.id.createCustomerNameEdit);
        phoneEdit = (EditText) findViewById(R.id.createCustomerPhoneEdit);
        notesEdit = (EditText) findViewById(R.id.createCustomerNotesEdit);
        saveButton = (Button) findViewById(R.id.createCustomerSaveButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for any request code and result code. The only startActivityForResult here opens
        // the success screen, so leaving that screen by any means ends this activity and returns
        // the created customer.
        Bundle bundle = new Bundle();
        bundle.putSerializable("shopCustomerItem", shopCustomerItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        finish();
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {

        // The empty check comes before the format check so each case gets its own message. Phone
        // and notes are optional and are sent as typed.
        if (emailEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "邮箱不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "邮箱格式不正确", Toast.LENGTH_LONG).show();
            return;
        }
        if (nameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "客户姓名不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        // Disables the button to stop a second submit while the request runs.
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("create_customer/create_customer", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String responseStatus, JSONObject result) {
                if (responseStatus.equals("SUCCESS")) {
                    try {
                        JSONObject return_data = result.getJSONObject("return_data");
                        // Assigned before the id check, so a response that is then rejected still
                        // replaces the held item.
                        shopCustomerItem = new ShopCustomerItem(return_data);
                        // A null id or "-1" is treated as a failed creation and keeps the user on
                        // the form.
                        if (shopCustomerItem.getShopCustomerId() != null && !shopCustomerItem.getShopCustomerId().equals("-1")) {
                            Intent intent = new Intent(CreateCustomerActivity.this, CreateCustomerSucceedActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("shopCustomerItem", shopCustomerItem);
                            intent.putExtras(bundle);
                            // Request code 0 brings control back to onActivityResult above once
                            // the success screen finishes.
                            startActivityForResult(intent, 0);
                        } else {
                            Toast.makeText(getApplicationContext(), "客户创建失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "客户创建失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // handle failure
                    Toast.makeText(getApplicationContext(), "客户创建失败", Toast.LENGTH_LONG).show();
                }

                // Runs on every path. On success the next screen has already started, and this
                // activity finishes when that screen returns.
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("customer_email", emailEdit.getText().toString()),
                new Pair<>("customer_name", nameEdit.getText().toString()),
                new Pair<>("customer_phone", phoneEdit.getText().toString()),
                new Pair<>("notes", notesEdit.getText().toString())
        );
    }
}
