/*
 * Binds a list of ItemItem records to recycled list rows built from one cell layout, showing one
 * of five field sets chosen by the layout value fixed in the constructor. getView reuses each
 * row's ItemListItemHolder and hides every section. It then shows and fills only the section for
 * that layout value, using the private helpers to turn variations into price, stock, variation,
 * SKU and expiry-date text. Thumbnails come from the ImageManager cache, and a finished download
 * calls notifyDataSetChanged so the list redraws. Prices are formatted with the currency field,
 * which setCurrency may change.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class ItemListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes to this list appear once
     * notifyDataSetChanged is called.
     */
    private ArrayList<ItemItem> mList;
    /**
     * Cast to Activity in getView to get a LayoutInflater, so it must be an Activity or inflation
     * throws ClassCastException.
     */
    private Context context;
    /**
     * Set once in the constructor and compared in getView against the LAYOUT_ constants below; a
     * value matching none of them leaves all four layout sections hidden.
     */
    private int layoutValue;
    /**
     * Passed to AppGlobal.getLocalizedPriceWithCurrencySymbol by both price helpers.
     */
    private String currency; //币种

    /**
     * Values accepted for layoutValue; each one picks one branch in getView.
     */
    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_LOW_STOCK_THRESHOLD = 698;
    public static final int LAYOUT_INTERNAL_VIEW = 699;
    public static final int LAYOUT_INTERNAL_POS_VIEW = 700;
    public static final int LAYOUT_INTERNAL_EXPIRY_DATE = 701; // 保质期视图


    public ItemListAdapter(Context context, ArrayList<ItemItem> list, int layoutValue, String currency) {
        mList = list;
        this.context = context;
        this.layoutValue = layoutValue;
        this.currency = currency; //币种
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Rows are recycled. A null view gets a freshly inflated cell and a holder stored as its tag.
     * A reused view keeps its old holder and also its old texts and visibilities, so the steps
     * below set every view they rely on.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.listview_item_cell, viewGroup, false);

            ItemListItemHolder viewHolder = new ItemListItemHolder();
            viewHolder.itemNameLbl = (TextView) rowView.findViewById(R.id.itemCellNameText);
            viewHolder.priceLbl = (TextView) rowView.findViewById(R.id.itemCellPriceText);
            viewHolder.stockLbl = (TextView) rowView.findViewById(R.id.itemCellStockText);
            viewHolder.popularLbl = (TextView) rowView.findViewById(R.id.itemCellPopularText);

            viewHolder.featuredLbl = (TextView) rowView.findViewById(R.id.itemCellFeaturedText);
            viewHolder.onSaleLbl = (TextView) rowView.findViewById(R.id.itemCellOnSaleText);
            viewHolder.suspendedLbl = (TextView) rowView.findViewById(R.id.itemCellSuspendedText);

            viewHolder.itemThumbnailImageView = (ImageView) rowView.findViewById(R.id.itemCellThumbnailImageView);
            viewHolder.lowStockThresholdLbl = (TextView) rowView.findViewById(R.id.itemCellLowStockThresholdText);
            viewHolder.lowStockStockLbl = (TextView) rowView.findViewById(R.id.itemCellLowStockStockText);

            viewHolder.lowStockThresholdLayout = (LinearLayout) rowView.findViewById(R.id.itemCellLowStockThresholdLayout);
            viewHolder.defaultLayout = (LinearLayout) rowView.findViewById(R.id.itemCellDefaultLayout);
            viewHolder.internalPriceLbl = (TextView) rowView.findViewById(R.id.itemCellInternalViewPriceText);
            viewHolder.internalVariationLbl = (TextView) rowView.findViewById(R.id.itemCellInternalViewVariationText);
            viewHolder.internalSKULbl = (TextView) rowView.findViewById(R.id.itemCellInternalViewSKUText);
            viewHolder.internalExpiryDateLbl = (TextView) rowView.findViewById(R.id.itemCellInternalExpiringDateText);
            viewHolder.internalViewLayout = (LinearLayout) rowView.findViewById(R.id.itemCellInternalViewLayout);
            // The tag lets later calls for a recycled row skip the findViewById lookups.
            rowView.setTag(viewHolder);
        }

        final ItemListItemHolder holder = (ItemListItemHolder) rowView.getTag();
        final ItemItem item = (ItemItem) getItem(i);
        // Reset to the default image first so a recycled row never keeps the previous item's
        // picture while this item's image is absent or still loading.
        holder.itemThumbnailImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.item_thumbnail_default));
        if (item.getThumbnail() != null && !item.getThumbnail().equals("")) {
            Bitmap thumbnail = ImageManager.getInstance().localShopImageBitmapMediumWithCache(item.getThumbnail());
            if (thumbnail == null) {
                // On a cache miss the default image stays. When the download reports SUCCESS the
                // whole list is redrawn, so this row's getView runs again and repeats the cache
                // lookup. Any other result leaves the default image.
                ImageManager.getInstance().downloadItemImage(item.getThumbnail(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(final String result) {
                        if (result.equals("SUCCESS")) {
                            ItemListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                holder.itemThumbnailImageView.setImageBitmap(thumbnail);
            }
        }
        holder.itemNameLbl.setText(item.getItemName());
        // With stock mode DISABLED both stock labels are hidden; nothing below sets them visible
        // again.
        if (AppGlobal.getInstance().getShop().getStockMode().equals("DISABLED")) {
            holder.stockLbl.setVisibility(View.GONE);
            holder.lowStockStockLbl.setVisibility(View.GONE);
        }

        // Hide every layout section up front; each branch then shows only its own, so a recycled
        // row cannot keep a section from another layout.
        holder.priceLbl.setVisibility(View.GONE);
        holder.defaultLayout.setVisibility(View.GONE);
        holder.lowStockThresholdLayout.setVisibility(View.GONE);
        holder.internalViewLayout.setVisibility(View.GONE);

        if (layoutValue == LAYOUT_DEFAULT) {
            holder.priceLbl.setVisibility(View.VISIBLE);
            holder.defaultLayout.setVisibility(View.VISIBLE);
            holder.priceLbl.setText(getPriceValue(item));
            holder.popularLbl.setText("热度" + item.getPopular());
            holder.stockLbl.setText("库存" + getStockValue(item));

            // Badges are hidden first for the same recycling reason; afterwards either the
            // suspended badge alone, or featured and on-sale, may become visible.
            holder.suspendedLbl.setVisibility(View.GONE);
            holder.featuredLbl.setVisibility(View.GONE);
            holder.onSaleLbl.setVisibility(View.GONE);

            // A suspended item shows only the suspended badge and skips the featured and on-sale
            // checks.
            if (item.getSuspended().equals("1")) {
                holder.suspendedLbl.setVisibility(View.VISIBLE);
            } else {
                if (item.getFeatured().equals("1")) {
                    holder.featuredLbl.setVisibility(View.VISIBLE);
                }

                // With variations, the item counts as on sale if any variation's on-sale expiry
                // date is after today, and the loop stops at the first match. The item's own
                // expiry date is checked only when it has no variations.
                if (item.getItemVariations().size() > 0) {
                    for (ItemVariationItem v : item.getItemVariations()) {
                        if (AppGlobal.isDateAfterToday(v.getOnSaleExpiryDate())) {
                            holder.onSaleLbl.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                } else {
                    if (AppGlobal.isDateAfterToday(item.getOnSaleExpiryDate())) {
                        holder.onSaleLbl.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (layoutValue == LAYOUT_LOW_STOCK_THRESHOLD) {
            holder.priceLbl.setVisibility(View.VISIBLE);
            holder.lowStockThresholdLayout.setVisibility(View.VISIBLE);

            holder.priceLbl.setText(getPriceValue(item));

            // Shows the spread of the variation thresholds. Thresholds 5, 10 and 5 give lowest 5
            // and highest 10, shown as the warning label followed by 5-10; equal thresholds show a
            // single number.
            if (item.getItemVariations().size() > 0) {
                ItemVariationItem var = item.getItemVariations().get(0);
                // Thresholds are strings; Integer.valueOf throws NumberFormatException if one is
                // not an integer.
                int highestThreshold = Integer.valueOf(var.getLowStockThreshold());
                int lowestThreshold = Integer.valueOf(var.getLowStockThreshold());

                for (int x = 0; x < item.getItemVariations().size(); x++) {
                    var = item.getItemVariations().get(x);

                    highestThreshold = Math.max(Integer.valueOf(var.getLowStockThreshold()), highestThreshold);
                    lowestThreshold = Math.min(Integer.valueOf(var.getLowStockThreshold()), lowestThreshold);
                }

                if (highestThreshold == lowestThreshold) {
                    holder.lowStockThresholdLbl.setText("预警值" + highestThreshold);
                } else {
                    holder.lowStockThresholdLbl.setText("预警值" + lowestThreshold + "-" + highestThreshold);
                }
            } else {
                // Without variations the item's own threshold string is shown as stored.
                holder.lowStockThresholdLbl.setText("预警值" + item.getLowStockThreshold());
            }

            holder.lowStockStockLbl.setText("库存" + getStockValue(item));
        } else if (layoutValue == LAYOUT_INTERNAL_VIEW) {
            // Both internal layouts share internalViewLayout. This one hides the expiry-date line,
            // while the expiry-date layout hides the SKU line instead.
            holder.internalExpiryDateLbl.setVisibility(View.GONE);
            holder.internalViewLayout.setVisibility(View.VISIBLE);
            holder.internalPriceLbl.setText(getPriceValue(item));
            holder.internalVariationLbl.setText("规格选项 " + getVariationValue(item));
            holder.internalSKULbl.setText("编号SKU " + getSKUValue(item));
        } else if (layoutValue == LAYOUT_INTERNAL_POS_VIEW) {
            holder.internalExpiryDateLbl.setVisibility(View.GONE);
            holder.internalViewLayout.setVisibility(View.VISIBLE);
            // The POS view shows the POS name when one is set and otherwise keeps the normal name
            // set above. It also uses the POS price instead of the regular price.
            if (!TextUtils.isEmpty(item.getPosItemName())) {
                holder.itemNameLbl.setText(item.getPosItemName());
            }
            holder.internalPriceLbl.setText(getPosPriceValue(item));
            holder.internalVariationLbl.setText("规格选项 " + getVariationValue(item));
            holder.internalSKULbl.setText("编号SKU " + getSKUValue(item));
        } else if (layoutValue == LAYOUT_INTERNAL_EXPIRY_DATE) {
            holder.internalSKULbl.setVisibility(View.GONE);
            holder.internalViewLayout.setVisibility(View.VISIBLE);
            holder.internalPriceLbl.setText(getPriceValue(item));
            holder.internalVariationLbl.setText("规格选项 " + getVariationValue(item));
            holder.internalExpiryDateLbl.setText("保质期 " + getExpiringDateValue(item));
        }

        return rowView;
    }

    /**
     * Returns one formatted price, or a lowest - highest range across variations. Variations
     * priced 12.5, 8 and 12.5 give lowest 8 and highest 12.5, so the result is the formatted 8,
     * then " - ", then the formatted 12.5. Without variations the item's own price is used.
     */
    private String getPriceValue(ItemItem item) {
        if (item.getItemVariations().size() > 0) {
            ItemVariationItem var = item.getItemVariations().get(0);
            double highestPrice = var.getPrice();
            double lowestPrice = var.getPrice();

            // Starts at index 1 because the first variation already seeded both bounds.
            for (int x = 1; x < item.getItemVariations().size(); x++) {
                var = item.getItemVariations().get(x);

                highestPrice = Math.max(var.getPrice(), highestPrice);
                lowestPrice = Math.min(var.getPrice(), lowestPrice);
            }

            if (highestPrice == lowestPrice) {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, lowestPrice);
            } else {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, lowestPrice)
                        + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, highestPrice);
            }
        } else {
            return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, item.getPrice());
        }
    }

    /**
     * Same range logic as getPriceValue, but each price is the POS price when it is non-null and
     * the regular price otherwise. For example, a variation with a null POS price and price 10
     * next to one with POS price 8 gives the range 8 - 10.
     */
    private String getPosPriceValue(ItemItem item) {
        if (item.getItemVariations().size() > 0) {
            ItemVariationItem var = item.getItemVariations().get(0);
            double highestPrice, lowestPrice;
            if (var.getPosPrice() == null) {
                highestPrice = var.getPrice();
            } else {
                highestPrice = var.getPosPrice();
            }
            lowestPrice = highestPrice;

            for (int x = 1; x < item.getItemVariations().size(); x++) {
                var = item.getItemVariations().get(x);

                double varPrice;
                if (var.getPosPrice() == null) {
                    varPrice = var.getPrice();
                } else {
                    varPrice = var.getPosPrice();
                }
                highestPrice = Math.max(varPrice, highestPrice);
                lowestPrice = Math.min(varPrice, lowestPrice);
            }

            if (highestPrice == lowestPrice) {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, lowestPrice);
            } else {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, lowestPrice)
                        + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, highestPrice);
            }
        } else {
            if (item.getPosPrice() == null) {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, item.getPrice());
            } else {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(this.currency, item.getPosPrice());

            }
        }
    }

    /**
     * Stock range across variations, formatted with getLocalizedStringFromDouble. Stocks 0, 4 and
     * 4 give lowest 0 and highest 4, joined by a bare hyphen rather than the spaced one used for
     * prices.
     */
    private String getStockValue(ItemItem item) {
        if (item.getItemVariations().size() > 0) {
            ItemVariationItem var = item.getItemVariations().get(0);
            double highestStock = var.getStock();
            double lowestStock = var.getStock();

            for (int x = 0; x < item.getItemVariations().size(); x++) {
                var = item.getItemVariations().get(x);

                highestStock = Math.max(var.getStock(), highestStock);
                lowestStock = Math.min(var.getStock(), lowestStock);
            }

            if (highestStock == lowestStock) {
                return AppGlobal.getLocalizedStringFromDouble(highestStock, 3);
            } else {
                return AppGlobal.getLocalizedStringFromDouble(lowestStock, 3) + "-" +AppGlobal.getLocalizedStringFromDouble(highestStock, 3);
            }
        } else {
            return AppGlobal.getLocalizedStringFromDouble(item.getStock(), 3);
        }
    }

    /**
     * Joins every variation's value in list order with a comma and a space; an item without
     * variations yields the text for none.
     */
    private String getVariationValue(ItemItem item) {
        if (item.getItemVariations().size() > 0) {
            ArrayList<String> variationValues = new ArrayList<>();
            for (int x = 0; x < item.getItemVariations().size(); x++) {
                variationValues.add(item.getItemVariations().get(x).getVariationValue());
            }
            return TextUtils.join(", ", variationValues);
        } else {
            return "无";
        }
    }

    /**
     * Collects the item's own SKU first, then each variation's SKU in list order, skipping null or
     * empty ones. If nothing is collected, the not-set text is returned.
     */
    private String getSKUValue(ItemItem item) {
        ArrayList<String> skus = new ArrayList<>();
        if (!TextUtils.isEmpty(item.getSku())) {
            skus.add(item.getSku());
        }
        if (item.getItemVariations().size() > 0) {
            for (int x = 0; x < item.getItemVariations().size(); x++){
                if (!TextUtils.isEmpty(item.getItemVariations().get(x).getSku())) {
                    skus.add(item.getItemVariations().get(x).getSku());
                }
            }
        }
        if (skus.size() > 0) {
            return TextUtils.join(", ", skus);
        } else {
            return "未设置";
        }
    }

    // 获取保质期值，按日期从晚到早排列
    private String getExpiringDateValue(ItemItem item) {
        // Null or empty expiry dates are skipped before sorting.
        ArrayList<String> expiryDates = new ArrayList<>();
        for (int x = 0; x < item.getExpiringItems().size(); x++) {
            if (!TextUtils.isEmpty(item.getExpiringItems().get(x).getExpiryDate())) {
                expiryDates.add(item.getExpiringItems().get(x).getExpiryDate());
            }
        }
        if (expiryDates.size() > 0) {
            // Comparing date2 with date1 puts the latest date first. If either string does not
            // parse as yyyy-MM-dd, the comparison returns 0 and the pair counts as equal.
            expiryDates.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    Date date1 = null, date2 = null;
                    try {
                        date1 = new SimpleDateFormat("yyyy-MM-dd").parse(o1);
                        date2 = new SimpleDateFormat("yyyy-MM-dd").parse(o2);
                        return date2.compareTo(date1);
                    } catch (Exception e) {
                        return 0;
                    }

                }
            });
            return TextUtils.join(", ", expiryDates);
        } else {
            return "未设置";
        }
    }

    /**
     * Cached child views of one row, created once per inflated cell and read back from the row's
     * tag.
     */
    public class ItemListItemHolder {
        public TextView itemNameLbl;
        public TextView lowStockThresholdLbl;
        public TextView lowStockStockLbl;
        public TextView stockLbl;
        public TextView priceLbl;
        public TextView popularLbl;
        public TextView featuredLbl;
        public TextView onSaleLbl;
        public TextView suspendedLbl;
        public ImageView itemThumbnailImageView;
        public LinearLayout lowStockThresholdLayout;
        public LinearLayout defaultLayout;
        public TextView internalPriceLbl;
        public TextView internalVariationLbl;
        public TextView internalSKULbl;
        public TextView internalExpiryDateLbl;
        public LinearLayout internalViewLayout;
    }

    // 设置币种
    public void setCurrency(String currency) {
        // Only updates the field. Rows already shown keep the old currency until the adapter is
        // notified or the rows are redrawn.
        this.currency = currency;
    }


}
