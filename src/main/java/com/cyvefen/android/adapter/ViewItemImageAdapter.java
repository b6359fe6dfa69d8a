/*
 * Supplies ViewPager pages, one for each item image in the list passed to the constructor. Each
 * page is inflated when the pager asks for it in instantiateItem. That method asks ImageManager
 * for a local bitmap by the image's name. It then shows either the TouchImageView or a loading
 * view in its place. destroyItem detaches the page again. getItemPosition reports every page as
 * gone, so notifyDataSetChanged rebuilds all pages. Each rebuild repeats the bitmap lookup.
 */
package com.cyvefen.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvefen.android.R;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.view.TouchImageView;

import java.util.ArrayList;

public class ViewItemImageAdapter extends PagerAdapter {
    
    private Activity activity;
    /**
     * Held by reference and read live by getCount and instantiateItem. Changes to this list need
     * notifyDataSetChanged before the pager shows them.
     */
    private ArrayList<ItemImageItem> itemImages;
    
    private LayoutInflater inflater;
    
    public ViewItemImageAdapter(Activity activity, ArrayList<ItemImageItem> itemImages) {
        this.activity = activity;
        this.itemImages = itemImages;
    }

    @Override
    public int getCount() {
        return itemImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched again for every page; this field is used nowhere else.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added explicitly below with container.addView.
        // Passing the container still gives the view its layout params.
        View view = inflater.inflate(R.layout.viewpager_item_image_page, container, false);
        TouchImageView itemImageImageView = (TouchImageView) view.findViewById(R.id.itemImagePageImageView);
        LinearLayout itemImageLoadingView = (LinearLayout) view.findViewById(R.id.itemImagePageLoadingView);
    
        ItemImageItem itemImage = itemImages.get(position);
       
        Bitmap itemImageBitmap = ImageManager.getInstance().localItemImageBitmap(itemImage.getImageName());
        // With no local bitmap, the image view is hidden and the loading view fills the page
        // instead.
        if (itemImageBitmap == null) {
            itemImageImageView.setVisibility(View.GONE);
            itemImageLoadingView.setVisibility(View.VISIBLE);
        } else {
            itemImageImageView.setImageBitmap(itemImageBitmap);
            itemImageImageView.setVisibility(View.VISIBLE);
            itemImageLoadingView.setVisibility(View.GONE);
        }
        
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the page layout's root to be a RelativeLayout. If the layout's root
        // type changes, this line throws ClassCastException.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so identity comparison
        // is enough.
        return view == object;
    }
    
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; //Allow view refresh
    }
}
