/*
 * Lets the user set one item price, set one variation price, set one price for all variations, or
 * scale all variation prices by a factor, then returns the changed model to the caller as an
 * activity result. The mode comes in the "update" extra with the item and, for a single variation,
 * the variation. onCreate uses the mode to pick the title, the hint and the starting value.
 * saveButtonPress checks the text, then either edits the in-memory objects directly when the item
 * id is "0", or posts the change through ServiceAdapter and applies the same edit once the service
 * reports success. Each successful path ends with setResult(RESULT_OK) and finish().
 */
package com.cyvefen.android.activity.item;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

/**
 * Started for a result. The caller must pass extras with "update" and "itemItem", and also
 * "variationItem" for UPDATE_VARIATION, because getExtras() is used without a null check.
 */
public class EditItemPriceActivity extends BasicActivity {

    /**
     * Mode codes compared with the "update" extra and sent back in the result bundle, so the
     * caller can tell which kind of edit returned. Only the fact that they differ matters here.
     */
    public static final int UPDATE_ITEM = 861;
    public static final int UPDATE_VARIATION = 583;
    public static final int UPDATE_BULK = 18;
    public static final int UPDATE_BULK_BY_RATE = 167;

    private TextView titleText, hintText;
    private EditText valueEdit;
    private Button saveButton;
    /**
     * Stays 0 when the extra is absent, which matches no mode, so saveButtonPress then does
     * nothing after a valid number is typed.
     */
    private int updateMethod = 0;
    /**
     * Holds the copy deserialized from the intent. Edits made here reach the caller only through
     * the result bundle.
     */
    private ItemItem itemItem;
    /**
     * Read only in UPDATE_VARIATION and left null otherwise.
     */
    private ItemVariationItem variationItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_price);
        Bundle bundle = getIntent().getExtras();
        updateMethod = bundle.getInt("update");
        itemItem = (ItemItem) bundle.getSerializable("itemItem");
        // The variation extra is optional, so it is read only when present.
        if (bundle.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem) bundle.getSerializable("variationItem");
        }
        titleText = (TextView) findViewById(R.id.editItemPriceTitleText);
        valueEdit = (EditText) findViewById(R.id.editItemPriceEdit);
        hintText = (TextView) findViewById(R.id.editItemPriceHintText);
        saveButton = (Button) findViewById(R.id.editItemPriceSaveButton);

        // Hidden by default and shown only for the rate mode, whose number is a multiplier rather
        // than a price.
        hintText.setVisibility(View.GONE);
        if (updateMethod == UPDATE_BULK) {
            titleText.setText("批量更新价格");
        } else if (updateMethod == UPDATE_BULK_BY_RATE) {
            titleText.setText("批量更新价格 (按比例)");
            hintText.setVisibility(View.VISIBLE);
        } else {
            titleText.setText("更新价格");
        }
        // Allows only digits and the locale's decimal separator, so a minus sign or a grouping
        // separator cannot be typed. The text is still checked with isDouble before use.
        valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        // The two single-price modes start from the current price with two decimals, bulk starts
        // at "0", and the rate mode keeps whatever text the layout gives the field.
        if (updateMethod == UPDATE_ITEM) {
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getPrice(), 2));
        } else if (updateMethod == UPDATE_VARIATION) {
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getPrice(), 2));
        } else if (updateMethod == UPDATE_BULK) {
            valueEdit.setText("0");
        }
    }

    /**
     * Bound from the layout. Closes without setting a result, so the caller gets the default
     * canceled result.
     */
    public void backButtonPress(View v) {
        this.finish();
    }

    /**
     * Bound from the layout. Each mode branch has the same shape: for item id "0" it edits locally
     * and returns at once; otherwise it sends a request and repeats the same local edit inside the
     * callback after success.
     */
    public void saveButtonPress(View v) {
        // Invalid text stops here with a toast before any branch runs, so the parse calls below
        // only see text that isDouble accepted.
        if (!AppGlobal.isDouble(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的价格", Toast.LENGTH_LONG).show();
        } else if (updateMethod == UPDATE_BULK) {
            // Id "0" takes the local path: no request is sent and the edited itemItem is returned
            // at once.
            if (itemItem.getItemId().equals("0")) {
                // Every variation gets the same parsed price. An item with no variations is
                // returned unchanged.
                for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                    variationItem.setPrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                }
                // The result carries the mode and the whole item so the caller can replace its
                // copy. The same bundle is built on each successful path that returns the item.
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);
                Intent resultIntent = new Intent();
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                // Locks the field and the button while the request runs. This blocks a second
                // submit and keeps the text fixed, so the callback re-parses the same value that
                // was sent.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                // The request carries the shop id from AppGlobal, the item id and the price parsed
                // to two decimals.
                new ServiceAdapter("edit_item_price/bulk_update_price", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject result) {
                        // Success needs both the transport status and a "return_data" field equal
                        // to "SUCCESS". Anything else, including a missing key that makes
                        // getString throw, shows the same failure toast and leaves the activity
                        // open.
                        if (status.equals("SUCCESS")) {
                            try {
                                if (result.getString("return_data").equals("SUCCESS")) {
                                    for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                                        variationItem.setPrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtras(bundle);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        // Runs after success, failure and exceptions alike, so the user can retry
                        // after a failed save.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                        new Pair<String, Object>("price", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)));
            }
        } else if (updateMethod == UPDATE_BULK_BY_RATE) {
            if (itemItem.getItemId().equals("0")) {
                // Multiplies each existing price by the parsed factor. For example, with a factor
                // of 1.1 a variation priced 10 becomes 11, and a factor of 0 sets every variation
                // to 0.
                for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                    variationItem.setPrice(variationItem.getPrice() * AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                }
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);
                Intent resultIntent = new Intent();
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                // Sends the factor as "price_rate" and lets the service apply it. The local copy
                // is scaled the same way only after the service confirms.
                new ServiceAdapter("edit_item_price/bulk_update_price_by_rate", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject result) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (result.getString("return_data").equals("SUCCESS")) {
                                    for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                                        variationItem.setPrice(variationItem.getPrice() * AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtras(bundle);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                        new Pair<String, Object>("price_rate", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)));
            }
        } else if (updateMethod == UPDATE_ITEM) {
            // Single-item mode writes the item's own price, not the prices of its variations.
            if (itemItem.getItemId().equals("0")) {
                itemItem.setPrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("itemItem", itemItem);
                Intent resultIntent = new Intent();
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                // Uses the same endpoint as UPDATE_VARIATION. Here "item_variation" is sent as an
                // empty string, while the variation mode sends the variation's value.
                new ServiceAdapter("edit_item_price/update_price", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject result) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (result.getString("return_data").equals("SUCCESS")) {
                                    itemItem.setPrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtras(bundle);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                        new Pair<String, Object>("item_variation", ""),
                        new Pair<String, Object>("price", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)));
            }
        } else if (updateMethod == UPDATE_VARIATION) {
            // Variation mode returns the edited variation under "variationItem" instead of the
            // whole item, so the caller must read that key for this mode.
            if (itemItem.getItemId().equals("0")) {
                variationItem.setPrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                Bundle bundle = new Bundle();
                bundle.putInt("update", updateMethod);
                bundle.putSerializable("variationItem", variationItem);
                Intent resultIntent = new Intent();
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                // Same request as the item mode, but it names one variation by its variation value
                // alongside the item id.
                new ServiceAdapter("edit_item_price/update_price", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject result) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (result.getString("return_data").equals("SUCCESS")) {
                                    variationItem.setPrice(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2));
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", updateMethod);
                                    bundle.putSerializable("variationItem", variationItem);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtras(bundle);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        // As in the other branches, the controls are restored whatever the
                        // outcome. After a success the activity has already been asked to finish.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                        new Pair<String, Object>("item_variation", variationItem.getVariationValue()),
                        new Pair<String, Object>("price", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 2)));
            }
        }
    }
}
