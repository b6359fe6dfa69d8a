/*
 * Shows a swipeable pager of an item's images, taken from the launching intent, and opens it at
 * the requested index when that index is in range. Before the adapter is built, each entry with id
 * "0" is flagged as reloaded. Each entry with a positive id whose bitmap is not in the local cache
 * starts a download, and a successful download refreshes the pager so the fetched image appears.
 */
package com.cyvefen.android.activity.item;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ViewItemImageAdapter;
import com.cyvefen.android.data.ItemImageItem;

import java.util.ArrayList;

public class ViewItemImageActivity extends BasicActivity {
  private ArrayList<ItemImageItem> itemImages;
  private ViewItemImageAdapter itemImagePageAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_view_item_image);

    itemImages = (ArrayList<ItemImageItem>) getIntent().getSerializableExtra("imageItems");
    int startIndex = getIntent().getIntExtra("index", -1);

    for (ItemImageItem ii : itemImages) {
      if (ii.getItemImageId().equals("0")) {
        ii.setImageReloaded(true);

        continue;
      }

      // Entries with negative ids get no download, and cached images are not fetched again.
      if (Integer.valueOf(ii.getItemImageId()) > 0 && ImageManager.getInstance().localItemImageBitmap(ii.getImageName()) == null) {
        ImageManager.getInstance().downloadItemImage(ii.getImageName(), new ImageManager.ImageDownloadListener() {
          @Override
          public void onComplete(String status) {
            if (status.equals("SUCCESS")) {
              itemImagePageAdapter.notifyDataSetChanged();
            }
          }
        });
      }
    }

    ViewPager imagePager = (ViewPager) findViewById(R.id.viewItemImagePager);
    itemImagePageAdapter = new ViewItemImageAdapter(ViewItemImageActivity.this, itemImages);
    imagePager.setAdapter(itemImagePageAdapter);

    // The default of -1, or any index past the end of the list, leaves the pager on its first
    // page.
    if (startIndex >= 0 && startIndex < itemImages.size()) {
      imagePager.setCurrentItem(startIndex);
    }
  }

  public void backButtonPress(View v) {
    this.finish();
  }
}
