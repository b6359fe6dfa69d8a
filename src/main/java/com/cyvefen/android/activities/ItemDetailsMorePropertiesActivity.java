/*
 * Shows one item's secondary properties and sends each one to its own editor screen. It displays
 * the on-sale price and expiry, postage, weight, stock and variation count, taken from the item
 * passed in the launching intent. Each button starts an editor for a result under its own request
 * code. onActivityResult copies only the edited fields back into itemInfo, sets dirty and calls
 * refreshUI, which redraws every view from itemInfo. On leaving, a dirty item is returned as
 * RESULT_OK under "itemItem". Money values are multiplied by exchangeRate only while the exchange
 * currency is displayed and the rate is non-zero.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.item.EditItemOnSaleActivity;
import com.cyvefen.android.activity.EditItemPostageActivity;
import com.cyvefen.android.activity.item.EditItemStockActivity;
import com.cyvefen.android.activity.item.EditItemWeightActivity;
import com.cyvefen.android.activity.item.ItemStockLogActivity;
import com.cyvefen.android.data.ItemItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ItemDetailsMorePropertiesActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which editor is reporting back; each one must
     * differ from the others or results would be applied to the wrong fields.
     */
    private static final int POSTAGE_ACTIVITY = 90;
    private static final int WEIGHT_ACTIVITY = 91;
    private static final int ONSALE_ACTIVITY = 92;
    private static final int ITEM_STOCK_ACTIVITY = 93;
    private static final int ITEM_VARIATIONS_ACTIVITY = 94;
    private static final int ITEM_DESCRIPTION_ACTIVITY = 95;

    private LinearLayout stockLayout;
    private TextView onSaleTextView;
    private TextView postageTextView;
    private TextView weightTextView;
    private TextView stockTextView;
    private TextView variationTextView;
    private Button currencyButton;

    private String displayCurrency;
    private ItemItem itemInfo;
    /**
     * Zero means no conversion: refreshUI then shows postage and on-sale price as stored, whatever
     * currency is selected.
     */
    private double exchangeRate = 0;
    /**
     * Set by any editor that returns RESULT_OK; it decides whether leaving the screen hands the
     * updated item back to the caller.
     */
    private boolean dirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details_more_properties);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry "itemItem", "displayCurrency" and "exchangeRate"; a
        // missing rate reads as 0.0 and so disables conversion.
        itemInfo = (ItemItem) (bundle.getSerializable("itemItem"));
        displayCurrency = bundle.getString("displayCurrency");
        exchangeRate = bundle.getDouble("exchangeRate");

        stockLayout = (LinearLayout)findViewById(R.id.itemDetailsMorePropertiesStockSection);
        onSaleTextView = (TextView) findViewById(R.id.itemDetailsMorePropertiesOnSaleText);
        postageTextView = (TextView) findViewById(R.id.itemDetailsMorePropertiesPostageText);
        weightTextView = (TextView) findViewById(R.id.itemDetailsMorePropertiesWeightText);
        stockTextView = (TextView) findViewById(R.id.itemDetailsMorePropertiesStockText);
        variationTextView = (TextView) findViewById(R.id.itemDetailsMorePropertiesVariationText);
        currencyButton = (Button)findViewById(R.id.itemDetailsMorePropertiesCurrencyButton);

        // Runs only after every view field is bound, because refreshUI writes to all of them.
        refreshUI();
    }

    /**
     * Behaves the same as the on-screen back button: without any accepted edit it finishes with no
     * result data.
     */
    public void onBackPressed() {
        if (dirty) {
            //回传数据
            Bundle resData = new Bundle();
            resData.putSerializable("itemItem", itemInfo);

            Intent intent = new Intent();
            intent.putExtras(resData);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle res;

        // Each case acts only on RESULT_OK, so a cancelled editor leaves itemInfo and dirty
        // untouched. Only the edited fields are copied, which keeps changes already returned by
        // other editors.
        switch (requestCode) {
            case POSTAGE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    // The built editors hand back the edited item under "itemItem".
                    itemInfo.setPostage(((ItemItem) data.getSerializableExtra("itemItem")).getPostage());
                    refreshUI();
                }
                break;
            case WEIGHT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    itemInfo.setWeight(((ItemItem) data.getSerializableExtra("itemItem")).getWeight());
                    refreshUI();
                }
                break;
            case ONSALE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    itemInfo.setOnSalePrice(((ItemItem) data.getSerializableExtra("itemItem")).getOnSalePrice());
                    // The on-sale editor returns price and expiry together, so both are copied to
                    // keep them consistent.
                    itemInfo.setOnSaleExpiryDate(((ItemItem) data.getSerializableExtra("itemItem")).getOnSaleExpiryDate());
                    refreshUI();
                }
                break;
            case ITEM_STOCK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    itemInfo.setStock(((ItemItem) data.getSerializableExtra("itemItem")).getStock());
                    // The stock editor can also change the item state, so that is copied along
                    // with the stock.
                    itemInfo.setItemState(((ItemItem) data.getSerializableExtra("itemItem")).getItemState());
                    refreshUI();
                }
                break;
            case ITEM_VARIATIONS_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    res = data.getExtras();
                    // The variations editor returns the list on its own under "itemVariations"
                    // rather than a whole item.
                    itemInfo.setItemVariations((ArrayList) (res.getSerializable("itemVariations")));
                    refreshUI();
                }
                break;
            case ITEM_DESCRIPTION_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    // The description editor returns a plain string rather than an item.
                    itemInfo.setItemDescription(data.getStringExtra("itemDescription"));
                    refreshUI();
                }
                break;
        }
    }

    private void refreshUI() {
        //Stock
        if ((itemInfo.getItemVariations() != null) && (itemInfo.getItemVariations().size() > 0)) {
            // Items with at least one variation hide the stock section; a null or empty list shows
            // it.
            stockLayout.setVisibility(View.GONE);
        }
        else {
            stockLayout.setVisibility(View.VISIBLE);
        }

        //OnSale
        onSaleTextView.setText("未开启");
        // The expiry is parsed as the start of that day. Because that moment is before the current
        // time on the expiry day itself, the sale already shows as not running on that day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date expiredDateValue = simpleDateFormat.parse(itemInfo.getOnSaleExpiryDate());
            Date todayDate = new Date();
            if (expiredDateValue.before(todayDate)) {
                onSaleTextView.setText("未开启");
            } else {
                String onSalePriceText = AppGlobal.getInstance().moneyFormatString(Double.valueOf(itemInfo.getOnSalePrice()));
                // Conversion example: an on-sale price of "10" with exchangeRate 7, while the
                // exchange currency is displayed, is formatted from 70.
                if ((exchangeRate != 0) && (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency()))) {
                    onSalePriceText = AppGlobal.getInstance().moneyFormatString(Double.valueOf(itemInfo.getOnSalePrice()) * exchangeRate);
                }
                onSaleTextView.setText(itemInfo.getOnSaleExpiryDate() + "之前价格" + onSalePriceText + AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
            }
        } catch (ParseException e) {
            // An unparseable expiry leaves the placeholder text that was set before the try.
            e.printStackTrace();
        }

        //Postage
        String postageText = AppGlobal.getInstance().moneyFormatString(Double.valueOf(itemInfo.getPostage()));
        // Uses the same conversion rule as the on-sale price: a postage of "5" at rate 7 shows the
        // formatted 35 in exchange currency.
        if ((exchangeRate != 0) && (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency()))) {
            postageText = AppGlobal.getInstance().moneyFormatString(Double.valueOf(itemInfo.getPostage()) * exchangeRate);
        }
        postageTextView.setText(postageText);


        // Weight is shown as stored and is never converted.
        weightTextView.setText(String.valueOf(itemInfo.getWeight()));

        //Variation
        variationTextView.setText(String.valueOf(itemInfo.getItemVariations().size()));

        //stock
        stockTextView.setText(String.valueOf(itemInfo.getStock()));

        // Keeps the button label in step with displayCurrency on every redraw.
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
    }

    /**
     * Any current value other than the sale currency, including the exchange currency, switches to
     * the sale currency; the sale currency switches to the exchange currency. refreshUI then
     * redraws the amounts under the new choice.
     */
    public void itemDetailsMorePropertiesCurrencyButtonPress(View view) {
        //在原币和卖家当前币种之间转换显示
        if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getSaleCurrency())) {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
        } else {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
        }
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
        refreshUI();
    }

    public void itemDetailsMorePropertiesBackButtonPress(View view) {
        if (dirty) {
            //回传数据
            Bundle resData = new Bundle();
            resData.putSerializable("itemItem", itemInfo);

            Intent intent = new Intent();
            intent.putExtras(resData);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            finish();
        }
    }

    public void itemDetailsMorePropertiesPostageButtonPress(View view) {
        // The postage editor gets the whole item plus the current postage, display currency and
        // rate, so it can show the value in the same currency as this screen.
        Intent intent = new Intent(this, EditItemPostageActivity.class);
        intent.putExtra("itemItem", itemInfo);
        intent.putExtra("update", EditItemPostageActivity.UPDATE_ITEM);
        intent.putExtra("itemId", itemInfo.getItemId());
        intent.putExtra("displayCurrency", displayCurrency);
        intent.putExtra("postage", itemInfo.getPostage());
        intent.putExtra("exchangeRate", exchangeRate);
        startActivityForResult(intent, POSTAGE_ACTIVITY);
    }

    public void itemDetailsMorePropertiesVariationButtonPress(View view) {
        //进入规格编辑
        Intent intent = new Intent(this, ItemVariationsActivity.class);

        // The variations screen gets the list separately as well as inside the item, and answers
        // with the list under "itemVariations".
        Bundle bundle = new Bundle();
        bundle.putString("itemId", itemInfo.getItemId());
        bundle.putSerializable("itemVariations", itemInfo.getItemVariations());
        bundle.putSerializable("itemItem", itemInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, ITEM_VARIATIONS_ACTIVITY);
    }

    public void itemDetailsMorePropertiesWeightButtonPress(View view) {
        // Weight needs no currency information, so only the item, its id and the current weight
        // are passed.
        Intent intent = new Intent(this, EditItemWeightActivity.class);
        intent.putExtra("itemItem", itemInfo);
        intent.putExtra("update", EditItemWeightActivity.UPDATE_ITEM);
        intent.putExtra("itemId", itemInfo.getItemId());
        intent.putExtra("weight", itemInfo.getWeight());
        startActivityForResult(intent, WEIGHT_ACTIVITY);
    }

    public void itemDetailsMorePropertiesOnSaleButtonPress(View view) {
        // The on-sale editor gets the current price and expiry together with the display currency
        // and rate.
        Intent intent = new Intent(this, EditItemOnSaleActivity.class);
        intent.putExtra("itemItem", itemInfo);
        intent.putExtra("update", EditItemOnSaleActivity.UPDATE_ITEM);
        intent.putExtra("itemId", itemInfo.getItemId());
        intent.putExtra("displayCurrency", displayCurrency);
        intent.putExtra("onSalePrice", itemInfo.getOnSalePrice());
        intent.putExtra("onSaleExpiryDate", itemInfo.getOnSaleExpiryDate());
        intent.putExtra("exchangeRate", exchangeRate);
        startActivityForResult(intent, ONSALE_ACTIVITY);
    }

    public void itemDetailsMorePropertiesStockButtonPress(View view) {
        // Current state and stock are passed so the editor can start from them; it may return a
        // changed state as well.
        Intent intent = new Intent(this, EditItemStockActivity.class);
        intent.putExtra("itemItem", itemInfo);
        intent.putExtra("update", EditItemStockActivity.UPDATE_ITEM);
        intent.putExtra("itemState", itemInfo.getItemState());
        intent.putExtra("itemStock", itemInfo.getStock());
        intent.putExtra("itemId", itemInfo.getItemId());
        startActivityForResult(intent, ITEM_STOCK_ACTIVITY);
    }

    public void itemDetailsMorePropertiesStockLogButtonPress(View view) {
        // Started without a result code, so nothing from the log screen reaches onActivityResult.
        Intent intent = new Intent(this, ItemStockLogActivity.class);
        intent.putExtra("itemItem", itemInfo);
        intent.putExtra("itemId", itemInfo.getItemId());
        startActivity(intent);
    }

    public void itemDetailsMorePropertiesItemDescriptionButtonPress(View view) {
        // Only the description text and item id are passed; no item object goes to this editor.
        Intent intent = new Intent(this, EditItemDescriptionActivity.class);
        intent.putExtra("itemDescription", itemInfo.getItemDescription());
        intent.putExtra("itemId", itemInfo.getItemId());
        startActivityForResult(intent, ITEM_DESCRIPTION_ACTIVITY);
    }
}
