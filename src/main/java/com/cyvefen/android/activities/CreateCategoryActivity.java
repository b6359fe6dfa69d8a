/*
 * Creates a product category from the typed name and returns it to the calling screen. Pressing
 * add disables the button and sends the name with the current shop's id; mhandler then either
 * finishes with an "ADD" result carrying the category, now with its new id, or restores the button
 * after an error or a "-1" reply.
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
import com.cyvefen.android.data.CategoryItem;

public class CreateCategoryActivity extends AppCompatActivity {

    private EditText categoryNameEdit;
    private Button addButton;
    /**
     * Filled in two steps, the name when the request is sent and the id when the reply arrives, so
     * the returned item carries both.
     */
    private CategoryItem categoryInfo = new CategoryItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_category);

        categoryNameEdit = (EditText) findViewById(R.id.createCategoryEditText);

        addButton = (Button) findViewById(R.id.createCourierAddButton);
    }

    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CreateCategoryActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateCategoryActivity.this, statusError);
                }
                // Restores the button's state and label so the user can try again.
                addButton.setEnabled(true);
                addButton.setText("添加");
            } else if (func.equals(ServiceAdapter.RPC_ADD_CATEGORY)) {
                String result = bundle.getString("retData");
                // The reply is the new category id, with "-1" meaning creation failed.
                if (!result.equals("-1")) {
                    categoryInfo.setCategoryId(result);
                    Bundle resData = new Bundle();
                    resData.putString("action", "ADD");
                    resData.putSerializable("categoryItem", categoryInfo);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);
                    CreateCategoryActivity.this.finish();
                } else {
                    addButton.setEnabled(true);
                    addButton.setText("添加");
                    Toast.makeText(getApplicationContext(), "创建种类失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public void createCategoryBackButtonPress(View view) {
        this.finish();
    }

    public void createCategoryAddButtonPress(View view) {
        // Only an exactly empty name is rejected; a name made of spaces is sent as typed.
        if (categoryNameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入种类名称", Toast.LENGTH_LONG).show();
            return;
        } else {
            // The button stays disabled with a saving label until mhandler answers, so one tap
            // sends one request.
            addButton.setEnabled(false);
            addButton.setText("保存中 ...");
            categoryInfo.setCategoryName(categoryNameEdit.getText().toString());
            ServiceAdapter.addCategory(AppGlobal.getInstance().getShopInfo().getShopId(),
                    categoryNameEdit.getText().toString(), mhandler);
        }
    }

}
