/*
 * Shows the shop's slider entries as rows, each with a link text, an image and a move-up button,
 * and recycles row views through a holder kept in the view tag. Each bind stores the row's item in
 * the tags of its clickable views. The click handlers read those tags, so they report the item
 * currently shown even after a view is reused for another position. Link and image taps go
 * straight to the listener, while move-up taps first ask for confirmation in a dialog. Images come
 * from the local shop image store, and a finished download triggers a full rebind.
 */
package com.cyvefen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvefen.android.ImageManager.ImageDownloadListener;
import com.cyvefen.android.data.ShopSliderItem;

import java.util.ArrayList;

public class ShopSliderItemListAdapter extends BaseAdapter {

	/**
	 * sliderItemClick fires for taps on the link text or the image; sliderItemMoveUp fires only
	 * after the dialog is confirmed.
	 */
	public interface ShopSliderItemListAdapterListener {
		abstract void sliderItemClick(ShopSliderItem item);
		abstract void sliderItemMoveUp(ShopSliderItem item);
	}
	
	private Context context;
	private ArrayList<ShopSliderItem> mList;
	private ShopSliderItemListAdapterListener listener;
	/**
	 * Holds the item whose move-up button was tapped until the dialog is confirmed. All rows share
	 * it, so it always carries the item of the most recent tap.
	 */
	private ShopSliderItem selectedItem;
	
	public ShopSliderItemListAdapter(Context c, ArrayList<ShopSliderItem> l, ShopSliderItemListAdapterListener ll) {
		context = c;
		mList = l;
		listener = ll;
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
        View v = convertView;
        ShopSliderItemHolder mHolder = null;
        
        // Create the view
        if (v == null) {
        	LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(R.layout.listview_shop_slider_cell, parent, false);
            
            mHolder = new ShopSliderItemHolder();
            mHolder.sliderLinkText = (TextView) v.findViewById(R.id.shopSliderCellLinkTextView);
        	mHolder.sliderImageView = (ImageView) v.findViewById(R.id.shopSliderCellImageView);
        	mHolder.moveUpButton = (Button) v.findViewById(R.id.shopSliderCellMoveUpButton);
        	
        	// Keeping the holder in the root view's tag lets a recycled convertView skip the
        	// findViewById lookups.
        	v.setTag(mHolder);
        } else {
			mHolder = (ShopSliderItemHolder) v.getTag();
		}
		
        // Set the contents
		ShopSliderItem item = (ShopSliderItem) getItem(position);
		
		// Set tag for item click, move up
		mHolder.sliderLinkText.setTag(item);
		mHolder.sliderImageView.setTag(item);
		mHolder.moveUpButton.setTag(item);

		// Set item click listener
		mHolder.sliderLinkText.setText("链接：" + item.getSliderLink());
		mHolder.sliderLinkText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.sliderItemClick((ShopSliderItem) v.getTag());
			}
		});
		
		mHolder.sliderImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.sliderItemClick((ShopSliderItem) v.getTag());
			}
		});

		// Download slider image
		if (item.getImageName() != null && !item.getImageName().equals("")) {
			Bitmap image = ImageManager.getInstance().localShopImageBitmap(item.getImageName());
			if (image == null) {
				// Cleared before the download so a recycled row does not keep showing the previous
				// item's image while it waits.
				mHolder.sliderImageView.setImageBitmap(null);
				
				ImageManager.getInstance().downloadShopImage(item.getImageName(), new ImageDownloadListener() {
					@Override
					public void onComplete(String state) {
						if (state.equals("SUCCESS")) {
							// notifyDataSetChanged rebinds all visible rows, and each rebind reads
							// the local store again for its image.
							notifyDataSetChanged();
						}
					}
				});
			} else {
				mHolder.sliderImageView.setImageBitmap(image);
			}
		} else {
			mHolder.sliderImageView.setImageBitmap(null);
		}
		
		// Hide move up button if this is the first position
		if (position == 0) {
			mHolder.moveUpButton.setVisibility(View.GONE);
		} else {
			mHolder.moveUpButton.setVisibility(View.VISIBLE);
		}
		
		// Set move up button
		mHolder.moveUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is read from the tag at click time rather than captured from this bind,
				// which keeps it right for reused views.
				selectedItem = (ShopSliderItem) v.getTag();
				
				new AlertDialog.Builder(context)
		        .setTitle("上移")
		        .setMessage("您确定要上移内容吗?")
		        .setPositiveButton("上移", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            	listener.sliderItemMoveUp(selectedItem);
		            }
		         })
		        .setNegativeButton("取消", null)
		        .show();
			}
		});
		
        return v;
	}
	
	public class ShopSliderItemHolder {
		public TextView sliderLinkText;
		public ImageView sliderImageView;
		public Button moveUpButton;
	}
}
