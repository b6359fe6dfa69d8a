/*
 * Shows one shop item and lets the user edit it field by field, sending each change to the server
 * through ServiceAdapter requests. The item arrives as an intent extra. loadData fetches its
 * images and the supplier, category, postage template and tax lists, and refreshUI redraws every
 * row from itemItem and those lists; while a list is still null its rows show a loading state.
 * Small choices go through a context menu whose content depends on showingMenu, while larger edits
 * open other activities whose results onActivityResult merges back by request code. The image grid
 * keeps a placeholder tile for adding pictures, supports drag reordering and uploads picked images
 * one at a time, and leaving the screen hands the edited item back to the caller.
 */
package com.cyvefen.android.activity.item;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemImageDragGridAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemVariationItem;
import com.cyvefen.android.data.ShopTaxItem;
import com.cyvefen.android.data.SupplierItem;
import com.cyvefen.android.view.ShareView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * itemItem is the one mutable model shared by every handler here: each edit writes to it first and
 * then calls refreshUI, or notifies gridAdapter, which was built on the same object. As a result,
 * a later redraw always reflects the latest local state, including values that are still waiting
 * for a server reply.
 */
public class ItemDetailsActivity extends BasicActivity {
    /**
     * Read from the "itemItem" intent extra in onCreate; it is returned to the caller under the
     * same key when the screen closes.
     */
    private ItemItem itemItem;
    /**
     * These four lists stay null until the load request succeeds. Several press handlers and
     * refreshUI branches test for null to mean "still loading" and then do nothing or show a
     * loading label.
     */
    private ArrayList<SupplierItem> suppliers = null;
    private ArrayList<CategoryItem> categories = null;
    private ArrayList<ShopTaxItem> shopTaxes = null;
    private ArrayList<ItemPostageTemplateItem> postageTemplates = null;

    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private ImageButton moreButton;
    private GridView gridView;
    private TextView itemImagesLabelText;
    private TextView nameText;
    private TextView categoryText;
    private TextView priceText;
    private LinearLayout morePropertiesButtonSection;
    private LinearLayout morePropertiesSection;
    private TextView featuredText;
    private TextView sellByWeightText;
    private TextView onSaleText;
    private TextView variationLabelText;
    private TextView variationText;
    private TextView postageTemplateNameLabelText;
    private TextView postageTemplateNameText;
    private TextView weightLabelText;
    private TextView weightText;
    private TextView skuText;
    private TextView popularText;
    private TextView stockText;
    private TextView taxRateLabelText;
    private TextView taxRateText;
    private LinearLayout supplierSection;
    private TextView supplierLabelText;
    private TextView supplierText;
    private LinearLayout purchasePriceSection;
    private TextView purchasePriceLabelText;
    private TextView purchasePriceText;
    private Button suspendButton;
    private Button deleteButton;

    private ItemImageDragGridAdapter gridAdapter;
    /**
     * These values are only compared against showingMenu, so they just need to differ from each
     * other.
     */
    private static final int MENU_MORE = 628;
    private static final int MENU_IMAGE = 770;
    private static final int MENU_SUPPLIER = 771;
    private static final int MENU_TAX = 772;
    private static final int MENU_SELL_BY_WEIGHT = 776;
    private static final int MENU_FEATURED = 769;
    private static final int MENU_POSTAGE_TEMPLATE = 978;

    /**
     * Set just before a context menu is opened. Both onCreateContextMenu and onContextItemSelected
     * branch on it, so it must stay unchanged between building the menu and handling the choice.
     */
    private int showingMenu = 0;

    /**
     * Request codes handed to startActivityForResult; onActivityResult dispatches on them, so each
     * must be unique. The ACTIVITY_ITEM_* code of a field is used when the item has variations and
     * the ACTIVITY_EDIT_ITEM_* code when it has none, and both lead into the same merge branch.
     */
    private static final int ACTIVITY_EDIT_ITEM_POPULAR = 93;
    private static final int ACTIVITY_EDIT_ITEM_NAME = 722;
    private static final int ACTIVITY_EDIT_ITEM_PRICE = 723;
    private static final int ACTIVITY_ITEM_PRICE = 725;
    private static final int ACTIVITY_ITEM_DESCRIPTION = 726;
    private static final int ACTIVITY_ITEM_VARIATION = 728;
    private static final int ACTIVITY_ITEM_ON_SALE = 729;
    private static final int ACTIVITY_EDIT_ITEM_ON_SALE = 730;
    private static final int ACTIVITY_ITEM_POSTAGE_TEMPLATE_ID = 731;
    private static final int ACTIVITY_ITEM_WEIGHT = 733;
    private static final int ACTIVITY_EDIT_ITEM_WEIGHT = 734;
    private static final int ACTIVITY_ITEM_SKU = 735;
    private static final int ACTIVITY_EDIT_ITEM_SKU = 736;
    private static final int ACTIVITY_ITEM_STOCK = 737;
    private static final int ACTIVITY_EDIT_ITEM_STOCK = 738;
    private static final int ACTIVITY_ITEM_PURCHASE_PRICE = 739;
    private static final int ACTIVITY_EDIT_ITEM_PURCHASE_PRICE = 751;

    private static final int ACTIVITY_SELECT_CATEGORY = 873;

    /**
     * Request code for the image picker opened by pickImageFromAlbum; its result is handled by the
     * PICK_IMAGE branch of onActivityResult.
     */
    private static final int PICK_IMAGE = 565;
    /**
     * Queue of locally saved image files waiting to upload. uploadImages always takes the head
     * entry and removes it once the server has replied.
     */
    private ArrayList<String> uploadImageFileNames = new ArrayList<>();
    /**
     * One entry is added for each failed upload, holding the server's upload_state or "ERROR". It
     * is read, then cleared, once the queue is empty.
     */
    private ArrayList<String> uploadImageFileErrorStates = new ArrayList<>();

    /**
     * The image tile last tapped in the grid. The image context menu actions (view, set default,
     * delete) work on it.
     */
    private ItemImageItem selectedItemImageItem;

    /**
     * Set only by setUIForProcessing. The suspend and delete presses check it so that a second
     * request is not started while one is running.
     */
    private boolean requestProcessing = false;

    /**
     * Created just before uploadImages starts and dismissed by uploadImages when the queue runs
     * dry.
     */
    private ProgressDialog uploadDialog = null;

    /**
     * Binds views, wires the share sheet and the grid's tap and drag handlers, then starts the
     * load. The grid stays hidden until the load succeeds, because gridAdapter only exists after
     * that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_details);

        // The launching intent must carry an "itemItem" extra; without it the cast result is null
        // and later reads of itemItem fail.
        itemItem = (ItemItem) getIntent().getExtras().getSerializable("itemItem");

        loadingProgressBar = findViewById(R.id.itemDetailsProgressBar);
        backButton = findViewById(R.id.itemDetailsBackButton);
        moreButton = findViewById(R.id.itemDetailsMoreButton);

        gridView = findViewById(R.id.itemDetailsImageGridView);

        itemImagesLabelText = findViewById(R.id.itemDetailsImagesLabel);

        nameText = findViewById(R.id.itemDetailsNameText);
        categoryText = findViewById(R.id.itemDetailsCategoryText);
        priceText = findViewById(R.id.itemDetailsPriceText);
        featuredText = findViewById(R.id.itemDetailsFeaturedText);
        sellByWeightText = findViewById(R.id.itemDetailsSellByWeightText);
        onSaleText = findViewById(R.id.itemDetailsOnSaleText);
        variationLabelText = findViewById(R.id.itemDetailsVariationLabelText);
        variationText = findViewById(R.id.itemDetailsVariationText);
        postageTemplateNameLabelText = findViewById(R.id.itemDetailsPostageTemplateNameLabelText);
        postageTemplateNameText = findViewById(R.id.itemDetailsPostageTemplateNameText);
        weightLabelText = findViewById(R.id.itemDetailsWeightLabelText);
        weightText = findViewById(R.id.itemDetailsWeightText);
        skuText = findViewById(R.id.itemDetailsSKUText);
        popularText = findViewById(R.id.itemDetailsPopularText);
        stockText = findViewById(R.id.itemDetailsStockText);
        taxRateLabelText = findViewById(R.id.itemDetailsTaxRateLabelText);
        taxRateText = findViewById(R.id.itemDetailsTaxRateText);
        supplierSection = findViewById(R.id.itemDetailsSupplierSection);
        supplierLabelText = findViewById(R.id.itemDetailsSupplierLabelText);
        supplierText = findViewById(R.id.itemDetailsSupplierText);
        purchasePriceSection = findViewById(R.id.itemDetailsPurchasePriceSection);
        purchasePriceLabelText = findViewById(R.id.itemDetailsPurchasePriceLabelText);
        purchasePriceText = findViewById(R.id.itemDetailsPurchasePriceText);
        morePropertiesButtonSection = findViewById(R.id.itemDetailsMorePropertiesButtonSection);
        morePropertiesSection = findViewById(R.id.itemDetailsMorePropertiesSection);
        suspendButton = findViewById(R.id.itemDetailsSuspendButton);
        deleteButton = findViewById(R.id.itemDetailsDeleteButton);

        // The more button stays registered for the screen's lifetime, unlike the other menu
        // sources, which are registered only for a single open.
        registerForContextMenu(moreButton);

        // The share listener builds each share from the current itemItem at tap time. The message
        // and moment shares send name, price text, link and thumbnail bitmap; the Facebook share
        // sends name and link; the copy option puts the link on the clipboard and shows a toast.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int item) {
                switch (item) {
                    case ShareView.SHARE_WE_CHAT_MESSAGE:
                        SocialNetwork.wxMessageShareLink(ItemDetailsActivity.this, itemItem.getItemName(), getPriceValue(), getItemLink(), getItemThumbnailBitmap());
                        break;
                    case ShareView.SHARE_WE_CHAT_MOMENT:
                        SocialNetwork.wxMomentShareLink(ItemDetailsActivity.this, itemItem.getItemName(), getPriceValue(), getItemLink(), getItemThumbnailBitmap());
                        break;
                    case ShareView.SHARE_FACEBOOK:
                        SocialNetwork.fbShareLink(ItemDetailsActivity.this, itemItem.getItemName(), getItemLink());
                        break;
                    case ShareView.SHARE_COPY:
                        AppGlobal.setClipboard(ItemDetailsActivity.this, getItemLink());
                        Toast.makeText(getApplicationContext(), "商品链接已复制到剪贴板", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }, ShareView.SHARE_WE_CHAT_MESSAGE, ShareView.SHARE_WE_CHAT_MOMENT, ShareView.SHARE_FACEBOOK, ShareView.SHARE_COPY);

        // Hidden so that no tile can be tapped before loadData has set the adapter; the load
        // callback makes it visible.
        gridView.setVisibility(View.GONE);
        // A tap on a real image opens the image menu, while a tap on the placeholder tile, whose
        // id is "-1", opens the picker instead.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the image list so that a tap beyond the model's
                // size is ignored.
                if (position < itemItem.getItemImages().size()) {
                    selectedItemImageItem = itemItem.getItemImages().get(position);

                    // Image ids must parse as integers, since Integer.valueOf throws otherwise.
                    // Ids of 0 or more are real images; other negative ids besides -1 do nothing.
                    if (Integer.valueOf(selectedItemImageItem.getItemImageId()) >= 0) {
                        showingMenu = MENU_IMAGE;
                        // The grid is registered only around openContextMenu. Leaving it
                        // registered would let a long press open a menu as well, which would clash
                        // with the drag started on long press.
                        registerForContextMenu(parent);
                        openContextMenu(view);
                        unregisterForContextMenu(parent);
                    } else { // placeholder tile, let user pick images
                        if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == -1) {
                            pickImageFromAlbum();
                        }
                    }
                }
            }
        });

        // A long press on a real image starts a drag. Drop targets are set on every visible tile
        // at that moment, and a drop reorders the model and saves the new order.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long i) {
                if (position > -1) {
                    ItemImageItem itemImageItem = itemItem.getItemImages().get(position);
                    // The placeholder tile cannot be dragged, but it still gets a drop listener
                    // along with the other visible tiles.
                    if (!itemImageItem.getItemImageId().equals("-1")) { // this item image is not a placeholder
                        int childCount = parent.getChildCount();

                        // getChildCount only covers tiles currently on screen, so only visible
                        // tiles receive a drop listener.
                        for (int index = 0; index < childCount; index++) {
                            parent.getChildAt(index).setOnDragListener(new View.OnDragListener() {
                                @Override
                                public boolean onDrag(View v, DragEvent event) {
                                    switch (event.getAction()) {
                                        case DragEvent.ACTION_DRAG_STARTED:

                                            break;

                                        case DragEvent.ACTION_DRAG_ENTERED:

                                            break;

                                        case DragEvent.ACTION_DRAG_LOCATION:

                                            break;

                                        case DragEvent.ACTION_DRAG_EXITED:

                                            break;

                                        case DragEvent.ACTION_DROP:
                                            // The local state is the view the drag started from.
                                            // Dropping a tile onto itself returns false and
                                            // changes nothing.
                                            if (event.getLocalState() != v) {
                                                View dragItem = (View) event.getLocalState();
                                                ItemImageDragGridAdapter.DragGridItemHolder dragGridItemHolder = (ItemImageDragGridAdapter.DragGridItemHolder) dragItem.getTag();
                                                ItemImageItem dragItemImageItem = dragGridItemHolder.itemImageItem;
                                                GridView gridView = (GridView) dragItem.getParent();
                                                ItemImageDragGridAdapter adapter = (ItemImageDragGridAdapter) gridView.getAdapter();

                                                ItemImageDragGridAdapter.DragGridItemHolder dropGridItemHolder = (ItemImageDragGridAdapter.DragGridItemHolder) v.getTag();
                                                ItemImageItem dropItemImageItem = dropGridItemHolder.itemImageItem;

                                                // The target index is read before the dragged image
                                                // is removed. For example, with [A, B, C, +],
                                                // dragging A onto C gives newIndex 2; after removal
                                                // the list is [B, C, +], and inserting at 2 gives
                                                // [B, C, A, +]. Dragging C onto A gives newIndex 0
                                                // and results in [C, A, B, +].
                                                int newIndex = itemItem.getItemImages().indexOf(dropItemImageItem);

                                                itemItem.getItemImages().remove(dragItemImageItem); // remove image
                                                itemItem.getItemImages().add(newIndex, dragItemImageItem); // add image to new position

                                                adapter.notifyDataSetChanged();

                                                // The full order of real image ids is sent, with the
                                                // placeholder left out, so the server receives the
                                                // complete new sequence rather than a single move.
                                                ArrayList<String> imageIds = new ArrayList<>();
                                                for (ItemImageItem image : itemItem.getItemImages()) {
                                                    if (!image.getItemImageId().equals("-1")) { // placeholder is not submitted
                                                        imageIds.add(image.getItemImageId());
                                                    }
                                                }

                                                // Disables the grid and the buttons until the reply
                                                // arrives; the callback re-enables them whatever the
                                                // status.
                                                setUIForProcessing(true, false, false);

                                                // The local order is already changed before the
                                                // request is sent. A failed reply only shows a toast
                                                // and leaves the new order in place on screen.
                                                new ServiceAdapter("item_details/update_item_images_position", true, new ServiceAdapter.Listener() {
                                                    public void onComplete(String status, JSONObject data) {
                                                        if (status.equals("SUCCESS")) {
                                                            try {
                                                                String return_data = data.getString("return_data");
                                                                if (!return_data.equals("SUCCESS")) {
                                                                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                                }
                                                            } catch (Exception e) {
                                                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                                                        }

                                                        setUIForProcessing(false, false, false);
                                                    }
                                                }).execute(
                                                        new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                                                        new Pair<String, Object>("image_ids", imageIds.toArray())
                                                );
                                            } else {
                                                // Returning false for a self-drop tells the system
                                                // that this view did not accept the drop.
                                                return false;
                                            }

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

                        // getChildAt takes an index among visible children, so the adapter
                        // position is shifted by the first visible position. For example, position
                        // 5 with first visible 3 gives child 2.
                        View gridViewItem = parent.getChildAt(position - parent.getFirstVisiblePosition());
                        String labelForDrag = "Drag";
                        String dataToDrag = "Image";

                        ClipData dragData = ClipData.newPlainText(labelForDrag, dataToDrag);

                        View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(gridViewItem);

                        // The dragged view is passed as local state; the drop handler casts it
                        // back and reads its DragGridItemHolder tag to find the image.
                        gridViewItem.startDrag(dragData, dragShadowBuilder, gridViewItem, 0);
                    }
                }

                return false;
            }
        });

        // refreshUI runs right away while the lists are still null, so the dependent rows first
        // show their loading text. The load callback calls refreshUI again once the data is in.
        loadData();

        refreshUI();
    }

    /**
     * Merges results from the editing screens back into itemItem, matched by request code. Results
     * other than RESULT_OK are ignored. Each branch copies only the edited field, plus the same
     * field of each variation, so other local changes survive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_EDIT_ITEM_NAME) {
                // Only the name is taken from the returned item; the rest of this.itemItem is left
                // as it is.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setItemName(itemItem.getItemName());

                refreshUI();
            } else if (requestCode == ACTIVITY_SELECT_CATEGORY) {
                Bundle bundle = data.getExtras();

                // The picker returns the full category list, which may have been edited there, and
                // it replaces the local list before the current category is checked against it.
                ArrayList<CategoryItem> categories = (ArrayList<CategoryItem>) bundle.getSerializable("categoryItems");
                this.categories = categories;

                CategoryItem categoryItem = (CategoryItem) bundle.getSerializable("categoryItem");
                // No category was chosen. The current category id is kept only if it still appears
                // in the returned list; otherwise it becomes "0". For example, if the item's
                // category was deleted in the picker, the id becomes "0" and refreshUI shows the
                // unknown label.
                if (categoryItem == null) {
                    // reset the category if it no longer exists
                    boolean categoryExist = false;
                    for (CategoryItem category : categories) {
                        if (itemItem.getCategoryId().equals(category.getCategoryId())) {
                            categoryExist = true;
                            break;
                        }
                    }
                    if (!categoryExist) {
                        itemItem.setCategoryId("0");
                    }
                } else {
                    // Only an explicit choice is written to the server. The progress bar replaces
                    // the back button until the reply arrives, whatever the result; on failure the
                    // previous category is put back.
                    final String previousCategoryId = itemItem.getCategoryId();
                    // The choice is applied locally before the request is sent, and the id in the
                    // request is read from itemItem after that assignment.
                    this.itemItem.setCategoryId(categoryItem.getCategoryId());

                    loadingProgressBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);

                    new ServiceAdapter("item_details/update_item_category_id", true, new ServiceAdapter.Listener() {
                        public void onComplete(String status, JSONObject data) {
                            loadingProgressBar.setVisibility(View.GONE);
                            backButton.setVisibility(View.VISIBLE);
                            if (!status.equals("SUCCESS")) {
                                itemItem.setCategoryId(previousCategoryId);
                                refreshUI();
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(
                            new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, Object>("item_id", itemItem.getItemId()),
                            new Pair<String, Object>("category_id", itemItem.getCategoryId())
                    );
                }

                // Runs in both branches, so the category label updates at once and again after any
                // rollback.
                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_PRICE || requestCode == ACTIVITY_EDIT_ITEM_PRICE) {
                // Variations are matched by id in a nested loop over current and returned
                // variations. Returned variations with no match are ignored, and current ones with
                // no match keep their old price.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setPrice(itemItem.getPrice());

                for (ItemVariationItem currentItemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem returnedItemVariationItem : itemItem.getItemVariations()) {
                        if (currentItemVariationItem.getItemVariationId().equals(returnedItemVariationItem.getItemVariationId())) {
                            currentItemVariationItem.setPrice(returnedItemVariationItem.getPrice());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_DESCRIPTION) {
                // refreshUI shows nothing from the description, so this branch skips the redraw.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setItemDescriptionItems(itemItem.getItemDescriptionItems());
                this.itemItem.setItemDescriptionSupported(itemItem.isItemDescriptionSupported());
            } else if (requestCode == ACTIVITY_ITEM_VARIATION) {
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                // The variation list is replaced as a whole, so added or removed variations take
                // effect here; the other branches only patch existing ones.
                this.itemItem.setItemVariations(itemItem.getItemVariations());

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_ON_SALE || requestCode == ACTIVITY_EDIT_ITEM_ON_SALE) {
                // Both the on-sale price and the expiry date are copied, because getOnSaleValue
                // derives the row's text from the expiry dates.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setOnSalePrice(itemItem.getOnSalePrice());
                this.itemItem.setOnSaleExpiryDate(itemItem.getOnSaleExpiryDate());

                for (ItemVariationItem currentItemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem returnedItemVariationItem : itemItem.getItemVariations()) {
                        if (currentItemVariationItem.getItemVariationId().equals(returnedItemVariationItem.getItemVariationId())) {
                            currentItemVariationItem.setOnSalePrice(returnedItemVariationItem.getOnSalePrice());
                            currentItemVariationItem.setOnSaleExpiryDate(returnedItemVariationItem.getOnSaleExpiryDate());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_POSTAGE_TEMPLATE_ID) {
                // The item-level template id and each matched variation's id are copied;
                // getPostageTemplateName reads the variation ids when variations exist.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setPostageTemplateId(itemItem.getPostageTemplateId());

                for (ItemVariationItem currentItemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem returnedItemVariationItem : itemItem.getItemVariations()) {
                        if (currentItemVariationItem.getItemVariationId().equals(returnedItemVariationItem.getItemVariationId())) {
                            currentItemVariationItem.setPostageTemplateId(returnedItemVariationItem.getPostageTemplateId());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_WEIGHT || requestCode == ACTIVITY_EDIT_ITEM_WEIGHT) {
                // The weight is merged the same way as price: the item value first, then each
                // variation matched by id.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setWeight(itemItem.getWeight());

                for (ItemVariationItem currentItemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem returnedItemVariationItem : itemItem.getItemVariations()) {
                        if (currentItemVariationItem.getItemVariationId().equals(returnedItemVariationItem.getItemVariationId())) {
                            currentItemVariationItem.setWeight(returnedItemVariationItem.getWeight());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_SKU || requestCode == ACTIVITY_EDIT_ITEM_SKU) {
                // The SKU is merged at item level and per variation; getSKUValue counts both kinds
                // when it builds the row text.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setSku(itemItem.getSku());

                for (ItemVariationItem currentItemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem returnedItemVariationItem : itemItem.getItemVariations()) {
                        if (currentItemVariationItem.getItemVariationId().equals(returnedItemVariationItem.getItemVariationId())) {
                            currentItemVariationItem.setSku(returnedItemVariationItem.getSku());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_EDIT_ITEM_POPULAR) {
                // Popularity has no per-variation value, so only the item field is copied.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setPopular(itemItem.getPopular());

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_STOCK || requestCode == ACTIVITY_EDIT_ITEM_STOCK) {
                // Stock is merged at item level and per variation matched by id.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setStock(itemItem.getStock());

                for (ItemVariationItem currentItemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem returnedItemVariationItem : itemItem.getItemVariations()) {
                        if (currentItemVariationItem.getItemVariationId().equals(returnedItemVariationItem.getItemVariationId())) {
                            currentItemVariationItem.setStock(returnedItemVariationItem.getStock());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == ACTIVITY_ITEM_PURCHASE_PRICE || requestCode == ACTIVITY_EDIT_ITEM_PURCHASE_PRICE) {
                // The purchase price is merged at item level and per variation matched by id.
                ItemItem itemItem = (ItemItem) data.getExtras().getSerializable("itemItem");

                this.itemItem.setPurchasePrice(itemItem.getPurchasePrice());

                for (ItemVariationItem currentItemVariationItem : this.itemItem.getItemVariations()) {
                    for (ItemVariationItem returnedItemVariationItem : itemItem.getItemVariations()) {
                        if (currentItemVariationItem.getItemVariationId().equals(returnedItemVariationItem.getItemVariationId())) {
                            currentItemVariationItem.setPurchasePrice(returnedItemVariationItem.getPurchasePrice());
                        }
                    }
                }

                refreshUI();
            } else if (requestCode == PICK_IMAGE) {
                // Only real images count toward the limit; the placeholder tile is excluded.
                int existingImageCount = 0;
                for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                    if (!itemImageItem.getItemImageId().equals("-1")) { // exclude the placeholder image
                        existingImageCount += 1;
                    }
                }
                // An item may hold at most 9 real images, and each pick is trimmed to whatever
                // room is left.
                int limitLessExistingImageCount = 9;

                ArrayList<Uri> imageUris = new ArrayList<>();
                // A single pick arrives through getData and a multiple pick through getClipData;
                // if both are null, nothing is queued.
                if (data.getData() != null) { // single image is selected
                    if (existingImageCount < limitLessExistingImageCount) { // still under limit
                        imageUris.add(data.getData());
                    }
                } else if (data.getClipData() != null) { // multiple images are selected
                    ClipData clipData = data.getClipData();

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        // URIs are taken in clip order until the limit is reached. For example,
                        // with 7 existing images and 4 picked, the first 2 are kept and the other
                        // 2 are skipped.
                        if (imageUris.size() + existingImageCount < limitLessExistingImageCount) { // still under limit
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();

                            imageUris.add(uri);
                        }
                    }
                }

                if (imageUris.size() > 0) {
                    for (Uri uri : imageUris) {
                        int maxWidthHeight = 1024;

                        // Each image is decoded to at most 1024 in width and height. If the
                        // orientation-aware decode returns null, the plain decode is tried, and
                        // URIs that still give null are skipped.
                        Bitmap bitmap = AppGlobal.getCorrectlyOrientedImage(this, uri, maxWidthHeight, maxWidthHeight);
                        if (bitmap == null) { // fail to get image at original orientation, use fall back method
                            bitmap = AppGlobal.decodeUri(uri, getContentResolver(), maxWidthHeight, maxWidthHeight);
                        }

                        if (bitmap != null) {
                            // A random name is used so that saved files never clash. After upload
                            // the file is renamed to the server's image name.
                            String filename = UUID.randomUUID().toString().toLowerCase() + ".jpg";

                            ImageManager.getInstance().saveLocalItemImageBitmap(filename, bitmap);

                            uploadImageFileNames.add(filename);
                        }
                    }
                }

                // The dialog cannot be cancelled, so the user waits for the whole queue;
                // uploadImages dismisses it after the last file.
                if (uploadImageFileNames.size() > 0) {
                    uploadDialog = new ProgressDialog(this);
                    uploadDialog.setMessage("图片上传中, 请稍等 ...");
                    uploadDialog.setCancelable(false);
                    uploadDialog.setIndeterminate(true);
                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.loading_progress);
                    uploadDialog.setIndeterminateDrawable(drawable);
                    uploadDialog.show();

                    uploadImages();
                }
            }
        }
    }

    /**
     * Builds the menu chosen by showingMenu. Every entry uses the clicked view's id, so
     * onContextItemSelected tells choices apart by title, or by order in the tax menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (showingMenu == MENU_POSTAGE_TEMPLATE) {
            // The "no template" entry comes first and maps to id "0"; one entry per template
            // follows, then the back entry.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "不设置运费模板");
            for (ItemPostageTemplateItem itemPostageTemplateItem : postageTemplates) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, itemPostageTemplateItem.getTemplateName());
            }
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");
        } else if (showingMenu == MENU_SUPPLIER) {
            // The "no supplier" entry maps to id "0"; suppliers are listed by business name.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "不设置供应商");
            for (SupplierItem supplierItem : suppliers) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, supplierItem.getBusinessName());
            }
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        } else if (showingMenu == MENU_FEATURED) {
            // Two titles, on and off, plus back; the selection handler treats any non-back title
            // other than "关闭" as on.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "开启");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "关闭");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");
        } else if (showingMenu == MENU_SELL_BY_WEIGHT) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "是");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "否");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");
        } else if (showingMenu == MENU_TAX) {
            // The first entry is the shop's own default tax and keeps order Menu.NONE (0); each
            // extra tax gets order i + 1. For example, with 2 extra taxes the orders are 0, 1, 2,
            // and back gets 4. The trim drops the space when a name or rate is empty.
            String taxName = AppGlobal.getInstance().getShop().getTaxName();
            String taxRate = String.valueOf(AppGlobal.getInstance().getShop().getTaxRate());
            menu.add(Menu.NONE, v.getId(), Menu.NONE, (taxName + " " + taxRate).trim());
            for (int i = 0; i < shopTaxes.size(); i++) {
                ShopTaxItem shopTaxItem = shopTaxes.get(i);
                taxName = shopTaxItem.getTaxName();
                taxRate = String.valueOf(shopTaxItem.getTaxRate());
                menu.add(Menu.NONE, v.getId(), i + 1, (taxName + " " + taxRate).trim());
            }
            menu.add(Menu.NONE, v.getId(), shopTaxes.size() + 2, "返回");
        } else if (showingMenu == MENU_MORE){
            // Share and QR-image entries plus cancel.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "分享商品");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "生成扫码下单图片");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        } else if (showingMenu == MENU_IMAGE) {
            // Actions on selectedItemImageItem: view full size, set as default, delete, cancel.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "查看原图");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "设置为默认图片");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "删除");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        }
    }

    /**
     * Applies the chosen entry of the menu named by showingMenu. Setting changes (postage,
     * supplier, featured, sell by weight, tax) are written locally first, redrawn, then sent to
     * the server, and the reply puts the previous value back on failure. Image actions work on
     * selectedItemImageItem.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        super.onContextItemSelected(item);

        // Cancel and back share the same titles in every menu, so they are filtered out once here
        // before any branch can act on them.
        if (item.getTitle().equals("取消") || item.getTitle().equals("返回")) {
            // close the context menu
            return false;
        }

        if (showingMenu == MENU_POSTAGE_TEMPLATE) {
            // The old value is captured before any change so that the failure callback can restore
            // it.
            final String previousPostageTemplateId = itemItem.getPostageTemplateId();
            if (!item.getTitle().equals("不设置运费模板")) {
                for (ItemPostageTemplateItem itemPostageTemplateItem : postageTemplates) {
                    // The menu title is matched against template names. If two templates share a
                    // name, the first in list order wins.
                    if (item.getTitle().equals(itemPostageTemplateItem.getTemplateName())) {
                        itemItem.setPostageTemplateId(itemPostageTemplateItem.getItemPostageTemplateId());

                        break;
                    }
                }
            } else {
                itemItem.setPostageTemplateId("0");
            }

            // The local value and the screen change at once. On failure the reply puts the
            // previous value back.
            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            new ServiceAdapter("item_details/update_item_postage_template_id", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!status.equals("SUCCESS")) {
                        itemItem.setPostageTemplateId(previousPostageTemplateId);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("item_id", itemItem.getItemId()),
                    new Pair<String, Object>("postage_template_id", itemItem.getPostageTemplateId())
            );

            refreshUI();
            return true;
        } else if (showingMenu == MENU_SUPPLIER) {
            // The supplier is chosen by business name, with the same first-match rule as
            // templates; the "no supplier" title maps to "0".
            final String previousSupplierId = itemItem.getSupplierId();
            if (!item.getTitle().equals("不设置供应商")) {
                for (SupplierItem supplierItem : suppliers) {
                    if (item.getTitle().equals(supplierItem.getBusinessName())) {
                        itemItem.setSupplierId(supplierItem.getSupplierId());

                        break;
                    }
                }
            } else {
                itemItem.setSupplierId("0");
            }

            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            new ServiceAdapter("item_details/update_item_supplier_id", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!status.equals("SUCCESS")) {
                        itemItem.setSupplierId(previousSupplierId);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("item_id", itemItem.getItemId()),
                    new Pair<String, Object>("supplier_id", itemItem.getSupplierId())
            );

            refreshUI();
            return true;
        } else if (showingMenu == MENU_FEATURED) {
            // Defaults to "1" and becomes "0" only for the off title. For example, choosing "开启"
            // sends "1" and choosing "关闭" sends "0".
            final String previousFeatured = itemItem.getFeatured();
            itemItem.setFeatured("1");

            if (item.getTitle().equals("关闭")) {
                itemItem.setFeatured("0");
            }

            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            new ServiceAdapter("item_details/update_item_featured", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!status.equals("SUCCESS")) {
                        itemItem.setFeatured(previousFeatured);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("item_id", itemItem.getItemId()),
                    new Pair<String, Object>("featured", itemItem.getFeatured())
            );

            refreshUI();
            return true;
        } else if (showingMenu == MENU_SELL_BY_WEIGHT) {
            // Defaults to "1" and becomes "0" only for the "否" title; refreshUI then greys the
            // weight row while it is "1".
            final String previousSellByWeight = itemItem.getSellByWeight();
            itemItem.setSellByWeight("1");

            if (item.getTitle().equals("否")) {
                itemItem.setSellByWeight("0");
            }

            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            new ServiceAdapter("item_details/update_item_sell_by_weight", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!status.equals("SUCCESS")) {
                        itemItem.setSellByWeight(previousSellByWeight);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("item_id", itemItem.getItemId()),
                    new Pair<String, Object>("sell_by_weight", itemItem.getSellByWeight())
            );

            refreshUI();
            return true;
        } else if (showingMenu == MENU_TAX) {
            // The choice is read from menu order rather than title. Order 0 means the shop default
            // ("0"), and orders 1 to size map to shopTaxes[order - 1]. For example, order 2
            // selects shopTaxes.get(1). Any other order leaves the id unchanged, but the request
            // is still sent.
            final String previousShopTaxId = itemItem.getShopTaxId();
            if (item.getOrder() == 0) {
                itemItem.setShopTaxId("0");
            } else if (item.getOrder() > 0 && item.getOrder() < shopTaxes.size() + 1) {
                int index = item.getOrder() - 1;
                itemItem.setShopTaxId(shopTaxes.get(index).getShopTaxId());
            }

            loadingProgressBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

            new ServiceAdapter("item_details/update_item_shop_tax_id", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject data) {
                    loadingProgressBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    if (!result.equals("SUCCESS")) {
                        itemItem.setShopTaxId(previousShopTaxId);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                    }
                }
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("item_id", itemItem.getItemId()),
                    new Pair<String, Object>("shop_tax_id", itemItem.getShopTaxId())
            );

            refreshUI();
            return true;
        } else if (showingMenu == MENU_MORE){
            // The share option opens the share sheet configured in onCreate; the QR option opens a
            // separate screen with the current item.
            if (item.getTitle() == "分享商品") {
                showShareView();
            } else if (item.getTitle() == "生成扫码下单图片") {
                Bundle bundle = new Bundle();
                bundle.putSerializable("itemItem", itemItem);

                Intent intent = new Intent(this, ItemInfoAndQRCodeActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }

            return true;
        } else if (showingMenu == MENU_IMAGE) {
            if (item.getTitle() == "查看原图") {
                // Builds a list of only the real images (id 0 or more), each carrying just its
                // name and id, for the full-size viewer.
                ArrayList<ItemImageItem> itemImageItems = new ArrayList<>();
                for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                    if (Integer.valueOf(itemImageItem.getItemImageId()) >= 0) {
                        ItemImageItem tempItemImageItem = new ItemImageItem();
                        tempItemImageItem.setImageName(itemImageItem.getImageName());
                        tempItemImageItem.setItemImageId(itemImageItem.getItemImageId());

                        itemImageItems.add(tempItemImageItem);
                    }
                }

                Intent intent = new Intent(this, ViewItemImageActivity.class);
                intent.putExtra("imageItems", itemImageItems);
                // The index is the selected image's position in the full image list, placeholder
                // included.
                intent.putExtra("index", itemItem.getItemImages().indexOf(selectedItemImageItem));
                startActivity(intent);
            } else if (item.getTitle() == "设置为默认图片") {
                // The thumbnail changes locally before the request; on failure the reply puts the
                // previous one back.
                if (selectedItemImageItem != null) {
                    // The thumbnail changes before the request and the grid redraws to mark it. On
                    // failure the previous thumbnail name is restored and the grid is redrawn
                    // again.
                    final String previousThumbnail = itemItem.getThumbnail();
                    itemItem.setThumbnail(selectedItemImageItem.getImageName());

                    gridAdapter.notifyDataSetChanged();

                    setUIForProcessing(true, false,false);

                    new ServiceAdapter("item_details/update_item_thumbnail", true, new ServiceAdapter.Listener() {
                        public void onComplete(String status, JSONObject data) {
                            setUIForProcessing(false, false, false);
                            if (!status.equals("SUCCESS")) {
                                itemItem.setThumbnail(previousThumbnail);
                                gridAdapter.notifyDataSetChanged();
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(
                            new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, Object>("item_id", itemItem.getItemId()),
                            new Pair<String, Object>("thumbnail", itemItem.getThumbnail())
                    );
                }
            } else if (item.getTitle() == "删除") {
                if (selectedItemImageItem != null) {
                    // The loop runs backward so that removing index i does not shift entries that
                    // are still to be checked; every entry with the selected name is removed. If
                    // the removed image was the thumbnail, the thumbnail is cleared.
                    for (int i = itemItem.getItemImages().size() - 1; i >= 0; i--) {
                        if (selectedItemImageItem.getImageName().equals(itemItem.getItemImages().get(i).getImageName())) {
                            if (itemItem.getThumbnail().equals(itemItem.getItemImages().get(i).getImageName())) {
                                itemItem.setThumbnail("");
                            }

                            itemItem.getItemImages().remove(i);
                        }
                    }

                    // Variations pointing at the deleted image lose their image name so that they
                    // do not reference a missing file.
                    for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                        if (itemVariationItem.getImageName().equals(selectedItemImageItem.getImageName())) {
                            itemVariationItem.setImageName("");
                        }
                    }

                    setUIForProcessing(true, false, false);

                    // The local removal is not undone whatever the reply. refreshGridData then
                    // picks a new thumbnail if needed and restores the placeholder.
                    new ServiceAdapter("item_details/delete_item_image", true, new ServiceAdapter.Listener() {
                        public void onComplete(String status, JSONObject data) {
                            setUIForProcessing(false, false, false);

                            refreshGridData();
                        }
                    }).execute(
                            new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, Object>("item_id", itemItem.getItemId()),
                            new Pair<String, Object>("image_name", selectedItemImageItem.getImageName())
                    );
                }
            } else {
                return false;
            }

            // Redraws the grid after any image action, including the local deletion before its
            // request finishes.
            gridAdapter.notifyDataSetChanged();

            return true;
        }
        
        // Reached when showingMenu matches no branch.
        return true;
    }

    /**
     * The system back key returns the same "update" result as the on-screen back button, so the
     * caller always gets the possibly edited item.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "update");
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The link is built on the web shop base URL with the shop code. If the shop has a site
     * domain, that domain replaces both, and the ref.php path with the item id stays the same.
     */
    private String getItemLink() {
        String url = Endpoints.getWebShopURL() + "/" + AppGlobal.getInstance().getShop().getShopCode() + "/ref.php?target=item&id=" + itemItem.getItemId();
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            url = AppGlobal.getInstance().getShop().getSiteDomain() + "/ref.php?target=item&id=" + itemItem.getItemId();
        }

        return url;
    }

    /**
     * Starts from the bundled default thumbnail and uses the cached local image only when the item
     * names a thumbnail and the file decodes. No download is tried here.
     */
    private Bitmap getItemThumbnailBitmap() {
        Bitmap itemThumbnailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_thumbnail_default);

        if (!TextUtils.isEmpty(itemItem.getThumbnail())) {
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());

            if (bitmap != null) {
                itemThumbnailBitmap = bitmap;
            }
        }

        return itemThumbnailBitmap;
    }

    /**
     * Uploads queued files one at a time. Each call sends the head of uploadImageFileNames, and
     * the reply callback removes it and calls this method again, so the uploads are strictly
     * sequential. When the queue is empty it closes the dialog and reports the collected errors.
     */
    private void uploadImages() {
        if (uploadImageFileNames.size() > 0) {
            final String fileName = uploadImageFileNames.get(0);
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(fileName);

            ArrayList<Pair<String, String>> postTextData = new ArrayList<>();
            postTextData.add(new Pair<String, String>("user_id", AppGlobal.getInstance().getUser().getUserId()));
            postTextData.add(new Pair<String, String>("token", AppGlobal.getInstance().getUser().getToken()));
            postTextData.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
            postTextData.add(new Pair<String, String>("item_id", itemItem.getItemId()));
            // The server is asked to make the image the thumbnail only when the item has no
            // thumbnail yet. Its reply field is_thumbnail decides what is applied locally.
            postTextData.add(new Pair<String, String>("is_thumbnail", itemItem.getThumbnail().equals("") ? "1" : "0"));
            postTextData.add(new Pair<String, String>("position", "10"));

            ImageManager.getInstance().uploadImage(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_item_image.php", postTextData, "item_image", fileName, bitmap, new ImageManager.ImageUploadListener() {
                // Every path through this callback ends by dequeuing the file and recursing, so
                // one failed image never stalls the rest.
                public void onComplete(String uploadedFileName, String data) {
                    if (!TextUtils.isEmpty(data) && AppGlobal.isStringValidJSON(data)) {
                        try {
                            JSONObject responseObject = new JSONObject(data);

                            String state = responseObject.getString("state");

                            if (state.equals("success")) {
                                JSONObject returnData = responseObject.getJSONObject("return_data");

                                String uploadState = returnData.getString("upload_state");

                                if (uploadState.equals("SUCCESS")) {
                                    // get the new image object
                                    ItemImageItem itemImageItem = new ItemImageItem();
                                    itemImageItem.setItemImageId(returnData.getString("image_id"));
                                    itemImageItem.setItemId(itemItem.getItemId());
                                    itemImageItem.setImageName(returnData.getString("image_name"));

                                    // insert into item image array (but before image placeholder)
                                    itemItem.getItemImages().add(itemItem.getItemImages().size() - 1, itemImageItem);

                                    // The local file takes the server's image name so that later
                                    // lookups by image name find the cached bitmap without
                                    // downloading.
                                    ImageManager.getInstance().renameItemImage(uploadedFileName, itemImageItem.getImageName());

                                    // detect whether this is thumbnail image
                                    String isThumbnail = returnData.getString("is_thumbnail");

                                    if (isThumbnail.equals("1")) {
                                        itemItem.setThumbnail(itemImageItem.getImageName());
                                    }

                                    // Redraws after each success. When the count reaches 9, this
                                    // removes the placeholder.
                                    refreshGridData();
                                } else {
                                    uploadImageFileErrorStates.add(returnData.getString("upload_state"));
                                }
                            } else {
                                uploadImageFileErrorStates.add("ERROR");
                            }
                        } catch (Exception e) {
                            uploadImageFileErrorStates.add("ERROR");
                        }
                    } else {
                        uploadImageFileErrorStates.add("ERROR");
                    }

                    // The captured name is removed rather than index 0, so the right entry goes
                    // even if the list has shifted.
                    uploadImageFileNames.remove(fileName);

                    uploadImages();
                }
            });
        } else {
            // Relies on uploadDialog having been created in the PICK_IMAGE branch before the first
            // call; this branch dereferences it directly.
            if (uploadDialog.isShowing()) {
                uploadDialog.dismiss();
                uploadDialog = null;
            }

            String infoMessage = "";

            // Each recorded failure adds its own line, so three failures produce three lines even
            // when they repeat. The leading newline is removed by the trim below.
            for (String uploadImageFileErrorState : uploadImageFileErrorStates) {
                if (uploadImageFileErrorState.equals("FILE_SIZE_EXCEED")) {
                    infoMessage += "\n一个(或多个)图片过大，压缩图片后上传。";
                } else if (uploadImageFileErrorState.equals("INVALID_FORMAT")) {
                    infoMessage += "\n一个(或多个)图片格式不正确，请上传jpg或png格式的图片。";
                } else if (uploadImageFileErrorState.equals("SENSITIVE_CONTENT")) {
                    infoMessage += "\n一个(或多个)图片中含有敏感信息，无法上传。。";
                } else {
                    infoMessage += "\n一个(或多个)图片上传失败。";
                }
            }

            infoMessage = infoMessage.trim();

            // The alert appears only if at least one upload failed.
            if (!TextUtils.isEmpty(infoMessage)) {
                new AlertDialog.Builder(this)
                        .setMessage(infoMessage)
                        .setNegativeButton("确定", null)
                        .show();
            }

            // Both lists are cleared so that the next pick starts with an empty queue and an empty
            // error list.
            uploadImageFileNames.clear();
            uploadImageFileErrorStates.clear();
        }
    }

    /**
     * Brings the grid model back to its rules after images change. If the thumbnail is empty or
     * names no image in the list and the list has more than one entry, the first entry is sent as
     * the new thumbnail. It then adds or removes the placeholder by the 9-image limit and shows
     * the reorder hint only when at least two real images exist.
     */
    private void refreshGridData() {
        boolean needsSetNewThumbnail = true;
        if (!TextUtils.isEmpty(itemItem.getThumbnail())) {
            boolean thumbnailExist = false;
            for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                if (itemItem.getThumbnail().equals(itemImageItem.getImageName())) {
                    thumbnailExist = true;
                }
            }

            if (thumbnailExist) {
                needsSetNewThumbnail = false;
            }
        }

        // The size check counts every entry, placeholder included. For example, with a thumbnail
        // that is no longer present and a list [A, +], the size is 2, so A's name is sent.
        if (itemItem.getItemImages().size() > 1 && needsSetNewThumbnail) { // set first item image as thumbnail
            setUIForProcessing(true, false,false);

            new ServiceAdapter("item_details/update_item_thumbnail", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    // The thumbnail is set locally only after the server confirms, unlike the
                    // menu's set-default action, which changes it first.
                    if (status.equals("SUCCESS")) {
                        try {
                            String return_data = data.getString("return_data");
                            if (return_data.equals("SUCCESS")) {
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
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("item_id", itemItem.getItemId()),
                    new Pair<String, Object>("thumbnail", itemItem.getItemImages().get(0).getImageName())
            );
        }

        int imageItemCount = 0;
        boolean includesImagePlaceholder = false;
        for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
            if (itemImageItem.getItemImageId().equals("-1")) {
                includesImagePlaceholder = true;
            } else {
                imageItemCount += 1;
            }
        }

        // At 9 or more real images the first placeholder found is removed, so the add tile
        // disappears. Below 9, a placeholder with id "-1" is appended at the end if none exists.
        if (imageItemCount >= 9) { // should not have image placeholder cause it's above limit
            for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                if (itemImageItem.getItemImageId().equals("-1")) {
                    itemItem.getItemImages().remove(itemImageItem);

                    break;
                }
            }
        } else if (!includesImagePlaceholder) { // missing placeholder item image
            ItemImageItem itemImageItem = new ItemImageItem();
            itemImageItem.setItemImageId("-1");

            itemItem.getItemImages().add(itemImageItem);
        }

        String imageGridViewLabel = "长按图片并拖动可排序";
        itemImagesLabelText.setText(imageGridViewLabel);
        // The drag hint is shown only when two or more real images exist, since reordering needs
        // at least two.
        if (imageItemCount > 1) {
            itemImagesLabelText.setVisibility(View.VISIBLE);
        } else {
            itemImagesLabelText.setVisibility(View.GONE);
        }

        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the document picker for images with multiple selection allowed. If no app can handle
     * it, the exception becomes a toast.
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
     * Requests the item's images and the option lists in one call. On success it fills the lists,
     * builds the grid adapter, starts downloads for images not yet cached, then runs
     * refreshGridData and refreshUI.
     */
    private void loadData() {
        // Suppliers are requested (1) only for shops with a valid enterprise subscription or trial
        // when the current user owns the shop; otherwise 0 is sent.
        boolean loadSuppliers = AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial() && AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId());

        new ServiceAdapter("item_details/load", true, new ServiceAdapter.Listener() {
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = data.getJSONObject("return_data");

                        // The lists are filled in order: images, suppliers, categories, templates,
                        // taxes. If any key is missing, the exception skips everything after it;
                        // lists not yet assigned stay null, the grid stays hidden, and only a
                        // toast is shown.
                        JSONArray object = returnData.getJSONArray("item_images");
                        ArrayList<ItemImageItem> itemImageItems = new ArrayList<>();
                        for (int i = 0; i < object.length(); i++) {
                            ItemImageItem itemImageItem = new ItemImageItem(object.getJSONObject(i));
                            itemImageItems.add(itemImageItem);
                        }
                        itemItem.setItemImages(itemImageItems);

                        object = returnData.getJSONArray("suppliers");
                        ArrayList<SupplierItem> supplierItems = new ArrayList<>();
                        for (int i = 0; i < object.length(); i++) {
                            SupplierItem supplierItem = new SupplierItem(object.getJSONObject(i));
                            supplierItems.add(supplierItem);
                        }
                        suppliers = supplierItems;

                        object = returnData.getJSONArray("categories");
                        ArrayList<CategoryItem> categoryItems = new ArrayList<>();
                        for (int i = 0; i < object.length(); i++) {
                            CategoryItem categoryItem = new CategoryItem(object.getJSONObject(i));
                            categoryItems.add(categoryItem);
                        }
                        categories = categoryItems;

                        object = returnData.getJSONArray("postage_templates");
                        ArrayList<ItemPostageTemplateItem> itemPostageTemplateItems = new ArrayList<>();
                        for (int i = 0; i < object.length(); i++) {
                            ItemPostageTemplateItem itemPostageTemplateItem = new ItemPostageTemplateItem(object.getJSONObject(i));
                            itemPostageTemplateItems.add(itemPostageTemplateItem);
                        }
                        postageTemplates = itemPostageTemplateItems;

                        object = returnData.getJSONArray("shop_taxes");
                        ArrayList<ShopTaxItem> shopTaxItems = new ArrayList<>();
                        for (int i = 0; i < object.length(); i++) {
                            ShopTaxItem shopTaxItem = new ShopTaxItem(object.getJSONObject(i));
                            shopTaxItems.add(shopTaxItem);
                        }
                        shopTaxes = shopTaxItems;

                        // The adapter reads itemItem directly, so later edits to its image list
                        // appear after notifyDataSetChanged without a new adapter.
                        gridAdapter = new ItemImageDragGridAdapter(itemItem, ItemDetailsActivity.this);
                        gridView.setAdapter(gridAdapter);
                        gridView.setVisibility(View.VISIBLE);

                        // Images with no local bitmap are downloaded, and the grid redraws after
                        // each successful download.
                        for (ItemImageItem itemImageItem : itemItem.getItemImages()) { // for images that do not exist locally, we download them
                            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemImageItem.getImageName());
                            if (bitmap == null) {
                                ImageManager.getInstance().downloadItemImage(itemImageItem.getImageName(), new ImageManager.ImageDownloadListener() {
                                    public void onComplete(String downloadStatus) {
                                        if (downloadStatus.equals("SUCCESS")) {
                                            gridAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }

                        // refreshGridData must follow adapter creation, since it calls gridAdapter
                        // and adds the placeholder before the first real display.
                        refreshGridData();

                        refreshUI();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("item_id", itemItem.getItemId()),
                new Pair<String, Object>("load_suppliers", loadSuppliers ? 1 : 0)
        );
    }

    /**
     * Rewrites every row from itemItem and the loaded lists. Rows that depend on a list show "加载中"
     * while it is null. Tax, supplier and purchase price rows also depend on the shop's
     * subscription and on whether the user owns the shop.
     */
    private void refreshUI() {
        nameText.setText(itemItem.getItemName());

        // Category ids are matched against the loaded list; if several match, the last one wins,
        // and no match shows "未知".
        if (categories == null) {
            String categoryName = "加载中";
            categoryText.setText(categoryName);
        } else {
            String categoryName = "未知";
            for (CategoryItem categoryItem : categories) {
                if (categoryItem.getCategoryId().equals(itemItem.getCategoryId())) {
                    categoryName = categoryItem.getCategoryName();
                }
            }
            categoryText.setText(categoryName);
        }

        priceText.setText(getPriceValue());

        if (itemItem.getFeatured().equals("1")) {
            featuredText.setText("开启");
        } else {
            featuredText.setText("关闭");
        }

        // When sell by weight is on, the weight row shows a fixed text and is greyed, and
        // weightPress ignores taps on it.
        if (itemItem.getSellByWeight().equals("1")) {
            sellByWeightText.setText("是");

            weightText.setText("默认1kg");
            weightLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            weightText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        } else {
            sellByWeightText.setText("否");

            weightText.setText(getWeightValue());
            weightLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
            weightText.setTextColor(getResources().getColor(R.color.colorAppLightText));
        }

        onSaleText.setText(getOnSaleValue());

        // The variation and postage rows both wait on postageTemplates, because their pages need
        // the template list.
        if (postageTemplates == null) {
            variationLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            variationText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            variationText.setText("加载中");

            postageTemplateNameLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            postageTemplateNameText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            postageTemplateNameText.setText("加载中");
        } else {
            variationLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
            variationText.setTextColor(getResources().getColor(R.color.colorAppLightText));
            variationText.setText(getVariationValue());

            postageTemplateNameLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
            postageTemplateNameText.setTextColor(getResources().getColor(R.color.colorAppLightText));
            postageTemplateNameText.setText(getPostageTemplateName());
        }

        skuText.setText(getSKUValue());

        popularText.setText(itemItem.getPopular());

        stockText.setText(getStockValue());

        // The tax row is active only for shops with a site or enterprise subscription or trial;
        // otherwise it is greyed and shows "-".
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() || AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            taxRateLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
            taxRateText.setTextColor(getResources().getColor(R.color.colorAppLightText));

            if (shopTaxes == null) {
                taxRateText.setText("加载中");
            } else {
                String taxName = "未知";
                String taxRate = "";
                // Tax id "0" means the shop's default tax, taken from the shop itself rather than
                // from shopTaxes.
                if (itemItem.getShopTaxId().equals("0")) {
                    taxName = AppGlobal.getInstance().getShop().getTaxName();
                    taxRate = String.valueOf(AppGlobal.getInstance().getShop().getTaxRate());
                } else {
                    for (ShopTaxItem shopTaxItem : shopTaxes) {
                        if (shopTaxItem.getShopTaxId().equals(itemItem.getShopTaxId())) {
                            taxName = shopTaxItem.getTaxName();
                            taxRate = String.valueOf(shopTaxItem.getTaxRate());
                        }
                    }
                }

                taxRateText.setText((taxName + " " + taxRate).trim());
            }
        } else {
            taxRateLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            taxRateText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            taxRateText.setText("-");
        }

        // The button offers the opposite of the current state: "上架" while suspended ("1") and "下架"
        // otherwise.
        if (itemItem.getSuspended().equals("1")) {
            suspendButton.setText("上架");
            suspendButton.setBackgroundResource(R.drawable.button_2);
        } else {
            suspendButton.setText("下架");
            suspendButton.setBackgroundResource(R.drawable.button_3);
        }

        // Supplier and purchase price rows are shown only when the shop's owner id equals the
        // current user's id; within that, they are active only with an enterprise subscription or
        // trial.
        if (AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) { // If user is the owner of the shop
            supplierSection.setVisibility(View.VISIBLE);
            purchasePriceSection.setVisibility(View.VISIBLE);

            if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
                supplierLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
                supplierText.setTextColor(getResources().getColor(R.color.colorAppLightText));
                supplierText.setText(getSupplierValue());

                purchasePriceLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
                purchasePriceText.setTextColor(getResources().getColor(R.color.colorAppLightText));
                purchasePriceText.setText(getPurchasePriceValue());
            } else {
                supplierLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
                supplierText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
                supplierText.setText("-");

                purchasePriceLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
                purchasePriceText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
                purchasePriceText.setText("-");
            }
        } else { // If user is an employee of the shop
            supplierSection.setVisibility(View.GONE);
            purchasePriceSection.setVisibility(View.GONE);
        }
    }

    /**
     * Same range rule as getPriceValue, applied to purchase prices.
     */
    private String getPurchasePriceValue() {
        String purchasePriceValue = "";

        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem firstItemVariationItem = itemItem.getItemVariations().get(0);

            double maxPurchasePrice = firstItemVariationItem.getPurchasePrice();
            double minPurchasePrice = firstItemVariationItem.getPurchasePrice();

            for (int i = 1; i < itemItem.getItemVariations().size(); i++) {
                ItemVariationItem itemVariationItem = itemItem.getItemVariations().get(i);

                maxPurchasePrice = Math.max(itemVariationItem.getPurchasePrice(), maxPurchasePrice);
                minPurchasePrice = Math.min(itemVariationItem.getPurchasePrice(), minPurchasePrice);
            }

            if (maxPurchasePrice == minPurchasePrice) {
                purchasePriceValue = AppGlobal.getLocalizedPriceWithCurrencySymbol(minPurchasePrice);
            } else {
                purchasePriceValue = AppGlobal.getLocalizedPriceWithCurrencySymbol(minPurchasePrice) + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(maxPurchasePrice);
            }
        } else {
            purchasePriceValue = AppGlobal.getLocalizedPriceWithCurrencySymbol(itemItem.getPurchasePrice());
        }

        return purchasePriceValue;
    }

    /**
     * With variations it shows the lowest to highest variation price, or a single price when all
     * are equal. For example, prices 10, 12 and 10 give the formatted "10 - 12", while 10, 10 give
     * one value. Without variations the item's own price is used.
     */
    private String getPriceValue() {
        String priceValue = "";

        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem firstItemVariationItem = itemItem.getItemVariations().get(0);

            double maxPrice = firstItemVariationItem.getPrice();
            double minPrice = firstItemVariationItem.getPrice();

            for (int i = 1; i < itemItem.getItemVariations().size(); i++) {
                ItemVariationItem itemVariationItem = itemItem.getItemVariations().get(i);

                maxPrice = Math.max(itemVariationItem.getPrice(), maxPrice);
                minPrice = Math.min(itemVariationItem.getPrice(), minPrice);
            }

            if (maxPrice == minPrice) {
                priceValue = AppGlobal.getLocalizedPriceWithCurrencySymbol(minPrice);
            } else {
                priceValue = AppGlobal.getLocalizedPriceWithCurrencySymbol(minPrice) + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(maxPrice);
            }
        } else {
            priceValue = AppGlobal.getLocalizedPriceWithCurrencySymbol(itemItem.getPrice());
        }

        return priceValue;
    }

    /**
     * Shows the number of variations, or "无" when there are none.
     */
    private String getVariationValue() {
        String variationValue = "无";

        if (itemItem.getItemVariations().size() > 0) {
            variationValue = String.valueOf(itemItem.getItemVariations().size());
        }

        return variationValue;
    }

    /**
     * With variations, it counts those whose expiry date is after today: all of them gives "开启",
     * some gives "部分开启", none gives "未开启". For example, 3 variations with 1 active give "部分开启".
     * Without variations the item's own expiry date decides.
     */
    private String getOnSaleValue() {
        String onSaleValue = "开启";

        if (itemItem.getItemVariations().size() > 0) {
            int onSaleTrueCount = 0;

            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                if (AppGlobal.isDateAfterToday(itemVariationItem.getOnSaleExpiryDate())) {
                    onSaleTrueCount += 1;
                }
            }

            if (onSaleTrueCount == itemItem.getItemVariations().size()) {
                onSaleValue = "开启";
            } else if (onSaleTrueCount > 0) {
                onSaleValue = "部分开启";
            } else {
                onSaleValue = "未开启";
            }
        } else {
            if (AppGlobal.isDateAfterToday(itemItem.getOnSaleExpiryDate())) {
                onSaleValue = "开启";
            } else {
                onSaleValue = "未开启";
            }
        }

        return onSaleValue;
    }

    /**
     * Returns "" while templates are unloaded. With variations, each variation's template name is
     * compared, and variations with no matching template are skipped. For example, [A, none] gives
     * "A", [A, B] gives "多个模板", and no matches gives "未设置". The break leaves only the inner loop,
     * so later variations keep the "多个模板" result.
     */
    private String getPostageTemplateName() {
        String postageTemplateName;

        if (postageTemplates != null) {
            postageTemplateName = "";

            if (itemItem.getItemVariations().size() > 0) {
                postageTemplateName = "未设置";

                for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                    for (int i = 0; i < postageTemplates.size(); i++) {
                        ItemPostageTemplateItem itemPostageTemplateItem = postageTemplates.get(i);
                        if (itemPostageTemplateItem.getItemPostageTemplateId().equals(itemVariationItem.getPostageTemplateId())) {
                            if (postageTemplateName.equals("未设置")) {
                                postageTemplateName = itemPostageTemplateItem.getTemplateName();
                            } else if (!postageTemplateName.equals(itemPostageTemplateItem.getTemplateName())) {
                                postageTemplateName = "多个模板";
                                break;
                            }
                        }
                    }
                }
            } else {
                postageTemplateName = "未设置";

                for (int i = 0; i < postageTemplates.size(); i++) {
                    ItemPostageTemplateItem itemPostageTemplateItem = postageTemplates.get(i);
                    if (itemPostageTemplateItem.getItemPostageTemplateId().equals(itemItem.getPostageTemplateId())) {
                        postageTemplateName = itemPostageTemplateItem.getTemplateName();
                        break;
                    }
                }
            }
        } else {
            postageTemplateName = "";
        }

        return postageTemplateName;
    }

    /**
     * Gives a min–max range across variation weights, or one value when all are equal, or the
     * item's own weight when there are no variations. Each value is formatted by
     * getLocalizedStringFromDouble with 3.
     */
    private String getWeightValue() {
        String weightValue = "";

        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem firstItemVariationItem = itemItem.getItemVariations().get(0);

            double maxWeight = firstItemVariationItem.getWeight();
            double minWeight = firstItemVariationItem.getWeight();

            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                ItemVariationItem itemVariationItem = itemItem.getItemVariations().get(i);

                maxWeight = Math.max(itemVariationItem.getWeight(), maxWeight);
                minWeight = Math.min(itemVariationItem.getWeight(), minWeight);
            }

            if (maxWeight == minWeight) {
                weightValue = AppGlobal.getLocalizedStringFromDouble(maxWeight, 3);
            } else {
                weightValue = AppGlobal.getLocalizedStringFromDouble(minWeight, 3) + " - " + AppGlobal.getLocalizedStringFromDouble(maxWeight, 3);
            }
        } else {
            weightValue = AppGlobal.getLocalizedStringFromDouble(itemItem.getWeight(), 3);
        }

        return weightValue;
    }

    /**
     * Counts non-empty SKUs on the item and on each variation. A count of 0 shows "-", 1 shows
     * that code, and more shows "多个编号". For example, an empty item SKU and one variation "X1" give
     * "X1"; two variations with the same code still count as 2.
     */
    private String getSKUValue() {
        String skuCode = "";
        int skuCount = 0;

        if (!itemItem.getSku().equals("")) {
            skuCode = itemItem.getSku();
            skuCount += 1;
        }

        if (itemItem.getItemVariations().size() > 0) {
            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                if (!itemVariationItem.getSku().equals("")) {
                    skuCount += 1;
                    skuCode = itemVariationItem.getSku();
                }
            }
        }

        if (skuCount == 0) {
            skuCode = "-";
        } else if (skuCount > 1) {
            skuCode = "多个编号";
        }

        return skuCode;
    }

    /**
     * Same range rule as getWeightValue, applied to stock.
     */
    private String getStockValue() {
        String stockValue = "";

        if (itemItem.getItemVariations().size() > 0) {
            ItemVariationItem firstItemVariationItem = itemItem.getItemVariations().get(0);

            double maxStock = firstItemVariationItem.getStock();
            double minStock = firstItemVariationItem.getStock();

            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                ItemVariationItem itemVariationItem = itemItem.getItemVariations().get(i);

                maxStock = Math.max(itemVariationItem.getStock(), maxStock);
                minStock = Math.min(itemVariationItem.getStock(), minStock);
            }

            if (maxStock == minStock) {
                stockValue = AppGlobal.getLocalizedStringFromDouble(maxStock, 3);
            } else {
                stockValue = AppGlobal.getLocalizedStringFromDouble(minStock, 3) + " - " + AppGlobal.getLocalizedStringFromDouble(maxStock, 3);
            }
        } else {
            stockValue = AppGlobal.getLocalizedStringFromDouble(itemItem.getStock(), 3);
        }

        return stockValue;
    }

    /**
     * Returns "-" while suppliers are unloaded and "未设置" when no supplier id matches; with
     * duplicate ids the last match wins.
     */
    private String getSupplierValue() {
        String supplierValue = "";

        if (suppliers != null) {
            supplierValue = "未设置";
            for (SupplierItem supplierItem : suppliers) {
                if (itemItem.getSupplierId().equals(supplierItem.getSupplierId())) {
                    supplierValue = supplierItem.getBusinessName();
                }
            }
        } else {
            supplierValue = "-";
        }

        return supplierValue;
    }

    /**
     * Locks or unlocks the screen around a request. While processing, the back button is swapped
     * for the progress bar and the suspend button, the delete button and the grid are disabled.
     * The two flags only choose the in-progress button labels. It also sets requestProcessing,
     * which the suspend and delete presses check.
     */
    private void setUIForProcessing(boolean isProcessing, boolean isSuspendingItem, boolean isDeletingItem) {
        requestProcessing = isProcessing;

        if (isProcessing) {
            backButton.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);

            suspendButton.setEnabled(false);
            if (isSuspendingItem) {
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
            if (isDeletingItem) {
                deleteButton.setText("删除中 ...");
            } else {
                deleteButton.setText("删除");
            }

            gridView.setEnabled(false);
        } else {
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
     * moreButton was registered in onCreate, so only showingMenu needs setting before opening.
     */
    public void moreButtonPress(View view) {
        showingMenu = MENU_MORE;
        openContextMenu(view);
    }

    /**
     * The name editor returns an item whose name is merged by the ACTIVITY_EDIT_ITEM_NAME branch.
     */
    public void namePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(ItemDetailsActivity.this, EditItemNameActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_NAME);
    }

    /**
     * Does nothing until categories have loaded, because the picker is given the current list.
     */
    public void categoryPress(View view) {
        if (categories != null) {
            Intent intent = new Intent(this, SelectItemCategoryActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categories);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    /**
     * Items with variations open the per-variation price page; items without them open the single
     * editor in UPDATE_ITEM mode. The two request codes share one merge branch.
     */
    public void pricePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) { // item has variations, we go to price page
            Intent intent = new Intent(this, ItemPriceActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_ITEM_PRICE);
        } else { // item has no variations, we call edit dialog
            bundle.putInt("update", EditItemPriceActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemPriceActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_PRICE);
        }
    }

    /**
     * The description screen's result replaces the description items and the supported flag.
     */
    public void descriptionPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(ItemDetailsActivity.this, ItemDescriptionActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_ITEM_DESCRIPTION);
    }

    /**
     * Reveals the extra properties section and hides its own button; nothing hides them again on
     * this screen.
     */
    public void morePropertiesPress(View view) {
        morePropertiesButtonSection.setVisibility(View.GONE);
        morePropertiesSection.setVisibility(View.VISIBLE);
    }

    /**
     * The view is registered only for this open so that a later long press on it does not open a
     * menu built from a stale showingMenu.
     */
    public void featuredPress(View view) {
        showingMenu = MENU_FEATURED;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Waits for postageTemplates, because the variation page receives the template list with the
     * item.
     */
    public void variationPress(View view) {
        if (postageTemplates != null) { // will only navigate when all necessary data are loaded
            Intent intent = new Intent(this, ItemVariationActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);
            bundle.putSerializable("postageTemplates", postageTemplates);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_ITEM_VARIATION);
        }
    }

    /**
     * Chooses the page by variation count, like pricePress; both codes are merged by the on-sale
     * branch.
     */
    public void onSalePress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) { // item has variations, we go to on sale page
            Intent intent = new Intent(this, ItemOnSaleActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_ITEM_ON_SALE);
        } else { // item has no variations, we call edit dialog
            bundle.putInt("update", EditItemOnSaleActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemOnSaleActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_ON_SALE);
        }
    }

    /**
     * Needs the loaded templates; with none it shows a hint instead. Items with variations open
     * the per-variation page, and items without them get the one-off template menu.
     */
    public void postagePress(View view) {
        if (postageTemplates != null) { // will only navigate when all necessary data are loaded
            if (postageTemplates.size() == 0) { // no template, we pop up message
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("您尚未创建任何商品运费模板，请前往App首页 -> '运费' 栏目中设置运费计算方式与商品运费模板。");
                builder.setCancelable(true);
                builder.setPositiveButton("确定", null);
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            if (itemItem.getItemVariations().size() > 0) { // item has variations, we go to postage template id page
                Bundle bundle = new Bundle();
                bundle.putSerializable("itemItem", itemItem);
                bundle.putSerializable("postageTemplates", postageTemplates);

                Intent intent = new Intent(this, ItemPostageTemplateIdActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_ITEM_POSTAGE_TEMPLATE_ID);
            } else { // item has no variations, we bring up a context menu
                showingMenu = MENU_POSTAGE_TEMPLATE;
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
            }
        }
    }

    /**
     * Opens the yes/no menu; the choice is saved in onContextItemSelected.
     */
    public void sellByWeightButtonPress(View view) {
        showingMenu = MENU_SELL_BY_WEIGHT;
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Only shows an explanation of selling by weight; nothing is changed.
     */
    public void sellByWeightInfoPress(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("设置商品为‘称重商品’后，客户下单选择数量时可以有小数点，您为商品设置的价格即是每公斤的价格。\n\n例如，您销售的是称重的青菜或海鲜类商品，客户下单时可以选择购买数量为1.6公斤，如您设置的商品价格为10，那么总价格为16。");
        builder.setCancelable(true);
        builder.setPositiveButton("知道了", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ignored while sell by weight is "1", matching the greyed row that refreshUI draws.
     */
    public void weightPress(View view) {
        if (!itemItem.getSellByWeight().equals("1")) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);

            if (itemItem.getItemVariations().size() > 0) { // item has variations, we go to weight page
                Intent intent = new Intent(this, ItemWeightActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, ACTIVITY_ITEM_WEIGHT);
            } else { // item has no variations, we call edit dialog
                bundle.putInt("update", EditItemWeightActivity.UPDATE_ITEM);

                Intent intent = new Intent(this, EditItemWeightActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, ACTIVITY_EDIT_ITEM_WEIGHT);
            }
        }
    }

    /**
     * Chooses the SKU page or the single editor by variation count.
     */
    public void skuPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) { // item has variations, we go to sku page
            Intent intent = new Intent(this, ItemSKUActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_ITEM_SKU);
        } else { // item has no variations, we call edit dialog
            bundle.putInt("update", EditItemSKUActivity.UPDATE_ITEM);

            Intent intent = new Intent(this, EditItemSKUActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_SKU);
        }
    }

    /**
     * Popularity is always edited as one item value, whatever the variations.
     */
    public void popularPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(ItemDetailsActivity.this, EditItemPopularActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_POPULAR);
    }

    /**
     * Chooses the stock page or the single editor by variation count; both codes are merged by the
     * stock branch.
     */
    public void stockPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        if (itemItem.getItemVariations().size() > 0) { // item has variations, we go to stock page
            Intent intent = new Intent(this, ItemStockActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_ITEM_STOCK);
        } else { // item has no variations, we call edit dialog
            bundle.putInt("update", EditItemStockActivity.UPDATE_ITEM);

            Intent intent = new Intent(ItemDetailsActivity.this, EditItemStockActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_STOCK);
        }
    }

    /**
     * Opens the stock history without waiting for a result, since it changes nothing here.
     */
    public void stockLogPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent(this, ItemStockLogActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Needs a site or enterprise subscription or trial, then loaded shopTaxes. With no extra taxes
     * it shows a hint rather than a menu that would hold only the shop default.
     */
    public void taxRatePress(View view) {
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() || AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            if (shopTaxes != null) { // will only navigate when all necessary data are loaded
                if (shopTaxes.size() == 0) { // no tax, we pop up message
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("您尚未创建其它税种，请前往App首页 -> '订单设置' 栏目中设置税率。");
                    builder.setCancelable(true);
                    builder.setPositiveButton("确定", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                showingMenu = MENU_TAX;
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
            }
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("此功能仅限独立电商或企业版的商家使用");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("好的", null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Does nothing until suppliers have loaded. It then needs an enterprise subscription or trial
     * and at least one supplier before the menu opens.
     */
    public void supplierPress(View view) {
        if (suppliers != null) {
            if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
                if (suppliers.size() == 0) { // no supplier, we pop up message
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("您尚未添加任何供应商信息，请前往首页“供应商”功能中添加。");
                    builder.setCancelable(true);
                    builder.setPositiveButton("好的", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return;
                }

                showingMenu = MENU_SUPPLIER;
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("此功能仅限企业版的商家使用");
                builder.setCancelable(true);
                builder.setPositiveButton("好的", null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Enterprise only. Chooses the purchase price page or the single editor by variation count.
     */
    public void purchasePricePress(View view) {
        if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);

            if (itemItem.getItemVariations().size() > 0) { // item has variations, we go to purchase price page
                Intent intent = new Intent(this, ItemPurchasePriceActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, ACTIVITY_ITEM_PURCHASE_PRICE);
            } else { // item has no variations, we call edit dialog
                bundle.putInt("update", EditItemPurchasePriceActivity.UPDATE_ITEM);

                Intent intent = new Intent(this, EditItemPurchasePriceActivity.class);
                intent.putExtras(bundle);

                startActivityForResult(intent, ACTIVITY_EDIT_ITEM_PURCHASE_PRICE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("此功能仅限企业版的商家使用");
            builder.setCancelable(true);
            builder.setPositiveButton("好的", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Returns the same "update" result as onBackPressed.
     */
    public void backButtonPress(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "update");
        bundle.putSerializable("itemItem", itemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends the opposite of the current suspended state, which is applied locally only after
     * return_data is "SUCCESS". For example, "1" sends "0". refreshUI then redraws the button
     * whatever the outcome.
     */
    public void suspendButtonPress(View view) {
        if (!requestProcessing) {
            String suspended = "1";

            if (itemItem.getSuspended().equals("1")) {
                suspended = "0";
            }

            setUIForProcessing(true, true,false);

            final String suspendedValue = suspended;

            new ServiceAdapter("item_details/update_item_suspended", true, new ServiceAdapter.Listener() {
                public void onComplete(String status, JSONObject data) {
                    if (status.equals("SUCCESS")) {
                        try {
                            String return_data = data.getString("return_data");
                            if (return_data.equals("SUCCESS")) {
                                itemItem.setSuspended(suspendedValue);
                            } else {
                                Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                    }

                    setUIForProcessing(false, false, false);

                    refreshUI();
                }
            }).execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("item_id", itemItem.getItemId()),
                    new Pair<String, Object>("suspended", suspended)
            );
        }
    }

    /**
     * Asks for confirmation first. Only a "SUCCESS" return_data closes the screen, returning
     * action "delete"; any other reply shows a toast and re-enables the screen.
     */
    public void deleteButtonPress(View view) {
        if (!requestProcessing) {
            new AlertDialog.Builder(this)
                    .setTitle("删除")
                    .setMessage("您确定要删除吗?")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setUIForProcessing(true, false,true);

                            new ServiceAdapter("item_details/delete_item", true, new ServiceAdapter.Listener() {
                                public void onComplete(String status, JSONObject data) {
                                    if (status.equals("SUCCESS")) {
                                        try {
                                            String return_data = data.getString("return_data");
                                            // The caller receives the deleted item under the same
                                            // key as an update, told apart by the "delete" action
                                            // value.
                                            if (return_data.equals("SUCCESS")) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("action", "delete");
                                                bundle.putSerializable("itemItem", itemItem);

                                                Intent intent = new Intent();
                                                intent.putExtras(bundle);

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

                                    setUIForProcessing(false, false, false);
                                }
                            }).execute(
                                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                    new Pair<String, Object>("item_id", itemItem.getItemId())
                            );
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
}
