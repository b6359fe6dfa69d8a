/*
 * Lets a shop user build a new item (name, price, category, state, images and extra properties)
 * and saves it through a chain of asynchronous service calls. Saving calls addNewItem, and each
 * reply reaches mhandler. The handler creates the item's variations one at a time, runs the image
 * upload task, updates the thumbnail and then the description, and finally returns the item to the
 * caller with action "ADD". The in-memory itemInfo collects every field along the way, while
 * itemImageList backs the image grid. Several context menus share one pair of callbacks, so
 * showingMenu must be set before any menu opens.
 */
package com.cyvefen.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipData.Item;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.cyvefen.android.data.CategoryItem;
import com.cyvefen.android.data.ItemImageItem;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;

/**
 * The price is stored in itemInfo unconverted, unless the price field is showing the exchange
 * currency; displayCurrency and exchangeRate decide which case applies.
 */
public class CreateItemActivity extends AppCompatActivity {
	private EditText itemNameEdit;
	private EditText itemPriceEdit;
	private Button itemCategoryButton;
	private Button itemStateButton;
	private Button currencyButton;
	private GridView gridView;
	private ItemImageDragGridAdapter gridAdapter;
	private Button saveButton;
	private TextView itemImagesText;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int TAKE_PHOTO = 2;
	private static final int PICK_IMAGE = 1;
	/**
	 * Values for showingMenu that tell onCreateContextMenu and onContextItemSelected which menu is
	 * open; they are not request codes.
	 */
	private static final int CATEGORY_MENU = 660;
	private static final int UPLOAD_THUMBNAIL_MENU = 661;
	private static final int STATE_MENU = 662;
	private static final int ITEM_IMAGE_MENU = 663;
	
	/**
	 * Request codes for the child screens started from here; onActivityResult switches on them.
	 */
	private final static int CREATE_CATEGORY_ACTIVITY = 91;
	private final static int VIEW_ITEM_IMAGE_ACTIVITY = 92;
	private final static int MORE_PROPERTIES_ACTIVITY = 95;
	
	private ArrayList<CategoryItem> categoryList;
	private ItemImageUploadTask imageUploadTask;
	
	private ProgressDialog dialog;
	private Bitmap bitmap;
	
	/**
	 * The item being built; onCreate fills its defaults, and it gets a real id only after the
	 * server accepts the save.
	 */
	private ItemItem itemInfo = new ItemItem();
	/**
	 * Backs the grid. An image entry has id "0" while it waits in the upload queue and a positive
	 * id once the server holds it; "-1" marks the add placeholder, which opens the picker.
	 */
	private ArrayList<ItemImageItem> itemImageList;
	
	/**
	 * Set by the button handlers and the grid click right before openContextMenu, because every
	 * menu is built and dispatched by the same two callbacks.
	 */
	private int showingMenu = 0;
	/**
	 * Index into itemInfo's variation list of the variation being created; mhandler advances it
	 * after each RPC_CREATE_ITEM_VARIATION reply.
	 */
	private int creatingVariationIndex = 0;
	private String displayCurrency;
	/**
	 * Zero means the price field is never converted, whichever currency it shows.
	 */
	private double exchangeRate = 0.00;
	/**
	 * The grid entry whose image menu is open; the delete action sets it back to null.
	 */
	private ItemImageItem selectedItemImageItem = null;
	
	/**
	 * Every state picked from the state menu, in order, including choices the stock rules then
	 * refuse; GetLastStateNotOutStock reads it from the end.
	 */
	private ArrayList<String> stateCache = new ArrayList<String>();
	/**
	 * Reads displayCurrency and exchangeRate from the launching intent's extras, which must be
	 * present. It then sets itemInfo's defaults and wires the upload task, price field, menus and
	 * image grid before requesting the category list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_item);
		
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        displayCurrency = bundle.getString("displayCurrency");
        exchangeRate = bundle.getDouble("exchangeRate");
        
        // "-1" stays the id until the RPC_ADD_NEW_ITEM reply stores the server's positive id.
        itemInfo.setItemId("-1");
        itemInfo.setPrice("0.00");
        itemInfo.setStock("3");
        itemInfo.setPostage("0");
        itemInfo.setWeight("0");
        itemInfo.setItemState("销售中");
        
        imageUploadTask = new ItemImageUploadTask();
        // These callbacks use dialog, which mhandler creates just before it starts the upload
        // task, so they depend on that order.
        imageUploadTask.initTaskData(CreateItemActivity.this, new ItemImageUploadTaskListener() {       	
            @Override
            public void onItemImageUploadTaskCompleted(String response) {
                try {
                    if(dialog.isShowing())
                        dialog.dismiss();
                    // On "OK" the chain continues with the thumbnail update, and that reply in
                    // turn triggers the description update.
                    if(response.equals("OK")) {
                    	// Uploaded names carry the item id in front, e.g. id "42" and thumbnail
                    	// "123.jpg" become "42_123.jpg"; a missing or empty thumbnail is stored as
                    	// the empty string.
                    	if(itemInfo.getThumbnail() != null && !itemInfo.getThumbnail().equals(""))
                    		itemInfo.setThumbnail(itemInfo.getItemId() + "_" + itemInfo.getThumbnail());
                    	else
                    		itemInfo.setThumbnail("");
                    	ServiceAdapter.updateItemThumbnail(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(), itemInfo.getThumbnail(), mhandler);
                    } else {
                        // A failed upload ends the save: the screen may sleep again and the save
                        // button returns to its idle label so the user can retry.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                        Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                    }
                } catch(Exception ex) {
                    Toast.makeText(getApplicationContext(), "上传失败(内部错误)", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onItemImageUploadTaskUpdated(int uploaded, int total) {
                // Shows the count, e.g. "3/5" after three of five images.
                dialog.setMessage("图片上传中 " + uploaded + "/" + total + ", 请稍等 ...");
            }
        });
        
		itemNameEdit = (EditText)findViewById(R.id.createItemNameEdit);
		itemNameEdit.setText(itemInfo.getItemName());
		itemPriceEdit = (EditText)findViewById(R.id.createItemPriceEdit);
		itemPriceEdit.setText(itemInfo.getPrice());
		itemPriceEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			// Turns the typed text into the stored price, and text that is not a number counts as
			// 0. When the field shows the exchange currency and the rate is non-zero, the value is
			// divided by the rate, e.g. 50 typed at rate 5 stores 10; otherwise it is stored as
			// typed. This also runs when createItemCurrencyButtonPress rewrites the field.
			public void afterTextChanged(Editable s) {
			    double price = 0.00;
			    if(AppGlobal.isDouble(s.toString())) {
			        price = Double.valueOf(s.toString());
			    }
			    if(exchangeRate != 0 && displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
			        itemInfo.setPrice(AppGlobal.moneyFormatString(price / exchangeRate));
			    } else {
			        itemInfo.setPrice(AppGlobal.moneyFormatString(price));
			    }
			}
		});
		
		itemCategoryButton = (Button)findViewById(R.id.createItemCategoryButton);
		// Stays disabled with a loading label until RPC_GET_CATEGORY_LIST fills categoryList,
		// which the category menu iterates.
		itemCategoryButton.setEnabled(false);
		itemCategoryButton.setText("加载中...");
		registerForContextMenu(itemCategoryButton);
		
		itemStateButton = (Button)findViewById(R.id.createItemStateButton);
		itemStateButton.setText("销售中");
		// Seeds the history with the default state, matching the initial value of itemInfo's
		// state.
		stateCache.add("销售中");
		registerForContextMenu(itemStateButton);
		
		itemImagesText = (TextView)findViewById(R.id.createItemImagesLabel);
		// The label is shown only while the grid holds more than two entries; addImageToUI and the
		// delete action apply the same rule.
		itemImagesText.setVisibility(View.GONE);

		gridView = (GridView) findViewById(R.id.createItemImageGridView);
		gridView.setVisibility(View.GONE);
		// Tapping an image entry (id 0 or above) opens the image menu, and tapping the placeholder
		// opens the picker.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Ignores positions past the end of the list.
				if (position < itemImageList.size()) {
					selectedItemImageItem = itemImageList.get(position);
					if (Integer.valueOf(selectedItemImageItem.getItemImageId()) >= 0) {
						showingMenu = ITEM_IMAGE_MENU;
						// The grid is registered for a context menu only around this single
						// openContextMenu call and unregistered straight after.
						registerForContextMenu(parent);
						openContextMenu(view);
						unregisterForContextMenu(parent);
					} else if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == -1) {						
						pickImageFromAlbum();			
					}
				}
			}
	    });
		// A long press on an image starts a drag of its cell, and dropping it on another image
		// cell moves it to that cell's place in the list; the placeholder can neither be dragged
		// nor be a drop target.
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
		             ItemImageItem pressedItem = itemImageList.get(position);
		             if (!pressedItem.getItemImageId().toString().equals("-1")) {
		            	 // we have items to be dragged
		     			 int count = parent.getChildCount();
		     			 // Every child currently laid out gets a drop listener, because any of
		     			 // them can be the target.
		     			 for(int i = 0; i < count; i++) {
		     				 View curr = parent.getChildAt(i);
		     				 curr.setOnDragListener(new OnDragListener() {		     				 
		     					 @Override
		     					 public boolean onDrag(View v, DragEvent event) {
		     						 final int action = event.getAction();					
		     						 switch (action)  {
		     						 case DragEvent.ACTION_DRAG_STARTED:
		     							 break;
		     						 case DragEvent.ACTION_DRAG_ENTERED:
		     							 break;
		     						 case DragEvent.ACTION_DRAG_EXITED:        											
		     							 break;
		     						 case DragEvent.ACTION_DRAG_LOCATION:
		     							 break;
		     						 case DragEvent.ACTION_DRAG_ENDED:
		     							 break;
		     						 case DragEvent.ACTION_DROP:
		     							 // Local state is the dragged view, so dropping a cell
		     							 // onto itself changes nothing.
		     							 if (event.getLocalState() == v)
		     								 return false;
		     							 View dropped = (View) event.getLocalState();
		     							 // Both the dragged and the target items are read from the
		     							 // holder each cell keeps in its tag.
		     							 ItemImageItem dropItem = ((ItemImageDragGridAdapter.DragGridItemHolder) dropped.getTag()).itemImageItem;
		     							 GridView parent = (GridView) dropped.getParent();
		     							 ItemImageDragGridAdapter adapter = (ItemImageDragGridAdapter) parent.getAdapter();
		     							 ArrayList<ItemImageItem> items = adapter.getItems();

		     							 // find targetItem, if it's the add button, skip
		     							 View target = v;
		     							 // A drop on the add placeholder is refused, which keeps
		     							 // images from being moved behind it.
		     							 ItemImageItem targetItem = ((ItemImageDragGridAdapter.DragGridItemHolder) target.getTag()).itemImageItem;
		     							 if (targetItem.getItemImageId().toString().equals("-1"))
		     								 return false;
		     							 // Example: [A, B, C, +] with A dropped on C gives C's
		     							 // index 2; removing A yields [B, C, +], and inserting A
		     							 // at 2 yields [B, C, A, +].
		     							 int index = items.indexOf(targetItem);
		     							 items.remove(dropItem);
		     							 items.add(index, dropItem);
		     							 adapter.notifyDataSetChanged();
		     							 break;
		     						 default:
		     							 return false;
		     						 }
		     						 return true;
		     					 }
		     				 });
		     			 }
		     			 // getChildAt counts only visible cells, so the adapter position is
		     			 // shifted, e.g. position 7 with first visible position 3 becomes child 4.
		     			 int relativePosition = position - parent.getFirstVisiblePosition();
		     			 View target = parent.getChildAt(relativePosition);
		     			 // The drop handler reads the local state (the pressed view passed to
		     			 // startDrag), not this clip data.
		     			 ClipData data = ClipData.newPlainText("DragData", "TEST");
		     			 @SuppressLint("NewApi") DragShadowBuilder shadow = new DragShadowBuilder(target);
		     			 target.startDrag(data, shadow, target, 0);
		     		 }
		         } 
				return false;
			}
		});
		itemImageList = new ArrayList<ItemImageItem>();
		gridAdapter = new ItemImageDragGridAdapter(itemImageList, itemInfo, this);
		gridView.setAdapter(gridAdapter);
		gridView.setVisibility(View.VISIBLE);
		
		
		// This placeholder starts as the only entry; addImageToUI inserts new images just before
		// the last entry so that the placeholder follows them.
		ItemImageItem addImageItem = new ItemImageItem();
		addImageItem.setItemImageId("-1");
		itemImageList.add(addImageItem);
		gridAdapter.notifyDataSetChanged();
		saveButton = (Button)findViewById(R.id.createItemSaveButton);
		currencyButton = (Button)findViewById(R.id.createItemCurrencyButton);
		currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
		
		// The reply comes back to mhandler as RPC_GET_CATEGORY_LIST.
		loadCategories();
	}
	
	/**
	 * Builds whichever menu showingMenu names. Every entry gets the anchor view's id, so
	 * onContextItemSelected tells entries apart by their title alone.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (showingMenu == CreateItemActivity.CATEGORY_MENU) {
        	menu.setHeaderTitle("选择种类");
    		// categoryList must already be loaded; the category button stays disabled until it is.
    		for (CategoryItem cItem: categoryList) {
    			menu.add(Menu.NONE, v.getId(), Menu.NONE, cItem.getCategoryName());
    		}
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加种类");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
		} else if (showingMenu == CreateItemActivity.UPLOAD_THUMBNAIL_MENU) {
			menu.setHeaderTitle("选择图片源");
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "相册");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
		} else if (showingMenu == CreateItemActivity.STATE_MENU) {
			menu.setHeaderTitle("选择状态");
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "销售中");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "推荐");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "已下架");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "断货中");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
		} else if (showingMenu == CreateItemActivity.ITEM_IMAGE_MENU){
			menu.setHeaderTitle("商品图片");
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "查看原图");
			menu.add(Menu.NONE, v.getId(), Menu.NONE, "设置为默认图片");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "删除");
    		menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
		}
	}
	
	/**
	 * Dispatches on showingMenu and the chosen title. "取消" and unhandled titles return false, and
	 * handled choices return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (!item.getTitle().toString().equals("取消")) {
			if (showingMenu == CreateItemActivity.CATEGORY_MENU) {
				// The new category comes back in onActivityResult under CREATE_CATEGORY_ACTIVITY.
				if (item.getTitle().toString().equals("添加种类")) {
					Intent intent = new Intent(this, CreateCategoryActivity.class);
	            	startActivityForResult(intent, CREATE_CATEGORY_ACTIVITY);
				} else
					itemCategoryButton.setText(item.getTitle().toString());
			} else if (showingMenu == CreateItemActivity.UPLOAD_THUMBNAIL_MENU) {
				if (item.getTitle() == "拍照")
					takePhoto();
				else if(item.getTitle() == "相册")
					pickImageFromAlbum();
				else
					return false;
			} else if (showingMenu == CreateItemActivity.STATE_MENU) {
				// The choice is recorded before the stock checks, so a refused choice still enters
				// the history.
				stateCache.add(item.getTitle().toString());
				
				// In "DISABLED" stock mode any state is accepted. Otherwise "断货中" is refused while
				// the item or a variation has stock, and "销售中" or "推荐" is refused while none has
				// stock; "已下架" passes in every mode.
				if (AppGlobal.getInstance().getShopInfo().getStockMode().equals("DISABLED")) {
					itemInfo.setItemState(item.getTitle().toString());
	            	itemStateButton.setText(item.getTitle().toString());
				} else {
					if (item.getTitle().equals("断货中") && itemHasStock()) {
						Toast.makeText(getApplicationContext(), "商品有库存时，无法执行此操作。请点击'更多商品信息'，查看库存。", Toast.LENGTH_LONG).show();
					} else if ((item.getTitle().equals("销售中") || item.getTitle().equals("推荐")) && !itemHasStock()) {
						Toast.makeText(getApplicationContext(), "商品没有库存时，无法执行此操作。请点击'更多商品信息'，查看库存。", Toast.LENGTH_LONG).show();
					} else {
		            	itemInfo.setItemState(item.getTitle().toString());
		            	itemStateButton.setText(item.getTitle().toString());
					}
				}
			} else if (showingMenu == CreateItemActivity.ITEM_IMAGE_MENU) {
				if (item.getTitle() == "设置为默认图片") {
					if (selectedItemImageItem != null) {
						// The local image name is stored here; the item id prefix is added only
						// after a successful upload.
						itemInfo.setThumbnail(selectedItemImageItem.getImageName());
						gridAdapter.notifyDataSetChanged();
					}
				} else if (item.getTitle() == "删除") {
					if (selectedItemImageItem != null) {
						// Walks backwards so a removal does not shift entries still to be visited,
						// and removes every entry whose image name matches.
						for (int i = itemImageList.size() - 1; i >= 0; i--) {
							if (itemImageList.get(i).getImageName().equals(selectedItemImageItem.getImageName())) {
								itemImageList.remove(i);
							}
						}
						// The placeholder is appended again only when fewer than six entries
						// remain and none of them is already the placeholder.
						if (itemImageList.size() < 6) {
							boolean addButtonExists = false;
							for(ItemImageItem itemImageItem : itemImageList) {			
								if(itemImageItem.getItemImageId().equals("-1")) {
									addButtonExists = true;
									break;
								}
							}
							if(!addButtonExists) {
								ItemImageItem addImageItem = new ItemImageItem();
								addImageItem.setItemImageId("-1");
								itemImageList.add(addImageItem);
							}
						}
						// A positive id means the image is on the server, so it is deleted there;
						// id 0 means it is still queued, so it is only taken out of the upload
						// task.
						if (Integer.valueOf(selectedItemImageItem.getItemImageId()) > 0) {
							ServiceAdapter.deleteItemImage(AppGlobal.getInstance().getShopInfo().getShopId(), selectedItemImageItem.getItemId(), selectedItemImageItem.getImageName(), mhandler);
						} else if (Integer.valueOf(selectedItemImageItem.getItemImageId()) == 0) {
							imageUploadTask.removeItemImage(selectedItemImageItem);
						}
						
						// If the deleted image was the thumbnail, the first remaining entry takes
						// over when more than one entry is left; otherwise the thumbnail stays
						// empty.
						if(itemInfo.getThumbnail().equals(selectedItemImageItem.getImageName())) {
							itemInfo.setThumbnail("");
							if(itemImageList.size() > 1)
								itemInfo.setThumbnail(itemImageList.get(0).getImageName());
						}
							
						selectedItemImageItem = null;
						
						if (itemImageList.size() > 2) {
							itemImagesText.setVisibility(View.VISIBLE);
						} else {
							itemImagesText.setVisibility(View.GONE);
						}
					}
				} else if (item.getTitle() == "查看原图") {

					// Copies only real images (id 0 or above), with just their name and id, for
					// the viewer.
					ArrayList<ItemImageItem> cloneItemImageData = new ArrayList<ItemImageItem>();
					for(ItemImageItem itemImage: itemImageList) {
						if (Integer.valueOf(itemImage.getItemImageId()) >= 0) {
							ItemImageItem viewItemImageItem = new ItemImageItem();
							viewItemImageItem.setImageName(itemImage.getImageName());
							viewItemImageItem.setItemImageId(itemImage.getItemImageId());
							cloneItemImageData.add(viewItemImageItem);
						}
					}
					Intent intent = new Intent(this, ViewItemImageActivity.class);
					intent.putExtra("itemImageItems", cloneItemImageData);
					// The index comes from the full list, so it matches the copy as long as the
					// placeholder comes after the selected image.
					intent.putExtra("index", itemImageList.indexOf(selectedItemImageItem));
	            	startActivityForResult(intent, VIEW_ITEM_IMAGE_ACTIVITY);
				} else
					return false;
				
				// Refreshes the grid after any image-menu action.
				gridAdapter.notifyDataSetChanged();
			}
        } else {
        	return false;
        }
		return true;
	}
	
	/**
	 * Linear search by id; it returns "未分类" when nothing matches, including while itemInfo has no
	 * category yet.
	 */
	private String findCategoryDisplayNameById(String cateId) {
		for (CategoryItem cItem: categoryList) {
			if (cItem.getCategoryId().equals(cateId)) {
				return cItem.getCategoryName();
			}
		}
		return "未分类";
	}
	
	/**
	 * Returns "0" when no name matches, e.g. while the button still shows "未分类".
	 */
	private String findCategoryIdByName(String cateName) {
		for (CategoryItem cItem: categoryList) {
			if (cItem.getCategoryName().equals(cateName)) {
				return cItem.getCategoryId();
			}
		}
		return "0";
	}
	
	/**
	 * Handles results by request code. A cancelled or failed child screen leaves the current state
	 * untouched.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case PICK_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// A single pick arrives in getData and several picks arrive in getClipData; the
				// single form is checked first.
				if (data.getData()!=null) {
					addImageToUI(data.getData());
					gridAdapter.notifyDataSetChanged();
				} else if(data.getClipData()!=null) {
					ClipData mClipData = data.getClipData();
					for (int i = 0; i < mClipData.getItemCount(); i++) {
						 Item item = mClipData.getItemAt(i);
						 Uri uri = item.getUri();
						 addImageToUI(uri);
					}
					gridAdapter.notifyDataSetChanged();
				}
			}
			break;
	    case CREATE_CATEGORY_ACTIVITY:
	    	if (resultCode == RESULT_OK) {
	    		// The new category is appended so it appears in the menu, and the button shows its
	    		// name, which the save step maps back to an id.
	    		CategoryItem cateItem = (CategoryItem)data.getExtras().getSerializable("categoryItem");
	    		categoryList.add(cateItem);
		    	itemCategoryButton.setText(cateItem.getCategoryName());
	    	}
	    	break;
    	case MORE_PROPERTIES_ACTIVITY:
    		if (resultCode == RESULT_OK) {
                // Copies only the fields that screen edits; name, price, category, state and
                // thumbnail keep their values from this screen.
                ItemItem item = (ItemItem)data.getExtras().getSerializable("itemItem");
         
                itemInfo.setItemDescription(item.getItemDescription());
                itemInfo.setOnSalePrice(item.getOnSalePrice());
                itemInfo.setOnSaleExpiryDate(item.getOnSaleExpiryDate());
                itemInfo.setWeight(item.getWeight());
                itemInfo.setPostage(item.getPostage());
                itemInfo.setStock(item.getStock());
                itemInfo.setItemVariations(item.getItemVariations());
                
                // Only "PLACE_ORDER" mode adjusts the state. Stock coming back lifts "断货中" to the
                // latest other chosen state, and having no stock forces "断货中".
                if (AppGlobal.getInstance().getShopInfo().getStockMode().equals("PLACE_ORDER")) {
                	if (itemHasStock() && itemInfo.getItemState().equals("断货中")) {
                		itemInfo.setItemState(GetLastStateNotOutStock());
                		itemStateButton.setText(GetLastStateNotOutStock());            	
                	} else if (!itemHasStock()) {
                		itemInfo.setItemState("断货中");
                		itemStateButton.setText("断货中");
                	}
                }
    		}
			break;
        default:
        	break;
	    }
	}
	
	/**
	 * Decodes the image with the orientation-correcting helper first and falls back to decodeUri,
	 * both with the same size arguments. Either helper's exception is swallowed, and a null bitmap
	 * ends in an error toast. A decoded image is saved locally under a new name, queued for upload
	 * and inserted into the list.
	 */
	private void addImageToUI(Uri imgURI) {
		Uri selectedImageUri = imgURI;
		bitmap = null;
		try {
			bitmap = AppGlobal.getCorrectlyOrientedImage(this, selectedImageUri, 768, 1500);
		} catch(Exception ex) {}
		if(bitmap == null) {
			try {
				bitmap = AppGlobal.decodeUri(selectedImageUri, getContentResolver(), 768, 1500);
			}catch(Exception ex1) {}
		}

		if(bitmap != null) {
			// Below nine entries the image goes just before the last entry. When the list held
			// only the placeholder, this first image also becomes the thumbnail.
			if(itemImageList.size() < 9) {
				ItemImageItem aItemImage = new ItemImageItem();
				aItemImage.setItemImageId("0");
				// The name is the current time in milliseconds plus ".jpg", and it is the key for
				// both the local copy and the upload.
				aItemImage.setImageName(String.valueOf(System.currentTimeMillis()) + ".jpg");
				RemoteDrawableManager.saveImageToLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, aItemImage.getImageName(), bitmap);
				if (itemImageList.size() == 1)
                	itemInfo.setThumbnail(aItemImage.getImageName());
				imageUploadTask.addItemImage(aItemImage);
				itemImageList.add(itemImageList.size() - 1, aItemImage);
			}
			else if (itemImageList.size() == 9) {
				for (ItemImageItem imageItem : itemImageList) {
					if (imageItem.getItemImageId().equals("-1")) {
						itemImageList.remove(imageItem);
						break;
					}
				}
				
				if (itemImageList.size()<9) {
					ItemImageItem aItemImage = new ItemImageItem();
					aItemImage.setItemImageId("0");
					aItemImage.setImageName(String.valueOf(System.currentTimeMillis()) + ".jpg");
					RemoteDrawableManager.saveImageToLocal(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, aItemImage.getImageName(), bitmap);
					imageUploadTask.addItemImage(aItemImage);
					itemImageList.add(aItemImage);
				}
			}
			
			// Shows the images label only above two entries, the same rule the delete action uses.
			if (itemImageList.size() > 2) {
				itemImagesText.setVisibility(View.VISIBLE);
			} else {
				itemImagesText.setVisibility(View.GONE);
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Below API 19 this uses ACTION_GET_CONTENT, and from 19 on it uses ACTION_OPEN_DOCUMENT
	 * limited to openable content. Both allow several images, and the result returns under
	 * PICK_IMAGE; failing to start the picker shows a toast.
	 */
	private void pickImageFromAlbum() {
		try {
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
		    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    startActivityForResult(intent, TAKE_PHOTO);
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), "无法打开相机", Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadCategories() {
    	ServiceAdapter.getCategoryList(AppGlobal.getInstance().getShopInfo().getShopId(), false, true, mhandler);
	}
	
	/**
	 * Receives every service reply. Each message names its call in "func", and the save chain
	 * moves from one branch to the next by issuing the next call with this same handler.
	 */
	Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
        	String func = bundle.getString("func");
        	// An error can come from any stage; re-enabling the save button lets the user try
        	// again.
        	if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
        		String statusError = bundle.getString("statusError");
        		if (statusError == null)
        			Toast.makeText(CreateItemActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
        		else
        			AppGlobal.showServiceStatusError(CreateItemActivity.this, statusError);
        		
        		saveButton.setEnabled(true);
            	saveButton.setText("保存");
        	} else if (func.equals(ServiceAdapter.RPC_ADD_NEW_ITEM)) {
	        	String result = bundle.getString("retData");
            	// retData is parsed as an integer: a positive value is the new item id, 0 means
            	// the name already exists, and anything else is a failure.
            	if(Integer.valueOf(result) > 0) {
            		itemInfo.setItemId(result);
            		// The widget values are copied into itemInfo now, so the item handed back at
            		// the end matches what was saved.
            		itemInfo.setItemName(itemNameEdit.getText().toString());
            		itemInfo.setCategoryId(findCategoryIdByName(itemCategoryButton.getText().toString()));
            		itemInfo.setItemState(itemStateButton.getText().toString());
            		
            		// Every entry, the placeholder included, gets the new item id before the
            		// upload starts.
            		for (ItemImageItem itemImage: itemImageList) {
            			itemImage.setItemId(result);
            		}
            		// Variations are created one per reply starting at index 0; with no variations
            		// the upload starts at once.
            		creatingVariationIndex = 0;
                	if (itemInfo.getItemVariations().size() > creatingVariationIndex) {
                		ServiceAdapter.createItemVariation(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(),itemInfo.getItemVariations().get(creatingVariationIndex).getVariationValue(), itemInfo.getItemVariations().get(creatingVariationIndex).getStock(), mhandler);
                	} else {
	                	// The screen stays on while images upload. Cancelling stops the upload task
	                	// and closes the screen.
	                	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	                	dialog = new ProgressDialog(CreateItemActivity.this);
	                	dialog.setMessage("图片上传中, 请稍等 ...");
	                	// Back cannot dismiss the dialog; only its cancel button stops the upload.
	                	dialog.setCancelable(false);
	                    dialog.setIndeterminate(true);
	                    dialog.setIndeterminateDrawable(ContextCompat.getDrawable(CreateItemActivity.this, R.drawable.loading_progress));
	            		
	                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
	                		new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) {
	                				saveButton.setEnabled(true);
	    		                	saveButton.setText("保存");
	                				imageUploadTask.cancel(true);
	                				dialog.dismiss();
	                				// The item already exists, so it is handed back as added, without the
	                				// images that were not uploaded.
	                				Bundle resData = new Bundle();
	                				resData.putString("action", "ADD");
	                				resData.putSerializable("itemItem", itemInfo);
	                				Intent intent = new Intent();
	                				intent.putExtras(resData);
	                				setResult(RESULT_OK, intent);
	                				CreateItemActivity.this.finish();
	                			}
	                		});
	                    dialog.show();
	                	imageUploadTask.execute();
                	}
            	} else if(Integer.valueOf(result) == 0) {
        			saveButton.setEnabled(true);
	                saveButton.setText("保存");
        			Toast.makeText(getApplicationContext(), "您要添加的商品名称已经存在", Toast.LENGTH_LONG).show();        				
            	} else {
            		saveButton.setEnabled(true);
	                saveButton.setText("保存");
            		Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_LONG).show();
            	}
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_THUMBNAIL)) {
            	// Description update is the last call; its reply finishes the screen.
            	ServiceAdapter.updateItemDescription(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(), itemInfo.getItemDescription(), mhandler);
            } else if (func.equals(ServiceAdapter.RPC_GET_CATEGORY_LIST)) {
            	categoryList = (ArrayList<CategoryItem>)bundle.getSerializable("retData");
            	// Shows the category matching itemInfo's id, or "未分类", and only now allows the
            	// menu to open.
            	itemCategoryButton.setText(findCategoryDisplayNameById(itemInfo.getCategoryId()));
            	itemCategoryButton.setEnabled(true);
            } else if (func.equals(ServiceAdapter.RPC_CREATE_ITEM_VARIATION)) {
            	// Each reply moves on to the next variation. With three variations, the replies
            	// for indexes 0 and 1 start the next one, and the third reply starts the upload.
            	creatingVariationIndex++;
        		if (itemInfo.getItemVariations().size() > creatingVariationIndex) {
	                	ServiceAdapter.createItemVariation(AppGlobal.getInstance().getShopInfo().getShopId(), itemInfo.getItemId(),itemInfo.getItemVariations().get(creatingVariationIndex).getVariationValue(), itemInfo.getItemVariations().get(creatingVariationIndex).getStock(), mhandler);
	                } else {
	                	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	                	dialog = new ProgressDialog(CreateItemActivity.this);
	                	dialog.setMessage("图片上传中, 请稍等 ...");
	                	dialog.setCancelable(false);
	                    dialog.setIndeterminate(true);
	                    dialog.setIndeterminateDrawable(ContextCompat.getDrawable(CreateItemActivity.this, R.drawable.loading_progress));
	                    
	                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
	                		new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) {
	                				saveButton.setEnabled(true);
	    		                	saveButton.setText("保存");
	                				imageUploadTask.cancel(true);
	                				dialog.dismiss();
	                				// The item already exists, so it is handed back as added, without the
	                				// images that were not uploaded.
	                				Bundle resData = new Bundle();
	                				resData.putString("action", "ADD");
	                				resData.putSerializable("itemItem", itemInfo);
	                				Intent intent = new Intent();
	                				intent.putExtras(resData);
	                				setResult(RESULT_OK, intent);
	                				CreateItemActivity.this.finish();
	                			}
	                		});
	                    dialog.show();
	                	imageUploadTask.execute();
	                }
            } else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_DESCRIPTION)) {
            	String resultStatus = bundle.getString("retData"); 
            	// On success or failure alike the item is returned as added; a failure only shows
            	// an alert first, and its confirm button finishes the screen.
            	if (resultStatus.equals("SUCCESS")) {
            		Bundle resData = new Bundle();
            		resData.putString("action", "ADD");
            		resData.putSerializable("itemItem", itemInfo);
            		Intent intent = new Intent();
            		intent.putExtras(resData);
            		setResult(RESULT_OK, intent);
            		CreateItemActivity.this.finish();
            	} else {
            		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(CreateItemActivity.this);
            	    dlgAlert.setMessage("商品描述更新失败，如果问题持续出现，请查看是否有版本更新，或联系我们。");
            	    dlgAlert.setCancelable(true);
            	    dlgAlert.setPositiveButton("确定",
            	        new DialogInterface.OnClickListener() {
            	        	public void onClick(DialogInterface dialog, int which) {
        	            		dialog.dismiss();
        	            		
        	            		Bundle resData = new Bundle();
        	            		resData.putString("action", "ADD");
        	            		resData.putSerializable("itemItem", itemInfo);
        	            		Intent intent = new Intent();
        	            		intent.putExtras(resData);
        	            		setResult(RESULT_OK, intent);
        	            		CreateItemActivity.this.finish();
        	            	}
            	        });
            	    dlgAlert.create().show();
            	}
            }
        }
    };
    
    /**
     * Returns the most recent choice that is not "断货中", e.g. history [销售中, 推荐, 断货中] gives "推荐",
     * and falls back to "销售中" if every entry is "断货中".
     */
    private String GetLastStateNotOutStock() {
    	for (int i = stateCache.size() - 1; i >= 0; i--) {
    		if (!stateCache.get(i).equals("断货中"))
    			return stateCache.get(i);
    	}
    	return "销售中";
    }
    
    /**
     * True when the item's own stock or any variation's stock is above zero, e.g. stock "0" with
     * variations "0" and "2" gives true. Stocks are parsed with Integer.valueOf, so a non-numeric
     * stock throws.
     */
    private boolean itemHasStock() {
    	boolean hasStock = Integer.valueOf(itemInfo.getStock()) > 0 ? true : false;
    	
    	for(ItemVariationItem itemVar: itemInfo.getItemVariations()) {
    		if (hasStock || (Integer.valueOf(itemVar.getStock()) > 0)) {
    			hasStock = true;
    		} else
    			hasStock = false;
    	}
    	
    	return hasStock;
    }
    
    /**
     * Closes without setting a result.
     */
    public void createItemBackButtonPress(View view) {
    	this.finish();
    }
    
    /**
     * Needs non-empty name and price text, and sends the converted price held in itemInfo rather
     * than the field text. Save stays disabled until an error or failure reply re-enables it or
     * the screen closes.
     */
    public void createItemSaveButtonPress(View view) {
    	if (itemNameEdit.getText().toString().equals("")) {
    		Toast.makeText(getApplicationContext(), "请输入名称", Toast.LENGTH_LONG).show();
    	} else if (itemPriceEdit.getText().toString().equals("")) {
    		Toast.makeText(getApplicationContext(), "请输入价格", Toast.LENGTH_LONG).show();
    	} else {
    		saveButton.setEnabled(false);
        	saveButton.setText("保存中 ...");
        	ServiceAdapter.addNewItem(AppGlobal.getInstance().getShopInfo().getShopId(), itemNameEdit.getText().toString(), findCategoryIdByName(itemCategoryButton.getText().toString()), itemInfo.getItemState(), itemInfo.getPrice(), itemInfo.getOnSalePrice(), itemInfo.getOnSaleExpiryDate(), itemInfo.getPostage(), itemInfo.getWeight(), itemInfo.getStock(), mhandler);
    	}
    }
    
    public void createItemCategoryButtonPress(View view) {
    	showingMenu = CATEGORY_MENU;
		openContextMenu(view);
    }
    
    /**
     * Sends the current itemInfo and currency settings; the edited values return under
     * MORE_PROPERTIES_ACTIVITY.
     */
    public void createItemMorePropertiesButtonPress(View view) {
    	Intent intent = new Intent(this, ItemDetailsMorePropertiesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("displayCurrency", displayCurrency);
        bundle.putDouble("exchangeRate", exchangeRate);
        bundle.putSerializable("itemItem", itemInfo);
		intent.putExtras(bundle);
        startActivityForResult(intent, MORE_PROPERTIES_ACTIVITY);
    }
    
    public void createItemStateButtonPress(View view) {
    	showingMenu = CreateItemActivity.STATE_MENU;
		openContextMenu(view);
    }
    
    /**
     * Toggles between the exchange and sale currencies and rewrites the field from the stored
     * price, e.g. stored 10 at rate 5 shows 50 in the exchange currency. setText fires the price
     * watcher, which divides back to 10, so the stored price stays the same.
     */
    public void createItemCurrencyButtonPress(View view) {
    	if (displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
			displayCurrency = AppGlobal.getInstance().getShopInfo().getSaleCurrency();
		} else {
			displayCurrency = AppGlobal.getInstance().getShopInfo().getExchangeCurrency();
		}
    	currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
    	
		if (exchangeRate != 0 && displayCurrency.equals(AppGlobal.getInstance().getShopInfo().getExchangeCurrency())) {
			itemPriceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(itemInfo.getPrice()) * exchangeRate));
		} else {
			itemPriceEdit.setText(AppGlobal.moneyFormatString(Double.valueOf(itemInfo.getPrice())));
		}
    }
}
