/*
 * Shows each ItemVariationItem as a list row that pairs its variation value with one chosen data
 * field. The showValue passed to the constructor selects that field: price, stock, SKU, postage
 * template name, low-stock threshold, on-sale state, weight or purchase price. VALUE_NONE hides
 * the data label instead. Postage template names resolve only after setPostageTemplates has
 * supplied the template list.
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
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemVariationListAdapter extends BaseAdapter {

    private ArrayList<ItemVariationItem> mList;
    private Context context;
    /**
     * Compared against the VALUE_ constants. A value matching none of the switch cases leaves the
     * data label with the layout's own text.
     */
    private int showValue;
    private ArrayList<ItemPostageTemplateItem> postageTemplates = null;

    public static final int VALUE_NONE = 0;
    public static final int VALUE_POSTAGE_TEMPLATE = 56;
    public static final int VALUE_PRICE = 698;
    public static final int VALUE_LOW_STOCK_THRESHOLD = 260;
    public static final int VALUE_STOCK = 469;
    public static final int VALUE_SKU = 718;
    public static final int VALUE_ON_SALE = 535;
    public static final int VALUE_WEIGHT = 962;
    public static final int VALUE_PURCHASE_PRICE = 265; //进货价格

    public ItemVariationListAdapter(Context context, ArrayList<ItemVariationItem> list, int showValue) {
        this.context = context;
        mList = list;
        this.showValue = showValue;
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

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // There is no view recycling: each call inflates a new cell and ignores the passed view.
        // The context must be an Activity for this cast.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View rowView = inflater.inflate(R.layout.listview_item_variation_cell, viewGroup, false);

        TextView valueLbl = (TextView) rowView.findViewById(R.id.itemVariationCellValueText);
        TextView dataLbl = (TextView) rowView.findViewById(R.id.itemVariationCellDataText);

        if (showValue == VALUE_NONE) {
            dataLbl.setVisibility(View.GONE);
        }

        ItemVariationItem var = (ItemVariationItem) getItem(i);
        valueLbl.setText(var.getVariationValue());
        switch (showValue) {
            case VALUE_PRICE:
                dataLbl.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(var.getPrice()));
                break;

            case VALUE_STOCK:
                dataLbl.setText(AppGlobal.getLocalizedStringFromDouble(var.getStock(), 3));
                break;

            case VALUE_SKU:
                dataLbl.setText(var.getSku());
                break;

            case VALUE_POSTAGE_TEMPLATE:
                dataLbl.setText(getPostageTemplateName(var));
                break;

            case VALUE_LOW_STOCK_THRESHOLD:
                // The threshold is held as a string, so it is shown as stored.
                dataLbl.setText(var.getLowStockThreshold());
                break;

            case VALUE_ON_SALE:
                dataLbl.setText(getOnSaleValue(var));
                break;

            case VALUE_WEIGHT:
                dataLbl.setText(AppGlobal.getLocalizedStringFromDouble(var.getWeight(), 3));
                break;

            case VALUE_PURCHASE_PRICE:  //进货价格
                dataLbl.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(var.getPurchasePrice()));
                break;
        }

        return rowView;
    }

    /**
     * Returns the on text when the variation's on-sale expiry date is after today, and the not-on
     * text otherwise.
     */
    private String getOnSaleValue(ItemVariationItem var) {
        if (AppGlobal.isDateAfterToday(var.getOnSaleExpiryDate())) {
            return "开启";
        } else {
            return "未开启";
        }
    }

    /**
     * Returns an empty string while no template list is set. Otherwise it returns the name of the
     * template whose id equals the variation's postage template id, or the not-set text when none
     * matches.
     */
    private String getPostageTemplateName(ItemVariationItem variation) {
        if (postageTemplates != null) {
            for (ItemPostageTemplateItem template : postageTemplates) {
                if (variation.getPostageTemplateId().equals(template.getItemPostageTemplateId())) {
                    return template.getTemplateName();
                }
            }

            return "未设置";
        }

        return "";
    }

    /**
     * Held by reference. It does not refresh rows itself, so set it before the list is drawn or
     * notify the adapter afterwards.
     */
    public void setPostageTemplates(ArrayList<ItemPostageTemplateItem> postageTemplates) {
        this.postageTemplates = postageTemplates;
    }
}
