/*
 * Shows one item's details for a stock request, fetched from the service by the itemId passed in
 * the launching intent. onCreate hides the content and calls loadData, whose callback stores the
 * parsed ItemItem and, if it is usable, reveals the content and calls refreshUI. refreshUI fills
 * the name, the joined variation values, the joined SKUs and the thumbnail. Every failure leaves
 * the loading indicator showing a failure message. itemItem is set only inside that callback, so
 * refreshUI and its helpers must not run before a successful load.
 */
package com.cyvefen.android.activity.stockRequest;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class StockRequestViewItemActivity extends AppCompatActivity {

    private ScrollView contentView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private TextView nameText, variationText, skuText;
    private ItemItem itemItem;

    private LinearLayout imageSection;
    private ImageView itemImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request_view_item);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras holding "itemId"; if there are no extras at all,
        // this line throws.
        String itemId = extras.getString("itemId");

        contentView = findViewById(R.id.stockRequestViewItemContentView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.stockRequestViewItemContentContainer), getLayoutInflater());

        nameText = findViewById(R.id.stockRequestViewItemNameText);
        variationText = findViewById(R.id.stockRequestViewItemVariationText);
        skuText = findViewById(R.id.stockRequestViewItemSKUText);

        imageSection = findViewById(R.id.stockRequestViewItemImageSection);
        itemImageView = findViewById(R.id.stockRequestViewItemImageView);

        // The content stays hidden until an item has loaded, so empty fields are never shown.
        contentView.setVisibility(View.GONE);

        loadData(itemId);
    }

    private void loadData(String itemId) {
        ServiceAdapter serviceAdapter = new ServiceAdapter("stock_request_view_item/get_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseObject) {
                if (status.equals("SUCCESS")) {
                    try {
                        // A response without "return_data" throws here and lands in the catch
                        // below as a load failure.
                        JSONObject dataObject = responseObject.getJSONObject("return_data");

                        itemItem = new ItemItem(dataObject);

                        // An itemId of "-1" counts as a failed load even though the request itself
                        // reported SUCCESS.
                        if (itemItem.getItemId().equals("-1")) {
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                            contentView.setVisibility(View.VISIBLE);
                            refreshUI();
                        }
                    } catch (Exception ec) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });

        serviceAdapter.execute(new Pair<>("item_id", itemId));
    }

    private void refreshUI() {
        nameText.setText(itemItem.getItemName());

        variationText.setText(getVariationValue());

        skuText.setText(getSKUValue());

        // An empty thumbnail name hides the whole image section instead of leaving a blank image.
        if (itemItem.getThumbnail().equals("")) {
            imageSection.setVisibility(View.GONE);
        } else {
            // The local copy is tried first, and a download starts only when it returns null.
            Bitmap imageBitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());

            if (imageBitmap == null) {
                ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        // Reloads from the local cache by thumbnail name rather than using the
                        // callback's result. If that still yields null, the view keeps no image.
                        Bitmap imageBitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());

                        if (imageBitmap != null) {
                            itemImageView.setImageBitmap(imageBitmap);
                        }
                    }
                });
            } else {
                itemImageView.setImageBitmap(imageBitmap);
            }
        }
    }

    /**
     * Joins the value of every variation in list order with ", "; for example "Red" and "Large"
     * give "Red, Large", and an item with no variations gives the fixed fallback text.
     */
    private String getVariationValue() {
        if (itemItem.getItemVariations().size() > 0) {
            ArrayList<String> skuList = new ArrayList<>();

            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                skuList.add(((ItemVariationItem) itemItem.getItemVariations().get(i)).getVariationValue());
            }

            return TextUtils.join(", ", skuList);
        } else {
            return "无";
        }
    }

    /**
     * Collects the item's own SKU first, then each variation's SKU in order, skipping empty or
     * null ones and keeping duplicates. For example, item SKU "A1" with variation SKUs "B2" and ""
     * gives "A1, B2"; when nothing is collected, the fixed fallback text is returned.
     */
    private String getSKUValue() {
        ArrayList<String> skuList = new ArrayList<>();
        if (!TextUtils.isEmpty(itemItem.getSku())) {
            skuList.add(itemItem.getSku());
        }

        if (itemItem.getItemVariations().size() > 0) {
            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                if (!TextUtils.isEmpty(((ItemVariationItem) itemItem.getItemVariations().get(i)).getSku())) {
                    skuList.add(((ItemVariationItem) itemItem.getItemVariations().get(i)).getSku());
                }
            }
        }

        if (skuList.size() > 0) {
            return TextUtils.join(", ", skuList);
        } else {
            return "未设置";
        }
    }

    /**
     * Closes the screen without setting a result.
     */
    public void backButtonPress(View view) {
        finish();
    }
}
