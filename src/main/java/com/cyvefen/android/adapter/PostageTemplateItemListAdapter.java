/*
 * Lists the postage rules of a shipping template, one cell per rule, with the region name and a
 * text that describes the postage. The caller hands over the delivery regions in the constructor
 * and then sets one rule list through an init method. The first non-null list, in the order item
 * count, weight, flat rate, free shipping, decides the count, the items and the cell text. Region
 * names are looked up by delivery region id in the region list.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.DeliveryRegionItem;
import com.cyvefen.android.data.FlatRatePostageItem;
import com.cyvefen.android.data.FreeShippingItem;
import com.cyvefen.android.data.ItemPostageTemplateItemItem;
import com.cyvefen.android.data.WeightPostageItem;

import java.util.ArrayList;

public class PostageTemplateItemListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DeliveryRegionItem> regionList;

    /**
     * Only one of the four lists is expected to be set. If several are, the first non-null one in
     * this order wins in every method and the others are ignored.
     */
    private ArrayList<ItemPostageTemplateItemItem> itemList = null;
    private ArrayList<WeightPostageItem> weightList = null;
    private ArrayList<FlatRatePostageItem> flatList = null;
    private ArrayList<FreeShippingItem> freeShippingList = null;

    public PostageTemplateItemListAdapter(Context context, ArrayList<DeliveryRegionItem> regionList) {
        this.context = context;
        this.regionList = regionList;
    }

    /**
     * The init methods only store the list; they do not refresh the view.
     */
    public void initWithItemTemplateData(ArrayList<ItemPostageTemplateItemItem> itemList) {
        this.itemList = itemList;
    }

    public void initWithWeightData(ArrayList<WeightPostageItem> weightList) {
        this.weightList = weightList;
    }

    public void initWithFlatData(ArrayList<FlatRatePostageItem> flatList) {
        this.flatList = flatList;
    }

    public void initWithFreeShippingData(ArrayList<FreeShippingItem> freeShippingList) {
        this.freeShippingList = freeShippingList;
    }

    @Override
    public int getCount() {
        // With no list set the count is 0, so the list shows no rows.
        int result = 0;
        if (this.itemList != null) {
            result = this.itemList.size();
        }
        else if (this.weightList != null) {
            result = this.weightList.size();
        }
        else if (this.flatList != null) {
            result = this.flatList.size();
        }
        else if (this.freeShippingList != null) {
            result = this.freeShippingList.size();
        }
        return result;
    }

    @Override
    public Object getItem(int i) {
        // Returns null when no list is set. getView only calls it inside a branch whose list is
        // non-null.
        Object result = null;
        if (this.itemList != null) {
            result = this.itemList.get(i);
        }
        else if (this.weightList != null) {
            result = this.weightList.get(i);
        }
        else if (this.flatList != null) {
            result = this.flatList.get(i);
        }
        else if (this.freeShippingList != null) {
            result = this.freeShippingList.get(i);
        }
        return result;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated on every call, so nothing from an earlier position carries over.
        // The context must be an Activity for the cast.
        LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
        View rowView = inflater.inflate(R.layout.listview_postage_template_item_cell, viewGroup, false);

        TextView regionLabel = (TextView)rowView.findViewById(R.id.postageTemplateItemCellRegionText);
        TextView postageLabel = (TextView)rowView.findViewById(R.id.postageTemplateItemCellPostageText);

        if (this.itemList != null) {
            ItemPostageTemplateItemItem item = (ItemPostageTemplateItemItem)this.getItem(i);

            // The loop does not stop at a match, so if region ids repeat the last match wins.
            // Without a match the region keeps the unknown label. regionList must be non-null
            // here.
            String region = "未知";
            for (DeliveryRegionItem regionItem : this.regionList) {
                if (regionItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
                    region = regionItem.getRegionName();
                }
            }

            regionLabel.setText(region);
            // Postage for a number of items: base count with its postage, then each further block
            // of items adds a postage. Counts print as given and postages are formatted to 2
            // decimals, e.g. base 2 at 10 and 1 more at 5 reads 2 items for 10.00 and 5.00 more
            // per item.
            postageLabel.setText(item.getBase() + "件内运费" + AppGlobal.getLocalizedStringFromDouble(item.getBasePostage(), 2) + "，每增加" + item.getAdditional() + "件，运费增加" + AppGlobal.getLocalizedStringFromDouble(item.getAdditionalPostage(), 2) + "。");
        }
        else if (this.weightList != null) {
            WeightPostageItem item = (WeightPostageItem)this.getItem(i);

            String region = "未知";
            for (DeliveryRegionItem regionItem : this.regionList) {
                if (regionItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
                    region = regionItem.getRegionName();
                }
            }

            regionLabel.setText(region);
            // The same pattern by weight: the base and additional weights are formatted to 3
            // decimals in Kg, the postages to 2 decimals.
            postageLabel.setText(AppGlobal.getLocalizedStringFromDouble(item.getBase(), 3) + "Kg内运费" + AppGlobal.getLocalizedStringFromDouble(item.getBasePostage(), 2) + "，每增加" + AppGlobal.getLocalizedStringFromDouble(item.getAdditional(), 3) + "Kg，运费增加" + AppGlobal.getLocalizedStringFromDouble(item.getAdditionalPostage(), 2) + "。");
        }
        else if (this.flatList != null) {
            FlatRatePostageItem item = (FlatRatePostageItem)this.getItem(i);

            String region = "未知";
            for (DeliveryRegionItem regionItem : this.regionList) {
                if (regionItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
                    region = regionItem.getRegionName();
                }
            }

            regionLabel.setText(region);
            // A flat-rate rule shows just its fixed postage to 2 decimals.
            postageLabel.setText("固定运费" + AppGlobal.getLocalizedStringFromDouble(item.getPostage(), 2));
        }
        else if (this.freeShippingList != null) {
            FreeShippingItem item = (FreeShippingItem)this.getItem(i);

            String region = "未知";
            for (DeliveryRegionItem regionItem : this.regionList) {
                if (regionItem.getDeliveryRegionId().equals(item.getDeliveryRegionId())) {
                    region = regionItem.getRegionName();
                }
            }

            regionLabel.setText(region);

            // Which minimum the free-shipping rule shows depends on the current shop's
            // free-shipping mode, read on each bind. A mode other than AMOUNT, ITEMS or WEIGHT
            // leaves the postage label with the layout's text.
            if (AppGlobal.getInstance().getShop().getFreeShipping().equals("AMOUNT")) {
                // Minimum amount
                postageLabel.setText("最低金额" + AppGlobal.getLocalizedStringFromDouble(item.getMinimumAmount().doubleValue(), 2));
            }
            else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("ITEMS")) {
                // Minimum items count
                postageLabel.setText("最少商品数量" + AppGlobal.getLocalizedStringFromDouble(item.getMinimumItems().doubleValue(), 0));
            }
            else if (AppGlobal.getInstance().getShop().getFreeShipping().equals("WEIGHT")) {
                // Minimum weight
                postageLabel.setText("最低重量" + AppGlobal.getLocalizedStringFromDouble(item.getMinimumWeight().doubleValue(), 3));
            }
        }

        return rowView;
    }

}
