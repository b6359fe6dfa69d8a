/*
 * Edits one shop item (name, price, category, state and up to nine images) and shares it through
 * the WX helpers in SocialNetworkUtils. onCreate reads the item, display currency and exchange
 * rate from the intent extras, wires the views and calls loadData; its replies, and every later
 * service reply, arrive in mhandler, keyed by the bundle's "func" entry. Menus are built on
 * demand: a button handler sets showingMenu, and then onCreateContextMenu and
 * onContextItemSelected both branch on it and match entries by title. Saving runs as a chain
 * through mhandler: item update, queued image deletes one at a time, thumbnail, image positions,
 * then the upload task, whose completion returns the item to the caller.
 */
package com.cyvefen.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ItemImageDragGridAdapter;
import com.cyvefen.android.ItemImageUploadTask;
import com.cyvefen.android.ItemImageUploadTaskListener;
import com.cyvefen.android.R;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.SocialNetworkUtils;
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

/**
 * Shows item details.
 */

public class ItemDetailsActivity extends AppCompatActivity {
    /**
     * Context menu selectors kept in showingMenu; each button handler sets one before
     * openContextMenu so both menu callbacks know which menu is open.
     */
    private static final int NONE_MENU = 600;
    private static final int CATEGORY_MENU = 660;
    private static final int SHARE_MENU = 661;
    private static final int UPLOAD_THUMBNAIL_MENU = 662;
    private static final int STATE_MENU = 663;
    private static final int ITEM_IMAGE_MENU = 664;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they only need to
     * differ from each other and from PICK_IMAGE and TAKE_PHOTO.
     */
    private static final int CREATE_CATEGORY_ACTIVITY = 91;
    private static final int VIEW_ITEM_IMAGE_ACTIVITY = 92;
    private static final int MORE_PROPERTIES_ACTIVITY = 95;

    private static final int PICK_IMAGE = 1;
    private static final int TAKE_PHOTO = 2;

    private EditText itemNameEdit;
    private EditText itemPriceEdit;
    private Button itemCategoryButton;
    private Button itemStateButton;
    private GridView gridView;
    /**
     * Grid data shared with gridAdapter, so each change must be followed by notifyDataSetChanged.
     * Id "-1" marks the add-image placeholder, "0" a picked image not yet uploaded, and positive
     * ids images already on the server. Null until the image list reply arrives.
     */
    private ArrayList<ItemImageItem> itemImageList;
    /**
     * Server images the user removed, deleted one by one during the save chain after the item
     * update succeeds.
     */
    private ArrayList<ItemImageItem> deleteItemImageList = new ArrayList<ItemImageItem>();
    private ItemImageDragGridAdapter gridAdapter;
    private Button sendButton;
    private Button updateButton;
    private Button deleteButton;
    private Button currencyButton;
    private TextView itemImagesText;

    /**
     * Filled by the category list reply; findCategoryIdByName handles the null it holds until
     * then.
     */
    private ArrayList<CategoryItem> categoryList;
    /**
     * The item being edited; the price watcher converts typed values back before storing, so its
     * price stays in the sale currency whatever displayCurrency is.
     */
    private ItemItem itemInfo;
    /**
     * Currency shown in the price field; when it equals the shop's exchange currency and
     * exchangeRate is non-zero, the field shows the stored price times the rate.
     */
    private String displayCurrency;
    private ProgressDialog dialog;
    /**
     * Collects new images (id "0") as they are picked and uploads them at the end of the save
     * chain; deleting a new image before saving also takes it out of the task.
     */
    private ItemImageUploadTask imageUploadTask;

    /**
     * Which context menu is being built or answered; 0 until a button sets it.
     */
    private int showingMenu = 0;
    /**
     * Zero turns conversion off, so the price is shown and stored as is.
     */
    private double exchangeRate = 0;

    /**
     * dirty marks unsaved grid or thumbnail changes and makes leaving prompt for a save; dataDirty
     * marks changes already applied by the more-properties screen, which only need handing back to
     * the caller.
     */
    private boolean dirty = false;
    private boolean dataDirty = false;
    /**
     * The grid entry the image menu acts on; deletingItemImageItem is the image whose server
     * delete is in flight and is taken off deleteItemImageList when its reply arrives.
     */
    private ItemImageItem selectedItemImageItem = null;
    private ItemImageItem deletingItemImageItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details);

        // The caller must supply itemItem, displayCurrency and exchangeRate; a missing
        // exchangeRate reads as 0, which turns conversion off.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        itemInfo = (ItemItem) bundle.getSerializable("itemItem");
        displayCurrency = bundle.getString("displayCurrency");
        exchangeRate = bundle.getDouble("exchangeRate");

        // The listener uses dialog, which is created only when the positions reply arrives, just
        // before the task is executed, so the task must not run before that step.
        imageUploadTask = new ItemImageUploadTask();
        imageUploadTask.initTaskData(this, new ItemImageUploadTaskListener() {
            public void onItemImageUploadTaskCompleted(String response) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // "OK" ends the save: the updated item goes back with action UPDATE and the
                    // screen closes. Any other response keeps the screen open with a failure
                    // toast.
                    if (response.equals("OK")) {
                        Bundle resData = new Bundle();
                        resData.putString("action", "UPDATE");
                        resData.putSerializable("itemItem", itemInfo);

                        Intent intent = new Intent();
                        intent.putExtras(resData);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "上传失败(内部错误)", Toast.LENGTH_LONG).show();
                }
            }

            public void onItemImageUploadTaskUpdated(int uploaded, int total) {
                // Progress reads as uploaded/total, e.g. "2/5" after two of five new images.
                dialog.setMessage("图片上传中 " + uploaded + "/" + total + ", 请稍等 ...");
            }
        });

        itemNameEdit = (EditText) this.findViewById(R.id.itemDetailsNameEdit);
        itemNameEdit.setText(itemInfo.getItemName());

        itemPriceEdit = (EditText) this.findViewById(R.id.itemDetailsPriceEdit);
        // Example: price "10.00" and rate 6.5 with displayCurrency equal to the exchange currency
        // shows moneyFormatString(65.0); otherwise the stored text appears unchanged. The text is
        // set before the watcher is added, so this first fill does not write back into itemInfo.
        if ((exchangeRate != 0) && displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
            itemPriceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(itemInfo.getPrice()) * exchangeRate));
        } else {
            itemPriceEdit.setText(itemInfo.getPrice());
        }
        itemPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric input counts as 0. Typing 65 with rate 6.5 in the exchange
                // currency stores 10.0 formatted; in the sale currency it stores 65 formatted.
                // Every setText on this field, including the currency toggle, also passes through
                // here.
                double price = 0.0;
                if (AppGlobal.isDouble(s.toString())) {
                    price = Double.valueOf(s.toString());
                }
                if ((exchangeRate != 0) && (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency()))) {
                    itemInfo.setPrice(AppGlobal.moneyFormatString(price / exchangeRate));
                } else {
                    itemInfo.setPrice(AppGlobal.moneyFormatString(price));
                }
            }
        });

        itemCategoryButton = (Button) this.findViewById(R.id.itemDetailsCategoryButton);
        // Disabled, with a loading label, until the category list reply fills categoryList; this
        // keeps the button from being pressed before the list exists.
        itemCategoryButton.setEnabled(false);
        itemCategoryButton.setText("加载中...");
        // Registration lets openContextMenu work on these views; what the menu holds depends on
        // showingMenu.
        this.registerForContextMenu(this.itemCategoryButton);

        itemStateButton = (Button) this.findViewById(R.id.itemDetailsStateButton);
        itemStateButton.setText(itemInfo.getItemState());
        this.registerForContextMenu(this.itemStateButton);

        itemImagesText = (TextView) this.findViewById(R.id.itemDetailsImagesLabel);
        itemImagesText.setText("加载图片中 ...");

        sendButton = (Button) this.findViewById(R.id.itemDetailsSendButton);
        updateButton = (Button) this.findViewById(R.id.itemDetailsUpdateButton);
        deleteButton = (Button) this.findViewById(R.id.itemDetailsDeleteButton);

        currencyButton = (Button) this.findViewById(R.id.itemDetailsCurrencyButton);
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));

        gridView = (GridView) this.findViewById(R.id.itemDetailsImageGridView);
        // Hidden until the image list reply installs the adapter.
        gridView.setVisibility(View.GONE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps a click from indexing past the list. Real images (id >=
                // 0) open the image menu; the placeholder (id -1) opens the picker instead.
                if (position < itemImageList.size()) {
                    selectedItemImageItem = itemImageList.get(position);
                    if (Integer.valueOf(selectedItemImageItem.getItemImageId()) >= 0) {
                        showingMenu = ITEM_IMAGE_MENU;
                        // The grid is registered only around openContextMenu, so afterwards a long
                        // press on it does not pop the menu and is left to the drag handler.
                        registerForContextMenu(parent);
                        openContextMenu(view);
                        unregisterForContextMenu(parent);
                    } else if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == -1) {
                        pickImageFromAlbum();
                    }
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only real images can start a drag; the placeholder is skipped. Every visible
                // child gets a drop listener, since any of them can be the target.
                if (position > -1) {
                    ItemImageItem pressedItem = itemImageList.get(position);
                    if (!pressedItem.getItemImageId().toString().equals("-1")) {
                        int count = parent.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View curr = parent.getChildAt(i);
                            curr.setOnDragListener(new View.OnDragListener() {
                                @Override
                                public boolean onDrag(View v, DragEvent event) {
                                    boolean result = true;
                                    int action = event.getAction();
                                    switch (action) {
                                        case DragEvent.ACTION_DRAG_STARTED:
                                        case DragEvent.ACTION_DRAG_ENTERED:
                                        case DragEvent.ACTION_DRAG_EXITED:
                                        case DragEvent.ACTION_DRAG_ENDED:
                                        case DragEvent.ACTION_DRAG_LOCATION:
                                            break;
                                        case DragEvent.ACTION_DROP:
                                            // Dropped, reassign Views
                                            if (event.getLocalState() == v) {
                                                result = false;
                                                break;
                                            }
                                            // The local state is the view that started the drag. A
                                            // drop onto itself or onto the placeholder is refused,
                                            // which keeps the placeholder in last place.
                                            View dropped = (View) event.getLocalState();
                                            ItemImageItem dropItem = ((ItemImageDragGridAdapter.DragGridItemHolder) dropped.getTag()).itemImageItem;
                                            GridView parent = (GridView) dropped.getParent();
                                            ItemImageDragGridAdapter adapter = (ItemImageDragGridAdapter) parent.getAdapter();
                                            ArrayList<ItemImageItem> items = adapter.getItems();
                                            View target = v;
                                            ItemImageItem targetItem = ((ItemImageDragGridAdapter.DragGridItemHolder) target.getTag()).itemImageItem;
                                            if (targetItem.getItemImageId().toString().equals("-1")) {
                                                result = false;
                                                break;
                                            }
                                            // The target index is read before the removal. With
                                            // [A,B,C,+], dropping A on C gives index 2; removal
                                            // leaves [B,C,+] and the insert gives [B,C,A,+].
                                            // Dropping C on A gives index 0 and [C,A,B,+].
                                            int index = items.indexOf(targetItem);
                                            items.remove(dropItem);
                                            items.add(index, dropItem);
                                            adapter.notifyDataSetChanged();
                                            // The new order reaches the server only in the
                                            // positions step of the save chain, so it counts as an
                                            // unsaved change.
                                            dirty = true;
                                            break;
                                        default:
                                            result = false;
                                            break;
                                    }
                                    return result;
                                }
                            });

                        }
                        // getChildAt counts only visible children, so the adapter position is
                        // shifted by the first visible one; e.g. position 7 with first visible 4
                        // is child 3.
                        int relativePosition = position - parent.getFirstVisiblePosition();
                        View target = parent.getChildAt(relativePosition);

                        // The drop handler reads only the local state view passed to startDrag,
                        // not this clip text.
                        ClipData data = ClipData.newPlainText("DragData", "TEST");
                        target.startDrag(data, new View.DragShadowBuilder(target), target, 0);
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Registered so itemDetailsSendButtonPress can open the share menu on it.
        this.registerForContextMenu(this.sendButton);
        // Both requests answer through mhandler, in whatever order the service replies.
        this.loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Every entry shares the view's id, so onContextItemSelected tells entries apart only by
        // title; a title changed here must be changed there too.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (showingMenu == CATEGORY_MENU) {
            menu.setHeaderTitle("选择种类");

            // Category names come from categoryList, in list order, followed by the add-category
            // and cancel entries.
            for (CategoryItem cItem : categoryList) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, cItem.getCategoryName());
            }

            menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加种类");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        } else if (showingMenu == STATE_MENU) {
            menu.setHeaderTitle("选择状态");

            menu.add(Menu.NONE, v.getId(), Menu.NONE, "销售中");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "推荐");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "已下架");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "断货中");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        } else if (showingMenu == SHARE_MENU) {
            menu.setHeaderTitle("分享商品至");
            // Image entries appear only when the item has a non-empty thumbnail; link, copy and
            // cancel entries always appear.
            if ((itemInfo.getThumbnail() != null) && !itemInfo.getThumbnail().equals("")) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "商品图片至微信消息");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "商品图片至微信朋友圈");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "商品图片和信息至微信消息");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "商品图片和信息至微信朋友圈");
            }

            menu.add(Menu.NONE, v.getId(), Menu.NONE, "商品链接至微信消息");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "商品链接至微信朋友圈");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "复制商品链接");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        } else if (showingMenu == UPLOAD_THUMBNAIL_MENU) {
            menu.setHeaderTitle("选择图片源");

            // Only the album source is listed, plus cancel.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "相册");

            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        } else if (showingMenu == ITEM_IMAGE_MENU) {
            menu.setHeaderTitle("商品图片");

            menu.add(Menu.NONE, v.getId(), Menu.NONE, "查看原图");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "设置为默认图片");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "删除");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cancel entry of every menu ends here with nothing changed.
        if (item.getTitle().toString().equals("取消")) {
            return false;
        }

        if (showingMenu == CATEGORY_MENU) {
            // The new category comes back through onActivityResult, which adds it to categoryList
            // and shows it on the button.
            if (item.getTitle().toString().equals("添加种类")) {
                Intent intent = new Intent(this, CreateCategoryActivity.class);
                startActivityForResult(intent, CREATE_CATEGORY_ACTIVITY);
            } else {
                // Only the button text changes; the category id is looked up from this name when
                // saving.
                itemCategoryButton.setText(item.getTitle().toString());
            }
        } else if (showingMenu == STATE_MENU) {
            // With stock mode DISABLED any state is accepted. Otherwise out-of-stock is refused
            // while itemHasStock is true, and on-sale or recommended is refused while it is false;
            // e.g. stock "0" with a variation at "3" refuses out-of-stock.
            if (AppGlobal.getInstance().getShopInfo().getStockMode().equals("DISABLED")) {
                itemStateButton.setText(item.getTitle().toString());
            } else {
                if (item.getTitle().equals("断货中") && itemHasStock()) {
                    Toast.makeText(getApplicationContext(), "商品有库存时，无法执行此操作。请点击'更多商品信息'，查看库存。", Toast.LENGTH_LONG).show();
                } else if ((item.getTitle().equals("销售中") || item.getTitle().equals("推荐")) && !itemHasStock()) {
                    Toast.makeText(getApplicationContext(), "商品没有库存时，无法执行此操作。请点击'更多商品信息'，查看库存。", Toast.LENGTH_LONG).show();
                } else {
                    itemStateButton.setText(item.getTitle().toString());
                }
            }
        } else if (showingMenu == SHARE_MENU) {
            // The link is built from the shop code and item id; when the shop has its own site, a
            // link on that site's domain replaces it.
            String itemURL = "http://www.shop.example/i/" + AppGlobal.getInstance().getShopInfo().getShopCode() + "/" + itemInfo.getItemId();
            if (AppGlobal.getInstance().shopHasSite()) {
                itemURL = AppGlobal.getInstance().getShopInfo().getSiteDomain() + "/link.php?target=item&id=" + itemInfo.getItemId();
            }

            if (item.getTitle().equals("复制商品链接")) {
                AppGlobal.setClipboard(this, itemURL);
                Toast.makeText(getApplicationContext(), "商品链接已复制到剪贴板", Toast.LENGTH_LONG).show();
            } else if (item.getTitle() == "商品链接至微信消息") {
                // getWXDefaultItemIcon turns the thumbnail into the share icon sent with the link.
                Bitmap bitmap = SocialNetworkUtils.getWXDefaultItemIcon(this, itemInfo.getThumbnail());
                SocialNetworkUtils.sendWXMessage(this, itemInfo.getItemName(), itemInfo.getItemDescription(), itemURL, bitmap);
            } else if (item.getTitle() == "商品链接至微信朋友圈") {
                Bitmap bitmap = SocialNetworkUtils.getWXDefaultItemIcon(this, itemInfo.getThumbnail());
                SocialNetworkUtils.sendWXMoment(this, itemInfo.getItemName(), itemInfo.getItemDescription(), itemURL, bitmap);
            } else if (item.getTitle() == "商品图片至微信消息") {
                // Locally cached images are stacked in grid order with attachImageToImage at one
                // common width; images missing from the cache are skipped, and nothing is sent if
                // none are found.
                Bitmap combineItemBitmap = null;
                int imgWidth = SocialNetworkUtils.getCombinedItemImageWidth(this, itemImageList, false);
                for (ItemImageItem item1 : itemImageList) {
                    Bitmap bitmap = RemoteDrawableManager.getImageFromLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, item1.getImageName(), false);
                    if (bitmap != null) {
                        if (combineItemBitmap == null) {
                            combineItemBitmap = bitmap;
                        } else {
                            combineItemBitmap = SocialNetworkUtils.attachImageToImage(combineItemBitmap, bitmap, imgWidth);
                        }
                    }
                }

                if (combineItemBitmap != null) {
                    SocialNetworkUtils.sendWXImageMessage(this, combineItemBitmap);
                }
            } else if (item.getTitle() == "商品图片至微信朋友圈") {
                Bitmap combineItemBitmap = null;
                int imgWidth = SocialNetworkUtils.getCombinedItemImageWidth(this, itemImageList, false);
                for (ItemImageItem item1 : itemImageList) {
                    Bitmap bitmap = RemoteDrawableManager.getImageFromLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, item1.getImageName(), false);
                    if (bitmap != null) {
                        if (combineItemBitmap == null) {
                            combineItemBitmap = bitmap;
                        } else {
                            combineItemBitmap = SocialNetworkUtils.attachImageToImage(combineItemBitmap, bitmap, imgWidth);
                        }
                    }
                }

                if (combineItemBitmap != null) {
                    SocialNetworkUtils.sendWXImageMoment(this, combineItemBitmap);
                }
            } else if (item.getTitle() == "商品图片和信息至微信消息") {
                Bitmap combineItemBitmap = null;
                // Here the width is computed with the info flag set, since a QR code and the item
                // name are attached below the stacked images.
                int imgWidth = SocialNetworkUtils.getCombinedItemImageWidth(this, itemImageList, true);
                for (ItemImageItem item1 : itemImageList) {
                    Bitmap bitmap = RemoteDrawableManager.getImageFromLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, item1.getImageName(), false);
                    if (bitmap != null) {
                        if (combineItemBitmap == null) {
                            combineItemBitmap = bitmap;
                        } else {
                            combineItemBitmap = SocialNetworkUtils.attachImageToImage(combineItemBitmap, bitmap, imgWidth);
                        }
                    }
                }

                if (combineItemBitmap != null) {
                    // The QR code encodes itemURL; if encoding throws, qrBitmap stays null and
                    // nothing is sent.
                    Bitmap qrBitmap = null;
                    try {
                        qrBitmap = AppGlobal.encodeQRCodeAsBitmap(this, itemURL, "");
                    } catch (Exception ex) {
                    }

                    if ((qrBitmap != null) && (combineItemBitmap != null)) {
                        final Bitmap bmp = SocialNetworkUtils.attachItemQRCodeNameToItemImage(combineItemBitmap, qrBitmap, itemInfo.getItemName());
                        SocialNetworkUtils.sendWXImageMessage(this, bmp);
                    }
                }
            } else if (item.getTitle() == "商品图片和信息至微信朋友圈") {
                Bitmap combineItemBitmap = null;
                int imgWidth = SocialNetworkUtils.getCombinedItemImageWidth(this, itemImageList, true);
                for (ItemImageItem item1 : itemImageList) {
                    Bitmap bitmap = RemoteDrawableManager.getImageFromLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, item1.getImageName(), false);
                    if (bitmap != null) {
                        if (combineItemBitmap == null) {
                            combineItemBitmap = bitmap;
                        } else {
                            combineItemBitmap = SocialNetworkUtils.attachImageToImage(combineItemBitmap, bitmap, imgWidth);
                        }
                    }
                }

                if (combineItemBitmap != null) {
                    Bitmap qrBitmap = null;
                    try {
                        qrBitmap = AppGlobal.encodeQRCodeAsBitmap(this, itemURL, "");
                    } catch (Exception ex) {
                    }

                    if ((qrBitmap != null) && (combineItemBitmap != null)) {
                        final Bitmap bmp = SocialNetworkUtils.attachItemQRCodeNameToItemImage(combineItemBitmap, qrBitmap, itemInfo.getItemName());
                        SocialNetworkUtils.sendWXImageMoment(this, bmp);
                    }
                }
            } else {
                return false;
            }
        } else if (showingMenu == UPLOAD_THUMBNAIL_MENU) {
            // Matches the source entries listed in UPLOAD_THUMBNAIL_MENU; any other title returns
            // false.
            if (item.getTitle() == "拍照") {
                this.takePhoto();
            } else if (item.getTitle() == "相册") {
                this.pickImageFromAlbum();
            } else {
                return false;
            }
        } else if (showingMenu == ITEM_IMAGE_MENU) {
            if (item.getTitle() == "查看原图") {
                // The viewer gets copies of the real images only (id >= 0), holding name and id.
                // The placeholder, when present, stays last, so the selected item's index in
                // itemImageList is also its index in the copy.
                ArrayList<ItemImageItem> cloneItemImageData = new ArrayList<>();
                for (ItemImageItem itemImage : itemImageList) {
                    if (Integer.valueOf(itemImage.getItemImageId()) >= 0) {
                        ItemImageItem viewItemImageItem = new ItemImageItem();
                        viewItemImageItem.setImageName(itemImage.getImageName());
                        viewItemImageItem.setItemImageId(itemImage.getItemImageId());

                        cloneItemImageData.add(viewItemImageItem);
                    }
                }

                Intent intent = new Intent(this, ViewItemImageActivity.class);
                intent.putExtra("itemImageItems", cloneItemImageData);
                intent.putExtra("index", itemImageList.indexOf(selectedItemImageItem));
                startActivityForResult(intent, VIEW_ITEM_IMAGE_ACTIVITY);
            } else if (item.getTitle() == "设置为默认图片") {
                if (selectedItemImageItem != null) {
                    dirty = true;
                    // A new image (id "0") is referred to as itemId + "_" + name, as addImageToUI
                    // does for the first picked image; server images use the bare name.
                    if (selectedItemImageItem.getItemImageId().equals("0")) {
                        itemInfo.setThumbnail(itemInfo.getItemId() + "_" + selectedItemImageItem.getImageName());
                    } else {
                        itemInfo.setThumbnail(selectedItemImageItem.getImageName());
                    }

                    gridAdapter.notifyDataSetChanged();
                }
            } else if (item.getTitle() == "删除") {
                if (selectedItemImageItem != null) {
                    dirty = true;
                    // Walks backwards so removals do not shift entries still to be checked; every
                    // entry with the selected name is removed.
                    for (int i = itemImageList.size() - 1; i >= 0; i--) {
                        if (itemImageList.get(i).getImageName().equals(selectedItemImageItem.getImageName())) {
                            itemImageList.remove(i);
                        }
                    }

                    // Below nine entries the placeholder is restored if it was dropped when a
                    // ninth image went in. Example: nine images and no placeholder, delete one,
                    // leaving eight, then the placeholder is appended to make nine entries.
                    if (itemImageList.size() < 9) {
                        boolean addButtonExists = false;
                        for (ItemImageItem itemImageItem : itemImageList) {
                            if (itemImageItem.getItemImageId().equals("-1")) {
                                addButtonExists = true;
                                break;
                            }
                        }

                        if (!addButtonExists) {
                            ItemImageItem addImageItem = new ItemImageItem();
                            addImageItem.setItemImageId("-1");
                            itemImageList.add(addImageItem);
                        }
                    }

                    // Server images are queued for deletion at save time; new images are just
                    // taken out of the upload task.
                    if (Integer.valueOf(selectedItemImageItem.getItemImageId()) > 0) {
                        deleteItemImageList.add(selectedItemImageItem);
                    } else if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == 0) {
                        imageUploadTask.removeItemImage(selectedItemImageItem);
                    }

                    // If the deleted image was the thumbnail, the first remaining real image takes
                    // its place, because the loop sets it only while the thumbnail is still empty.
                    // With no real images left the thumbnail stays empty.
                    if ((selectedItemImageItem.getItemImageId().equals("0") && itemInfo.getThumbnail().equals(selectedItemImageItem.getItemId() + "_" + selectedItemImageItem.getImageName()))
                            || (itemInfo.getThumbnail().equals(selectedItemImageItem.getImageName()))) {
                        itemInfo.setThumbnail("");
                        for (ItemImageItem itemImageItem : itemImageList) {
                            if (itemInfo.getThumbnail().equals("") && !itemImageItem.getItemImageId().equals("-1")) {
                                itemInfo.setThumbnail(itemImageItem.getImageName());
                            }
                        }
                    }
                    selectedItemImageItem = null;

                    // The drag hint counts the placeholder too: two images plus the placeholder
                    // make three entries and show it.
                    if (itemImageList.size() > 2) {
                        itemImagesText.setVisibility(View.VISIBLE);
                    } else {
                        itemImagesText.setVisibility(View.GONE);
                    }
                }
            } else {
                return false;
            }

            // Redraws the grid after any image menu action that reached this point.
            gridAdapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Unsaved grid changes prompt first; choosing save runs the whole save chain, which closes
        // the screen itself once the upload reports success.
        if (dirty) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您的修改或新图片尚未保存,是否要保存?")
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            itemDetailsUpdateButtonPress(null);
                        }
                    })
                    .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // Changes from the more-properties screen are only handed back; with none, the caller
            // gets no result.
            if (dataDirty) {
                Bundle resData = new Bundle();
                resData.putString("action", "UPDATE");
                resData.putSerializable("itemItem", itemInfo);

                Intent intent = new Intent();
                intent.putExtras(resData);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Linear search by id; an id not in the list shows the uncategorized label.
     */
    private String findCategoryDisplayNameById(String cateId) {
        for (CategoryItem cItem : categoryList) {
            if (cItem.getCategoryId().equals(cateId)) {
                return cItem.getCategoryName();
            }
        }
        return "未分类";
    }

    /**
     * Before the category list arrives the item keeps its current id; a name not in the list maps
     * to "0".
     */
    private String findCategoryIdByName(String cateName) {
        if (categoryList == null) {
            return itemInfo.getCategoryId();
        }
        for (CategoryItem cItem : categoryList) {
            if (cItem.getCategoryName().equals(cateName)) {
                return cItem.getCategoryId();
            }
        }
        return "0";
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            // A single pick arrives as getData and several as getClipData; the grid is redrawn
            // once after all images are added.
            case PICK_IMAGE:
                if (responseCode == RESULT_OK) {
                    if (data.getData() != null) {
                        addImageToUI(data.getData());
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        if (data.getClipData() != null) {
                            ClipData mClipData = data.getClipData();
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                addImageToUI(item.getUri());
                            }
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CREATE_CATEGORY_ACTIVITY:
                if (responseCode == RESULT_OK) {
                    // Appending the new category means later category menus list it too.
                    CategoryItem cateItem = (CategoryItem) data.getExtras().getSerializable("categoryItem");
                    categoryList.add(cateItem);

                    itemCategoryButton.setText(cateItem.getCategoryName());
                }
                break;

            case VIEW_ITEM_IMAGE_ACTIVITY:
                if (responseCode == RESULT_OK) {
                    gridAdapter.notifyDataSetChanged();
                }
                break;

            case MORE_PROPERTIES_ACTIVITY:
                if (responseCode == RESULT_OK) {
                    // Only these fields are copied into itemInfo, so name, price, category and
                    // images keep the values edited on this screen.
                    dataDirty = true;
                    ItemItem item = (ItemItem) data.getExtras().getSerializable("itemItem");

                    itemInfo.setOnSalePrice(item.getOnSalePrice());
                    itemInfo.setOnSaleExpiryDate(item.getOnSaleExpiryDate());
                    itemInfo.setWeight(item.getWeight());
                    itemInfo.setPostage(item.getPostage());
                    itemInfo.setStock(item.getStock());
                    itemInfo.setItemVariations(item.getItemVariations());
                    itemInfo.setItemState(item.getItemState());

                    itemStateButton.setText(item.getItemState());
                    // In PLACE_ORDER stock mode an item with no stock is forced to out-of-stock,
                    // overriding the returned state.
                    if (AppGlobal.getInstance().getShopInfo().getStockMode().equals("PLACE_ORDER") && !itemHasStock()) {
                        itemInfo.setItemState("断货中");
                        itemStateButton.setText("断货中");
                    }
                }
                break;
        }
    }

    /**
     * Decoding first tries the orientation-correcting loader, then a plain decode, both with the
     * same bounds; if both fail only a toast is shown and the list is unchanged.
     */
    private void addImageToUI(Uri imgURI) {
        Bitmap bitmap = null;
        Uri selectedImageUri = imgURI;

        try {
            bitmap = AppGlobal.getCorrectlyOrientedImage(this, selectedImageUri, 768, 1500);
        } catch (Exception e) {
        }

        if (bitmap == null) {
            try {
                bitmap = AppGlobal.decodeUri(selectedImageUri, getContentResolver(), 768, 1500);
            } catch (Exception e) {
            }
        }

        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        } else {
            // Below nine entries the new image goes in before the last entry, the placeholder,
            // which stays last. With only the placeholder present (size 1) the new image also
            // becomes the thumbnail.
            if (itemImageList.size() < 9) {
                dirty = true;

                ItemImageItem aItemImage = new ItemImageItem();
                aItemImage.setItemImageId("0");
                aItemImage.setItemId(itemInfo.getItemId());
                aItemImage.setImageName(String.valueOf(System.currentTimeMillis()) + ".jpg");
                // The bitmap is stored in the local cache under a time-based name, so the grid,
                // viewer and share code can read it before upload.
                RemoteDrawableManager.saveImageToLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, aItemImage.getImageName(), bitmap);

                if (itemImageList.size() == 1) {
                    itemInfo.setThumbnail(itemInfo.getItemId() + "_" + aItemImage.getImageName());
                }

                imageUploadTask.addItemImage(aItemImage);

                itemImageList.add(itemImageList.size() - 1, aItemImage);
            } else if (itemImageList.size() == 9) {
                // Drop the "add image" placeholder to make room for the new image
                for (ItemImageItem imageItem : itemImageList) {
                    if (imageItem.getItemImageId().equals("-1")) {
                        itemImageList.remove(imageItem);
                        break;
                    }
                }

                // Example: eight images plus the placeholder make nine entries; removing the
                // placeholder leaves eight and the new image is appended as the ninth, with no
                // placeholder left. If there was no placeholder the list stays at nine and the
                // image is not added.
                if (itemImageList.size() < 9) {
                    dirty = true;

                    ItemImageItem aItemImage = new ItemImageItem();
                    aItemImage.setItemImageId("0");
                    aItemImage.setItemId(itemInfo.getItemId());
                    aItemImage.setImageName(String.valueOf(System.currentTimeMillis()) + ".jpg");
                    RemoteDrawableManager.saveImageToLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, aItemImage.getImageName(), bitmap);

                    imageUploadTask.addItemImage(aItemImage);

                    itemImageList.add(aItemImage);
                }
            }

            // The drag hint is shown only with more than two entries, placeholder included.
            if (itemImageList.size() > 2) {
                itemImagesText.setVisibility(View.VISIBLE);
            } else {
                itemImagesText.setVisibility(View.GONE);
            }
        }
    }

    private void pickImageFromAlbum() {
        try {
            // Below API 19 GET_CONTENT is used, since ACTION_OPEN_DOCUMENT exists only from API
            // 19; both ask for several images at once.
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    private void takePhoto() {
        try {
            // If no activity handles the camera intent, startActivityForResult throws and a toast
            // is shown instead.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "无法打开相机", Toast.LENGTH_LONG).show();
        }
    }

    private void loadData() {
        // Requests the shop's category list and this item's images together; neither depends on
        // the other.
        ServiceAdapter.getCategoryList(AppGlobal.getInstance().getShopInfo().getShopId(), false, true, mhandler);
        ServiceAdapter.getItemImages(itemInfo.getItemId(), mhandler);
    }

    private boolean itemHasStock() {
        // Stock values are parsed as integers; the item has stock if its own stock or any
        // variation's stock is positive.
        boolean hasStock = (Integer.valueOf(itemInfo.getStock()) > 0);

        for (ItemVariationItem itemVar : itemInfo.getItemVariations()) {
            hasStock = hasStock || (Integer.valueOf(itemVar.getStock()) > 0);
        }
        return hasStock;
    }

    private void freezeActionableButtons(Boolean freeze) {
        // Disabled while a save or delete request is in flight; mhandler re-enables them on error
        // or failure replies.
        sendButton.setEnabled(!freeze);
        updateButton.setEnabled(!freeze);
        deleteButton.setEnabled(!freeze);
    }

    /**
     * Every service reply lands here and is dispatched on its "func" entry. An error reply
     * re-enables the buttons and restores their labels, whichever request failed.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(ItemDetailsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(ItemDetailsActivity.this, statusError);
                }

                freezeActionableButtons(false);
                updateButton.setText("保存");
                deleteButton.setText("删除");
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM)) {
                String result = bundle.getString("retData");

                // On SUCCESS the local item takes the saved name, category and state, then the
                // chain goes on with the queued deletes or, when none are queued, straight to the
                // thumbnail.
                if (result.equals("SUCCESS")) {
                    itemInfo.setItemName(itemNameEdit.getText().toString());
                    itemInfo.setCategoryId(findCategoryIdByName(itemCategoryButton.getText().toString()));
                    itemInfo.setItemState(itemStateButton.getText().toString());

                    if (deleteItemImageList.size() > 0) {
                        deletingItemImageItem = deleteItemImageList.get(0);
                        ServiceAdapter.deleteItemImage(AppGlobal.getInstance().getShopInfo().getShopId(), deletingItemImageItem.getItemId(), deletingItemImageItem.getImageName(), mhandler);
                    } else {
                        ServiceAdapter.updateItemThumbnail(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(), itemInfo.getThumbnail(), mhandler);
                    }
                } else if (result.equals("EXIST")) {
                    freezeActionableButtons(false);
                    updateButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "商品名称已经存在, 请更换新名称。", Toast.LENGTH_LONG).show();
                } else {
                    freezeActionableButtons(false);
                    updateButton.setText("保存");
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_IMAGE_POSITIONS)) {
                // Keeps the screen on during the upload. The dialog is created before execute
                // because the task listener writes progress into it; its cancel button stops the
                // task and re-enables the buttons.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dialog = new ProgressDialog(ItemDetailsActivity.this);
                dialog.setMessage("图片上传中, 请稍等 ...");
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ItemDetailsActivity.this, R.drawable.loading_progress));
                dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        freezeActionableButtons(false);
                        updateButton.setText("保存");

                        imageUploadTask.cancel(true);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                imageUploadTask.execute();
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_THUMBNAIL)) {
                // Every entry gets the item id before the positions are sent, placeholder
                // included.
                for (ItemImageItem itemImage : itemImageList) {
                    itemImage.setItemId(itemInfo.getItemId());
                }
                ServiceAdapter.updateItemImagePositions(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(), itemImageList, mhandler);
            } else if (func.equals(ServiceAdapter.RPC_DELETE_ITEM)) {
                String result = bundle.getString("retData");

                if (result.equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    resData.putString("action", "DELETE");
                    resData.putSerializable("itemItem", itemInfo);

                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    freezeActionableButtons(false);
                    deleteButton.setText("删除");
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }
            } else if (func.equals(ServiceAdapter.RPC_GET_CATEGORY_LIST)) {
                // The button shows the name for the item's category id and becomes usable.
                categoryList = (ArrayList<CategoryItem>) bundle.getSerializable("retData");
                itemCategoryButton.setText(findCategoryDisplayNameById(itemInfo.getCategoryId()));
                itemCategoryButton.setEnabled(true);
            } else if (func.equals(ServiceAdapter.RPC_GET_ITEM_IMAGES)) {
                // The adapter wraps this same list object, so later edits appear after
                // notifyDataSetChanged. Each image is fetched on its own thread and reports to
                // downloadMsgHandler; the placeholder is appended after that loop, so no download
                // starts for it.
                itemImageList = (ArrayList<ItemImageItem>) bundle.getSerializable("retData");
                gridAdapter = new ItemImageDragGridAdapter(itemImageList, itemInfo, ItemDetailsActivity.this);
                gridView.setAdapter(gridAdapter);
                gridView.setVisibility(View.VISIBLE);

                for (ItemImageItem itemImageInfo : itemImageList) {
                    RemoteDrawableManager remoteDrawableManager = new RemoteDrawableManager(ItemDetailsActivity.this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, downloadMsgHandler);
                    remoteDrawableManager.fetchDrawableOnThread(AppGlobal.ITEM_RES_URL + itemImageInfo.getImageName(), null, itemImageInfo.getImageName(), true, true);
                }

                if (itemImageList.size() < 9) {
                    ItemImageItem addImageItem = new ItemImageItem();
                    addImageItem.setItemImageId("-1");
                    itemImageList.add(addImageItem);
                }

                itemImagesText.setText("长按图片并拖动可排序");
                if (itemImageList.size() > 2) {
                    itemImagesText.setVisibility(View.VISIBLE);
                } else {
                    itemImagesText.setVisibility(View.GONE);
                }
            } else if (func.equals(ServiceAdapter.RPC_DELETE_ITEM_IMAGE)) {
                // Each delete reply drops the finished image and starts the next; when the queue
                // is empty the chain moves on to the thumbnail.
                deleteItemImageList.remove(deletingItemImageItem);
                if (deleteItemImageList.size() > 0) {
                    deletingItemImageItem = deleteItemImageList.get(0);
                    ServiceAdapter.deleteItemImage(AppGlobal.getInstance().getShopInfo().getShopId(), deletingItemImageItem.getItemId(), deletingItemImageItem.getImageName(), mhandler);
                } else {
                    ServiceAdapter.updateItemThumbnail(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(), itemInfo.getThumbnail(), mhandler);
                }
            }
        }
    };

    Handler downloadMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            // An arg1 of 1 from a download redraws the grid; other messages are ignored.
            if (msg.arg1 == 1) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Same flow as onBackPressed, for the on-screen back button.
     */
    public void itemDetailsBackButtonPress(View view) {
        if (dirty) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您的修改或新图片尚未保存,是否要保存?")
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            itemDetailsUpdateButtonPress(null);
                        }
                    })
                    .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            if (dataDirty) {
                Bundle resData = new Bundle();
                resData.putString("action", "UPDATE");
                resData.putSerializable("itemItem", itemInfo);

                Intent intent = new Intent();
                intent.putExtras(resData);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finish();
            }
        }
    }

    public void itemDetailsSendButtonPress(View view) {
        // The share menu is built from SHARE_MENU; image entries depend on the thumbnail.
        showingMenu = SHARE_MENU;
        openContextMenu(view);
    }

    public void itemDetailsMorePropertiesButtonPress(View view) {
        Intent intent = new Intent(this, ItemDetailsMorePropertiesActivity.class);
        Bundle bundle = new Bundle();

        // Passes the currency and rate so the other screen can show prices the same way.
        bundle.putString("displayCurrency", displayCurrency);
        bundle.putDouble("exchangeRate", exchangeRate);
        bundle.putSerializable("itemItem", itemInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, MORE_PROPERTIES_ACTIVITY);
    }

    public void itemDetailsUpdateButtonPress(View view) {
        // The price field must be non-empty, but the price sent is itemInfo's, kept by the watcher
        // in the sale currency.
        if (itemNameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入名称", Toast.LENGTH_LONG).show();
        } else if (itemPriceEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入价格", Toast.LENGTH_LONG).show();
        } else {
            freezeActionableButtons(true);
            updateButton.setText("保存中 ...");
            // The reply comes back to mhandler as RPC_UPDATE_ITEM and starts the save chain.
            ServiceAdapter.updateItem(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(), itemNameEdit.getText().toString(), findCategoryIdByName(itemCategoryButton.getText().toString()), itemStateButton.getText().toString(), itemInfo.getPrice(), mhandler);
        }
    }

    public void itemDetailsDeleteButtonPress(View view) {
        // Asks for confirmation first; on success the reply returns the item with action DELETE
        // and closes the screen.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        freezeActionableButtons(true);
                        deleteButton.setText("删除中 ...");
                        ServiceAdapter.deleteItem(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(), mhandler);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void itemDetailsCategoryButtonPress(View view) {
        // showingMenu must be set before openContextMenu, since onCreateContextMenu reads it.
        showingMenu = CATEGORY_MENU;
        openContextMenu(view);
    }

    public void itemDetailsStateButtonPress(View view) {
        showingMenu = STATE_MENU;
        openContextMenu(view);
    }

    public void itemDetailsCurrencyButtonPress(View view) {
        // Toggles between the shop's exchange and sale currencies. Re-filling the field triggers
        // the watcher, which stores the price back: with rate 6.5 and price "10.00", switching to
        // the exchange currency shows 65.00 and the watcher stores 65 / 6.5 = 10.00.
        if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
        } else {
            displayCurrency = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
        }

        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
        if ((exchangeRate != 0) && displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
            itemPriceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(itemInfo.getPrice()) * exchangeRate));
        } else {
            itemPriceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(itemInfo.getPrice())));
        }
    }
}
