/*
 * Shows a form for naming a new category and picking its parent, then asks the server to create
 * it. The parent picker is a context menu built from the caller's list: a default entry for top
 * level, plus every top-level category. The chosen parent id is kept in parentCategoryId until
 * save. A server reply with a positive id closes the screen and returns the new item to the
 * caller. Any other reply leaves the form open with a message.
 */
package com.cyvefen.android.activity.category;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.CategoryItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateCategoryActivity extends BasicActivity {
    private ArrayList<CategoryItem> categoryItems;
    /**
     * "0" means the new category is top-level; this is the default when the user never opens the
     * picker.
     */
    private String parentCategoryId = "0";

    private EditText nameEdit;
    private Button saveButton;
    private TextView categoryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_category);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The caller's category list, needed to build the parent picker. It is only read here.
        categoryItems = (ArrayList<CategoryItem>)bundle.getSerializable("categoryItems");

        nameEdit = (EditText) findViewById(R.id.createCategoryNameEdit);
        saveButton = (Button) findViewById(R.id.createCategorySaveButton);
        categoryText = (TextView) findViewById(R.id.createCategoryText);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only items whose parent is "0" are offered, so a parent can only be chosen from the top
        // level.
        menu.add(0, v.getId(), 0, "默认 (主类)");
        for(CategoryItem categoryItem : categoryItems) {
            if(categoryItem.getParentCategoryId().equals("0"))
                menu.add(0, v.getId(), 0, categoryItem.getCategoryName());
        }
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Entries are told apart by title. Cancel returns false and keeps the current parent; the
        // default entry resets it to top level.
        if(item.getTitle().equals("取消")) {
            return false;
        } else if(item.getTitle().equals("默认 (主类)")) {
            parentCategoryId = "0";
            categoryText.setText("默认 (主类)");
            return true;
        }

        // The title is matched against category names across all items, and the first item with
        // that name sets the parent id. If two categories share a name, the earlier one wins.
        for(CategoryItem categoryItem : categoryItems) {
            if(item.getTitle().equals(categoryItem.getCategoryName())) {
                parentCategoryId = categoryItem.getCategoryId();
                categoryText.setText(categoryItem.getCategoryName());
                return true;
            }
        }

        return false;
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Registered only for this call, so the picker opens from a tap, not a long press.
     */
    public void categoryPress(View v) {
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void saveButtonPress(View v) {
        String name = nameEdit.getText().toString();
        // An empty name is rejected before any request. A name of only spaces passes this check.
        if(TextUtils.isEmpty(name)) {
            Toast.makeText(getApplicationContext(), "请输入种类名称", Toast.LENGTH_LONG).show();
            return;
        }

        // Input and the button are disabled while the request runs, so a second save cannot start.
        nameEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("create_category/add_category", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject data) {
                        if(result.equals("SUCCESS")) {
                            try {
                                JSONObject json = data.getJSONObject("return_data");
                                CategoryItem categoryItem = new CategoryItem(json);
                                // A positive id means the category was created. The values "0",
                                // "-2" and "-3" map to the messages below, and any other value is
                                // a general failure. A non-numeric id makes Integer.valueOf throw,
                                // and the catch treats that as a failed save.
                                if(Integer.valueOf(categoryItem.getCategoryId()) > 0) {
                                    // success, close this view with category information
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("categoryItem", categoryItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else if(categoryItem.getCategoryId().equals("0")) {
                                    Toast.makeText(getApplicationContext(), "种类已经存在", Toast.LENGTH_LONG).show();
                                } else if(categoryItem.getCategoryId().equals("-2")) {
                                    Toast.makeText(getApplicationContext(), "种类数量已达上限", Toast.LENGTH_LONG).show();
                                } else if(categoryItem.getCategoryId().equals("-3")) {
                                    Toast.makeText(getApplicationContext(), "种类添加失败，系统仅支持二级分类，不支持在子类下继续创建子类。", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        // Runs after every outcome, including success just after finish, so the
                        // form is usable whenever it stays open.
                        nameEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                }).execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("category_name", nameEdit.getText().toString()),
                new Pair<>("parent_category_id", parentCategoryId)
        );
    }
}
