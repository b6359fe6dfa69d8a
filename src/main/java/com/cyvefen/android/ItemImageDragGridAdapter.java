/*
 * Feeds a grid with one cell per image of an item, reading bitmaps from the shared ImageManager
 * item cache and reusing recycled cells through a holder kept as the view's tag. The image id
 * picks what a cell shows: "-1" shows an add button, "0" shows a locally saved image, and any
 * other id shows the cached file or a loading spinner until that file exists. A cell whose image
 * name equals the item's thumbnail shows the default label. updateItemItem only swaps the backing
 * item, so the grid shows the change once the caller triggers a refresh.
 */
package com.cyvefen.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;

/**
 * Adapter for item image drag grid view
 */
public class ItemImageDragGridAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;
    private ItemItem itemItem;

    public ItemImageDragGridAdapter(ItemItem itemItem, Context context) {
        this.context = context;
        this.itemItem = itemItem;
    }

    public void updateItemItem(ItemItem itemItem) {
        this.itemItem = itemItem;
    }

    @Override
    public int getCount() {
        // Count and positions come straight from the item's image list, so that list must not be
        // null.
        return this.itemItem.getItemImages().size();
    }

    @Override
    public Object getItem(int position) {
        return itemItem.getItemImages().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids move when images are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DragGridItemHolder dragGridItemHolder = null;

        // Inflates only when no recycled view is given; the holder saves repeated findViewById
        // lookups.
        if (convertView == null) {
            // Init the cell view
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.gridview_item_image_cell, parent, false);
            dragGridItemHolder = new DragGridItemHolder();
            dragGridItemHolder.imageView = (ImageView) convertView.findViewById(R.id.itemImageCellImageView);
            dragGridItemHolder.defaultImageText = (TextView) convertView.findViewById(R.id.itemImageCellDefaultLabel);
            dragGridItemHolder.loadingProgressBar = (ProgressBar) convertView.findViewById(R.id.itemImageCellLoadingIndicator);
            convertView.setTag(dragGridItemHolder);
        } else {
            // Reuse the cell view
            dragGridItemHolder = (DragGridItemHolder) convertView.getTag();
        }

        // A recycled cell may still point at another position's image, so the holder is rebound to
        // this position's image every time.
        dragGridItemHolder.itemImageItem = (ItemImageItem) itemItem.getItemImages().get(position);

        // Id "-1" marks the add-image slot; the label and spinner are hidden there.
        if (dragGridItemHolder.itemImageItem.getItemImageId().equals("-1")) {
            // Add image button
            dragGridItemHolder.imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.add_item_thumbnail_btn, null));
            dragGridItemHolder.defaultImageText.setVisibility(View.INVISIBLE);
            dragGridItemHolder.loadingProgressBar.setVisibility(View.GONE);
        } else if (dragGridItemHolder.itemImageItem.getItemImageId().equals("0")) {
            // Id "0" is read straight from the local cache with no spinner and scaled to 200 by
            // 200 for the cell.
            dragGridItemHolder.loadingProgressBar.setVisibility(View.GONE);
            // Load local bitmap
            Bitmap orgBitmap = ImageManager.getInstance().localItemImageBitmap(dragGridItemHolder.itemImageItem.getImageName());
            Bitmap resizedBitmap = AppGlobal.imageScaleResize(orgBitmap, 200, 200);
            dragGridItemHolder.imageView.setImageBitmap(resizedBitmap);

            if (!TextUtils.isEmpty(itemItem.getThumbnail()) && itemItem.getThumbnail().equals(dragGridItemHolder.itemImageItem.getImageName())) {
                dragGridItemHolder.defaultImageText.setVisibility(View.VISIBLE);
            } else {
                dragGridItemHolder.defaultImageText.setVisibility(View.INVISIBLE);
            }
        } else {
            // Load downloaded image file
            Bitmap orgBitmap = ImageManager.getInstance().localItemImageBitmap(dragGridItemHolder.itemImageItem.getImageName());

            // A missing cached file is treated as still loading: the spinner shows and any bitmap
            // left over from a recycled cell is cleared, and a later refresh picks up the file.
            if (orgBitmap == null) {
                dragGridItemHolder.loadingProgressBar.setVisibility(View.VISIBLE);
                dragGridItemHolder.imageView.setImageBitmap(null);
            } else {
                dragGridItemHolder.loadingProgressBar.setVisibility(View.GONE);
                Bitmap resizedBitmap = AppGlobal.imageScaleResize(orgBitmap, 200, 200);
                dragGridItemHolder.imageView.setImageBitmap(resizedBitmap);
            }

            // The thumbnail check runs in every image branch, so a recycled cell never keeps
            // another image's default label.
            if (!TextUtils.isEmpty(itemItem.getThumbnail()) && dragGridItemHolder.itemImageItem.getImageName().equals(itemItem.getThumbnail())) {
                dragGridItemHolder.defaultImageText.setVisibility(View.VISIBLE);
            } else {
                dragGridItemHolder.defaultImageText.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Item image drag grid cell holder
     */
    public class DragGridItemHolder {

        /**
         * Views found once per inflated cell, plus the image currently bound to that cell.
         */
        public ImageView imageView;
        public ProgressBar loadingProgressBar;
        public TextView defaultImageText;

        public ItemImageItem itemImageItem;
    }
}
