/*
 * Lists a shop's slider entries, each row showing the entry's link and image and a move-up button.
 * getView reuses rows through a ShopSliderItemHolder kept as the row's tag, and tags each
 * clickable view with the row's current item, so the click handlers report the right entry after a
 * row is recycled. Taps on the link or the image go to the listener right away. A move-up tap
 * first asks for confirmation, keeping the tapped entry in selectedItem until the dialog is
 * confirmed. Images come from ImageManager's cache, or are downloaded, after which the whole list
 * is refreshed.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvefen.android.R;
import com.cyvefen.android.data.ShopSliderItem;

import java.util.ArrayList;

public class ShopSliderItemListAdapter extends BaseAdapter {

    /**
     * Callbacks to the owner: a tap on a row's link or image, and a confirmed move-up. The adapter
     * does not reorder mList itself.
     */
    public interface ShopSliderItemListAdapterListener {
        void sliderItemClick(ShopSliderItem sliderItem);
        void sliderItemMoveUp(ShopSliderItem sliderItem);
    }

    /**
     * The row's views, found once when the row is inflated and kept as its tag.
     */
    public class ShopSliderItemHolder {
        public TextView sliderLinkText;
        public ImageView sliderImageView;
        public Button moveUpButton;
    }

    private Context context;
    private ArrayList<ShopSliderItem> mList;
    private ShopSliderItemListAdapterListener listener;

    /**
     * Set by a move-up tap and read when the dialog is confirmed. It is one field for all rows, so
     * a confirmation acts on the entry of the latest move-up tap.
     */
    private ShopSliderItem selectedItem;

    public ShopSliderItemListAdapter(Context context, ArrayList<ShopSliderItem> mList, ShopSliderItemListAdapterListener listener) {
        this.context = context;
        this.mList = mList;
        this.listener = listener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A null convertView means inflating a row and finding its views; otherwise the holder
        // comes back from the tag. The context must be an Activity for the inflater cast.
        ShopSliderItemHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_shop_slider_cell, parent,false);
            holder = new ShopSliderItemHolder();
            holder.sliderLinkText = (TextView)convertView.findViewById(R.id.shopSliderCellLinkTextView);
            holder.sliderImageView = (ImageView)convertView.findViewById(R.id.shopSliderCellImageView);
            holder.moveUpButton = (Button)convertView.findViewById(R.id.shopSliderCellMoveUpButton);

            convertView.setTag(holder);
        }
        else {
            holder = (ShopSliderItemHolder)convertView.getTag();
        }

        final ShopSliderItem theSliderItem = (ShopSliderItem)this.getItem(position);

        // Slider Link Text View
        holder.sliderLinkText.setTag(theSliderItem);
        // The tags are reset on every bind, and the click handlers read the entry from the clicked
        // view's tag, so a recycled row reports its current entry.
        holder.sliderImageView.setTag(theSliderItem);
        holder.moveUpButton.setTag(theSliderItem);

        holder.sliderLinkText.setText("链接：" + theSliderItem.getSliderLink());
        // The handlers are replaced on every bind, so the previous ones do not stay on recycled
        // views.
        holder.sliderLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShopSliderItem sliderItem = (ShopSliderItem)view.getTag();
                listener.sliderItemClick(sliderItem);
            }
        });

        holder.sliderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShopSliderItem sliderItem = (ShopSliderItem)view.getTag();
                listener.sliderItemClick(sliderItem);
            }
        });

        // Images
        if (theSliderItem.getImageName() != null && !theSliderItem.getImageName().equals("")) {
            // Uses the full-size cached bitmap; null means the image is not cached yet.
            Bitmap bitmap = ImageManager.getInstance().localShopImageBitmap(theSliderItem.getImageName());
            if (bitmap == null) {
                // Download images
                holder.sliderImageView.setImageBitmap(null);
                // The image is cleared first, so a recycled row does not show the previous entry's
                // picture while this one downloads. On "SUCCESS" the whole list is refreshed and
                // this getView runs again.
                ImageManager.getInstance().downloadShopImage(theSliderItem.getImageName(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String status) {
                        if (status.equals("SUCCESS")) {
                            ShopSliderItemListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
            else {
                holder.sliderImageView.setImageBitmap(bitmap);
            }
        }
        else {
            // An entry with no image name also clears the image, for the same reason.
            holder.sliderImageView.setImageBitmap(null);
        }

        // The move up button
        if (position == 0) {
            // The first entry cannot move further up, so its button is hidden; the other rows show
            // it again, since their views may be recycled from row 0.
            holder.moveUpButton.setVisibility(View.GONE);
        }
        else {
            holder.moveUpButton.setVisibility(View.VISIBLE);
        }
        holder.moveUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = (ShopSliderItem)view.getTag();
                // The dialog asks for confirmation; the positive button passes selectedItem to the
                // listener, and the negative button only closes it.
                new AlertDialog.Builder(context)
                .setTitle("上移")
                .setMessage("您确定要上移内容吗?")
                .setPositiveButton("上移",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.sliderItemMoveUp(selectedItem);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
            }
        });

        return convertView;
    }

}
