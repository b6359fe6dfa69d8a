/*
 * Lets the user rename a category or move it under a different parent, sends an update or delete
 * request, and returns the outcome to the calling screen. onCreate reads the full category list
 * and the category being edited from the intent extras. categoryPress opens a context menu of
 * possible parents, and onContextItemSelected writes the chosen parent id straight into
 * categoryItem. saveButtonPress and deleteButtonPress lock the controls while a ServiceAdapter
 * request runs. On a "SUCCESS" return_data they set RESULT_OK with an "action" of "update" or
 * "delete" plus the item and finish; otherwise they show a toast and unlock the controls.
 */
package com.cyvefen.android.activity.category;

import android.app.Activity;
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

public class EditCategoryActivity extends BasicActivity {
    /**
     * Every known category, used to look up the parent's name and to build the parent menu.
     */
    private ArrayList<CategoryItem> categoryItems;
    /**
     * The category being edited; menu choices change its parent id in place, so the save request
     * and the returned item both carry the choice.
     */
    private CategoryItem categoryItem;

    private TextView categoryText;
    private EditText nameEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_category);

        // The caller must supply both extras; without them the casts below yield null and the code
        // that follows fails.
        Bundle bundle = getIntent().getExtras();
        categoryItems = (ArrayList<CategoryItem>) bundle.getSerializable("categoryItems");
        categoryItem = (CategoryItem) bundle.getSerializable("categoryItem");

        categoryText = (TextView)findViewById(R.id.editCategoryText);
        nameEdit = (EditText)findViewById(R.id.editCategoryNameEdit);
        saveButton = (Button)findViewById(R.id.editCategorySaveButton);
        deleteButton = (Button)findViewById(R.id.editCategoryDeleteButton);

        // The parent is found by id; if nothing in categoryItems matches, categoryText keeps
        // whatever text it already had.
        nameEdit.setText(categoryItem.getCategoryName());
        for(CategoryItem item : categoryItems) {
            if (item.getCategoryId().equals(categoryItem.getParentCategoryId())) {
                categoryText.setText(item.getCategoryName());
                break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every entry reuses the view's id, so onContextItemSelected can tell the entries apart
        // only by title.
        menu.add(Menu.NONE, v.getId(), 0, "默认 (主类)");

        // Only top-level categories (parent id "0") are offered, and the edited category is left
        // out so it cannot be picked as its own parent.
        for(CategoryItem item : categoryItems) {
            if (item.getParentCategoryId().equals("0")) {
                if (!item.getCategoryId().equals(categoryItem.getCategoryId())) {
                    menu.add(Menu.NONE, v.getId(), 0, item.getCategoryName());
                }
            }
        }

        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The fixed cancel and default labels are checked first, so they win over any category
        // that happens to share the same name.
        if (item.getTitle().equals("取消")) {
            return false;
        } else if (item.getTitle().equals("默认 (主类)")) {
            // "0" is the parent id that marks a top-level category, matching the filter used when
            // the menu is built.
            categoryItem.setParentCategoryId("0");
            categoryText.setText("默认 (主类)");
            return true;
        } else {
            // The loop variable hides the field, hence the explicit this.categoryItem below. If
            // two categories share a name, the first one in the list is chosen.
            for(CategoryItem categoryItem : categoryItems) {
                if (item.getTitle().equals(categoryItem.getCategoryName())) {
                    this.categoryItem.setParentCategoryId(categoryItem.getCategoryId());
                    categoryText.setText(categoryItem.getCategoryName());
                    return true;
                }
            }
        }
        return false;
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * The view is registered only while the menu opens, so a later long press on it does not bring
     * the menu up again.
     */
    public void categoryPress(View v) {
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void saveButtonPress(View v) {
        // Only an empty name is rejected; a name of spaces passes this check and is sent to the
        // server.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入种类名称", Toast.LENGTH_LONG).show();
        } else {
            // Locking the inputs prevents a second save or a delete from starting while this
            // request is pending. onComplete unlocks them again on every outcome.
            nameEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);

            // The request sends the shop id, the category id, the current text, and the parent id
            // already stored on categoryItem by the menu.
            new ServiceAdapter("edit_category/update_category", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject data) {
                    // There are two levels of status: the adapter's status and the server's
                    // return_data. A missing return_data key throws, and the catch shows the
                    // generic failure toast.
                    if (status.equals("SUCCESS")) {
                        try {
                            String result = data.getString("return_data");
                            if (result.equals("SUCCESS")) {
                                // The name is copied only on success, but a parent picked from the
                                // menu has already been written to categoryItem and stays there
                                // even if the save fails.
                                categoryItem.setCategoryName(nameEdit.getText().toString());
                                Bundle bundle = new Bundle();
                                bundle.putString("action", "update");
                                bundle.putSerializable("categoryItem", categoryItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else if (result.equals("EXCEED_TWO_LEVEL")) {
                                Toast.makeText(getApplicationContext(), "更新失败，系统仅支持二级分类。如需设置父类，请将该分类的子类全部移除后重试。", Toast.LENGTH_LONG).show();
                            } else if (result.equals("EXIST")) {
                                Toast.makeText(getApplicationContext(), "更新失败，种类已经存在。", Toast.LENGTH_LONG).show();
                            } else if (result.equals("SELF_PARENT")) {
                                Toast.makeText(getApplicationContext(), "更新失败，无法设置自己为自己的父类。", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    nameEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                }
            }).execute(
                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair("category_id", categoryItem.getCategoryId()),
                    new Pair("category_name", nameEdit.getText().toString()),
                    new Pair("parent_category_id", categoryItem.getParentCategoryId())
            );
        }
    }

    public void deleteButtonPress(View v) {
        // A confirmation dialog; the cancel button has no listener and just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the save and delete buttons are locked here; the name field stays
                        // editable during the request.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        new ServiceAdapter("edit_category/delete_category", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject data) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        String result = data.getString("return_data");
                                        if (result.equals("SUCCESS")) {
                                            // The deleted item is sent back with action "delete"
                                            // so the caller can remove it from its own list.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            bundle.putSerializable("categoryItem", categoryItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        } else if (result.equals("HAS_CHILDREN")) {
                                            Toast.makeText(getApplicationContext(), "删除失败，该种类包含子类，请先将子类全部移除后重试。", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        }).execute(
                                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair("category_id", categoryItem.getCategoryId())
                        );
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
