/*
 * Lets the user pick one image for a shop slider, preview it, and upload it with a link to the
 * server. On success it hands the server's ShopSliderItem back to the caller. The slider key comes
 * from the starting intent and sets the preview height and hint once layout gives the image view a
 * width. Picking goes chooseButtonPress, then the document picker, then onActivityResult, then
 * addImageToUI, which decodes the image, caches it under a timestamp name and records that name in
 * sliderItem. saveButtonPress reloads the bitmap by that name and uploads it, so a pick must come
 * before a save.
 */
package com.cyvefen.android.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.data.ShopSliderItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddShopSliderActivity extends BasicActivity {
    private ImageView imageView;
    private TextView hintText;
    private EditText linkEdit;

    /**
     * Draft item filled step by step: onCreate sets key and position, addImageToUI sets the image
     * name, saveButtonPress sets the link. It supplies every upload field except the user and shop
     * ids.
     */
    private ShopSliderItem sliderItem = new ShopSliderItem();
    /**
     * Progress dialog shown while an upload runs; the upload callback dismisses it and sets it
     * back to null.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shop_slider);

        imageView = findViewById(R.id.addShopSliderImageView);
        hintText = findViewById(R.id.addShopSliderHintTextView);
        linkEdit = findViewById(R.id.addShopSliderLinkEdit);

        // The key is read from the intent with no default, and both the layout listener and the
        // upload depend on it.
        sliderItem.setSliderKey(getIntent().getStringExtra("sliderKey"));
        // Position is always sent as this fixed string.
        sliderItem.setPosition("999");

        // Set the size of image container at runtime.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The view has no width until its first layout, so the height is computed here
                // from the measured width. Desktop keys get a 1:3 box (width 900 gives height 300;
                // the int division truncates before rounding) and mobile keys get a square. Any
                // other key leaves the height and hint unchanged.
                if (sliderItem.getSliderKey().equals("SITE_DESKTOP_HOME")) {
                    imageView.getLayoutParams().height = Math.round(imageView.getWidth() / 3);
                    hintText.setText("建议图片宽度2000像素，比例 1(高) : 3(宽) \n支持 jpg 和 png 格式，小于 10M 的图片");
                } else if (sliderItem.getSliderKey().equals("SITE_MOBILE_HOME")) {
                    imageView.getLayoutParams().height = imageView.getWidth();
                    hintText.setText("建议图片宽度1000像素，比例 1(高) : 1(宽) \n支持 jpg 和 png 格式，小于 10M 的图片");
                }

                // requestLayout applies the new height. Removing the listener makes this run only
                // once, instead of on every later layout pass.
                imageView.requestLayout();
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so a cancelled picker changes nothing. A single pick arrives
        // in getData and several arrive in ClipData; only the first of those is used.
        if (resultCode == -1) {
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

    private void addImageToUI(Uri uri) {
        // Tries the orientation-correcting decoder first, then a plain decode, both bounded by
        // 3000 by 2000. If both return null, an error toast shows and the previous preview and
        // name stay.
        Bitmap bitmap = AppGlobal.getCorrectlyOrientedImage(this, uri, 3000, 2000);
        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(uri, getContentResolver(), 3000, 2000);
        }

        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
            return;
        }

        imageView.setImageBitmap(bitmap);

        // Save local image.
        sliderItem.setImageName(System.currentTimeMillis() + ".jpg");
        // The timestamp name is only a local placeholder; after a successful upload the file is
        // renamed to the server's name. Picking again replaces the name in sliderItem.
        ImageManager.getInstance().saveLocalItemImageBitmap(sliderItem.getImageName(), bitmap);
    }

    /**
     * Opens the system document picker for images. Multiple selection is allowed, but
     * onActivityResult keeps only the first image. If no app can handle the intent, the thrown
     * exception becomes a toast.
     */
    private void pickImageFromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), 0);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    public void chooseButtonPress(View v) {
        pickImageFromAlbum();
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // A picked image is required, because the name set in addImageToUI is the key used to
        // reload the bitmap below.
        if (sliderItem.getImageName().equals("")) {
            Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_LONG).show();
            return;
        }

        // The link is taken as typed and may be empty.
        sliderItem.setSliderLink(linkEdit.getText().toString());

        // Upload image.
        Bitmap bitmap = ImageManager.getInstance().localShopImageBitmap(sliderItem.getImageName());
        // If the cached bitmap cannot be read back, the save ends with a failure toast and no
        // progress dialog.
        if (bitmap != null) {
            ArrayList<Pair<String, String>> postParams = new ArrayList<>();
            postParams.add(new Pair<String, String>("user_id", AppGlobal.getInstance().getUser().getUserId()));
            postParams.add(new Pair<String, String>("token", AppGlobal.getInstance().getUser().getToken()));
            postParams.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
            postParams.add(new Pair<String, String>("slider_key", sliderItem.getSliderKey()));
            postParams.add(new Pair<String, String>("slider_link", sliderItem.getSliderLink()));
            postParams.add(new Pair<String, String>("position", sliderItem.getPosition()));
            // The upload sends these form fields plus the bitmap under the field slider_image; the
            // listener runs when the server answers.
            ImageManager.getInstance().uploadImage(AppGlobal.getShopSliderImageUploadHandlerEndpoint(), postParams, "slider_image", sliderItem.getImageName(), bitmap, new ImageManager.ImageUploadListener() {
                @Override
                public void onComplete(String imageName, String response) {
                    // Closes the progress dialog that was opened after the upload started.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // An empty or non-JSON body counts as failure, and the activity stays open so
                    // the user can save again.
                    if (TextUtils.isEmpty(response) || !AppGlobal.isStringValidJSON(response)) {
                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                        return;
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Only state success with upload_state SUCCESS finishes the activity. Size
                        // and format rejections get their own toasts, and any other value or JSON
                        // error gets the generic failure toast.
                        if (jsonResponse.getString("state").equals("success")) {
                            JSONObject returnData = jsonResponse.getJSONObject("return_data");
                            if (returnData.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                            } else if (returnData.getString("upload_state").equals("INVALID_FORMAT")) {
                                Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                            } else if (returnData.getString("upload_state").equals("SUCCESS")) {
                                // The caller receives the item parsed from the response's
                                // shop_slider object, not the local sliderItem.
                                ShopSliderItem data = new ShopSliderItem(returnData.getJSONObject("shop_slider"));
                                // Rename local image to the filename retrieved via JSON response.
                                ImageManager.getInstance().renameShopImage(sliderItem.getImageName(), data.getImageName());
                                // The item goes back as a Serializable extra under sliderItem,
                                // with RESULT_OK.
                                Bundle extras = new Bundle();
                                extras.putSerializable("sliderItem", data);
                                Intent returnIntent = new Intent();
                                returnIntent.putExtras(extras);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ignored) {
                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog opens after uploadImage returns. It cannot be cancelled, so the user waits
        // for the callback to dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("图片上传中, 请稍等 ...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
        dialog.show();
    }
}
