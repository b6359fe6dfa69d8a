/*
 * Pages through an item's images passed in by intent, starting at a given index, and downloads
 * again the ones stored on the server. Each image with a positive id gets its own fetch.
 * downloadMsgHandler marks the matching items as reloaded and refreshes the pager adapter, which
 * is built on the same itemImages list.
 */
package com.cyvefen.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.ViewItemImageAdapter;
import com.cyvefen.android.data.ItemImageItem;

import java.util.ArrayList;

public class ViewItemImageActivity extends AppCompatActivity {

    private ArrayList<ItemImageItem> itemImages;
    private ViewItemImageAdapter itemImagePageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_item_image);

        // Reload the item images from the server.
        itemImages = (ArrayList<ItemImageItem>)getIntent().getSerializableExtra("itemImageItems");
        // Defaults to -1 when no index is passed; that value, and any index outside the list,
        // leaves the pager on its first page.
        int showIndex = getIntent().getIntExtra("index", -1);
        for (ItemImageItem itemImage : itemImages) {
            // Id 0 means there is nothing to fetch, so the image is flagged reloaded at once;
            // negative ids get neither a fetch nor the flag.
            if (itemImage.getItemImageId().equals("0")) {
                itemImage.setImageReloaded(true);
            }
            else if (Integer.valueOf(itemImage.getItemImageId()) > 0) {
                RemoteDrawableManager remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, downloadMsgHandler);
                // No target view is given, so completion is reported only through
                // downloadMsgHandler, which matches it by image name.
                remoteDrawableManager.fetchDrawableOnThread(AppGlobal.getInstance().ITEM_RES_URL + itemImage.getImageName(), null, itemImage.getImageName(), false, false);
            }
        }

        ViewPager itemImageViewPager = (ViewPager) findViewById(R.id.viewItemImagePager);
        itemImagePageAdapter = new ViewItemImageAdapter(this, itemImages);
        itemImageViewPager.setAdapter(itemImagePageAdapter);
        if (showIndex >= 0 && showIndex < itemImages.size()) {
            itemImageViewPager.setCurrentItem(showIndex);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    /**
     * Runs on the main looper, so it cannot run before onCreate has created itemImagePageAdapter.
     */
    Handler downloadMsgHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            // Only messages with arg1 equal to 1 count as a finished download; every item sharing
            // the file name is flagged, and the adapter is refreshed even when no data bundle
            // came.
            if (msg.arg1 == 1)
            {
                Bundle b = msg.getData();
                if (b != null) {
                    String imageName = b.getString("fileName");
                    for (ItemImageItem itemImage : itemImages) {
                        if (itemImage.getImageName().equals(imageName)) {
                            itemImage.setImageReloaded(true);
                        }
                    }
                }
                itemImagePageAdapter.notifyDataSetChanged();
            }
        }
    };

    public void viewItemImageBackButtonPress(View view) {
        setResult(RESULT_OK);
        finish();
    }
}
