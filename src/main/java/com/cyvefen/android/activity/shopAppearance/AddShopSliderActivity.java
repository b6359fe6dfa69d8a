/*
 * Lets the user pick one image, previews it, caches it locally and uploads it as a new shop
 * slider, returning the server's slider item to the caller. The chosen item state lives in
 * sliderItem: onCreate sets the key and position, addImageToUI sets the image name, and
 * saveButtonPress sets the link before uploading. The flow runs chooseButtonPress to the document
 * picker, then onActivityResult to addImageToUI; saveButtonPress then reloads the cached bitmap
 * and posts it. On a SUCCESS reply the cached file is renamed to the server's image name and the
 * activity finishes with RESULT_OK.
 */
package com.cyvefen.android.activity.shopAppearance;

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
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.data.ShopSliderItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddShopSliderActivity extends BasicActivity {
    /**
     * The image name stays empty until a picture has been picked, which is how saveButtonPress
     * detects that no image was chosen.
     */
    private ShopSliderItem sliderItem = new ShopSliderItem();
    private ImageView imageView;
    private TextView hintText;
    private EditText linkEdit;
    /**
     * Created at the end of saveButtonPress and dismissed and cleared in the upload callback.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_shop_slider);
        imageView = (ImageView) findViewById(R.id.addShopSliderImageView);
        hintText = (TextView) findViewById(R.id.addShopSliderHintTextView);
        linkEdit = (EditText) findViewById(R.id.addShopSliderLinkEdit);

        // The key comes from the caller's "sliderKey" extra; the layout listener calls equals on
        // it, so the caller must supply it.
        sliderItem.setSliderKey(getIntent().getStringExtra("sliderKey"));
        // Fixed position value sent unchanged with the upload.
        sliderItem.setPosition("999");

        // Waits for the first layout so the width is known, then removes itself so the height is
        // set only once.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (sliderItem.getSliderKey().equals("SITE_DESKTOP_HOME")) {
                            // The desktop slider preview gets a 1:3 height-to-width ratio; for
                            // example, a width of 900 gives a height of 300.
                            imageView.getLayoutParams().height = Math.round(imageView.getWidth() / 3);
                            hintText.setText("建议图片宽度2000像素，比例 1(高) : 3(宽) \n支持 jpg 和 png 格式，小于 10M 的图片");
                        } else if (sliderItem.getSliderKey().equals("SITE_MOBILE_HOME")) {
                            // The mobile slider preview is square. Any other key leaves both the
                            // height and the hint unchanged.
                            imageView.getLayoutParams().height = imageView.getWidth();
                            hintText.setText("建议图片宽度1000像素，比例 1(高) : 1(宽) \n支持 jpg 和 png 格式，小于 10M 的图片");
                        }
                        imageView.requestLayout();
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Canceled results are ignored. A single Uri is preferred; otherwise only the first clip
        // item is used.
        if (resultCode == Activity.RESULT_OK) {
            if (resultData.getData() != null) {
                addImageToUI(resultData.getData());
            } else if (resultData.getClipData() != null) {
                ClipData clip = resultData.getClipData();
                if (clip.getItemCount() > 0) {
                    addImageToUI(clip.getItemAt(0).getUri());
                }
            }
        }
    }

    private void addImageToUI(Uri uri) {
        // Tries an orientation-corrected decode first and falls back to a plain decode with the
        // same size arguments.
        Bitmap oriented = AppGlobal.getCorrectlyOrientedImage(this, uri, 3000, 2000);
        if (oriented == null) {
            oriented = AppGlobal.decodeUri(uri, getContentResolver(), 3000, 2000);
        }

        if (oriented == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        } else {
            imageView.setImageBitmap(oriented);

            // The millisecond timestamp name replaces any earlier pick, so only the latest image
            // is cached under the current name and uploaded.
            sliderItem.setImageName(System.currentTimeMillis() + ".jpg");

            ImageManager.getInstance().saveLocalShopImageBitmap(sliderItem.getImageName(), oriented);
        }
    }

    private void pickImageFromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent = Intent.createChooser(intent, "选择照片");
            // Request code 0; onActivityResult does not check it.
            startActivityForResult(intent, 0);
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
        // No image name (the new item starts with null) means no image has been picked yet.
        if (TextUtils.isEmpty(sliderItem.getImageName())) {
            Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_LONG).show();
            return;
        }

        // The link is taken as typed and may be empty.
        sliderItem.setSliderLink(linkEdit.getText().toString());
        // Reloads the bitmap from the local cache using the name stored by addImageToUI.
        Bitmap bitmap = ImageManager.getInstance().localShopImageBitmap(sliderItem.getImageName());

        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
            return;
        }

        if (bitmap != null) {
            // Form fields carry the user and shop credentials and the slider details; the image
            // goes under "slider_image" with the cached file name.
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
            params.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
            params.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
            params.add(new Pair<>("slider_key", sliderItem.getSliderKey()));
            params.add(new Pair<>("slider_link", sliderItem.getSliderLink()));
            params.add(new Pair<>("position", sliderItem.getPosition()));
            ImageManager.getInstance().uploadImage(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_shop_slider_image.php",
                    params,
                    "slider_image",
                    sliderItem.getImageName(),
                    bitmap,
                    new ImageManager.ImageUploadListener() {
                        @Override
                        public void onComplete(String state, String msg) {
                            // Dismisses the progress dialog before any result message, so it
                            // closes on every outcome.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            // An empty or non-JSON reply is treated as an upload failure.
                            if (TextUtils.isEmpty(msg) || !AppGlobal.isStringValidJSON(msg)) {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(msg);

                                    // The top-level state must be exactly "success"; upload_state
                                    // then selects a message for an oversize file, a bad format,
                                    // sensitive content or a reached limit.
                                    if (jsonObject.getString("state").equals("success")) {
                                        JSONObject return_data = jsonObject.getJSONObject("return_data");

                                        if (return_data.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        } else if (return_data.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        } else if (return_data.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                            Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                        } else if (return_data.getString("upload_state").equals("LIMIT")) {
                                            Toast.makeText(getApplicationContext(), "滚动图片数量已达上限。", Toast.LENGTH_LONG).show();
                                        } else if (return_data.getString("upload_state").equals("SUCCESS")) {
                                            // Parses the server's slider item, then renames the
                                            // cached image from the temporary timestamp name to
                                            // the server's name so later lookups by that name find
                                            // it.
                                            ShopSliderItem returnSliderItem = new ShopSliderItem(return_data.getJSONObject("shop_slider"));
                                            ImageManager.getInstance().renameShopImage(sliderItem.getImageName(), returnSliderItem.getImageName());
                                            Bundle bundle = new Bundle();
                                            // Returned to the caller as the Serializable extra
                                            // "sliderItem".
                                            bundle.putSerializable("sliderItem", returnSliderItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        }

        // A non-cancelable indeterminate dialog blocks further taps until the upload callback
        // dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("图片上传中, 请稍等 ...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
        dialog.show();
    }
}
