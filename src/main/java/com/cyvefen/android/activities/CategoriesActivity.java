/*
 * Lists a shop's product categories fetched from the service and lets the user open, add or delete
 * them. onCreate hides the list and calls loadCategories, and ServiceAdapter replies through
 * mhandler, whose message names the call under "func"; the category-list reply builds the adapter
 * and attaches the click and long-click listeners. A tap opens the edit screen and the add button
 * opens the create screen, both with request code 90, and onActivityResult patches itemList in
 * place from the returned "action" and item. A long press stores longPressedItem and opens the
 * context menu, whose delete choice sets processing and sends the delete call.
 * refreshLoadingIndicatorHelper then switches between the list and an empty-state message.
 */
package com.cyvefen.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.category.CreateCategoryActivity;
import com.cyvefen.android.activity.category.EditCategoryActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;

import java.util.ArrayList;

public class CategoriesActivity extends AppCompatActivity {

    /**
     * Stays null until the first category-list reply arrives. The adapter holds this same list
     * object, so removals and inserts made here show once notifyDataSetChanged is called.
     */
    private ArrayList<CategoryItem> itemList = null;
    private CategoryListAdapter categoryListAdapter;
    private ListView categoryListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Set by the long-click listener and read twice: when the delete choice sends its call, and
     * when the delete reply removes it from itemList. The processing flag blocks a new long press
     * in between, so both reads see the same item.
     */
    private CategoryItem longPressedItem;
    private boolean processing = false;

    /**
     * Receives every ServiceAdapter reply for this screen. Each message's data bundle names the
     * call in "func" and carries the result in "retData", or for errors an optional "statusError".
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String func = bundle.getString("func");

            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(CategoriesActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(CategoriesActivity.this, statusError);
                }

                // Clearing processing lets long presses work again after a failed delete. The
                // refresh shows the empty message if no list had loaded yet.
                processing = false;
                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_GET_CATEGORY_LIST)) {

                // Replaces the list wholesale and builds a fresh adapter around it, so the later
                // in-place edits in onActivityResult and in the delete reply go through this
                // categoryListAdapter.
                itemList = (ArrayList<CategoryItem>)bundle.getSerializable("retData");

                categoryListAdapter = new CategoryListAdapter(itemList);
                categoryListView.setAdapter(categoryListAdapter);

                categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        CategoryItem item = (CategoryItem)parent.getItemAtPosition(position);

                        Intent intent = new Intent(CategoriesActivity.this, EditCategoryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("categoryItem", item);
                        // Both the tapped item and the full list are passed under separate keys.
                        // The edit screen's result comes back to onActivityResult under request
                        // code 90.
                        bundle.putSerializable("categoryItems", itemList);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 90);
                    }
                });

                categoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        if (!processing) {
                            longPressedItem = (CategoryItem) parent.getItemAtPosition(position);

                            // The list must be registered before openContextMenu can show the menu
                            // built in onCreateContextMenu. Returning true consumes the long
                            // press, so no item click follows it.
                            registerForContextMenu(parent);
                            openContextMenu(parent);
                        }
                        return true;
                    }
                });

                refreshLoadingIndicatorHelper();
            } else if (func.equals(ServiceAdapter.RPC_DELETE_CATEGORY)) {
                String result = bundle.getString("retData");

                if (result.equals("SUCCESS")) {
                    // Removes the object stored at long press, so the reply is assumed to belong
                    // to the last delete sent.
                    itemList.remove(longPressedItem);
                    categoryListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                }

                processing = false;
                refreshLoadingIndicatorHelper();
            }
        }
    };

    public CategoriesActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        categoryListView = (ListView)findViewById(R.id.categoryListView);
        // Hidden until refreshLoadingIndicatorHelper finds a non-empty list.
        categoryListView.setVisibility(View.GONE);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.categoryContentContainer), getLayoutInflater());

        loadCategories();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("确认删除所选中种类");
        // Both entries use the list view's id as their item id, so onContextItemSelected can tell
        // them apart only by title.
        menu.add(0, v.getId(), 0, "删除");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        boolean bRet = true;

        // Matches the title added in onCreateContextMenu. The cancel entry returns false so the
        // default handling runs.
        if (item.getTitle().toString().equals("删除")) {
            processing = true;
            // The reply reaches mhandler as RPC_DELETE_CATEGORY, which removes longPressedItem and
            // clears processing.
            ServiceAdapter.deleteCategory(AppGlobal.getInstance().getShopInfo().getShopId(), longPressedItem.getCategoryId(), mhandler);
        } else {
            bRet = false;
        }

        return bRet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (90) : {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle res = data.getExtras();
                    // The built create screen hands back no action; the edit screen names its
                    // action in lower case.
                    String action = res.getString("action", "ADD");

                    // UPDATE copies only the new name onto the entry in itemList that has the same
                    // category id.
                    if (action.equalsIgnoreCase("UPDATE")) {
                        CategoryItem item = (CategoryItem) res.getSerializable("categoryItem");

                        // Breaks on the first id match, so at most one entry is changed.
                        for (CategoryItem cItem : itemList) {
                            if (item.getCategoryId().equals(cItem.getCategoryId())) {
                                cItem.setCategoryName(item.getCategoryName());
                                categoryListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else if (action.equalsIgnoreCase("DELETE")) {
                        CategoryItem item = (CategoryItem) res.getSerializable("categoryItem");

                        for (CategoryItem cItem : itemList) {
                            if (item.getCategoryId().equals(cItem.getCategoryId())) {
                                // The break right after the removal keeps the for-each iterator
                                // from being used after the list has changed.
                                itemList.remove(cItem);
                                categoryListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        // Refreshing shows the empty message if this removed the last category.
                        refreshLoadingIndicatorHelper();
                    } else if (action.equals("ADD") && itemList != null) {
                        // ADD is skipped until a list reply has set itemList, and an id already
                        // present is not added again. For example, a returned id that matches none
                        // of 3 entries grows the list to 4, with the new item at index 0.
                        Boolean exists = false;
                        CategoryItem item = (CategoryItem) res.getSerializable("categoryItem");

                        for (CategoryItem cItem : itemList) {
                            if (item.getCategoryId().equals(cItem.getCategoryId())) {
                                exists = true;
                                break;
                            }
                        }

                        if (exists == false) {
                            itemList.add(0, item);
                            categoryListAdapter.notifyDataSetChanged();
                        }

                        // Refreshing reveals the list if it had been empty before this add.
                        refreshLoadingIndicatorHelper();
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the list only when itemList holds at least one item. A null list (not loaded yet, or
     * the load failed) and an empty list both show the static message and hide the list.
     */
    private void refreshLoadingIndicatorHelper() {
        if ((itemList != null) && (itemList.size() > 0)) {
            loadingIndicatorHelper.hideLoadingIndicator();
            categoryListView.setVisibility(View.VISIBLE);
        } else {
            loadingIndicatorHelper.showStaticMessage("您没有创建任何商品种类");
            categoryListView.setVisibility(View.GONE);
        }
    }

    private void loadCategories() {
        // The reply, or a service error, comes back to mhandler.
        ServiceAdapter.getCategoryList(AppGlobal.getInstance().getShopInfo().getShopId(), false, true, mhandler);
    }

    public void categoriesBackButtonPress(View view) {
        finish();
    }

    public void categoriesAddButtonPress(View view) {
        Intent intent = new Intent(CategoriesActivity.this, CreateCategoryActivity.class);
        // itemList may still be null here if no list reply has arrived. The created item returns
        // to onActivityResult under the same request code 90 as edits.
        intent.putExtra("categoryItems", itemList);
        startActivityForResult(intent, 90);
    }

    /**
     * Reads straight from the list it was given, not a copy, so changes to itemList appear after
     * notifyDataSetChanged. Item ids are simply positions.
     */
    public class CategoryListAdapter extends BaseAdapter {

        private ArrayList<CategoryItem> mList;

        public CategoryListAdapter(ArrayList<CategoryItem> itemList) {
            super();
            mList = itemList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so rows are never
            // recycled.
            View row = getLayoutInflater().inflate(R.layout.listview_category_cell, parent, false);

            TextView nameLbl = (TextView)row.findViewById(R.id.categoryCellNameText);

            CategoryItem item = (CategoryItem) getItem(position);
            nameLbl.setText(item.getCategoryName());

            return row;
        }
    }
}
