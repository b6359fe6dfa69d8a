/*
 * Lets the user pick one image for an item description, decodes and shows it, caches it locally
 * under a time-based name, and returns a serialized ItemDescriptionItem to the caller.
 * chooseImageButtonPress opens the document picker, and onActivityResult passes the picked URI to
 * addImageToUI. saveButtonPress then either returns the description at once or, when the item has
 * a positive id, first uploads the cached bitmap. The descriptionItem field carries state across
 * these steps: an empty image name means nothing has been picked, and a successful upload replaces
 * the local name with the server's name and section id. A non-cancelable progress dialog covers
 * the screen while the upload runs, and the upload callback dismisses it.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddItemDescriptionImageActivity extends BasicActivity {

    /**
     * Item passed in by the caller under the key "itemItem"; its id decides whether saving uploads
     * the image or returns immediately.
     */
    private ItemItem itemItem;

    /**
     * Progress dialog for the upload; the upload callback sets it back to null after dismissing
     * it.
     */
    private ProgressDialog dialog;

    /**
     * Description being built on this screen; its image name stays the empty string until an image
     * has been decoded and cached.
     */
    private ItemDescriptionItem descriptionItem = new ItemDescriptionItem();

    private ImageView imageView;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_description_image);

        // The launching intent must carry extras with the serialized ItemItem under "itemItem",
        // because they are read without a check.
        itemItem = (ItemItem) getIntent().getExtras().getSerializable("itemItem");

        imageView = (ImageView) findViewById(R.id.addItemDescriptionImageImageView);
        // The empty image name is the "nothing picked" marker that saveButtonPress tests; the
        // content type is always image here.
        descriptionItem.setImageName("");
        descriptionItem.setContentType("image");
    }

    /**
     * Receives the image picked from the document chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first picked image is used
        if (resultCode == Activity.RESULT_OK) {
            // A single selection arrives in getData(), while a multi-selection arrives in ClipData
            // because the picker is opened with EXTRA_ALLOW_MULTIPLE.
            if (data.getData() != null) {
                addImageToUI(data.getData());
            } else if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                if (clipData.getItemCount() > 0) {
                    addImageToUI(clipData.getItemAt(0).getUri());
                }
            }
        }
    }

    /**
     * Decodes within the 3000 by 5000 limits given to both AppGlobal decoders, then shows the
     * bitmap and stores it in ImageManager's local cache. If decoding fails, the image name is
     * left untouched, so an earlier successful pick stays selected.
     */
    private void addImageToUI(Uri uri) {
        // Decode uri with correct orientation
        Bitmap newImageBitmap = AppGlobal.getCorrectlyOrientedImage(AddItemDescriptionImageActivity.this,
                uri, 3000, 5000);
        // If image can not be read into memory or not orientation info, will try to use regular decode
        if (newImageBitmap == null) {
            newImageBitmap = AppGlobal.decodeUri(uri, getContentResolver(),
                    3000, 5000);
        }
        // If newImageBitmap is still null then there must be internal error
        if (newImageBitmap == null) {
            Toast.makeText(getApplicationContext(),
                    "内部错误",
                    Toast.LENGTH_LONG).show();
        } else {
            imageView.setImageBitmap(newImageBitmap);

            // The name is the current epoch milliseconds plus ".jpg" (a clock reading of 12345
            // gives "12345.jpg"); it serves as both the cache key and the upload file name until
            // the server returns its own name.
            descriptionItem.setImageName(System.currentTimeMillis() + ".jpg");
            ImageManager.getInstance().saveLocalItemImageBitmap
                    (descriptionItem.getImageName(), newImageBitmap);
        }
    }

    private void pickImageFromAlbum() {
        try {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE restricts the picker to documents that
            // can be opened as streams, and the type filter limits it to images.
            Intent append_photo_intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            append_photo_intent.addCategory(Intent.CATEGORY_OPENABLE);
            append_photo_intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            append_photo_intent.setType("image/*");
            startActivityForResult(Intent.createChooser(append_photo_intent, "选择照片"), 0);
        } catch (Exception exception) {
            // Any exception while launching the chooser becomes a toast, and the screen stays as
            // it was.
            Toast.makeText(getApplicationContext(),
                    "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    public void chooseImageButtonPress(View v) {
        pickImageFromAlbum();
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * There are three outcomes. With no image picked, a toast is shown. With a positive item id,
     * the image is uploaded and the activity finishes only after the server accepts it. With an id
     * of zero or less, the description is returned at once with its local image name.
     */
    public void saveButtonPress(View v) {
        if (descriptionItem.getImageName().equals("")) {
            Toast.makeText(getApplicationContext(),
                    "请选择图片",
                    Toast.LENGTH_LONG).show();
        } else if (Integer.valueOf(itemItem.getItemId()) > 0){
            // Upload image and get image name (if upload is successful)
            Bitmap imageBitmap = ImageManager.getInstance().localItemImageBitmap(
                    descriptionItem.getImageName());
            // If the bitmap is no longer in the local cache, no upload starts; the dialog below is
            // built but not shown, so the user stays on this screen.
            if (imageBitmap != null) {
                // Form fields sent with the upload: the signed-in user's id and token, the current
                // shop id and this item's id.
                ArrayList<Pair<String, String>> parameters = new ArrayList<>();
                parameters.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
                parameters.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
                parameters.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                parameters.add(new Pair<>("item_id", itemItem.getItemId()));
                ImageManager.getInstance().uploadImage(
                        Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_item_description_image.php",
                        parameters,
                        "description_image",
                        descriptionItem.getImageName(),
                        imageBitmap,
                        new ImageManager.ImageUploadListener() {
                            @Override
                            public void onComplete(String uploadState, String uploadResult) {
                                // Releases the blocking dialog first, so that every outcome
                                // reported below leaves the screen usable again.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }

                                // An empty body or a body that is not valid JSON counts as a
                                // failed upload.
                                if (TextUtils.isEmpty(uploadResult) || !AppGlobal.isStringValidJSON(uploadResult)) {
                                    Toast.makeText(getApplicationContext(),
                                            "图片上传失败",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    try {
                                        JSONObject jsonObject = new JSONObject(uploadResult);
                                        // The response needs state "success" and a return_data
                                        // object whose upload_state selects the outcome. Each
                                        // known rejection code gets its own toast, and the
                                        // activity stays open so another image can be picked.
                                        if (jsonObject.getString("state").equals("success")) {
                                            JSONObject returnDataJSONObject = jsonObject.getJSONObject("return_data");
                                            if (returnDataJSONObject.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                                Toast.makeText(getApplicationContext(),
                                                        "图片过大，压缩图片后上传。",
                                                        Toast.LENGTH_LONG).show();
                                            } else if (returnDataJSONObject.getString("upload_state").equals("INVALID_FORMAT")) {
                                                Toast.makeText(getApplicationContext(),
                                                        "图片格式不正确，请上传jpg或png格式的图片。",
                                                        Toast.LENGTH_LONG).show();
                                            } else if (returnDataJSONObject.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                                Toast.makeText(getApplicationContext(),
                                                        "图片中含有敏感信息，无法上传。",
                                                        Toast.LENGTH_LONG).show();
                                            } else if (returnDataJSONObject.getString("upload_state").equals("LIMIT")) {
                                                Toast.makeText(getApplicationContext(),
                                                        "图片描述数量已达上限。",
                                                        Toast.LENGTH_LONG).show();
                                            } else if (returnDataJSONObject.getString("upload_state").equals("SUCCESS")) {
                                                // The cache entry is renamed before the field is
                                                // updated, because the current local name is passed
                                                // as the first argument of renameItemImage.
                                                descriptionItem.setSectionId(returnDataJSONObject.getString("section_id"));
                                                // Rename image in local image cache
                                                String returnedImageName = returnDataJSONObject.getString("image_name");
                                                ImageManager.getInstance().renameItemImage(
                                                        descriptionItem.getImageName(), returnedImageName);
                                                // Set the returned image name to item
                                                descriptionItem.setImageName(returnedImageName);

                                                Bundle descriptionBundle = new Bundle();
                                                descriptionBundle.putSerializable("descriptionItem", descriptionItem);

                                                Intent resultIntent = new Intent();
                                                resultIntent.putExtras(descriptionBundle);
                                                setResult(Activity.RESULT_OK, resultIntent);
                                                finish();
                                            } else {
                                                // An upload_state value not listed above is treated
                                                // as a failure.
                                                Toast.makeText(getApplicationContext(),
                                                        "图片上传失败",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                    "图片上传失败",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        // org.json throws JSONException for missing keys or wrong
                                        // types, and those cases end here as a failed upload.
                                        Toast.makeText(getApplicationContext(),
                                                "图片上传失败",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                );
            }

            // Show progress dialog
            dialog = new ProgressDialog(AddItemDescriptionImageActivity.this);
            // Not cancelable, so the user cannot dismiss it while the upload is pending; only the
            // upload callback dismisses it.
            dialog.setMessage("图片上传中, 请稍等 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(
                    AddItemDescriptionImageActivity.this,
                    R.drawable.loading_progress));
            if (imageBitmap != null) {
                dialog.show();
            }
        } else {
            // A description saved for an item with an id of zero or less skips the upload, keeping
            // its local cache name, and no section id is set on this path.
            Bundle descriptionBundle = new Bundle();
            descriptionBundle.putSerializable("descriptionItem", descriptionItem);

            Intent resultIntent = new Intent();
            resultIntent.putExtras(descriptionBundle);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }
}
