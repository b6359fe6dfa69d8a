/*
 * Screen where a shop user fills in a new item and then publishes it to the server in several
 * steps. A single itemItem holds all state. Editor activities get a serialized copy of it, and
 * onActivityResult copies back only the fields each editor owns, while the image grid edits
 * itemItem's image list in place. That list mixes real images with an entry whose id is "-1",
 * which acts as the add button, and refreshGridData keeps that entry present below nine images and
 * absent at nine. Saving sends the fields and per-variation arrays to create_item/create_item,
 * uploads description sections one at a time, then uploads new images one at a time, and finishes
 * with the server's item as the result.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.ItemImageDragGridAdapter;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one ItemItem being built while the screen is open. Nothing reaches the server until
 * saveButtonPress gets a successful reply, which is why leaving asks for confirmation first.
 */
public class CreateItemActivity extends BasicActivity {
    /**
     * Starts empty and is replaced by the server's item once creation succeeds. gridAdapter is
     * handed the replacement through updateItemItem, so both keep working on the same object.
     */
    private ItemItem itemItem = new ItemItem();
    private ItemImageDragGridAdapter gridAdapter;
    /**
     * Null until loadData succeeds. While it is null, refreshUI shows a loading label and
     * categoryPress does nothing.
     */
    private ArrayList<CategoryItem> categories = null;
    private GridView gridView;
    private TextView itemImagesLabelText;
    private TextView nameText;
    private TextView categoryText;
    private TextView priceText;
    private TextView featuredText;
    private TextView onSaleText;
    private TextView variationText;
    private TextView postageText;
    private TextView weightText;
    private TextView skuText;
    private TextView stockText;
    private LinearLayout morePropertiesButtonSection;
    private LinearLayout morePropertiesSection;
    /**
     * Created only in saveButtonPress. Both upload methods call setMessage and dismiss on it, so
     * they must run only after a save has started.
     */
    private ProgressDialog dialog;
    /**
     * Set by the grid tap just before the image menu opens, and read when a menu entry is chosen.
     * It is the image that viewing, setting as default and deleting act on.
     */
    private ItemImageItem selectedItemImageItem;
    /**
     * Points at the entry whose upload is in flight. Uploads run strictly one after another, so
     * the callback can still read this field and write the server's id and name onto that same
     * entry.
     */
    private ItemImageItem uploadingItemImageItem;
    private ItemDescriptionItem uploadingItemDescriptionItem;
    /**
     * Tells onCreateContextMenu and onContextItemSelected which menu is open. Every menu entry
     * uses the view's id as its item id, so the chosen entry is told apart only by this value and
     * the entry's title.
     */
    private int showingMenu = 0;
    /**
     * Values for showingMenu. They only need to differ from each other and from the starting 0,
     * which matches no menu.
     */
    private static final int MENU_CATEGORY = 978;
    private static final int MENU_FEATURED = 769;
    private static final int MENU_IMAGE = 770;
    /**
     * Request codes for startActivityForResult. The EDIT_ codes go with the single-value editors
     * used when the item has no variations, and the others go with the per-variation screens.
     * onActivityResult treats both codes of each pair the same way.
     */
    private static final int ACTIVITY_EDIT_ITEM_NAME = 722;
    private static final int ACTIVITY_EDIT_ITEM_PRICE = 723;
    private static final int ACTIVITY_ITEM_PRICE = 725;
    private static final int ACTIVITY_ITEM_DESCRIPTION = 726;
    private static final int ACTIVITY_ITEM_VARIATION = 728;
    private static final int ACTIVITY_ITEM_ON_SALE = 729;
    private static final int ACTIVITY_EDIT_ITEM_ON_SALE = 730;
    private static final int ACTIVITY_ITEM_POSTAGE = 731;
    private static final int ACTIVITY_EDIT_ITEM_POSTAGE = 732;
    private static final int ACTIVITY_ITEM_WEIGHT = 733;
    private static final int ACTIVITY_EDIT_ITEM_WEIGHT = 734;
    private static final int ACTIVITY_ITEM_SKU = 735;
    private static final int ACTIVITY_EDIT_ITEM_SKU = 736;
    private static final int ACTIVITY_ITEM_STOCK = 737;
    private static final int ACTIVITY_EDIT_ITEM_STOCK = 738;
    /**
     * Request code for the document picker that pickImageFromAlbum launches.
     */
    private static final int PICK_IMAGE = 565;
    /**
     * Cursors into the image list and the description list for the two upload chains. Each is
     * advanced before its upload starts and is never reset, because the chain ends by finishing
     * the activity.
     */
    private int nextUploadingImageIndex = 0;
    private int nextUploadingDescriptionIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_item);

        gridView = findViewById(R.id.createItemImageGridView);
        itemImagesLabelText = findViewById(R.id.createItemImagesLabel);
        nameText = findViewById(R.id.createItemNameText);
        categoryText = findViewById(R.id.createItemCategoryText);
        priceText = findViewById(R.id.createItemPriceText);
        featuredText = findViewById(R.id.createItemFeaturedText);
        onSaleText = findViewById(R.id.createItemOnSaleText);
        variationText = findViewById(R.id.createItemVariationText);
        postageText = findViewById(R.id.createItemPostageText);
        weightText = findViewById(R.id.createItemWeightText);
        skuText = findViewById(R.id.createItemSKUText);
        stockText = findViewById(R.id.createItemStockText);
        morePropertiesButtonSection = findViewById(R.id.createItemMorePropertiesButtonSection);
        morePropertiesSection = findViewById(R.id.createItemMorePropertiesSection);

        // Tapping a real image (id 0 or above) opens the image menu for it, and tapping the add
        // entry (id "-1") opens the picker. Ids are parsed with Integer.valueOf, so every entry's
        // id must be numeric text.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Comparing position with the list size ignores taps past the last entry.
                if (position < itemItem.getItemImages().size()) {
                    selectedItemImageItem = itemItem.getItemImages().get(position);

                    if (Integer.valueOf(selectedItemImageItem.getItemImageId()) >= 0) {
                        showingMenu = MENU_IMAGE;
                        // The grid is registered only while this menu opens and is unregistered
                        // right after. The menu therefore appears through a tap only, and a long
                        // press stays free to start a drag.
                        CreateItemActivity.this.registerForContextMenu(parent);
                        CreateItemActivity.this.openContextMenu(view);
                        CreateItemActivity.this.unregisterForContextMenu(parent);
                    } else if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == -1) {
                        pickImageFromAlbum();
                    }
                }
            }
        });

        // A long press on a real image starts dragging that cell. Drag listeners are attached only
        // to the children visible at this moment, so only on-screen cells can act as drop targets.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id check stops the add entry from being dragged.
                if (position > -1 && !itemItem.getItemImages().get(position).getItemImageId().equals("-1")) {
                    int count = parent.getChildCount();

                    // Listeners are set again on each long press and replace those from any
                    // earlier drag, so views the grid has created since then also accept drops.
                    for(int i = 0; i < count; i++) {
                        parent.getChildAt(i).setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View view, DragEvent event) {
                                switch (event.getAction()) {
                                    case DragEvent.ACTION_DROP:
                                        // The local state is the view passed to startDrag. A drop
                                        // on that same view or on the add button breaks out and
                                        // returns false. A drop on any other view reorders and
                                        // then falls through to return true.
                                        if (event.getLocalState() != view) {
                                            View sourceView = (View) event.getLocalState();
                                            // The dragged entry is read from the
                                            // DragGridItemHolder stored as the dragged view's tag,
                                            // and the adapter from that view's parent grid.
                                            ItemImageItem sourceItemImageItem = ((ItemImageDragGridAdapter.DragGridItemHolder) sourceView.getTag()).itemImageItem;
                                            ItemImageDragGridAdapter sourceGridAdapter = (ItemImageDragGridAdapter) ((GridView) sourceView.getParent()).getAdapter();
                                            ItemImageItem targetItemImageItem = ((ItemImageDragGridAdapter.DragGridItemHolder) view.getTag()).itemImageItem;
                                            // A drop on the add entry leaves the order unchanged
                                            // and returns false, so no image ever moves after the
                                            // add button.
                                            if (targetItemImageItem.getItemImageId().equals("-1")) break;
                                            // The target index is read before the source is
                                            // removed, so the source takes the target's place and
                                            // the others shift. For [A, B, C, +], dropping A on C
                                            // gives index 2; removing A leaves [B, C, +], and
                                            // inserting gives [B, C, A, +]. Dropping C on A gives
                                            // index 0 and yields [C, A, B, +].
                                            int targetIndex = itemItem.getItemImages().indexOf(targetItemImageItem);
                                            itemItem.getItemImages().remove(sourceItemImageItem);
                                            itemItem.getItemImages().add(targetIndex, sourceItemImageItem);
                                            // The reorder changes itemItem's list in place, and
                                            // notifying the adapter redraws the grid in the new
                                            // order.
                                            sourceGridAdapter.notifyDataSetChanged();
                                        } else {
                                            break;
                                        }
                                    // A view must return true for ACTION_DRAG_STARTED to keep
                                    // receiving the later events of the same drag.
                                    case DragEvent.ACTION_DRAG_STARTED:
                                    case DragEvent.ACTION_DRAG_LOCATION:
                                    case DragEvent.ACTION_DRAG_ENTERED:
                                    case DragEvent.ACTION_DRAG_EXITED:
                                    case DragEvent.ACTION_DRAG_ENDED:
                                        return true;
                                    default:
                                        break;
                                }

                                return false;
                            }
                        });
                    }

                    // getChildAt takes an index among visible children, so the adapter position is
                    // offset by the first visible position. With position 3 scrolled to the top, a
                    // long press at position 5 uses child 2.
                    View view2 = parent.getChildAt(position - parent.getFirstVisiblePosition());
                    final View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view2);
                    // The clip data is only a required argument; the drop handler never reads it.
                    final ClipData data = ClipData.newPlainText("Drag", "Image");
                    view2.startDrag(data, shadowBuilder, view2, 0);
                }

                // Returning false leaves the long press marked as not consumed.
                return false;
            }
        });

        // The adapter is given itemItem itself. The code below edits itemItem's lists in place and
        // then calls notifyDataSetChanged.
        gridAdapter = new ItemImageDragGridAdapter(itemItem, this);

        gridView.setAdapter(gridAdapter);
        gridView.setVisibility(View.VISIBLE);

        // refreshGridData runs before the first render to add the "-1" add entry if the list lacks
        // it. loadData starts the category fetch, and refreshUI fills the labels, with the
        // category shown as loading until that fetch returns.
        refreshGridData();
        loadData();
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK, such as a cancelled editor, leaves itemItem unchanged.
        // Each editor returns an ItemItem under "itemItem" as a separate deserialized object, so
        // only the fields that editor owns are copied onto itemItem.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_EDIT_ITEM_NAME) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setItemName(extraItemItem.getItemName());

                refreshUI();
            } else if (requestCode == ACTIVITY_EDIT_ITEM_PRICE || requestCode == ACTIVITY_ITEM_PRICE) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setPrice(extraItemItem.getPrice());

                // Variations are matched by id in a nested loop, so only variations present in
                // both lists take the new price. For n variations this makes n×n id comparisons.
                for (ItemVariationItem variation1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem variation2 : extraItemItem.getItemVariations()) {
                        if (variation1.getItemVariationId().equals(variation2.getItemVariationId())) {
                            variation1.setPrice(variation2.getPrice());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_VARIATION) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setItemVariations(extraItemItem.getItemVariations());

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_DESCRIPTION) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setItemDescriptionItems(extraItemItem.getItemDescriptionItems());
                itemItem.setItemDescriptionSupported(extraItemItem.isItemDescriptionSupported());
            } else if (requestCode == ACTIVITY_ITEM_ON_SALE || requestCode == ACTIVITY_EDIT_ITEM_ON_SALE) {
                // Both the sale price and the expiry date are copied, first for the item and then
                // for each variation matched by id.
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setOnSalePrice(extraItemItem.getOnSalePrice());
                itemItem.setOnSaleExpiryDate(extraItemItem.getOnSaleExpiryDate());

                for (ItemVariationItem variation1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem variation2 : extraItemItem.getItemVariations()) {
                        if (variation1.getItemVariationId().equals(variation2.getItemVariationId())) {
                            variation1.setOnSalePrice(variation2.getOnSalePrice());
                            variation1.setOnSaleExpiryDate(variation2.getOnSaleExpiryDate());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_POSTAGE || requestCode == ACTIVITY_EDIT_ITEM_POSTAGE) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setPostage(extraItemItem.getPostage());

                for (ItemVariationItem variation1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem variation2 : extraItemItem.getItemVariations()) {
                        if (variation1.getItemVariationId().equals(variation2.getItemVariationId())) {
                            variation1.setPostage(variation2.getPostage());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_WEIGHT || requestCode == ACTIVITY_EDIT_ITEM_WEIGHT) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setWeight(extraItemItem.getWeight());

                for (ItemVariationItem variation1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem variation2 : extraItemItem.getItemVariations()) {
                        if (variation1.getItemVariationId().equals(variation2.getItemVariationId())) {
                            variation1.setWeight(variation2.getWeight());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_SKU || requestCode == ACTIVITY_EDIT_ITEM_SKU) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setSku(extraItemItem.getSku());

                for (ItemVariationItem variation1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem variation2 : extraItemItem.getItemVariations()) {
                        if (variation1.getItemVariationId().equals(variation2.getItemVariationId())) {
                            variation1.setSku(variation2.getSku());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_STOCK || requestCode == ACTIVITY_EDIT_ITEM_STOCK) {
                Bundle extras = intent.getExtras();
                ItemItem extraItemItem = (ItemItem)extras.getSerializable("itemItem");
                itemItem.setStock(extraItemItem.getStock());

                for (ItemVariationItem variation1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem variation2 : extraItemItem.getItemVariations()) {
                        if (variation1.getItemVariationId().equals(variation2.getItemVariationId())) {
                            variation1.setStock(variation2.getStock());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == PICK_IMAGE) {
                if (intent.getData() != null) {
                    addImageToUI(intent.getData());
                    gridAdapter.notifyDataSetChanged();
                } else if (intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();

                    // Example: with seven images present and three picked, the first two are
                    // added, reaching nine removes the add entry, and the third returns at the
                    // cap.
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        Uri uri = clipData.getItemAt(index).getUri();
                        addImageToUI(uri);
                    }

                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the menu that showingMenu names; category entries take the category names as titles.
     * Every entry shares view.getId(), so onContextItemSelected must match on titles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (showingMenu == MENU_CATEGORY) {
            for(CategoryItem categoryItem : this.categories) {
                menu.add(Menu.NONE, view.getId(), Menu.NONE, categoryItem.getCategoryName());
            }

            menu.add(Menu.NONE, view.getId(), Menu.NONE, "取消");
        } else if (showingMenu == MENU_FEATURED) {
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "开启");
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "关闭");
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "取消");
        } else if (showingMenu == MENU_IMAGE) {
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "查看原图");
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "设置为默认图片");
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "删除");
            menu.add(Menu.NONE, view.getId(), Menu.NONE, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // The "取消" entry exists in every menu and closes it without changing anything.
        if (item.getTitle().equals("取消")) {
            return false;
        } else {
            // Titles are compared with category names in list order and the first match is
            // applied. If two categories share a name, only the first one can be picked.
            if (showingMenu == MENU_CATEGORY) {
                for(CategoryItem categoryItem : categories) {
                    if(item.getTitle().equals(categoryItem.getCategoryName())) {
                        itemItem.setCategoryId(categoryItem.getCategoryId());
                        refreshUI();
                        break;
                    }
                }
            } else if (showingMenu == MENU_FEATURED) {
                // Every entry except "关闭" leaves the flag at "1", so "开启" turns it on.
                itemItem.setFeatured("1");

                if(item.getTitle().equals("关闭")) {
                    itemItem.setFeatured("0");
                }

                refreshUI();
            } else if (showingMenu == MENU_IMAGE) {
                if (item.getTitle() == "设置为默认图片") {
                    if (selectedItemImageItem != null) {
                        // Setting the default only stores the image's name as the thumbnail. The
                        // grid redraw then shows the change.
                        itemItem.setThumbnail(selectedItemImageItem.getImageName());
                        gridAdapter.notifyDataSetChanged();
                    }
                } else if (item.getTitle() == "删除") {
                    if (selectedItemImageItem != null) {
                        // The loop walks backward, so removing index i does not shift entries it
                        // has not visited yet, and every entry with the selected name is removed.
                        // If a removed entry was the thumbnail, the thumbnail is cleared before
                        // the removal.
                        for (int i = itemItem.getItemImages().size() - 1; i >= 0; i--) {
                            if (itemItem.getItemImages().get(i).getImageName().equals(selectedItemImageItem.getImageName())) {
                                if (itemItem.getThumbnail().equals(itemItem.getItemImages().get(i).getImageName())) {
                                    itemItem.setThumbnail("");
                                }

                                itemItem.getItemImages().remove(i);
                            }
                        }

                        // Once the thumbnail is cleared, an image with id "0" takes its place. The
                        // loop has no break, so the last such image wins. If there is none,
                        // refreshGridData picks the first entry, provided the list still holds
                        // more than the add entry.
                        if (itemItem.getThumbnail().equals("")) {
                            for (ItemImageItem image : itemItem.getItemImages()) {
                                if (image.getItemImageId().equals("0")) {
                                    itemItem.setThumbnail(image.getImageName());
                                }
                            }
                        }

                        // refreshGridData also puts the add entry back when a deletion drops the
                        // count below nine.
                        refreshGridData();
                    }
                } else if (item.getTitle() == "查看原图") {
                    // The viewer gets fresh copies carrying only the name and id of entries with
                    // id 0 or above, which leaves out the add entry.
                    ArrayList<ItemImageItem> images = new ArrayList<>();

                    for (ItemImageItem image : itemItem.getItemImages()) {
                        if (Integer.valueOf(image.getItemImageId()) >= 0) {
                            ItemImageItem newImage = new ItemImageItem();
                            newImage.setImageName(image.getImageName());
                            newImage.setItemImageId(image.getItemImageId());
                            images.add(newImage);
                        }
                    }

                    Intent listIntent = new Intent(this, ViewItemImageActivity.class);
                    listIntent.putExtra("imageItems", images);
                    // The index is the selected entry's position in the full list. The add entry
                    // is always kept last, so each image has the same position in the filtered
                    // copy.
                    listIntent.putExtra("index", itemItem.getItemImages().indexOf(selectedItemImageItem));
                    startActivity(listIntent);
                } else {
                    // An unknown title in the image menu is reported as not handled.
                    return false;
                }

                gridAdapter.notifyDataSetChanged();
            }

            return true;
        }
    }

    @Override
    public void onBackPressed() {
        backConfirm();
    }

    /**
     * Leaving discards the unsaved item. Only the positive button finishes the activity; the
     * negative button has no listener, so it just closes the dialog.
     */
    private void backConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("您确定要离开吗？")
                .setMessage("商品还未上架，离开后数据不会保留。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CreateItemActivity.this.finish();
                    }
                })
                .setNegativeButton("不离开", null)
                .show();
    }

    private void addImageToUI(Uri imageUri) {
        // Counts every entry except the add entry. At nine, the pick is dropped without any
        // message.
        int existingCount = 0;

        for (ItemImageItem existing : itemItem.getItemImages()) {
            if (!existing.getItemImageId().equals("-1")) existingCount++;
        }

        if (existingCount >= 9) return;

        // The oriented loader is tried first, and the plain decoder only when it returns null;
        // both are passed 1024 and 1024. If both fail, an error toast appears and nothing is
        // added.
        Bitmap photo = AppGlobal.getCorrectlyOrientedImage(this, imageUri, 1024, 1024);
        if (photo == null) photo = AppGlobal.decodeUri(imageUri, getContentResolver(), 1024, 1024);
        if (photo == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
            return;
        }

        ItemImageItem image = new ItemImageItem();
        // Id "0" marks an image that exists only on the device. uploadItemImages sends only these
        // entries and replaces the id with the server's after a successful upload.
        image.setItemImageId("0");
        image.setItemId(itemItem.getItemId());
        // The name is the current time in milliseconds followed by ".jpg". The bitmap is saved
        // locally under that name so the later upload can read it back.
        image.setImageName(System.currentTimeMillis() + ".jpg");
        ImageManager.getInstance().saveLocalItemImageBitmap(image.getImageName(), photo);

        // Inserting at size - 1 puts the image just before the last entry. That entry is the add
        // entry whenever fewer than nine images exist, which the cap check above guarantees here.
        itemItem.getItemImages().add(itemItem.getItemImages().size() - 1, image);
        // On an item with no thumbnail, the first image added becomes the thumbnail.
        if (itemItem.getThumbnail().equals("")) itemItem.setThumbnail(image.getImageName());

        refreshGridData();
    }

    /**
     * Restores the list's rules after any change. The thumbnail must name an entry in the list,
     * the add entry is present below nine images and absent at nine, and the reorder hint shows
     * only with two or more images.
     */
    private void refreshGridData() {
        boolean needsThumbnail = true;

        // A thumbnail name that matches no entry counts as missing, the same as an empty one.
        if (!TextUtils.isEmpty(itemItem.getThumbnail())) {
            boolean hasThumbnail = false;

            for (ItemImageItem image : itemItem.getItemImages()) {
                if (image.getImageName().equals(itemItem.getThumbnail())) hasThumbnail = true;
            }

            if (hasThumbnail) {
                needsThumbnail = false;
            }
        }

        // More than one entry means there is at least one image besides the add entry. Because the
        // add entry stays last, the first entry is then a real image. A list holding only the add
        // entry leaves the thumbnail as it is.
        if (itemItem.getItemImages().size() > 1 && needsThumbnail) {
            itemItem.setThumbnail(itemItem.getItemImages().get(0).getImageName());
        }

        int imageCount = 0;
        boolean hasAddButton = false;

        for (ItemImageItem image : itemItem.getItemImages()) {
            if (image.getItemImageId().equals("-1")) {
                hasAddButton = true;
            } else {
                imageCount++;
            }
        }

        // At nine images the add entry is removed, and the loop breaks at once, because continuing
        // a for-each after a removal throws ConcurrentModificationException.
        if (imageCount >= 9) {
            for (ItemImageItem image : itemItem.getItemImages()) {
                if (image.getItemImageId().equals("-1")) {
                    itemItem.getItemImages().remove(image);
                    break;
                }
            }
        } else {
            // Below nine, an add entry is appended at the end only if none exists, so repeated
            // calls never create a second one.
            if (hasAddButton == false) {
                ItemImageItem additionalButtonItemImageItem = new ItemImageItem();
                additionalButtonItemImageItem.setItemImageId("-1");
                itemItem.getItemImages().add(additionalButtonItemImageItem);
            }
        }

        itemImagesLabelText.setText("长按图片并拖动可排序");

        // Reordering needs at least two images, so the hint stays hidden for zero or one.
        if (imageCount > 1) {
            itemImagesLabelText.setVisibility(View.VISIBLE);
        } else {
            itemImagesLabelText.setVisibility(View.GONE);
        }

        gridAdapter.notifyDataSetChanged();
    }

    private void pickImageFromAlbum() {
        try {
            // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE lets the user pick several images.
            // Those come back in ClipData, which onActivityResult reads under PICK_IMAGE.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.setType("image/*");

            startActivityForResult(Intent.createChooser(i, "选择照片"), PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    private void loadData() {
        // Fetches the shop's categories. The new list is assigned only after every entry has
        // parsed, so a failure partway leaves categories as it was and shows a toast.
        new ServiceAdapter("create_item/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String state, JSONObject jsonObject) {
                if (state.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataJSONObj = jsonObject.getJSONObject("return_data");
                        JSONArray categoriesJSONArray = returnDataJSONObj.getJSONArray("categories");
                        ArrayList<CategoryItem> newCategories = new ArrayList<>();

                        for (int index = 0; index < categoriesJSONArray.length(); index++) {
                            CategoryItem category = new CategoryItem(categoriesJSONArray.getJSONObject(index));
                            newCategories.add(category);
                        }

                        categories = newCategories;

                        refreshUI();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void refreshUI() {
        nameText.setText(itemItem.getItemName());

        // Null here means the category fetch has not succeeded yet.
        if (categories == null) {
            categoryText.setText("加载中");
        } else {
            // Shown when no category id matches the item's. The loop has no break, so if ids
            // repeat, the last match is shown.
            String categoryName = "未知";

            for (CategoryItem category : categories) {
                if (category.getCategoryId().equals(itemItem.getCategoryId())) {
                    categoryName = category.getCategoryName();
                }
            }

            categoryText.setText(categoryName);
        }

        priceText.setText(getPriceValue());

        // Any featured value other than "1" displays as off.
        if (itemItem.getFeatured().equals("1")) {
            featuredText.setText("开启");
        } else {
            featuredText.setText("关闭");
        }

        onSaleText.setText(getOnSaleValue());
        variationText.setText(getVariationValue());
        postageText.setText(getPostageValue());
        weightText.setText(getWeightValue());
        skuText.setText(getSKUValue());
        stockText.setText(getStockValue());
    }

    private String getPriceValue() {
        // The price and postage labels both use the symbol of the shop's sale currency.
        String symbol = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency()).getCurrencySymbol();

        // With variations, the label is the range of variation prices, each parsed with
        // Double.valueOf, which throws on non-numeric text. For prices 10, 25 and 10, min is 10
        // and max is 25, giving symbol+10 " - " symbol+25 in money format. Equal prices give a
        // single value.
        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem variationItem0 = itemItem.getItemVariations().get(0);
            double maxPrice = Double.valueOf(variationItem0.getPrice());
            double minPrice = Double.valueOf(variationItem0.getPrice());

            for (int index = 1; index < itemItem.getItemVariations().size(); index++) {
                ItemVariationItem variationItem = itemItem.getItemVariations().get(index);
                maxPrice = Math.max(Double.valueOf(variationItem.getPrice()), maxPrice);
                minPrice = Math.min(Double.valueOf(variationItem.getPrice()), minPrice);
            }

            if (maxPrice == minPrice) {
                return symbol + AppGlobal.moneyFormatString(minPrice);
            } else {
                return symbol + AppGlobal.moneyFormatString(minPrice) + " - " + symbol + AppGlobal.moneyFormatString(maxPrice);
            }
        } else {
            // Without variations, the item's own price string is shown as stored, without money
            // formatting.
            return symbol + itemItem.getPrice();
        }
    }

    private String getVariationValue() {
        if (itemItem.getItemVariations().size() > 0) {
            // Shows the number of variations, or "无" when there are none.
            return String.valueOf(itemItem.getItemVariations().size());
        } else {
            return "无";
        }
    }

    private String getOnSaleValue() {
        // Counts the variations whose on-sale expiry date passes isDateAfterToday. If all pass,
        // the label is "开启"; if some pass, "部分开启"; if none pass, "未开启". For three variations with
        // two passing dates, the label is "部分开启".
        if (itemItem.getItemVariations().size() > 0) {
            int count = 0;

            for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                if (AppGlobal.isDateAfterToday(variationItem.getOnSaleExpiryDate())) {
                    count++;
                }
            }

            if (count == itemItem.getItemVariations().size()) {
                return "开启";
            } else if (count > 0) {
                return "部分开启";
            } else {
                return "未开启";
            }
        } else {
            // Without variations, the item's own expiry date alone decides the label.
            if (AppGlobal.isDateAfterToday(itemItem.getOnSaleExpiryDate())) {
                return "开启";
            } else {
                return "未开启";
            }
        }
    }

    private String getPostageValue() {
        String symbol = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency()).getCurrencySymbol();

        // Builds the same min/max range as the price label. The loop starts at index 0, so the
        // first variation is compared with itself, which leaves the range unchanged.
        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem variationItem0 = itemItem.getItemVariations().get(0);
            double maxPostage = Double.valueOf(variationItem0.getPostage());
            double minPostage = Double.valueOf(variationItem0.getPostage());

            for (int index = 0; index < itemItem.getItemVariations().size(); index++) {
                ItemVariationItem variationItem = itemItem.getItemVariations().get(index);
                maxPostage = Math.max(Double.valueOf(variationItem.getPostage()), maxPostage);
                minPostage = Math.min(Double.valueOf(variationItem.getPostage()), minPostage);
            }

            if (maxPostage == minPostage) {
                return symbol + AppGlobal.moneyFormatString(minPostage);
            } else {
                return symbol + AppGlobal.moneyFormatString(minPostage) + " - " + symbol + AppGlobal.moneyFormatString(maxPostage);
            }
        } else {
            // Without variations, the stored postage string follows the symbol unformatted.
            return symbol + itemItem.getPostage();
        }
    }

    private String getWeightValue() {
        // Weights use the same range logic but carry no currency symbol, and they still go through
        // moneyFormatString.
        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem variationItem0 = itemItem.getItemVariations().get(0);
            double maxWeight = Double.valueOf(variationItem0.getWeight());
            double minWeight = Double.valueOf(variationItem0.getWeight());

            for (int index = 0; index < itemItem.getItemVariations().size(); index++) {
                ItemVariationItem variationItem = itemItem.getItemVariations().get(index);
                maxWeight = Math.max(Double.valueOf(variationItem.getWeight()), maxWeight);
                minWeight = Math.min(Double.valueOf(variationItem.getWeight()), minWeight);
            }

            if (maxWeight == minWeight) {
                return AppGlobal.moneyFormatString(maxWeight);
            } else {
                return AppGlobal.moneyFormatString(minWeight) + " - " + AppGlobal.moneyFormatString(maxWeight);
            }
        } else {
            // Without variations, the item's stored weight text is returned unchanged.
            return itemItem.getWeight();
        }
    }

    private String getSKUValue() {
        // Counts the non-empty SKUs across the item and all its variations. None gives "-",
        // exactly one gives that SKU, and more than one gives "多个编号". Item "" with variations "A"
        // and "" gives "A"; item "X" with variation "A" counts 2.
        String sku = "";
        int count = 0;

        if (!itemItem.getSku().equals("")) {
            count = 1;
            sku = itemItem.getSku();
        }

        if (itemItem.getItemVariations().size() > 0) {
            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                if (!itemVariationItem.getSku().equals("")) {
                    count++;
                    sku = itemVariationItem.getSku();
                }
            }
        }

        if (count == 0) {
            sku = "-";
        } else if (count > 1) {
            sku = "多个编号";
        }

        return sku;
    }

    private String getStockValue() {
        // Stocks are parsed with Integer.valueOf, so each must be whole-number text. The range
        // uses "-" without spaces, unlike the price range: stocks 4, 9 and 6 give "4-9".
        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem variationItem0 = itemItem.getItemVariations().get(0);
            int maxStock = Integer.valueOf(variationItem0.getStock());
            int minStock = Integer.valueOf(variationItem0.getStock());

            for (int index = 0; index < itemItem.getItemVariations().size(); index++) {
                ItemVariationItem variationItem = itemItem.getItemVariations().get(index);
                maxStock = Math.max(Integer.valueOf(variationItem.getStock()), maxStock);
                minStock = Math.min(Integer.valueOf(variationItem.getStock()), minStock);
            }

            if (maxStock == minStock) {
                return String.valueOf(maxStock);
            } else {
                return minStock + "-" + maxStock;
            }
        } else {
            // Without variations, the stored stock text is shown.
            return itemItem.getStock();
        }
    }

    /**
     * Each press handler sends a serialized copy of itemItem under "itemItem". The edited copy
     * comes back in onActivityResult under the matching request code.
     */
    public void namePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, EditItemNameActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_NAME);
    }

    public void categoryPress(View view) {
        // Does nothing until categories have loaded, because the menu is built from that list.
        if (categories != null) {
            showingMenu = MENU_CATEGORY;
            // Registering, opening and unregistering in one go shows the menu for this tap only.
            // The view is not left set up for long-press menus.
            this.registerForContextMenu(view);
            this.openContextMenu(view);
            this.unregisterForContextMenu(view);
        }
    }

    /**
     * With variations, the per-variation price screen opens. Without them, the single price editor
     * opens with "update" set to UPDATE_ITEM. Either way, onActivityResult copies back the item
     * price and the price of each variation matched by id.
     */
    public void pricePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemPriceActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_ITEM_PRICE);
        } else {
            bundle.putInt("update", EditItemPriceActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemPriceActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_PRICE);
        }
    }

    /**
     * The description result replaces the section list and its supported flag. Sections are
     * uploaded only after the item has been created.
     */
    public void descriptionPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, ItemDescriptionActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, ACTIVITY_ITEM_DESCRIPTION);
    }

    public void morePropertiesPress(View view) {
        // A one-way reveal: the button section hides and the extra fields stay visible.
        morePropertiesButtonSection.setVisibility(View.GONE);
        morePropertiesSection.setVisibility(View.VISIBLE);
    }

    public void featuredPress(View view) {
        // Opens the on/off menu; onContextItemSelected stores "1" or "0" in featured.
        showingMenu = MENU_FEATURED;
        this.registerForContextMenu(view);
        this.openContextMenu(view);
        this.unregisterForContextMenu(view);
    }

    /**
     * The only editor that can change how many variations exist; its list replaces itemItem's
     * whole list.
     */
    public void variationPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, ItemVariationActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, ACTIVITY_ITEM_VARIATION);
    }

    /**
     * Branches on variations the same way as pricePress.
     */
    public void onSalePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemOnSaleActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_ITEM_ON_SALE);
        } else {
            bundle.putInt("update", EditItemOnSaleActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemOnSaleActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_ON_SALE);
        }
    }

    /**
     * Same branching for postage, with results copied for the item and for each variation matched
     * by id.
     */
    public void postagePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemPostageActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_ITEM_POSTAGE);
        } else {
            bundle.putInt("update", EditItemPostageActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemPostageActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_POSTAGE);
        }
    }

    /**
     * Same branching for weight.
     */
    public void weightPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemWeightActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_ITEM_WEIGHT);
        } else {
            bundle.putInt("update", EditItemWeightActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemWeightActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_WEIGHT);
        }
    }

    /**
     * Same branching for SKU.
     */
    public void skuPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemSKUActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_ITEM_SKU);
        } else {
            bundle.putInt("update", EditItemSKUActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemSKUActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_SKU);
        }
    }

    /**
     * Same branching for stock.
     */
    public void stockPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemStockActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_ITEM_STOCK);
        } else {
            bundle.putInt("update", EditItemStockActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemStockActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_STOCK);
        }
    }

    /**
     * One step of the description upload chain. Each step takes the next section, advances the
     * index before any network call, and starts at most one upload. Its callback calls this method
     * again on success or failure, so a failed section is reported with a toast and skipped. When
     * the index passes the end, the chain moves on to uploadItemImages.
     */
    private void uploadItemDescription() {
        dialog.setMessage("上传商品描述中 ...");

        boolean uploading = false;

        if (this.nextUploadingDescriptionIndex < itemItem.getItemDescriptionItems().size()) {
            uploadingItemDescriptionItem = itemItem.getItemDescriptionItems().get(this.nextUploadingDescriptionIndex);

            this.nextUploadingDescriptionIndex++;

            if (uploadingItemDescriptionItem.getContentType().equals("image")) {
                // Image sections are read from local storage by name. If the bitmap is missing,
                // uploading stays false and the section is skipped at once.
                Bitmap photo = ImageManager.getInstance().localItemImageBitmap(uploadingItemDescriptionItem.getImageName());

                if (photo != null) {
                    uploading = true;

                    ArrayList<Pair<String, String>> formItems = new ArrayList<>();
                    formItems.add(new Pair<String, String>("user_id", AppGlobal.getInstance().getUser().getUserId()));
                    formItems.add(new Pair<String, String>("token", AppGlobal.getInstance().getUser().getToken()));
                    formItems.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                    formItems.add(new Pair<String, String>("item_id", itemItem.getItemId()));

                    // The reply must be JSON with state "success" and an upload_state. Only
                    // "SUCCESS" stores the section id, renames the local file to the server's
                    // image_name, and makes the section use that name.
                    ImageManager.getInstance().uploadImage(AppGlobal.getItemDescriptionImageUploadHandlerEndpoint(), formItems, "description_image", uploadingItemDescriptionItem.getImageName(), photo, new ImageManager.ImageUploadListener() {
                        public void onComplete(String result, String response) {
                            if (!TextUtils.isEmpty(response) && AppGlobal.isStringValidJSON(response)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String state = jsonObject.getString("state");

                                    if (state.equals("success")) {
                                        JSONObject returnDataJSONObj = jsonObject.getJSONObject("return_data");

                                        if (returnDataJSONObj.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJSONObj.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJSONObj.getString("upload_state").equals("SUCCESS")) {
                                            uploadingItemDescriptionItem.setSectionId(returnDataJSONObj.getString("section_id"));

                                            String fileName = returnDataJSONObj.getString("image_name");

                                            ImageManager.getInstance().renameItemImage(uploadingItemDescriptionItem.getImageName(), fileName);

                                            uploadingItemDescriptionItem.setImageName(fileName);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            }

                            // Runs after every outcome, including exceptions, so the chain always
                            // moves on.
                            uploadItemDescription();
                        }
                    });
                }

            } else if (uploadingItemDescriptionItem.getContentType().equals("text")) {
                uploading = true;

                // A return_data of "ERROR" means the server refused the text; any other value is
                // stored as the new section id.
                new ServiceAdapter("add_item_description_text/add_text", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String state, JSONObject jsonObject) {
                        if (state.equals("SUCCESS")) {
                            try {
                                String returnData = jsonObject.getString("return_data");

                                if (returnData.equals("ERROR")) {
                                    Toast.makeText(getApplicationContext(), "添加失败，请检查是否有版本更新。如您使用的是最新版本仍有问题，请联系我们。", Toast.LENGTH_LONG).show();
                                } else {
                                    uploadingItemDescriptionItem.setSectionId(returnData);
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        uploadItemDescription();
                    }
                }).execute(
                        new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("item_id", itemItem.getItemId()),
                        new Pair<String, String>("text_content", uploadingItemDescriptionItem.getTextContent()));
            } else if (uploadingItemDescriptionItem.getContentType().equals("video")) {
                uploading = true;

                // Video sections send the provider and URL and read return_data the same way as
                // text sections.
                new ServiceAdapter("add_item_description_video/add_video", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String state, JSONObject jsonObject) {
                        if (state.equals("SUCCESS")) {
                            try {
                                String returnData = jsonObject.getString("return_data");

                                if (returnData.equals("ERROR")) {
                                    Toast.makeText(getApplicationContext(), "添加失败，请检查是否有版本更新。如您使用的是最新版本仍有问题，请联系我们。", Toast.LENGTH_LONG).show();
                                } else {
                                    uploadingItemDescriptionItem.setSectionId(returnData);
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        uploadItemDescription();
                    }
                }).execute(
                        new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, String>("item_id", itemItem.getItemId()),
                        new Pair<String, String>("video_provider", uploadingItemDescriptionItem.getVideoProvider()),
                        new Pair<String, String>("video_url", uploadingItemDescriptionItem.getVideoUrl()));
            }

            // Covers sections with no local bitmap and content types other than image, text and
            // video. The next step runs at once on this thread, so a run of skipped sections
            // recurses once for each.
            if (uploading == false) {
                uploadItemDescription();
            }
        } else {
            uploadItemImages();
        }
    }

    /**
     * The image step of the chain. It starts after the description step, or straight from the save
     * reply when there are no sections, and ends by dismissing the dialog and returning the
     * created item as RESULT_OK.
     */
    private void uploadItemImages() {
        dialog.setMessage("上传商品图片中 ...");

        boolean uploading = false;

        // Walks every entry. The "-1" add-button placeholder, when present, has no file to upload
        // and is passed over because only "0" entries are sent. The index moves forward before the
        // upload starts, so the callback resumes with the next image.
        if (this.nextUploadingImageIndex < itemItem.getItemImages().size()) {
            uploadingItemImageItem = itemItem.getItemImages().get(nextUploadingImageIndex);

            this.nextUploadingImageIndex++;

            if (uploadingItemImageItem.getItemImageId().equals("0")) {
                ArrayList<Pair<String, String>> formItems = new ArrayList<>();

                formItems.add(new Pair<String, String>("user_id", AppGlobal.getInstance().getUser().getUserId()));
                formItems.add(new Pair<String, String>("token", AppGlobal.getInstance().getUser().getToken()));
                formItems.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                formItems.add(new Pair<String, String>("item_id", itemItem.getItemId()));
                // The thumbnail flag comes from comparing this entry's local name with itemItem's
                // thumbnail. Every image is sent with the fixed position "10".
                formItems.add(new Pair<String, String>("is_thumbnail", itemItem.getThumbnail().equals(uploadingItemImageItem.getImageName()) ? "1" : "0"));
                formItems.add(new Pair<String, String>("position", "10"));

                Bitmap photo = ImageManager.getInstance().localItemImageBitmap(uploadingItemImageItem.getImageName());

                // A missing local bitmap leaves uploading false, so the entry is skipped.
                if (photo != null) {
                    uploading = true;

                    ImageManager.getInstance().uploadImage(AppGlobal.getItemImageUploadHandlerEndpoint(), formItems, "item_image", uploadingItemImageItem.getImageName(), photo, new ImageManager.ImageUploadListener() {
                        public void onComplete(String result, String response) {
                            if (TextUtils.isEmpty(response) || AppGlobal.isStringValidJSON(response) == false) {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String state = jsonObject.getString("state");

                                    if (state.equals("success")) {
                                        JSONObject returnDataJSONObj = jsonObject.getJSONObject("return_data");

                                        if (returnDataJSONObj.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJSONObj.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJSONObj.getString("upload_state").equals("SUCCESS")) {
                                            // On success, the entry takes the server's image id,
                                            // so it is no longer "0". The local file and the entry
                                            // both take the server's image name, and if the server
                                            // marks the image as thumbnail, the thumbnail follows
                                            // that new name.
                                            uploadingItemImageItem.setItemImageId(returnDataJSONObj.getString("image_id"));
                                            uploadingItemImageItem.setItemId(itemItem.getItemId());

                                            String fileName = returnDataJSONObj.getString("image_name");

                                            ImageManager.getInstance().renameItemImage(uploadingItemImageItem.getImageName(), fileName);

                                            uploadingItemImageItem.setImageName(fileName);

                                            if(returnDataJSONObj.getString("is_thumbnail").equals("1")) {
                                                itemItem.setThumbnail(uploadingItemImageItem.getImageName());
                                            }

                                            // Redraws the grid with the new names while the dialog
                                            // is still showing.
                                            refreshGridData();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            }

                            // Runs after every outcome, so one failed image does not stop the
                            // rest.
                            uploadItemImages();
                        }
                    });
                }
            }

            if (uploading == false) {
                uploadItemImages();
            }
        } else {
            // All entries are handled, so the dialog closes. The caller gets the item, carrying
            // the server's ids and names for every upload that succeeded.
            dialog.dismiss();

            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * The on-screen back button uses the same confirmation as the back key.
     */
    public void backButtonPress(View view) {
        backConfirm();
    }

    public void saveButtonPress(View view) {
        // The name is the only field checked before sending. An empty or null name shows a toast
        // and nothing is sent.
        if (TextUtils.isEmpty(itemItem.getItemName())) {
            Toast.makeText(getApplicationContext(), "请输入名称", Toast.LENGTH_LONG).show();
        } else {
            // One list per variation field, filled in variation order, so index i of every list
            // describes the same variation. The server receives them as parallel arrays.
            ArrayList<String> v = new ArrayList<>();
            ArrayList<String> p = new ArrayList<>();
            ArrayList<String> s = new ArrayList<>();
            ArrayList<String> postage = new ArrayList<>();
            ArrayList<String> weight = new ArrayList<>();
            ArrayList<String> sku = new ArrayList<>();
            ArrayList<String> sp = new ArrayList<>();
            ArrayList<String> sd = new ArrayList<>();

            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                v.add(itemVariationItem.getVariationValue());
                p.add(itemVariationItem.getPrice());
                s.add(itemVariationItem.getStock());
                postage.add(itemVariationItem.getPostage());
                weight.add(itemVariationItem.getWeight());
                sku.add(itemVariationItem.getSku());
                sp.add(itemVariationItem.getOnSalePrice());
                sd.add(itemVariationItem.getOnSaleExpiryDate());
            }

            // A non-cancelable dialog blocks the screen from here until the chain ends or a
            // failure dismisses it.
            dialog = new ProgressDialog(CreateItemActivity.this);
            dialog.setMessage("上传商品信息中 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(CreateItemActivity.this, R.drawable.loading_progress));
            dialog.show();

            new ServiceAdapter("create_item/create_item", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String state, JSONObject jsonObject) {
                    if (state.equals("SUCCESS")) {
                        try {
                            ItemItem newItem = new ItemItem(jsonObject.getJSONObject("return_data"));

                            // An item id of "-1" means creation failed, and "0" means the name
                            // already exists. In both cases the dialog closes and the user can
                            // edit and save again.
                            if (newItem.getItemId().equals("-1")) {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "创建商品失败", Toast.LENGTH_LONG).show();
                            } else if (newItem.getItemId().equals("0")) {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "商品名称已经存在", Toast.LENGTH_LONG).show();
                            } else {
                                // The local images, description sections and thumbnail are copied
                                // onto the server's item before it replaces the draft. The upload
                                // chain then finds them together with the new item id.
                                newItem.setItemImages(itemItem.getItemImages());
                                newItem.setItemDescriptionItems(itemItem.getItemDescriptionItems());
                                newItem.setThumbnail(itemItem.getThumbnail());

                                itemItem = newItem;

                                // The adapter has to follow the replacement, because the uploads
                                // write into the new object.
                                gridAdapter.updateItemItem(itemItem);

                                // Descriptions upload first and hand over to images when done.
                                // Without descriptions, images upload only if the list holds more
                                // than one entry, since a lone entry is the add entry; if there is
                                // nothing to upload, the result returns at once.
                                if (itemItem.getItemDescriptionItems().size() > 0) {
                                    uploadItemDescription();
                                } else if (itemItem.getItemImages().size() > 1) {
                                    uploadItemImages();
                                } else {
                                    dialog.dismiss();

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("itemItem", itemItem);

                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);

                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            // A parse error in the reply also closes the dialog and shows the
                            // failure toast.
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "创建商品失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "创建商品失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(
                    new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("name", itemItem.getItemName()),
                    new Pair<String, String>("category_id", itemItem.getCategoryId()),
                    new Pair<String, String>("price", itemItem.getPrice()),
                    new Pair<String, String>("stock", itemItem.getStock()),
                    new Pair<String, String>("postage", itemItem.getPostage()),
                    new Pair<String, String>("weight", itemItem.getWeight()),
                    new Pair<String, String>("sku", itemItem.getSku()),
                    new Pair<String, String>("featured", itemItem.getFeatured()),
                    new Pair<String, String>("onsale_price", itemItem.getOnSalePrice()),
                    new Pair<String, String>("onsale_expiry_date", itemItem.getOnSaleExpiryDate()),
                    new Pair<String, Object>("variation_value", v.toArray()),
                    new Pair<String, Object>("variation_price", p.toArray()),
                    new Pair<String, Object>("variation_stock", s.toArray()),
                    new Pair<String, Object>("variation_postage", postage.toArray()),
                    new Pair<String, Object>("variation_weight", weight.toArray()),
                    new Pair<String, Object>("variation_sku", sku.toArray()),
                    new Pair<String, Object>("variation_onsale_price", sp.toArray()),
                    new Pair<String, Object>("variation_onsale_expiry_date", sd.toArray()));
        }
    }
}
