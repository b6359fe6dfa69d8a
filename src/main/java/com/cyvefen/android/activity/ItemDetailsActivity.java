/*
 * Shows one shop item's details and lets the merchant edit it. Field taps open an editor activity
 * or a context menu, their results are merged back into the shared ItemItem, and refreshUI redraws
 * the screen. Images live in itemItem's image list together with an entry whose id is "-1", which
 * acts as the upload button; refreshGridData maintains that entry and the thumbnail. The
 * drag-and-drop, delete, set-default and upload paths all change that list before notifying
 * gridAdapter. loadData must succeed before the image and category features work, because it
 * creates gridAdapter and fills categories; closing the screen hands the item back with an
 * "update" or "delete" action.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.ItemImageDragGridAdapter;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;
import com.cyvefen.android.view.ShareView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edit screen for one ItemItem; setupShareView and showShareView are inherited rather than
 * declared here.
 */
public class ItemDetailsActivity extends BasicActivity {
    /**
     * Values stored in showingMenu so onCreateContextMenu and onContextItemSelected know which of
     * the four menus is open; they only need to differ from each other and from the initial 0.
     */
    private static final int MENU_CATEGORY = 978;
    private static final int MENU_FEATURED = 769;
    private static final int MENU_IMAGE = 770;
    private static final int MENU_MORE = 628;

    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult. The
     * EDIT_ codes launch the single-value editors used when the item has no variations, the others
     * launch the per-variation screens, and each pair shares one case.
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
     * Request code for the document picker started in pickImageFromAlbum.
     */
    private static final int PICK_IMAGE = 565;

    /**
     * The item being edited, read from the launching intent. Edits change it in place, and it is
     * put in the result bundle when the screen closes.
     */
    private ItemItem itemItem;
    /**
     * Null until loadData succeeds; while it is null, refreshUI shows the loading label and
     * categoryPress does nothing.
     */
    private ArrayList<CategoryItem> categories = null;
    /**
     * Image picked by a tap in the grid; the image menu actions in onContextItemSelected act on
     * it.
     */
    private ItemImageItem selectedItemImageItem;
    /**
     * Created only on loadData's success path, so it is null until the first load succeeds; the
     * grid stays GONE until then.
     */
    private ItemImageDragGridAdapter gridAdapter;
    /**
     * Most recent upload progress dialog; each upload also keeps its own reference, so several
     * running uploads each dismiss their own dialog.
     */
    private ProgressDialog dialog;
    /**
     * Written only by setUIForProcessing; suspendButtonPress and deleteButtonPress ignore presses
     * while it is true.
     */
    private boolean requestProcessing = false;
    /**
     * Selects the menu the next context menu builds and handles; the initial 0 matches no MENU_
     * value, so onCreateContextMenu adds nothing until one is set.
     */
    private int showingMenu = 0;

    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private ImageButton moreButton;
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
    private Button suspendButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_details);

        // The launching intent must carry a serialized ItemItem under "itemItem"; without extras
        // this line throws.
        itemItem = (ItemItem) getIntent().getExtras().getSerializable("itemItem");

        // 页面元件初始化

        loadingProgressBar = (ProgressBar) findViewById(R.id.itemDetailsProgressBar);
        backButton = (ImageButton) findViewById(R.id.itemDetailsBackButton);
        moreButton = (ImageButton) findViewById(R.id.itemDetailsMoreButton);
        gridView = (GridView) findViewById(R.id.itemDetailsImageGridView);
        itemImagesLabelText = (TextView) findViewById(R.id.itemDetailsImagesLabel);                   // 商品图片标题
        nameText = (TextView) findViewById(R.id.itemDetailsNameText);                                 // 商品名称
        categoryText = (TextView) findViewById(R.id.itemDetailsCategoryText);                         // 分类
        priceText = (TextView) findViewById(R.id.itemDetailsPriceText);                               // 售价
        featuredText = (TextView) findViewById(R.id.itemDetailsFeaturedText);
        onSaleText = (TextView) findViewById(R.id.itemDetailsOnSaleText);
        variationText = (TextView) findViewById(R.id.itemDetailsVariationText);
        postageText = (TextView) findViewById(R.id.itemDetailsPostageText);
        weightText = (TextView) findViewById(R.id.itemDetailsWeightText);
        skuText = (TextView) findViewById(R.id.itemDetailsSKUText);
        stockText = (TextView) findViewById(R.id.itemDetailsStockText);

        morePropertiesButtonSection = (LinearLayout) findViewById(R.id.itemDetailsMorePropertiesButtonSection);
        morePropertiesSection = (LinearLayout) findViewById(R.id.itemDetailsMorePropertiesSection);

        suspendButton = (Button) findViewById(R.id.itemDetailsSuspendButton);
        deleteButton = (Button) findViewById(R.id.itemDetailsDeleteButton);

        // 注册长按手势
        registerForContextMenu((View)moreButton);

        // moreButton was registered for context menus just above, so moreButtonPress can open its
        // menu without registering each time. The trailing constants list the share targets
        // offered: the WeChat targets get the name, the price summary text, the item link and a
        // thumbnail bitmap, Facebook gets only the name and link, and copy puts the link on the
        // clipboard.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int type) {
                switch (type) {
                    case ShareView.SHARE_WE_CHAT_MESSAGE:
                        // 微信好友
                        SocialNetwork.wxMessageShareLink(ItemDetailsActivity.this, itemItem.getItemName(), getPriceValue(), getItemLink(), getItemThumbnailBitmap());
                        break;
                    case ShareView.SHARE_WE_CHAT_MOMENT:
                        // 微信朋友圈
                        SocialNetwork.wxMomentShareLink(ItemDetailsActivity.this, itemItem.getItemName(), getPriceValue(), getItemLink(), getItemThumbnailBitmap());
                        break;
                    case ShareView.SHARE_FACEBOOK:
                        // Facebook
                        SocialNetwork.fbShareLink(ItemDetailsActivity.this, itemItem.getItemName(), getItemLink());
                        break;
                    case ShareView.SHARE_COPY:
                        // 复制链接
                        AppGlobal.setClipboard(ItemDetailsActivity.this, getItemLink());
                        Toast.makeText(getApplicationContext(), "商品链接已复制到剪贴板", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }, ShareView.SHARE_WE_CHAT_MESSAGE,
                ShareView.SHARE_WE_CHAT_MOMENT,
                ShareView.SHARE_FACEBOOK,
                ShareView.SHARE_COPY);

        // 商品图片 grid view
        gridView.setVisibility(View.GONE);
        // Taps on a real image open the image menu, and a tap on the upload entry opens the
        // picker.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                // Ignores positions at or past the end of the image list.
                if (position < itemItem.getItemImages().size()) {
                    selectedItemImageItem = itemItem.getItemImages().get(position);
                    // Image ids are numeric strings: real images have ids of zero or more and the
                    // upload entry has -1, so any other negative id does nothing.
                    if (Integer.valueOf(selectedItemImageItem.getItemImageId()) >= 0) {
                        // 非上传图片按钮

                        showingMenu = MENU_IMAGE;

                        // The grid is registered only for this call, so a plain long press never
                        // pops the image menu; showingMenu is set first because
                        // onCreateContextMenu reads it.
                        registerForContextMenu(parentView);
                        openContextMenu(view);
                        unregisterForContextMenu(parentView);
                    } else if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == -1) {
                        // 上传图片按钮

                        pickImageFromAlbum();
                    }
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View view, final int position, long id) {
                // Only real images start a drag; the upload entry cannot be moved.
                if (position > -1) {
                    if (!itemItem.getItemImages().get(position).getItemImageId().equals("-1")) {
                        for (int i = 0, len = parentView.getChildCount(); i < len; i++) {
                            // Every cell visible right now gets a drop listener, replacing any
                            // left by an earlier drag. Returning true for ACTION_DRAG_STARTED is
                            // what keeps a cell receiving the later drag events.
                            parentView.getChildAt(i).setOnDragListener(new View.OnDragListener() {
                                @Override
                                public boolean onDrag(View v, DragEvent event) {
                                    switch (event.getAction()) {
                                        case DragEvent.ACTION_DRAG_STARTED:

                                            break;
                                        case DragEvent.ACTION_DRAG_LOCATION:

                                            break;
                                        case DragEvent.ACTION_DRAG_ENTERED:

                                            break;
                                        case DragEvent.ACTION_DRAG_EXITED:

                                            break;
                                        case DragEvent.ACTION_DROP:

                                            // The local state is the cell being dragged, so a drop
                                            // back onto that same cell is ignored.
                                            if (event.getLocalState() == v) return false;

                                            View liftedView = (View) event.getLocalState();

                                            // Each cell's tag is the adapter's holder, which
                                            // carries the ItemImageItem that cell shows.
                                            ItemImageItem liftedImageItem = ((ItemImageDragGridAdapter.DragGridItemHolder) liftedView.getTag()).itemImageItem;

                                            ItemImageDragGridAdapter adapter = (ItemImageDragGridAdapter) ((GridView) liftedView.getParent()).getAdapter();
                                            ItemImageItem originalImageItem = ((ItemImageDragGridAdapter.DragGridItemHolder) v.getTag()).itemImageItem;

                                            // The lifted image is removed and reinserted at the
                                            // target's old index. With [A, B, C, +], dragging A
                                            // onto C gives from = 2; removing A leaves [B, C, +],
                                            // and inserting at 2 gives [B, C, A, +]. Dragging C
                                            // onto A gives from = 0 and [C, A, B, +].
                                            int from = itemItem.getItemImages().indexOf(originalImageItem);

                                            itemItem.getItemImages().remove(liftedImageItem);
                                            itemItem.getItemImages().add(from, liftedImageItem);

                                            adapter.notifyDataSetChanged();

                                            // The new order is sent as the list of real image ids,
                                            // skipping the upload entry.
                                            ArrayList<String> imageIds = new ArrayList<>();

                                            for (ItemImageItem imageItem : itemItem.getItemImages()) {
                                                if (!imageItem.getItemImageId().equals("-1")) {
                                                    imageIds.add(imageItem.getItemImageId());
                                                }
                                            }

                                            // 上传照片位置更新
                                            setUIForProcessing(true, false, false);

                                            // The local order has already changed; on any failure
                                            // only a toast is shown, and the list keeps the new
                                            // order.
                                            new ServiceAdapter("item_details/update_item_images_position", true, new ServiceAdapter.Listener() {
                                                @Override
                                                public void onComplete(String state, JSONObject result) {
                                                    if (state.equals("SUCCESS")) {
                                                        try {
                                                            if (!result.getString("return_data").equals("SUCCESS")) {
                                                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                            }
                                                        } catch (Exception e) {
                                                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                    }

                                                    // Runs for every reply, so the busy state set before
                                                    // the request always ends here.
                                                    setUIForProcessing(false, false, false);
                                                }
                                            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()), new Pair("image_ids", imageIds.toArray()));

                                            break;
                                        case DragEvent.ACTION_DRAG_ENDED:

                                            break;
                                        default:

                                            return false;
                                    }

                                    return true;
                                }
                            });
                        }

                        // The adapter position is converted to a child index, because the grid
                        // only holds views for visible cells; position 7 with first visible
                        // position 4 is child 3.
                        View targetView = parentView.getChildAt(position - parentView.getFirstVisiblePosition());
                        // The pressed view is passed as local state, so the drop handler can read
                        // the lifted item from its tag.
                        targetView.startDrag(ClipData.newPlainText("Drag", "Image"), new View.DragShadowBuilder(targetView), targetView, 0);
                    }
                }

                // Returns false even when a drag was started.
                return false;
            }
        });

        // refreshUI runs at once with categories still null, showing the loading label; loadData
        // calls it again once data arrives.
        loadData();
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled editor changes nothing. Each case reads the edited item the editor returns
        // under "itemItem" and copies only its own fields into itemItem.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_EDIT_ITEM_NAME:

                    // Only the name is taken from the returned item; all other fields keep their
                    // current values.
                    itemItem.setItemName(((ItemItem) data.getExtras().getSerializable("itemItem")).getItemName());

                    refreshUI();

                    break;
                case ACTIVITY_EDIT_ITEM_PRICE:
                case ACTIVITY_ITEM_PRICE:

                    ItemItem priceItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    itemItem.setPrice(priceItem.getPrice());

                    // Per-variation values are matched by variation id. Returned variations with
                    // no local match are ignored, and local ones with no returned match keep their
                    // old values; the on-sale, postage, weight, SKU and stock cases below repeat
                    // this merge.
                    for (ItemVariationItem variationItem1 : itemItem.getItemVariations()) {
                        for (ItemVariationItem variationItem2 : priceItem.getItemVariations()) {
                            if (variationItem1.getItemVariationId().equals(variationItem2.getItemVariationId())) {
                                variationItem1.setPrice(variationItem2.getPrice());
                            }
                        }
                    }

                    refreshUI();

                    break;
                case ACTIVITY_ITEM_DESCRIPTION:

                    ItemItem descriptionItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    // No refreshUI call here, because refreshUI shows no description field.
                    itemItem.setItemDescriptionItems(descriptionItem.getItemDescriptionItems());
                    itemItem.setItemDescriptionSupported(descriptionItem.isItemDescriptionSupported());

                    break;
                case ACTIVITY_ITEM_VARIATION:

                    ItemItem variationItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    // That editor can add or remove variations, so the whole list is replaced
                    // instead of merged, and refreshUI recomputes every variation summary.
                    itemItem.setItemVariations(variationItem.getItemVariations());

                    refreshUI();

                    break;
                case ACTIVITY_EDIT_ITEM_ON_SALE:
                case ACTIVITY_ITEM_ON_SALE:

                    ItemItem onSaleItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    // Both the sale price and its expiry date are copied, because getOnSaleValue
                    // decides the shown state from expiry dates.
                    itemItem.setOnSalePrice(onSaleItem.getOnSalePrice());
                    itemItem.setOnSaleExpiryDate(onSaleItem.getOnSaleExpiryDate());
                    for (ItemVariationItem variationItem1 : itemItem.getItemVariations()) {
                        for (ItemVariationItem variationItem2 : onSaleItem.getItemVariations()) {
                            if (variationItem1.getItemVariationId().equals(variationItem2.getItemVariationId())) {
                                variationItem1.setOnSalePrice(variationItem2.getOnSalePrice());
                                variationItem1.setOnSaleExpiryDate(variationItem2.getOnSaleExpiryDate());
                            }
                        }
                    }

                    refreshUI();

                    break;
                case ACTIVITY_EDIT_ITEM_POSTAGE:
                case ACTIVITY_ITEM_POSTAGE:

                    ItemItem postageItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    // Item-level postage first, then the per-variation values by id, as in the
                    // price case.
                    itemItem.setPostage(postageItem.getPostage());

                    for (ItemVariationItem variationItem1 : itemItem.getItemVariations()) {
                        for (ItemVariationItem variationItem2 : postageItem.getItemVariations()) {
                            if (variationItem1.getItemVariationId().equals(variationItem2.getItemVariationId())) {
                                variationItem1.setPostage(variationItem2.getPostage());
                            }
                        }
                    }

                    refreshUI();

                    break;
                case ACTIVITY_EDIT_ITEM_WEIGHT:
                case ACTIVITY_ITEM_WEIGHT:

                    ItemItem weightItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    // Item-level weight first, then the variation weights merged by id.
                    itemItem.setWeight(weightItem.getWeight());

                    for (ItemVariationItem variationItem1 : itemItem.getItemVariations()) {
                        for (ItemVariationItem variationItem2 : weightItem.getItemVariations()) {
                            if (variationItem1.getItemVariationId().equals(variationItem2.getItemVariationId())) {
                                variationItem1.setWeight(variationItem2.getWeight());
                            }
                        }
                    }

                    refreshUI();

                    break;
                case ACTIVITY_EDIT_ITEM_SKU:
                case ACTIVITY_ITEM_SKU:

                    ItemItem skuItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    // Item-level SKU first, then the variation SKUs merged by id; getSKUValue
                    // counts both.
                    itemItem.setSku(skuItem.getSku());

                    for (ItemVariationItem variationItem1 : itemItem.getItemVariations()) {
                        for (ItemVariationItem variationItem2 : skuItem.getItemVariations()) {
                            if (variationItem1.getItemVariationId().equals(variationItem2.getItemVariationId())) {
                                variationItem1.setSku(variationItem2.getSku());
                            }
                        }
                    }

                    refreshUI();

                    break;
                case ACTIVITY_EDIT_ITEM_STOCK:
                case ACTIVITY_ITEM_STOCK:

                    ItemItem stockItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                    // Item-level stock first, then the variation stocks merged by id.
                    itemItem.setStock(stockItem.getStock());

                    for (ItemVariationItem variationItem1 : itemItem.getItemVariations()) {
                        for (ItemVariationItem variationItem2 : stockItem.getItemVariations()) {
                            if (variationItem1.getItemVariationId().equals(variationItem2.getItemVariationId())) {
                                variationItem1.setStock(variationItem2.getStock());
                            }
                        }
                    }

                    refreshUI();

                    break;
                case PICK_IMAGE:
                    // A single pick arrives as getData; when several are picked, they arrive as
                    // ClipData. Each image starts its own upload, and the grid is notified once
                    // after all of them are queued.
                    if (data.getData() != null) {
                        addImageToUI(data.getData());

                        gridAdapter.notifyDataSetChanged();
                    } else if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();

                        for (int i = 0, len = clipData.getItemCount(); i < len; i++) {
                            ClipData.Item item = clipData.getItemAt(i);

                            addImageToUI(item.getUri());
                        }

                        gridAdapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Builds the menu that showingMenu selects. Every entry shares group 0, the view id and
        // order 0, so onContextItemSelected tells them apart only by title.
        if (showingMenu == MENU_CATEGORY) {

            // 分类菜单

            for (CategoryItem category : categories) {
                // One entry per category name; if two categories share a name, selecting it maps
                // to the first one in the list.
                menu.add(0, v.getId(), 0, category.getCategoryName() );
            }

            menu.add(0, v.getId(), 0, "取消");
        } else if (showingMenu == MENU_FEATURED) {

            // 推荐选项

            menu.add( 0, v.getId(), 0, "开启");
            menu.add( 0, v.getId(), 0, "关闭");
            menu.add( 0, v.getId(), 0, "返回");
        } else if (showingMenu == MENU_MORE) {

            // 更多菜单

            menu.add( 0, v.getId(), 0, "分享商品");
            menu.add( 0, v.getId(), 0, "生成扫码下单图片");
            menu.add( 0, v.getId(), 0, "查看结算价格");
            menu.add( 0, v.getId(), 0, "取消");
        } else if (showingMenu == MENU_IMAGE) {

            // 选择图片菜单

            menu.add( 0, v.getId(), 0, "查看原图");
            menu.add( 0, v.getId(), 0, "设置为默认图片");
            menu.add( 0, v.getId(), 0, "删除");
            menu.add( 0, v.getId(), 0, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // The cancel and back entries close every menu type without changes.
        if (item.getTitle().equals("取消") || item.getTitle().equals("返回")) {

            return false;
        } else if (showingMenu == MENU_CATEGORY) {

            // 更新所属分类

            CategoryItem selectedCategory = null;

            // Finds the category whose name equals the selected title and stops at the first
            // match.
            for (CategoryItem category : categories) {
                if (item.getTitle().equals(category.getCategoryName())) {
                    selectedCategory = category;

                    break;
                }
            }

            // A title with no matching category changes nothing.
            if (selectedCategory == null) {
                return true;
            }

            // The new category is applied and shown at once. The listener restores the toolbar,
            // and on failure the previous category.
            final String previousCategoryId = itemItem.getCategoryId();
            itemItem.setCategoryId(selectedCategory.getCategoryId());

            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            // The request sends the category already written into itemItem, which is the newly
            // selected one.
            new ServiceAdapter("item_details/update_item_category_id", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String state, JSONObject result) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!state.equals("SUCCESS")) {
                        itemItem.setCategoryId(previousCategoryId);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()), new Pair("category_id", itemItem.getCategoryId()));

            // Redraws before the reply arrives, so the new category shows at once.
            refreshUI();
        } else if (showingMenu == MENU_FEATURED) {

            // 是否推荐商品

            final String previousFeatured = itemItem.getFeatured();
            // Any title other than the off entry sets featured to "1"; in practice that is the on
            // entry. The off entry sets "0".
            itemItem.setFeatured("1");

            if (item.getTitle().equals("关闭")) {
                itemItem.setFeatured("0");
            }

            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            // Same pattern as the category update: the change is applied and shown now, then
            // restored with a toast if the request fails.
            new ServiceAdapter("item_details/update_item_featured", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String state, JSONObject result) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!state.equals("SUCCESS")) {
                        itemItem.setFeatured(previousFeatured);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()), new Pair("featured", itemItem.getFeatured()));

            refreshUI();
        } else if (showingMenu == MENU_MORE) {
            // More menu actions: the settlement-price and QR-image screens receive the item
            // through extras and are started without a request code, so they return nothing here.
            // The share entry shows the share view set up in onCreate.
            if (item.getTitle() == "查看结算价格") {
                Bundle b = new Bundle();

                b.putSerializable("itemItem", itemItem);

                Intent intent = new Intent(this, ItemDetailsExchangePriceActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            } else if (item.getTitle() == "分享商品") {
                showShareView();
            } else if (item.getTitle() == "生成扫码下单图片") {
                Bundle b = new Bundle();

                b.putSerializable("itemItem", itemItem);

                Intent intent = new Intent(this, ItemInfoAndQRCodeActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        } else if (showingMenu == MENU_IMAGE) {
            // Set as default: the thumbnail is switched locally before the request and restored
            // with a toast if the request fails; notifying the grid lets the adapter show the new
            // default at once.
            if (item.getTitle() == "设置为默认图片") {
                if (selectedItemImageItem != null) {
                    final String previousThumbnail = itemItem.getThumbnail();
                    itemItem.setThumbnail(selectedItemImageItem.getImageName());

                    gridAdapter.notifyDataSetChanged();

                    setUIForProcessing(true, false, false);

                    new ServiceAdapter("item_details/update_item_thumbnail", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String state, JSONObject result) {
                            setUIForProcessing(false, false, false);
                            if (!state.equals("SUCCESS")) {
                                itemItem.setThumbnail(previousThumbnail);
                                gridAdapter.notifyDataSetChanged();
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()), new Pair("thumbnail", itemItem.getThumbnail()));
                }
            } else if (item.getTitle() == "删除") {
                if (selectedItemImageItem != null) {
                    // Walks backwards, so removing index i does not shift entries that are still
                    // to be checked; every entry with the selected image name is removed.
                    for (int i = itemItem.getItemImages().size() - 1; i >= 0; i--) {
                        if (itemItem.getItemImages().get(i).getImageName().equals(selectedItemImageItem.getImageName())) {

                            // 删除缩略图
                            if (itemItem.getThumbnail().equals(itemItem.getItemImages().get(i).getImageName())) {
                                // An empty thumbnail makes refreshGridData propose the first
                                // remaining entry as the new thumbnail.
                                itemItem.setThumbnail("");
                            }

                            itemItem.getItemImages().remove(i);
                        }
                    }

                    // The image is already gone from the list when the delete request is sent.
                    setUIForProcessing(true, false, false);

                    new ServiceAdapter("item_details/delete_item_image", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String state, JSONObject result) {
                            setUIForProcessing(false, false, false);

                            // Rebuilds the grid whatever the reply. refreshGridData adds the
                            // upload entry back if the count dropped below 9 and requests a new
                            // thumbnail when the old one was deleted.
                            refreshGridData();
                        }
                    }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()), new Pair("image_name", selectedItemImageItem.getImageName()));
                }
            } else if (item.getTitle() == "查看原图") {
                // Only real images (id zero or above) go to the viewer, as new ItemImageItem
                // objects that hold just the name and the id.
                ArrayList<ItemImageItem> imageItems = new ArrayList<>();

                for (ItemImageItem imageItem : itemItem.getItemImages()) {
                    if (Integer.valueOf(imageItem.getItemImageId()) >= 0) {
                        ItemImageItem newImageItem = new ItemImageItem();
                        newImageItem.setImageName(imageItem.getImageName());
                        newImageItem.setItemImageId(imageItem.getItemImageId());
                        imageItems.add(newImageItem);
                    }
                }

                Intent intent = new Intent(this, ViewItemImageActivity.class);
                intent.putExtra("imageItems", imageItems);
                // The index comes from the full list. It matches the filtered list as long as the
                // upload entry sits after all real images, which is where refreshGridData appends
                // it and where addImageToUI inserts before it.
                intent.putExtra("index", itemItem.getItemImages().indexOf(selectedItemImageItem));
                startActivity(intent);
            } else {
                return false;
            }

            // Reached by every image action; unknown titles return false above and skip it.
            gridAdapter.notifyDataSetChanged();
        }

        // Consumes the selection for every menu except the cancel and back entries and unmatched
        // image titles.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back returns the edited item with action "update" so the caller can refresh its own
        // copy; backButtonPress builds the same result.
        Bundle b = new Bundle();

        b.putString("action", "update");
        b.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(b);

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Builds the shareable item URL. The default form is a store address built from the shop code,
     * and it is replaced by the shop's own site domain when that is non-empty; the item id is the
     * query value in both forms.
     */
    private String getItemLink() {
        String link = "https://store.example/" + AppGlobal.getInstance().getShop().getShopCode() + "/ref.php?target=item&id=" + itemItem.getItemId();

        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            link = AppGlobal.getInstance().getShop().getSiteDomain() + "/ref.php?target=item&id=" + itemItem.getItemId();
        }

        return link;
    }

    /**
     * Thumbnail for share cards: the bundled default image, unless a thumbnail is set and its file
     * is already cached locally.
     */
    private Bitmap getItemThumbnailBitmap() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_thumbnail_default);

        if (!TextUtils.isEmpty(itemItem.getThumbnail())) {
            Bitmap tmpBitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());

            if (tmpBitmap != null) {
                bitmap = tmpBitmap;
            }
        }

        return bitmap;
    }

    /**
     * Uploads one picked image. Decoding first tries an orientation-corrected bitmap and falls
     * back to a plain decode, both capped at 1024 by 1024, and if both return null only a toast is
     * shown. On success, the server's image is inserted before the upload entry and the cached
     * file is renamed to the server's name.
     */
    private void addImageToUI(Uri uri) {
        Bitmap bitmap = AppGlobal.getCorrectlyOrientedImage(this, uri, 1024, 1024);

        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(uri, getContentResolver(), 1024, 1024);
        }

        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        } else {
            // A non-cancelable spinner dialog blocks the screen for this upload.
            dialog = new ProgressDialog(this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
            dialog.show();

            // Each upload captures its own dialog, and the field is cleared only if no later
            // upload has replaced it. Picking three images runs this method three times: the field
            // ends pointing at the third dialog, and each listener dismisses only its own.
            final ProgressDialog uploadDialog = dialog;

            // The bitmap is cached under a time-based name before upload; the listener gets that
            // name back as localImageName for the rename.
            final String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";

            ImageManager.getInstance().saveLocalItemImageBitmap(filename, bitmap);

            ArrayList<Pair<String, String>> params = new ArrayList<>();

            params.add(new Pair("user_id", AppGlobal.getInstance().getUser().getUserId()));
            params.add(new Pair("token", AppGlobal.getInstance().getUser().getToken()));
            params.add(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
            params.add(new Pair("item_id", itemItem.getItemId()));
            // Asks the server to make this image the thumbnail when the item has none yet.
            params.add(new Pair("is_thumbnail", itemItem.getThumbnail().equals("") ? "1" : "0"));
            params.add(new Pair("position", "10"));

            ImageManager.getInstance().uploadImage(AppGlobal.getItemImageUploadHandlerEndpoint(), params, "item_image", filename, bitmap, new ImageManager.ImageUploadListener() {
                @Override
                public void onComplete(String localImageName, String resultString) {
                    if (uploadDialog.isShowing()) {
                        uploadDialog.dismiss();

                        if (dialog == uploadDialog) {
                            dialog = null;
                        }
                    }

                    // Every failure path ends in a toast and leaves the list unchanged: an empty
                    // or non-JSON reply, a state other than "success", an unknown upload_state, or
                    // a parse exception.
                    if (!TextUtils.isEmpty(resultString) && AppGlobal.isStringValidJSON(resultString)) {
                        try {
                            JSONObject result = new JSONObject(resultString);

                            if (result.getString("state").equals("success")) {
                                JSONObject data = result.getJSONObject("return_data");

                                if (data.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                    Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                } else if (data.getString("upload_state").equals("INVALID_FORMAT")) {
                                    Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                } else if (data.getString("upload_state").equals("SUCCESS")) {
                                    ItemImageItem newImageItem = new ItemImageItem();

                                    newImageItem.setItemImageId(data.getString("image_id"));
                                    newImageItem.setItemId(itemItem.getItemId());
                                    newImageItem.setImageName(data.getString("image_name"));

                                    // Inserted at size - 1, just before the last entry, which is
                                    // the upload entry appended by refreshGridData; [A, +] gives
                                    // index 1 and the list [A, new, +].
                                    itemItem.getItemImages().add(itemItem.getItemImages().size() - 1, newImageItem);

                                    // The cached file takes the server's image name, so later
                                    // lookups by that name find it without a download.
                                    ImageManager.getInstance().renameItemImage(localImageName, newImageItem.getImageName());

                                    // The server says whether it made this image the thumbnail,
                                    // and the local thumbnail follows that answer.
                                    if (data.getString("is_thumbnail").equals("1")) {
                                        itemItem.setThumbnail(newImageItem.getImageName());
                                    }

                                    // Removes the upload entry once there are 9 real images and
                                    // redraws the grid.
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
                    } else {
                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Restores the image-list rules after a change: the thumbnail must name an existing image, and
     * the list ends with exactly one upload entry (id "-1") while there are fewer than 9 real
     * images. It also shows the sort hint only when there is something to reorder.
     */
    private void refreshGridData() {
        // 缩略图判断

        boolean thumbnailNeedsUpdate = false;

        // The thumbnail needs replacing when it is empty or names no image in the list.
        if (!TextUtils.isEmpty(itemItem.getThumbnail())) {
            boolean exist = false;

            for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                if (itemImageItem.getImageName().equals(itemItem.getThumbnail())) {
                    exist = true;
                }
            }

            if (!exist) {
                thumbnailNeedsUpdate = true;
            }
        } else {
            thumbnailNeedsUpdate = true;
        }

        // A replacement is requested only when the list has more than one entry, so a list holding
        // only the upload entry sends nothing; the request proposes the first entry as the
        // thumbnail.
        if ((itemItem.getItemImages().size() > 1) && thumbnailNeedsUpdate) {
            setUIForProcessing(true, false, false);

            new ServiceAdapter("item_details/update_item_thumbnail", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String state, JSONObject result) {
                    if (state.equals("SUCCESS")) {
                        try {
                            if (result.getString("return_data").equals("SUCCESS")) {
                                // Only a confirmed reply changes the local thumbnail; a successful
                                // call redraws the grid in either case.
                                itemItem.setThumbnail(itemItem.getItemImages().get(0).getImageName());
                            }

                            gridAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "更新预览图失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "更新预览图失败", Toast.LENGTH_LONG).show();
                    }

                    setUIForProcessing(false, false, false);
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()), new Pair("thumbnail", itemItem.getItemImages().get(0).getImageName()));
        }

        // count is the number of real images; the loop also notes whether an upload entry already
        // exists.
        int count = 0;
        boolean hasUploadImageButton = false;

        for (ItemImageItem item : itemItem.getItemImages()) {
            if (item.getItemImageId().equals("-1")) {
                hasUploadImageButton = true;
            } else {
                count += 1;
            }
        }

        // At 9 or more real images the upload entry is removed, and the loop breaks right after
        // the removal so the for-each does not go on over the changed list. Below 9, one entry is
        // appended at the end if missing: 8 images and no entry gives [8 images, +], and a ninth
        // upload then removes the +.
        if (count >= 9) {
            for (ItemImageItem item : itemItem.getItemImages()) {
                if (item.getItemImageId().equals("-1")) {
                    itemItem.getItemImages().remove(item);
                    break;
                }
            }
        } else if (!hasUploadImageButton) {
            ItemImageItem item = new ItemImageItem();

            item.setItemImageId("-1");

            itemItem.getItemImages().add(item);
        }

        // The sort hint is shown only with two or more real images, since a single image has
        // nothing to reorder.
        itemImagesLabelText.setText("长按图片并拖动可排序");
        if (count > 1) {
            itemImagesLabelText.setVisibility(View.VISIBLE);
        } else {
            itemImagesLabelText.setVisibility(View.GONE);
        }

        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the system document picker for images with multiple selection allowed; results arrive
     * in onActivityResult under PICK_IMAGE. If the chooser cannot be started, a toast is shown.
     */
    private void pickImageFromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the item's images and the shop's categories. The success path replaces the image
     * list, stores categories, creates and shows the grid adapter, starts downloads for images not
     * cached locally, then adds the upload entry and redraws. A failed request, or a parse error
     * before the adapter is set, shows a toast and leaves the grid hidden.
     */
    private void loadData() {
        new ServiceAdapter("item_details/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String state, JSONObject result) {
                if (state.equals("SUCCESS")) {
                    try {
                        JSONObject data = result.getJSONObject("return_data");

                        // 图片

                        JSONArray images = data.getJSONArray("item_images");

                        ArrayList<ItemImageItem> tempItemImages = new ArrayList<>();

                        for (int i = 0; i < images.length(); i++) {
                            tempItemImages.add(new ItemImageItem(images.getJSONObject(i)));
                        }

                        // The server's list replaces the local one entirely, so the upload entry
                        // is added afterwards by refreshGridData.
                        itemItem.setItemImages(tempItemImages);

                        // 分类

                        JSONArray categoryItems = data.getJSONArray("categories");

                        ArrayList<CategoryItem> tempCategories = new ArrayList<>();

                        for (int i = 0; i < categoryItems.length(); i++) {
                            tempCategories.add(new CategoryItem(categoryItems.getJSONObject(i)));
                        }

                        categories = tempCategories;

                        // The adapter gets itemItem itself, so changes to its image list show
                        // after notifyDataSetChanged.
                        gridAdapter = new ItemImageDragGridAdapter(itemItem, ItemDetailsActivity.this);
                        gridView.setAdapter(gridAdapter);
                        gridView.setVisibility(View.VISIBLE);

                        // Each image missing from the local cache is downloaded in the background,
                        // and the grid is redrawn after each successful download.
                        for (ItemImageItem imageItem : itemItem.getItemImages()) {
                            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(imageItem.getImageName());

                            if (bitmap == null) {
                                ImageManager.getInstance().downloadItemImage(imageItem.getImageName(), new ImageManager.ImageDownloadListener() {
                                    @Override
                                    public void onComplete(String state) {
                                        if (state.equals("SUCCESS")) {
                                            gridAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }

                        // refreshGridData must run after the adapter exists, because it notifies
                        // it.
                        refreshGridData();
                        refreshUI();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()));
    }

    /**
     * Writes every summary field from itemItem and sets the suspend button's look. It only sets
     * texts and backgrounds, so it can be called after each edit or reply.
     */
    private void refreshUI() {

        // 名称

        nameText.setText(itemItem.getItemName());

        // 分类

        if (categories == null) {
            // Categories are still loading, so no name can be resolved yet.
            categoryText.setText("加载中");
        } else {
            String categoryName = "未知";

            // Looks up the category name by id; an id not in the list keeps the unknown label.
            for (CategoryItem category : categories) {
                if (category.getCategoryId().equals(itemItem.getCategoryId())) {
                    categoryName = category.getCategoryName();
                }
            }

            categoryText.setText(categoryName);
        }

        // 价格

        priceText.setText(getPriceValue());

        // 推荐

        if (itemItem.getFeatured().equals("1")) {
            featuredText.setText("开启");
        } else {
            featuredText.setText("关闭");
        }

        // 特价

        onSaleText.setText(getOnSaleValue());

        // Variation

        variationText.setText(getVariationValue());

        // 邮费

        postageText.setText(getPostageValue());

        // 重量

        weightText.setText(getWeightValue());

        // 编号

        skuText.setText(getSKUValue());

        // 库存

        stockText.setText(getStockValue());

        // 上架/下架

        if (itemItem.getSuspended().equals("1")) {
            suspendButton.setText("上架");
            suspendButton.setBackgroundResource(R.drawable.button_2);
        } else {
            suspendButton.setText("下架");
            suspendButton.setBackgroundResource(R.drawable.button_3);
        }
    }

    /**
     * Price summary. With variations it shows the smallest and largest variation prices as a
     * formatted range, or one value when they are equal; without variations it shows the stored
     * item price string, unformatted. Prices 5, 12.5 and 8 give smallest 5 and largest 12.5, each
     * shown after the currency symbol.
     */
    private String getPriceValue() {
        // The symbol comes from the currency looked up by the shop's sale currency code.
        String currencySymbol = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency()).getCurrencySymbol();

        if (itemItem.getItemVariations().size() > 0) {
            double largestPrice = Double.valueOf(itemItem.getItemVariations().get(0).getPrice());
            double smallestPrice = Double.valueOf(itemItem.getItemVariations().get(0).getPrice());

            for (int i = 1; i < itemItem.getItemVariations().size(); i++) {
                largestPrice = Math.max(Double.valueOf((itemItem.getItemVariations().get(i)).getPrice()), largestPrice);
                smallestPrice = Math.min(Double.valueOf((itemItem.getItemVariations().get(i)).getPrice()), smallestPrice);
            }

            if (largestPrice == smallestPrice) {
                return currencySymbol + AppGlobal.moneyFormatString(smallestPrice);
            } else {
                return currencySymbol + AppGlobal.moneyFormatString(smallestPrice) + " - " + currencySymbol + AppGlobal.moneyFormatString(largestPrice);
            }
        } else {
            return currencySymbol + itemItem.getPrice();
        }
    }

    /**
     * Shows the number of variations, or the none label when there are none.
     */
    private String getVariationValue() {
        String value = "无";

        if (itemItem.getItemVariations().size() > 0) {
            value = String.valueOf(itemItem.getItemVariations().size());
        }

        return value;
    }

    /**
     * Sale state from expiry dates. With variations: all active shows on, some active shows
     * partial, none shows off; for example, 3 variations with 2 future expiry dates give count 2
     * and the partial label. Without variations, the item's own expiry date decides between on and
     * off.
     */
    private String getOnSaleValue() {
        String value = "未开启";

        if (itemItem.getItemVariations().size() > 0) {
            int count = 0;

            for (ItemVariationItem item : itemItem.getItemVariations()) {
                if (AppGlobal.isDateAfterToday(item.getOnSaleExpiryDate())) {
                    count++;
                }
            }

            if (count == itemItem.getItemVariations().size()) {
                value = "开启";
            } else if (count > 0) {
                value = "部分开启";
            }
        } else {
            if (AppGlobal.isDateAfterToday(itemItem.getOnSaleExpiryDate())) {
                value = "开启";
            }
        }

        return value;
    }

    /**
     * Same range logic as getPriceValue, applied to postage values with the sale currency symbol.
     */
    private String getPostageValue() {
        String currencySymbol = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency()).getCurrencySymbol();

        if (itemItem.getItemVariations().size() > 0) {
            double largestPostage = Double.valueOf(itemItem.getItemVariations().get(0).getPostage());
            double smallestPostage = Double.valueOf(itemItem.getItemVariations().get(0).getPostage());

            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                largestPostage = Math.max(Double.valueOf((itemItem.getItemVariations().get(i)).getPostage()), largestPostage);
                smallestPostage = Math.min(Double.valueOf((itemItem.getItemVariations().get(i)).getPostage()), smallestPostage);
            }

            if (largestPostage == smallestPostage) {
                return currencySymbol + AppGlobal.moneyFormatString(smallestPostage);
            } else {
                return currencySymbol + AppGlobal.moneyFormatString(smallestPostage) + " - " + currencySymbol + AppGlobal.moneyFormatString(largestPostage);
            }
        } else {
            return currencySymbol + itemItem.getPostage();
        }
    }

    /**
     * Weight range without a currency symbol, formatted by moneyFormatString; with no variations,
     * the stored weight string is shown as is.
     */
    private String getWeightValue() {
        String value = itemItem.getWeight();

        if (itemItem.getItemVariations().size() > 0) {
            double largestWeight = Double.valueOf(itemItem.getItemVariations().get(0).getWeight());
            double smallestWeight = Double.valueOf(itemItem.getItemVariations().get(0).getWeight());

            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                largestWeight = Math.max(Double.valueOf((itemItem.getItemVariations().get(i)).getWeight()), largestWeight);
                smallestWeight = Math.min(Double.valueOf((itemItem.getItemVariations().get(i)).getWeight()), smallestWeight);
            }

            if (largestWeight == smallestWeight) {
                value = AppGlobal.moneyFormatString(largestWeight);
            } else {
                value = AppGlobal.moneyFormatString(smallestWeight) + " - " + AppGlobal.moneyFormatString(largestWeight);
            }
        }

        return value;
    }

    /**
     * Counts non-empty SKUs on the item and on all variations. None shows "-", exactly one shows
     * that SKU, and more than one shows the several-codes label; for example, an empty item SKU
     * and one variation SKU give count 1 and show that variation's SKU.
     */
    private String getSKUValue() {
        String value = "";
        int count = 0;

        if ( !itemItem.getSku().equals("")) {
            value = itemItem.getSku();
            count += 1;
        }

        if (itemItem.getItemVariations().size() > 0) {
            for (ItemVariationItem variationItem : itemItem.getItemVariations()) {
                if ( !variationItem.getSku().equals("")) {
                    value = variationItem.getSku();
                    count += 1;
                }
            }
        }

        if (count == 0) {
            value = "-";
        } else if (count > 1) {
            value = "多个编号";
        }

        return value;
    }

    /**
     * Stock as an integer range over the variations, or the stored item stock when there are none.
     * Stocks are parsed with Integer.valueOf, so they must be whole numbers; variation stocks 0, 4
     * and 4 show "0 - 4".
     */
    private String getStockValue() {
        String value = itemItem.getStock();

        if (itemItem.getItemVariations().size() > 0) {
            int largestStock = Integer.valueOf(itemItem.getItemVariations().get(0).getStock());
            int smallestStock = Integer.valueOf(itemItem.getItemVariations().get(0).getStock());

            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                largestStock = Math.max(Integer.valueOf((itemItem.getItemVariations().get(i)).getStock()), largestStock);
                smallestStock = Math.min(Integer.valueOf((itemItem.getItemVariations().get(i)).getStock()), smallestStock);
            }

            if (largestStock == smallestStock) {
                value = String.valueOf(largestStock);
            } else {
                value = smallestStock + " - " + largestStock;
            }
        }

        return value;
    }

    /**
     * Enters or leaves the busy state. While busy, the back button is replaced by the progress
     * bar, suspend, delete and the grid are disabled, and the two flags pick in-progress labels
     * for the suspend and delete buttons. Leaving restores all of these and labels suspend from
     * the current suspended value.
     */
    private void setUIForProcessing(boolean status, boolean suspending, boolean deleting) {
        requestProcessing = status;

        if (requestProcessing) {

            // 请求中 ...

            backButton.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            suspendButton.setEnabled(false);
            // The in-progress label follows the current state: a suspended item ("1") is being
            // listed again, otherwise it is being taken down.
            if (suspending) {
                if (itemItem.getSuspended().equals("1")) {
                    suspendButton.setText("上架中 ...");
                } else {
                    suspendButton.setText("下架中 ...");
                }
            } else {
                if (itemItem.getSuspended().equals("1")) {
                    suspendButton.setText("上架");
                } else {
                    suspendButton.setText("下架");
                }
            }
            deleteButton.setEnabled(false);
            if (deleting) {
                deleteButton.setText("删除中 ...");
            } else {
                deleteButton.setText("删除");
            }
            // Disabling the grid blocks image taps and drags while a request is running.
            gridView.setEnabled(false);
        } else {

            // 完成请求

            backButton.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
            suspendButton.setEnabled(true);
            if (itemItem.getSuspended().equals("1")) {
                suspendButton.setText("上架");
            } else {
                suspendButton.setText("下架");
            }
            deleteButton.setEnabled(true);
            deleteButton.setText("删除");
            gridView.setEnabled(true);
        }
    }

    /**
     * Opens the more menu; this relies on the pressed view being registered for context menus,
     * which onCreate does for moreButton.
     */
    public void moreButtonPress(View view) {

        // 更多菜单

        showingMenu = MENU_MORE;
        openContextMenu(view);
    }

    /**
     * Opens the name editor; its result is handled under ACTIVITY_EDIT_ITEM_NAME.
     */
    public void namePress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, EditItemNameActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_NAME);
    }

    /**
     * Does nothing until loadData has filled categories, since the menu is built from them.
     */
    public void categoryPress(View view) {
        if (categories != null) {
            showingMenu = MENU_CATEGORY;

            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    }

    /**
     * Items with variations use the multi-price screen; the others use the single-price editor in
     * UPDATE_ITEM mode. onActivityResult merges both results in the same case.
     */
    public void pricePress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {

            // 多规格页面

            Intent intent = new Intent(this, ItemPriceActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_ITEM_PRICE);
        } else {

            // 单一规格页面

            b.putInt("update", EditItemPriceActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemPriceActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_PRICE);
        }
    }

    /**
     * Opens the description editor; only the description items and the supported flag are taken
     * back.
     */
    public void descriptionPress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, ItemDescriptionActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_ITEM_DESCRIPTION);
    }

    /**
     * Reveals the extra property rows and hides the button that revealed them.
     */
    public void morePropertiesPress(View view) {
        morePropertiesButtonSection.setVisibility(View.GONE);
        morePropertiesSection.setVisibility(View.VISIBLE);
    }

    /**
     * Same register, open and unregister sequence as categoryPress, so only this tap opens the
     * featured menu.
     */
    public void featuredPress(View view) {
        showingMenu = MENU_FEATURED;

        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Opens the variation editor, whose result replaces the whole variation list.
     */
    public void variationPress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, ItemVariationActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_ITEM_VARIATION);
    }

    /**
     * Same split as pricePress: items with variations go to the per-variation sale screen, the
     * others to the single editor in UPDATE_ITEM mode.
     */
    public void onSalePress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemOnSaleActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_ITEM_ON_SALE);
        } else {
            b.putInt("update", EditItemOnSaleActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemOnSaleActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_ON_SALE);
        }
    }

    /**
     * Same split for postage; both request codes are merged by one case.
     */
    public void postagePress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemPostageActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_ITEM_POSTAGE);
        } else {
            b.putInt("update", EditItemPostageActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemPostageActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_POSTAGE);
        }
    }

    /**
     * Same split for weight; both request codes are merged by one case.
     */
    public void weightPress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemWeightActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_ITEM_WEIGHT);
        } else {
            b.putInt("update", EditItemWeightActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemWeightActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_WEIGHT);
        }
    }

    /**
     * Same split for SKU; both request codes are merged by one case.
     */
    public void skuPress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemSKUActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_ITEM_SKU);
        } else {
            b.putInt("update", EditItemSKUActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemSKUActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_SKU);
        }
    }

    /**
     * Same split for stock; both request codes are merged by one case.
     */
    public void stockPress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) {
            Intent intent = new Intent(this, ItemStockActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_ITEM_STOCK);
        } else {
            b.putInt("update", EditItemStockActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemStockActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_STOCK);
        }
    }

    /**
     * The stock log is only viewed, so it is started without a request code.
     */
    public void stockLogPress(View view) {
        Bundle b = new Bundle();

        b.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, ItemStockLogActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Same result as onBackPressed: the item is returned with action "update".
     */
    public void backButtonPress(View view) {
        Bundle b = new Bundle();

        b.putString("action", "update");
        b.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(b);

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Toggles the listing state. Unlike the menu edits, the new value is written to itemItem only
     * after the server confirms; presses are ignored while another request is running.
     */
    public void suspendButtonPress(View view) {
        if ( !requestProcessing) {
            String suspendedStatus = "1";

            // A current value of "1" sends "0", and any other value sends "1".
            if (itemItem.getSuspended().equals("1")) {
                suspendedStatus = "0";
            }

            final String suspended = suspendedStatus;

            // 更新商品

            setUIForProcessing(true, true, false);

            new ServiceAdapter("item_details/update_item_suspended", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String state, JSONObject result) {
                    if (state.equals("SUCCESS")) {
                        try {
                            if (result.getString("return_data").equals("SUCCESS")) {
                                itemItem.setSuspended(suspended);
                            } else {
                                Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                    }

                    // The busy state ends and the button is redrawn whatever the outcome.
                    setUIForProcessing(false, false, false);
                    refreshUI();
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()), new Pair("suspended", suspendedStatus));
        }
    }

    /**
     * Asks for confirmation first; presses are ignored while a request is running. Only a
     * confirmed server success finishes the screen, and a failure keeps it open with a toast.
     */
    public void deleteButtonPress(View view) {
        if ( !requestProcessing) {

            // 弹出确认对话框

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("删除")
                    .setMessage("您确定要删除吗?")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setUIForProcessing(true, false, true);

                            // 删除商品

                            new ServiceAdapter("item_details/delete_item", true, new ServiceAdapter.Listener() {
                                @Override
                                public void onComplete(String state, JSONObject result) {
                                    if (state.equals("SUCCESS")) {
                                        try {
                                            if (result.getString("return_data").equals("SUCCESS")) {

                                                // Return to items.

                                                Bundle b = new Bundle();

                                                // Action "delete" tells the caller to drop the item
                                                // instead of updating it.
                                                b.putString("action", "delete");
                                                b.putSerializable("itemItem", itemItem);

                                                Intent intent = new Intent();
                                                intent.putExtras(b);

                                                setResult(RESULT_OK, intent);

                                                finish();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }

                                    // Runs for every reply, including after finish() on success.
                                    setUIForProcessing(false, false, false);
                                }
                            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("item_id", itemItem.getItemId()));
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

}
