/*
 * Lets the user edit one stock value and hands it back, either at once or after the server
 * confirms it. onCreate reads the mode ("update"), the item and an optional variation from the
 * intent extras, then sets the input type, title and starting text by whether the item sells by
 * weight. The plus and minus buttons step the field by one. saveButtonPress validates the text,
 * then either writes the stock into the model and returns it with RESULT_OK, or, when the item id
 * is not "0", posts it through ServiceAdapter and does that only on a SUCCESS reply.
 */
package com.cyvefen.android.activity.item;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
 * The result intent carries the same "update" code back so the caller can tell which object to
 * read: "itemItem" for item and bulk updates, "variationItem" for a variation update.
 */
public class EditItemStockActivity extends BasicActivity {
    /**
     * Mode codes passed in the "update" extra and echoed back in the result; this class only
     * compares them with ==, so only their being distinct matters here.
     */
    public final static int UPDATE_VARIATION = 583;
    public final static int UPDATE_ITEM = 861;
    public final static int UPDATE_BULK = 18;

    private TextView titleText;
    private EditText valueEdit;
    private Button saveButton;

    /**
     * Stays 0 if the extra is absent, since Bundle.getInt defaults to 0; 0 matches no mode, so the
     * field is left empty and save does nothing past validation.
     */
    private int updateMethod = 0;
    /**
     * Read in every path; its sell-by-weight flag "1" chooses decimal weight over whole count
     * throughout the screen.
     */
    private ItemItem itemItem;
    /**
     * Set only when the extra is supplied, and read only in the UPDATE_VARIATION paths.
     */
    private ItemVariationItem variationItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_stock);

        // The extras are dereferenced directly, so the launching intent must carry them, and
        // itemItem is required by every later step.
        Bundle b = getIntent().getExtras();
        updateMethod = b.getInt("update");
        itemItem = (ItemItem) b.getSerializable("itemItem");
        // The variation is optional, so it is copied only when present; otherwise the field keeps
        // null.
        if (b.getSerializable("variationItem") != null) {
            variationItem = (ItemVariationItem) b.getSerializable("variationItem");
        }

        titleText = (TextView) findViewById(R.id.editItemStockTitleText);
        valueEdit = (EditText) findViewById(R.id.editItemStockEdit);
        saveButton = (Button) findViewById(R.id.editItemStockSaveButton);

        // Weight items accept decimal input; the key listener limits typed characters to digits
        // plus the separator AppGlobal returns, so the same separator that
        // getDoubleFromLocalizedString parses can be entered.
        if (itemItem.getSellByWeight().equals("1")) {
            valueEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        } else {
            // Count items get integer-only input, with no decimal separator key.
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Bulk versus single update and weight versus count give four possible titles.
        if (updateMethod == UPDATE_BULK) {
            if (itemItem.getSellByWeight().equals("1")) {
                titleText.setText("批量更新库存重量");
            } else {
                titleText.setText("批量更新库存数量");
            }
        } else {
            if (itemItem.getSellByWeight().equals("1")) {
                titleText.setText("更新库存重量");
            } else {
                titleText.setText("更新库存数量");
            }
        }

        // A count is shown without decimals, as the whole-number checks below read it.
        if (updateMethod == UPDATE_ITEM) {
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getStock(), itemItem.getSellByWeight().equals("1") ? 3 : 0));
        } else if (updateMethod == UPDATE_VARIATION) {
            // Variation mode needs variationItem from the extras; the weight flag still comes from
            // the parent item.
            valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getStock(), itemItem.getSellByWeight().equals("1") ? 3 : 0));
        } else if (updateMethod == UPDATE_BULK) {
            // Bulk mode has no single current stock to show, so the field starts at 1.
            valueEdit.setText("1");
        }
    }

    // action listener

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * Steps the value up by one only when the text passes AppGlobal.isDouble; otherwise the press
     * is ignored. Weight items are parsed and reformatted with 3 as the precision argument, while
     * counts go through Integer.valueOf, so "4" becomes "5".
     */
    public void increaseButtonPress(View view) {
        if (AppGlobal.isDouble(valueEdit.getText().toString())) {
            if (itemItem.getSellByWeight().equals("1")) {
                double value = AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3) + 1;
                valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(value, 3));
            } else {
                int value = Integer.valueOf(valueEdit.getText().toString()) + 1;
                valueEdit.setText(String.valueOf(value));
            }
        }
    }

    /**
     * Same as increaseButtonPress with one subtracted, so a count of "3" becomes "2".
     */
    public void decreaseButtonPress(View view) {
        if (AppGlobal.isDouble(valueEdit.getText().toString())) {
            if (itemItem.getSellByWeight().equals("1")) {
                double value = AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3) - 1;
                valueEdit.setText(AppGlobal.getLocalizedStringFromDouble(value, 3));
            } else {
                int value = Integer.valueOf(valueEdit.getText().toString()) - 1;
                valueEdit.setText(String.valueOf(value));
            }
        }
    }

    /**
     * Validates the text by the weight flag, then branches on mode and on whether the item id is
     * "0". With id "0" the stock is written into the model and returned immediately; otherwise a
     * request is sent and the model is changed only after the server answers SUCCESS, so a failed
     * save leaves the passed object untouched.
     */
    public void saveButtonPress(View view) {
        // Counts must pass isInteger, so "2.5" is rejected for a count item; weights only need
        // isDouble.
        if (!itemItem.getSellByWeight().equals("1") && !AppGlobal.isInteger(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的库存数量", Toast.LENGTH_LONG).show();
            return ;
        }

        if (itemItem.getSellByWeight().equals("1") && !AppGlobal.isDouble(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的库存重量", Toast.LENGTH_LONG).show();
            return ;
        }

        if (updateMethod == UPDATE_BULK) {
            if (itemItem.getItemId().equals("0")) {
                // Each variation gets the same parsed value; with an empty variation list the loop
                // does nothing and the item is still returned.
                for (ItemVariationItem item : itemItem.getItemVariations()) {
                    item.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                }
                Bundle b = new Bundle();
                b.putInt("update", updateMethod);
                b.putSerializable("itemItem", itemItem);
                Intent i = new Intent();
                i.putExtras(b);
                setResult(RESULT_OK, i);
                finish();
            } else {
                // Disabling the field and button blocks a second request while this one is
                // pending; onComplete re-enables them whatever the outcome.
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // The bulk request sends shop, item and stock only, with no variation key; stock
                // goes as the parsed double.
                Pair<String, Object> p[] = new Pair[3];
                p[0] = new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId());
                p[1] = new Pair<String, Object>("item_id", itemItem.getItemId());
                p[2] = new Pair<String, Object>("stock", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));

                ServiceAdapter s = new ServiceAdapter("edit_item_stock/bulk_update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject jobj) {
                        // Success needs two checks: the adapter result must be "SUCCESS" and the
                        // reply's return_data must also be "SUCCESS". A missing return_data throws
                        // inside the try and ends as the failure toast.
                        if (result.equals("SUCCESS")) {
                            try {
                                String returnData = jobj.getString("return_data");
                                if (returnData.equals("SUCCESS")) {
                                    // The field is read again here rather than captured at send
                                    // time; it cannot change meanwhile because it is disabled.
                                    for (ItemVariationItem item : itemItem.getItemVariations()) {
                                        item.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                                    }
                                    Bundle b = new Bundle();
                                    b.putInt("update", updateMethod);
                                    b.putSerializable("itemItem", itemItem);
                                    Intent i = new Intent();
                                    i.putExtras(b);
                                    setResult(RESULT_OK, i);
                                    finish();
                                } else if (returnData.equals("WAIT")) {
                                    Toast.makeText(getApplicationContext(), "操作过于频繁，请稍后再试。", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        // Runs after every branch, including success after finish(), so the
                        // controls never stay locked once a reply arrives.
                        valueEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                s.execute(p);
            }
        } else if (updateMethod == UPDATE_ITEM) {
            // Same shape as the bulk branch, but only the item's own stock is set.
            if (itemItem.getItemId().equals("0")) {
                itemItem.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                Bundle b = new Bundle();
                b.putInt("update", updateMethod);
                b.putSerializable("itemItem", itemItem);
                Intent i = new Intent();
                i.putExtras(b);
                setResult(RESULT_OK, i);
                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                Pair<String, Object> p[] = new Pair[4];
                p[0] = new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId());
                p[1] = new Pair<String, Object>("item_id", itemItem.getItemId());
                // The item-level update uses the same endpoint as a variation update, sending
                // item_variation as an empty string where a variation sends its value.
                p[2] = new Pair<String, Object>("item_variation", "");
                p[3] = new Pair<String, Object>("stock", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));

                ServiceAdapter s = new ServiceAdapter("edit_item_stock/update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject jobj) {
                        if (result.equals("SUCCESS")) {
                            try {
                                // Unlike bulk, any return_data other than SUCCESS, including WAIT,
                                // falls to the generic failure toast.
                                if (jobj.getString("return_data").equals("SUCCESS")) {
                                    itemItem.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                                    Bundle b = new Bundle();
                                    b.putInt("update", updateMethod);
                                    b.putSerializable("itemItem", itemItem);
                                    Intent i = new Intent();
                                    i.putExtras(b);
                                    setResult(RESULT_OK, i);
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
                });
                s.execute(p);
            }
        } else if (updateMethod == UPDATE_VARIATION) {
            // The result here carries only the variation under "variationItem", not the parent
            // item.
            if (itemItem.getItemId().equals("0")) {
                variationItem.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                Bundle b = new Bundle();
                b.putInt("update", updateMethod);
                b.putSerializable("variationItem", variationItem);
                Intent i = new Intent();
                i.putExtras(b);
                setResult(RESULT_OK, i);
                finish();
            } else {
                valueEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                Pair<String, Object> p[] = new Pair[4];
                p[0] = new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId());
                p[1] = new Pair<String, Object>("item_id", itemItem.getItemId());
                // The variation is identified to the server by its variation value together with
                // the item id.
                p[2] = new Pair<String, Object>("item_variation", variationItem.getVariationValue());
                p[3] = new Pair<String, Object>("stock", AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));

                ServiceAdapter s = new ServiceAdapter("edit_item_stock/update_stock", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject jobj) {
                        if (result.equals("SUCCESS")) {
                            try {
                                if (jobj.getString("return_data").equals("SUCCESS")) {
                                    // Written only after both success checks pass, as in the item
                                    // branch.
                                    variationItem.setStock(AppGlobal.getDoubleFromLocalizedString(valueEdit.getText().toString(), 3));
                                    Bundle b = new Bundle();
                                    b.putInt("update", updateMethod);
                                    b.putSerializable("variationItem", variationItem);
                                    Intent i = new Intent();
                                    i.putExtras(b);
                                    setResult(RESULT_OK, i);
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
                });
                s.execute(p);
            }
        }
    }
}
