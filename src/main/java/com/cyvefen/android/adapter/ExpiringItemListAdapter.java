/*
 * Backs a list view with expiring items from the caller's list; the adapter keeps a reference to
 * that list rather than a copy, so changes to the list appear on the next redraw. Each row shows
 * the item's name, its expiry date (in red when AppGlobal.isDateAfterToday returns false) and its
 * notes, which are hidden when empty.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ExpiringItemItem;

import java.util.ArrayList;

public class ExpiringItemListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ExpiringItemItem> mList;

    public ExpiringItemListAdapter(Context context, ArrayList<ExpiringItemItem> list) {
        this.context = context;
        this.mList = list;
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
        View view;
        TextView nameText;
        TextView expiryDateText;
        TextView notesText;

        // The context must be an Activity, because its layout inflater is taken by a cast. A fresh
        // cell is inflated on each call, so the colour and visibility set below start from the
        // layout defaults.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        view = inflater.inflate(R.layout.listview_expiring_item_cell, parent, false);

        nameText = (TextView) view.findViewById(R.id.expiringItemCellNameText);
        expiryDateText = (TextView) view.findViewById(R.id.expiringItemCellExpiryDateText);
        notesText = (TextView) view.findViewById(R.id.expiringItemCellNotesText);

        ExpiringItemItem expiringItemItem = (ExpiringItemItem) getItem(position);
        nameText.setText(expiringItemItem.getItemItem().getItemName());
        expiryDateText.setText(expiringItemItem.getExpiryDate());
        if (!AppGlobal.isDateAfterToday(expiringItemItem.getExpiryDate())) {
            expiryDateText.setTextColor(ContextCompat.getColor(context,R.color.colorAppRedText));
        }
        // TextUtils.isEmpty is true for null as well as for an empty string, so missing notes
        // collapse the notes area instead of leaving a blank line.
        if (TextUtils.isEmpty(expiringItemItem.getNotes())) {
            notesText.setVisibility(View.GONE);
        } else {
            notesText.setText(expiringItemItem.getNotes());
        }
        return view;
    }
}
