/*
 * Binds a list of ItemItem records to reusable list cells and picks one of three cell sections by
 * the layout code given at construction. The default section shows price, stock, popularity and
 * status tags. The low-stock section shows price, threshold and stock. The internal section shows
 * price, variation values and SKUs. getView inflates or reuses a cell through ItemListItemHolder,
 * shows the thumbnail from ImageManager or starts a download, then fills the chosen section.
 * Private helpers turn an item's variations into one value or a min-max range, and the stored
 * currency symbol prefixes every price.
 */
package com.cyvefen.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {

    /**
     * Backing list is kept by reference, and getCount and getItem read it directly, so a caller
     * that changes it should call notifyDataSetChanged.
     */
    private ArrayList<ItemItem> mList;
    /**
     * Must be an Activity, because getView casts it to Activity to get the layout inflater.
     */
    private Context context;
    /**
     * Prepended to every price string that getPriceValue builds.
     */
    private String currencySymbol;

    /**
     * Layout codes compared with layoutValue in getView. Any other value leaves the price and all
     * three section layouts hidden, so the cell shows only thumbnail and name.
     */
    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_INTERNAL_VIEW = 699;
    public static final int LAYOUT_LOW_STOCK_THRESHOLD = 698;

    /**
     * Holds one of the LAYOUT_ codes; no setter exists, so it stays fixed for the adapter's
     * lifetime.
     */
    private int layoutValue;

    public ItemListAdapter(Context context, ArrayList<ItemItem> list, int layout, String currency) {
        super();
        mList = list;
        this.context = context;
        layoutValue = layout;
        currencySymbol = currency;

    }

    /**
     * Only the stored symbol changes; cells already on screen keep their old price text until they
     * are bound again, for example after notifyDataSetChanged.
     */
    public void setCurrencySymbol(String symbol) {
        currencySymbol = symbol;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {

        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the row id, so an id follows the position and not the item when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemListItemHolder holder;
        // A null convertView means no recycled cell is available. One is inflated, and its child
        // views are cached in a holder stored as the view tag, so later recycles skip
        // findViewById.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater()
                    .inflate(R.layout.listview_item_cell, parent, false);

            holder = new ItemListItemHolder();

            holder.itemNameLbl = convertView.findViewById(R.id.itemCellNameText);
            holder.priceLbl = convertView.findViewById(R.id.itemCellPriceText);
            holder.stockLbl = convertView.findViewById(R.id.itemCellStockText);
            holder.popularLbl = convertView.findViewById(R.id.itemCellPopularText);
            holder.featuredLbl = convertView.findViewById(R.id.itemCellFeaturedText);
            holder.onSaleLbl = convertView.findViewById(R.id.itemCellOnSaleText);
            holder.suspendedLbl = convertView.findViewById(R.id.itemCellSuspendedText);
            holder.itemThumbnailImageView = convertView.findViewById(R.id.itemCellThumbnailImageView);
            holder.lowStockThresholdLbl = convertView.findViewById(R.id.itemCellLowStockThresholdText);
            holder.lowStockStockLbl = convertView.findViewById(R.id.itemCellLowStockStockText);
            holder.lowStockThresholdLayout = convertView.findViewById(R.id.itemCellLowStockThresholdLayout);
            holder.defaultLayout = convertView.findViewById(R.id.itemCellDefaultLayout);
            holder.internalPriceLbl = convertView.findViewById(R.id.itemCellInternalViewPriceText);
            holder.internalVariationLbl = convertView.findViewById(R.id.itemCellInternalViewVariationText);
            holder.internalSKULbl = convertView.findViewById(R.id.itemCellInternalViewSKUText);
            holder.internalViewLayout = convertView.findViewById(R.id.itemCellInternalViewLayout);

            convertView.setTag(holder);
        } else {
            holder = (ItemListItemHolder) convertView.getTag();
        }

        ItemItem item = (ItemItem)getItem(position);

        // The default thumbnail is set first because a recycled cell may still show the previous
        // item's image while this item has none or its image is still downloading.
        holder.itemThumbnailImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.item_thumbnail_default));

        // Items with an empty or null thumbnail key keep the default image. A locally cached
        // bitmap is scaled to 140 by 140 and shown. Otherwise a download starts, and on SUCCESS
        // notifyDataSetChanged makes getView run again and ask ImageManager for the local bitmap
        // once more.
        if (item.getThumbnail() != null && !item.getThumbnail().equals("")) {

            Bitmap image = ImageManager.getInstance().localItemImageBitmap(item.getThumbnail());

            if (image == null) {
                ImageManager.getInstance().downloadItemImage(item.getThumbnail(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        if (result.equals("SUCCESS")) {
                            ItemListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                Bitmap scaledImage = AppGlobal.imageScaleResize(image,140,140);
                holder.itemThumbnailImageView.setImageBitmap(scaledImage);
            }
        }

        holder.itemNameLbl.setText(item.getItemName());

        // When the shop's stock mode is DISABLED, both stock labels are hidden, in the default and
        // in the low-stock section alike.
        if (AppGlobal.getInstance().getShop().getStockMode().equals("DISABLED")) {
            holder.stockLbl.setVisibility(View.GONE);
            holder.lowStockStockLbl.setVisibility(View.GONE);
        }


        // The price and all three sections are hidden before the one matching layoutValue is
        // shown, so a recycled cell never keeps a section from its previous binding.
        holder.priceLbl.setVisibility(View.GONE);
        holder.defaultLayout.setVisibility(View.GONE);
        holder.lowStockThresholdLayout.setVisibility(View.GONE);
        holder.internalViewLayout.setVisibility(View.GONE);

        if (layoutValue == LAYOUT_DEFAULT) {

            holder.priceLbl.setVisibility(View.VISIBLE);
            holder.defaultLayout.setVisibility(View.VISIBLE);
            holder.priceLbl.setText(getPriceValue(item));
            holder.popularLbl.setText("热度"+item.getPopular());
            holder.stockLbl.setText("库存"+getStockValue(item));

            // 特别处理：禁售时不显示推荐及特价标签
            holder.suspendedLbl.setVisibility(View.GONE);
            holder.featuredLbl.setVisibility(View.GONE);
            holder.onSaleLbl.setVisibility(View.GONE);

            // All three tags were hidden above. A suspended item (flag "1") shows only the
            // suspended tag, and the featured and on-sale checks are skipped.
            if (item.getSuspended().equals("1")) {
                holder.suspendedLbl.setVisibility(View.VISIBLE);
            } else {
                if (item.getFeatured().equals("1"))
                    holder.featuredLbl.setVisibility(View.VISIBLE);

                // 查看是否有规格，规格下任意特价未过期则显示
                boolean isSaled = false;
                // An item without variations falls back to its own on-sale expiry date. Example:
                // variation expiry dates of yesterday and next week mark the item on sale, because
                // the second one is after today.
                if (item.getItemVariations().size() > 0) {
                    for (ItemVariationItem variationItem : item.getItemVariations()) {
                        if (AppGlobal.isDateAfterToday(variationItem.getOnSaleExpiryDate())) {
                            isSaled = true;
                            break;
                        }
                    }
                } else {
                    if (AppGlobal.isDateAfterToday(item.getOnSaleExpiryDate())) {
                        isSaled = true;
                    }
                }
                if (isSaled)
                    holder.onSaleLbl.setVisibility(View.VISIBLE);

            }

        } else if (layoutValue == LAYOUT_LOW_STOCK_THRESHOLD) {

            holder.priceLbl.setVisibility(View.VISIBLE);
            holder.lowStockThresholdLayout.setVisibility(View.VISIBLE);
            holder.priceLbl.setText(getPriceValue(item));

            // 查找item下所有库存预警值，如果全部相同，则只显示一个，否则显示范围
            if (item.getItemVariations().size() > 0) {
                // Both bounds start from the first variation's threshold, and the loop visits
                // every variation. Each threshold must be an integer string, or Integer.valueOf
                // throws NumberFormatException. Example: thresholds 5, 10 and 5 give min 5 and max
                // 10, so a range from 5 to 10 is shown.
                int maxThreshold = Integer.valueOf(item.getItemVariations().get(0).getLowStockThreshold());
                int minThreshold = Integer.valueOf(item.getItemVariations().get(0).getLowStockThreshold());

                for (int i = 0; i < item.getItemVariations().size(); i++) {
                    ItemVariationItem variation = item.getItemVariations().get(i);
                    maxThreshold = Math.max(Integer.valueOf(variation.getLowStockThreshold()), maxThreshold);
                    minThreshold = Math.min(Integer.valueOf(variation.getLowStockThreshold()), minThreshold);
                }

                if (maxThreshold == minThreshold) {
                    holder.lowStockThresholdLbl.setText("预警值" + maxThreshold);
                }
                else {
                    holder.lowStockThresholdLbl.setText("预警值" + minThreshold + "-" + maxThreshold);
                }
            } else {
                // An item without variations shows its own threshold string without parsing it.
                holder.lowStockThresholdLbl.setText("预警值" + item.getLowStockThreshold());
            }

            // 库存计算方法,与外面一样
            holder.lowStockStockLbl.setText("库存"+getStockValue(item));

        } else if (layoutValue == LAYOUT_INTERNAL_VIEW) {
            // Only the internal view layout is shown
            holder.internalViewLayout.setVisibility(View.VISIBLE);

            // All three internal labels are built by the private helpers below, so they follow the
            // same variation rules as the other sections.
            holder.internalPriceLbl.setText(getPriceValue(item));
            holder.internalVariationLbl.setText("规格选项 " + getVariationValue(item));
            holder.internalSKULbl.setText("编号SKU " + getSKUValue(item));
        }

        return convertView;
    }

    // 根据物品规格，计算价格范围
    private String getPriceValue(ItemItem item) {
        // 查找item下所有规格价格，如果全部相同，则只显示一个，否则显示范围
        String priceStr = "";

        // Prices are parsed with Double.valueOf, formatted by AppGlobal.moneyFormatString and each
        // prefixed with currencySymbol. Example: variation prices 12, 8 and 12 give min 8 and max
        // 12, shown as two prices joined by a spaced dash.
        if (item.getItemVariations().size() > 0) {
            double maxPrice = Double.valueOf(item.getItemVariations().get(0).getPrice());
            double minPrice = Double.valueOf(item.getItemVariations().get(0).getPrice());

            // Starting at index 1 is enough because index 0 already set both bounds.
            for (int i = 1; i < item.getItemVariations().size(); i++) {
                ItemVariationItem variation = item.getItemVariations().get(i);
                maxPrice = Math.max(Double.valueOf(variation.getPrice()), maxPrice);
                minPrice = Math.min(Double.valueOf(variation.getPrice()), minPrice);
            }

            if (maxPrice == minPrice) {
                priceStr = currencySymbol + AppGlobal.moneyFormatString(minPrice);
            }
            else {
                priceStr = currencySymbol + AppGlobal.moneyFormatString(minPrice) + " - " + currencySymbol + AppGlobal.moneyFormatString(maxPrice);
            }
        } else {
            // An item without variations uses its own price string as is, without
            // moneyFormatString.
            priceStr = currencySymbol + item.getPrice();
        }

        return priceStr;
    }


    // 根据物品规格，计算库存范围
    private String getStockValue(ItemItem item) {

        // 查找item下所有规格库存，如果全部相同，则只显示一个，否则显示范围
        String stockStr;

        // Uses the same min-max approach as getPriceValue, but on integers parsed with
        // Integer.valueOf, with no currency and a plain dash. Example: stocks 3, 0 and 7 give
        // "0-7", while stocks 4 and 4 give "4".
        if (item.getItemVariations().size() > 0) {
            int maxStock = Integer.valueOf(item.getItemVariations().get(0).getStock());
            int minStock = Integer.valueOf(item.getItemVariations().get(0).getStock());

            for (int i = 0; i < item.getItemVariations().size(); i++) {
                ItemVariationItem variation = item.getItemVariations().get(i);
                maxStock = Math.max(Integer.valueOf(variation.getStock()), maxStock);
                minStock = Math.min(Integer.valueOf(variation.getStock()), minStock);
            }
            if (maxStock == minStock) {
                stockStr = String.valueOf(maxStock);
            } else {
                stockStr = minStock + "-" + maxStock;
            }
        } else {
            // An item without variations returns its own stock string without parsing it.
            stockStr = item.getStock();
        }

        return stockStr;
    }

    /**
     * Joins every variation's value with a comma and space, in list order and keeping duplicates.
     * An item without variations gets a fixed placeholder string instead.
     */
    private String getVariationValue(ItemItem item) {

        // 列出item下所有规格选项
        String variationStr = "";

        if (item.getItemVariations().size() > 0) {
            ArrayList<String> valueArray = new ArrayList<>();

            for (int i = 0; i < item.getItemVariations().size(); i++) {
                ItemVariationItem variation = item.getItemVariations().get(i);
                valueArray.add(variation.getVariationValue());
            }

            variationStr = TextUtils.join(", ", valueArray);

        }
        else {
            variationStr = "无";
        }

        return variationStr;
    }

    /**
     * Collects the item's own SKU first, then each variation SKU in order, and skips empty or null
     * ones through TextUtils.isEmpty. If none remain, a fixed placeholder is returned. Example:
     * item SKU A1 with variation SKUs empty and B2 gives "A1, B2".
     */
    private String getSKUValue(ItemItem item) {


        ArrayList<String> valueArray = new ArrayList<>();
        if (!TextUtils.isEmpty(item.getSku()))
            valueArray.add(item.getSku());

        if (item.getItemVariations().size() > 0) {
            for (int i = 0; i < item.getItemVariations().size(); i++) {
                if (!TextUtils.isEmpty(item.getItemVariations().get(i).getSku()))
                    valueArray.add(item.getItemVariations().get(i).getSku());
            }
        }

        if (valueArray.size() > 0) {
            return TextUtils.join(", ", valueArray);
        }
        else {
            return "未设置";
        }
    }

    /**
     * Caches one cell's child views after its first inflation; getView stores it as the view tag
     * and reads it back when the cell is recycled.
     */
    public class ItemListItemHolder {
        public TextView itemNameLbl;
        public TextView priceLbl;
        public TextView stockLbl;
        public TextView popularLbl;
        public TextView featuredLbl;
        public TextView onSaleLbl;
        public TextView suspendedLbl;
        public TextView lowStockThresholdLbl;
        public TextView lowStockStockLbl;
        public TextView internalPriceLbl;
        public TextView internalSKULbl;
        public TextView internalVariationLbl;

        public ImageView itemThumbnailImageView;
        public LinearLayout lowStockThresholdLayout;
        public LinearLayout defaultLayout;
        public LinearLayout internalViewLayout;
    }

}
