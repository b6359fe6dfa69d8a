/*
 * Fills an image grid for one item from its image list, reading each bitmap from local storage
 * through ImageManager and scaling it to 200 by 200. The image id chooses the cell type: "-1" is
 * an add-image button, "0" is an image not yet saved, and any other id is a stored image that
 * shows a spinner while its file is missing. A label marks the image whose name equals the item's
 * thumbnail. Cells are recycled through a holder kept in the view tag, so each branch sets both
 * the spinner's and the label's visibility.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;

public class ItemImageDragGridAdapter extends BaseAdapter {
    /**
     * Holds the cell's views, found once on first inflate, so recycled cells skip findViewById;
     * itemImageItem is rebound on every getView.
     */
    public class DragGridItemHolder {
        public ItemImageItem itemImageItem;
        public ImageView imageView;
        public TextView defaultImageText;
        public ProgressBar loadingProgressBar;
    }

    private Context context;
    private ItemItem itemItem;

    public ItemImageDragGridAdapter(ItemItem itemItem, Context context) {
        this.context = context;
        this.itemItem = itemItem;
    }

    @Override
    public int getCount() {
        // Reads the item's list on every call, so a change in size shows once the grid redraws.
        return itemItem.getItemImages().size();
    }

    @Override
    public Object getItem(int position) {
        return itemItem.getItemImages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DragGridItemHolder holder;
        View view = convertView;
        if (convertView == null) {
            // The context must be an Activity for the cast to its layout inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(R.layout.gridview_item_image_cell, parent, false);

            holder = new DragGridItemHolder();
            holder.imageView = (ImageView)view.findViewById(R.id.itemImageCellImageView);
            holder.defaultImageText = (TextView)view.findViewById(R.id.itemImageCellDefaultLabel);
            holder.loadingProgressBar = (ProgressBar)view.findViewById(R.id.itemImageCellLoadingIndicator);
            view.setTag(holder);
        }
        else {
            holder = (DragGridItemHolder) view.getTag();
        }

        holder.itemImageItem = itemItem.getItemImages().get(position);

        // Ids are compared as strings. The add-button entry is part of the image list and counts
        // toward getCount.
        if (holder.itemImageItem.getItemImageId().equals("-1")) {
            // Add image button cell
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.add_image_btn, null);
            holder.imageView.setImageDrawable(drawable);
            holder.defaultImageText.setVisibility(View.INVISIBLE);
            holder.loadingProgressBar.setVisibility(View.GONE);
        }
        else if (holder.itemImageItem.getItemImageId().equals("0")) {
            // New image cell, not saved yet
            holder.loadingProgressBar.setVisibility(View.GONE);
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(holder.itemImageItem.getImageName());
            // Unlike the stored-image branch, this one keeps the spinner hidden whether or not the
            // local file decodes.
            bitmap = AppGlobal.imageScaleResize(bitmap, 200, 200);
            holder.imageView.setImageBitmap(bitmap);

            if (!TextUtils.isEmpty(itemItem.getThumbnail()) &&
                    itemItem.getThumbnail().equals(holder.itemImageItem.getImageName())) {
                holder.defaultImageText.setVisibility(View.VISIBLE);
            } else {
                holder.defaultImageText.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // Normal item image cell
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(holder.itemImageItem.getImageName());
            // When the local file is missing, the spinner shows and the recycled cell's bitmap is
            // cleared, so an earlier image does not stay visible.
            if (bitmap == null) {
                holder.loadingProgressBar.setVisibility(View.VISIBLE);
                holder.imageView.setImageBitmap(null);
            } else {
                holder.loadingProgressBar.setVisibility(View.GONE);
                bitmap = AppGlobal.imageScaleResize(bitmap, 200, 200);
                holder.imageView.setImageBitmap(bitmap);
            }

            // The comparison order is reversed from the branch above, but both require a non-empty
            // thumbnail equal to the image name.
            if (!TextUtils.isEmpty(itemItem.getThumbnail()) &&
                    holder.itemImageItem.getImageName().equals(itemItem.getThumbnail())) {
                holder.defaultImageText.setVisibility(View.VISIBLE);
            }
            else {
                holder.defaultImageText.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    // Replaces the item whose images are shown
    public void updateItemItem(ItemItem itemItem) {
        // Only swaps the reference; it does not refresh the grid itself.
        this.itemItem = itemItem;
    }
}
