/*
 * Shows and edits the ordered list of description sections (text, image or video) of an item
 * passed in through the intent, and returns the edited item to the caller on back. New sections
 * come from three add screens, opened through the add button's context menu and received in
 * onActivityResult. Move-up and delete act on the server only when the item's id is positive, and
 * otherwise only on the local list. During a server call the list, add button and back button are
 * locked until the callback unlocks them. refreshUI shows an empty-state message whenever the list
 * has no sections.
 */
package com.cyvefen.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class ItemDescriptionActivity extends BasicActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell apart the
     * results of the three add screens.
     */
    private final static int ACTIVITY_ADD_TEXT_CONTENT = 91;
    private final static int ACTIVITY_ADD_IMAGE_CONTENT = 92;
    private final static int ACTIVITY_ADD_VIDEO_CONTENT = 95;

    /**
     * The item read from the intent extras; its description list is changed in place and the whole
     * item is sent back to the caller.
     */
    private ItemItem itemItem;
    private ImageButton backButton;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private RelativeLayout validLayout;
    private LinearLayout invalidLayout;
    private ProgressBar loadingIndicator;
    private ListView descriptionListView;
    private LinearLayout addButton;
    /**
     * Adapter over the item's description list; every add, move and delete calls
     * notifyDataSetChanged on it after changing the list through itemItem.
     */
    private DescriptionItemListAdapter descriptionItemListAdapter;
    /**
     * The section whose move-up or delete button was tapped last, kept in a field because the
     * dialog and server callbacks read it later.
     */
    private ItemDescriptionItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_description);

        // The caller must put a serializable "itemItem" extra; without it the cast or the
        // following calls fail.
        itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");
        loadingIndicator = (ProgressBar)findViewById(R.id.itemDescriptionProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton)findViewById(R.id.itemDescriptionBackButton);
        descriptionListView = (ListView)findViewById(R.id.itemDescriptionListView);
        addButton = (LinearLayout)findViewById(R.id.itemDescriptionAddButton);
        // Registering the add button lets addButtonPress open the menu built in
        // onCreateContextMenu by calling openContextMenu.
        registerForContextMenu(addButton);
        validLayout = (RelativeLayout)findViewById(R.id.itemDescriptionValidSection);
        // The helper draws inside the valid section, so refreshUI's empty-state message covers
        // only that part of the screen.
        loadingIndicatorHelper = new LoadingIndicatorHelper(validLayout, getLayoutInflater());
        invalidLayout = (LinearLayout)findViewById(R.id.itemDescriptionInvalidSection);

        // When descriptions are not supported, the valid section is hidden and the invalid one
        // shown; the adapter and refreshUI still run, but their output sits in the hidden section.
        if(!itemItem.isItemDescriptionSupported()) {
            validLayout.setVisibility(View.GONE);
            invalidLayout.setVisibility(View.VISIBLE);
        }

        // The adapter is given the list returned here, while later edits go through
        // itemItem.getItemDescriptionItems(), so the screen stays in step only while both refer to
        // the same list.
        descriptionItemListAdapter = new DescriptionItemListAdapter(itemItem.getItemDescriptionItems());
        descriptionListView.setAdapter(descriptionItemListAdapter);

        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // All four entries share the view's id, so onContextItemSelected tells them apart only by
        // title; these strings must match the ones compared there exactly.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加文字内容");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加图片内容");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "添加视频内容");
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cancel title returns false; every other title, including one matching no branch,
        // returns true.
        if(item.getTitle().toString().equals("取消")) {
            return false;
        }
        else if(item.getTitle().toString().equals("添加文字内容")) {
            // Each add screen gets the current item and is expected to return its new section as
            // the "descriptionItem" extra.
            Intent intent = new Intent(ItemDescriptionActivity.this, AddItemDescriptionTextActivity.class);
            intent.putExtra("itemItem", itemItem);
            startActivityForResult(intent, ACTIVITY_ADD_TEXT_CONTENT);
        }
        else if(item.getTitle().toString().equals("添加图片内容")) {
            Intent intent = new Intent(ItemDescriptionActivity.this, AddItemDescriptionImageActivity.class);
            intent.putExtra("itemItem", itemItem);
            startActivityForResult(intent, ACTIVITY_ADD_IMAGE_CONTENT);
        }
        else if(item.getTitle().toString().equals("添加视频内容")) {
            Intent intent = new Intent(ItemDescriptionActivity.this, AddItemDescriptionVideoActivity.class);
            intent.putExtra("itemItem", itemItem);
            startActivityForResult(intent, ACTIVITY_ADD_VIDEO_CONTENT);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The hardware back key returns the edited item with RESULT_OK, the same as
        // backButtonPress, so the caller gets every add, move and delete.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The three cases run the same steps; results other than RESULT_OK are ignored, and a null
        // section skips the add while refreshUI still runs.
        switch (requestCode) {
            case ACTIVITY_ADD_TEXT_CONTENT:
                if(resultCode == RESULT_OK) {
                    ItemDescriptionItem descriptionItem = (ItemDescriptionItem)(data.getExtras().getSerializable("descriptionItem"));
                    if(descriptionItem != null) {
                        // New sections are appended to the end of the list.
                        itemItem.getItemDescriptionItems().add(descriptionItem);
                        descriptionItemListAdapter.notifyDataSetChanged();
                    }
                    refreshUI();
                }
                break;

            case ACTIVITY_ADD_IMAGE_CONTENT:
                if(resultCode == RESULT_OK) {
                    ItemDescriptionItem descriptionItem = (ItemDescriptionItem)(data.getExtras().getSerializable("descriptionItem"));
                    if(descriptionItem != null) {
                        itemItem.getItemDescriptionItems().add(descriptionItem);
                        descriptionItemListAdapter.notifyDataSetChanged();
                    }
                    refreshUI();
                }
                break;

            case ACTIVITY_ADD_VIDEO_CONTENT:
                if(resultCode == RESULT_OK) {
                    ItemDescriptionItem descriptionItem = (ItemDescriptionItem)(data.getExtras().getSerializable("descriptionItem"));
                    if(descriptionItem != null) {
                        itemItem.getItemDescriptionItems().add(descriptionItem);
                        descriptionItemListAdapter.notifyDataSetChanged();
                    }
                    refreshUI();
                }
                break;
        }
    }

    private void refreshUI() {
        // An empty list shows the empty-state message through the helper; any sections hide it
        // again.
        if(itemItem.getItemDescriptionItems().size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        }
        else {
            loadingIndicatorHelper.showLoadingIndicator("没有添加任何内容", false);
        }
    }

    public void backButtonPress(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void addButtonPress(View v) {
        // Opens the menu for this button, which works only because onCreate registered the add
        // button for a context menu.
        openContextMenu(v);
    }

    /**
     * Row adapter whose position and id both map straight to the index in the item's description
     * list.
     */
    public class DescriptionItemListAdapter extends BaseAdapter {
        private ArrayList<ItemDescriptionItem> mList;

        public DescriptionItemListAdapter(ArrayList<ItemDescriptionItem> mList) {
            super();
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A fresh row is inflated on every call and convertView is never used, so each row's
            // tags and listeners always belong to its current position.
            View view = inflater.inflate(R.layout.listview_item_description_cell, parent, false);

            TextView textView = (TextView)view.findViewById(R.id.itemDescriptionCellTextView);
            ImageView imageView = (ImageView)view.findViewById(R.id.itemDescriptionCellImageView);
            Button moveUpButton = (Button)view.findViewById(R.id.itemDescriptionCellMoveUpButton);
            Button deleteButton = (Button)view.findViewById(R.id.itemDescriptionCellDeleteButton);

            ItemDescriptionItem descriptionItem = (ItemDescriptionItem)getItem(position);

            // The content type is compared after upper-casing, so "text" and "Text" both match; a
            // type matching no branch leaves both views as the layout defines them.
            if(descriptionItem.getContentType().toUpperCase().equals("TEXT")) {
                textView.setText(descriptionItem.getTextContent());
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }
            else if(descriptionItem.getContentType().toUpperCase().equals("IMAGE")) {
                // A null or empty image name sets no bitmap, but the image view is still made
                // visible below.
                if(descriptionItem.getImageName() != null && !descriptionItem.getImageName().equals("")) {
                    Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(descriptionItem.getImageName());
                    // On a cache miss a download starts; on "SUCCESS" notifyDataSetChanged
                    // rebuilds the rows and this call finds the bitmap locally. Any other result
                    // leaves the image empty until getView runs again.
                    if(bitmap == null) {
                        ImageManager.getInstance().downloadItemImage(descriptionItem.getImageName(),
                                new ImageManager.ImageDownloadListener() {
                                    @Override
                                    public void onComplete(String result) {
                                        if (result.equals("SUCCESS")) {
                                            notifyDataSetChanged();
                                        }
                                    }
                                });
                    }
                    else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
            else if(descriptionItem.getContentType().toUpperCase().equals("VIDEO")) {
                String providerName;
                // The provider is also compared upper-cased; any value other than the two known
                // ones gets the fallback label.
                if(descriptionItem.getVideoProvider().toUpperCase().equals("YOUTUBE")) {
                    providerName = "YouTube";
                }
                else if(descriptionItem.getVideoProvider().toUpperCase().equals("YOUKU")) {
                    providerName = "优酷";
                }
                else {
                    providerName = "未知";
                }
                textView.setText("视频网站: " + providerName + "\n" + "视频链接: " + descriptionItem.getVideoUrl());
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }

            // The first row has nothing above it, so its move-up button is hidden.
            if(position == 0) {
                moveUpButton.setVisibility(View.GONE);
            }
            else {
                moveUpButton.setVisibility(View.VISIBLE);
            }

            // The tag holds the position at bind time; because every notifyDataSetChanged rebuilds
            // all rows, it matches the list after each change.
            moveUpButton.setTag(position);
            moveUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer)v.getTag();
                    // The list is disabled only while a server request runs, so taps in that
                    // window are ignored.
                    if(!descriptionListView.isEnabled()) {
                        return;
                    }
                    if(pos > 0) {
                        // The pos > 0 check mirrors the hidden button on row 0 and guards against
                        // a tap reaching the first row anyway.
                        selectedItem = itemItem.getItemDescriptionItems().get(pos);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemDescriptionActivity.this);

                        alertDialogBuilder
                                .setTitle("上移")
                                .setMessage("您确定要上移内容吗?")
                                .setPositiveButton("上移", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Saved items are updated on the server; unsaved ones only locally
                                        if(Integer.valueOf(itemItem.getItemId()) > 0) {
                                            // The list, add button and back button are locked and
                                            // the spinner shown; onComplete undoes all four on
                                            // every path, including failures.
                                            descriptionListView.setEnabled(false);
                                            addButton.setEnabled(false);
                                            loadingIndicator.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.GONE);
                                            ServiceAdapter serviceAdapter;
                                            serviceAdapter = new ServiceAdapter("item_description/move_up_section",
                                                    true,
                                                    new ServiceAdapter.Listener() {
                                                        @Override
                                                        public void onComplete(String status, JSONObject object) {
                                                            if (status.equals("SUCCESS")) {
                                                                try {
                                                                    String returnData = object.getString("return_data");
                                                                    if (returnData.equals("SUCCESS")) {
                                                                        // The index is looked up again when the reply
                                                                        // arrives instead of using pos; for example a
                                                                        // section at index 3 is swapped with index 2, and an
                                                                        // index of 0 or -1 leaves the list unchanged.
                                                                        int listIndex = itemItem.getItemDescriptionItems().indexOf(selectedItem);
                                                                        if(listIndex > 0) {
                                                                            Collections.swap(itemItem.getItemDescriptionItems(), listIndex, listIndex - 1);
                                                                        }
                                                                        descriptionItemListAdapter.notifyDataSetChanged();
                                                                    }
                                                                    else {
                                                                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                                    }
                                                                } catch (Exception e) {
                                                                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                                }
                                                            } else {
                                                                Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                                            }
                                                            descriptionListView.setEnabled(true);
                                                            addButton.setEnabled(true);
                                                            loadingIndicator.setVisibility(View.GONE);
                                                            backButton.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                            // The server identifies the section by shop id, item
                                            // id and the section's own id.
                                            serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("item_id", itemItem.getItemId()), new Pair<>("section_id", selectedItem.getSectionId()));
                                        }
                                        else {
                                            // The local path makes the same swap with no request;
                                            // the count is unchanged, so no empty-state check is
                                            // needed.
                                            int listIndex = itemItem.getItemDescriptionItems().indexOf(selectedItem);
                                            if(listIndex > 0) {
                                                Collections.swap(itemItem.getItemDescriptionItems(), listIndex, listIndex - 1);
                                            }
                                            descriptionItemListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null);

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });

            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer)v.getTag();
                    if(!descriptionListView.isEnabled()) {
                        return;
                    }

                    // Unlike move-up there is no position check, so any row, including the first,
                    // can be deleted.
                    selectedItem = itemItem.getItemDescriptionItems().get(pos);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemDescriptionActivity.this);

                    alertDialogBuilder
                            .setTitle("删除")
                            .setMessage("您确定要删除内容吗?")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Saved items are updated on the server; unsaved ones only locally
                                    if(Integer.valueOf(itemItem.getItemId()) > 0) {
                                        descriptionListView.setEnabled(false);
                                        addButton.setEnabled(false);
                                        loadingIndicator.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);
                                        ServiceAdapter serviceAdapter;
                                        serviceAdapter = new ServiceAdapter("item_description/delete_section",
                                                true,
                                                new ServiceAdapter.Listener() {
                                                    @Override
                                                    public void onComplete(String status, JSONObject object) {
                                                        if (status.equals("SUCCESS")) {
                                                            try {
                                                                String returnData = object.getString("return_data");
                                                                if (returnData.equals("SUCCESS")) {
                                                                    // remove(Object) drops the first element equal to
                                                                    // selectedItem.
                                                                    itemItem.getItemDescriptionItems().remove(selectedItem);
                                                                    descriptionItemListAdapter.notifyDataSetChanged();
                                                                }
                                                                else {
                                                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                                }
                                                                // Runs after a successful or rejected reply, so
                                                                // removing the last section brings up the
                                                                // empty-state message; the exception path skips it.
                                                                refreshUI();
                                                            } catch (Exception e) {
                                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                        }
                                                        descriptionListView.setEnabled(true);
                                                        addButton.setEnabled(true);
                                                        loadingIndicator.setVisibility(View.GONE);
                                                        backButton.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("item_id", itemItem.getItemId()), new Pair<>("section_id", selectedItem.getSectionId()));
                                    }
                                    else {
                                        itemItem.getItemDescriptionItems().remove(selectedItem);
                                        descriptionItemListAdapter.notifyDataSetChanged();
                                    }
                                }
                            })
                            .setNegativeButton("取消", null);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            return view;
        }
    }

}
