/*
 * Shows a shop's on-sale items in a paged list and keeps that list in step with the screens that
 * create or edit sales. Pages come from the "on_sale_item/get_on_sale_items" service:
 * loadOnSaleItems appends each page, and a scroll listener asks for the next page when the list
 * bottom is reached. Results from the create and edit screens arrive in onActivityResult, which
 * replaces, removes or inserts entries in the same list. The adapter reads that list directly, so
 * each change is followed by notifyDataSetChanged and refreshUI. The loadingMore, hasMore and
 * itemsAddedOnTop fields carry the paging state between requests.
 */
package com.cyvefen.android.activity.marketing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.item.EditItemOnSaleActivity;
import com.cyvefen.android.activity.item.ItemOnSaleActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen holding the on-sale list; it owns the paging state and the list the adapter renders.
 */
public class OnSaleItemActivity extends AppCompatActivity {

    /**
     * Page size, sent as record_count and used to tell whether a short page was the last one.
     */
    private static final int ON_SALE_ITEM_PER_PAGE                  = 20;

    /**
     * Request codes that let onActivityResult tell a newly created sale from an edited one; they
     * only need to differ.
     */
    private static final int ACTIVITY_CREATE_ON_SALE_ITEM           = 136;
    private static final int ACTIVITY_EDIT_ITEM_ON_SALE             = 137;

    /**
     * The adapter is given this same list object, so every add, set or remove here appears in the
     * ListView once notifyDataSetChanged runs.
     */
    private ArrayList<ItemItem> onSaleItemList                      = new ArrayList<>();

    private OnSaleItemListAdapter onSaleItemListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /**
     * Goes up by one each time scrolling asks for a page and down by one after a failed load,
     * never below zero; the request offset is taken from the list size, not from this counter.
     */
    private int pageNo                                              = 0;
    /**
     * Total on-sale count the server reported in its latest successful response.
     */
    private int itemCount                                           = 0;
    /**
     * Items put on sale here go to the top of the list, while the server lists them in their own
     * place, perhaps on a page not loaded yet, so they do not move the next page's offset.
     */
    private int itemsAddedOnTop                                     = 0;
    /**
     * Set before a request and cleared in every branch of its callback, so scrolling cannot start
     * a second request while one is running.
     */
    private boolean loadingMore                                     = false;
    /**
     * Stays true only while the last page was full and the list still holds fewer items than
     * itemCount.
     */
    private boolean hasMore                                         = true;

    /**
     * Loading row placed below the list while more pages may come.
     */
    private View loadingListViewFooter;

    private ListView onSaleItemListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_sale_item);

        onSaleItemListView = (ListView) findViewById(R.id.onSaleItemListView);

        // Inflated with no parent because it is only ever attached through addFooterView.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.onSaleItemContentContainer), getLayoutInflater());

        onSaleItemListAdapter = new OnSaleItemListAdapter(onSaleItemList);
        onSaleItemListView.setAdapter(onSaleItemListAdapter);

        onSaleItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The footer row sits at position onSaleItemList.size(), so this check keeps taps
                // on it from reading past the list.
                if (position < onSaleItemList.size()) {
                    ItemItem itemItem = (ItemItem) parent.getItemAtPosition(position);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);

                    Intent intent;
                    if(itemItem.getItemVariations().size() > 0) {
                        // item has variation so we do not deal with item directly
                        intent = new Intent(OnSaleItemActivity.this, ItemOnSaleActivity.class);
                        intent.putExtras(bundle);

                        // Both screens return under the same request code, so their results go
                        // through the edit branch of onActivityResult.
                        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_ON_SALE);
                    }
                    else {
                        // item has not variation so we deal with item directly
                        bundle.putInt("update", EditItemOnSaleActivity.UPDATE_ITEM);
                        intent = new Intent(OnSaleItemActivity.this, EditItemOnSaleActivity.class);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, ACTIVITY_EDIT_ITEM_ON_SALE);
                    }
                }
            }
        });

        loadOnSaleItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // create on sale item
        if(requestCode == ACTIVITY_CREATE_ON_SALE_ITEM) {
            if(resultCode == RESULT_OK) {
                // On RESULT_OK the returned intent must carry an "itemItem" extra, because data
                // and its extras are read here with no null check.
                Bundle returnBundle = data.getExtras();
                ItemItem returnItemItem = (ItemItem)returnBundle.getSerializable("itemItem");

                // update to the listview
                boolean isItemInList = false;
                Iterator<ItemItem> iterator = onSaleItemList.iterator();

                // Only one entry per id is changed. The break right after the list is changed
                // stops the iterator from being used on a list it no longer matches.
                while(iterator.hasNext()) {
                    ItemItem item = iterator.next();

                    // find the item
                    if (returnItemItem.getItemId().equals(item.getItemId())) {
                        isItemInList = true;

                        // if the item is still on sale, update
                        if(returnItemItem.isItemOnSale()) {
                            // Replacing the entry at its current index keeps the row in place in
                            // the list.
                            onSaleItemList.set(onSaleItemList.indexOf(item), returnItemItem);
                        }
                        else { // otherwise remove it
                            onSaleItemList.remove(item);
                        }

                        break;
                    }
                }

                if(!isItemInList) {
                    // if the item was not on list, add to list if it is on sale now
                    if(returnItemItem.isItemOnSale()) {
                        // A sale that is new to this screen goes at the top. The counter keeps the
                        // next page's offset from counting it.
                        onSaleItemList.add(0, returnItemItem);
                        itemsAddedOnTop++;
                    }
                }

                onSaleItemListAdapter.notifyDataSetChanged();
                refreshUI();
            }
        }
        // edit on sale item
        else if(requestCode == ACTIVITY_EDIT_ITEM_ON_SALE) {
            // An edited item missing from the list is ignored here; only items already shown can
            // be updated or removed.
            if(resultCode == RESULT_OK) {
                Bundle returnBundle = data.getExtras();
                ItemItem returnItemItem = (ItemItem) returnBundle.getSerializable("itemItem");

                // update to the listview
                for (ItemItem clientItem : onSaleItemList) {
                    if (returnItemItem.getItemId().equals(clientItem.getItemId())) {

                        // if the item is still on sale, update
                        if(returnItemItem.isItemOnSale()) {
                            onSaleItemList.set(onSaleItemList.indexOf(clientItem), returnItemItem);
                        }
                        else { // otherwise remove it
                            onSaleItemList.remove(clientItem);
                        }

                        break;
                    }
                }

                onSaleItemListAdapter.notifyDataSetChanged();
                refreshUI();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Clears the image cache and finishes without calling super, which matches
        // backButtonPress.
        ImageManager.getInstance().clearImageCache();

        finish();
    }

    private void refreshUI ()
    {
        // An empty list shows a message through the loading indicator, and a list with rows hides
        // it.
        if(onSaleItemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
        else {
            loadingIndicatorHelper.showLoadingIndicator("目前没有任何限时折扣商品", false);
        }
    }

    private void loadOnSaleItems()
    {
        // Calls made while a request is in flight return at once and do nothing.
        if (!loadingMore) {
            loadingMore = true;

            ServiceAdapter serviceAdapter = new ServiceAdapter("on_sale_item/get_on_sale_items", true, new ServiceAdapter.Listener()
            {
                @Override
                public void onComplete(String status, JSONObject returnObject)
                {
                    if (status.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = returnObject.getJSONObject("return_data");

                            // The total is read from each response, so hasMore and the scroll
                            // check always use the newest server count.
                            itemCount = returnData.getInt("on_sale_item_count");
                            JSONArray onSaleItems = returnData.getJSONArray("on_sale_items");

                            for (int i = 0; i < onSaleItems.length(); i++) {
                                ItemItem itemItem = new ItemItem(onSaleItems.getJSONObject(i));

                                // An item put on sale here is already at the top of the list.
                                boolean isItemInList = false;
                                for (ItemItem item : onSaleItemList) {
                                    // The |= keeps any match true while the scan goes on to the
                                    // end. A server item whose id is already in the list, for
                                    // example one placed at the top by onActivityResult, is
                                    // skipped.
                                    isItemInList |= item.getItemId().equals(itemItem.getItemId());
                                }
                                if (!isItemInList) {
                                    onSaleItemList.add(itemItem);
                                }
                            }

                            // Example: a page of 20 with 40 items held and itemCount 45 gives
                            // true. A page of 15, or 45 items held, gives false and the footer is
                            // removed.
                            hasMore = (onSaleItems.length() >= ON_SALE_ITEM_PER_PAGE && onSaleItemList.size() < itemCount);

                            if (hasMore) {
                                // The count check keeps the same footer from being added twice
                                // when several full pages arrive.
                                if (onSaleItemListView.getFooterViewsCount() == 0) {
                                    onSaleItemListView.addFooterView(loadingListViewFooter);
                                }
                            }
                            else {
                                onSaleItemListView.removeFooterView(loadingListViewFooter);
                            }

                            // set listener if there are items in list
                            if(itemCount > 0) {
                                // A listener is set again on each successful load with items and
                                // replaces the one set before. An empty shop gets no listener, so
                                // scrolling never requests anything.
                                onSaleItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                        // ignored
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // check condition whether to load the next page
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            pageNo++;

                                            // This checks the offset of the next request. With 40
                                            // items listed and 40 on the server, 40 < 40 fails and
                                            // nothing loads.
                                            if(onSaleItemList.size() - itemsAddedOnTop < itemCount) {
                                                loadOnSaleItems();
                                            }
                                        }
                                    }
                                });
                            }

                            onSaleItemListAdapter.notifyDataSetChanged();

                            refreshUI();
                        }
                        catch (Exception e) {
                            // A failed parse undoes the page step taken by the scroll listener and
                            // shows a failure toast. The items already added from this page stay
                            // in the list.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(OnSaleItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(OnSaleItemActivity.this.getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                    }

                    // Cleared on success and on failure alike, so a later scroll can try again.
                    loadingMore = false;
                }
            });

            // The offset comes from the list size, so items removed through onActivityResult move
            // it along with the server list. 40 items request records 40 to 59.
            serviceAdapter.execute(new Pair<Object, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                   new Pair<Object, Object>("record_offset", onSaleItemList.size() - itemsAddedOnTop),
                                   new Pair<Object, Object>("record_count", ON_SALE_ITEM_PER_PAGE));
        }
    }

    //// On Sale Item List ////
    public class OnSaleItemListAdapter extends BaseAdapter
    {
        /**
         * Same list object as onSaleItemList, not a copy.
         */
        private ArrayList<ItemItem> mList;

        public OnSaleItemListAdapter(ArrayList<ItemItem> list)
        {
            mList = list;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Rows have no stable id here; the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ItemListItemHolder holder;

            // New rows are inflated once and their views stored in a holder through setTag.
            // Recycled rows take the holder back from getTag instead of calling findViewById
            // again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_on_sale_item_cell, parent, false);

                holder = new ItemListItemHolder();

                holder.itemThumbnailImageView = (ImageView)convertView.findViewById(R.id.onSaleItemCellThumbnailImageView);
                holder.itemNameLbl = (TextView)convertView.findViewById(R.id.onSaleItemCellNameText);
                holder.onSalePriceLbl = (TextView)convertView.findViewById(R.id.onSaleItemCellOnSalePriceText);
                holder.expiryDateLbl = (TextView)convertView.findViewById(R.id.onSaleItemCellExpiryDateText);

                convertView.setTag(holder);
            } else {
                holder = (ItemListItemHolder) convertView.getTag();
            }

            final ItemItem item = (ItemItem)getItem(position);

            // The default thumbnail is set first so a recycled row never keeps the image of the
            // item it showed before.
            holder.itemThumbnailImageView.setImageDrawable(ContextCompat.getDrawable(OnSaleItemActivity.this, R.drawable.item_thumbnail_default));

            if (item.getThumbnail() != null && !item.getThumbnail().equals("")) {
                // A cache miss starts a download. On "SUCCESS" the whole list redraws, so each
                // visible row runs this lookup again.
                Bitmap itemBitmap = ImageManager.getInstance().localShopImageBitmapMediumWithCache(item.getThumbnail());

                if (itemBitmap == null) {
                    ImageManager.getInstance().downloadItemImage(item.getThumbnail(), new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String status)
                        {
                            if (status.equals("SUCCESS")) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
                else {
                    holder.itemThumbnailImageView.setImageBitmap(itemBitmap);
                }
            }

            holder.itemNameLbl.setText(item.getItemName());
            holder.onSalePriceLbl.setText(getOnSaleValue(item));
            holder.expiryDateLbl.setText(getOnSaleExpiryValue(item));

            return convertView;
        }

        /**
         * For items with variations, only variations whose sale expiry is after today count.
         * Example: active prices 12.5, 9.9 and 12.5 give "9.9 - 12.5" in the localized format, and
         * equal prices give one value. With no active sale the default text is kept.
         */
        private String getOnSaleValue(ItemItem item)
        {
            String result = "未知";

            if(item.getItemVariations().size() > 0) {
                Double lowestPrice = null;
                Double highestPrice = null;

                for(int i = 0; i < item.getItemVariations().size(); i++) {
                    ItemVariationItem variationItem = (ItemVariationItem) item.getItemVariations().get(i);

                    if(AppGlobal.isDateAfterToday(variationItem.getOnSaleExpiryDate())) {
                        if(lowestPrice == null || highestPrice == null) {
                            highestPrice = lowestPrice = variationItem.getOnSalePrice();
                        }
                        else {
                            highestPrice = Math.max(variationItem.getOnSalePrice(), highestPrice);
                            lowestPrice = Math.min(variationItem.getOnSalePrice(), lowestPrice);
                        }
                    }
                }

                if(lowestPrice != null && highestPrice != null) {
                    // doubleValue() compares the numbers, since == on two Double objects would
                    // compare references.
                    result = (highestPrice.doubleValue() == lowestPrice.doubleValue() ? AppGlobal.getLocalizedPriceWithCurrencySymbol(lowestPrice) : AppGlobal.getLocalizedPriceWithCurrencySymbol(lowestPrice) + " - " + AppGlobal.getLocalizedPriceWithCurrencySymbol(highestPrice));
                }
            }
            else {
                if(AppGlobal.isDateAfterToday(item.getOnSaleExpiryDate())) {
                    result = AppGlobal.getLocalizedPriceWithCurrencySymbol(item.getOnSalePrice());
                }
            }

            return result;
        }

        /**
         * Builds the expiry label from the same active variations as getOnSaleValue and always
         * puts a fixed label in front. One distinct date gives "[date]"; two give highestDate,
         * then lowestDate, each in brackets.
         */
        private String getOnSaleExpiryValue(ItemItem item)
        {
            String result = "未知";

            if(item.getItemVariations().size() > 0) {
                String lowestDate = null;
                String highestDate = null;

                for(int i = 0; i < item.getItemVariations().size(); i++) {
                    ItemVariationItem variationItem = (ItemVariationItem) item.getItemVariations().get(i);

                    // only variations whose sale has not expired
                    if(AppGlobal.isDateAfterToday(variationItem.getOnSaleExpiryDate())) {
                        // find the first variation with expiry date
                        if(lowestDate == null || highestDate == null) {
                            highestDate = lowestDate = variationItem.getOnSaleExpiryDate();
                        }
                        else {
                            // The two updates are opposite tests with isDateAfterDate, so each
                            // active date is checked against both ends. An equal date leaves
                            // lowestDate unchanged and is written again into highestDate.
                            if(AppGlobal.isDateAfterDate(lowestDate, variationItem.getOnSaleExpiryDate())) {
                                lowestDate = variationItem.getOnSaleExpiryDate();
                            }

                            if(!AppGlobal.isDateAfterDate(highestDate, variationItem.getOnSaleExpiryDate())) {
                                highestDate = variationItem.getOnSaleExpiryDate();
                            }
                        }
                    }
                }

                if(lowestDate != null && highestDate != null) {
                    result = (lowestDate.equals(highestDate) ? "[" + highestDate + "]" : "[" + highestDate + "] - [" + lowestDate + "]");
                }
            }
            else {
                if(AppGlobal.isDateAfterToday(item.getOnSaleExpiryDate())) {
                    result = "[" + item.getOnSaleExpiryDate() + "]";
                }
            }

            return "截止日期 " + result;
        }
    }

    /**
     * Holds the four views of one row so getView can fill them without looking them up again.
     */
    public class ItemListItemHolder
    {
        public ImageView itemThumbnailImageView;
        public TextView itemNameLbl;
        public TextView onSalePriceLbl;
        public TextView expiryDateLbl;
    }
    //// /On Sale Item List ////

    public void backButtonPress(View v)
    {
        // Same steps as onBackPressed. The View parameter lets this method act as a click handler.
        ImageManager.getInstance().clearImageCache();

        finish();
    }

    public void addButtonPress(View v)
    {
        // The selection screen's result comes back under ACTIVITY_CREATE_ON_SALE_ITEM, where a new
        // sale is inserted at the top.
        Intent intent = new Intent(this, OnSaleItemSelectItemActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_ON_SALE_ITEM);
    }
}
