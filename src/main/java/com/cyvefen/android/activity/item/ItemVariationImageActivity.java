/*
 * Lets the user pick which of an item's images a variation uses, or the item's default thumbnail,
 * and returns the choice to the caller. onCreate reads the item and the current selection from the
 * intent, drops placeholder images, shows the thumbnail from the image cache or downloads it, and
 * fills the grid while fetching any images not yet cached. A grid tap returns that image's name
 * under variationImage, and defaultImagePress returns an empty string instead. The same
 * empty-string convention drives the highlight border in refreshHighlightImage.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemImageSelectGridAdapter;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;

import java.util.Iterator;

public class ItemVariationImageActivity extends AppCompatActivity {
    private GridView gridView;
    private ImageView thumbnailImageView;
    private ProgressBar thumbnailLoadingProgressBar;
    private ItemImageSelectGridAdapter gridAdapter;

    /**
     * The item whose images are offered; onCreate prunes its image list before the grid uses it.
     */
    private ItemItem itemItem;
    /**
     * The caller's current selection, where an empty string means the default thumbnail is
     * selected.
     */
    private String variationImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_variation_image);

        ///////////////////////////////////////////////////////////////////
        Bundle extras = getIntent().getExtras();
        // Both extras must be present, because getExtras is dereferenced directly and
        // refreshHighlightImage calls equals on variationImage.
        this.itemItem = (ItemItem)extras.getSerializable("itemItem");
        this.variationImage = extras.getString("variationImage");
        ///////////////////////////////////////////////////////////////////
        this.gridView = this.findViewById(R.id.itemVariationImageGridView);
        this.thumbnailLoadingProgressBar = this.findViewById(R.id.itemVariationImageDefaultLoadingIndicator);
        this.thumbnailImageView = this.findViewById(R.id.itemVariationImageDefaultView);

        ///////////////////////////////////////////////////////////////////
        // 移除ID为-1的占位图片
        Iterator<ItemImageItem> imageIterator = this.itemItem.getItemImages().iterator();
        // Images with id "-1" are removed through Iterator.remove, because removing inside a
        // for-each loop would throw ConcurrentModificationException. This runs before the adapter
        // is built, so grid positions line up with indexes into getItemImages.
        while (imageIterator.hasNext()) {
            if (imageIterator.next().getItemImageId().equals("-1")) {
                imageIterator.remove();
            }
        }

        // A null or empty thumbnail name falls through to the bundled default drawable.
        if (this.itemItem.getThumbnail() != null && !this.itemItem.getThumbnail().equals("")) {
            final Bitmap bmp = ImageManager.getInstance().localItemImageBitmap(this.itemItem.getThumbnail());
            // 如果Bitmap不为null，之前已经下载好了。
            if (bmp == null) {
                // The thumbnail is not cached yet, so the spinner is shown and any old bitmap
                // cleared until the download completes.
                this.thumbnailLoadingProgressBar.setVisibility(View.VISIBLE);
                this.thumbnailImageView.setImageBitmap(null);

                ImageManager.getInstance().downloadItemImage(this.itemItem.getThumbnail(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        // The result string is ignored and the cache is read again; if nothing was
                        // stored, the spinner stays visible.
                        Bitmap bmp = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                        if (bmp != null) {
                            thumbnailLoadingProgressBar.setVisibility(View.GONE);
                            thumbnailImageView.setImageBitmap(bmp);
                        }
                    }
                });
            } else {
                this.thumbnailLoadingProgressBar.setVisibility(View.GONE);
                this.thumbnailImageView.setImageBitmap(bmp);
            }
        } else {
            this.thumbnailLoadingProgressBar.setVisibility(View.GONE);
            this.thumbnailImageView.setImageDrawable(ContextCompat.getDrawable(ItemVariationImageActivity.this, R.drawable.item_thumbnail_default));
        }

        ///////////////////////////////////////////////////////////////////
        this.gridAdapter = new ItemImageSelectGridAdapter(this.itemItem, this.variationImage, this);
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setVisibility(View.VISIBLE);

        // Only images missing from the local cache are downloaded, and each successful download
        // refreshes the whole grid.
        for (final ItemImageItem itemImageItem : this.itemItem.getItemImages()) {
            if (ImageManager.getInstance().localItemImageBitmap(itemImageItem.getImageName()) == null) {
                ImageManager.getInstance().downloadItemImage(itemImageItem.getImageName(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        if (result.equals("SUCCESS")) {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        ///////////////////////////////////////////////////////////////////
        this.gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parrent, View v, int position, long id) {
                // Positions at or past the end of the image list are ignored.
                if (position < itemItem.getItemImages().size()) {
                    ItemImageItem itemImageItem = itemItem.getItemImages().get(position);
                    // The image id is parsed as an integer, and only a non-negative id returns
                    // this image's name to the caller with RESULT_OK.
                    int thumbnailPosition = Integer.valueOf(itemImageItem.getItemImageId());
                    if (thumbnailPosition >= 0) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("variationImage", itemImageItem.getImageName());
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });

        // Called after the adapter is set, because it calls notifyDataSetChanged on it.
        this.refreshHighlightImage();
    }

    ///////////////////////////////////////////////////////////////////
    private void refreshHighlightImage() {
        // An empty selection gives the default thumbnail the highlight border, and any named
        // selection gives it a white one. The grid is then refreshed; its adapter received the
        // same selection in onCreate.
        if (this.variationImage.equals("")) {
            this.thumbnailImageView.setBackground(ItemVariationImageActivity.this.getDrawable(R.drawable.border_image_highlight));
        } else {
            this.thumbnailImageView.setBackground(ItemVariationImageActivity.this.getDrawable(R.drawable.border_image_white));
        }
        this.gridAdapter.notifyDataSetChanged();
    }

    // Click Handler: Default Image
    public void defaultImagePress(View view) {
        // Returns an empty string, the value this screen itself reads as "default thumbnail
        // selected".
        Intent resultIntent = new Intent();
        resultIntent.putExtra("variationImage", "");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    // Click Handler: Back Button
    public void backButtonPress(View view) {
        // No result is set, so the caller receives RESULT_CANCELED with no data.
        finish();
    }
}
