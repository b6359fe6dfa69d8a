/*
 * Shows an order's line items, fees, taxes and total, each converted into the order's exchange
 * currency by multiplying the stored value by the order's exchange rate and prefixing that
 * currency's symbol. onCreate reads the order from the launching intent and hands it to the inner
 * adapter. The adapter lays out a fixed row order: one row per line item, a single fees row, one
 * row per tax entry, then a single total row. Item thumbnails come from a local image cache, with
 * a download and list refresh when the cache has none.
 */
package com.cyvefen.android.activity.order;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderTaxItem;

import java.util.ArrayList;

public class OrderDetailsExchangePriceActivity extends BasicActivity {

	private ListView orderDetailsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details_exchange_price);

		// The launching intent must carry the order as a Serializable under "orderItem"; getExtras
		// returns null when the intent has no extras, so opening this screen without them fails
		// here.
		OrderItem oItem = (OrderItem) this.getIntent().getExtras().getSerializable("orderItem");

		TextView currencyText = (TextView) this.findViewById(R.id.orderDetailsExchangePriceCurrencyText);
		currencyText.setText(oItem.getExchangeCurrency());

		orderDetailsListView = (ListView) this.findViewById(R.id.orderDetailsExchangePriceListView);
		// ListView counts the spacer header and footer separately from the adapter, so adapter
		// positions below still start at 0 with the first line item.
		View spaceHeaderView = getLayoutInflater().inflate(R.layout.listview_space_header, null);
		orderDetailsListView.addHeaderView(spaceHeaderView);
		View spaceFooterView = getLayoutInflater().inflate(R.layout.listview_space_footer, null);
		orderDetailsListView.addFooterView(spaceFooterView);
		orderDetailsListView.setAdapter(new OrderDetailItemListAdapter(oItem));
	}
	
	public class OrderDetailItemListAdapter extends BaseAdapter {

		private OrderItem oItem;
		private ArrayList<OrderDetailItem> itemList;
		private ArrayList<OrderTaxItem> taxList;
		
		public OrderDetailItemListAdapter(OrderItem orderItem) {
			oItem = orderItem;
			itemList = oItem.getOrderDetails();
			// Tax rows follow the order's tax list, in its order.
			taxList = oItem.getTaxes();
		}
		
		@Override
		public int getCount() {
			// The two extra rows hold the fees and the total. For example, 3 items and 2 taxes
			// give 7 rows: positions 0 to 2 are items, 3 is fees, 4 and 5 are taxes and 6 is the
			// total.
			return itemList.size() + taxList.size() + 2;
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
			View cell;
			
			LayoutInflater inflater = getLayoutInflater();
			if (position < itemList.size()) {
				cell = inflater.inflate(R.layout.listview_order_detail_item_cell, parent, false);
				
				TextView nameText = (TextView) cell.findViewById(R.id.orderDetailItemCellNameText);
				TextView priceQtyText = (TextView) cell.findViewById(R.id.orderDetailItemCellPriceQtyText);
				TextView variationText = (TextView) cell.findViewById(R.id.orderDetailItemCellVariationText);
				ImageView thumbnailImageView = (ImageView) cell.findViewById(R.id.orderDetailItemCellThumbnailImageView);
				
				OrderDetailItem i = itemList.get(position);
				
				nameText.setText(i.getItemName());
				// Price is converted in float arithmetic: a price of 10 at an exchange rate of 0.5
				// shows the currency symbol and the formatted value of 5, then " x " and the
				// quantity.
				priceQtyText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() + AppGlobal.moneyFormatString((float) i.getPrice() * Float.valueOf(oItem.getExchangeRate())) + " x " + i.getQuantity());
				variationText.setText(i.getItemVariation());
				
				//Thumbnail image
				if (i.getItemThumbnail() != null && !i.getItemThumbnail().equals("")) {
					// A cached bitmap is shown at once. Otherwise the image is downloaded and, on
					// success, notifyDataSetChanged makes getView run again and look up the cache
					// anew; until then, or if the download fails, the image view keeps its layout
					// default.
					Bitmap b = ImageManager.getInstance().localItemImageBitmap(i.getItemThumbnail());
					if (b == null) {
						ImageManager.getInstance().downloadItemImage(i.getItemThumbnail(), new ImageManager.ImageDownloadListener() {
							@Override
							public void onComplete(String status) {
								if (status.equals("SUCCESS")) {
									OrderDetailItemListAdapter.this.notifyDataSetChanged();
								}
							}
						});
					}
					else {
						thumbnailImageView.setImageBitmap(b);
					}
				}
			}
			else if (position == itemList.size()) {
				// Exactly one fees row sits right after the last item; discount, postage and
				// additional charge are each converted with the same exchange rate.
				cell = inflater.inflate(R.layout.listview_order_detail_fees_unclickable_cell, parent, false);
				
				TextView discountText = (TextView) cell.findViewById(R.id.orderDetailsDiscountText);
				TextView postageText = (TextView) cell.findViewById(R.id.orderDetailsPostageText);
				TextView additionalChargeText = (TextView) cell.findViewById(R.id.orderDetailsAdditionalChargeText);
				
				discountText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() +  AppGlobal.moneyFormatString((float) oItem.getDiscount() * Float.valueOf(oItem.getExchangeRate())));
				postageText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() +  AppGlobal.moneyFormatString((float) oItem.getPostage() * Float.valueOf(oItem.getExchangeRate())));
				additionalChargeText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() +  AppGlobal.moneyFormatString((float) oItem.getAdditionalCharge() * Float.valueOf(oItem.getExchangeRate())));
			}
			else if (position > itemList.size() && position < itemList.size() + taxList.size() + 1) {
				cell = inflater.inflate(R.layout.listview_order_detail_tax_cell, parent, false);
				
				TextView taxLabelText = (TextView) cell.findViewById(R.id.orderDetailsTaxLabelText);
				TextView taxValueText = (TextView) cell.findViewById(R.id.orderDetailsTaxValueText);
				
				// When the order's tax rule is "DISABLED", every tax row shows the default label
				// and a dash, whatever its tax entry holds.
				if (oItem.getTaxRule().equals("DISABLED")) {
					taxLabelText.setText("税");
					taxValueText.setText("-");
				}
				else {
					// Tax rows start one past the fees row, so the tax index is position minus
					// item count minus 1; with 3 items, position 4 maps to the first tax entry.
					String taxKey = taxList.get(position - itemList.size() - 1).getTaxName();
					double taxValue = taxList.get(position - itemList.size() - 1).getTax();
					
					// A null or empty tax name falls back to the default tax label.
					taxLabelText.setText(TextUtils.isEmpty(taxKey) ? "税" : taxKey);
					taxValueText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() +  AppGlobal.moneyFormatString((float) taxValue * Float.valueOf(oItem.getExchangeRate())));
				}
			}
			else {
				// The remaining position, item count plus tax count plus 1, is the order total,
				// converted like the other amounts.
				cell = inflater.inflate(R.layout.listview_order_detail_amount_cell, parent, false);
				
				TextView amountText = (TextView) cell.findViewById(R.id.orderDetailsAmountText);
				
				amountText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getExchangeCurrency()).getCurrencySymbol() +  AppGlobal.moneyFormatString((float) oItem.getAmount() * Float.valueOf(oItem.getExchangeRate())));
			}
			
			return cell;
		}	
	}
	
	public void backButtonPress(View v) {
		this.finish();
	}
	
}
