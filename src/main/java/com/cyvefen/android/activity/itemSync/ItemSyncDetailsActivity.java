/*
 * Shows one item from another shop, together with the display currency it was passed, and lets the
 * user copy it into the current shop. onCreate fills in the name, price range, variation list and
 * SKU text from the item. It shows the item's thumbnail from the image cache, downloading it first
 * when it is missing. copyButtonPress sends the current shop id and the item id to the copy
 * service and keeps the button disabled until the response arrives. Success shows a dialog that
 * closes the screen; otherwise a toast explains the failure code returned in the item id.
 */
package com.cyvefen.android.activity.itemSync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemSyncDetailsActivity extends AppCompatActivity {
  private ItemItem itemItem;
  private String currency;

  private TextView nameText;
  private TextView priceText;
  private TextView variationText;
  private TextView skuText;
  private LinearLayout imageSection;
  private ImageView itemImageView;
  private Button saveButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_item_sync_details);

    Bundle extras = getIntent().getExtras();
    itemItem = (ItemItem) extras.getSerializable("itemItem");
    currency = extras.getString("currency");

    nameText = (TextView) findViewById(R.id.itemSyncDetailsNameText);
    priceText = (TextView) findViewById(R.id.itemSyncDetailsPriceText);
    variationText = (TextView) findViewById(R.id.itemSyncDetailsVariationText);
    skuText = (TextView) findViewById(R.id.itemSyncDetailsSKUText);
    imageSection = (LinearLayout) findViewById(R.id.itemSyncDetailsImageSection);
    itemImageView = (ImageView) findViewById(R.id.itemSyncDetailsImageView);
    saveButton = (Button) findViewById(R.id.itemSyncDetailsSaveButton);

    nameText.setText(itemItem.getItemName());
    priceText.setText(getPriceValue());
    variationText.setText(getVariationValue());
    skuText.setText(getSKUValue());

    // An empty thumbnail name hides the whole image section.
    if (itemItem.getThumbnail().equals("")) {
      imageSection.setVisibility(View.GONE);
    } else {
      Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());

      if (bitmap == null) {
        ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.ImageDownloadListener() {
          @Override
          public void onComplete(String status) {
            // The cache is read again whatever the download status, so a failed download simply
            // leaves the image view empty.
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());

            if (bitmap != null) {
              itemImageView.setImageBitmap(bitmap);
            }
          }
        });
      } else {
        itemImageView.setImageBitmap(bitmap);
      }
    }
  }

  /**
   * Finds the price range by starting from the first variation and scanning the rest. For example,
   * prices 12.0, 8.5 and 12.0 give low 8.5 and high 12.0, formatted as "low - high". When all
   * prices are equal, a single formatted price is returned. An item without variations uses its
   * own price.
   */
  private String getPriceValue() {
    if (itemItem.getItemVariations().size() > 0) {
      ItemVariationItem firstVariation = itemItem.getItemVariations().get(0);
      double highestSaleVariationStdPrice = firstVariation.getPrice();
      double lowestSaleVariationStdPrice = firstVariation.getPrice();

      for (int i = 1; i < itemItem.getItemVariations().size(); ++i) {
        ItemVariationItem variationItem = itemItem.getItemVariations().get(i);
        highestSaleVariationStdPrice = Math.max(variationItem.getPrice(), highestSaleVariationStdPrice);
        lowestSaleVariationStdPrice = Math.min(variationItem.getPrice(), lowestSaleVariationStdPrice);
      }

      if (highestSaleVariationStdPrice == lowestSaleVariationStdPrice) {
        return AppGlobal.getLocalizedPriceWithCurrencySymbol(currency, lowestSaleVariationStdPrice);
      } else {
        return AppGlobal.getLocalizedPriceWithCurrencySymbol(currency, lowestSaleVariationStdPrice) + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(currency, highestSaleVariationStdPrice);
      }
    } else {
      return AppGlobal.getLocalizedPriceWithCurrencySymbol(currency, itemItem.getPrice());
    }
  }

  /**
   * Joins the variation values with commas in list order, or returns the none text when the item
   * has no variations.
   */
  private String getVariationValue() {
    if (itemItem.getItemVariations().size() > 0) {
      ArrayList<String> variationNames = new ArrayList<>();

      for (int i = 0; i < itemItem.getItemVariations().size(); ++i) {
        variationNames.add(itemItem.getItemVariations().get(i).getVariationValue());
      }

      return TextUtils.join(", ", variationNames);
    } else return "无";
  }

  /**
   * Lists the item's own SKU first, then each variation SKU, skipping empty ones and keeping
   * duplicates. Returns the not-set text when nothing remains.
   */
  private String getSKUValue() {
    ArrayList<String> skus = new ArrayList<>();

    if (!TextUtils.isEmpty(itemItem.getSku())) {
      skus.add(itemItem.getSku());
    }

    if (itemItem.getItemVariations().size() > 0) {
      for (int i = 0; i < itemItem.getItemVariations().size(); ++i) {
        if (!TextUtils.isEmpty(itemItem.getItemVariations().get(i).getSku())) {
          skus.add(itemItem.getItemVariations().get(i).getSku());
        }
      }
    }

    if (skus.size() > 0) {
      return TextUtils.join(", ", skus);
    } else return "未设置";
  }

  public void backButtonPress(View v) {
    this.finish();
  }

  public void copyButtonPress(View v) {
    // Disabling the button blocks repeated copy requests until the listener enables it again.
    saveButton.setEnabled(false);
    saveButton.setText("处理中...");

    ServiceAdapter serviceAdapter = new ServiceAdapter("item_sync_details/copy_item",
        true,
        new ServiceAdapter.Listener() {
          @Override
          public void onComplete(String status, JSONObject responseData) {
            if (status.equals("SUCCESS")) {
              try {
                JSONObject result = responseData.getJSONObject("return_data");
                ItemItem item = new ItemItem(result);

                // A positive returned item id means the copy was created; "0" and "-2" each map to
                // their own failure message below.
                if (Integer.valueOf(item.getItemId()) > 0) {
                  // The isFinishing check avoids showing a dialog on a screen that is already
                  // closing.
                  if (!isFinishing()) new AlertDialog.Builder(ItemSyncDetailsActivity.this)
                      .setTitle("提示")
                      .setMessage("商品复制成功")
                      .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          ItemSyncDetailsActivity.this.finish();
                        }
                      })
                      .show();
                } else {
                  // An id of "0" means the item already exists in this shop.
                  if (item.getItemId().equals("0")) {
                    Toast.makeText(getApplicationContext(), "商品在本店铺已经存在", Toast.LENGTH_LONG).show();
                  } else if (item.getItemId().equals("-2")) {
                    // The item-limit message depends on the plan: shops with a site or enterprise
                    // subscription are told to contact support, and others are told to upgrade.
                    if (AppGlobal.getInstance().shopHasValidSiteSubscription() ||
                        AppGlobal.getInstance().shopHasValidEnterpriseSubscription()) {
                      Toast.makeText(getApplicationContext(), "商品数量已达上限，如需上传更多商品请联系客服。", Toast.LENGTH_LONG).show();
                    } else {
                      Toast.makeText(getApplicationContext(), "商品数量已达上限，请升级店铺上传更多商品。", Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                  }
                }
              } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
            }

            // Reached on every path, so the button is enabled and relabelled whatever the outcome.
            saveButton.setEnabled(true);
            saveButton.setText("复制到本店铺");
          }
        });

    serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
        new Pair("item_id", itemItem.getItemId())
    );
  }
}
