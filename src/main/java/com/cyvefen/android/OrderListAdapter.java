/*
 * Binds OrderItem records to list cells that show status, time, amount, order id with customer
 * name, and up to six item thumbnails. getView reuses cells through OrderViewHolder, maps the
 * status string to a label and background colour, then walks the order's details to fill the
 * thumbnail slots from ImageManager's local cache. Thumbnails that are not cached yet are
 * downloaded, and a successful download calls notifyDataSetChanged so the list binds again and
 * reads the cache.
 */
package com.cyvefen.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {

    private ArrayList<OrderItem> mList;
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;

    public OrderListAdapter(Context context, ArrayList<OrderItem> list) {
        super();
        this.context = context;
        mList = list;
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
        // The position doubles as the row id, so ids are not tied to particular orders.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OrderViewHolder holder;

        // Without a recycled cell, one is inflated and its child views are cached in a holder
        // stored as the view tag.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_order_cell,parent,false);
            holder = new OrderViewHolder();
            holder.statusText = convertView.findViewById(R.id.orderCellStatusView);
            holder.dateText = convertView.findViewById(R.id.orderCellDateTimeView);
            holder.amountText = convertView.findViewById(R.id.orderCellAmountText);
            holder.idText = convertView.findViewById(R.id.orderCellIDView);
            holder.thumbnailContainer = convertView.findViewById(R.id.orderCellThumbnailsContainer);
            holder.imageView1 = convertView.findViewById(R.id.orderCellThumbnailImageView1);
            holder.imageView2 = convertView.findViewById(R.id.orderCellThumbnailImageView2);
            holder.imageView3 = convertView.findViewById(R.id.orderCellThumbnailImageView3);
            holder.imageView4 = convertView.findViewById(R.id.orderCellThumbnailImageView4);
            holder.imageView5 = convertView.findViewById(R.id.orderCellThumbnailImageView5);
            holder.imageView6 = convertView.findViewById(R.id.orderCellThumbnailImageView6);

            convertView.setTag(holder);

        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        OrderItem item = (OrderItem)getItem(position);
        // The default label and blue background are set first. They stay for any status not
        // matched below, and a recycled cell cannot keep the previous order's status.
        holder.statusText.setText("未知");
        holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppBlue));

        if (item.getStatus().equals("PAID")) {
            holder.statusText.setText("已付款");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppRed));
        } else if (item.getStatus().equals("UNPAID")) {
            holder.statusText.setText("未付款");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppOrange));
        } else if (item.getStatus().equals("CANCELED")) {
            holder.statusText.setText("取消");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppGrey));
        } else if (item.getStatus().equals("COMPLETED")) {
            holder.statusText.setText("完成");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppGreen));
        } else if (item.getStatus().equals("PLACED")) {
            holder.statusText.setText("已下单");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppGreen));
        } else if (item.getStatus().equals("REFUNDED")) {
            holder.statusText.setText("已退款");
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppRed));
        }

        holder.dateText.setText(item.getOrderTime());
        // The amount uses the symbol of the order's own currency code, looked up through
        // AppGlobal, followed by the raw amount string.
        holder.amountText.setText(AppGlobal.getInstance().getCurrencyByCode(item.getOrderCurrency()).getCurrencySymbol() + item.getAmount());
        holder.idText.setText("编号#" + item.getOrderId() + "     " + item.getCustomerName());
        // The container and all six slots are hidden before filling, so a recycled cell shows only
        // this order's images.
        holder.thumbnailContainer.setVisibility(View.GONE);
        holder.imageView1.setVisibility(View.GONE);
        holder.imageView2.setVisibility(View.GONE);
        holder.imageView3.setVisibility(View.GONE);
        holder.imageView4.setVisibility(View.GONE);
        holder.imageView5.setVisibility(View.GONE);
        holder.imageView6.setVisibility(View.GONE);

        // 显示订单小图（最多6张）
        int counter = 0;
        // counter goes up for every detail that has a thumbnail, including ones still downloading,
        // so each image keeps its slot by detail order. Example: if details 1 and 3 are cached and
        // detail 2 is not, slots 1 and 3 show and slot 2 stays hidden. The container becomes
        // visible as soon as any detail has a thumbnail. Details past the sixth still increment
        // counter and may start downloads, but they fill no slot.
        for (OrderDetailItem detail: item.getOrderDetails()) {
            if (!TextUtils.isEmpty(detail.getItemThumbnail())) {
                holder.thumbnailContainer.setVisibility(View.VISIBLE);

                counter += 1;

                final String thumbnailImageURL = detail.getItemThumbnail();
                Bitmap image = ImageManager.getInstance().localItemImageBitmap(thumbnailImageURL);

                if (image == null) {
                    ImageManager.getInstance().downloadItemImage(thumbnailImageURL, new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String result) {
                            if (result.equals("SUCCESS")) {
                                OrderListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    });

                } else {
                    // The scaled 80 by 80 bitmap goes into the slot whose number equals counter.
                    Bitmap scaledImage = AppGlobal.imageScaleResize(image, 80, 80);
                    if (counter == 1) {
                        holder.imageView1.setImageBitmap(scaledImage);
                        holder.imageView1.setVisibility(View.VISIBLE);
                    }
                    else if (counter == 2) {
                        holder.imageView2.setImageBitmap(scaledImage);
                        holder.imageView2.setVisibility(View.VISIBLE);
                    }
                    else if (counter == 3) {
                        holder.imageView3.setImageBitmap(scaledImage);
                        holder.imageView3.setVisibility(View.VISIBLE);
                    }
                    else if (counter == 4) {
                        holder.imageView4.setImageBitmap(scaledImage);
                        holder.imageView4.setVisibility(View.VISIBLE);
                    }
                    else if (counter == 5) {
                        holder.imageView5.setImageBitmap(scaledImage);
                        holder.imageView5.setVisibility(View.VISIBLE);
                    }
                    else if (counter == 6) {
                        holder.imageView6.setImageBitmap(scaledImage);
                        holder.imageView6.setVisibility(View.VISIBLE);
                    }
                }

            }

        }

        return convertView;
    }


    /**
     * Caches an order cell's child views; getView stores it as the view tag and reads it back when
     * the cell is recycled.
     */
    public class OrderViewHolder {
        public TextView statusText;
        public TextView dateText;
        public TextView amountText;
        public TextView idText;
        public LinearLayout thumbnailContainer;
        public ImageView imageView1;
        public ImageView imageView2;
        public ImageView imageView3;
        public ImageView imageView4;
        public ImageView imageView5;
        public ImageView imageView6;
    }

}
