/*
 * Builds a new shop item on the device and then creates it on the server. One ItemItem holds every
 * field the user edits. Row presses open editor activities or context menus, onActivityResult
 * merges each returned field back, and refreshUI redraws the rows. loadData fills the supplier,
 * category, postage template and tax lists; while a list is null its rows show a loading text and
 * their presses do nothing. The image grid shows local images followed by an add-button entry
 * whose image id is "-1". Saving runs a strict chain: create_item_2, then uploadItemDescription,
 * then uploadItemImages, then updateItemVariationImages, and finally the item is returned with
 * RESULT_OK.
 */
package com.cyvefen.android.activity.item;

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
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.category.SelectItemCategoryActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemImageDragGridAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemVariationItem;
import com.cyvefen.android.data.ShopTaxItem;
import com.cyvefen.android.data.SupplierItem;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateItemActivity extends BasicActivity {
    /**
     * Request codes tell onActivityResult which editor is returning. Most fields have two codes:
     * the ITEM_ one for the screen that edits every variation, and the EDIT_ITEM_ one for the
     * screen that edits the single item. Both codes of a field go to the same result branch, so
     * they only need to differ from every other code.
     */
    private static final int ACTIVITY_EDIT_ITEM_NAME = 722;
    private static final int ACTIVITY_SELECT_CATEGORY = 873;
    private static final int ACTIVITY_EDIT_ITEM_PRICE = 723;
    private static final int ACTIVITY_ITEM_PRICE = 725;
    private static final int ACTIVITY_ITEM_DESCRIPTION = 726;
    private static final int ACTIVITY_ITEM_VARIATION = 728;
    private static final int ACTIVITY_ITEM_POSTAGE_TEMPLATE_ID = 731;
    private static final int ACTIVITY_ITEM_WEIGHT = 733;
    private static final int ACTIVITY_EDIT_ITEM_WEIGHT = 734;
    private static final int ACTIVITY_ITEM_SKU = 735;
    private static final int ACTIVITY_EDIT_ITEM_SKU = 736;
    private static final int ACTIVITY_ITEM_STOCK = 737;
    private static final int ACTIVITY_EDIT_ITEM_STOCK = 738;
    private static final int ACTIVITY_ITEM_PURCHASE_PRICE = 739;
    private static final int ACTIVITY_EDIT_ITEM_PURCHASE_PRICE = 751;
    private static final int ACTIVITY_ITEM_ON_SALE = 729;
    private static final int ACTIVITY_EDIT_ITEM_ON_SALE = 730;
    /**
     * The MENU_ codes are stored in showingMenu just before a context menu opens.
     * onCreateContextMenu uses that value to choose which entries to build, and
     * onContextItemSelected uses it to decide how to read the chosen entry. The values only need
     * to differ from one another.
     */
    private static final int MENU_FEATURED = 769;
    private static final int MENU_IMAGE = 770;
    private static final int MENU_SELL_BY_WEIGHT = 771;
    private static final int MENU_SUPPLIER = 772;
    private static final int MENU_POSTAGE_TEMPLATE = 978;
    private static final int MENU_TAX = 979;
    /**
     * Request code for the system document picker; its result branch adds each returned image Uri
     * to the grid.
     */
    private static final int PICK_IMAGE = 565;

    /**
     * The single working model for the whole screen. The grid adapter receives this same object in
     * onCreate. After a successful create, saveButtonPress replaces the field with the server's
     * copy and passes the new object to the adapter through updateItemItem.
     */
    private ItemItem itemItem = new ItemItem();
    /**
     * These four lists stay null until loadData succeeds, and null is read as "still loading".
     * refreshUI shows a loading text for such rows, and the press handlers return without action,
     * so a menu is never built from a null list.
     */
    private ArrayList<SupplierItem> suppliers = null;
    private ArrayList<CategoryItem> categories = null;
    private ArrayList<ShopTaxItem> shopTaxes = null;
    private ArrayList<ItemPostageTemplateItem> postageTemplates = null;
    private ItemImageDragGridAdapter gridAdapter;
    /**
     * Holds the MENU_ code of the context menu being opened. It is set right before
     * openContextMenu and read in both context menu callbacks.
     */
    private int showingMenu = 0;
    /**
     * The image entry whose image menu is open. It is set by a tap in the grid and read by the
     * view, set-default and delete actions.
     */
    private ItemImageItem selectedItemImageItem;

    private GridView gridView;
    private TextView itemImagesLabelText;
    private TextView nameText;
    private TextView categoryText;
    private TextView priceText;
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
    private TextView stockText;
    private TextView taxRateLabelText;
    private TextView taxRateText;
    private TextView supplierLabelText;
    private TextView supplierText;
    private TextView purchasePriceLabelText;
    private TextView purchasePriceText;

    private LinearLayout morePropertiesButtonSection;
    private LinearLayout morePropertiesSection;
    private LinearLayout supplierSection;
    private LinearLayout purchasePriceSection;

    /**
     * Created only in saveButtonPress. The upload methods call setMessage and dismiss on this
     * field, so they must not run before a save has started.
     */
    private ProgressDialog dialog;

    /**
     * Cursors for the recursive upload chain. Each step reads the entry at its index and adds one
     * before its async call, and the callback re-enters the same method to process the next entry.
     */
    private int nextUploadingImageIndex = 0;
    private int nextUploadingDescriptionIndex = 0;
    /**
     * The entry whose upload is in flight. The async callback writes the server's section id,
     * image id or image name into this object, so it must stay set until that callback runs.
     */
    private ItemImageItem uploadingItemImageItem;
    private ItemDescriptionItem uploadingItemDescriptionItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any of the findViewById lookups below can return
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_item);
        gridView = (GridView) findViewById(R.id.createItemImageGridView);
        itemImagesLabelText = (TextView) findViewById(R.id.createItemImagesLabel);
        nameText = (TextView) findViewById(R.id.createItemNameText);
        categoryText = (TextView) findViewById(R.id.createItemCategoryText);
        priceText = (TextView) findViewById(R.id.createItemPriceText);
        featuredText = (TextView) findViewById(R.id.createItemFeaturedText);
        sellByWeightText = (TextView) findViewById(R.id.createItemSellByWeightText);
        onSaleText = (TextView) findViewById(R.id.createItemOnSaleText);
        variationLabelText = (TextView) findViewById(R.id.createItemVariationLabelText);
        variationText = (TextView) findViewById(R.id.createItemVariationText);
        postageTemplateNameLabelText = (TextView) findViewById(R.id.createItemPostageTemplateNameLabelText);
        postageTemplateNameText = (TextView) findViewById(R.id.createItemPostageTemplateNameText);
        weightLabelText = (TextView) findViewById(R.id.createItemWeightLabelText);
        weightText = (TextView) findViewById(R.id.createItemWeightText);
        skuText = (TextView) findViewById(R.id.createItemSKUText);
        stockText = (TextView) findViewById(R.id.createItemStockText);
        taxRateLabelText = (TextView) findViewById(R.id.createItemTaxRateLabelText);
        taxRateText = (TextView) findViewById(R.id.createItemTaxRateText);
        supplierSection = (LinearLayout) findViewById(R.id.createItemSupplierSection);
        supplierLabelText = (TextView) findViewById(R.id.createItemSupplierLabelText);
        supplierText = (TextView) findViewById(R.id.createItemSupplierText);
        purchasePriceSection = (LinearLayout) findViewById(R.id.createItemPurchasePriceSection);
        purchasePriceLabelText = (TextView) findViewById(R.id.createItemPurchasePriceLabelText);
        purchasePriceText = (TextView) findViewById(R.id.createItemPurchasePriceText);

        morePropertiesButtonSection = (LinearLayout) findViewById(R.id.createItemMorePropertiesButtonSection);
        morePropertiesSection = (LinearLayout) findViewById(R.id.createItemMorePropertiesSection);

        // Set grid view item click and long click listeners
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tap position is checked against the image list so that a stale position
                // cannot index past the end.
                if (position < itemItem.getItemImages().size()) {
                    selectedItemImageItem = itemItem.getItemImages().get(position);
                    // A non-negative id is a real image: "0" for a local file, a positive value
                    // for an uploaded one. Such an image opens the image menu. The register, open
                    // and unregister sequence makes the menu appear only for this programmatic
                    // open, not for ordinary long presses. Id "-1" is the add-button entry, which
                    // opens the picker instead.
                    if (Integer.valueOf(selectedItemImageItem.getItemImageId()) >= 0) {
                        showingMenu = MENU_IMAGE;
                        registerForContextMenu(parent);
                        openContextMenu(v);
                        unregisterForContextMenu(parent);
                    } else if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == -1) {
                        pickImageFromAlbum();
                    }
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // A long press on a real image starts a drag-and-drop reorder. The add-button
                // entry cannot be dragged. Every visible cell receives a drop listener, and the
                // dragged view itself is passed as the drag's local state.
                if (position > -1 &&
                        !itemItem.getItemImages().get(position).getItemImageId().equals("-1")) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        child.setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View view, DragEvent event) {
                                switch (event.getAction()) {
                                    case DragEvent.ACTION_DROP:
                                        // Dropping a cell on itself is rejected, so the list stays
                                        // unchanged.
                                        if (event.getLocalState() == view) {
                                            return false;
                                        }
                                        View v = (View) event.getLocalState();
                                        // Each cell's tag is the adapter's holder, which links the
                                        // view back to its ItemImageItem. The dragged entry and
                                        // the target entry are both found this way.
                                        ItemImageItem itemImageItem = ((ItemImageDragGridAdapter.DragGridItemHolder) v.getTag()).itemImageItem;
                                        ItemImageDragGridAdapter gridAdapter = (ItemImageDragGridAdapter) ((GridView) v.getParent()).getAdapter();
                                        ItemImageItem dropItemImageItem = ((ItemImageDragGridAdapter.DragGridItemHolder) view.getTag()).itemImageItem;
                                        // Nothing can be dropped onto the add-button entry, which
                                        // keeps that entry last in the list. addImageToUI and the
                                        // image viewer both depend on it being last.
                                        if (dropItemImageItem.getItemImageId().equals("-1")) {
                                            return false;
                                        }
                                        // The target index is read before the removal. Example
                                        // with [A,B,C,+]: dragging A onto C gives dropIndex 2,
                                        // removing A leaves [B,C,+], and inserting at 2 gives
                                        // [B,C,A,+]. Dragging C onto A gives dropIndex 0 and the
                                        // result [C,A,B,+].
                                        int dropIndex = itemItem.getItemImages().indexOf(dropItemImageItem);
                                        itemItem.getItemImages().remove(itemImageItem);
                                        itemItem.getItemImages().add(dropIndex, itemImageItem);
                                        gridAdapter.notifyDataSetChanged();
                                        return true;
                                    // These events return true so that the cell keeps receiving
                                    // the drag. A listener that rejects ACTION_DRAG_STARTED is not
                                    // sent the later drop.
                                    case DragEvent.ACTION_DRAG_STARTED:
                                    case DragEvent.ACTION_DRAG_LOCATION:
                                    case DragEvent.ACTION_DRAG_ENDED:
                                    case DragEvent.ACTION_DRAG_ENTERED:
                                    case DragEvent.ACTION_DRAG_EXITED:
                                        return true;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });
                    }
                    // getChildAt counts only the views currently on screen, so the adapter
                    // position is shifted by the first visible position. For example, position 5
                    // with first visible position 3 is child 2.
                    View child = parent.getChildAt(position - parent.getFirstVisiblePosition());
                    child.startDrag(ClipData.newPlainText("Drag", "Image"), new View.DragShadowBuilder(child), child, 0);
                }
                return false;
            }
        });

        // The adapter must exist before refreshGridData, which calls notifyDataSetChanged on it.
        gridAdapter = new ItemImageDragGridAdapter(itemItem, this);
        gridView.setAdapter(gridAdapter);
        gridView.setVisibility(View.VISIBLE);

        // On a new item the image list starts without the add-button entry, and refreshGridData
        // appends it. loadData then starts its async fetch, and refreshUI draws the rows with
        // loading texts until the fetch returns.
        refreshGridData();
        loadData();
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled editors are ignored. Each branch copies only the edited field, plus the same
        // field on the matching variations, from the returned serialized copy. It never adopts the
        // whole returned item, so local images and other edits are kept.
        if (resultCode == RESULT_OK) {
            // Result from edit item name
            if (requestCode == ACTIVITY_EDIT_ITEM_NAME) {
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setItemName(returnedItemItem.getItemName());
                refreshUI();

            // Result from select category
            } else if (requestCode == ACTIVITY_SELECT_CATEGORY) {
                Bundle extras = data.getExtras();
                // The category screen returns its full category list, which may have changed
                // there, and this list replaces the local one. If no category was chosen, the
                // current category id is kept only while it still appears in the new list;
                // otherwise it falls back to "0", which refreshUI shows as unknown.
                categories = (ArrayList) extras.getSerializable("categoryItems");
                // If no category selected, check if current category was deleted
                if (extras.getSerializable("categoryItem") == null) {
                    boolean exist = false;
                    for (CategoryItem categoryItem : categories) {
                        if (itemItem.getCategoryId().equals(categoryItem.getCategoryId())) {
                            exist = true;
                        }
                    }
                    if (!exist) {
                        itemItem.setCategoryId("0");
                    }
                // If a category is selected, set item category
                } else {
                    CategoryItem categoryItem = (CategoryItem) extras.getSerializable("categoryItem");
                    itemItem.setCategoryId(categoryItem.getCategoryId());
                }
                refreshUI();

            // Result from edit item price
            } else if (requestCode == ACTIVITY_EDIT_ITEM_PRICE || requestCode == ACTIVITY_ITEM_PRICE) {
                // The top-level price and each variation's price are copied back. Variations are
                // matched by variation id in a nested loop; with the 100 variations that saving
                // allows, that is at most 10,000 comparisons.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setPrice(returnedItemItem.getPrice());
                for (ItemVariationItem itemVariationItem1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem itemVariationItem2 : returnedItemItem.getItemVariations()) {
                        if (itemVariationItem1.getItemVariationId().equals(itemVariationItem2.getItemVariationId())) {
                            itemVariationItem1.setPrice(itemVariationItem2.getPrice());
                        }
                    }
                }
                refreshUI();

            // Result from item description update
            } else if (requestCode == ACTIVITY_ITEM_DESCRIPTION) {
                // Both the description sections and the supported flag are copied. refreshUI draws
                // nothing from descriptions, so no refresh follows this branch.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setItemDescriptionItems(returnedItemItem.getItemDescriptionItems());
                itemItem.setItemDescriptionSupported(returnedItemItem.isItemDescriptionSupported());

                // Result from item variation update
            } else if (requestCode == ACTIVITY_ITEM_VARIATION) {
                // Variations are replaced as a whole list, because the variation screen can add,
                // remove or rename them.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setItemVariations(returnedItemItem.getItemVariations());
                refreshUI();

                // Result from edit item on sale
            } else if (requestCode == ACTIVITY_ITEM_ON_SALE || requestCode == ACTIVITY_EDIT_ITEM_ON_SALE) {
                // On-sale price and expiry date are copied together, for the item and for each
                // variation matched by id. getOnSaleValue judges the on-sale state from the expiry
                // date alone.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setOnSalePrice(returnedItemItem.getOnSalePrice());
                itemItem.setOnSaleExpiryDate(returnedItemItem.getOnSaleExpiryDate());
                for (ItemVariationItem itemVariationItem1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem itemVariationItem2 : returnedItemItem.getItemVariations()) {
                        if (itemVariationItem1.getItemVariationId().equals(itemVariationItem2.getItemVariationId())) {
                            itemVariationItem1.setOnSalePrice(itemVariationItem2.getOnSalePrice());
                            itemVariationItem1.setOnSaleExpiryDate(itemVariationItem2.getOnSaleExpiryDate());
                        }
                    }
                }
                refreshUI();

                // Result from edit item postage template id
            } else if (requestCode == ACTIVITY_ITEM_POSTAGE_TEMPLATE_ID) {
                // The postage template id is copied for the item and for each variation matched by
                // id. The no-variation case is normally set through the context menu instead.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setPostageTemplateId(returnedItemItem.getPostageTemplateId());
                for (ItemVariationItem itemVariationItem1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem itemVariationItem2 : returnedItemItem.getItemVariations()) {
                        if (itemVariationItem1.getItemVariationId().equals(itemVariationItem2.getItemVariationId())) {
                            itemVariationItem1.setPostageTemplateId(itemVariationItem2.getPostageTemplateId());
                        }
                    }
                }
                refreshUI();

            // Result from edit item weight
            } else if (requestCode == ACTIVITY_ITEM_WEIGHT || requestCode == ACTIVITY_EDIT_ITEM_WEIGHT) {
                // The weight is copied for the item and for each variation matched by variation
                // id.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setWeight(returnedItemItem.getWeight());
                for (ItemVariationItem itemVariationItem1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem itemVariationItem2 : returnedItemItem.getItemVariations()) {
                        if (itemVariationItem1.getItemVariationId().equals(itemVariationItem2.getItemVariationId())) {
                            itemVariationItem1.setWeight(itemVariationItem2.getWeight());
                        }
                    }
                }
                refreshUI();

            // Result from edit item SKU
            } else if (requestCode == ACTIVITY_ITEM_SKU || requestCode == ACTIVITY_EDIT_ITEM_SKU) {
                // The SKU is copied for the item and for each variation matched by variation id.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setSku(returnedItemItem.getSku());
                for (ItemVariationItem itemVariationItem1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem itemVariationItem2 : returnedItemItem.getItemVariations()) {
                        if (itemVariationItem1.getItemVariationId().equals(itemVariationItem2.getItemVariationId())) {
                            itemVariationItem1.setSku(itemVariationItem2.getSku());
                        }
                    }
                }
                refreshUI();

            // Result from edit item stock
            } else if (requestCode == ACTIVITY_ITEM_STOCK || requestCode == ACTIVITY_EDIT_ITEM_STOCK) {
                // The stock is copied for the item and for each variation matched by variation id.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setStock(returnedItemItem.getStock());
                for (ItemVariationItem itemVariationItem1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem itemVariationItem2 : returnedItemItem.getItemVariations()) {
                        if (itemVariationItem1.getItemVariationId().equals(itemVariationItem2.getItemVariationId())) {
                            itemVariationItem1.setStock(itemVariationItem2.getStock());
                        }
                    }
                }
                refreshUI();

                // Result from edit item purchase price
            } else if (requestCode == ACTIVITY_ITEM_PURCHASE_PRICE || requestCode == ACTIVITY_EDIT_ITEM_PURCHASE_PRICE) {
                // The purchase price is copied for the item and for each variation matched by
                // variation id.
                Bundle extras = data.getExtras();
                ItemItem returnedItemItem = (ItemItem) extras.getSerializable("itemItem");
                itemItem.setPurchasePrice(returnedItemItem.getPurchasePrice());
                for (ItemVariationItem itemVariationItem1 : itemItem.getItemVariations()) {
                    for (ItemVariationItem itemVariationItem2 : returnedItemItem.getItemVariations()) {
                        if (itemVariationItem1.getItemVariationId().equals(itemVariationItem2.getItemVariationId())) {
                            itemVariationItem1.setPurchasePrice(itemVariationItem2.getPurchasePrice());
                        }
                    }
                }
                refreshUI();

            // Add picked images to the grid, from a single Uri or from clip data
            } else if (requestCode == PICK_IMAGE) {
                // A single pick arrives as getData, and a multiple pick arrives as ClipData.
                // addImageToUI stops adding once nine images exist. For example, picking twelve
                // photos into an empty grid adds nine, and the remaining three are ignored
                // silently.
                if (data.getData() != null) {
                    addImageToUI(data.getData());
                    gridAdapter.notifyDataSetChanged();
                } else if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++){
                        addImageToUI(clipData.getItemAt(i).getUri());
                    }
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Every entry uses the view's id as its item id, so a choice is recognised by its title
        // text. The tax menu is the exception: it is recognised by the order value.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Menu for edit item postage template (no variation)
        if (showingMenu == MENU_POSTAGE_TEMPLATE) {
            // The postage menu lists a "no template" entry first, then each template name, then a
            // back entry. Two templates with the same name cannot be told apart, because a choice
            // is matched by title.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "不设置运费模板");
            for (ItemPostageTemplateItem itemPostageTemplateItem : postageTemplates) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, itemPostageTemplateItem.getTemplateName());
            }
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");

        // Menu for edit item supplier
        } else if (showingMenu == MENU_SUPPLIER) {
            // The supplier menu lists a "no supplier" entry, then each supplier's business name,
            // then a cancel entry.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "不设置供应商");
            for (SupplierItem supplierItem : suppliers) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, supplierItem.getBusinessName());
            }
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");

        // Menu for edit item featured option
        } else if (showingMenu == MENU_FEATURED) {
            // The featured menu offers on, off and back. The sell-by-weight menu below offers yes,
            // no and back.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "开启");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "关闭");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");

        // Menu for edit item sell by weight option
        } else if (showingMenu == MENU_SELL_BY_WEIGHT) {
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "是");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "否");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");

        // Menu for edit item shop tax
        } else if (showingMenu == MENU_TAX) {
            // The shop's default tax has order 0 (Menu.NONE). Extra tax i gets order i+1, and the
            // back entry gets size+2. Example with two extra taxes: orders are 0, 1 and 2, and
            // back is 4. The spaced ordering lets onContextItemSelected map an order straight to a
            // list index.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, (AppGlobal.getInstance().getShop().getTaxName() + " " + AppGlobal.getInstance().getShop().getTaxRate()).trim());
            for (int i = 0; i < shopTaxes.size(); i++) {
                ShopTaxItem tax = shopTaxes.get(i);
                menu.add(Menu.NONE, v.getId(), i + 1, (tax.getTaxName() + " " + tax.getTaxRate()).trim());
            }
            menu.add(Menu.NONE, v.getId(), shopTaxes.size() + 2, "返回");

        // Menu for item image
        } else if (showingMenu == MENU_IMAGE) {
            // The image menu offers view original, set as default, delete and cancel.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "查看原图");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "设置为默认图片");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "删除");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Choosing back or cancel returns false and changes nothing. Every other title is handled
        // by the branch that matches showingMenu.
        if (!item.getTitle().equals("取消") && !item.getTitle().equals("返回")) {
            if (showingMenu == MENU_POSTAGE_TEMPLATE) {
                // "0" is the item's value for no postage template. Otherwise the first template
                // whose name equals the title is used.
                if (item.getTitle().equals("不设置运费模板")) {
                    itemItem.setPostageTemplateId("0");
                    refreshUI();
                } else {
                    for (ItemPostageTemplateItem itemPostageTemplateItem : postageTemplates) {
                        if (item.getTitle().equals(itemPostageTemplateItem.getTemplateName())) {
                            itemItem.setPostageTemplateId(itemPostageTemplateItem.getItemPostageTemplateId());
                            refreshUI();
                            return true;
                        }
                    }
                }
            } else if (showingMenu == MENU_SUPPLIER) {
                // "0" is the item's value for no supplier. A name with no match leaves the
                // supplier unchanged, but the UI is still redrawn.
                if (item.getTitle().equals("不设置供应商")) {
                    itemItem.setSupplierId("0");
                } else {
                    for (SupplierItem supplierItem : suppliers) {
                        if (item.getTitle().equals(supplierItem.getBusinessName())) {
                            itemItem.setSupplierId(supplierItem.getSupplierId());
                            break;
                        }
                    }
                }
                refreshUI();
            } else if (showingMenu == MENU_FEATURED) {
                // Featured is set on by default and turned off only when the off title was chosen.
                // The same pattern is used for sell by weight below.
                itemItem.setFeatured("1");
                if (item.getTitle().equals("关闭")) {
                    itemItem.setFeatured("0");
                }
                refreshUI();
            } else if (showingMenu == MENU_SELL_BY_WEIGHT) {
                itemItem.setSellByWeight("1");
                if (item.getTitle().equals("否")) {
                    itemItem.setSellByWeight("0");
                }
                refreshUI();
            } else if (showingMenu == MENU_TAX) {
                // Order 0 sets tax id "0", which refreshUI shows as the shop's default tax. An
                // order from 1 to size selects shopTaxes[order-1]. Any other order leaves the tax
                // unchanged.
                if (item.getOrder() == 0) {
                    itemItem.setShopTaxId("0");
                } else if (item.getOrder() > 0 && item.getOrder() < shopTaxes.size() + 1) {
                    itemItem.setShopTaxId(shopTaxes.get(item.getOrder() - 1).getShopTaxId());
                }
                refreshUI();
            } else if (showingMenu == MENU_IMAGE) {
                if (item.getTitle() == "查看原图") {
                    // The viewer receives copies of every real image, that is, every image whose
                    // id is zero or more. Because the add-button entry is always last, the
                    // selected image's index in the full list equals its index in this filtered
                    // list.
                    ArrayList<ItemImageItem> imageItems = new ArrayList<ItemImageItem>();
                    for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                        if (Integer.valueOf(itemImageItem.getItemImageId()) >= 0) {
                            ItemImageItem i = new ItemImageItem();
                            i.setImageName(itemImageItem.getImageName());
                            i.setItemImageId(itemImageItem.getItemImageId());
                            imageItems.add(i);
                        }
                    }
                    Intent intent = new Intent(CreateItemActivity.this, ViewItemImageActivity.class);
                    intent.putExtra("imageItems", imageItems);
                    intent.putExtra("index", itemItem.getItemImages().indexOf(selectedItemImageItem));
                    startActivity(intent);
                } else if (item.getTitle() == "设置为默认图片") {
                    // The thumbnail is stored as an image name, not an index, so it follows the
                    // image through any reordering.
                    if (selectedItemImageItem != null) {
                        itemItem.setThumbnail(selectedItemImageItem.getImageName());
                        gridAdapter.notifyDataSetChanged();
                    }
                } else if (item.getTitle() == "删除") {
                    if (selectedItemImageItem != null) {
                        // The loop walks backwards so that removing an element does not skip the
                        // next one. Every entry with the selected name is removed, and if one of
                        // them was the thumbnail, the thumbnail is cleared.
                        for (int i = itemItem.getItemImages().size() - 1; i >= 0; i--) {
                            if (selectedItemImageItem.getImageName().equals(itemItem.getItemImages().get(i).getImageName())) {
                                if (itemItem.getThumbnail().equals(itemItem.getItemImages().get(i).getImageName())) {
                                    itemItem.setThumbnail("");
                                }
                                itemItem.getItemImages().remove(i);
                            }
                        }
                        // Variations that used the deleted image are cleared to an empty name, so
                        // they never point at a file that is gone.
                        for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                            if (itemVariationItem.getImageName().equals(selectedItemImageItem.getImageName())) {
                                itemVariationItem.setImageName("");
                            }
                        }
                        // If the thumbnail was cleared, it falls back to a local image (id "0").
                        // With no break in the loop, the last such image wins. refreshGridData
                        // then re-checks the thumbnail and, when it drops below nine images,
                        // restores the add-button entry.
                        if (itemItem.getThumbnail().equals("")) {
                            for (ItemImageItem imageItem : itemItem.getItemImages()) {
                                if (imageItem.getItemImageId().equals("0")) {
                                    itemItem.setThumbnail(imageItem.getImageName());
                                }
                            }
                        }
                        refreshGridData();
                    }
                } else {
                    // Unknown titles fall through here. Every handled image action then refreshes
                    // the grid below.
                    return false;
                }
                gridAdapter.notifyDataSetChanged();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The system back button goes through the same confirmation as the on-screen back button.
     */
    public void onBackPressed() {
        backConfirm();
    }

    /**
     * Confirming finishes the activity with no result set, which drops every unsaved edit.
     * Declining just closes the dialog.
     */
    private void backConfirm() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("您确定要离开吗？")
                .setMessage("商品还未上架，离开后数据不会保留。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("不离开", null)
                .show();
    }

    /**
     * Counts real images, skipping the add-button entry, and allows another image while the count
     * is below nine.
     */
    private boolean allowAddImage() {
        int imageCount = 0;
        for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
            if (!itemImageItem.getItemImageId().equals("-1")) {
                imageCount += 1;
            }
        }
        if (imageCount < 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A picked image is decoded, saved locally under a new name, and inserted just before the
     * add-button entry. The full-count check comes first, so no decoding is spent on an image that
     * cannot be added.
     */
    private void addImageToUI(Uri returnedUri) {
        // Return directly if current image count reaches maximum allowed count
        if (!allowAddImage()) {
            return;
        }
        // First try to correctly orient the image
        Bitmap bitmap = AppGlobal.getCorrectlyOrientedImage(this, returnedUri, 1024, 1024);
        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(returnedUri, getContentResolver(), 1024, 1024);
        }
        // If still nothing, return directly
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
            return;
        }
        ItemImageItem itemImageItem = new ItemImageItem();
        itemImageItem.setItemImageId("0");  // ItemImageId == "0" indicate local image and need upload to server
        itemImageItem.setItemId(itemItem.getItemId());
        // A random UUID name, lowercased with a .jpg suffix, keeps local files from clashing. The
        // bitmap is cached under this name, so that uploadItemImages can later read it back with
        // localItemImageBitmap.
        itemImageItem.setImageName(UUID.randomUUID().toString().toLowerCase() + ".jpg");
        ImageManager.getInstance().saveLocalItemImageBitmap(itemImageItem.getImageName(), bitmap);
        // Add image item to item item before the add button
        itemItem.getItemImages().add(itemItem.getItemImages().size() - 1, itemImageItem);
        // Set thumbnail if not specified
        if (itemItem.getThumbnail().equals("")) {
            itemItem.setThumbnail(itemImageItem.getImageName());
        }
        refreshGridData();
    }

    /**
     * Brings the grid list and thumbnail back in line with each other after any change. The
     * thumbnail is reset when it names no entry. The add-button entry is removed at nine images,
     * or appended when missing below nine. The reorder hint is shown or hidden, and the adapter is
     * notified.
     */
    private void refreshGridData() {
        // Check if thumbnail image is existed in item images
        boolean thumbnailExists = false;
        if (!TextUtils.isEmpty(itemItem.getThumbnail())) {
            for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                if (itemItem.getThumbnail().equals(itemImageItem.getImageName())) {
                    thumbnailExists = true;
                }
            }
        }
        // Set default thumbnail if needed
        if (!thumbnailExists && itemItem.getItemImages().size() > 1) {
            itemItem.setThumbnail(itemItem.getItemImages().get(0).getImageName());
        }
        // Remove old add button if current image count reaches max or ensure old add button is visible if image count below max
        int currentImageCount = 0;
        boolean addButtonInGrid = false;
        for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
            if (itemImageItem.getItemImageId().equals("-1")) {
                addButtonInGrid = true;
            } else {
                currentImageCount += 1;
            }
        }
        // Remove add button if needed
        if (currentImageCount >= 9) {
            for (ItemImageItem itemImageItem : itemItem.getItemImages()) {
                if (itemImageItem.getItemImageId().equals("-1")) {
                    itemItem.getItemImages().remove(itemImageItem);
                    break;
                }
            }
        // Try to add to bottom when add button not exits
        } else if (!addButtonInGrid) {
            ItemImageItem itemImageItem = new ItemImageItem();
            itemImageItem.setItemImageId("-1");
            itemItem.getItemImages().add(itemImageItem);
        }
        itemImagesLabelText.setText("长按图片并拖动可排序");
        // The drag-to-sort hint only makes sense when there are at least two images to reorder.
        if (currentImageCount > 1) {
            itemImagesLabelText.setVisibility(View.VISIBLE);
        } else {
            itemImagesLabelText.setVisibility(View.GONE);
        }
        // Notify grid update
        gridAdapter.notifyDataSetChanged();
    }

    private void pickImageFromAlbum() {
        try {
            // Opens the system document picker for image files, allowing several to be chosen at
            // once. Any exception from starting it is reported with a toast instead of crashing
            // the activity.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    private void loadData() {
        // Load suppliers only for the shop owner with valid enterprise subscription or trial
        int loadSuppliers = AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial() &&
                AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId()) ? 1 : 0;
        new ServiceAdapter("create_item/load", true, new ServiceAdapter.Listener() {
            public void onComplete(String state, JSONObject jsonObject) {
                if (state.equals("SUCCESS")) {
                    try {
                        // The four lists are parsed and assigned in order. If parsing fails
                        // partway, for example because the postage template key is missing, the
                        // lists already assigned stay set and the later ones stay null. Rows that
                        // need the null lists keep showing the loading text.
                        JSONObject returnObject = jsonObject.getJSONObject("return_data");
                        // Load suppliers
                        JSONArray jsonArray = returnObject.getJSONArray("suppliers");
                        ArrayList<SupplierItem> supplierItems = new ArrayList<SupplierItem>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            supplierItems.add(new SupplierItem(jsonArray.getJSONObject(i)));
                        }
                        suppliers = supplierItems;

                        // Load category
                        jsonArray = returnObject.getJSONArray("categories");
                        ArrayList<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            categoryItems.add(new CategoryItem(jsonArray.getJSONObject(i)));
                        }
                        categories = categoryItems;

                        // Load postage templates
                        jsonArray = returnObject.getJSONArray("postage_templates");
                        ArrayList<ItemPostageTemplateItem> itemPostageTemplateItems = new ArrayList<ItemPostageTemplateItem>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            itemPostageTemplateItems.add(new ItemPostageTemplateItem(jsonArray.getJSONObject(i)));
                        }
                        postageTemplates = itemPostageTemplateItems;

                        // Load shop taxes
                        jsonArray = returnObject.getJSONArray("shop_taxes");
                        ArrayList<ShopTaxItem> shopTaxItems = new ArrayList<ShopTaxItem>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            shopTaxItems.add(new ShopTaxItem(jsonArray.getJSONObject(i)));
                        }
                        shopTaxes = shopTaxItems;

                        refreshUI();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("load_suppliers", loadSuppliers));
    }

    private void refreshUI() {
        // Redraws every row from itemItem and the loaded lists. It is safe to call at any time
        // after onCreate has bound the views.
        nameText.setText(itemItem.getItemName());
        if (categories == null) {
            categoryText.setText("加载中");
        } else {
            // A category id that is not in the list, such as "0" for no category, is shown as
            // unknown.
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
        // When selling by weight, the weight row shows a fixed default text and is greyed out.
        // weightPress ignores taps in that state.
        if (itemItem.getSellByWeight().equals("1")) {
            sellByWeightText.setText("是");
            weightText.setText("默认1kg");
            weightLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            weightText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        } else{
            sellByWeightText.setText("否");
            weightText.setText(getWeightValue());
            weightLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
            weightText.setTextColor(getResources().getColor(R.color.colorAppLightText));
        }
        onSaleText.setText(getOnSaleValue());
        // The variation and postage rows stay greyed until the postage templates load, because
        // variationPress and postagePress both need that list.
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
        stockText.setText(getStockValue());
        // The tax row is active for shops with a valid site or enterprise subscription or trial.
        // It shows the default shop tax for id "0", otherwise the matching extra tax, and unknown
        // when the id matches none.
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() ||
                AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            taxRateLabelText.setTextColor(getResources().getColor(R.color.colorAppDarkText));
            taxRateText.setTextColor(getResources().getColor(R.color.colorAppLightText));
            if (shopTaxes == null) {
                taxRateText.setText("加载中");
            } else {
                String taxRate = "未知";
                if (itemItem.getShopTaxId().equals("0")) {
                    taxRate = (AppGlobal.getInstance().getShop().getTaxName() + " " + AppGlobal.getInstance().getShop().getTaxRate()).trim();
                } else {
                    for (ShopTaxItem shopTaxItem : shopTaxes) {
                        if (shopTaxItem.getShopTaxId().equals(itemItem.getShopTaxId())) {
                            taxRate = (shopTaxItem.getTaxName() + " " + shopTaxItem.getTaxRate()).trim();
                        }
                    }
                }
                taxRateText.setText(taxRate);
            }
        } else {
            taxRateLabelText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            taxRateText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
            taxRateText.setText("-");
        }
        // The supplier and purchase price sections are shown only to the shop's owner, and they
        // are active only with a valid enterprise subscription or trial.
        if (AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId())) {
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
        } else {
        	supplierSection.setVisibility(View.GONE);
        	purchasePriceSection.setVisibility(View.GONE);
        }
    }

    private String getPriceValue() {
        // With variations, the price is shown as a min-max range. Example: prices 5, 8 and 5 give
        // bottom 5 and top 8, shown as "5 - 8" in the localized currency format. Equal prices give
        // one value. Without variations, the item's own price is shown.
        if (itemItem.getItemVariations().size() > 0) {
            double topValue = itemItem.getItemVariations().get(0).getPrice();
            double bottomValue = itemItem.getItemVariations().get(0).getPrice();
            for (int i = 1; i < itemItem.getItemVariations().size(); i++) {
                topValue = Math.max(itemItem.getItemVariations().get(i).getPrice(), topValue);
                bottomValue = Math.min(itemItem.getItemVariations().get(i).getPrice(), bottomValue);
            }
            if (topValue == bottomValue) {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(bottomValue);
            } else {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(bottomValue) + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(topValue);
            }
        } else {
            return AppGlobal.getLocalizedPriceWithCurrencySymbol(itemItem.getPrice());
        }
    }

    private String getPurchasePriceValue() {
        // The same min-max range logic as getPriceValue, applied to purchase prices.
        if (itemItem.getItemVariations().size() > 0) {
            double topValue = itemItem.getItemVariations().get(0).getPurchasePrice();
            double bottomValue = itemItem.getItemVariations().get(0).getPurchasePrice();
            for (int i = 1; i < itemItem.getItemVariations().size(); i++) {
                topValue = Math.max(itemItem.getItemVariations().get(i).getPurchasePrice(), topValue);
                bottomValue = Math.min(itemItem.getItemVariations().get(i).getPurchasePrice(), bottomValue);
            }
            if (topValue == bottomValue) {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(bottomValue);
            } else {
                return AppGlobal.getLocalizedPriceWithCurrencySymbol(bottomValue) + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(topValue);
            }
        } else {
            return AppGlobal.getLocalizedPriceWithCurrencySymbol(itemItem.getPurchasePrice());
        }
    }

    private String getVariationValue() {
        // Shows the number of variations, or the "none" text when there are none.
        if (itemItem.getItemVariations().size() > 0) {
            return String.valueOf(itemItem.getItemVariations().size());
        } else {
            return "无";
        }
    }

    private String getOnSaleValue() {
        // A variation counts as on sale when its expiry date is after today. Example: three
        // variations with one future expiry date show partly on. All three show on, and none shows
        // off. Without variations, the item's own expiry date decides.
        if (itemItem.getItemVariations().size() > 0) {
            int count = 0;
            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                if (AppGlobal.isDateAfterToday(itemVariationItem.getOnSaleExpiryDate())) {
                    count += 1;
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
            if (AppGlobal.isDateAfterToday(itemItem.getOnSaleExpiryDate())) {
                return "开启";
            } else {
                return "未开启";
            }
        }
    }

    private String getPostageTemplateName() {
        // With variations, the result is the name of the single template that they use. A
        // variation whose id matches no template is skipped, so ids [A, 0, A] show A's name. A
        // second distinct name returns the multiple-templates text at once. A null list returns an
        // empty string.
        if (postageTemplates != null) {
            if (itemItem.getItemVariations().size() > 0) {
                String result = "未设置";
                for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                    for (int i = 0; i < postageTemplates.size(); i++) {
                        ItemPostageTemplateItem itemPostageTemplateItem = postageTemplates.get(i);
                        if (itemPostageTemplateItem.getItemPostageTemplateId().equals(itemVariationItem.getPostageTemplateId())) {
                            if (result.equals("未设置")) {
                                result = itemPostageTemplateItem.getTemplateName();
                            } else if (!result.equals(itemPostageTemplateItem.getTemplateName())) {
                                return "多个模板";
                            }
                        }
                    }
                }
                return result;
            } else {
                for (int i = 0; i < postageTemplates.size(); i++) {
                    ItemPostageTemplateItem itemPostageTemplateItem = postageTemplates.get(i);
                    if (itemPostageTemplateItem.getItemPostageTemplateId().equals(itemItem.getPostageTemplateId())) {
                        return itemPostageTemplateItem.getTemplateName();
                    }
                }
                return "未设置";
            }
        } else {
            return "";
        }
    }

    private String getWeightValue() {
        // The min-max range of variation weights, formatted to three decimal places, or the item's
        // own weight when there are no variations.
        if (itemItem.getItemVariations().size() > 0) {
            double topValue = itemItem.getItemVariations().get(0).getWeight();
            double bottomValue = itemItem.getItemVariations().get(0).getWeight();
            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                topValue = Math.max(itemItem.getItemVariations().get(i).getWeight(), topValue);
                bottomValue = Math.min(itemItem.getItemVariations().get(i).getWeight(), bottomValue);
            }
            if (topValue == bottomValue) {
                return AppGlobal.getLocalizedStringFromDouble(topValue, 3);
            } else {
                return AppGlobal.getLocalizedStringFromDouble(bottomValue, 3) + " - " + AppGlobal.getLocalizedStringFromDouble(topValue, 3);
            }
        } else {
            return AppGlobal.getLocalizedStringFromDouble(itemItem.getWeight(), 3);
        }
    }

    private String getSKUValue() {
        // Counts the non-empty SKUs across the item and its variations. Zero shows "-", one shows
        // that SKU, and more shows the multiple-SKUs text. Example: item SKU empty and variations
        // ["X", ""] show "X". Two identical SKUs still count as two.
        int count = 0;
        String sku = "";
        if (!itemItem.getSku().equals("")) {
            count += 1;
            sku = itemItem.getSku();
        }
        if (itemItem.getItemVariations().size() > 0) {
            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                if (!itemVariationItem.getSku().equals("")) {
                    count += 1;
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
        // The min-max range of variation stocks, formatted to three decimal places, or the item's
        // own stock when there are no variations.
        if (itemItem.getItemVariations().size() > 0) {
            double topValue = itemItem.getItemVariations().get(0).getStock();
            double bottomValue = itemItem.getItemVariations().get(0).getStock();
            for (int i = 0; i < itemItem.getItemVariations().size(); i++) {
                topValue = Math.max(itemItem.getItemVariations().get(i).getStock(), topValue);
                bottomValue = Math.min(itemItem.getItemVariations().get(i).getStock(), bottomValue);
            }
            if (topValue == bottomValue) {
                return AppGlobal.getLocalizedStringFromDouble(topValue, 3);
            } else {
                return AppGlobal.getLocalizedStringFromDouble(bottomValue, 3) + " - " + AppGlobal.getLocalizedStringFromDouble(topValue, 3);
            }
        } else {
            return AppGlobal.getLocalizedStringFromDouble(itemItem.getStock(), 3);
        }
    }

    private String getSupplierValue() {
        // An id with no matching supplier, including "0", shows as not set. Before the suppliers
        // load, the row shows "-".
        if (suppliers != null) {
            String supplierName = "未设置";
            for (SupplierItem supplierItem : suppliers) {
                if (itemItem.getSupplierId().equals(supplierItem.getSupplierId())) {
                    supplierName = supplierItem.getBusinessName();
                };
            }
            return supplierName;
        } else {
            return "-";
        }
    }

    public void namePress(View v) {
        // The whole item is serialized to the editor, but only the name is copied back in
        // onActivityResult.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        Intent intent = new Intent(this, EditItemNameActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_NAME);
    }

    public void categoryPress(View v) {
        // The category list is passed to the selector and comes back, possibly changed, in that
        // activity's result.
        if (categories != null) {
            Intent intent = new Intent(this, SelectItemCategoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categories);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);
        }
    }

    public void pricePress(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        // Items with variations open the per-variation price screen. Items without variations open
        // the single-price editor with the UPDATE_ITEM flag. Both results are handled by the same
        // branch.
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

    public void descriptionPress(View v) {
        Bundle bundle = new Bundle();
        // The returned description sections are stored locally and are only uploaded after the
        // item is created.
        bundle.putSerializable("itemItem", itemItem);
        Intent intent = new Intent(this, ItemDescriptionActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_ITEM_DESCRIPTION);
    }

    public void morePropertiesPress(View v) {
        // A one-way reveal: the extra properties section stays open for the rest of this activity.
        morePropertiesButtonSection.setVisibility(View.GONE);
        morePropertiesSection.setVisibility(View.VISIBLE);
    }

    public void featuredPress(View v) {
        // Context menus are registered only for the length of this call, so a plain long press on
        // the view never opens one.
        showingMenu = MENU_FEATURED;
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void variationPress(View v) {
        // The variation screen receives the postage templates, so it cannot open until they have
        // loaded.
        if (postageTemplates != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);
            bundle.putSerializable("postageTemplates", postageTemplates);
            Intent intent = new Intent(this, ItemVariationActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_ITEM_VARIATION);
        }
    }

    public void onSalePress(View v) {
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

    public void postagePress(View v) {
        if (postageTemplates != null) {
            // An empty template list shows guidance instead of an empty menu. With variations, the
            // per-variation screen opens; without them, a context menu chooses one template for
            // the whole item.
            if (postageTemplates.size() == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("提示");
                alertDialogBuilder.setMessage("您尚未创建任何商品运费模板，请前往App首页 -> '运费' 栏目中设置运费计算方式与商品运费模板。");
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton("确定",null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                if (itemItem.getItemVariations().size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);
                    bundle.putSerializable("postageTemplates", postageTemplates);
                    Intent intent = new Intent(this, ItemPostageTemplateIdActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_ITEM_POSTAGE_TEMPLATE_ID);
                } else {
                    showingMenu = MENU_POSTAGE_TEMPLATE;
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                }
            }
        }
    }

    public void sellByWeightButtonPress(View v) {
        // Opens the yes/no context menu for sell by weight.
        showingMenu = MENU_SELL_BY_WEIGHT;
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void sellByWeightInfoPress(View v) {
        // Only explains the sell-by-weight setting; it changes no state.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("设置商品为‘称重商品’后，客户下单选择数量时可以有小数点，您为商品设置的价格即是每公斤的价格。\n\n例如，您销售的是称重的青菜或海鲜类商品，客户下单时可以选择购买数量为1.6公斤，如您设置的商品价格为10，那么总价格为16。");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("知道了", null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void weightPress(View v) {
        // Weight cannot be edited while selling by weight, which matches the greyed-out row drawn
        // by refreshUI.
        if (!itemItem.getSellByWeight().equals("1")) {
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
    }

    public void skuPress(View v) {
        // Items with variations open the per-variation SKU screen; items without them open the
        // single editor with UPDATE_ITEM.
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

    public void stockPress(View v) {
        // Items with variations open the per-variation stock screen; items without them open the
        // single editor with UPDATE_ITEM.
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

    public void taxRatePress(View v) {
        // Shops without a site or enterprise subscription or trial get a notice. Otherwise nothing
        // happens until the taxes load, an empty list shows guidance, and a non-empty list opens
        // the tax menu.
        if (AppGlobal.getInstance().shopHasValidSiteSubscriptionOrTrial() ||
                AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
            if (shopTaxes != null) {
                if (shopTaxes.size() == 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("提示");
                    alertDialogBuilder.setMessage("您尚未创建其它税种，请前往App首页 -> '订单设置' 栏目中设置税率。");
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton("确定",null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    showingMenu = MENU_TAX;
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                }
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

    public void supplierPress(View v) {
        // The null check comes first, so before the suppliers load a tap does nothing, even for
        // shops without an enterprise subscription. After loading, the enterprise gate and the
        // empty-list guidance apply.
        if (suppliers != null) {
        	if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
	            if (suppliers.size() == 0) {
	                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	                alertDialogBuilder.setMessage("您尚未添加任何供应商信息，请前往首页“供应商”功能中添加。");
	                alertDialogBuilder.setCancelable(true);
	                alertDialogBuilder.setPositiveButton("好的", null);
	                AlertDialog alertDialog = alertDialogBuilder.create();
	                alertDialog.show();
	            } else {
	                showingMenu = MENU_SUPPLIER;
	                registerForContextMenu(v);
	                openContextMenu(v);
	                unregisterForContextMenu(v);
	            }
        	} else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("此功能仅限企业版的商家使用");
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton("好的", null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
        	}
        }
    }
    
    public void purchasePricePress(View v) {
    	// Only the enterprise subscription or trial is checked here. Non-owners cannot reach this
    	// handler, because refreshUI hides the section from them.
    	if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial()) {
	        Bundle bundle = new Bundle();
	        bundle.putSerializable("itemItem", itemItem);
	        if (itemItem.getItemVariations().size() > 0) {
	            Intent intent = new Intent(this, ItemPurchasePriceActivity.class);
	            intent.putExtras(bundle);
	            startActivityForResult(intent, ACTIVITY_ITEM_PURCHASE_PRICE);
	        } else {
	            bundle.putInt("update", EditItemPurchasePriceActivity.UPDATE_ITEM);
	            Intent intent = new Intent(this, EditItemPurchasePriceActivity.class);
	            intent.putExtras(bundle);
	            startActivityForResult(intent, ACTIVITY_EDIT_ITEM_PURCHASE_PRICE);
	        }
    	} else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("此功能仅限企业版的商家使用");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("好的", null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
    	}
    }

    // Upload item description sections one by one, then continue with item images
    private void uploadItemDescription() {
        // dialog is created in saveButtonPress, which is the only caller that starts this chain.
        dialog.setMessage("上传商品描述中 ...");

        // Each callback re-enters this method, so sections are sent one at a time in list order. A
        // failed section is reported with a toast and skipped, and its section id stays unset.
        // After the last section, image upload begins.
        if (nextUploadingDescriptionIndex < itemItem.getItemDescriptionItems().size()) {
            uploadingItemDescriptionItem = itemItem.getItemDescriptionItems().get(nextUploadingDescriptionIndex);
            nextUploadingDescriptionIndex += 1;

            // Upload image description
            if (uploadingItemDescriptionItem.getContentType().equals("image")) {
                // An image section is uploaded from its locally cached bitmap. If no cached bitmap
                // exists, the section is skipped and the chain moves on.
                Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(uploadingItemDescriptionItem.getImageName());
                if (bitmap != null) {
                    ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
                    parameters.add(new Pair("user_id", AppGlobal.getInstance().getUser().getUserId()));
                    parameters.add(new Pair("token", AppGlobal.getInstance().getUser().getToken()));
                    parameters.add(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                    // item_id is the server id assigned by create_item_2, because itemItem was
                    // replaced with the server's copy before this chain started.
                    parameters.add(new Pair("item_id", itemItem.getItemId()));

                    String urlString = Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_item_description_image.php";
                    ImageManager.getInstance().uploadImage(urlString, parameters, "description_image",
                            uploadingItemDescriptionItem.getImageName(), bitmap, new ImageManager.ImageUploadListener() {
                        public void onComplete(String status, String returnString) {
                            if (!TextUtils.isEmpty(returnString) && AppGlobal.isStringValidJSON(returnString)) {
                                try {
                                    JSONObject returnObject = new JSONObject(returnString);
                                    if (returnObject.getString("state").equals("success")) {
                                        JSONObject resultObject = returnObject.getJSONObject("return_data");
                                        // FILE_SIZE_EXCEED, INVALID_FORMAT and SENSITIVE_CONTENT
                                        // each get their own message. Only SUCCESS stores results
                                        // on the section.
                                        if (resultObject.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        } else if (resultObject.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        } else if (resultObject.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                            Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                        } else if (resultObject.getString("upload_state").equals("SUCCESS")) {
                                            // On success, the section id is stored and the cached
                                            // file is renamed to the server's name before the
                                            // section's name is updated, because the rename needs
                                            // the old name.
                                            uploadingItemDescriptionItem.setSectionId(resultObject.getString("section_id"));

                                            // Rename current image name if image name was different on server
                                            String serverImageName = resultObject.getString("image_name");
                                            ImageManager.getInstance().renameItemImage(uploadingItemDescriptionItem.getImageName(), serverImageName);
                                            uploadingItemDescriptionItem.setImageName(serverImageName);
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
                            // The next step runs on every outcome, so one failed image never
                            // stalls the chain.
                            uploadItemDescription();
                        }
                    });
                } else {
                    uploadItemDescription();
                }

            // Update text description
            } else if (uploadingItemDescriptionItem.getContentType().equals("text")) {
                // A text section is sent through the service. return_data is either "ERROR" or the
                // new section id.
                new ServiceAdapter("add_item_description_text/add_text", true, new ServiceAdapter.Listener() {
                    public void onComplete(String state, JSONObject jsonObject) {
                        if (state.equals("SUCCESS")) {
                            try {
                                String returnString = jsonObject.getString("return_data");
                                if (returnString.equals("ERROR")) {
                                    Toast.makeText(getApplicationContext(), "添加失败，请检查是否有版本更新。如您使用的是最新版本仍有问题，请联系我们。", Toast.LENGTH_LONG).show();
                                } else {
                                    uploadingItemDescriptionItem.setSectionId(returnString);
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
                        new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("item_id", itemItem.getItemId()),
                        new Pair("text_content", uploadingItemDescriptionItem.getTextContent())
                );

                // Update video description
            } else if (uploadingItemDescriptionItem.getContentType().equals("video")) {
                // A video section sends its provider and URL. return_data is either "ERROR" or the
                // new section id, as in the text branch.
                new ServiceAdapter("add_item_description_video/add_video", true, new ServiceAdapter.Listener() {
                    public void onComplete(String state, JSONObject jsonObject) {
                        if (state.equals("SUCCESS")) {
                            try {
                                String returnString = jsonObject.getString("return_data");
                                if (returnString.equals("ERROR")) {
                                    Toast.makeText(getApplicationContext(), "添加失败，请检查是否有版本更新。如您使用的是最新版本仍有问题，请联系我们。", Toast.LENGTH_LONG).show();
                                } else {
                                    uploadingItemDescriptionItem.setSectionId(returnString);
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
                        new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("item_id", itemItem.getItemId()),
                        new Pair("video_provider", uploadingItemDescriptionItem.getVideoProvider()),
                        new Pair("video_url", uploadingItemDescriptionItem.getVideoUrl())
                );
            } else {
                // A section with any other content type is skipped so that the chain still
                // advances.
                uploadItemDescription();
            }
        } else {
            uploadItemImages();
        }
    }

    // Upload local item images (item image id "0") one by one, then update variation images
    private void uploadItemImages() {
        // dialog must already exist; this method is only reached from the save chain.
        dialog.setMessage("上传商品图片中 ...");

        // Only entries with id "0", the local images, are uploaded. The add-button entry and any
        // entry with a server id are skipped by re-entering this method. After the last entry, the
        // variation images are sent.
        if (nextUploadingImageIndex < itemItem.getItemImages().size()) {
            uploadingItemImageItem = itemItem.getItemImages().get(nextUploadingImageIndex);
            nextUploadingImageIndex += 1;

            // Upload item images
            if (uploadingItemImageItem.getItemImageId().equals("0")) {

                ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
                parameters.add(new Pair("user_id", AppGlobal.getInstance().getUser().getUserId()));
                parameters.add(new Pair("token", AppGlobal.getInstance().getUser().getToken()));
                parameters.add(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                parameters.add(new Pair("item_id", itemItem.getItemId()));
                // is_thumbnail is "1" when this image's local name equals the current thumbnail.
                // position is sent as a fixed "10".
                parameters.add(new Pair("is_thumbnail", itemItem.getThumbnail().equals(uploadingItemImageItem.getImageName()) ? "1" : "0"));
                parameters.add(new Pair("position", "10"));
                Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(uploadingItemImageItem.getImageName());

                if (bitmap != null) {
                    String urlString = Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_item_image.php";
                    ImageManager.getInstance().uploadImage(urlString, parameters, "item_image",
                            uploadingItemImageItem.getImageName(), bitmap, new ImageManager.ImageUploadListener() {
                        public void onComplete(String status, String returnString) {
                            if (!TextUtils.isEmpty(returnString) && AppGlobal.isStringValidJSON(returnString)) {
                                try {
                                    JSONObject returnObject = new JSONObject(returnString);
                                    if (returnObject.getString("state").equals("success")) {
                                        JSONObject resultObject = returnObject.getJSONObject("return_data");
                                        if (resultObject.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        } else if (resultObject.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        } else if (resultObject.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                            Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                        } else if (resultObject.getString("upload_state").equals("SUCCESS")) {
                                            // The server image id replaces "0", so the entry now
                                            // counts as uploaded.
                                            uploadingItemImageItem.setItemImageId(resultObject.getString("image_id"));
                                            uploadingItemImageItem.setItemId(itemItem.getItemId());

                                            // Rename current image name if image name was different on server
                                            String serverImageName = resultObject.getString("image_name");
                                            // The cached file and variation references are renamed
                                            // while the entry still holds its old name, since both
                                            // comparisons use that name. The entry's own name
                                            // changes last.
                                            ImageManager.getInstance().renameItemImage(uploadingItemImageItem.getImageName(), serverImageName);
                                            // Rename item variation image name if it happen to use current item image
                                            for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
                                                if (itemVariationItem.getImageName().equals(uploadingItemImageItem.getImageName())) {
                                                    itemVariationItem.setImageName(serverImageName);
                                                }
                                            }
                                            uploadingItemImageItem.setImageName(serverImageName);

                                            // Set thumbnail if is primary position on server
                                            if (resultObject.getString("is_thumbnail").equals("1")) {
                                                itemItem.setThumbnail(uploadingItemImageItem.getImageName());
                                            }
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
                            // The next image is processed on success and failure alike.
                            uploadItemImages();
                        }
                    });
                } else {
                    uploadItemImages();
                }
            } else {
                uploadItemImages();
            }
        } else {
            // When the image list is exhausted, variation image names are sent next. By now they
            // hold server names wherever the upload succeeded.
            updateItemVariationImages();
        }
    }

    // Update all item variation image names at once after the item images are uploaded
    private void updateItemVariationImages() {
        // Builds two parallel arrays, so that index i pairs a variation value with its image name.
        // An item without variations skips the call and finishes at once.
        ArrayList<String> variationValues = new ArrayList<String>();
        ArrayList<String> imageNames = new ArrayList<String>();
        for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
            variationValues.add(itemVariationItem.getVariationValue());
            imageNames.add(itemVariationItem.getImageName());
        }
        if (variationValues.size() > 0) {
            dialog.setMessage("更新规格选项图片中 ...");
            new ServiceAdapter("create_item/update_variation_images", true, new ServiceAdapter.Listener() {
                public void onComplete(String state, JSONObject jsonObject) {
                    // A server-side failure is reported only when the request itself succeeded. A
                    // failed request moves on silently.
                    if (state.equals("SUCCESS")) {
                        try {
                            String returnString = jsonObject.getString("return_data");
                            if (!returnString.equals("SUCCESS")) {
                                Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    // Always hide dialog, even on error, and return the created item
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);
                    Intent returnItemItemIntent = new Intent();
                    returnItemItemIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnItemItemIntent);
                    finish();
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("item_id", itemItem.getItemId()),
                    new Pair("variation_value", variationValues.toArray()),
                    new Pair("variation_image", imageNames.toArray())
            );
        } else {
            // With no variations there is nothing to send, so the item is returned immediately.
            dialog.dismiss();
            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);
            Intent returnItemItemIntent = new Intent();
            returnItemItemIntent.putExtras(bundle);
            setResult(RESULT_OK, returnItemItemIntent);
            finish();
        }
    }

    public void backButtonPress(View v) {
        backConfirm();
    }

    public void saveButtonPress(View v) {
        // A name is required. More than 100 variations is rejected, so 100 passes and 101 does
        // not.
        if (TextUtils.isEmpty(itemItem.getItemName())) {
            Toast.makeText(getApplicationContext(), "请输入名称", Toast.LENGTH_LONG).show();
            return;
        }
        if (itemItem.getItemVariations().size() > 100) {
            Toast.makeText(getApplicationContext(), "规格选项数量超过上限，单一商品最多创建100个规格选项。", Toast.LENGTH_LONG).show();
            return;
        }

        // Populate arrays based on current item variations
        ArrayList<String> variationValues = new ArrayList<String>();
        ArrayList<Double> variationPrices = new ArrayList<Double>();
        ArrayList<Double> variationStocks = new ArrayList<Double>();
        ArrayList<String> variationPostageTemplateIds = new ArrayList<String>();
        ArrayList<Double> variationWeights = new ArrayList<Double>();
        ArrayList<String> variationSKUs = new ArrayList<String>();
        ArrayList<Double> variationOnSalePrices = new ArrayList<Double>();
        ArrayList<String> variationOnSaleExpiryDates = new ArrayList<String>();
        ArrayList<Double> variationPurchasePrices = new ArrayList<Double>();
        for (ItemVariationItem itemVariationItem : itemItem.getItemVariations()) {
            variationValues.add(itemVariationItem.getVariationValue());
            variationPrices.add(itemVariationItem.getPrice());
            variationStocks.add(itemVariationItem.getStock());
            variationPostageTemplateIds.add(itemVariationItem.getPostageTemplateId());
            variationWeights.add(itemVariationItem.getWeight());
            variationSKUs.add(itemVariationItem.getSku());
            variationOnSalePrices.add(itemVariationItem.getOnSalePrice());
            variationOnSaleExpiryDates.add(itemVariationItem.getOnSaleExpiryDate());
            variationPurchasePrices.add(itemVariationItem.getPurchasePrice());
        }

        // Call service to create basic item first, then upload descriptions and images one by one
        dialog = new ProgressDialog(this);
        dialog.setMessage("上传商品信息中 ...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
        dialog.show();
        // The returned item id encodes the outcome: above 0 means created, "0" means the name
        // already exists, and "-2" means the item limit was reached. Anything else, including a
        // non-numeric id that makes Integer.valueOf throw, is reported as a failed create.
        new ServiceAdapter("create_item/create_item_2", true, new ServiceAdapter.Listener() {
            public void onComplete(String state, JSONObject jsonObject) {
                if (state.equals("SUCCESS")) {
                    try {
                        JSONObject returnObject = jsonObject.getJSONObject("return_data");
                        ItemItem returnItemItem = new ItemItem(returnObject);
                        if (Integer.valueOf(returnItemItem.getItemId()) > 0) {
                            // If success, copy local item images, local item descriptions and local thumbnail
                            returnItemItem.setItemImages(itemItem.getItemImages());
                            returnItemItem.setItemDescriptionItems(itemItem.getItemDescriptionItems());
                            returnItemItem.setThumbnail(itemItem.getThumbnail());
                            // Also carry over local item variation image names, matched by variation value
                            for (ItemVariationItem itemVariationItem1 : returnItemItem.getItemVariations()) {
                                for (ItemVariationItem itemVariationItem2 : itemItem.getItemVariations()) {
                                    if (itemVariationItem1.getVariationValue().equals(itemVariationItem2.getVariationValue())) {
                                        itemVariationItem1.setImageName(itemVariationItem2.getImageName());
                                    }
                                }
                            }
                            // The adapter was built with the old object, so it must be pointed at
                            // the new one or the grid would show stale data.
                            itemItem = returnItemItem;
                            gridAdapter.updateItemItem(itemItem);

                            // Start uploading
                            if (itemItem.getItemDescriptionItems().size() > 0) {
                                uploadItemDescription();
                            } else if (itemItem.getItemImages().size() > 1) {
                                uploadItemImages();
                            } else {
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("itemItem", itemItem);
                                Intent returnItemItemIntent = new Intent();
                                returnItemItemIntent.putExtras(bundle);
                                setResult(RESULT_OK, returnItemItemIntent);
                                finish();
                            }
                        } else if (returnItemItem.getItemId().equals("0")) {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "商品名称已经存在", Toast.LENGTH_LONG).show();
                        } else if (returnItemItem.getItemId().equals("-2")) {
                            dialog.dismiss();
                            // The item-limit message differs for shops with a paid site or
                            // enterprise subscription, and these checks ignore trials.
                            if (!AppGlobal.getInstance().shopHasValidSiteSubscription() &&
                                    !AppGlobal.getInstance().shopHasValidEnterpriseSubscription()) {
                                Toast.makeText(getApplicationContext(), "商品数量已达上限，请升级店铺上传更多商品。", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "商品数量已达上限，如需上传更多商品请联系客服。", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "创建商品失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "创建商品失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), "创建商品失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("name", itemItem.getItemName()),
                new Pair("category_id", itemItem.getCategoryId()),
                new Pair("price", itemItem.getPrice()),
                new Pair("stock", itemItem.getStock()),
                new Pair("shop_tax_id", itemItem.getShopTaxId()),
                new Pair("postage_template_id", itemItem.getPostageTemplateId()),
                new Pair("weight", itemItem.getWeight()),
                new Pair("sku", itemItem.getSku()),
                new Pair("featured", itemItem.getFeatured()),
                new Pair("sell_by_weight", itemItem.getSellByWeight()),
                new Pair("onsale_price", itemItem.getOnSalePrice()),
                new Pair("onsale_expiry_date", itemItem.getOnSaleExpiryDate()),
                new Pair("supplier_id", itemItem.getSupplierId()),
                new Pair("purchase_price", itemItem.getPurchasePrice()),
                new Pair("variation_value", variationValues.toArray()),
                new Pair("variation_price", variationPrices.toArray()),
                new Pair("variation_stock", variationStocks.toArray()),
                new Pair("variation_postage_template_id", variationPostageTemplateIds.toArray()),
                new Pair("variation_weight", variationWeights.toArray()),
                new Pair("variation_sku", variationSKUs.toArray()),
                new Pair("variation_onsale_price", variationOnSalePrices.toArray()),
                new Pair("variation_onsale_expiry_date", variationOnSaleExpiryDates.toArray()),
                new Pair("variation_purchase_price", variationPurchasePrices.toArray())
        );
    }
}
