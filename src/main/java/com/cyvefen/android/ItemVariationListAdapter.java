/*
 * Binds ItemVariationItem records to list cells that each show the variation's value and one data
 * field. The VALUE_ code given at construction picks that field in getView's switch, and
 * VALUE_NONE hides the data text. Postage template names are looked up in a list supplied through
 * setPostageTemplates and stay blank until that list is set.
 */
package com.cyvefen.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

public class ItemVariationListAdapter extends BaseAdapter {

    private ArrayList<ItemVariationItem> mList;
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;

    /**
     * Matched against the VALUE_ codes in getView. A code not listed there leaves the data text at
     * its layout default.
     */
    private int showValue;

    public static final int VALUE_NONE = 0;
    public static final int VALUE_PRICE = 698;
    public static final int VALUE_WEIGHT = 962;
    public static final int VALUE_STOCK = 469;
    public static final int VALUE_LOW_STOCK_THRESHOLD = 260;
    public static final int VALUE_POSTAGE_TEMPLATE = 56;
    public static final int VALUE_PURCHASE_PRICE = 265;
    public static final int VALUE_ON_SALE = 535;
    public static final int VALUE_SKU = 718;

    /**
     * Stays null until setPostageTemplates is called, and getPostageTemplateName returns an empty
     * string while it is null.
     */
    private ArrayList<ItemPostageTemplateItem> postageTemplates = null;

    public ItemVariationListAdapter(Context context, ArrayList<ItemVariationItem> list, int value) {
        super();
        this.context = context;
        mList = list;
        showValue = value;
    }

    public void setPostageTemplates(ArrayList<ItemPostageTemplateItem> list) {
        postageTemplates = list;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new cell, so no visibility or text carries over from an earlier
        // binding.
        View cellView = ((Activity) context).getLayoutInflater()
                .inflate(R.layout.listview_item_variation_cell, parent, false);

        TextView titleText = cellView.findViewById(R.id.itemVariationCellValueText);
        TextView dataText = cellView.findViewById(R.id.itemVariationCellDataText);

        if (showValue == VALUE_NONE) {
            dataText.setVisibility(View.GONE);
        }

        ItemVariationItem item = (ItemVariationItem)this.getItem(position);
        titleText.setText(item.getVariationValue());

        switch (showValue) {
            case VALUE_PRICE:
                // The price is prefixed with the symbol of the shop's sale currency, looked up
                // through AppGlobal.
                dataText.setText(AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency()).getCurrencySymbol()+item.getPrice());
                break;
            case VALUE_WEIGHT:
                dataText.setText(item.getWeight());
                break;
            case VALUE_STOCK:
                dataText.setText(item.getStock());
                break;
            case VALUE_LOW_STOCK_THRESHOLD:
                dataText.setText(item.getLowStockThreshold());
                break;
            case VALUE_POSTAGE_TEMPLATE:
                dataText.setText(getPostageTemplateName(item));
                break;
            case VALUE_PURCHASE_PRICE:
                dataText.setText(item.getPurchasePrice());
                break;
            case VALUE_ON_SALE:
                dataText.setText(getOnSaleValue(item));
                break;
            case VALUE_SKU:
                dataText.setText(item.getSku());
                break;

        }

        return cellView;
    }

    private String getOnSaleValue(ItemVariationItem item) {
        // Chooses the enabled label when the variation's on-sale expiry date is after today, and
        // the not-enabled label otherwise.
        return AppGlobal.isDateAfterToday(item.getOnSaleExpiryDate()) ? "开启" : "未开启";
    }

    // 获取运费模板名称
    private String getPostageTemplateName(ItemVariationItem item) {

        // The variation's template id is compared with equals, so it must not be null. The first
        // matching template's name is returned. A loaded list with no match yields a placeholder,
        // and a null list yields an empty string.
        if (postageTemplates != null) {
            for (ItemPostageTemplateItem templateItem : postageTemplates) {
                if (item.getPostageTemplateId().equals(templateItem.getItemPostageTemplateId()))
                    return templateItem.getTemplateName();
            }
            return "未设置";
        }

        return "";
    }

}
