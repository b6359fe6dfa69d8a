/*
 * Shows an item's images in a selection grid, loading each one from local storage through
 * ImageManager at 200 by 200. The image whose name equals variationImage gets a highlight border
 * and the others get a white border. Images with id "0" never show a spinner; the others show a
 * spinner and no bitmap while their file is missing. Views are recycled through a holder kept in
 * the view tag.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;

public class ItemImageSelectGridAdapter extends BaseAdapter {
    private Context context;
    private ItemItem itemItem;
    /**
     * The name of the image to highlight. It must not be null, because getView calls equals on it.
     */
    private String variationImage;

    /**
     * Holds the views found once per inflated cell, reused when the grid recycles that cell.
     */
    public class SelectGridItemHolder {
        public ItemImageItem itemImageItem;
        public ImageView imageView;
        public ProgressBar loadingProgressBar;
    }

    public ItemImageSelectGridAdapter(ItemItem itemItem, String variationImage, Context context) {
        this.context = context;
        this.itemItem = itemItem;
        this.variationImage = variationImage;
    }

    @Override
    public int getCount() {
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
        SelectGridItemHolder holder;
        View view = convertView;
        if (convertView == null) {
            // The context must be an Activity for the cast to its layout inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(R.layout.gridview_item_image_select_cell, parent, false);

            holder = new SelectGridItemHolder();
            holder.imageView = (ImageView)view.findViewById(R.id.itemImageSelectCellImageView);
            holder.loadingProgressBar = (ProgressBar)view.findViewById(R.id.itemImageSelectCellLoadingIndicator);
            view.setTag(holder);
        }
        else {
            holder = (SelectGridItemHolder) view.getTag();
        }

        holder.itemImageItem = itemItem.getItemImages().get(position);

        if (holder.itemImageItem.getItemImageId().equals("0")) {
            // New image cell, not saved yet
            holder.loadingProgressBar.setVisibility(View.GONE);
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(holder.itemImageItem.getImageName());
            bitmap = AppGlobal.imageScaleResize(bitmap, 200, 200);
            holder.imageView.setImageBitmap(bitmap);
        }
        else {
            // Normal item image cell
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(holder.itemImageItem.getImageName());
            // When the local file is absent, the recycled cell's bitmap is cleared and the spinner
            // shown, so an image from an earlier position does not linger.
            if (bitmap == null) {
                holder.loadingProgressBar.setVisibility(View.VISIBLE);
                holder.imageView.setImageBitmap(null);
            } else {
                holder.loadingProgressBar.setVisibility(View.GONE);
                bitmap = AppGlobal.imageScaleResize(bitmap, 200, 200);
                holder.imageView.setImageBitmap(bitmap);
            }
        }

        // The border is set on every call because a recycled cell may still carry the highlight
        // from its previous image.
        if (variationImage.equals(holder.itemImageItem.getImageName())) {
            holder.imageView.setBackground(context.getDrawable(R.drawable.border_image_highlight));
        }
        else {
            holder.imageView.setBackground(context.getDrawable(R.drawable.border_image_white));
        }

        return view;
    }
}
