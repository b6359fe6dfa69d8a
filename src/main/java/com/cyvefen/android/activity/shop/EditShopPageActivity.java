/*
 * Edits the ordered sections of one shop page, identified by the pageCode extra of the launching
 * intent. On creation it asks the edit_shop_page/load service for the page, turns each element of
 * a version "1" sections array into a ShopPageSectionItem in the shared sections list, and shows
 * them through the inner adapter, which holds that same list object. Adding and editing run in
 * separate activities started for a result, and the returned item is appended or swapped in by
 * section id. Moving and deleting call a matching service first and change the local list only
 * when the reply's return_data is SUCCESS.
 */
package com.cyvefen.android.activity.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopPageSectionItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its controls, the section list and the last selected section as fields, because the
 * adapter's row listeners and the service callbacks reach back into them long after getView has
 * returned.
 */
public class EditShopPageActivity extends AppCompatActivity {

    /**
     * This is the same list object the adapter holds as mList. Adding, replacing, swapping or
     * removing here changes what the list view shows once notifyDataSetChanged is called.
     */
    private ArrayList<ShopPageSectionItem> sections = new ArrayList<ShopPageSectionItem>();
    private ShopPageSectionListAdapter pageSectionListAdapter;
    /**
     * Sent with every service call and passed to both child activities, so all requests refer to
     * the same page.
     */
    private String pageCode = "";
    /**
     * These are request codes for startActivityForResult. onActivityResult branches on them to
     * tell a newly added section from an edited one, so the two values only need to differ.
     */
    private final static int ACTIVITY_ADD_CONTENT = 91;
    private final static int ACTIVITY_EDIT_CONTENT = 535;

    private ImageButton backButton;
    private LinearLayout addButton;
    private ListView pageSectionListView;
    private ProgressBar loadingIndicator;

    /**
     * Set by the last move, edit or delete tap. The service callbacks locate it again with indexOf
     * or remove instead of reusing the tapped position.
     */
    private ShopPageSectionItem selectedSectionItem;
    private LoadingIndicatorHelper loadingIndicatorHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_page);

        // getExtras() returns null when the intent has no extras, so this screen must be started
        // with a pageCode extra.
        this.pageCode = getIntent().getExtras().getString("pageCode");

        loadingIndicator = (ProgressBar)findViewById(R.id.editShopPageProgressBar);
        // The spinner stays hidden until a move or delete request is in flight, and it takes the
        // back button's place while that request runs.
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton)findViewById(R.id.editShopPageBackButton);
        pageSectionListView = (ListView)findViewById(R.id.editShopPageListView);
        addButton = (LinearLayout)findViewById(R.id.editShopPageAddButton);
        // Lets the add button raise the menu built in onCreateContextMenu when it is long-pressed.
        registerForContextMenu(addButton);

        // The helper shows a message over the content container. It is used both for load errors
        // and for the empty-page message.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.editShopPageContentContainer), getLayoutInflater());

        // The adapter receives the sections list itself rather than a copy, so later changes to
        // sections only need a notifyDataSetChanged call.
        pageSectionListAdapter = new ShopPageSectionListAdapter(sections);
        pageSectionListView.setAdapter(pageSectionListAdapter);

        // This runs after the adapter is attached, because the load callback calls
        // notifyDataSetChanged on it.
        loadData();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every entry reuses the clicked view's id as its item id, so onContextItemSelected can
        // tell the entries apart only by their title text. The titles here and the string
        // comparisons there must stay identical.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加文字内容");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加图片内容");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加超级链接");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加HTML内容");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cancel entry starts nothing. Returning false leaves the selection to normal menu
        // processing.
        if (item.getTitle().toString().equals("取消")) {
            return false;
        }
        
        // The chosen title becomes a type extra (text, image, link or html) that
        // CreateShopPageSectionActivity receives along with pageCode. A title that matches none of
        // them still starts the activity, just without a type extra.
        Intent intent = new Intent(EditShopPageActivity.this, CreateShopPageSectionActivity.class);
        intent.putExtra("pageCode", this.pageCode);
        if (item.getTitle().toString().equals("添加文字内容")) {
            intent.putExtra("type", "text");
        } else if (item.getTitle().toString().equals("添加图片内容")) {
            intent.putExtra("type", "image");
        } else if (item.getTitle().toString().equals("添加超级链接")) {
            intent.putExtra("type", "link");
        } else if (item.getTitle().toString().equals("添加HTML内容")) {
            intent.putExtra("type", "html");
        }

        startActivityForResult(intent, ACTIVITY_ADD_CONTENT);

        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // In both branches any result other than RESULT_OK, such as the user backing out, leaves
        // the list untouched.
        if (requestCode == ACTIVITY_ADD_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                // The child activity returns the new section as a Serializable extra under the key
                // sectionItem.
                ShopPageSectionItem sectionItem = (ShopPageSectionItem)b.getSerializable("sectionItem");

                sections.add(sectionItem);
                pageSectionListAdapter.notifyDataSetChanged();
                // Scrolls to the last row so the appended section is visible. For example, with
                // four rows the target index is 3.
                if (pageSectionListAdapter.getCount() > 0) {
                    pageSectionListView.smoothScrollToPosition(pageSectionListAdapter.getCount() - 1);
                }

                // After an append the list has at least one item, so refreshUI hides the
                // empty-page message.
                refreshUI();
            }
        } else if (requestCode == ACTIVITY_EDIT_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                ShopPageSectionItem sectionItem = (ShopPageSectionItem)b.getSerializable("sectionItem");

                // Replaces in place every entry whose section id matches the returned item, which
                // keeps its position in the order. ArrayList.set does not change the list's size,
                // so setting while iterating does not throw ConcurrentModificationException. If no
                // id matches, the list stays as it was.
                for (ShopPageSectionItem item: sections) {
                    if (sectionItem.getSectionId().equals(item.getSectionId())) {
                        sections.set(sections.indexOf(item), sectionItem);
                    }
                }
                pageSectionListAdapter.notifyDataSetChanged();

                refreshUI();
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////
    /////////////////////////// Load shop page data /////////////////////////
    private void loadData() {
        // The reply is expected to have the shape return_data.data, holding a version "1" and a
        // sections array. A null return_data or an empty array is shown as an empty page. A
        // missing data, any other version or null sections is shown as a format error.
        ServiceAdapter adapter = new ServiceAdapter("edit_shop_page/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS")) {
                    try {
                        if (data.isNull("return_data")) {
                            loadingIndicatorHelper.showLoadingIndicator("没有添加任何内容", false);
                        } else {
                            JSONObject returnData = data.getJSONObject("return_data");
                            if (!returnData.has("data") || returnData.isNull("data")) {
                                loadingIndicatorHelper.showLoadingIndicator("数据格式不正确", false);
                            } else {
                                JSONObject pageData = returnData.getJSONObject("data");
                                // getString throws a JSONException when version is absent, and the
                                // catch below turns that into the load-failed message.
                                if (!pageData.getString("version").equals("1") || pageData.isNull("sections")) {
                                    loadingIndicatorHelper.showLoadingIndicator("数据格式不正确", false);
                                } else {
                                    JSONArray sectionsJSON = pageData.getJSONArray("sections");
                                    if (sectionsJSON.length() <= 0) {
                                        loadingIndicatorHelper.showLoadingIndicator("没有添加任何内容", false);
                                    } else {
                                        // Items are appended in the order the server sends them,
                                        // and that order is the display order and the basis for
                                        // move up and move down.
                                        for (int i = 0; i < sectionsJSON.length(); i++) {
                                            JSONObject sectionJSON = sectionsJSON.getJSONObject(i);
                                            sections.add(new ShopPageSectionItem(sectionJSON));
                                        }
                                        pageSectionListAdapter.notifyDataSetChanged();
                                        loadingIndicatorHelper.hideLoadingIndicator();

                                        refreshUI();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any JSON or construction exception while parsing lands here. Sections
                        // appended before the exception stay in the list.
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // Every request in this screen identifies the page by the current shop's id from AppGlobal
        // together with pageCode.
        adapter.execute(
                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("page_code", this.pageCode));
    }
    /////////////////////////// Load shop page data end /////////////////////////
    //////////////////////////////////////////////////////////////////////////////


    private void refreshUI() {
        // Keeps the overlay in step with the list size: it is hidden when there is at least one
        // section and shows the empty-page message when there are none. It is called after loads,
        // adds, edits and deletes.
        if (this.sections.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("没有添加任何内容", false);
        }
    }


    public void addButtonPress(View v) {
        // Limits a page to 100 sections. With 99 the menu still opens, and once the hundredth is
        // added, every further tap only shows the limit toast.
        if (this.sections.size() < 100) {
            // Registering only for the openContextMenu call makes a normal tap show the menu, and
            // unregistering afterwards stops that view from also raising it on a long press.
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
        } else {
            Toast.makeText(getApplicationContext(), "无法继续添加内容，每个页面最多可以添加100个内容。", Toast.LENGTH_LONG).show();
        }
    }


    public void backButtonPress(View v) {
        // Moves and deletes have already been sent to the service when they were confirmed, so
        // closing needs no save step.
        finish();
    }


    /////////////////////////////////////////////////////////////////////////
    //////////////////////// Page section list adapter //////////////////////
    public class ShopPageSectionListAdapter extends BaseAdapter {

        /**
         * This is the activity's sections list, not a copy, so the adapter and the activity always
         * see the same items and the same order.
         */
        private ArrayList<ShopPageSectionItem> mList;

        public ShopPageSectionListAdapter(ArrayList<ShopPageSectionItem> list) {
            super();
            this.mList = list;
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
            // The id is just the row index, so it changes whenever rows are swapped or removed and
            // cannot identify a section.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is never reused, so each row's
            // visibility, tags and listeners are set from scratch.
            convertView = getLayoutInflater().inflate(R.layout.listview_shop_page_section_cell, parent, false);

            TextView textView = (TextView)convertView.findViewById(R.id.shopPageSectionCellTextView);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.shopPageSectionCellImageView);
            Button moveUpButton = (Button)convertView.findViewById(R.id.shopPageSectionCellMoveUpButton);
            Button moveDownButton = (Button)convertView.findViewById(R.id.shopPageSectionCellMoveDownButton);
            Button editButton = (Button)convertView.findViewById(R.id.shopPageSectionCellEditButton);
            Button deleteButton = (Button)convertView.findViewById(R.id.shopPageSectionCellDeleteButton);

            ShopPageSectionItem item = (ShopPageSectionItem)getItem(position);
            // Type matching ignores case. A type other than the four handled leaves the text and
            // image views as the layout inflated them.
            if (item.getType().toLowerCase().equals("text")) {
                textView.setText(item.getTextContent());
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else if (item.getType().toLowerCase().equals("image")) {
                if (!item.getImageFileName().equals("")) {
                    // Image rows try the local cache first. On a miss they show placeholder text
                    // and start a download, and on success notifyDataSetChanged redraws the rows
                    // so this one finds the bitmap locally. A failed download leaves the
                    // placeholder text in place.
                    Bitmap bitmap = ImageManager.getInstance().localShopImageBitmap(item.getImageFileName());
                    if (bitmap == null) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("图片加载中...");
                        imageView.setVisibility(View.GONE);
                        ImageManager.getInstance().downloadShopImage(item.getImageFileName(), new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(String status) {
                                if (status.equals("SUCCESS")) {
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        textView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    // An empty file name means no image can be fetched, so an explanatory text is
                    // shown instead.
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("未找到图片信息");
                    imageView.setVisibility(View.GONE);
                }
            } else if (item.getType().toLowerCase().equals("link")) {
                // Link rows show the URL and add the title on a second line only when the title is
                // not empty. For example, an empty link text yields a single line.
                String content = "链接地址: " + item.getLinkURL();
                if (!item.getLinkText().equals("")) {
                    content += "\n链接标题: " + item.getLinkText();
                }
                textView.setText(content);
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else if (item.getType().toLowerCase().equals("html")) {
                textView.setText(item.getHtmlContent());
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }

            // The first row cannot move up, so its button is hidden.
            if (position == 0) {
                moveUpButton.setVisibility(View.GONE);
            } else {
                moveUpButton.setVisibility(View.VISIBLE);
            }
            // The tag stores the position this row was drawn for, and the click handler reads it
            // back because the listener is shared by no state other than the view.
            moveUpButton.setTag(position);
            moveUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    // Position 0 has nothing above it. The hidden button already blocks that case,
                    // and this check also guards it in code.
                    if (position > 0) {
                        selectedSectionItem = mList.get(position);
                        new AlertDialog.Builder(EditShopPageActivity.this)
                            .setTitle("上移")
                            .setMessage("您确定要上移内容吗?")
                            .setPositiveButton("上移", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // While the request runs, the list and the add button are
                                    // disabled and the spinner replaces the back button, so no
                                    // other action can change mList or selectedSectionItem before
                                    // the reply. Every callback path restores them.
                                    pageSectionListView.setEnabled(false);
                                    addButton.setEnabled(false);
                                    loadingIndicator.setVisibility(View.VISIBLE);
                                    backButton.setVisibility(View.GONE);

                                    ServiceAdapter adapter = new ServiceAdapter("edit_shop_page/move_up_section", true, new ServiceAdapter.Listener() {
                                        @Override
                                        public void onComplete(String status, JSONObject data) {
                                            if (status.equals("SUCCESS")) {
                                                try {
                                                    String result = data.getString("return_data");
                                                    if (result.equals("SUCCESS")) {
                                                        // The position is looked up again from the stored
                                                        // item. For example, an item at index 3 swaps with
                                                        // index 2. At index 0 nothing moves, but the list is
                                                        // still redrawn.
                                                        int selectedPosition = mList.indexOf(selectedSectionItem);
                                                        if (selectedPosition > 0) {
                                                            Collections.swap(mList, selectedPosition, selectedPosition - 1);
                                                        }
                                                        pageSectionListAdapter.notifyDataSetChanged();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (Exception ex) {
                                                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                            }
                                            // These run after success, a failure toast or an
                                            // exception alike, which returns the screen to its
                                            // normal state.
                                            pageSectionListView.setEnabled(true);
                                            addButton.setEnabled(true);
                                            loadingIndicator.setVisibility(View.GONE);
                                            backButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    adapter.execute(
                                            new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                            new Pair<>("page_code", pageCode),
                                            new Pair<>("section_id", selectedSectionItem.getSectionId()));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    }
                }
            });

            // The last row has no move-down button. sections is the same list as mList, so the two
            // sizes always agree.
            if (position == sections.size() - 1) {
                moveDownButton.setVisibility(View.GONE);
            } else {
                moveDownButton.setVisibility(View.VISIBLE);
            }
            moveDownButton.setTag(position);
            moveDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    // Position always comes from a drawn row, so it is below the list size when
                    // the row was drawn.
                    if (position < mList.size()) {
                        selectedSectionItem = mList.get(position);
                        new AlertDialog.Builder(EditShopPageActivity.this)
                                .setTitle("下移")
                                .setMessage("您确定要下移内容吗?")
                                .setPositiveButton("下移", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pageSectionListView.setEnabled(false);
                                        addButton.setEnabled(false);
                                        loadingIndicator.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);

                                        ServiceAdapter adapter = new ServiceAdapter("edit_shop_page/move_down_section", true, new ServiceAdapter.Listener() {
                                            @Override
                                            public void onComplete(String status, JSONObject data) {
                                                if (status.equals("SUCCESS")) {
                                                    try {
                                                        String result = data.getString("return_data");
                                                        if (result.equals("SUCCESS")) {
                                                            int selectedPosition = mList.indexOf(selectedSectionItem);
                                                            // The swap happens only when the item is not already
                                                            // last. For example, in a list of 5, index 2 swaps
                                                            // with 3, while index 4 stays put.
                                                            if (selectedPosition < mList.size() - 1) {
                                                                Collections.swap(mList, selectedPosition, selectedPosition + 1);
                                                            }
                                                            pageSectionListAdapter.notifyDataSetChanged();
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (Exception ex) {
                                                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                }
                                                pageSectionListView.setEnabled(true);
                                                addButton.setEnabled(true);
                                                loadingIndicator.setVisibility(View.GONE);
                                                backButton.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        adapter.execute(
                                                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                new Pair<>("page_code", pageCode),
                                                new Pair<>("section_id", selectedSectionItem.getSectionId()));
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                }
            });

            editButton.setTag(position);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    // The item goes to EditShopPageSectionActivity as a Serializable extra. When
                    // it comes back under ACTIVITY_EDIT_CONTENT, onActivityResult matches it by
                    // section id rather than by position.
                    selectedSectionItem = mList.get(position);
                    Intent intent = new Intent(EditShopPageActivity.this, EditShopPageSectionActivity.class);
                    intent.putExtra("pageCode", pageCode);
                    intent.putExtra("sectionItem", selectedSectionItem);
                    startActivityForResult(intent, ACTIVITY_EDIT_CONTENT);
                }
            });

            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    // The item is captured at tap time, and the delete callback removes that
                    // object even if the rows have moved since.
                    selectedSectionItem = mList.get(position);
                    new AlertDialog.Builder(EditShopPageActivity.this)
                            .setTitle("删除")
                            .setMessage("您确定要删除内容吗?")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pageSectionListView.setEnabled(false);
                                    addButton.setEnabled(false);
                                    loadingIndicator.setVisibility(View.VISIBLE);
                                    backButton.setVisibility(View.GONE);

                                    ServiceAdapter adapter = new ServiceAdapter("edit_shop_page/delete_section", true, new ServiceAdapter.Listener() {
                                        @Override
                                        public void onComplete(String status, JSONObject data) {
                                            if (status.equals("SUCCESS")) {
                                                try {
                                                    String result = data.getString("return_data");
                                                    if (result.equals("SUCCESS")) {
                                                        // Removing by object rather than by index deletes
                                                        // the confirmed section regardless of its current
                                                        // position. refreshUI then shows the empty-page
                                                        // message if it was the last one.
                                                        mList.remove(selectedSectionItem);
                                                        pageSectionListAdapter.notifyDataSetChanged();
                                                        refreshUI();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                    }
                                                    refreshUI();
                                                } catch (Exception ex) {
                                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }
                                            // The controls are restored after every outcome,
                                            // mirroring the move handlers.
                                            pageSectionListView.setEnabled(true);
                                            addButton.setEnabled(true);
                                            loadingIndicator.setVisibility(View.GONE);
                                            backButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    adapter.execute(
                                            new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                            new Pair<>("page_code", pageCode),
                                            new Pair<>("section_id", selectedSectionItem.getSectionId()));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();

                }
            });

            // The freshly inflated cell is returned with all four buttons wired to this row's
            // position.
            return convertView;
        }
    }
    ////////////////////// Page section list adapter ends ///////////////////
    /////////////////////////////////////////////////////////////////////////
}
