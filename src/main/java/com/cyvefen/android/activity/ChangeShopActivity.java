/*
 * Lists the user's shops from the service and lets the user switch the active shop or delete one;
 * every path that finishes this screen sets RESULT_OK first. Tapping a row stores that row's shop
 * in selectedShopItem, shows a blocking progress dialog and calls loadShopData, which on success
 * writes the shop, its subscription and its quick statistics into AppGlobal and finishes. Deleting
 * asks for confirmation, then deleteSelectedShop sends the selected shop id. If the deleted shop
 * was the active one, the first remaining shop is loaded in its place. selectedShopItem and dialog
 * are shared by these flows and must be set before loadShopData runs, because its callback reads
 * both.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.ShopSubscriptionItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeShopActivity extends BasicActivity {
	private LoadingIndicatorHelper loadingIndicatorHelper;
	
	private ListView shopListView;
	private ShopListAdapter shopListAdapter;
	private LinearLayout addSection;
	
	private ArrayList<ShopItem> shopList = new ArrayList<>();
	
	/**
	 * Progress dialog shared by the row-click and delete flows; loadShopData's callback dismisses
	 * it, so it must already exist before that method is called.
	 */
	private ProgressDialog dialog = null;
	/**
	 * The shop a row or delete button refers to, taken from shopList by the view's tag; both
	 * network calls read its id when they build their request.
	 */
	private ShopItem selectedShopItem;
	/**
	 * Request code for CreateShopActivity, matched in onActivityResult.
	 */
	private static final int ACTIVITY_CREATE_SHOP = 568;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_shop);
		
		shopListView = (ListView) this.findViewById(R.id.changeShopListView);
		addSection = (LinearLayout) this.findViewById(R.id.changeShopAddSection);
		
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.changeShopContentContainer), getLayoutInflater());
		
		loadShops();
	}
	
	/**
	 * The result is set before the default handling finishes the activity, so a plain back press
	 * still reports RESULT_OK.
	 */
	public void onBackPressed() {
		setResult(RESULT_OK, null);
		super.onBackPressed();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        super.onActivityResult(requestCode, resultCode, intent);
        
        // A successfully created shop also ends this screen and passes RESULT_OK upward; a
        // cancelled creation leaves the list as it is.
        if (requestCode == ACTIVITY_CREATE_SHOP && resultCode == RESULT_OK) {
        	setResult(RESULT_OK, null);
        	finish();
        }
	}
	
	private void loadShops() {
		// The old rows are cleared while the loading indicator shows; shopList stays null until a
		// response parses.
		shopList = null;
		shopListView.setAdapter(null);
		loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
		
		new ServiceAdapter("change_shop/get_shops", true, new ServiceAdapter.Listener() {
			public void onComplete(String status, JSONObject json) {
				if (status.equals("SUCCESS")) {
					try {
						JSONArray dataArray = json.getJSONArray("return_data");
						
						ArrayList<ShopItem> tempList = new ArrayList<ShopItem>();
						
						for (int i = 0; i < dataArray.length(); i++) {
							ShopItem item = new ShopItem(dataArray.getJSONObject(i));
							tempList.add(item);
						}
						
						// The list is built in tempList and swapped in only after every element
						// parsed, so an exception partway through leaves shopList null rather than
						// half filled.
						shopList = tempList;
						shopListAdapter = new ShopListAdapter(shopList);
						shopListView.setAdapter(shopListAdapter);
						
						loadingIndicatorHelper.hideLoadingIndicator();
						
						// The add section is made visible only below five shops, e.g. 4 shops
						// shows it; at 5 or more it keeps the visibility the layout gave it.
						if (shopList.size() < 5) {
							addSection.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
					}
				}
				else {
					loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
				}
			}
		}).execute(new Pair[0]);
	}
	
	/**
	 * Requires selectedShopItem to be set. Every failure branch below dismisses the dialog shown
	 * here, and the active-shop branch leaves it open for loadShopData to dismiss.
	 */
	private void deleteSelectedShop() {
		dialog = new ProgressDialog(this);
		
		dialog.setMessage("处理中，请稍等 ...");
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ChangeShopActivity.this, R.drawable.loading_progress));
		dialog.show();
		
		new ServiceAdapter("change_shop/delete_shop", true, new ServiceAdapter.Listener() {
			public void onComplete(String status, JSONObject json) {
				if (status.equals("SUCCESS")) {
					try {
						String result = json.getString("return_data");
						
						// return_data here is a status string: "SUCCESS", "LAST", or anything
						// else, which counts as failure.
						if (result.equals("SUCCESS")) {
							// The deleted shop was the active one, so another must replace it.
							// E.g. with [A, B, C] and A active, deleting A leaves [B, C] and loads
							// B.
							if (selectedShopItem.getShopId().equals(AppGlobal.getInstance().getShop().getShopId())) {
								shopList.remove(selectedShopItem);
								shopListAdapter.notifyDataSetChanged();
								
								if (shopList.size() > 0) {
									selectedShopItem = shopList.get(0);
									loadShopData();
								}
								else {
									// No shop is left to switch to, so the user sees the message
									// that at least one shop must be kept.
									dialog.dismiss();
									Toast.makeText(getApplicationContext(), "删除失败，请至少保留一个店铺。", Toast.LENGTH_LONG).show();
								}
							}
							else {
								// A non-active shop was deleted; returning RESULT_OK lets the
								// caller refresh without changing the active shop.
								setResult(RESULT_OK, null);
								finish();
							}
						}
						else if (result.equals("LAST")) {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), "删除失败，请至少保留一个店铺。", Toast.LENGTH_LONG).show();
						}
						else {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						dialog.dismiss();
						Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
					}
				}
				else {
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
				}
			}
		}).execute(new Pair<String, String>("shop_id", selectedShopItem.getShopId()));
	}
	
	/**
	 * Sends selectedShopItem's id and on success makes it the active shop in AppGlobal. setShop
	 * runs before the subscription and statistics are read, so if one of those fields is missing
	 * the active shop has already changed while the screen stays open with a failure toast.
	 */
	public void loadShopData() {
		new ServiceAdapter("change_shop/load_shop", true, new ServiceAdapter.Listener() {
			public void onComplete(String status, JSONObject json) {
				if (status.equals("SUCCESS")) {
					try {	
						JSONObject shopObject = json.getJSONObject("return_data");
						
						AppGlobal.getInstance().setShop(selectedShopItem);
						AppGlobal.getInstance().setShopSubscription(new ShopSubscriptionItem(shopObject.getJSONObject("shop_subscription")));
						AppGlobal.getInstance().setUnreadSupportThreadCount(shopObject.getString("unread_support_thread_count"));
						
						JSONObject statObject = shopObject.getJSONObject("quick_shop_statistical_data");
						AppGlobal.getInstance().setMonthSales(statObject.getString("last_30days_order_amount"));
						AppGlobal.getInstance().setTodayOrders(statObject.getString("last_24hr_order_count"));
						AppGlobal.getInstance().setItemCount(statObject.getString("normal_item_count"));
						
						setResult(RESULT_OK, null);
						finish();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
				}
				
				// Runs after every branch; after finish() the activity is still present, because
				// finish only schedules its removal.
				dialog.dismiss();
			}
		}).execute(new Pair<String, String>("shop_id", selectedShopItem.getShopId()));
	}
	
	/**
	 * Mirrors onBackPressed so both ways out report RESULT_OK.
	 */
	public void backButtonPress(View v) {
		setResult(RESULT_OK, null);
		finish();
	}
	
	public void addButtonPress(View v) {
		Intent intent = new Intent(this, CreateShopActivity.class);
		startActivityForResult(intent, ACTIVITY_CREATE_SHOP);
	}
	
	/**
	 * Holds the same list object as shopList, so removals in deleteSelectedShop show after
	 * notifyDataSetChanged; getView inflates a new cell on every call and never reuses
	 * convertView.
	 */
	public class ShopListAdapter extends BaseAdapter {
		private ArrayList<ShopItem> mList;
		   
		public ShopListAdapter(ArrayList<ShopItem> list) {
		   mList = list;
		}
		
		public int getCount() {
		   return mList.size();
		}
		
		public Object getItem(int position) {
		   return mList.get(position);
		}
		
		public long getItemId(int position) {
		   return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
		   View view = getLayoutInflater().inflate(R.layout.listview_shop_cell, parent, false);
		   // The position is kept as a tag so the click listener can look up this row's shop in
		   // shopList, the same list this adapter reads.
		   view.setTag(Integer.valueOf(position));
		   
		   view.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   int tag = (int) v.getTag();
				   
				   selectedShopItem = shopList.get(tag);
				   
				   dialog = new ProgressDialog(ChangeShopActivity.this);
					
				   dialog.setMessage("加载信息中 ...");
				   dialog.setCancelable(false);
				   dialog.setIndeterminate(true);
				   dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ChangeShopActivity.this, R.drawable.loading_progress));
				   dialog.show();
					
				   loadShopData();
			   }
		   });
		   
		   TextView nameText = (TextView) view.findViewById(R.id.shopCellNameText);
		   TextView codeText = (TextView) view.findViewById(R.id.shopCellCodeText);
		   ImageView tickImage = (ImageView) view.findViewById(R.id.shopCellTickImageView);
		   ImageButton deleteButton = (ImageButton) view.findViewById(R.id.shopCellDeleteButton);
		   
		   ShopItem item = (ShopItem) getItem(position);
		   nameText.setText(item.getShopName());
		   codeText.setText("店铺标识: " + item.getShopCode());
		   // The tick marks the row whose id matches the active shop in AppGlobal; every other row
		   // hides it with GONE.
		   if (AppGlobal.getInstance().getShop().getShopId().equals(item.getShopId())) {
			   tickImage.setVisibility(View.VISIBLE);
		   }
		   else {
			   tickImage.setVisibility(View.GONE);
		   }

		   // A default-shop flag of "1" appends the default label after the shop code text set
		   // above.
		   if (item.getDefaultShop().equals("1")) {
			   codeText.setText(codeText.getText() + "  (默认店铺)");
		   }
		   
		   deleteButton.setTag(Integer.valueOf(position));
		   deleteButton.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   int tag = (int) v.getTag();
				   
				   selectedShopItem = shopList.get(tag);
				   
				   // The delete runs only from the positive button; the negative button just
				   // closes the dialog with no listener.
				   new AlertDialog.Builder(ChangeShopActivity.this)
					   .setTitle("注意")
					   .setMessage("您确定要删除吗？删除店铺将无法恢复，请谨慎操作！")
					   .setPositiveButton("删除", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   deleteSelectedShop();
						    }
					   })
					   .setNegativeButton("取消", null).show();
				   }
		   });
		   
		   return view;
		}
	}
}
