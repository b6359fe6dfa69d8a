/*
 * Shows the current shop's order item limits in a list and lets the user edit one or add new ones
 * through a search screen. The list is loaded once from the server. orderItemLimitList is the
 * single backing list for the adapter. Each change to it is followed by notifyDataSetChanged and
 * refreshUI, so the rows and the empty-state indicator stay in step. Results from the child
 * screens come back through onActivityResult and are routed by request code. Search results are
 * put at the top of the list. Edit results replace or remove the entry that has the same order
 * item limit id.
 */
package com.cyvefen.android.activity.orderItemLimit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderItemLimitItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItemLimitActivity extends AppCompatActivity {
	/**
	 * Request codes tell onActivityResult which child screen a result came from, so the two values
	 * must stay distinct.
	 */
	private static final int ACTIVITY_SEARCH_ITEM = 338;
	private static final int ACTIVITY_EDIT_ORDER_ITEM_LIMIT = 727;

	private ListView orderItemLimitListView;
	private OrderItemLimitAdapter orderItemLimitListAdapter;
	private LoadingIndicatorHelper loadingIndicatorHelper;

	/**
	 * The adapter holds this same list object, so any add, set or remove here appears in the
	 * ListView once notifyDataSetChanged is called.
	 */
	private ArrayList<OrderItemLimitItem> orderItemLimitList = new ArrayList<OrderItemLimitItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_item_limit);

		// Get views
		orderItemLimitListView = (ListView) findViewById(R.id.orderItemLimitListView);
		// One indicator over the content container serves both as the loading spinner and as the
		// empty-list message.
		loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderItemLimitContentContainer), getLayoutInflater());

		// Initialize orderItemLimit list view
		orderItemLimitListAdapter = new OrderItemLimitAdapter(orderItemLimitList);
		orderItemLimitListView.setAdapter(orderItemLimitListAdapter);

		orderItemLimitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Only positions backed by a list entry open the editor.
				if (position < orderItemLimitList.size()) {
					OrderItemLimitItem orderItemLimitItem = (OrderItemLimitItem) parent.getItemAtPosition(position);

					Intent intent = new Intent(OrderItemLimitActivity.this, EditOrderItemLimitActivity.class);
					Bundle extras = new Bundle();
					// The editor gets the item under the "orderItemLimitItem" key, and its
					// returned copy is matched back by order item limit id.
					extras.putSerializable("orderItemLimitItem", orderItemLimitItem);
					intent.putExtras(extras);

					startActivityForResult(intent, ACTIVITY_EDIT_ORDER_ITEM_LIMIT);
				}
			}
		});

		// Load orderItemLimit
		loadOrderItemLimits();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case ACTIVITY_SEARCH_ITEM:
			if (resultCode == RESULT_OK) {
				// Each returned item is inserted at index 0 in turn, so the batch ends up reversed
				// at the top: returning [A, B] to a list [X] gives [B, A, X].
				ArrayList<OrderItemLimitItem> orderItemLimitItems = (ArrayList<OrderItemLimitItem>) data.getExtras().getSerializable("orderItemLimitItems");
				for (OrderItemLimitItem orderItemLimitItem : orderItemLimitItems) {
					orderItemLimitList.add(0, orderItemLimitItem);
				}

				orderItemLimitListAdapter.notifyDataSetChanged();
				refreshUI();
			}

			break;
		case ACTIVITY_EDIT_ORDER_ITEM_LIMIT:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				OrderItemLimitItem selectedOrderItemLimitItem = (OrderItemLimitItem) extras.getSerializable("orderItemLimitItem");

				// The list is changed during a for-each loop. An update uses set, which is not a
				// structural change, so the loop may continue. A delete must break right after
				// remove, or the next iteration would throw ConcurrentModificationException.
				for (OrderItemLimitItem orderItemLimitItem : orderItemLimitList) {
					if (selectedOrderItemLimitItem.getOrderItemLimitId().equals(orderItemLimitItem.getOrderItemLimitId())) {
						// The result must carry an "action" string; any value other than "update"
						// or "delete" leaves the matched entry unchanged.
						if (extras.getString("action").equals("update")) {
							orderItemLimitList.set(orderItemLimitList.indexOf(orderItemLimitItem), selectedOrderItemLimitItem);
						} else if (extras.getString("action").equals("delete")) {
							orderItemLimitList.remove(orderItemLimitItem);
							break;
						}
					}
				}

				orderItemLimitListAdapter.notifyDataSetChanged();
				refreshUI();
			}

			break;
		}
	}

	/**
	 * With at least one entry the indicator is hidden; an empty list shows the empty-state
	 * message, passing false where loading passes true.
	 */
	private void refreshUI() {
		if (orderItemLimitList.size() > 0) {
			loadingIndicatorHelper.hideLoadingIndicator();
		} else {
			loadingIndicatorHelper.showLoadingIndicator("暂时没有任何订单限购商品", false);
		}
	}

	/**
	 * Server entries are appended without clearing the list first, so this must run only once
	 * (from onCreate); a second call would duplicate every entry.
	 */
	private void loadOrderItemLimits() {
		// Show loading indicator
		loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

		// Start request to server
		new ServiceAdapter("order_item_limit/get_order_item_limits", true, new ServiceAdapter.Listener() {
			@Override
			public void onComplete(String result, JSONObject json) {
				// If the result is not SUCCESS or the JSON lacks the expected keys, only a toast
				// appears; refreshUI is not reached, so the loading indicator stays on screen.
				if (result.equals("SUCCESS")) {
					try {
						JSONObject returnData = json.getJSONObject("return_data");
						JSONArray orderItemLimitsJsonArray = returnData.getJSONArray("order_item_limits");

						for (int i = 0; i < orderItemLimitsJsonArray.length(); i++) {
							OrderItemLimitItem orderItemLimitItem = new OrderItemLimitItem(orderItemLimitsJsonArray.getJSONObject(i));
							orderItemLimitList.add(orderItemLimitItem);
						}

						orderItemLimitListAdapter.notifyDataSetChanged();
						refreshUI();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
				}
			}
		}).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
	}

	public void backButtonPress(View view) {
		finish();
	}

	/**
	 * The new limits come back under ACTIVITY_SEARCH_ITEM in onActivityResult.
	 */
	public void addButtonPress(View view) {
		Intent intent = new Intent(OrderItemLimitActivity.this, OrderItemLimitSearchItemActivity.class);
		startActivityForResult(intent, ACTIVITY_SEARCH_ITEM);
	}

	/**
	 * Reads straight from the activity's list; getItemId returns the position, so ids shift
	 * whenever items are inserted at the top.
	 */
	public class OrderItemLimitAdapter extends BaseAdapter {
		private ArrayList<OrderItemLimitItem> mList;

		public OrderItemLimitAdapter(ArrayList<OrderItemLimitItem> list) {
			this.mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new cell and ignores convertView, so no state from another row
			// carries over.
			View view = getLayoutInflater().inflate(R.layout.listview_order_item_limit_cell, parent, false);

			TextView nameText = (TextView) view.findViewById(R.id.orderItemLimitCellNameText);
			TextView variationText = (TextView) view.findViewById(R.id.orderItemLimitCellVariationText);
			TextView qtyText = (TextView) view.findViewById(R.id.orderItemLimitCellQtyText);

			OrderItemLimitItem orderItemLimitItem = (OrderItemLimitItem) getItem(position);
			nameText.setText(orderItemLimitItem.getItemName());
			// A null or empty variation hides its row, and a non-empty one explicitly makes it
			// visible again.
			if (TextUtils.isEmpty(orderItemLimitItem.getItemVariation())) {
				variationText.setVisibility(View.GONE);
			} else {
				variationText.setVisibility(View.VISIBLE);
				variationText.setText(orderItemLimitItem.getItemVariation());
			}
			// The limit is appended after a label and a space; a limit of 5 shows the label
			// followed by " 5".
			qtyText.setText("限购数量 " + orderItemLimitItem.getQuantityLimit());

			return view;
		}

		public long getItemId(int position) {
			return position;
		}
	}
}
