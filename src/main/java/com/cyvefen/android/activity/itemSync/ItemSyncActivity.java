/*
 * Lets the user browse the items of another shop so that one can be opened and copied into the
 * current shop. Startup hides the search bar and loads the shop list without the current shop,
 * then selects the first remaining shop and runs a first search. searchItems fetches pages of
 * ITEMS_PER_PAGE and appends them to itemList, and a scroll listener asks for the next page when
 * the last row shows. searchButtonPress resets all paging state before a fresh search. The shop
 * picker is a context menu built from shops, and tapping a row opens ItemSyncDetailsActivity with
 * the item and the selected shop's currency.
 */
package com.cyvefen.android.activity.itemSync;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ItemListAdapter;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ShopItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemSyncActivity extends AppCompatActivity {
  /**
   * Serves both as the request count and as the offset step; for example, page 2 starts at offset
   * 40.
   */
  private static final int ITEMS_PER_PAGE = 20;

  private ArrayList<ShopItem> shops = null;
  private TextView shopText;
  private EditText keywordEdit;
  private LinearLayout topSection;
  private View loadingListViewFooter;
  private ListView itemListView;

  private LoadingIndicatorHelper loadingIndicatorHelper;

  private ArrayList<ItemItem> itemList = new ArrayList<>();
  private ItemListAdapter itemListAdapter;
  /**
   * The shop shown in the picker; a search only picks it up when it starts at page 0.
   */
  private ShopItem selectedShop;
  private String keywords = "";
  private int pageNo = 0;
  private int itemCount = 0;
  /**
   * True while a page request is in flight, so the scroll listener cannot start overlapping
   * requests.
   */
  private boolean loadingMore = false;
  /**
   * False once a short page arrives or the list has reached item_count; it stops further scroll
   * loading.
   */
  private boolean hasMore = true;
  /**
   * Captured on the first page, so later pages of the same search keep querying this shop even if
   * the picker changes in between.
   */
  private ShopItem searchedShop;
  /**
   * Bumped for every request, and each response compares it with the value it captured. A response
   * from a search that searchButtonPress has replaced is discarded, so it never mixes into the new
   * list.
   */
  private int searchGeneration = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_item_sync);

    shopText = (TextView) findViewById(R.id.itemSyncShopText);
    keywordEdit = (EditText) findViewById(R.id.itemSyncKeywordEdit);
    topSection = (LinearLayout) findViewById(R.id.itemSyncTopSection);

    itemListView = (ListView) findViewById(R.id.itemSyncListView);
    loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

    loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.itemSyncContentContainer), getLayoutInflater());

    itemListAdapter = new ItemListAdapter(ItemSyncActivity.this, itemList, ItemListAdapter.LAYOUT_INTERNAL_VIEW, "");
    itemListView.setAdapter(itemListAdapter);

    itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past itemList.size() belong to the loading footer, which is not an item.
        if (position < itemList.size()) {
          ItemItem item = (ItemItem) parent.getItemAtPosition(position);
          Intent intent = new Intent(ItemSyncActivity.this, ItemSyncDetailsActivity.class);
          Bundle bundle = new Bundle();
          bundle.putSerializable("itemItem", item);
          bundle.putString("currency", selectedShop.getSaleCurrency());
          intent.putExtras(bundle);
          startActivity(intent);
        }
      }
    });

    keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          searchButtonPress(null);
          return true;
        }
        return false;
      }
    });

    // The search bar stays hidden until loadShops finds at least one other shop.
    topSection.setVisibility(View.GONE);
    loadingIndicatorHelper.showLoadingIndicator("加载中...", true);

    loadShops();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Every shop gets an entry with the same id as the view, followed by a cancel entry last.
    for (ShopItem si : shops) {
      menu.add(0, v.getId(), 0, si.getShopName());
    }

    menu.add(0, v.getId(), 0, "取消");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);

    // Entries are matched back to shops by title text. If two shops share a name, the last match
    // wins.
    if (!item.getTitle().equals("取消")) {
      for (ShopItem si : shops) {
        if (si.getShopName().equals(item.getTitle())) {
          selectedShop = si;

          shopText.setText(si.getShopName());
        }
      }
    }

    return false;
  }

  @Override
  public void onBackPressed() {
    ImageManager.getInstance().clearImageCache();

    finish();
  }

  private void loadShops() {
    ServiceAdapter serviceAdapter = new ServiceAdapter("item_sync/load_shops",
        true,
        new ServiceAdapter.Listener() {
          @Override
          public void onComplete(String status, JSONObject responseData) {
            if (status.equals("SUCCESS")) {
              try {
                JSONArray shopArr = responseData.getJSONArray("return_data");

                shops = new ArrayList<>();

                for (int i = 0; i < shopArr.length(); ++i) {
                  ShopItem si = new ShopItem(shopArr.getJSONObject(i));

                  // The shop the app is working in is excluded, so an empty list means there is no
                  // other shop to copy from.
                  if (!si.getShopId().equals(AppGlobal.getInstance().getShop().getShopId())) {
                    shops.add(si);
                  }
                }

                if (shops.size() > 0) {
                  selectedShop = shops.get(0);
                  shopText.setText(shops.get(0).getShopName());
                  topSection.setVisibility(View.VISIBLE);
                  itemListAdapter.setCurrency(selectedShop.getSaleCurrency());

                  searchItems();
                } else {
                  loadingIndicatorHelper.showLoadingIndicator("未找到足够的店铺信息，您需要至少两家店铺来使用此功能。", false);
                }
              } catch (Exception e) {
                loadingIndicatorHelper.showLoadingIndicator("加载店铺信息失败", false);
              }
            } else {
              loadingIndicatorHelper.showLoadingIndicator("加载店铺信息失败", false);
            }
          }
        });

    serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
  }

  private void searchItems() {
    if (!loadingMore) {
      loadingMore = true;
      // Only a fresh search (page 0) fixes which shop is queried; later pages reuse searchedShop.
      if (pageNo == 0) {
        searchedShop = selectedShop;
      }
      final int generation = ++searchGeneration;

      ServiceAdapter serviceAdapter = new ServiceAdapter("item_sync/search_items",
          true,
          new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseData) {
              if (generation != searchGeneration) {
                return;
              }
              if (status.equals("SUCCESS")) {
                try {
                  JSONObject result = responseData.getJSONObject("return_data");
                  itemCount = result.getInt("item_count");

                  JSONArray itemArr = result.getJSONArray("items");

                  for (int i = 0; i < itemArr.length(); ++i) {
                    ItemItem item = new ItemItem(itemArr.getJSONObject(i));

                    itemList.add(item);
                  }

                  // For example, with item_count 45: page 0 returns 20 rows, so hasMore is true,
                  // and page 2 returns 5 rows, so hasMore is false and the footer is removed.
                  hasMore = itemArr.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;

                  if (hasMore) {
                    // Adding the footer only when it is absent keeps a single footer across pages.
                    if (itemListView.getFooterViewsCount() == 0) {
                      itemListView.addFooterView(loadingListViewFooter);
                    }
                  } else {
                    itemListView.removeFooterView(loadingListViewFooter);
                  }

                  // The listener is installed only when results exist, and each non-empty page
                  // replaces it. With no results, the indicator shows a message that depends on
                  // whether the keyword box is empty.
                  if (itemCount > 0) {
                    itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                      @Override
                      public void onScrollStateChanged(AbsListView view, int scrollState) {
                      }

                      @Override
                      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Fires when the last row becomes visible, which is the footer while more
                        // pages remain.
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                          if (!loadingMore && hasMore) {
                            ++pageNo;

                            // A second guard against asking past the end. For example, itemCount
                            // 40 at pageNo 2 gives offset 40, so no request is sent.
                            if (pageNo * ITEMS_PER_PAGE < itemCount) {
                              searchItems();
                            }
                          }
                        }
                      }
                    });

                    loadingIndicatorHelper.hideLoadingIndicator();
                  } else if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                    loadingIndicatorHelper.showLoadingIndicator("没有找到任何商品", false);
                  } else {
                    loadingIndicatorHelper.showLoadingIndicator("没有找到含有“" + keywordEdit.getText().toString() + "”的商品", false);
                  }

                  itemListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                  Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_LONG).show();
              }

              // Cleared after both success and failure so that the next scroll or search can
              // proceed. Responses dropped by the generation check return before this line,
              // leaving the flag to the newer request.
              loadingMore = false;
            }
          });

      serviceAdapter.execute(new Pair("shop_id", searchedShop.getShopId()),
          new Pair("keywords", keywords),
          new Pair("offset", pageNo * ITEMS_PER_PAGE),
          new Pair("count", ITEMS_PER_PAGE)
      );
    }
  }

  public void shopPress(View v) {
    if (shops != null) {
      // Registering only while the menu opens lets a plain tap show the shop menu without a
      // long-press menu staying attached to the view.
      this.registerForContextMenu(v);
      this.openContextMenu(v);
      this.unregisterForContextMenu(v);
    }
  }

  /**
   * Starts a new search for the typed keywords in the selected shop, emptying the list and
   * resetting paging first.
   */
  public void searchButtonPress(View v) {
    keywords = keywordEdit.getText().toString();

    itemList.clear();
    itemListView.removeFooterView(loadingListViewFooter);

    pageNo = 0;
    itemCount = 0;
    // Clearing loadingMore lets a new search start even while an earlier page request is still
    // running; the generation check then drops that earlier response.
    loadingMore = false;
    hasMore = true;

    itemListAdapter.notifyDataSetChanged();

    loadingIndicatorHelper.showLoadingIndicator("搜索中...", true);

    AppGlobal.dismissKeyboard(ItemSyncActivity.this, keywordEdit);

    // The currency follows the newly selected shop, so prices match the shop being searched.
    itemListAdapter.setCurrency(selectedShop.getSaleCurrency());

    searchItems();
  }

  public void backButtonPress(View v) {
    ImageManager.getInstance().clearImageCache();

    finish();
  }
}
