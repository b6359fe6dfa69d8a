/*
 * Lets the user edit the price of one order line, shown in either the order currency or an
 * exchange currency, and hands the edited line back to the caller. onCreate reads the line, both
 * currencies and the rate from the intent extras, fills the views and starts a thumbnail fetch.
 * refreshPriceText renders the stored price in the current display currency. A watcher on the
 * price field converts whatever is shown back into the stored price, so each refresh after the
 * watcher is attached also rewrites the stored value. The back button returns the item with an
 * UPDATE action.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.data.OrderDetailItem;

public class EditOrderDetailItemActivity extends AppCompatActivity {
    /**
     * The line being edited. Its price is kept in the order currency, and this same object is
     * returned to the caller.
     */
    private OrderDetailItem orderDetailItem;
    private String orderCurrency;
    private String displayCurrency;
    private String exchangeCurrency;
    /**
     * Multiplier from the order currency to the exchange currency. It is parsed from a string
     * extra, so that extra must hold a number.
     */
    private double exchangeRate;
    private RemoteDrawableManager remoteDrawableManager;

    private Button currencyButton;
    private TextView priceText, qtyText, itemNameText;
    private ImageView thumbnailImageView;
    private TextView loadingThumbnailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_detail_item);

        remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, null);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        orderDetailItem = (OrderDetailItem) bundle.getSerializable("orderDetailItem");
        orderCurrency =  bundle.getString("orderCurrency");
        exchangeCurrency = bundle.getString("exchangeCurrency");
        exchangeRate = Double.valueOf(bundle.getString("exchangeRate"));
        displayCurrency = bundle.getString("displayCurrency");

        currencyButton = (Button) findViewById(R.id.editOrderDetailItemCurrencyButton);
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
        itemNameText = (TextView) findViewById(R.id.editOrderDetailItemNameText);
        itemNameText.setText(orderDetailItem.getItemName());

        // An empty variation hides both its separator and its section. getItemVariation must not
        // return null here.
        if(orderDetailItem.getItemVariation().equals("")) {
            findViewById(R.id.editOrderDetailItemVariationSeparator).setVisibility(View.GONE);
            findViewById(R.id.editOrderDetailItemVariationSection).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.editOrderDetailItemVariationText)).setText(orderDetailItem.getItemVariation());
        }
        qtyText = (TextView) findViewById(R.id.editOrderDetailItemQuantityText);
        qtyText.setText(String.valueOf(orderDetailItem.getQuantity()));

        priceText = (TextView) findViewById(R.id.editOrderDetailItemPriceText);
        // This first call runs before the watcher exists, so it only fills the field.
        refreshPriceText();
        priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double price = 0;
                if(AppGlobal.isDouble(s.toString())) {
                    price = Double.valueOf(s.toString());
                }

                // The value is converted back only when the display shows the exchange currency
                // and the rate is non-zero; for example, 65 shown at rate 6.5 stores 10. Otherwise
                // the typed value is stored as is, and text that is not a number stores 0.
                if(exchangeRate != 0 && displayCurrency.equals(exchangeCurrency)) {
                    orderDetailItem.setPrice(Double.valueOf(AppGlobal.getInstance().moneyFormatString(price / exchangeRate)));
                } else {
                    orderDetailItem.setPrice(Double.valueOf(AppGlobal.getInstance().moneyFormatString(price)));
                }
            }
        });
        // With the watcher now attached, this setText fires afterTextChanged, which stores the
        // shown value back as the price after passing it through moneyFormatString.
        refreshPriceText();

        thumbnailImageView = (ImageView) findViewById(R.id.editOrderDetailItemThumbnailImageView);
        loadingThumbnailText = (TextView) findViewById(R.id.editOrderDetailItemThumbnailLoadingText);
        // A missing or empty thumbnail name hides the image and shows a no-image message.
        // Otherwise a loading message shows while the image is fetched into the view from the item
        // resource URL plus that name.
        if(orderDetailItem.getItemThumbnail() != null && !orderDetailItem.getItemThumbnail().equals("")) {
            loadingThumbnailText.setText("图片加载中 ...");
            remoteDrawableManager.fetchDrawableOnThread(Endpoints.getInstance().getItemResURL() + orderDetailItem.getItemThumbnail(), thumbnailImageView, orderDetailItem.getItemThumbnail(), false, false);
            thumbnailImageView.setVisibility(View.VISIBLE);
        } else {
            loadingThumbnailText.setText("无图片");
            thumbnailImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Multiplies the stored price by the rate whenever the display currency differs from the order
     * currency; for example, 10 at rate 6.5 shows 65. Because setText notifies the watcher once it
     * is attached, each such call also rewrites the stored price from the shown text.
     */
    private void refreshPriceText() {
        double displayPrice = 0;
        if(!displayCurrency.equals(orderCurrency)) {
            displayPrice = Double.valueOf(orderDetailItem.getPrice()) * exchangeRate;
        } else {
            displayPrice = Double.valueOf(orderDetailItem.getPrice());
        }
        priceText.setText(AppGlobal.getInstance().moneyFormatString(displayPrice));
    }

    /**
     * Closes, handing the line with its edited price back to the order as an update.
     */
    public void editOrderDetailItemBackButtonPress(View view) {
        Intent data = new Intent();
        data.putExtra("action", "UPDATE");
        data.putExtra("orderDetailItem", orderDetailItem);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Toggles the display between the order currency and the exchange currency; any other current
     * value switches to the order currency. The re-render converts the stored price for display
     * and, through the watcher, stores it back.
     */
    public void editOrderDetailItemCurrencyButtonPress(View view) {
        if(displayCurrency.equals(orderCurrency)) {
            displayCurrency = exchangeCurrency;
        } else {
            displayCurrency = orderCurrency;
        }
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
        refreshPriceText();
    }
}
