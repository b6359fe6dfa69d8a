/*
 * Shows a report as rows of a label and a number, each row inflated fresh from the report cell
 * layout, with the number formatted by AppGlobal to 3 decimals. The context must be an Activity,
 * because getView casts it to get its inflater.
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

import java.util.ArrayList;

public class ReportLabelValueItemListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept as passed in, not copied; getCount and getItem read it directly.
     */
    private ArrayList<LabelValueItem> mList;

    /**
     * Label & Value Item Object
     */

    public static class LabelValueItem {
        /**
         * Public fields filled by the caller; the label is shown as is.
         */
        public String label;
        public double value;
    }

    public ReportLabelValueItemListAdapter(Context context, ArrayList<LabelValueItem> mList) {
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

        // A new row is inflated for each position, so no state is shared between rows.
        LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
        View rowView = inflater.inflate(R.layout.listview_report_label_value_cell, viewGroup, false);

        TextView labelLabel = (TextView)rowView.findViewById(R.id.reportLabelValueCellLabelText);
        TextView valueLabel = (TextView)rowView.findViewById(R.id.reportLabelValueCellValueText);

        LabelValueItem item = (LabelValueItem)this.getItem(i);
        labelLabel.setText(item.label);
        valueLabel.setText(AppGlobal.getLocalizedStringFromDouble(item.value, 3));

        return rowView;
    }

}
