/*
 * Builds a stock request that moves items from another shop into the current shop. onCreate makes
 * the current shop the destination, and loadShops picks the first other shop as the source. Three
 * child activities return through onActivityResult, each keyed by its own request code: item
 * search adds items, item edit updates or deletes them, and the note screen sets the notes. Each
 * result changes stockRequestItem, whose item list the adapter reads directly. Non-empty notes
 * insert a note row at position 0, so the click handler and getView shift item positions by one.
 * submitButtonPress sends the items as parallel arrays and returns the server's created request to
 * the caller.
 */
package com.cyvefen.android.activity.stockRequest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;
import com.cyvefen.android.data.StockRequestItem;
import com.cyvefen.android.data.StockRequestItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateStockRequestActivity extends AppCompatActivity {

  /**
   * These request codes tell onActivityResult which child activity is returning.
   */
  private static final int ACTIVITY_SEARCH_ITEM = 338;
  private static final int ACTIVITY_EDIT_ITEM = 89;
  private static final int ACTIVITY_EDIT_NOTE = 767;

  /**
   * This stays null until loadShops succeeds, and shopPress relies on that to stop the picker
   * opening early.
   */
  private ArrayList<ShopItem> shops = null;
  /**
   * The source shop. It is set only when loadShops finds at least one other shop, and
   * addItemButtonPress passes it as is.
   */
  private ShopItem selectedShop = null;
  /**
   * The request being built. Its item list is the same object the adapter displays, so changes
   * only need a notifyDataSetChanged.
   */
  private StockRequestItem stockRequestItem = new StockRequestItem();

  // UI Components
  private LinearLayout topSection;
  private TextView shopText;
  private ListView itemListView;
  private StockRequestItemListAdapter itemListAdapter;

  // helpers
  private LoadingIndicatorHelper loadingIndicatorHelper;

  /**
   * A blocking progress dialog for submit. It is dismissed on every failure path, and the success
   * path finishes the activity instead.
   */
  private ProgressDialog dialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_stock_request);

    topSection = (LinearLayout) findViewById(R.id.createStockRequestTopSection);
    shopText = (TextView) findViewById(R.id.createStockRequestShopText);

    itemListView = (ListView) findViewById(R.id.createStockRequestListView);
    RelativeLayout contentContainer = (RelativeLayout) findViewById(R.id.createStockRequestContentContainer);
    loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainer, getLayoutInflater());

    itemListAdapter = new StockRequestItemListAdapter(stockRequestItem.getItems());
    itemListView.setAdapter(itemListAdapter);
    itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With no notes, list positions map directly to item indexes. With notes, position 0 is
        // the note row and position 3 maps to item index 2.
        if (TextUtils.isEmpty(stockRequestItem.getNotes())) {
          if (position < stockRequestItem.getItems().size()) {
            StockRequestItemItem stockRequestItemItem = (StockRequestItemItem) parent.getItemAtPosition(position);

            Intent intent = new Intent(CreateStockRequestActivity.this, StockRequestEditItemActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("requestItemItem", stockRequestItemItem);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
          }
        } else {
          if (position == 0) {
            Intent intent = new Intent(CreateStockRequestActivity.this, StockRequestNoteActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("notes", stockRequestItem.getNotes());
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_EDIT_NOTE);
          } else {
            StockRequestItemItem stockRequestItemItem = (StockRequestItemItem) parent.getItemAtPosition(position - 1);

            Intent intent = new Intent(CreateStockRequestActivity.this, StockRequestEditItemActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("requestItemItem", stockRequestItemItem);
            intent.putExtras(bundle);

            startActivityForResult(intent, ACTIVITY_EDIT_ITEM);
          }
        }
      }
    });

    // The shop selector stays hidden until loadShops has a source shop to show.
    topSection.setVisibility(View.GONE);

    // The destination is always the logged-in shop, and the source is chosen separately.
    stockRequestItem.setToShopId(AppGlobal.getInstance().getShop().getShopId());

    loadingIndicatorHelper.showLoadingIndicator("加载中...", true);
    loadShops();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Each loaded shop becomes an entry titled with its name, followed by a cancel entry. All
    // entries share the view's id, so onContextItemSelected tells them apart by title.
    for (final ShopItem shopItem : shops) {
      menu.add(0, v.getId(), 0, shopItem.getShopName());
    }

    menu.add(0, v.getId(), 0, "取消");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);

    if (!item.getTitle().equals("取消")) {
      for (final ShopItem selectedMenuItem : shops) {
        if (selectedMenuItem.getShopName().equals(item.getTitle())) {

          // Picking the shop already selected does nothing. A different shop first asks for
          // confirmation, because switching empties the item list.
          if (!selectedShop.getShopId().equals(selectedMenuItem.getShopId())) {
            new AlertDialog.Builder(this)
              .setTitle("提示")
              .setMessage("切换店铺后，已选中的商品将被清除，确定要切换吗？")
              .setPositiveButton("确定切换", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  selectedShop = selectedMenuItem;
                  stockRequestItem.setFromShopId(selectedShop.getShopId());
                  shopText.setText(selectedShop.getShopName());

                  // The items were picked against the previous source shop's items, so they are
                  // dropped.
                  stockRequestItem.getItems().clear();
                  itemListAdapter.notifyDataSetChanged();
                }
              })
              .setNegativeButton("取消", null)
              .show();
          }
        }
      }
    }

    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (requestCode) {
      case ACTIVITY_SEARCH_ITEM:
        if (resultCode == RESULT_OK) {
          Bundle bundle = intent.getExtras();
          // Returned items are merged using the key of from-item id, to-item id and variation. For
          // example, if A/B/red is already present with stock 5 and comes back with 8, its stock
          // becomes 8 and no duplicate row is added. Items with a new key are appended.
          ArrayList<StockRequestItemItem> newList = (ArrayList<StockRequestItemItem>) bundle.getSerializable("requestItemItems");

          for (StockRequestItemItem newItem : newList) {
            boolean existingItem = false;

            for (StockRequestItemItem existingRequestItem : stockRequestItem.getItems()) {
              if (existingRequestItem.getFromItemId().equals(newItem.getFromItemId()) &&
                existingRequestItem.getToItemId().equals(newItem.getToItemId()) &&
                existingRequestItem.getItemVariation().equals(newItem.getItemVariation())) {
                existingItem = true;
                existingRequestItem.setRequestStock(newItem.getRequestStock());
              }
            }

            if (!existingItem) {
              stockRequestItem.getItems().add(newItem);
            }
          }

          itemListAdapter.notifyDataSetChanged();

          refreshUI();
        }
        break;

      case ACTIVITY_EDIT_ITEM:
        if (resultCode == RESULT_OK) {
          Bundle bundle = intent.getExtras();
          StockRequestItemItem stockRequestItemItem = (StockRequestItemItem) bundle.getSerializable("requestItemItem");

          for (StockRequestItemItem item : stockRequestItem.getItems()) {
            if (stockRequestItemItem.getFromItemId().equals(item.getFromItemId()) &&
              stockRequestItemItem.getToItemId().equals(item.getToItemId()) &&
              stockRequestItemItem.getItemVariation().equals(item.getItemVariation())) {
              // The update branch replaces the matching element in place with set, which keeps the
              // loop running. The delete branch removes it and must break at once, because a
              // for-each loop cannot continue after the list has been structurally changed.
              if (bundle.getString("action").equals("update")) {
                int index = stockRequestItem.getItems().indexOf(item);
                stockRequestItem.getItems().set(index, stockRequestItemItem);
              } else if (bundle.getString("action").equals("delete")) {
                stockRequestItem.getItems().remove(item);
                break;
              }
            }
          }

          itemListAdapter.notifyDataSetChanged();

          refreshUI();
        }
        break;

      case ACTIVITY_EDIT_NOTE:
        if (resultCode == RESULT_OK) {
          Bundle bundle = intent.getExtras();

          // Setting or clearing notes changes the adapter's row count, because the note row
          // appears or disappears.
          stockRequestItem.setNotes(bundle.getString("notes"));

          itemListAdapter.notifyDataSetChanged();

          refreshUI();
        }
        break;
    }
  }

  private void refreshUI() {
    // The empty-state message is shown only when there are no items and the notes are exactly
    // empty.
    if (stockRequestItem.getItems().size() <= 0 && stockRequestItem.getNotes().equals("")) {
      loadingIndicatorHelper.showLoadingIndicator("您没有添加任何商品", false);
    } else {
      loadingIndicatorHelper.hideLoadingIndicator();
    }
  }

  // Private Methods
  private void loadShops() {
    // Fetches the shop list. It keeps only shops other than the current one and selects the first
    // as the source, or shows a message when none remain.
    ServiceAdapter serviceAdapter = new ServiceAdapter("create_stock_request/get_shops", true, new ServiceAdapter.Listener() {
      @Override
      public void onComplete(String result, JSONObject jsonContent) {

        if (result.equals("SUCCESS")) {
          try {
            JSONArray jsonArray = jsonContent.getJSONArray("return_data");

            shops = new ArrayList<ShopItem>();

            for (int i = 0; i < jsonArray.length(); i++) {
              ShopItem shopItem = new ShopItem(jsonArray.getJSONObject(i));

              // The current shop is the destination, so it can't also be offered as a source.
              if (!shopItem.getShopId().equals(AppGlobal.getInstance().getShop().getShopId())) {
                shops.add(shopItem);
              }
            }

            if (shops.size() > 0) {
              selectedShop = shops.get(0);
              stockRequestItem.setFromShopId(selectedShop.getShopId());
              shopText.setText(shops.get(0).getShopName());

              topSection.setVisibility(View.VISIBLE);

              refreshUI();
            } else {
              // With no other shop the selector stays hidden and the request can't be built.
              loadingIndicatorHelper.showLoadingIndicator("未找到足够的店铺信息，您需要至少两家店铺来使用此功能。", false);
            }

          } catch (Exception exception) {
            loadingIndicatorHelper.showLoadingIndicator("加载店铺信息失败", false);
          }
        } else {
          loadingIndicatorHelper.showLoadingIndicator("加载店铺信息失败", false);
        }
      }
    });

    // The current shop id is sent so the service can return the shops linked to it.
    serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
  }

  public class StockRequestItemListAdapter extends BaseAdapter {

    private ArrayList<StockRequestItemItem> mList;

    public StockRequestItemListAdapter(ArrayList<StockRequestItemItem> list) {
      mList = list;
    }

    @Override
    public int getCount() {
      // The note row adds one extra row to the item count whenever notes are present.
      if (TextUtils.isEmpty(stockRequestItem.getNotes())) {
        return mList.size();
      } else {
        return mList.size() + 1;
      }
    }

    @Override
    public Object getItem(int position) {
      // Indexes the raw item list. Callers subtract one for the note row themselves, as
      // onItemClick and getView do.
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      LayoutInflater layoutInflater = getLayoutInflater();
      View cell = null;

      // Each cell is inflated fresh. With notes present, row 0 shows the note and the other rows
      // show item position minus one.
      if (TextUtils.isEmpty(stockRequestItem.getNotes())) {
        cell = layoutInflater.inflate(R.layout.listview_stock_request_item_item_cell, parent, false);

        TextView nameText = (TextView) cell.findViewById(R.id.stockRequestItemItemCellNameText);
        TextView stockText = (TextView) cell.findViewById(R.id.stockRequestItemItemCellStockText);
        TextView variationText = (TextView) cell.findViewById(R.id.stockRequestItemItemCellVariationText);

        StockRequestItemItem stockRequestItemItem = (StockRequestItemItem) getItem(position);

        nameText.setText(stockRequestItemItem.getToItemName());
        stockText.setText("请求库存 " + stockRequestItemItem.getRequestStock());
        variationText.setText(stockRequestItemItem.getItemVariation());
      } else {
        if (position == 0) {
          cell = layoutInflater.inflate(R.layout.listview_create_stock_request_note_cell, parent, false);

          TextView noteText = (TextView) cell.findViewById(R.id.createStockRequestNoteText);

          noteText.setText(stockRequestItem.getNotes());
        } else {
          cell = layoutInflater.inflate(R.layout.listview_stock_request_item_item_cell, parent, false);

          TextView nameText = (TextView) cell.findViewById(R.id.stockRequestItemItemCellNameText);
          TextView stockText = (TextView) cell.findViewById(R.id.stockRequestItemItemCellStockText);
          TextView variationText = (TextView) cell.findViewById(R.id.stockRequestItemItemCellVariationText);

          StockRequestItemItem stockRequestItemItem = (StockRequestItemItem) getItem(position - 1);

          nameText.setText(stockRequestItemItem.getToItemName());
          stockText.setText("请求库存 " + stockRequestItemItem.getRequestStock());
          variationText.setText(stockRequestItemItem.getItemVariation());
        }
      }


      return cell;
    }
  }

  // Button Press Events
  public void shopPress(View view) {
    // The context menu is registered only while it opens, so other presses on the view never show
    // it.
    if (shops != null) {
      registerForContextMenu(view);
      openContextMenu(view);
      unregisterForContextMenu(view);
    }
  }

  public void backButtonPress(View view) {
    finish();
  }

  public void addItemButtonPress(View view) {
    Intent intent = new Intent(CreateStockRequestActivity.this, StockRequestSearchItemActivity.class);

    Bundle bundle = new Bundle();
    // The search screen receives the source shop, so items are looked up in that shop.
    bundle.putSerializable("shopItem", selectedShop);
    intent.putExtras(bundle);

    startActivityForResult(intent, ACTIVITY_SEARCH_ITEM);
  }

  public void addNotesButtonPress(View view) {
    Intent intent = new Intent(CreateStockRequestActivity.this, StockRequestNoteActivity.class);

    Bundle bundle = new Bundle();
    bundle.putString("notes", stockRequestItem.getNotes());
    intent.putExtras(bundle);

    startActivityForResult(intent, ACTIVITY_EDIT_NOTE);
  }

  public void submitButtonPress(View view) {

    // A request must hold 1 to 100 items, and notes alone are not enough to submit.
    if (stockRequestItem.getItems().size() == 0) {
      Toast toast = Toast.makeText(getApplicationContext(), "库存调配请求没有任何商品", Toast.LENGTH_LONG);
      toast.show();
      return;
    } else if (stockRequestItem.getItems().size() > 100) {
      Toast toast = Toast.makeText(getApplicationContext(), "库存调配商品数量已达上限，单个库存调配请求最多包含100个商品。", Toast.LENGTH_LONG);
      toast.show();
      return;
    }

    // These four lists are built in parallel, so index i in each describes the same item.
    ArrayList<String> fromItemIdList = new ArrayList<String>();
    ArrayList<String> toItemIdList = new ArrayList<String>();
    ArrayList<String> itemVariationList = new ArrayList<String>();
    ArrayList<String> requestStockList = new ArrayList<String>();

    for (StockRequestItemItem item : stockRequestItem.getItems()) {
      fromItemIdList.add(item.getFromItemId());
      toItemIdList.add(item.getToItemId());
      itemVariationList.add(item.getItemVariation());
      requestStockList.add(item.getRequestStock());
    }

    dialog = new ProgressDialog(CreateStockRequestActivity.this);
    dialog.setMessage("提交中, 请稍等 ...");
    // A dialog that can't be cancelled stops a second submit while the request is in flight.
    dialog.setCancelable(false);
    dialog.setIndeterminate(true);
    dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
    dialog.show();

    ServiceAdapter serviceAdapter = new ServiceAdapter("create_stock_request/create_request", true, new ServiceAdapter.Listener() {
      @Override
      public void onComplete(String result, JSONObject jsonContent) {

        if (result.equals("SUCCESS")) {
          try {
            JSONObject resultData = jsonContent.getJSONObject("return_data");
            StockRequestItem serverStockRequestItem = new StockRequestItem(resultData);

            // A positive id means the request was created. "-2" parses to -2, fails the positive
            // test and gets its own message, and any other value is a failure. A non-numeric id
            // throws and reaches the catch below.
            if (Integer.valueOf(serverStockRequestItem.getStockRequestId()) > 0) {

              Bundle bundle = new Bundle();
              bundle.putSerializable("requestItem", serverStockRequestItem);
              Intent returnIntent = new Intent();
              returnIntent.putExtras(bundle);
              setResult(RESULT_OK, returnIntent);
              finish();
            } else if (serverStockRequestItem.getStockRequestId().equals("-2")) {
              dialog.dismiss();

              Toast toast = Toast.makeText(getApplicationContext(), "操作过于频繁，请稍后再试。", Toast.LENGTH_LONG);
              toast.show();
            } else {
              dialog.dismiss();
              Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG);
              toast.show();
            }

          } catch (Exception exception) {
            dialog.dismiss();
            Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG);
            toast.show();
          }
        } else {
          dialog.dismiss();
          Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG);
          toast.show();
        }
      }
    });

    // The item fields are sent as Object arrays alongside the shop ids and notes.
    serviceAdapter.execute(new Pair<String, String>("from_shop_id", stockRequestItem.getFromShopId()),
                           new Pair<String, String>("to_shop_id", stockRequestItem.getToShopId()),
                           new Pair<String, String>("notes", stockRequestItem.getNotes()),
                           new Pair<String, Object[]>("from_item_ids", fromItemIdList.toArray()),
                           new Pair<String, Object[]>("to_item_ids",toItemIdList.toArray()),
                           new Pair<String, Object[]>("item_variations", itemVariationList.toArray()),
                           new Pair<String, Object[]>("request_stocks", requestStockList.toArray()));
  }
}
