/*
 * Shows an order's line items and totals converted into the order's exchange currency. onCreate
 * reads the OrderItem from the Intent extras, shows the exchange currency code, adds spacer header
 * and footer views, and hands the order to OrderDetailItemListAdapter. The adapter draws one row
 * per order detail plus one closing totals row. It multiplies each stored amount by the order's
 * exchange rate before formatting it after the currency symbol.
 */
package com.cyvefen.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

public class OrderDetailsExchangePriceActivity extends BasicActivity {

	private ListView orderDetailsListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details_exchange_price);
		
		Bundle extras = getIntent().getExtras();
		// The caller must pass the order under "orderItem"; the screen has no other source of
		// data.
		OrderItem aOrderItem = (OrderItem) extras.getSerializable("orderItem");
		
		((TextView) findViewById(R.id.orderDetailsExchangePriceCurrencyText)).setText(aOrderItem.getExchangeCurrency());
		
		orderDetailsListView = (ListView) findViewById(R.id.orderDetailsExchangePriceListView);
		
		View headerView = ((LayoutInflater) getLayoutInflater()).inflate(R.layout.listview_space_header, null);
		// ListView wraps the adapter to add the header and footer, so the positions passed to
		// getView count only the adapter's own rows.
		orderDetailsListView.addHeaderView(headerView);
		
		View footerView = ((LayoutInflater) getLayoutInflater()).inflate(R.layout.listview_space_footer, null);
		orderDetailsListView.addFooterView(footerView);
		
		orderDetailsListView.setAdapter(new OrderDetailItemListAdapter(aOrderItem));
	}
	
	
	/************************************************* Custom Classes *************************************************/	
	
	public class OrderDetailItemListAdapter extends BaseAdapter {
		
		private ArrayList<OrderDetailItem> itemList;
	    private OrderItem oItem;
	 
	    public OrderDetailItemListAdapter(OrderItem theOrderItem) {
	        super();
	        oItem = theOrderItem;
	        // The rows come straight from the order's detail list.
	        itemList = oItem.getOrderDetails();
	    }
	    
	    @Override
	    public int getCount() {
	    	// One extra row for the totals. For example, 3 details give a count of 4, and position
	    	// 3 is the totals row.
	    	return itemList.size() + 1;
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return null;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = getLayoutInflater();
	    	
	    	// Positions below the detail count are line items; the last position is the totals
	    	// row.
	    	if (position < itemList.size()) {
		        convertView = inflater.inflate(R.layout.listview_order_detail_item_cell, parent, false);
		        
		        TextView nameText = (TextView) convertView.findViewById(R.id.orderDetailItemCellNameText);
		    	TextView priceQtyText = (TextView) convertView.findViewById(R.id.orderDetailItemCellPriceQtyText);
		    	TextView variationText = (TextView) convertView.findViewById(R.id.orderDetailItemCellVariationText);
		    	ImageView itemImageView = (ImageView) convertView.findViewById(R.id.orderDetailItemCellThumbnailImageView);
		
		    	OrderDetailItem aItem = itemList.get(position);
		    	
		        nameText.setText(aItem.getItemName());
		        // Unit price times exchange rate, both parsed from strings. For example, price
		        // "10" with rate "0.5" passes 5.0 to moneyFormatString; the result follows the
		        // currency symbol and comes before " x " and the quantity.
		        priceQtyText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Float.valueOf(aItem.getPrice()) * Float.valueOf(oItem.getExchangeRate())) + " x " + aItem.getQuantity());
		        variationText.setText(aItem.getItemVariation());
		        
		        // A row whose thumbnail is null or empty leaves the image view as the layout
		        // defines it.
		        if ((aItem.getItemThumbnail() != null) && !aItem.getItemThumbnail().equals("")) {
					Bitmap cachedBitmap = ImageManager.getInstance().localItemImageBitmap(aItem.getItemThumbnail());
					if (cachedBitmap == null) {
						// On a cache miss the image is downloaded. On success the whole list is
						// rebound, so this row's getView runs again and repeats the cache lookup.
						ImageManager.getInstance().downloadItemImage(aItem.getItemThumbnail(), new ImageManager.ImageDownloadListener() {
							public void onComplete(java.lang.String result) {
								if (result.equals("SUCCESS")) {
									notifyDataSetChanged();
								}
							}
						});
					} else {
						itemImageView.setImageBitmap(cachedBitmap);
					}
				}
	    		
	    	} else {
	    		// The totals row; each amount below is converted with the same exchange rate as
	    		// the line items.
	    		convertView = inflater.inflate(R.layout.listview_order_detail_money_unclickable_cell, parent, false);
	    		
	    		TextView discountText = (TextView) convertView.findViewById(R.id.orderDetailsDiscountText);
		        TextView postageText = (TextView) convertView.findViewById(R.id.orderDetailsPostageText);
		        TextView additionalChargeText = (TextView) convertView.findViewById(R.id.orderDetailsAdditionalChargeText);
		        TextView taxLabel = (TextView) convertView.findViewById(R.id.orderDetailsTaxLabel);
				// The label reads tax-included when item prices already include tax, otherwise
				// plain tax.
				if (oItem.getTaxRule().equals("ITEM_PRICE_INCLUDE_TAX")) {
					taxLabel.setText("含税");
				} else {
					taxLabel.setText("税");
				}
		        TextView taxText = (TextView) convertView.findViewById(R.id.orderDetailsTaxText);
		        TextView amountText = (TextView) convertView.findViewById(R.id.orderDetailsAmountText);
		        
		        discountText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Float.valueOf(oItem.getDiscount()) * Float.valueOf(oItem.getExchangeRate())));
				postageText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Float.valueOf(oItem.getPostage()) * Float.valueOf(oItem.getExchangeRate())));
		    	additionalChargeText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Float.valueOf(oItem.getAdditionalCharge()) * Float.valueOf(oItem.getExchangeRate())));
				// When tax is disabled a dash is shown instead of a converted amount.
				if (oItem.getTaxRule().equals("DISABLED")) {
					taxText.setText("-");
				} else {
					taxText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Float.valueOf(oItem.getTax()) * Float.valueOf(oItem.getExchangeRate())));
				}
		        amountText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString(Float.valueOf(oItem.getAmount()) * Float.valueOf(oItem.getExchangeRate())));
	    	}
	        
	        return convertView;
	    }
	 
	}
	
	
	/************************************************* UIActions *************************************************/
	
	public void backButtonPress(View view) {
        finish();
    }

	
}
