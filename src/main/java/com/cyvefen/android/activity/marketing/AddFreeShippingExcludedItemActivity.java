/*
 * Shows one item passed in through the intent extra "itemItem" and lets the user mark it as
 * excluded from free shipping. onCreate reads the item and hides the save button when its excluded
 * flag is already "1". saveButtonPress sends the shop and item ids to the
 * add_free_shipping_excluded_item service and, on success, hands the same item back to the caller
 * with RESULT_OK.
 */
package com.cyvefen.android.activity.marketing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONObject;

public class AddFreeShippingExcludedItemActivity extends AppCompatActivity {

    private ItemItem itemItem;
    private TextView messageTextView;
    private TextView itemNameTextView;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_free_shipping_excluded_item);

        // The caller is expected to supply a serializable ItemItem under "itemItem"; every later
        // step reads from this field.
        itemItem = (ItemItem) getIntent().getExtras().getSerializable("itemItem");
        messageTextView = (TextView) findViewById(R.id.addFreeShippingExcludedItemMessageTextView);
        itemNameTextView = (TextView) findViewById(R.id.addFreeShippingExcludedItemNameTextView);
        saveButton = (Button) findViewById(R.id.addFreeShippingExcludedItemSaveButton);

        // A flag of "1" means the item is already excluded, so the message says so and the save
        // button is removed; any other value shows the confirmation prompt.
        if (itemItem.getFreeshippingExcluded().equals("1")) {
            messageTextView.setText("此商品已经是非免运费商品");
            saveButton.setVisibility(View.GONE);
        }
        else {
            messageTextView.setText("您确定将此商品设置为非免运费商品？");
        }

        itemNameTextView.setText(itemItem.getItemName());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // The button stays disabled until the reply arrives so repeated taps cannot send the
        // request twice; the listener restores it after every outcome, including success.
        saveButton.setEnabled(false);
        saveButton.setText("添加中...");

        ServiceAdapter serviceAdapter = new ServiceAdapter("add_free_shipping_excluded_item/add_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnObject) {
                if (status.equals("SUCCESS")) {
                    try {
                        // The service reports its result in return_data: "SUCCESS" returns the
                        // item to the caller, "LIMIT" means the shop's maximum number of excluded
                        // items is reached, and any other value, a missing field or a non-SUCCESS
                        // status shows the generic failure toast.
                        String returnData = returnObject.getString("return_data");
                        if (returnData.equals("SUCCESS")) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("itemItem", itemItem);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                        else if (returnData.equals("LIMIT")) {
                            Toast.makeText(getApplicationContext(), "非免运费商品数量已经到达上限", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                saveButton.setEnabled(true);
                saveButton.setText("添加");
            }
        });

        serviceAdapter.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                               new Pair<String, Object>("item_id", itemItem.getItemId()));
    }
}
