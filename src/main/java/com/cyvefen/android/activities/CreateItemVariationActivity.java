/*
 * Screen that collects one variation value and a stock count for an item, then either hands the
 * variation back to the caller or creates it on the server. onCreate seeds the shared
 * variationInfo with the item id from the launching intent and a stock of "0". The plus and minus
 * buttons change the stock field, and the save handler validates the input and fills
 * variationInfo. An item id of "-1" returns the variation at once with action "ADD"; any other id
 * goes to ServiceAdapter.createItemVariation, whose reply arrives in mhandler.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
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
import com.cyvefen.android.data.ItemVariationItem;

public class CreateItemVariationActivity extends AppCompatActivity {


    private Button addButton;
    private EditText variationEdit;
    private EditText stockEdit;

    /**
     * Kept for the whole screen: onCreate sets its item id and stock, and the save handler adds
     * the value and decides from the item id whether to call the server.
     */
    private ItemVariationItem variationInfo = new ItemVariationItem();       // 规格选项信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_item_variation);

        // 获取传递值
        Intent intent = getIntent();
        // The item id arrives as a string; "-1" is checked for later in the save handler.
        variationInfo.setItemId(intent.getStringExtra("itemId"));
        variationInfo.setStock("0");

        // 设置控制
        variationEdit = (EditText) findViewById(R.id.createItemVariationValueEditText);
        stockEdit =  (EditText) findViewById(R.id.createItemVariationStockEditText);
        stockEdit.setText("0");
        addButton = (Button) findViewById(R.id.createItemVariationSaveButton);

    }


    // 库存增加1
    public void createItemVariationStockIncreaseButtonPress(View view) {
        int val;
        // The press only acts when AppGlobal.isInteger accepts the text; otherwise the field is
        // left as it is. Example: "5" becomes "6".
        if (AppGlobal.isInteger(stockEdit.getText().toString())) {
            val = Integer.parseInt(stockEdit.getText().toString());
            val += 1;
            stockEdit.setText(String.valueOf(val));
        }
    }


    // 库存减少1
    public void createItemVariationStockDecreaseButtonPress(View view) {
        int val;
        if (AppGlobal.isInteger(stockEdit.getText().toString())) {
            // There is no lower bound here, so "0" becomes "-1".
            val = Integer.parseInt(stockEdit.getText().toString());
            val -= 1;
            stockEdit.setText(String.valueOf(val));
        }
    }


    // 返回按钮
    public void createItemVariationBackButtonPress(View view) {
        // 关闭界面
        finish();
    }


    // 添加按钮
    public void createItemVariationSaveButtonPress(View view) {
        // Only an exactly empty value is rejected; the text is not trimmed, so spaces pass.
        if (variationEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入规格选项", Toast.LENGTH_LONG).show();
        }
        else {
            variationInfo.setVariationValue(variationEdit.getText().toString());

            // 如果库存为空或者不是数字，设置为0；否则设置为填写的数字
            if (stockEdit.getText().toString().equals("") || (!AppGlobal.isInteger(stockEdit.getText().toString()))) {
                variationInfo.setStock("0");
            }
            else {
                variationInfo.setStock(stockEdit.getText().toString());
            }

            if (variationInfo.getItemId().equals("-1")) {
                // 新建商品时设置规格
                Bundle resData = new Bundle();
                // Uses the same "action" and "itemVariation" keys as the server path in mhandler,
                // so the caller reads both results the same way.
                resData.putString("action", "ADD");
                resData.putSerializable("itemVariation", variationInfo);
                Intent intent = new Intent();
                intent.putExtras(resData);
                setResult(Activity.RESULT_OK, intent);

                // 返回
                finish();

            }
            else {
                // 调用后台添加规格
                addButton.setEnabled(false);
                addButton.setText("保存中 ...");
                ServiceAdapter.createItemVariation(AppGlobal.getInstance().getShopInfo().getShopId(), variationInfo.getItemId(), variationInfo.getVariationValue(), variationInfo.getStock(),mhandler);
            }

        }
    }


    /**
     * Dispatches on the bundle's "func" key, which names the service call that replied; other func
     * values are ignored.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            final Bundle bundle = msg.getData();

            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                // With no statusError a generic network toast is shown; otherwise AppGlobal turns
                // the status into a message.
                if (statusError == null) {
                    Toast.makeText(CreateItemVariationActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CreateItemVariationActivity.this, statusError);
                }

                addButton.setEnabled(true);
                addButton.setText("添加");
            } else if (func.equals(ServiceAdapter.RPC_CREATE_ITEM_VARIATION)) {

                ItemVariationItem result = (ItemVariationItem) bundle.getSerializable("retData");
                // The returned id is read as a number: above zero means the variation was created
                // and is passed back to the caller; "0" means the value already exists; any other
                // value is reported as a plain failure.
                if (Integer.valueOf(result.getItemVariationId()) > 0) {

                    // 返回规格选项
                    Bundle resData = new Bundle();
                    resData.putString("action", "ADD");
                    resData.putSerializable("itemVariation", result);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(Activity.RESULT_OK, intent);

                    // 返回
                    finish();
                }
                else {
                    if (result.getItemVariationId().equals("0")) {
                        addButton.setEnabled(true);
                        addButton.setText("添加");
                        Toast.makeText(getApplicationContext(), "您要添加的规格选项已经存在", Toast.LENGTH_LONG).show();
                    }
                    else {
                        addButton.setEnabled(true);
                        addButton.setText("添加");
                        Toast.makeText(getApplicationContext(), "创建失败", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };


}
