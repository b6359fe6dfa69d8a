/*
 * Holds the caller's list without copying it, so the list view shows changes only after
 * notifyDataSetChanged. getCount, getItem and getView all index into that same list, and getItemId
 * is simply the position. The list must be set and non-null before the adapter is attached.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvefen.android.R;
import com.cyvefen.android.data.OrderCustomFieldTemplateOptionItem;

import java.util.ArrayList;

/**
 * One row per option of an order custom field template, showing the option's value. A new row is
 * inflated on every getView, and context must be an Activity.
 */
public class OrderCustomFieldTemplateOptionListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<OrderCustomFieldTemplateOptionItem> mList;

    public OrderCustomFieldTemplateOptionListAdapter(Context context, ArrayList<OrderCustomFieldTemplateOptionItem> mList) {
        this.context = context;
        this.mList = mList;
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
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Passing the parent with attach false gives the row the parent's layout params without
        // adding it there; any recycled view passed in is ignored.
        View rowView = inflater.inflate(R.layout.listview_order_custom_field_template_option_cell, viewGroup, false);

        TextView valueText = (TextView) rowView.findViewById(R.id.orderCustomFieldTemplateOptionCellValueText);

        OrderCustomFieldTemplateOptionItem item = (OrderCustomFieldTemplateOptionItem) getItem(i);
        valueText.setText(item.getOptionValue());

        return rowView;
    }
}
