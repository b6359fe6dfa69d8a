/*
 * Lets a user view the categories of the current shop and reorder, add and edit them, with the
 * changes sent to the server. loadData fills categoryList from the server. refreshUI regroups
 * categoryList into parents followed by their children and writes that order into
 * flatCategoryItems, which the list adapter shows. A move reorders that grouped view, rebuilds
 * categoryList in the same order, refreshes the screen and sends the new id order, putting the old
 * list back if the server refuses. Results from the create and edit screens are merged into
 * categoryList, and on exit the whole list is handed back to the caller.
 */
package com.cyvefen.android.activity.category;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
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

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends BasicActivity {
    /**
     * Request codes that let onActivityResult tell a returning create screen from a returning edit
     * screen.
     */
    private final static int ACTIVITY_CREATE_CATEGORY = 0x0152;
    private final static int ACTIVITY_EDIT_CATEGORY = 0x02d7;

    private ImageButton backButton;

    private LinearLayout addButtonLayout;

    private ListView categoryListView;
    private ProgressBar loadingProgressBar;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private CategoryListAdapter categoryListAdapter;

    /**
     * Master list handed to the create and edit screens and returned on exit. After a move it
     * holds each top-level item followed by its children.
     */
    private ArrayList<CategoryItem> categoryList = new ArrayList<>();
    /**
     * Display order behind the adapter. The adapter keeps this same list object, so it must be
     * cleared and refilled, never reassigned.
     */
    private ArrayList<CategoryItem> flatCategoryItems = new ArrayList<>();
    /** categoryList as it was before the last move, put back if the server does not take the move. */
    private ArrayList<CategoryItem> categoryListBeforeMove = new ArrayList<>();
    /**
     * Set by a row's move button just before the context menu opens; the move methods act on it.
     */
    private CategoryItem selectedItem;
    /**
     * True only after a successful load, so an empty or half-loaded list is never returned as the
     * result.
     */
    private boolean categoryLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         setContentView(R.layout.activity_category);

        loadingProgressBar = (ProgressBar) findViewById(R.id.categoryProgressBar);
        backButton = (ImageButton) findViewById(R.id.categoryBackButton);
        addButtonLayout = (LinearLayout) findViewById(R.id.categoryAddButtonLayout);
        categoryListView = (ListView) findViewById(R.id.categoryListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.categoryContentContainer), getLayoutInflater());

        // Created once over flatCategoryItems; later changes reach the screen through
        // notifyDataSetChanged in refreshUI.
        categoryListAdapter = new CategoryListAdapter(flatCategoryItems);
        categoryListView.setAdapter(categoryListAdapter);

        loadData();
     }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only directions that selectedItem can take are offered. The cancel entry is always
        // added.
        if(canShowMoveUpButton(selectedItem))
            menu.add(0, v.getId(), 0, "上移");
        if(canShowMoveDownButton(selectedItem))
            menu.add(0, v.getId(), 0, "下移");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Entries carry no distinct ids, so the action is chosen by comparing the title text with
        // the labels added in onCreateContextMenu.
        if(item.getTitle().equals("上移")){
            moveUpCategory();
        } else if(item.getTitle().equals("下移")) {
            moveDownCategory();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case ACTIVITY_CREATE_CATEGORY:
                if(resultCode == RESULT_OK) {
                    // A new category is appended at the end of categoryList. refreshUI then places
                    // it under its parent, or at the end of the top level.
                    Bundle bundle = data.getExtras();
                    CategoryItem categoryItem = (CategoryItem)bundle.getSerializable("categoryItem");
                    categoryList.add(categoryItem);
                    refreshUI();
                }
                break;
            case ACTIVITY_EDIT_CATEGORY:
                if(resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    CategoryItem returnCategoryItem = (CategoryItem)bundle.getSerializable("categoryItem");
                    // Matches by id. An update replaces the element in place, which keeps the list
                    // size unchanged, so the loop can go on. A delete changes the size, so it
                    // breaks at once; going on iterating would throw
                    // ConcurrentModificationException.
                    for(CategoryItem categoryItem : categoryList) {
                        if(returnCategoryItem.getCategoryId().equals(categoryItem.getCategoryId())) {
                            if(bundle.getString("action").equals("update")) {
                                categoryList.set(categoryList.indexOf(categoryItem), returnCategoryItem);
                            } else if(bundle.getString("action").equals("delete")) {
                                categoryList.remove(categoryItem);
                                break;
                            }
                        }
                    }
                    refreshUI();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // If loading never succeeded, no result is set, and the caller gets the default
        // RESULT_CANCELED.
        if(categoryLoaded) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categoryList);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Builds the two-level view: items whose parent id is "0" become top-level, and each gets the
     * items naming it as parent, in categoryList order. Example: [A(0), B(A), C(0), D(C), E(A)]
     * gives [A{B,E}, C{D}]. The subcategory lists live on the shared CategoryItem objects, so each
     * call rewrites them.
     */
    private ArrayList<CategoryItem> getStructuredCategoryItems() {
        ArrayList<CategoryItem> categoryItems = new ArrayList<>();
        for(CategoryItem categoryItem : categoryList) {
            if(categoryItem.getParentCategoryId().equals("0"))
                categoryItems.add(categoryItem);
        }
        for(CategoryItem categoryItem : categoryItems) {
            // Cleared first because these lists persist on the items between calls; without this,
            // every call would add the children again.
            categoryItem.getSubcategories().clear();
            for(CategoryItem item : categoryList) {
                if(categoryItem.getCategoryId().equals(item.getParentCategoryId()))
                    categoryItem.getSubcategories().add(item);
            }
        }
        return categoryItems;
    }

    /**
     * Returns false only when the item is first among its siblings, either first at the top level
     * or first child of its parent. With A{B,E}, both A and B give false and E gives true. An id
     * found nowhere gives true.
     */
    public boolean canShowMoveUpButton(CategoryItem item) {
        ArrayList<CategoryItem> structuredCategoryItems = getStructuredCategoryItems();
        for(int i = 0; i < structuredCategoryItems.size(); i++) {
            CategoryItem categoryItem = structuredCategoryItems.get(i);
            if(item.getCategoryId().equals(categoryItem.getCategoryId()) && i == 0)
                return false;
            for(int j = 0; j < categoryItem.getSubcategories().size(); j++) {
                CategoryItem subItem = categoryItem.getSubcategories().get(j);
                if(item.getCategoryId().equals(subItem.getCategoryId()) && j == 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Mirror of canShowMoveUpButton: false only for the last top-level item or the last child of a
     * parent. With A{B,E}, C{D}, the items C, E and D give false.
     */
    public boolean canShowMoveDownButton(CategoryItem item) {
        ArrayList<CategoryItem> structuredCategoryItems = getStructuredCategoryItems();
        for(int i = 0; i < structuredCategoryItems.size(); i++) {
            CategoryItem categoryItem = structuredCategoryItems.get(i);
            if(item.getCategoryId().equals(categoryItem.getCategoryId()) && i == structuredCategoryItems.size() - 1)
                return false;
            for(int j = 0; j < categoryItem.getSubcategories().size(); j++) {
                CategoryItem subItem = categoryItem.getSubcategories().get(j);
                if(item.getCategoryId().equals(subItem.getCategoryId()) && j == categoryItem.getSubcategories().size() - 1)
                    return false;
            }
        }

        return true;
    }

    /**
     * Swaps selectedItem with its previous sibling in the grouped view. A top-level item swaps
     * with the top-level item before it, and a child swaps only within its parent's subcategories,
     * so a child never changes parent.
     */
    private void moveUpCategory() {
        //get proper category items list
        ArrayList<CategoryItem> structuredCategoryItems = getStructuredCategoryItems();
        //move up the selected item
        for(int i = 0; i < structuredCategoryItems.size(); i++) {
            CategoryItem item = structuredCategoryItems.get(i);
            // The i > 0 check means a first top-level item is never swapped; the code falls
            // through to searching its children instead.
            if(selectedItem.getCategoryId().equals(item.getCategoryId()) && i > 0) {
                Collections.swap(structuredCategoryItems, i, i - 1);
                break;
            } else {
                for(int j = 0; j < item.getSubcategories().size(); j++) {
                    CategoryItem subItem = item.getSubcategories().get(j);
                    if(selectedItem.getCategoryId().equals(subItem.getCategoryId()) && j > 0) {
                        Collections.swap(item.getSubcategories(), j, j - 1);
                        break;
                    }
                }
            }
        }
        //refresh category list
        categoryListBeforeMove = new ArrayList<>(categoryList);
        // categoryList is rebuilt as parent, children, next parent, and so on, so it matches the
        // order the screen shows. The refreshUI call that follows must run before
        // updateCategoryPositions, because the ids sent are read from flatCategoryItems.
        categoryList.clear();
        for(int i = 0; i < structuredCategoryItems.size(); i++) {
            CategoryItem item = structuredCategoryItems.get(i);
            categoryList.add(item);
            for(int j = 0; j < item.getSubcategories().size(); j++) {
                CategoryItem subItem = item.getSubcategories().get(j);
                categoryList.add(subItem);
            }
        }

        //refresh UI
        refreshUI();
        //update category positions on the server
        updateCategoryPositions();
    }

    /**
     * Same steps as moveUpCategory, but the swap is with the next sibling. A last top-level item
     * or a last child is left in place.
     */
    private void moveDownCategory() {
        //get proper category items list
        ArrayList<CategoryItem> structuredCategoryItems = getStructuredCategoryItems();
        //move down the selected item
        for(int i = 0; i < structuredCategoryItems.size(); i++) {
            CategoryItem item = structuredCategoryItems.get(i);
            // Bound is size - 1, so a swap with i + 1 always stays inside the list.
            if(selectedItem.getCategoryId().equals(item.getCategoryId()) && i < structuredCategoryItems.size() - 1) {
                Collections.swap(structuredCategoryItems, i, i + 1);
                break;
            } else {
                for(int j = 0; j < item.getSubcategories().size(); j++) {
                    CategoryItem subItem = item.getSubcategories().get(j);
                    if(selectedItem.getCategoryId().equals(subItem.getCategoryId()) && j < item.getSubcategories().size() - 1) {
                        Collections.swap(item.getSubcategories(), j, j + 1);
                        break;
                    }
                }
            }
        }
        //refresh category list
        categoryListBeforeMove = new ArrayList<>(categoryList);
        // Rebuilt in grouped order, for the same reason as in moveUpCategory, before refreshUI and
        // the server call.
        categoryList.clear();
        for(int i = 0; i < structuredCategoryItems.size(); i++) {
            CategoryItem item = structuredCategoryItems.get(i);
            categoryList.add(item);
            for(int j = 0; j < item.getSubcategories().size(); j++) {
                CategoryItem subItem = item.getSubcategories().get(j);
                categoryList.add(subItem);
            }
        }

        //refresh UI
        refreshUI();
        //update category positions on the server
        updateCategoryPositions();
    }

    /**
     * Sends every id in display order. The list, the add button and the back button stay blocked
     * until the response arrives, so no second reorder or exit overlaps the request. They are
     * restored on any result, and on failure the order before the move is too.
     */
    private void updateCategoryPositions() {
        categoryListView.setEnabled(false);
        addButtonLayout.setEnabled(false);
        loadingProgressBar.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);

        // Every id is sent in current display order, not only the two swapped ones. Example: after
        // moving C above A, the order sent is C, D, A, B, E.
        ArrayList<String> categoryIds = new ArrayList<>();
        for(CategoryItem categoryItem : flatCategoryItems) {
            categoryIds.add(categoryItem.getCategoryId());
        }
        new ServiceAdapter("category/update_categories_position", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject data) {
                        // Controls are restored before the result is checked, so the screen is
                        // usable again after both success and failure.
                        categoryListView.setEnabled(true);
                        addButtonLayout.setEnabled(true);
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        // Any result other than "SUCCESS" puts back the snapshot taken before the
                        // move. refreshUI then regroups from it, which also resets the subcategory
                        // lists on the shared items.
                        if(!result.equals("SUCCESS")) {
                            categoryList.clear();
                            categoryList.addAll(categoryListBeforeMove);
                            refreshUI();
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("category_ids", categoryIds.toArray())
        );
    }

    /**
     * Recomputes the grouping from categoryList on every call, so it works the same after loading,
     * creating, editing, deleting, moving or rolling back.
     */
    private void refreshUI() {
        ArrayList<CategoryItem> structuredCategoryItems = getStructuredCategoryItems();
        flatCategoryItems.clear();
        for(CategoryItem categoryItem : structuredCategoryItems) {
            flatCategoryItems.add(categoryItem);
            flatCategoryItems.addAll(categoryItem.getSubcategories());
        }

        // When the list is empty, a message replaces the list view. Items whose parent is neither
        // "0" nor a top-level id count as not empty here, though they are left out of
        // flatCategoryItems.
        if(categoryList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
            categoryListView.setVisibility(View.VISIBLE);
            categoryListAdapter.notifyDataSetChanged();
        } else {
            categoryListView.setVisibility(View.GONE);
            loadingIndicatorHelper.showLoadingIndicator("您没有创建任何商品种类", false);
        }
    }

    /**
     * Items are appended to categoryList as parsed. If parsing fails midway, the items parsed so
     * far stay in the list, but categoryLoaded stays false and the failure message is shown.
     */
    private void loadData() {
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        new ServiceAdapter("category/get_categories", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject data) {
                        if(result.equals("SUCCESS")) {
                            try {
                                JSONArray categoriesJson = data.getJSONArray("return_data");
                                for(int i = 0; i < categoriesJson.length(); i++) {
                                    JSONObject json = categoriesJson.getJSONObject(i);
                                    // CategoryItem is built from each JSON object; any exception
                                    // from it or from reading "return_data" falls to the catch
                                    // below.
                                    CategoryItem categoryItem = new CategoryItem(json);
                                    categoryList.add(categoryItem);
                                }
                                categoryLoaded = true;
                                refreshUI();
                            } catch(Exception e) {
                                loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                            }
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    }
                }).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    /**
     * Same exit path as onBackPressed, for the on-screen back button.
     */
    public void backButtonPress(View v) {
        if(categoryLoaded) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("categoryItems", categoryList);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * The full list goes to the create screen so it can offer the existing top-level categories as
     * parents.
     */
    public void addButtonPress(View v) {
        Intent intent = new Intent(this, CreateCategoryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("categoryItems", categoryList);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_CREATE_CATEGORY);
    }

    /**
     * Adapter over the list it is given, here flatCategoryItems. Rows show top-level or child
     * style, a tap on the name opens the edit screen, and a move button is shown where a move is
     * possible.
     */
    public class CategoryListAdapter extends BaseAdapter {
        private ArrayList<CategoryItem> mList;

        public CategoryListAdapter(ArrayList<CategoryItem> list) {
            super();
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids are not stable across reorders.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no view state
            // carries over between items.
            View view = getLayoutInflater().inflate(R.layout.listview_category_cell, parent, false);

            TextView categoryCellNameText = (TextView) view.findViewById(R.id.categoryCellNameText);
            LinearLayout categoryCellSubcategoryView = (LinearLayout) view.findViewById(R.id.categoryCellSubcategoryView);
            TextView categoryCellSubcategoryNameText = (TextView) view.findViewById(R.id.categoryCellSubcategoryNameText);
            Button categoryCellMoveButton = (Button) view.findViewById(R.id.categoryCellMoveButton);

            CategoryItem categoryItem = (CategoryItem)getItem(position);


            // Parent id "0" selects the top-level name view; any other parent selects the indented
            // subcategory view. Only one of the two is visible.
            if(categoryItem.getParentCategoryId().equals("0")) {
                categoryCellNameText.setVisibility(View.VISIBLE);
                categoryCellSubcategoryView.setVisibility(View.GONE);
                categoryCellNameText.setText(categoryItem.getCategoryName());
                categoryCellNameText.setTag(position);
                categoryCellNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position comes from the tag and is looked up in flatCategoryItems at
                        // click time. The edit screen gets both the item and the full list.
                        int position = (Integer) v.getTag();
                        CategoryItem item = flatCategoryItems.get(position);
                        Intent intent = new Intent(CategoryActivity.this, EditCategoryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("categoryItems", categoryList);
                        bundle.putSerializable("categoryItem", item);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_EDIT_CATEGORY);
                    }
                });
            } else {
                categoryCellNameText.setVisibility(View.GONE);
                categoryCellSubcategoryView.setVisibility(View.VISIBLE);
                categoryCellSubcategoryNameText.setText(categoryItem.getCategoryName());
                categoryCellSubcategoryNameText.setTag(position);
                categoryCellSubcategoryNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        CategoryItem item = flatCategoryItems.get(position);
                        Intent intent = new Intent(CategoryActivity.this, EditCategoryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("categoryItems", categoryList);
                        bundle.putSerializable("categoryItem", item);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_EDIT_CATEGORY);
                    }
                });
            }
            // The button is hidden only when neither direction is possible, that is, when the item
            // is both first and last among its siblings, such as an only child.
            if(!canShowMoveUpButton(categoryItem) && !canShowMoveDownButton(categoryItem)) {
                categoryCellMoveButton.setVisibility(View.GONE);
            } else {
                categoryCellMoveButton.setTag(position);
                categoryCellMoveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer)v.getTag();
                        // Checked against the current size because the list may have changed since
                        // this row was bound.
                        if(position >= 0 && position < flatCategoryItems.size()) {
                            selectedItem = flatCategoryItems.get(position);
                            // Registered only for this call, so the menu opens from the button tap
                            // and a long press on the button does not open it again.
                            registerForContextMenu(v);
                            openContextMenu(v);
                            unregisterForContextMenu(v);
                        }
                    }
                });
            }

            return view;
        }
    }
}
