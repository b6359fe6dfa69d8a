/*
 * Shows the categories as a flat list in which each top-level category is followed by its
 * subcategories, and returns the tapped category to the caller. refreshUI rebuilds categoryList
 * from sourceCategoryItems; the adapter holds that same list, so any change to the source must be
 * followed by refreshUI. Returning from CategoryActivity with RESULT_OK replaces every category
 * with a positive id by the returned list. The tap, back-key and back-button exits all set
 * RESULT_OK with "categoryItems", so the caller always receives the list as it now stands.
 */
package com.cyvefen.android.activity.category;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.R;
import com.cyvefen.android.data.CategoryItem;

import java.util.ArrayList;

public class SelectItemCategoryActivity extends AppCompatActivity {
    private ArrayList<CategoryItem> sourceCategoryItems = new ArrayList<>();
    /**
     * Display order, shared by reference with the adapter; refreshUI changes it in place and never
     * replaces it, so the adapter sees every rebuild.
     */
    private ArrayList<CategoryItem> categoryList = new ArrayList<>();
    private ListView categoryListView;
    private SelectItemCategoryListAdapter categoryListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item_category);

        Bundle bundle = getIntent().getExtras();
        sourceCategoryItems = (ArrayList<CategoryItem>) bundle.getSerializable("categoryItems");

        categoryListView = (ListView) findViewById(R.id.selectItemCategoryListView);
        categoryListAdapter = new SelectItemCategoryListAdapter(categoryList);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps at positions past the end of categoryList are ignored.
                if (position < categoryList.size()) {
                    CategoryItem categoryItem = (CategoryItem)parent.getItemAtPosition(position);

                    Bundle bundle = new Bundle();
                    // The whole list is returned along with the choice, because it may have been
                    // changed through CategoryActivity.
                    bundle.putSerializable("categoryItems", sourceCategoryItems);
                    bundle.putSerializable("categoryItem", categoryItem);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any OK result is handled here regardless of the request code, and its extras must
        // contain "categoryItems".
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = intent.getExtras();
            ArrayList<CategoryItem> categoryItems = (ArrayList<CategoryItem>)bundle.getSerializable("categoryItems");
            // The loop runs backwards so removals do not shift items that are still to be checked.
            // For ids "0", "3" and "5", only "0" is kept. Integer.valueOf throws on an id that is
            // not a number.
            for(int i = sourceCategoryItems.size() - 1; i >= 0; i--) {
                CategoryItem categoryItem = sourceCategoryItems.get(i);
                if (Integer.valueOf(categoryItem.getCategoryId()) > 0) {
                    sourceCategoryItems.remove(categoryItem);
                }
            }
            // The returned categories are appended after the kept ones, so the id "0" entry stays
            // in front.
            sourceCategoryItems.addAll(categoryItems);

            refreshUI();
        }
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("categoryItems", sourceCategoryItems);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void refreshUI() {
        // Example: A(id 0), B(id 3, parent 0), C(id 5, parent 3) and D(id 7, parent 0) give the
        // main list A, B, D and the display list A, B, C, D. A category whose parent is not
        // top-level is not shown at all.
        ArrayList<CategoryItem> mainCategoryItems = new ArrayList<>();
        for(CategoryItem categoryItem : sourceCategoryItems) {
            if (categoryItem.getCategoryId().equals("0") || categoryItem.getParentCategoryId().equals("0")) {
                mainCategoryItems.add(categoryItem);
            }
        }

        for(CategoryItem categoryItem : mainCategoryItems) {
            // Subcategory lists live on the shared CategoryItem objects, so they are cleared
            // first; otherwise each refresh would add the children again.
            categoryItem.getSubcategories().clear();
            for(CategoryItem innerCategoryItem : sourceCategoryItems) {
                // Without this check, every top-level category (parent "0") would also be listed
                // under the id "0" entry.
                if (!categoryItem.getCategoryId().equals("0")
                        && categoryItem.getCategoryId().equals(innerCategoryItem.getParentCategoryId())) {
                    categoryItem.getSubcategories().add(innerCategoryItem);
                }
            }
        }

        categoryList.clear();
        for(CategoryItem categoryItem : mainCategoryItems) {
            categoryList.add(categoryItem);
            categoryList.addAll(categoryItem.getSubcategories());
        }
        categoryListAdapter.notifyDataSetChanged();
    }

    public void backButtonPress(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("categoryItems", sourceCategoryItems);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void categoryButtonPress(View v) {
        Intent intent = new Intent(this, CategoryActivity.class);
        // The request code 90 is never checked in onActivityResult.
        startActivityForResult(intent, 90);
    }

    public class SelectItemCategoryListAdapter extends BaseAdapter {
        private ArrayList<CategoryItem> mList;

        public SelectItemCategoryListAdapter(ArrayList<CategoryItem> mList) {
            this.mList = mList;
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
            // The position doubles as the id, so ids change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            View view = getLayoutInflater().inflate(R.layout.listview_select_item_category_cell, parent, false);

            TextView mainCategoryText = view.findViewById(R.id.selectItemCategoryCellNameText);
            LinearLayout subcategoryView = view.findViewById(R.id.selectItemCategoryCellSubcategoryView);
            TextView nameText = view.findViewById(R.id.selectItemCategoryCellSubcategoryNameText);

            CategoryItem item = (CategoryItem) getItem(position);
            // A null parent id is treated as top-level.
            if (item.getParentCategoryId() == null || item.getParentCategoryId().equals("0")) {
                mainCategoryText.setVisibility(View.VISIBLE);
                subcategoryView.setVisibility(View.GONE);
                // The id "0" entry is shown with a fixed uncategorized label instead of its stored
                // name.
                if (item.getCategoryId().equals("0")) {
                    mainCategoryText.setText("未分类");
                } else {
                    mainCategoryText.setText(item.getCategoryName());
                }
            } else {
                // Subcategory rows hide the top-level text and show the separate subcategory view.
                mainCategoryText.setVisibility(View.GONE);
                subcategoryView.setVisibility(View.VISIBLE);
                if (item.getCategoryId().equals("0")) {
                    nameText.setText("未分类");
                } else {
                    nameText.setText(item.getCategoryName());
                }
            }

            return view;
        }
    }
}
