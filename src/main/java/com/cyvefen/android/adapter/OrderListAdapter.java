/*
 * Binds each order in a list to a recycled cell that shows a status badge, the order time, the
 * amount with its currency, the id with the customer name, an attachment icon and up to six item
 * thumbnails. getView inflates the cell once and keeps its views in an OrderViewHolder stored as
 * the cell's tag, so a recycled cell skips the lookups. Because cells are reused, every bind first
 * resets the badge, the icon and the thumbnails before setting them for the current order. When a
 * thumbnail is not yet cached, getView asks ImageManager to download it and calls
 * notifyDataSetChanged on success, which rebinds the visible cells so getView reads the cache
 * again.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {

    /**
     * Holds the cell's views, found once when the cell is inflated and kept as the cell's tag. The
     * six image views are fixed thumbnail slots, filled in the order the thumbnails are counted in
     * getView.
     */
    public class OrderViewHolder {
        public TextView statusText;
        public TextView dateText;
        public TextView amountText;
        public TextView idText;
        public ImageView attachmentIcon;

        public LinearLayout thumbnailContainer;
        public ImageView imageView1;
        public ImageView imageView2;
        public ImageView imageView3;
        public ImageView imageView4;
        public ImageView imageView5;
        public ImageView imageView6;
    }

    /**
     * Must be an Activity, because getView casts it to get its layout inflater; it also resolves
     * the badge colours.
     */
    private Context context;
    /**
     * Kept as passed in, not copied: getCount and getItem read it directly, so changes to it show
     * after notifyDataSetChanged.
     */
    private ArrayList<OrderItem> mList;

    public OrderListAdapter(Context context, ArrayList<OrderItem> mList) {
        this.context = context;
        this.mList = mList;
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
        // The position is the id, so an id changes whenever the list is reordered or shortened.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder = null;
        // A null convertView means no cell to recycle: inflate one, look up its views once and tag
        // it with the holder. Otherwise the holder comes back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_order_cell, parent, false);
            holder = new OrderViewHolder();
            holder.statusText = (TextView)convertView.findViewById(R.id.orderCellStatusView);
            holder.dateText = (TextView)convertView.findViewById(R.id.orderCellDateTimeView);
            holder.amountText = (TextView)convertView.findViewById(R.id.orderCellAmountText);
            holder.idText = (TextView)convertView.findViewById(R.id.orderCellIDView);
            holder.attachmentIcon = (ImageView)convertView.findViewById(R.id.orderCellAttachmentImageView);

            holder.thumbnailContainer = (LinearLayout)convertView.findViewById(R.id.orderCellThumbnailsContainer);
            holder.imageView1 = (ImageView)convertView.findViewById(R.id.orderCellThumbnailImageView1);
            holder.imageView2 = (ImageView)convertView.findViewById(R.id.orderCellThumbnailImageView2);
            holder.imageView3 = (ImageView)convertView.findViewById(R.id.orderCellThumbnailImageView3);
            holder.imageView4 = (ImageView)convertView.findViewById(R.id.orderCellThumbnailImageView4);
            holder.imageView5 = (ImageView)convertView.findViewById(R.id.orderCellThumbnailImageView5);
            holder.imageView6 = (ImageView)convertView.findViewById(R.id.orderCellThumbnailImageView6);

            convertView.setTag(holder);
        }
        else {
            holder = (OrderViewHolder)convertView.getTag();
        }

        OrderItem theOrder = (OrderItem)this.getItem(position);

        // Badge & Order status
        holder.statusText.setText("未知");
        holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppBlue));
        // The unknown label on blue is set before the checks, so a status outside these six codes,
        // or a recycled cell, never keeps another order's badge. A matching branch overwrites both
        // text and colour. The comparisons are exact and case-sensitive, and PAID and REFUNDED
        // share the red background.
        if (theOrder.getStatus().equals("PAID")) {
            holder.statusText.setText("已付款");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppRed));
        }
        else if (theOrder.getStatus().equals("UNPAID")) {
            holder.statusText.setText("未付款");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppOrange));
        }
        else if (theOrder.getStatus().equals("CANCELED")) {
            holder.statusText.setText("取消");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppGrey));
        }
        else if (theOrder.getStatus().equals("COMPLETED")) {
            holder.statusText.setText("完成");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppGreen));
        }
        else if (theOrder.getStatus().equals("PLACED")) {
            holder.statusText.setText("已下单");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppBlue));
        }
        else if (theOrder.getStatus().equals("REFUNDED")) {
            holder.statusText.setText("已退款");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppRed));
        }

        // Order time
        holder.dateText.setText(theOrder.getOrderTime());

        // Order amount
        holder.amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(theOrder.getOrderCurrency(), theOrder.getAmount()));

        // Order ID and customer name
        holder.idText.setText("编号#" + theOrder.getOrderId() + "     " + theOrder.getCustomerName());

        // Show attachment icon if the order has attachments
        if (theOrder.getAttachments().size() > 0) {
            // Visibility is set both ways because the cell may come from an order that had
            // attachments. GONE also frees the icon's space.
            holder.attachmentIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.attachmentIcon.setVisibility(View.GONE);
        }

        // Image thumbnails
        holder.thumbnailContainer.setVisibility(View.GONE);
        // All slots are hidden first, so a recycled cell drops the thumbnails of its previous
        // order. Only slots whose bitmap is at hand are shown again below.
        holder.imageView1.setVisibility(View.GONE);
        holder.imageView2.setVisibility(View.GONE);
        holder.imageView3.setVisibility(View.GONE);
        holder.imageView4.setVisibility(View.GONE);
        holder.imageView5.setVisibility(View.GONE);
        holder.imageView6.setVisibility(View.GONE);
        // Counts every detail that names a thumbnail, loaded or not, so slot n always belongs to
        // the nth such detail. For details a (cached), b (no thumbnail), c (not cached) and d
        // (cached), a fills slot 1, c takes count 2 and leaves slot 2 hidden while it downloads,
        // and d fills slot 3.
        int imageThumbCount = 0;
        for (OrderDetailItem detailItem : theOrder.getOrderDetails()) {
            if (!TextUtils.isEmpty(detailItem.getItemThumbnail())) {
                // The container shows as soon as any detail has a thumbnail name, even while that
                // bitmap is still downloading.
                holder.thumbnailContainer.setVisibility(View.VISIBLE);
                imageThumbCount++;

                // Reads the small cached bitmap for the thumbnail name; null means it must be
                // downloaded first.
                Bitmap bitmap = ImageManager.getInstance().localShopImageBitmapSmallWithCache(detailItem.getItemThumbnail());
                // A missing bitmap starts a download. On "SUCCESS" the whole adapter is refreshed,
                // so getView runs again for the visible cells and looks in the cache afresh. Any
                // other status leaves the slot hidden.
                if (bitmap == null) {
                    // Download images
                    ImageManager.getInstance().downloadItemImage(detailItem.getItemThumbnail(), new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String status) {
                            if (status.equals("SUCCESS")) {
                                OrderListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    });
                }
                else {
                    // Counts above six match no branch, so a seventh or later thumbnail still
                    // shows the container but fills no slot.
                    if (imageThumbCount == 1) {
                        holder.imageView1.setImageBitmap(bitmap);
                        holder.imageView1.setVisibility(View.VISIBLE);
                    }
                    else if (imageThumbCount == 2) {
                        holder.imageView2.setImageBitmap(bitmap);
                        holder.imageView2.setVisibility(View.VISIBLE);
                    }
                    else if (imageThumbCount == 3) {
                        holder.imageView3.setImageBitmap(bitmap);
                        holder.imageView3.setVisibility(View.VISIBLE);
                    }
                    else if (imageThumbCount == 4) {
                        holder.imageView4.setImageBitmap(bitmap);
                        holder.imageView4.setVisibility(View.VISIBLE);
                    }
                    else if (imageThumbCount == 5) {
                        holder.imageView5.setImageBitmap(bitmap);
                        holder.imageView5.setVisibility(View.VISIBLE);
                    }
                    else if (imageThumbCount == 6) {
                        holder.imageView6.setImageBitmap(bitmap);
                        holder.imageView6.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return convertView;
    }

}
