/*
 * Loads the shop's categories from the service into a list, shows them through an inner adapter,
 * and keeps that list in step with results from the create and edit screens. onCreate sets up the
 * views and the loading helper, then loadData requests categories for the current shop; on success
 * it fills categoryList, attaches CategoryListAdapter and installs the row click handler that
 * opens the editor. onActivityResult adds, replaces or removes entries in the same categoryList
 * the adapter reads, then notifies the adapter and calls refreshUI, which switches between the
 * list and an empty-state message. The two child screens are told apart by request code.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends BasicActivity {

    /**
     * Shared by reference with CategoryListAdapter, so changes made here appear after
     * notifyDataSetChanged without building a new adapter.
     */
    private ArrayList<CategoryItem> categoryList = new ArrayList<CategoryItem>();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they only
     * need to differ from each other.
     */
    private static final int ACTIVITY_CREATE_CATEGORY = 338;
    private static final int ACTIVITY_EDIT_CATEGORY = 727;

    private ListView categoryListView;
    private CategoryListAdapter categoryListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    /*
    This is the activity that shows all categories list for the shop.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        categoryListView = (ListView)this.findViewById(R.id.categoryListView);

        // The helper overlays the content container and must exist before loadData, which shows it
        // straight away.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)this.findViewById(R.id.categoryContentContainer), getLayoutInflater());

        loadData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {

            case (ACTIVITY_CREATE_CATEGORY) : {
                // -1 is the value of RESULT_OK, so only confirmed creations are applied.
                if (resultCode == -1) {
                    // category created
                    Bundle bundle = data.getExtras();
                    CategoryItem result = (CategoryItem) bundle.getSerializable("categoryItem");
                    categoryList.add(result);
                    // The adapter is still null if the initial load never succeeded, so it is
                    // created here on first use.
                    if (categoryListAdapter == null) {
                        categoryListAdapter = new CategoryListAdapter(categoryList);
                        categoryListView.setAdapter(categoryListAdapter);
                    }
                    categoryListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
            }
            case (ACTIVITY_EDIT_CATEGORY) : {
                if (resultCode == -1) {
                    // category updated or deleted
                    Bundle bundle = data.getExtras();
                    CategoryItem result = (CategoryItem) bundle.getSerializable("categoryItem");
                    // loop through list to find item that was just edited
                    for (CategoryItem item : categoryList) {
                        // Entries are matched by category id rather than by object reference.
                        if (result.getCategoryId().equals(item.getCategoryId())) {
                            if (bundle.getString("action").equals("update")) {
                                // On "update" the matching entry is replaced at the same index, so
                                // its position in the list does not change.
                                categoryList.set(categoryList.indexOf(item), result);
                            }
                            else if (bundle.getString("action").equals("delete")) {
                                // Removing inside a for-each loop would break the iterator on its
                                // next step, so the loop stops right after the removal.
                                categoryList.remove(item);
                                break;
                            }
                        }
                    }
                    // The adapter redraws from the changed list, and refreshUI then shows the
                    // empty-state message if a delete left the list empty.
                    categoryListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
             }

        }
    }

    /**
     * Hides the overlay when there is at least one category; otherwise shows the empty-state
     * message with a second argument of false, unlike the true passed while loading.
     */
    private void refreshUI() {
        if (categoryList.size() > 0)
            loadingIndicatorHelper.hideLoadingIndicator();
        else {
            loadingIndicatorHelper.showLoadingIndicator("您没有创建任何商品种类", false);
        }
    }

    private void loadData() {
        // Every path of the callback replaces this loading message, either through refreshUI or
        // with the failure message.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        ServiceAdapter sa = new ServiceAdapter("category/get_categories", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONArray data = jsonObject.getJSONArray("return_data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            CategoryItem item = new CategoryItem(object);
                            categoryList.add(item);
                        }
                        // The adapter and click listener are set only after the whole array is
                        // parsed, so a parse exception shows the failure message and leaves the
                        // list without an adapter.
                        categoryListAdapter = new CategoryListAdapter(categoryList);
                        categoryListView.setAdapter(categoryListAdapter);
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // The clicked item goes to EditCategoryActivity under
                                // "categoryItem", and its result comes back to the
                                // ACTIVITY_EDIT_CATEGORY branch of onActivityResult.
                                CategoryItem item = (CategoryItem) adapterView.getItemAtPosition(i);
                                Intent intent = new Intent(CategoryActivity.this, EditCategoryActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("categoryItem", item);
                                intent.putExtras(bundle);
                                CategoryActivity.this.startActivityForResult(intent, ACTIVITY_EDIT_CATEGORY);
                            }
                        });
                        refreshUI();
                    }
                    catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                }
                else {
                   loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // The only request parameter is the current shop's id, read from AppGlobal, which must
        // already hold a shop.
        sa.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void addButtonPress(View view) {
        Intent intent = new Intent(CategoryActivity.this, CreateCategoryActivity.class);
        startActivityForResult(intent, ACTIVITY_CREATE_CATEGORY);
    }

    /**
     * Backed directly by categoryList. Item ids are just positions, so they shift when an item is
     * deleted.
     */
    public class CategoryListAdapter extends BaseAdapter {
        private ArrayList<CategoryItem> mList;

        public CategoryListAdapter(ArrayList<CategoryItem> list) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = CategoryActivity.this.getLayoutInflater();
            // Each call inflates a fresh cell and ignores convertView, so no view is reused.
            convertView = inflater.inflate(R.layout.listview_category_cell, parent, false);

            TextView nameText = (TextView)convertView.findViewById(R.id.categoryCellNameText);
            CategoryItem item = (CategoryItem)this.getItem(position);
            nameText.setText(item.getCategoryName());

            return convertView;
        }
    }
}
