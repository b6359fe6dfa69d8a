/*
 * Lets the user pick a category and a product state as a filter and returns both choices to the
 * caller. The caller passes "categories", "selectedCategory" and "selectedState"; a category of
 * "-1" and an empty state both mean all, and the buttons then show the all label. Both buttons
 * share one context-menu callback, so each button press first records in showingMenu which menu to
 * build, and onContextItemSelected reads the same flag to decide which choice changed. The OK
 * button returns the two values with RESULT_OK, while back finishes without setting a result.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.cyvefen.android.R;
import com.cyvefen.android.data.CategoryItem;

import java.util.ArrayList;

public class FilterItemsActivity extends AppCompatActivity {

    // ------ Constants
    private static final int CATEGORY_MENU = 660;
    /**
     * showingMenu starts at 0, matching neither constant, so a menu opened by long press before
     * either button is tapped holds only the cancel entry.
     */
    private static final int STATE_MENU = 661;

    // ------ UI Objects
    private Button categoryButton, stateButton;

    // ------ Data Referencing Objects
    private int showingMenu;
    private ArrayList<CategoryItem> cateList = null;
    /**
     * "-1" and "" are the all values; onCreate overwrites both with the caller's extras, which
     * must be present.
     */
    private String selectedCategory = "-1";
    private String selectedState = "";


    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_items);

        // ---- Bundle Data
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // ---- Get Passed Data
        cateList = (ArrayList<CategoryItem>) bundle.getSerializable("categories");
        selectedCategory = bundle.getString("selectedCategory");
        selectedState = bundle.getString("selectedState");

        // ---- Get Relevant Interface Objects
        categoryButton = (Button)findViewById(R.id.filterItemsCategoryButton);
        registerForContextMenu(categoryButton);
        stateButton = (Button)findViewById(R.id.filterItemsStateButton);
        registerForContextMenu(stateButton);

        // ---- Set Category
        if (selectedCategory.equals("-1")) {
            categoryButton.setText("全部");
        } else {
            for(CategoryItem cItem : cateList) {
                if (selectedCategory.equals(cItem.getCategoryId())) {
                    categoryButton.setText(cItem.getCategoryName());
                }
            }
        }

        // ---- Set Status
        if (selectedState.equals("")) {
            stateButton.setText("全部");
        } else {
            stateButton.setText(selectedState);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // ---- Display Categories Menu Option
        if (showingMenu == CATEGORY_MENU) {
            menu.setHeaderTitle("选择种类");
            // All entries share the button's view id, so selections are told apart by title; the
            // all entry comes first in both menus.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "全部");
            for(CategoryItem item : cateList) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, item.getCategoryName());
            }
        } else if (showingMenu == STATE_MENU) {
            menu.setHeaderTitle("选择状态");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "全部");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "销售中");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "推荐");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "已下架");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "断货中");
        }

        // The cancel entry is added to every menu, including the one built when showingMenu is
        // unset.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // ---- Cancel Does Nothing
        if (item.getTitle().toString().equals("取消"))
            return false;

        // ---- Get Category Change
        if (showingMenu == CATEGORY_MENU) {

            // ---- Check Category
            if (item.getTitle().equals("全部")) {
                // The all entry maps back to "-1" rather than storing its title.
                categoryButton.setText("全部");
                selectedCategory = "-1";
            } else {
                // Matching by name with no break means that duplicate category names resolve to
                // the id of the last one.
                for(CategoryItem cItem : cateList) {
                    if (item.getTitle().equals(cItem.getCategoryName())) {

                        // ---- Change Selected Item
                        categoryButton.setText(cItem.getCategoryName());
                        selectedCategory = cItem.getCategoryId();
                    }
                }
            }
        } else if (showingMenu == STATE_MENU) {

            // ---- Select State
            if (item.getTitle().toString().equals("全部")) {
                stateButton.setText("全部");
                selectedState = "";
            } else {
                // Any other state title is stored as is, so picking the second state entry sets
                // selectedState to that display string, which the caller then receives.
                stateButton.setText(item.getTitle().toString());
                selectedState = item.getTitle().toString();
            }
        }

        // True is returned whether or not a title matched, and an unmatched title leaves the
        // selection as it was.
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public void filterItemsBackButtonPress(View view) {
        // Finishing without setResult gives the caller RESULT_CANCELED, so the caller keeps its
        // previous filter.
        finish();
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public void filterItemsCategoryButtonPress(View view) {
        showingMenu = CATEGORY_MENU;
        openContextMenu(view);
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public void filterItemsStateButtonPress(View view) {
        showingMenu = STATE_MENU;
        openContextMenu(view);
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public void filterItemsOKButtonPress(View view) {
        // Both strings are returned as stored, with "-1" and "" still meaning all.
        Bundle resData = new Bundle();
        resData.putString("selectedCategory", selectedCategory);
        resData.putString("selectedState", selectedState);

        // ---- Create Intent
        Intent intent = new Intent();
        intent.putExtras(resData);

        // ---- Set Result
        setResult(RESULT_OK, intent);
        finish();
    }
}
