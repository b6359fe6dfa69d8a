/*
 * Shows a list of item images in a swipeable pager, starting at a chosen index. Images with id "0"
 * are marked as already loaded. Positive ids whose bitmap is not cached locally are downloaded,
 * and each successful download refreshes the pager adapter.
 */
package com.cyvefen.android.activity;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cyvefen.android.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.ViewItemImageAdapter;
import com.cyvefen.android.data.ItemImageItem;

import java.util.ArrayList;

public class ViewItemImageActivity extends BasicActivity {

    private ArrayList<ItemImageItem> itemImages;
    private ViewItemImageAdapter itemImagePageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_item_image);

        itemImages = (ArrayList) getIntent().getSerializableExtra("imageItems");
        // -1 when the extra is missing; the range check below then skips setCurrentItem.
        int currentSelectedIndex = getIntent().getIntExtra("index", -1);
        for(ItemImageItem itemImage: itemImages) {
            if(itemImage.getItemImageId().equals("0")) {
                itemImage.setImageReloaded(true);
            }
            else if(Integer.valueOf(itemImage.getItemImageId()) > 0) {
                if(ImageManager.getInstance().localItemImageBitmap(itemImage.getImageName()) == null) {
                    // The callback reads itemImagePageAdapter when it fires, not when it is
                    // created; the field is assigned after this loop.
                    ImageManager.getInstance().downloadItemImage(itemImage.getImageName(), new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String status) {
                            if(status.equals("SUCCESS")) {
                                itemImagePageAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }

        ViewPager itemImagePager = (ViewPager) findViewById(R.id.viewItemImagePager);
        itemImagePageAdapter = new ViewItemImageAdapter(this, itemImages);
        itemImagePager.setAdapter(itemImagePageAdapter);
        // An index outside 0 to size-1, e.g. 5 for three images, leaves the pager on its first
        // page.
        if(currentSelectedIndex >= 0 && currentSelectedIndex < itemImages.size()) {
            itemImagePager.setCurrentItem(currentSelectedIndex);
        }
    }

    public void backButtonPress(View view)
    {
        finish();
    }

}
