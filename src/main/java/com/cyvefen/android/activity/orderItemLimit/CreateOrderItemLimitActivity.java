/*
 * Collects per-order purchase limits for one item passed in as "itemItem": one row for the item as
 * a whole and one row per variation. onCreate builds an OrderItemLimitDataItem for each row and
 * inflates a row view whose input box it keeps. saveButtonPress gathers the filled-in positive
 * values into three parallel arrays and sends them in one request. The reply lists one created
 * limit per entry, where an id of "-2" or "-1" marks a failure. Created limits are handed back
 * under "orderItemLimitItems" with RESULT_OK, after a dialog when some entries failed.
 */
package com.cyvefen.android.activity.orderItemLimit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;
import com.cyvefen.android.data.OrderItemLimitItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateOrderItemLimitActivity extends AppCompatActivity {
    private ItemItem itemItem;
    /**
     * One entry per row in display order; index 0 is the whole-item row with an empty variation.
     */
    private ArrayList<OrderItemLimitDataItem> orderItemLimitDataItems = new ArrayList<>();
    /**
     * Limits the server created with a positive id; this is the list returned to the caller.
     */
    private ArrayList<OrderItemLimitItem> orderItemLimitItems = new ArrayList<>();

    //Views
    private TextView nameText;
    private Button saveButton;
    private LinearLayout itemsListContainer;

    /**
     * Pairs a row's input box with the variation it limits; an empty variation means the whole
     * item.
     */
    public class OrderItemLimitDataItem {
        EditText editText;
        String itemVariation;

        public OrderItemLimitDataItem() {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order_item_limit);

        itemItem = (ItemItem) getIntent().getExtras().getSerializable("itemItem");

        nameText = findViewById(R.id.createOrderItemLimitItemNameText);
        saveButton = findViewById(R.id.createOrderItemLimitSaveButton);
        itemsListContainer = findViewById(R.id.createOrderItemLimitContentList);

        nameText.setText(itemItem.getItemName());

        //Add an empty variation which represents the overall variation
        OrderItemLimitDataItem orderItemLimitDataItem = new OrderItemLimitDataItem();
        // The empty string marks the whole-item limit and is sent as is in item_variations.
        orderItemLimitDataItem.itemVariation = "";
        orderItemLimitDataItems.add(orderItemLimitDataItem);

        //Add the other variations
        for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
            orderItemLimitDataItem = new OrderItemLimitDataItem();
            orderItemLimitDataItem.itemVariation = itemVariationItem.getVariationValue();
            orderItemLimitDataItems.add(orderItemLimitDataItem);
        }

        //Create view
        for (OrderItemLimitDataItem itemLimitDataItem : orderItemLimitDataItems) {
            // Not attached here; the row is added to the container explicitly once its label is
            // set.
            View listItemView = getLayoutInflater().inflate(R.layout.view_create_order_item_limit_view, itemsListContainer, false);

            TextView labelText = listItemView.findViewById(R.id.createOrderItemLimitLabelText);
            // Kept on the data item so saveButtonPress can read each row's value later.
            itemLimitDataItem.editText = listItemView.findViewById(R.id.createOrderItemLimitQtyEdit);

            // Without variations there is a single row with a plain label; otherwise the
            // empty-variation row is labelled as the total across all options and each other row
            // shows its variation value.
            if (itemItem.getItemVariations().size() == 0) {
                labelText.setText("限购数量");
            } else {
                if (TextUtils.isEmpty(itemLimitDataItem.itemVariation)) {
                    labelText.setText("总限购（包含所有规格选项的总数）");
                } else {
                    labelText.setText(itemLimitDataItem.itemVariation);
                }
            }

            itemsListContainer.addView(listItemView);
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Parallel arrays: index i of each describes one limit, and every entry repeats the same
        // item id.
        ArrayList<String> itemIds = new ArrayList<>();
        ArrayList<String> itemVariations = new ArrayList<>();
        ArrayList<String> quantityLimits = new ArrayList<>();

        // Blank fields are skipped, and only values above zero are sent. Text that is not an int
        // (such as a number too large for one) is refused before anything is sent.
        for (OrderItemLimitDataItem orderItemLimitDataItem : orderItemLimitDataItems) {
            if (!orderItemLimitDataItem.editText.getText().toString().equals("")) {
                int quantityLimit;
                try {
                    quantityLimit = Integer.valueOf(orderItemLimitDataItem.editText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "限购数量无效", Toast.LENGTH_LONG).show();
                    return;
                }
                // Zero and negative values parse fine but are dropped without a message; "0" sends
                // nothing for that row.
                if (quantityLimit > 0) {
                    itemIds.add(itemItem.getItemId());
                    itemVariations.add(orderItemLimitDataItem.itemVariation);
                    // The typed text is sent, not the parsed int.
                    quantityLimits.add(orderItemLimitDataItem.editText.getText().toString());
                }
            }
        }

        // Nothing to send: the screen closes without calling setResult, so the caller gets
        // RESULT_CANCELED.
        if (itemIds.size() == 0) {
            finish();
        } else {
            saveButton.setText("保存中...");
            // Disabled so a second tap cannot send the same limits again while the request runs;
            // re-enabled at the end of the callback.
            saveButton.setEnabled(false);

            new ServiceAdapter("create_order_item_limit/add_order_item_limits", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String responseType, JSONObject responseData) {
                    if (responseType.equals("SUCCESS")) {
                        try {
                            JSONArray jsonArray = responseData.getJSONArray("return_data");
                            String returnMessage = "SUCCESS";
                            for (int index = 0; index < jsonArray.length(); index++) {
                                OrderItemLimitItem orderItemLimitItem = new OrderItemLimitItem(jsonArray.getJSONObject(index));

                                // The id carries the outcome of each entry. Later failures
                                // overwrite earlier ones, so for ids "-2", "5", "-1" the result is
                                // ERROR and only limit 5 is kept; an id of "0" is neither kept nor
                                // reported. An id that is not a number throws and ends in the
                                // save-failed toast.
                                if (orderItemLimitItem.getOrderItemLimitId().equals("-2")) {
                                    //Limit reached
                                    returnMessage = "LIMIT";
                                } else if (orderItemLimitItem.getOrderItemLimitId().equals("-1")) {
                                    //Unknown err
                                    returnMessage = "ERROR";
                                } else if (Integer.valueOf(orderItemLimitItem.getOrderItemLimitId()) > 0) {
                                    // Given the name from the item passed in, so the returned
                                    // limits carry the name shown on this screen.
                                    orderItemLimitItem.setItemName(itemItem.getItemName());
                                    orderItemLimitItems.add(orderItemLimitItem);
                                }
                            }

                            // Full success closes at once. LIMIT and ERROR show a dialog first,
                            // but on confirming they still return the limits that were created,
                            // with RESULT_OK.
                            if (returnMessage.equals("SUCCESS")) {
                                //Pass results back
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("orderItemLimitItems", orderItemLimitItems);

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else if (returnMessage.equals("LIMIT")) {
                                new AlertDialog.Builder(CreateOrderItemLimitActivity.this)
                                        .setTitle("提示")
                                        .setMessage("订单限购商品数量已达上限")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        //Pass results back
                                                        Bundle bundle = new Bundle();
                                                        bundle.putSerializable("orderItemLimitItems", orderItemLimitItems);

                                                        Intent intent = new Intent();
                                                        intent.putExtras(bundle);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                }).show();
                            } else {
                                new AlertDialog.Builder(CreateOrderItemLimitActivity.this)
                                        .setTitle("提示")
                                        .setMessage("部分或者全部订单限购创建失败，请返回刷新查看。")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        //Pass results back
                                                        Bundle bundle = new Bundle();
                                                        bundle.putSerializable("orderItemLimitItems", orderItemLimitItems);

                                                        Intent intent = new Intent();
                                                        intent.putExtras(bundle);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                }).show();
                            }
                        } catch (Exception e) {
                            // On a parse failure the screen stays open and the button is
                            // re-enabled below, so the user can try again.
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // Runs after every outcome, including when finish has already been called.
                    saveButton.setText("保存");
                    saveButton.setEnabled(true);
                }
            }).execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("item_ids", itemIds.toArray()),
                    new Pair<>("item_variations", itemVariations.toArray()),
                    new Pair<>("quantity_limits", quantityLimits.toArray())
            );
        }
    }
}
