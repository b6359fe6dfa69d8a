/*
 * Shows the current shop's special offers in a paged list, loads them from the server and keeps
 * the list in step with the create and edit screens. loadSpecialOffers requests one page at a time
 * through ServiceAdapter and appends the results to specialOfferList. The adapter renders that
 * same list object, so every change to it appears after notifyDataSetChanged. A scroll listener
 * asks for the next page when the last row becomes visible, while loadingMore blocks overlapping
 * requests. Results from the create and edit screens replace, insert or remove entries locally,
 * and deletedOfferCount corrects later paging offsets.
 */
package com.cyvefen.android.activity.marketing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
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

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.SpecialOfferItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the shared list, paging counters and loading flags that the server callback, scroll
 * listener and result handler all read and change.
 */
public class SpecialOfferActivity extends BasicActivity {

    //==============================================================================================
    //
    //      Constants
    //
    //==============================================================================================

    private static final int ACTIVITY_CREATE_SPECIAL_OFFER = 136;
    /**
     * Both request codes lead to the same handling in onActivityResult; they only tell apart which
     * screen was started.
     */
    private static final int ACTIVITY_EDIT_SPECIAL_OFFER = 137;
    /**
     * Page size used both as the requested record count and to turn pageNo into a record offset.
     */
    private static final int SPECIAL_OFFERS_PER_PAGE = 20;

    //==============================================================================================
    //
    //      Variables
    //
    //==============================================================================================

    // UI variables
    private ListView specialOfferListView;
    /**
     * Shows and hides the empty-list message inside the content container.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Footer row added under the list only while more pages are expected, as a sign that loading
     * continues.
     */
    private View loadingListViewFooter;

    // Data variables
    private SpecialOfferListAdapter specialOfferListAdapter;
    /**
     * This exact list object is handed to the adapter, so it must be changed in place and never
     * reassigned.
     */
    private ArrayList<SpecialOfferItem> specialOfferList = new ArrayList<>();
    /**
     * Zero-based page index; it is raised before each further page request and lowered again when
     * that request fails.
     */
    private int pageNo = 0;
    /**
     * Total number of offers reported by the server on the latest successful response; paging
     * stops once the list reaches it.
     */
    private int itemCount = 0;
    /**
     * Counts offers removed on this screen, so later offsets can be shifted back by the number of
     * server records that no longer exist.
     */
    private int deletedOfferCount = 0;

    // Helper variables
    private boolean loadingMore = false;
    /**
     * True until a response shows a short page or the list has caught up with itemCount.
     */
    private boolean hasMore = true;

    //==============================================================================================
    //
    //      Delegation of Activity Methods
    //
    //==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Delegate
        super.onCreate(savedInstanceState);

        // Set view content layout
        setContentView(R.layout.activity_special_offer);

        // Set up UI
        specialOfferListView = findViewById(R.id.specialOfferListView);
        // The footer is inflated without a parent because addFooterView attaches it later.
        LayoutInflater inflater = getLayoutInflater();
        loadingListViewFooter = inflater.inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.specialOfferContentContainer), inflater);
        // Adapter and activity share specialOfferList, so the updates made in onActivityResult and
        // loadSpecialOffers reach the screen without copying.
        specialOfferListAdapter = new SpecialOfferListAdapter(specialOfferList);
        specialOfferListView.setAdapter(specialOfferListAdapter);
        specialOfferListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Positions at or past the list size belong to the loading footer, so taps on it
                // are ignored.
                if (position < specialOfferList.size()) {
                    // Get item data
                    SpecialOfferItem specialOfferItem = (SpecialOfferItem) parent.getItemAtPosition(position);
                    // Only offers whose linked item exists and whose item id is not "-1" open the
                    // edit screen; other rows stay inert.
                    if (specialOfferItem.getItemItem() != null && !specialOfferItem.getItemItem().getItemId().equals("-1")) {
                        // Store data in bundle object
                        Intent intent = new Intent(SpecialOfferActivity.this, EditSpecialOfferActivity.class);
                        Bundle bundle = new Bundle();
                        // The edit screen receives both the linked item and the offer itself,
                        // keyed as "itemItem" and "specialOfferItem".
                        bundle.putSerializable("itemItem", specialOfferItem.getItemItem());
                        bundle.putSerializable("specialOfferItem", specialOfferItem);

                        // Set bundle object to intent for passing to next screen
                        intent.putExtras(bundle);

                        // Call edit activity for result
                        startActivityForResult(intent, ACTIVITY_EDIT_SPECIAL_OFFER);
                    }
                }
            }
        });

        // Load data
        loadSpecialOffers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegate
        super.onActivityResult(requestCode, resultCode, data);

        // Processing return data
        if (requestCode == ACTIVITY_CREATE_SPECIAL_OFFER || requestCode == ACTIVITY_EDIT_SPECIAL_OFFER) {
            // A cancelled or failed child screen leaves the list untouched.
            if (resultCode == RESULT_OK) {
                // Get bundle
                Bundle bundle = data.getExtras();

                // Process return data for update item
                if (bundle.getString("action").equals("update")) {
                    // Get data from bundle
                    SpecialOfferItem specialOfferItem = (SpecialOfferItem) bundle.getSerializable("specialOfferItem");

                    // Look for the same special offer on list
                    Boolean addNew = true;
                    // The loop exits straight after its one change, so editing the list while
                    // iterating it raises no concurrent-modification error.
                    for (SpecialOfferItem item : this.specialOfferList) {
                        if (specialOfferItem.getItemId().equals(item.getItemId())) {
                            // An edited offer keeps its place in the list by being swapped in at
                            // the index of the entry with the same item id.
                            this.specialOfferList.set(this.specialOfferList.indexOf(item), specialOfferItem);
                            addNew = false;
                            break;
                        }
                    }

                    // If same special offer is not found, add a new one
                    if (addNew) {
                        // An offer with no match, such as one just created, goes to the top of the
                        // list.
                        this.specialOfferList.add(0, specialOfferItem);
                    }
                }
                // Process return data for delete item
                else if (bundle.getString("action").equals("delete")) {
                    // Get data from bundle
                    String itemId = bundle.getString("itemId");

                    // Look for the same special offer on list
                    for (SpecialOfferItem item : this.specialOfferList) {
                        if (itemId.equals(item.getItemId())) {
                            // Removing the offer shrinks the local list, and the counter below
                            // keeps the next page request from skipping a record.
                            this.specialOfferList.remove(item);
                            deletedOfferCount++;
                            break;
                        }
                    }
                }

                // Update list view content
                specialOfferListAdapter.notifyDataSetChanged();

                // Update UI
                refreshUI();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clear image manager's cache
        ImageManager.getInstance().clearImageCache();

        // Kill itself
        finish();
    }

    //==============================================================================================
    //
    //      Utility Methods
    //
    //==============================================================================================

    private void refreshUI() {
        if (this.specialOfferList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("您还没有创建任何优惠商品", false);
        }
    }

    //==============================================================================================
    //
    //      Connection Methods (Read Data)
    //
    //==============================================================================================

    private void loadSpecialOffers() {
        // Skips the call while a request is already in flight; the flag is cleared at the end of
        // the callback on every path, including errors.
        if (this.loadingMore == false) {
            // Set automatically loading more queued
            this.loadingMore = true;

            // Retrieve special offer list from server
            ServiceAdapter serviceAdapter = new ServiceAdapter("special_offer/get_specials", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject json) {
                    // Any result other than "SUCCESS" shows the failure toast and rolls back the
                    // page number.
                    if (result.equals("SUCCESS")) {
                        try {
                            // Process special offer list data
                            JSONObject returnData = json.getJSONObject("return_data");
                            // The total count is refreshed from each response, so paging follows
                            // the latest size the server reports.
                            itemCount = returnData.getInt("special_offer_count");
                            JSONArray specialOffers = returnData.getJSONArray("special_offers");
                            for (int specialOfferCounter = 0; specialOfferCounter < specialOffers.length(); specialOfferCounter++) {
                                JSONObject specialOffer = specialOffers.getJSONObject(specialOfferCounter);
                                SpecialOfferItem specialOfferItem = new SpecialOfferItem(specialOffer);
                                specialOfferList.add(specialOfferItem);
                            }
                            // More pages exist only if this page came back full and the list is
                            // still short of the total; for example, 20 new rows with 40 loaded
                            // out of 45 gives true, and the next page of 5 rows gives false.
                            hasMore = (specialOffers.length() >= SPECIAL_OFFERS_PER_PAGE) && (specialOfferList.size() < itemCount);

                            // Show/hide loading more footer of the list view
                            if (hasMore) {
                                // Checking the footer count avoids adding the same footer twice
                                // across successive pages.
                                if (specialOfferListView.getFooterViewsCount() == 0) {
                                    specialOfferListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                specialOfferListView.removeFooterView(loadingListViewFooter);
                            }

                            // Set auto load more
                            if (itemCount > 0) {
                                // Each successful load with a nonzero total installs a fresh
                                // listener, which replaces the one set before.
                                specialOfferListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    // totalItemCount includes the footer row, so the sum matching
                                    // it means the footer or final row is now on screen.
                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Determine if reach the end of list view
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && loadingMore == false && hasMore == true) {
                                            // Increase page number
                                            pageNo++;

                                            // Get for next page
                                            if (pageNo * SPECIAL_OFFERS_PER_PAGE < itemCount) {
                                                // With itemCount 45, pageNo rises to 1 (offset 20)
                                                // and 2 (offset 40) and loads, but at 3 the product
                                                // 60 is not below 45 and no request is sent.
                                                loadSpecialOffers();
                                            }
                                        }
                                    }
                                });
                            }

                            // Refresh UI by data processed
                            specialOfferListAdapter.notifyDataSetChanged();
                            // Called after the new rows are in the list, so the empty message
                            // shows only when the first page brought nothing.
                            refreshUI();
                        } catch (Exception exception) {
                            // Any parsing error lands here after rows before the failing one may
                            // already have been appended.
                            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                            // Lowering the page lets the next scroll to the end retry the same
                            // page; page 0 is never lowered below zero.
                            if (pageNo > 0) pageNo--;
                        }
                    } else {
                        // Same rollback as the parsing-error path, for a non-success result from
                        // the server.
                        Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                        if (pageNo > 0) pageNo--;
                    }

                    // Clear loading more queued
                    loadingMore = false;
                }
            });
            // record_offset counts records, not pages, less the offers deleted here. For example,
            // pageNo 1 with no deletions sends offset 20 and count 20.
            serviceAdapter.execute(
                    new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, Object>("record_offset", pageNo * SPECIAL_OFFERS_PER_PAGE - deletedOfferCount),
                    new Pair<String, Object>("record_count", SPECIAL_OFFERS_PER_PAGE)
            );
        }
    }

    //==============================================================================================
    //
    //      Button Event Methods
    //
    //==============================================================================================

    public void backButtonPress(View view) {
        // Clear image manager's cache
        ImageManager.getInstance().clearImageCache();

        // Finish this activity
        finish();
    }

    public void addButtonPress(View view) {
        // The selection screen's result comes back under the create request code and is merged by
        // the same update branch as edits.
        startActivityForResult(new Intent(this, SpecialOfferSelectItemActivity.class), ACTIVITY_CREATE_SPECIAL_OFFER);
    }

    //==============================================================================================
    //
    //      List Adapter Classes
    //
    //==============================================================================================

    public class SpecialOfferListAdapter extends BaseAdapter {
        // Link data
        private ArrayList<SpecialOfferItem> mList;

        // Constructor
        public SpecialOfferListAdapter(ArrayList<SpecialOfferItem> list) {
            // Keeps a reference, not a copy, so changes made by the activity show up on the next
            // notifyDataSetChanged.
            this.mList = list;
        }

        //------------------------------------------------------------------------------------------
        //
        //      Standard BaseAdapter methods
        //
        //------------------------------------------------------------------------------------------

        // Get count
        @Override
        public int getCount() {
            return this.mList.size();
        }

        // Get item
        @Override
        public Object getItem(int i) {
            return this.mList.get(i);
        }

        // Get item id
        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so they change whenever offers are inserted or removed.
            return i;
        }

        // Get view / cells
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The holder caches the three child views so recycled rows skip repeated findViewById
            // calls.
            ItemListItemHolder holder;

            // Check if there is a cell to be reused
            if (view == null) {
                // Inflate the layout
                LayoutInflater layoutInflater = getLayoutInflater();
                // Passing the parent with attachToRoot false applies the row layout's parameters
                // without attaching it twice.
                view = layoutInflater.inflate(R.layout.listview_special_offer_cell, viewGroup, false);

                // Create holder for cell components
                holder = new ItemListItemHolder();

                // Link holder to layout
                view.setTag(holder);

                // Link holder to widget
                holder.itemThumbnailImageView = view.findViewById(R.id.specialOfferCellThumbnailImageView);
                holder.itemNameLbl = view.findViewById(R.id.specialOfferCellNameText);
                holder.typeLbl = view.findViewById(R.id.specialOfferCellTypeText);
            }
            // Reuse the cell
            else {
                // A recycled row already carries the holder set in the branch above when it was
                // first inflated.
                holder = (ItemListItemHolder)view.getTag();
            }

            // Get data
            SpecialOfferItem specialOfferItem = (SpecialOfferItem)this.getItem(i);

            // Set components contents
            holder.itemThumbnailImageView.setImageDrawable(ContextCompat.getDrawable(SpecialOfferActivity.this, R.drawable.item_thumbnail_default));
            // The default thumbnail is set just before this check so a recycled row never keeps
            // another offer's image; rows with item id "-1" keep it and get the fallback text.
            if (!specialOfferItem.getItemItem().getItemId().equals("-1")) {
                //------------------------------------------------------------------------------
                //
                //      Thumbnail handling
                //
                //------------------------------------------------------------------------------
                if (specialOfferItem.getItemItem().getThumbnail() != null && !specialOfferItem.getItemItem().getThumbnail().equals("")) {
                    // A cache hit is shown at once; a miss starts a download and leaves the
                    // default image until then.
                    Bitmap thumbnailBitmap = ImageManager.getInstance().localShopImageBitmapMediumWithCache(specialOfferItem.getItemItem().getThumbnail());
                    if (thumbnailBitmap == null) {
                        // Download image
                        ImageManager.getInstance().downloadItemImage(specialOfferItem.getItemItem().getThumbnail(), new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(String result) {
                                // If download is successful, then refresh UI
                                if (result.equals("SUCCESS")) {
                                    // Redrawing the list calls getView again, which then finds the
                                    // downloaded image in the cache and shows it.
                                    SpecialOfferListAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        // Set downloaded image
                        holder.itemThumbnailImageView.setImageBitmap(thumbnailBitmap);
                    }
                }

                // Display item name
                holder.itemNameLbl.setText(specialOfferItem.getItemItem().getItemName());

                // Reset worded text of item type
                holder.typeLbl.setText("未知");

                // Check the worded text of special offer type
                if (specialOfferItem.getOfferType().equals("B1G1F")) {
                    // Offer type codes map to fixed labels; any code not listed keeps the fallback
                    // text set just above.
                    holder.typeLbl.setText("买二付一 (买一赠一)");
                } else if (specialOfferItem.getOfferType().equals("B2G1F")) {
                    holder.typeLbl.setText("买三付二 (买二赠一)");
                } else if (specialOfferItem.getOfferType().equals("DF2M")) {
                    holder.typeLbl.setText("两个或以上打折");
                }
            }
            else {
                // Both labels are reset because a recycled row might still hold text from an offer
                // that had an item.
                holder.itemNameLbl.setText("未知");
                holder.typeLbl.setText("未知");
            }

            // Return cell
            return view;
        }
    }

    //==============================================================================================
    //
    //      ListView item holders
    //
    //==============================================================================================

    public class ItemListItemHolder {
        /**
         * Filled once when the row is inflated and reused for every offer that row later shows.
         */
        public ImageView itemThumbnailImageView;
        public TextView itemNameLbl;
        public TextView typeLbl;
    }
}
