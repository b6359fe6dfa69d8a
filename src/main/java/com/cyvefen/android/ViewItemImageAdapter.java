/*
 * Feeds a ViewPager with one zoomable image page per item image, in list order. Each page shows
 * its image if it is already in the local item image store, and a loading view otherwise; no
 * download is started here. getItemPosition always returns POSITION_NONE, so notifyDataSetChanged
 * makes the pager rebuild every page. This lets pages pick up images stored after they were first
 * created.
 */
package com.cyvefen.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.view.TouchImageView;

import java.util.ArrayList;

public class ViewItemImageAdapter extends PagerAdapter {

	private Activity activity;
    private ArrayList<ItemImageItem> itemImages;
    private LayoutInflater inflater;

    // Constructor
    public ViewItemImageAdapter(Activity a, ArrayList<ItemImageItem> images) {
        this.activity = a;
        this.itemImages = images;
    }

    @Override
    public int getCount() {
        return this.itemImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page's root view is itself the key object that instantiateItem returns, so an
        // identity check is enough.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is looked up again on every page; the field only keeps the latest one.
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.viewpager_item_image_page, container, false);
        
        TouchImageView imageView = (TouchImageView) viewLayout.findViewById(R.id.itemImagePageImageView);
        LinearLayout loadingView = (LinearLayout) viewLayout.findViewById(R.id.itemImagePageLoadingView);
        
        ItemImageItem item = itemImages.get(position);
        Bitmap image = ImageManager.getInstance().localItemImageBitmap(item.getImageName());
        
		if (image == null) {
			imageView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		} else {
			imageView.setImageBitmap(image);
	        
			imageView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
        
        // Attach the page to the ViewPager
        container.addView(viewLayout);
        
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page root returned by instantiateItem; the pager calls this when it
        // drops a page outside the range it keeps.
        container.removeView((RelativeLayout) object);
    }

	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}
	
}
