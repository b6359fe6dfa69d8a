/*
 * Shows and edits the ordered list of description sections (text, image or video) of the item
 * passed in the launching intent, and returns the edited item as the activity result on leaving.
 * New sections come from a context menu on the add button: text and video sections are built by
 * other activities, and images come from the document picker, get decoded, and are cached locally
 * through ImageManager. An item can hold at most 20 sections. When the item id is "0" for adds, or
 * not above zero for moves and deletes, only the in-memory list changes; otherwise the server is
 * called first and the list changes only on success. The fields selectedSectionItem and
 * chooseImageForEdit carry what was clicked into onActivityResult and the server callbacks, and
 * new images are uploaded one at a time by a method that calls itself again from each upload
 * callback.
 */
package com.cyvefen.android.activity.item;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Every change is made to the list returned by itemItem.getItemDescriptionItems(), and that list
 * is what the adapter shows and what the back handlers send back.
 */
public class ItemDescriptionActivity extends BasicActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the picker, add and edit
     * results apart by these values alone, so each must stay distinct.
     */
    private static final int PICK_IMAGE = 10;
    private static final int ACTIVITY_ADD_TEXT_CONTENT = 91;
    private static final int ACTIVITY_ADD_VIDEO_CONTENT = 95;
    private static final int ACTIVITY_EDIT_VIDEO_CONTENT = 363;
    private static final int ACTIVITY_EDIT_TEXT_CONTENT = 535;
    private ItemItem itemItem;
    /**
     * Chooses how a PICK_IMAGE result is used: true replaces the image of selectedSectionItem with
     * the first picked image, false appends every picked image as a new section. It must be set
     * before pickImageFromAlbum, because the picker only allows multiple selection when it is
     * false.
     */
    private boolean chooseImageForEdit = false;
    /**
     * Local cache name of the replacement image picked while editing;
     * uploadUpdatedImageDescription reads it back from ImageManager and renames the cached file
     * after a successful upload.
     */
    private String editDescriptionNewImageName;
    /**
     * Section last targeted by a move, edit or delete button, set at click time and read later by
     * confirm dialogs, server callbacks and the image-edit branch of onActivityResult.
     */
    private ItemDescriptionItem selectedSectionItem;
    /**
     * Section whose upload is in flight in the uploadNewImageDescriptions chain; the callback uses
     * this field rather than a local, which works only because uploads run one after another.
     */
    private ItemDescriptionItem uploadingItemDescriptionItem;
    /**
     * Queue of newly picked image sections waiting to be uploaded for a server-side item; filled
     * in onActivityResult and cleared once the chain finishes.
     */
    private ArrayList<ItemDescriptionItem> uploadItemImageDescriptions = new ArrayList<>();
    /**
     * Index of the next queued section to upload; it is reset to 0 before the chain starts and
     * advanced before each upload begins.
     */
    private int nextUploadingDescriptionIndex = 0;
    /**
     * Blocking progress dialog shared by both upload paths; it is created just before an upload
     * starts and set to null once dismissed.
     */
    private ProgressDialog dialog;
    private DescriptionItemListAdapter descriptionItemListAdapter;
    /**
     * Spinner shown in place of the back button while a move or delete request is running.
     */
    private ProgressBar loadingIndicator;
    private ImageButton backButton;
    private ListView descriptionListView;
    private LinearLayout addButton;
    private RelativeLayout validLayout;
    /**
     * Used by refreshUI to overlay an empty-list message on the valid section.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout invalidLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_description);

        // The extras must hold a serialized ItemItem under "itemItem"; this screen works on that
        // copy and returns it from the back handlers.
        itemItem = (ItemItem)getIntent().getExtras().getSerializable("itemItem");

        loadingIndicator = (ProgressBar) findViewById(R.id.itemDescriptionProgressBar);
        loadingIndicator.setVisibility(View.GONE);

        backButton = (ImageButton)findViewById(R.id.itemDescriptionBackButton);

        descriptionListView = (ListView)findViewById(R.id.itemDescriptionListView);
        addButton = (LinearLayout)findViewById(R.id.itemDescriptionAddButton);
        // Registering the add button lets addButtonPress open onCreateContextMenu for it with
        // openContextMenu.
        registerForContextMenu(addButton);

        validLayout = (RelativeLayout)findViewById(R.id.itemDescriptionValidSection);
        loadingIndicatorHelper = new LoadingIndicatorHelper(validLayout, getLayoutInflater());
        invalidLayout = (LinearLayout)findViewById(R.id.itemDescriptionInvalidSection);

        // Items that do not support descriptions show only the invalid section, and hiding the add
        // button stops new sections from being added.
        if (!itemItem.isItemDescriptionSupported()) {
            validLayout.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            invalidLayout.setVisibility(View.VISIBLE);
        }

        // The adapter holds the list object returned here, so later changes through
        // itemItem.getItemDescriptionItems() appear after notifyDataSetChanged only while that
        // getter returns the same list.
        descriptionItemListAdapter = new DescriptionItemListAdapter(itemItem.getItemDescriptionItems());
        descriptionListView.setAdapter(descriptionItemListAdapter);

        // Shows the empty message straight away when the item starts with no sections.
        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // All four entries share the view's id, so onContextItemSelected tells them apart by title
        // text alone; a title changed here must also be changed there.
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(Menu.NONE, v.getId(), 0, "添加文字内容");
        menu.add(Menu.NONE, v.getId(), 0, "添加图片内容");
        menu.add(Menu.NONE, v.getId(), 0, "添加视频内容");
        menu.add(Menu.NONE, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cancel entry returns false, so the selection is left to default handling; every
        // other entry counts as handled.
        if (item.getTitle().toString().equals("取消")) {
            return false;
        } else {
            if (item.getTitle().toString().equals("添加文字内容")) {
                Intent intent = new Intent(this, AddItemDescriptionTextActivity.class);
                intent.putExtra("itemItem", itemItem);
                startActivityForResult(intent, ACTIVITY_ADD_TEXT_CONTENT);
            } else if (item.getTitle().toString().equals("添加图片内容")) {
                // Set before opening the picker so that allows multiple selection and so
                // onActivityResult appends the images instead of replacing one.
                chooseImageForEdit = false;
                pickImageFromAlbum();
            } else if (item.getTitle().toString().equals("添加视频内容")) {
                Intent intent = new Intent(this, AddItemDescriptionVideoActivity.class);
                intent.putExtra("itemItem", itemItem);
                startActivityForResult(intent, ACTIVITY_ADD_VIDEO_CONTENT);
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Hands the edited item back to the caller as RESULT_OK, in the same way as
        // backButtonPress, so system back also keeps the changes.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on the request code: picked images, then new text or video sections, then
        // edited text or video sections. Cancelled results change nothing.
        if(requestCode == PICK_IMAGE){
            if(resultCode == RESULT_OK){
                // Edit path: only one image is used, from getData for a single pick or from the
                // first ClipData entry otherwise, and it replaces the image of
                // selectedSectionItem.
                if (chooseImageForEdit) {
                    // getSavedImageName returns an empty string when decoding fails, and that case
                    // is skipped without changing the section.
                    if (data.getData() != null) {
                        editDescriptionNewImageName = getSavedImageName(data.getData());
                        if (!TextUtils.isEmpty(editDescriptionNewImageName)) {
                            // For an item whose id is "0", the section just points at the new
                            // cached file; otherwise the file is uploaded and the section is
                            // renamed only after the server accepts it.
                            if (itemItem.getItemId().equals("0")) {
                                selectedSectionItem.setImageName(editDescriptionNewImageName);
                                descriptionItemListAdapter.notifyDataSetChanged();
                            } else {
                                uploadUpdatedImageDescription();
                            }
                        }
                    } else if (data.getClipData() != null) {
                        // Some pickers return one selection through ClipData instead of getData,
                        // so this branch covers that case by taking item 0.
                        ClipData clipData = data.getClipData();
                        if (clipData.getItemCount() > 0) {
                            editDescriptionNewImageName = getSavedImageName(clipData.getItemAt(0).getUri());
                            if (!TextUtils.isEmpty(editDescriptionNewImageName)) {
                                if (itemItem.getItemId().equals("0")) {
                                    selectedSectionItem.setImageName(editDescriptionNewImageName);
                                    descriptionItemListAdapter.notifyDataSetChanged();
                                } else {
                                    uploadUpdatedImageDescription();
                                }
                            }
                        }
                    }
                } else {
                    // Room left under the 20-section cap; for example, 17 existing sections leave
                    // 3, and a full list of 20 gives 0, so nothing is added.
                    int canbeAddedCount = 20 - itemItem.getItemDescriptionItems().size();
                    if (canbeAddedCount > 0) {
                        ArrayList<ItemDescriptionItem> newImageDescriptions = new ArrayList<>();
                        // A single pick comes through getData. Its section id is a timestamp that
                        // stays as the id for an item whose id is "0", and is replaced by the
                        // server's section_id after a successful upload.
                        if (data.getData() != null) {
                            String imageName = getSavedImageName(data.getData());
                            if (!TextUtils.isEmpty(imageName)) {
                                ItemDescriptionItem descriptionItem = new ItemDescriptionItem();
                                descriptionItem.setSectionId(String.valueOf(System.currentTimeMillis()));
                                descriptionItem.setContentType("image");
                                descriptionItem.setImageName(imageName);
                                newImageDescriptions.add(descriptionItem);
                            }
                        } else if (data.getClipData() != null) {
                            ClipData clipData = data.getClipData();
                            // The cap counts picked entries, not successful decodes: with 3 slots
                            // left and 5 images picked, only entries 0 to 2 are tried, and a
                            // failed decode still uses one slot.
                            for (int i = 0; i < clipData.getItemCount() && i < canbeAddedCount; i++) {
                                String imageName = getSavedImageName(clipData.getItemAt(i).getUri());
                                if (!TextUtils.isEmpty(imageName)) {
                                    ItemDescriptionItem descriptionItem = new ItemDescriptionItem();
                                    descriptionItem.setSectionId(String.valueOf(System.currentTimeMillis()));
                                    descriptionItem.setContentType("image");
                                    descriptionItem.setImageName(imageName);
                                    newImageDescriptions.add(descriptionItem);
                                }
                            }
                        }
                        // Nothing happens when every picked image failed to decode.
                        if (newImageDescriptions.size() > 0) {
                            // An item whose id is "0" gets the sections appended locally at once,
                            // and the list scrolls to the new last row.
                            if (itemItem.getItemId().equals("0")) {
                                itemItem.getItemDescriptionItems().addAll(newImageDescriptions);
                                descriptionItemListAdapter.notifyDataSetChanged();
                                refreshUI();
                                if (descriptionItemListAdapter.getCount() > 0) {
                                    descriptionListView.smoothScrollToPosition( descriptionItemListAdapter.getCount() - 1);
                                }
                            } else {
                                // Server-side item: the new sections are queued and not added to
                                // the list yet; uploadNewImageDescriptions adds each one only
                                // after its upload reports SUCCESS.
                                uploadItemImageDescriptions.clear();
                                uploadItemImageDescriptions.addAll(newImageDescriptions);

                                // The non-cancelable dialog stays up for the whole upload chain
                                // and is dismissed in its final step, which expects this field to
                                // be set.
                                dialog = new ProgressDialog(ItemDescriptionActivity.this);
                                dialog.setMessage("上传图片中 ...");
                                dialog.setCancelable(false);
                                dialog.setIndeterminate(true);
                                dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ItemDescriptionActivity.this, R.drawable.loading_progress));
                                dialog.show();

                                // The chain must start at index 0; uploadNewImageDescriptions then
                                // calls itself from each upload callback until the queue is used
                                // up.
                                nextUploadingDescriptionIndex = 0;
                                uploadNewImageDescriptions();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == ACTIVITY_ADD_VIDEO_CONTENT || requestCode == ACTIVITY_ADD_TEXT_CONTENT) {
            if (resultCode == RESULT_OK) {
                // The add activities return the finished section under "descriptionItem", which is
                // appended at the end; a null extra just refreshes the empty-state message.
                ItemDescriptionItem descriptionItem = (ItemDescriptionItem)data.getExtras().getSerializable("descriptionItem");
                if (descriptionItem != null) {
                    itemItem.getItemDescriptionItems().add(descriptionItem);
                    descriptionItemListAdapter.notifyDataSetChanged();
                    if (descriptionItemListAdapter.getCount() > 0) {
                        descriptionListView.smoothScrollToPosition( descriptionItemListAdapter.getCount() - 1);
                    }
                }
                refreshUI();
            }
        } else if (requestCode == ACTIVITY_EDIT_VIDEO_CONTENT || requestCode == ACTIVITY_EDIT_TEXT_CONTENT) {
            if (resultCode == RESULT_OK) {
                ItemDescriptionItem descriptionItem = (ItemDescriptionItem)data.getExtras().getSerializable("descriptionItem");
                if (descriptionItem != null) {
                    // The edited section replaces the entry with the same section id. List.set
                    // does not change the list's structure, so the for-each loop can go on after
                    // the replacement.
                    for (ItemDescriptionItem tmpItem : itemItem.getItemDescriptionItems()) {
                        if (descriptionItem.getSectionId().equals(tmpItem.getSectionId())) {
                            itemItem.getItemDescriptionItems().set(itemItem.getItemDescriptionItems().indexOf(tmpItem), descriptionItem);
                        }
                    }
                    descriptionItemListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the empty-list message when there are no sections and hides it otherwise; call it
     * after any add or remove.
     */
    private void refreshUI() {
        if (itemItem.getItemDescriptionItems().size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator("没有添加任何内容", false);
        }
    }

    /**
     * Decodes the image at uri, saves it in ImageManager's local item image store under a new
     * name, and returns that name, or an empty string after a toast if decoding failed.
     */
    private String getSavedImageName(Uri uri) {
        String imageName = "";
        // The orientation-aware decode is tried first, with 3000 and 5000 passed as limits; if it
        // gives null, the plain decodeUri with the same limits is the fallback.
        Bitmap bitmap = AppGlobal.getCorrectlyOrientedImage(
                this,
                uri,
                3000,
                5000);

        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(uri, getContentResolver(), 3000, 5000);
        }

        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        } else {
            // The name comes from the current time in milliseconds, so it is a temporary local
            // name until an upload returns the server's name.
            imageName = System.currentTimeMillis() + ".jpg";
            ImageManager.getInstance().saveLocalItemImageBitmap(imageName, bitmap);
        }

        return imageName;
    }

    /**
     * Opens the system document picker for images through a chooser, with its result coming back
     * as PICK_IMAGE; if the intent cannot be started, a toast is shown instead.
     */
    private void pickImageFromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Multiple selection is offered only when adding, because an edit replaces a single
            // section's image.
            if (!chooseImageForEdit) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the replacement image cached under editDescriptionNewImageName for
     * selectedSectionItem. If that cached bitmap cannot be loaded, the method does nothing: no
     * dialog and no message.
     */
    private void uploadUpdatedImageDescription() {
        Bitmap localImageBitmap = ImageManager.getInstance().localItemImageBitmap(editDescriptionNewImageName);
        if (localImageBitmap != null) {
            dialog = new ProgressDialog(ItemDescriptionActivity.this);
            dialog.setMessage("上传图片中 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ItemDescriptionActivity.this, R.drawable.loading_progress));
            dialog.show();

            // Server parameters: the logged-in user's id and token, the current shop, this item,
            // and the section whose image is being replaced.
            ArrayList<Pair<String, String>> paramList = new ArrayList<>();
            paramList.add(new Pair("user_id", AppGlobal.getInstance().getUser().getUserId()));
            paramList.add(new Pair("token", AppGlobal.getInstance().getUser().getToken()));
            paramList.add(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
            paramList.add(new Pair("item_id", itemItem.getItemId()));
            paramList.add(new Pair("section_id", selectedSectionItem.getSectionId()));

            ImageManager.getInstance().uploadImage(
                    Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_updated_item_description_image.php",
                    paramList,
                    "description_image",
                    editDescriptionNewImageName,
                    localImageBitmap,
                    new ImageManager.ImageUploadListener() {
                        @Override
                        public void onComplete(String imageName, String result) {
                            // The dialog is closed first, so every outcome below, success or
                            // error, ends with the screen usable again.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }

                            // A reply that is empty or not JSON counts as failure. Only state
                            // "success" with upload_state "SUCCESS" changes the section; each
                            // other known upload_state gets its own toast.
                            if (!TextUtils.isEmpty(result) && AppGlobal.isStringValidJSON(result)) {
                                try {
                                    JSONObject resultJsonObject = new JSONObject(result);
                                    if (resultJsonObject.getString("state").equals("success")) {
                                        JSONObject returnDataJsonObject = resultJsonObject.getJSONObject("return_data");
                                        if (returnDataJsonObject.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJsonObject.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJsonObject.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                            Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJsonObject.getString("upload_state").equals("NOT_FOUND")) {
                                            Toast.makeText(getApplicationContext(), "无法找到商品描述。", Toast.LENGTH_LONG).show();
                                        } else if (returnDataJsonObject.getString("upload_state").equals("SUCCESS")) {
                                            // The server's image name is stored on the section,
                                            // and the cached file is renamed from the temporary
                                            // name to it, so later lookups by the section's name
                                            // find the bitmap.
                                            selectedSectionItem.setImageName(returnDataJsonObject.getString("image_name"));
                                            ImageManager.getInstance().renameItemImage(editDescriptionNewImageName, selectedSectionItem.getImageName());
                                        } else {
                                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            }

                            // The list is refreshed whatever the outcome, so a row shows the new
                            // image only after success.
                            descriptionItemListAdapter.notifyDataSetChanged();
                        }
                    }
            );
        }
    }

    /**
     * Uploads the queued new image sections one per call, chained through each upload callback,
     * and tidies up once the index passes the end of the queue.
     */
    private void uploadNewImageDescriptions() {
        if (nextUploadingDescriptionIndex < uploadItemImageDescriptions.size()) {
            uploadingItemDescriptionItem = uploadItemImageDescriptions.get(nextUploadingDescriptionIndex);
            // The index moves forward before the upload starts, so each callback, or the skip
            // branch, resumes with the next entry.
            nextUploadingDescriptionIndex++;

            Bitmap localImageBitmap = ImageManager.getInstance().localItemImageBitmap(uploadingItemDescriptionItem.getImageName());
            // A section whose cached bitmap cannot be loaded is skipped without a message and
            // without being added to the list.
            if (localImageBitmap != null) {
                ArrayList<Pair<String, String>> paramList = new ArrayList<>();
                paramList.add(new Pair("user_id", AppGlobal.getInstance().getUser().getUserId()));
                paramList.add(new Pair("token", AppGlobal.getInstance().getUser().getToken()));
                paramList.add(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                paramList.add(new Pair("item_id", itemItem.getItemId()));

                ImageManager.getInstance().uploadImage(
                        Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_item_description_image.php",
                        paramList,
                        "description_image",
                        uploadingItemDescriptionItem.getImageName(),
                        localImageBitmap,
                        new ImageManager.ImageUploadListener() {
                            @Override
                            public void onComplete(String imageName, String result) {
                                if (!TextUtils.isEmpty(result) && AppGlobal.isStringValidJSON(result)) {
                                    try {
                                        JSONObject resultJsonObject = new JSONObject(result);
                                        if (resultJsonObject.getString("state").equals("success")) {
                                            JSONObject returnDataJsonObject = resultJsonObject.getJSONObject("return_data");
                                            if (returnDataJsonObject.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                                Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                            } else if (returnDataJsonObject.getString("upload_state").equals("INVALID_FORMAT")) {
                                                Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                            } else if (returnDataJsonObject.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                                Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                            } else if (returnDataJsonObject.getString("upload_state").equals("LIMIT")) {
                                                Toast.makeText(getApplicationContext(), "图片描述数量已达上限。", Toast.LENGTH_LONG).show();
                                            } else if (returnDataJsonObject.getString("upload_state").equals("SUCCESS")) {
                                                // On SUCCESS the temporary timestamp section id is
                                                // replaced by the server's section_id.
                                                uploadingItemDescriptionItem.setSectionId(returnDataJsonObject.getString("section_id"));
                                                String newImageName = returnDataJsonObject.getString("image_name");
                                                // The rename must come before setImageName, because
                                                // it needs the old temporary name to find the cached
                                                // file.
                                                ImageManager.getInstance().renameItemImage(uploadingItemDescriptionItem.getImageName(), newImageName);
                                                uploadingItemDescriptionItem.setImageName(newImageName);
                                                // Only sections the server accepted are appended, so
                                                // a rejected image such as one over the LIMIT never
                                                // shows in the list.
                                                itemItem.getItemDescriptionItems().add(uploadingItemDescriptionItem);
                                            } else {
                                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }

                                // Each response, good or bad, moves the chain on to the next
                                // queued section.
                                uploadNewImageDescriptions();
                            }
                        }
                );
            } else {
                uploadNewImageDescriptions();
            }
        } else {
            // End of the chain: the dialog created in onActivityResult is closed, the queue is
            // emptied, and the list shows every accepted section, scrolled to the last row.
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            uploadItemImageDescriptions.clear();
            descriptionItemListAdapter.notifyDataSetChanged();
            refreshUI();
            if (descriptionItemListAdapter.getCount() > 0) {
                descriptionListView.smoothScrollToPosition( descriptionItemListAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Layout click handler for the back button; it returns the edited item in the same way as
     * onBackPressed.
     */
    public void backButtonPress(View targetView) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Layout click handler for the add button: below the 20-section limit it opens the registered
     * context menu, otherwise it shows an alert about the limit.
     */
    public void addButtonPress(View targetView) {
        if (itemItem.getItemDescriptionItems().size() < 20) {
            openContextMenu(targetView);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(ItemDescriptionActivity.this)
                    .setTitle("提示")
                    .setMessage("无法继续添加图文描述，单个商品最多可以上传20个图文描述。")
                    .setNegativeButton("好的", null)
                    .show();
        }
    }

    /**
     * Row adapter over the sections list. Each row shows the section's content and has move-up,
     * move-down, edit and delete buttons that work through the outer activity's fields.
     */
    public class DescriptionItemListAdapter extends BaseAdapter {
        private ArrayList<ItemDescriptionItem> mList;

        /**
         * Holds the given list itself, with no copy, so the activity's changes to that list appear
         * after notifyDataSetChanged.
         */
        public DescriptionItemListAdapter(ArrayList<ItemDescriptionItem> list) {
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
            // The row id is just the position, because sections are looked up by position or by
            // object.
            return position;
        }

        /**
         * Inflates a new cell on every call without reusing convertView, so each row's tags and
         * listeners always match the current positions.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView;

            LayoutInflater inflater = getLayoutInflater();
            cellView = inflater.inflate(R.layout.listview_item_description_cell, parent, false);

            TextView textView = (TextView)cellView.findViewById(R.id.itemDescriptionCellTextView);
            ImageView imageView = (ImageView)cellView.findViewById(R.id.itemDescriptionCellImageView);

            Button moveUpButton = (Button)cellView.findViewById(R.id.itemDescriptionCellMoveUpButton);
            Button moveDownButton = (Button)cellView.findViewById(R.id.itemDescriptionCellMoveDownButton);
            Button editButton = (Button)cellView.findViewById(R.id.itemDescriptionCellEditButton);
            Button deleteButton = (Button)cellView.findViewById(R.id.itemDescriptionCellDeleteButton);

            final ItemDescriptionItem item = (ItemDescriptionItem)getItem(position);

            // Content type is compared ignoring case. A type other than TEXT, IMAGE or VIDEO
            // leaves the text and image views as the layout set them.
            if (item.getContentType().toUpperCase().equals("TEXT")) {
                textView.setText(item.getTextContent());
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else if (item.getContentType().toUpperCase().equals("IMAGE")) {
                // An empty or null image name shows a text note in place of the image.
                if (item.getImageName() != null && !item.getImageName().equals("")) {
                    Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(item.getImageName());
                    if (bitmap == null) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("图片加载中...");
                        imageView.setVisibility(View.GONE);
                        // If the bitmap is not cached yet, a loading text is shown and a download
                        // starts; when the download reports "SUCCESS", the list is redrawn, and
                        // this call then finds the cached bitmap.
                        ImageManager.getInstance().downloadItemImage(item.getImageName(), new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(String result) {
                                if (result.equals("SUCCESS")) {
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
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("未找到图片信息");
                    imageView.setVisibility(View.GONE);
                }
            } else if (item.getContentType().toUpperCase().equals("VIDEO")) {
                // Known providers, compared ignoring case, are shown by display name and any other
                // provider as unknown, followed by the video URL.
                textView.setText("视频网站: " + (item.getVideoProvider().toUpperCase().equals("YOUTUBE") ? "YouTube" : (item.getVideoProvider().toUpperCase().equals("YOUKU") ? "优酷" : "未知")) + "\n视频链接: " + item.getVideoUrl());
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }

            // The first row cannot move up and the last row cannot move down, so those buttons are
            // hidden.
            if (position == 0) {
                moveUpButton.setVisibility(View.GONE);
            } else {
                moveUpButton.setVisibility(View.VISIBLE);
            }
            // The position is stored in the button's tag and read back in the listener; because
            // every notify rebuilds the rows, the tag matches the row's current place.
            moveUpButton.setTag(position);
            moveUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    // While a move or delete request is running the list is disabled, and this
                    // check ignores button clicks until it is enabled again.
                    if (!descriptionListView.isEnabled()) {
                        return;
                    }

                    if (position > 0) {
                        // The section object is kept, not its position, so the callback can find
                        // its current index with indexOf.
                        selectedSectionItem = itemItem.getItemDescriptionItems().get(position);

                        AlertDialog alertDialog = new AlertDialog.Builder(ItemDescriptionActivity.this)
                                .setTitle("上移")
                                .setMessage("您确定要上移内容吗?")
                                .setPositiveButton("上移", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Items with an id above zero are moved on the server
                                        // first, and the list changes only if the request returns
                                        // "SUCCESS"; other items are swapped locally at once.
                                        if (Integer.valueOf(itemItem.getItemId()) > 0) {
                                            // The list, the add button and the back button are
                                            // locked while the request runs and unlocked in the
                                            // callback on every outcome.
                                            descriptionListView.setEnabled(false);
                                            addButton.setEnabled(false);
                                            loadingIndicator.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.GONE);

                                            ServiceAdapter serviceAdapter = new ServiceAdapter(
                                                    "item_description/move_up_section",
                                                    true,
                                                    new ServiceAdapter.Listener() {
                                                        @Override
                                                        public void onComplete(String result, JSONObject returnData) {
                                                            if (result.equals("SUCCESS")) {
                                                                try {
                                                                    if (returnData.getString("return_data").equals("SUCCESS")) {
                                                                        // The index is looked up again at reply time; with
                                                                        // index > 0, a section already at the top is never
                                                                        // swapped out of range.
                                                                        int index = itemItem.getItemDescriptionItems().indexOf(selectedSectionItem);
                                                                        if (index > 0) {
                                                                            Collections.swap(itemItem.getItemDescriptionItems(), index, index - 1);
                                                                        }
                                                                        descriptionItemListAdapter.notifyDataSetChanged();
                                                                    } else {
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
                                                    }
                                            );
                                            // The request names the shop, the item and the section
                                            // to move up.
                                            serviceAdapter.execute(
                                                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                    new Pair("item_id", itemItem.getItemId()),
                                                    new Pair("section_id", selectedSectionItem.getSectionId())
                                            );
                                        } else {
                                            // Local move for an item whose id is not above zero:
                                            // swap with the previous section, for example index 3
                                            // becomes 2.
                                            int index = itemItem.getItemDescriptionItems().indexOf(selectedSectionItem);
                                            if (index > 0) {
                                                Collections.swap(itemItem.getItemDescriptionItems(), index, index - 1);
                                            }
                                            descriptionItemListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                }
            });

            // Hidden on the last row, since there is no next section to swap with.
            if (position == itemItem.getItemDescriptionItems().size() - 1) {
                moveDownButton.setVisibility(View.GONE);
            } else {
                moveDownButton.setVisibility(View.VISIBLE);
            }
            moveDownButton.setTag(position);
            moveDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    if (!descriptionListView.isEnabled()) {
                        return;
                    }

                    // A tag outside the list's current size is ignored.
                    if (position < itemItem.getItemDescriptionItems().size()) {
                        selectedSectionItem = itemItem.getItemDescriptionItems().get(position);

                        AlertDialog alertDialog = new AlertDialog.Builder(ItemDescriptionActivity.this)
                                .setTitle("下移")
                                .setMessage("您确定要下移内容吗?")
                                .setPositiveButton("下移", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Same server-or-local choice as move up, using the
                                        // move-down request and swapping with the next section.
                                        if (Integer.valueOf(itemItem.getItemId()) > 0) {
                                            descriptionListView.setEnabled(false);
                                            addButton.setEnabled(false);
                                            loadingIndicator.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.GONE);

                                            ServiceAdapter serviceAdapter = new ServiceAdapter(
                                                    "item_description/move_down_section",
                                                    true,
                                                    new ServiceAdapter.Listener() {
                                                        @Override
                                                        public void onComplete(String result, JSONObject returnData) {
                                                            if (result.equals("SUCCESS")) {
                                                                try {
                                                                    if (returnData.getString("return_data").equals("SUCCESS")) {
                                                                        int index = itemItem.getItemDescriptionItems().indexOf(selectedSectionItem);
                                                                        // With index equal to size - 1 no swap is made, so
                                                                        // the last section stays put.
                                                                        if (index < itemItem.getItemDescriptionItems().size() - 1) {
                                                                            Collections.swap(itemItem.getItemDescriptionItems(), index, index + 1);
                                                                        }
                                                                        descriptionItemListAdapter.notifyDataSetChanged();
                                                                    } else {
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
                                                    }
                                            );
                                            serviceAdapter.execute(
                                                    new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                    new Pair("item_id", itemItem.getItemId()),
                                                    new Pair("section_id", selectedSectionItem.getSectionId())
                                            );
                                        } else {
                                            // Local move down, for example index 2 becomes 3 when
                                            // at least four sections exist.
                                            int index = itemItem.getItemDescriptionItems().indexOf(selectedSectionItem);
                                            if (index < itemItem.getItemDescriptionItems().size() - 1) {
                                                Collections.swap(itemItem.getItemDescriptionItems(), index, index + 1);
                                            }
                                            descriptionItemListAdapter.notifyDataSetChanged();
                                        }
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
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    if (!descriptionListView.isEnabled()) {
                        return;
                    }

                    // The edit handlers and onActivityResult work on selectedSectionItem; the
                    // content type is read from the row's item captured when the row was built.
                    selectedSectionItem = itemItem.getItemDescriptionItems().get(position);

                    if (item.getContentType().toUpperCase().equals("TEXT")) {
                        Intent intent = new Intent(ItemDescriptionActivity.this, EditItemDescriptionTextActivity.class);
                        intent.putExtra("itemItem", itemItem);
                        intent.putExtra("itemDescriptionItem", selectedSectionItem);
                        startActivityForResult(intent, ACTIVITY_EDIT_TEXT_CONTENT);
                    } else if (item.getContentType().toUpperCase().equals("IMAGE")) {
                        // For image sections the edit is a picker call in replace mode;
                        // onActivityResult then swaps the image of selectedSectionItem.
                        chooseImageForEdit = true;
                        pickImageFromAlbum();
                    } else if (item.getContentType().toUpperCase().equals("VIDEO")) {
                        Intent intent = new Intent(ItemDescriptionActivity.this, EditItemDescriptionVideoActivity.class);
                        intent.putExtra("itemItem", itemItem);
                        intent.putExtra("itemDescriptionItem", selectedSectionItem);
                        startActivityForResult(intent, ACTIVITY_EDIT_VIDEO_CONTENT);
                    }
                }
            });

            // Delete asks for confirmation, then removes the section from the server first for
            // items with an id above zero, or only from the local list otherwise.
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer)view.getTag();
                    if (!descriptionListView.isEnabled()) {
                        return;
                    }

                    selectedSectionItem = itemItem.getItemDescriptionItems().get(position);

                    AlertDialog alertDialog = new AlertDialog.Builder(ItemDescriptionActivity.this)
                            .setTitle("删除")
                            .setMessage("您确定要删除内容吗?")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (Integer.valueOf(itemItem.getItemId()) > 0) {
                                        descriptionListView.setEnabled(false);
                                        addButton.setEnabled(false);
                                        loadingIndicator.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);

                                        ServiceAdapter serviceAdapter = new ServiceAdapter(
                                                "item_description/delete_section",
                                                true,
                                                new ServiceAdapter.Listener() {
                                                    @Override
                                                    public void onComplete(String result, JSONObject returnData) {
                                                        if (result.equals("SUCCESS")) {
                                                            try {
                                                                if (returnData.getString("return_data").equals("SUCCESS")) {
                                                                    // The section is removed by object, not by position,
                                                                    // and refreshUI shows the empty message when the
                                                                    // last one goes.
                                                                    itemItem.getItemDescriptionItems().remove(selectedSectionItem);
                                                                    descriptionItemListAdapter.notifyDataSetChanged();
                                                                    refreshUI();
                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                                                }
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
                                                }
                                        );
                                        // The request names the shop, the item and the section to
                                        // delete.
                                        serviceAdapter.execute(
                                                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                                new Pair("item_id", itemItem.getItemId()),
                                                new Pair("section_id", selectedSectionItem.getSectionId())
                                        );
                                    } else {
                                        // Local delete for an item whose id is not above zero; no
                                        // server call is made.
                                        itemItem.getItemDescriptionItems().remove(selectedSectionItem);
                                        descriptionItemListAdapter.notifyDataSetChanged();
                                        refreshUI();
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });

            // The cell is a fresh view with its listeners bound to this position.
            return cellView;
        }
    }
}
