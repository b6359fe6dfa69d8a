/*
 * Lists a shop's shortlisted POS items and lets the user reorder, delete and add them.
 * shortlistItemList is one list shared by the activity and its adapter, so every change shows up
 * after notifyDataSetChanged or refreshUI. A cell's move or delete button first stores the tapped
 * item in selectedItem. The context menu, the move methods, the delete dialog and their service
 * callbacks all read that field afterwards. Moves and deletes change the list locally, then call
 * the service, and undo the local change when the status is not SUCCESS; new items come back from
 * AddPosShortlistItemActivity as an activity result and are appended.
 */
package com.cyvefen.android.activity.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.PosShortlistItemItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosShortlistItemActivity extends AppCompatActivity {

    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private LinearLayout addButtonLayout;
    private ListView shortlistItemListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private PosShortlistItemAdapter shortlistItemListAdapter;
    private ArrayList<PosShortlistItemItem> shortlistItemList = new ArrayList<PosShortlistItemItem>();
    /**
     * Item the last cell button acted on; it is set before the context menu or delete dialog opens
     * and is still read when the service reply arrives.
     */
    private PosShortlistItemItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_shortlist_item);

        loadingProgressBar = (ProgressBar) findViewById(R.id.posShortlistItemProgressBar);
        backButton = (ImageButton) findViewById(R.id.posShortlistItemBackButton);
        addButtonLayout = (LinearLayout) findViewById(R.id.posShortlistItemAddButtonLayout);
        shortlistItemListView = (ListView) findViewById(R.id.posShortlistItemListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.posShortlistItemContentContainer), getLayoutInflater());

        shortlistItemListAdapter = new PosShortlistItemAdapter(shortlistItemList);
        shortlistItemListView.setAdapter(shortlistItemListAdapter);

        loadData();
    }

    /**
     * Builds the menu for selectedItem, so the move button must set that field just before
     * openContextMenu. The up entry is left out for the first item and the down entry for the
     * last, and the titles double as the action keys checked in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (canShowMoveUpButton(selectedItem))
            menu.add(Menu.NONE, v.getId(), 0, "上移");
        if (canShowMoveDownButton(selectedItem))
            menu.add(Menu.NONE, v.getId(), 0, "下移");
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // Dispatch is by title text, so these strings must stay identical to the ones added in
        // onCreateContextMenu; the cancel entry matches neither and only closes the menu.
        if (item.getTitle().equals("上移"))
            moveUpShortlistItem();
        else if (item.getTitle().equals("下移"))
            moveDownShortlistItem();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; an OK result must carry a serializable posShortlistItem
        // extra, which is appended to the end of the list with no service call made here.
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            PosShortlistItemItem posShortlistItemItem = (PosShortlistItemItem) extras.getSerializable("posShortlistItem");
            shortlistItemList.add(posShortlistItemItem);
            refreshUI();
        }
    }

    /**
     * Returns false only when the item's id equals the first element's id, so an item not found in
     * the list still gets true. Ids are compared with equals, not by object identity.
     */
    public boolean canShowMoveUpButton(PosShortlistItemItem shortlistItem) {
        for (int i = 0; i < shortlistItemList.size(); i++) {
            PosShortlistItemItem item = shortlistItemList.get(i);
            if (item.getPosShortlistItemId().equals(shortlistItem.getPosShortlistItemId()) && i == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counterpart of canShowMoveUpButton for the last position; a one-item list gets false from
     * both, leaving only the cancel entry.
     */
    public boolean canShowMoveDownButton(PosShortlistItemItem shortlistItem) {
        for (int i = 0; i < shortlistItemList.size(); i++) {
            PosShortlistItemItem item = shortlistItemList.get(i);
            if (item.getPosShortlistItemId().equals(shortlistItem.getPosShortlistItemId())
                    && i == shortlistItemList.size() - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps selectedItem with its predecessor, redraws, then asks the service to store the move.
     * Example: an item at index 3 ends up at 2, and a failed reply swaps index 2 with 3 to undo
     * it.
     */
    private void moveUpShortlistItem() {
        for (int i = 0; i < shortlistItemList.size(); i++) {
            PosShortlistItemItem item = shortlistItemList.get(i);
            if (selectedItem.getPosShortlistItemId().equals(item.getPosShortlistItemId()) && i > 0) {
                Collections.swap(shortlistItemList, i, i - 1);
                break;
            }
        }
        refreshUI();
        updateShortlistItemPositions(true);
    }

    /**
     * Swaps selectedItem with its successor, so an item at index 1 moves to 2; a failed reply
     * swaps 2 back with 1.
     */
    private void moveDownShortlistItem() {
        for (int i = 0; i < shortlistItemList.size(); i++) {
            PosShortlistItemItem item = shortlistItemList.get(i);
            if (selectedItem.getPosShortlistItemId().equals(item.getPosShortlistItemId())
                    && i < shortlistItemList.size() - 1) {
                Collections.swap(shortlistItemList, i, i + 1);
                break;
            }
        }
        refreshUI();
        updateShortlistItemPositions(false);
    }

    /**
     * The request carries only the shop id and the item id, not an index; the direction is chosen
     * by the action code. The list, the add button and the back button stay blocked until the
     * reply arrives.
     */
    private void updateShortlistItemPositions(final boolean moveUp) {
        shortlistItemListView.setEnabled(false);
        addButtonLayout.setEnabled(false);
        loadingProgressBar.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        String actionCode = "";
        if (moveUp)
            actionCode = "pos_shortlist_item/move_up";
        else
            actionCode = "pos_shortlist_item/move_down";

        new ServiceAdapter(actionCode, true, new ServiceAdapter.Listener() {
            // Controls come back whatever resultStatus is. On failure the item is moved back.
            public void onComplete(String resultStatus, JSONObject resultJsonObject) {
                shortlistItemListView.setEnabled(true);
                addButtonLayout.setEnabled(true);
                loadingProgressBar.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                if (!resultStatus.equals("SUCCESS")) {
                    int index = shortlistItemList.indexOf(selectedItem);
                    // The undo works from the item's current index: after a move up the item sits
                    // one above its starting place, so it is swapped with index + 1, and after a
                    // move down it is swapped with index - 1.
                    Collections.swap(shortlistItemList, index, moveUp ? index + 1 : index - 1);
                    refreshUI();
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("shortlist_item_id", selectedItem.getPosShortlistItemId()));
    }

    /**
     * Shared redraw step: an empty list hides the ListView and shows the empty-list message
     * through the loading indicator, while any other size hides the indicator and refreshes the
     * rows.
     */
    private void refreshUI() {
        if (shortlistItemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            shortlistItemListView.setVisibility(View.VISIBLE);
            shortlistItemListAdapter.notifyDataSetChanged();
        } else {
            shortlistItemListView.setVisibility(View.GONE);
            loadingIndicatorHelper.showLoadingIndicator("常用商品列表为空", false);
        }
    }

    /**
     * Appends each returned item to shortlistItemList without clearing it first; the list starts
     * empty because onCreate is the only caller. A non-SUCCESS status or a JSON error shows the
     * failure message instead of the list.
     */
    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        new ServiceAdapter("pos_shortlist_item/load", true, new ServiceAdapter.Listener() {
            public void onComplete(String resultStatus, JSONObject resultJsonObject) {
                if (resultStatus.equals("SUCCESS")) {
                    try {
                        JSONArray posShortlistItemJSONArray = resultJsonObject.getJSONArray("return_data");
                        for (int i = 0; i <= posShortlistItemJSONArray.length() - 1; i++) {
                            JSONObject posShortlistItemJSONObject = posShortlistItemJSONArray.getJSONObject(i);
                            PosShortlistItemItem posShortlistItem = new PosShortlistItemItem(posShortlistItemJSONObject);
                            shortlistItemList.add(posShortlistItem);
                        }
                        refreshUI();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    /**
     * Asks for confirmation first; the negative button has no listener, so cancelling only
     * dismisses the dialog and leaves selectedItem and the list unchanged.
     */
    public void deleteShortlistItem() {
        new AlertDialog.Builder(PosShortlistItemActivity.this)
                .setMessage("您确定要删除吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removed locally before the request is sent, and put back at its place
                        // if the request fails. selectedItem is read again below for the item id.
                        final int index = shortlistItemList.indexOf(selectedItem);
                        shortlistItemList.remove(selectedItem);
                        shortlistItemListAdapter.notifyDataSetChanged();

                        // Controls are blocked the same way as during a move until the delete
                        // reply arrives.
                        shortlistItemListView.setEnabled(false);
                        addButtonLayout.setEnabled(false);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.GONE);

                        new ServiceAdapter("pos_shortlist_item/delete", true, new ServiceAdapter.Listener() {
                            public void onComplete(String resultStatus, JSONObject resultJsonObject) {
                                shortlistItemListView.setEnabled(true);
                                addButtonLayout.setEnabled(true);
                                loadingProgressBar.setVisibility(View.GONE);
                                backButton.setVisibility(View.VISIBLE);
                                if (!resultStatus.equals("SUCCESS")) {
                                    // Reinserts at the saved index, which restores the original
                                    // order; refreshUI then makes the ListView visible again,
                                    // since the list is no longer empty.
                                    shortlistItemList.add(index, selectedItem);
                                    refreshUI();
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("shortlist_item_id", selectedItem.getPosShortlistItemId()));
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * onActivityResult does not check request code 90; it handles any OK result.
     */
    public void addButtonPress(View view) {
        Intent intent = new Intent(this, AddPosShortlistItemActivity.class);
        startActivityForResult(intent, 90);
    }

    /**
     * Wraps the activity's own list object, so the activity edits that list directly and only
     * needs to notify the adapter afterwards.
     */
    public class PosShortlistItemAdapter extends BaseAdapter {
        private ArrayList<PosShortlistItemItem> mList;

        public PosShortlistItemAdapter(ArrayList<PosShortlistItemItem> mList) {
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the row id, so ids shift whenever items move or are deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call; convertView is never reused.
            View view = getLayoutInflater().inflate(R.layout.listview_pos_shortlist_item_cell, parent, false);

            TextView posNameView = (TextView) view.findViewById(R.id.posShortlistItemCellPosNameView);
            TextView nameView = (TextView) view.findViewById(R.id.posShortlistItemCellNameView);
            Button moveButton = (Button) view.findViewById(R.id.posShortlistItemCellMoveButton);
            Button deleteButton = (Button) view.findViewById(R.id.posShortlistItemCellDeleteButton);

            PosShortlistItemItem posShortlistItem = (PosShortlistItemItem) getItem(position);

            // Without a POS name, the item name takes the main text and the second line is hidden;
            // otherwise the POS name is the main text and the item name is shown below it.
            if (TextUtils.isEmpty(posShortlistItem.getPosItemName())) {
                posNameView.setText(posShortlistItem.getItemName());
                nameView.setVisibility(View.GONE);
            } else {
                posNameView.setText(posShortlistItem.getPosItemName());
                nameView.setText(posShortlistItem.getItemName());
                nameView.setVisibility(View.VISIBLE);
            }

            // The tag records the row position at bind time. Each listener reads it back and
            // checks it against the current list size, because a delete may have shrunk the list
            // before the row is redrawn.
            moveButton.setTag(position);
            moveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewTag = ((Integer) v.getTag()).intValue();
                    if (viewTag >= 0 && viewTag < shortlistItemList.size()) {
                        selectedItem = shortlistItemList.get(viewTag);
                        // Registering only for this call lets a plain tap open the context menu,
                        // and unregistering right after keeps a long press on the button from
                        // opening it as well.
                        registerForContextMenu(v);
                        openContextMenu(v);
                        unregisterForContextMenu(v);
                    }
                }
            });

            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewTag = ((Integer) v.getTag()).intValue();
                    if (viewTag >= 0 && viewTag < shortlistItemList.size()) {
                        // Set here so that deleteShortlistItem and its dialog callback act on the
                        // tapped row's item.
                        selectedItem = shortlistItemList.get(viewTag);
                        deleteShortlistItem();
                    }
                }
            });

            return view;
        }
    }
}
