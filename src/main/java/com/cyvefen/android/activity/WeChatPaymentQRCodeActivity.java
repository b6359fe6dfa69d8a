/*
 * Lets a shop view and manage its WeChat payment QR code image and its auto-exchange setting.
 * onCreate sets the switch from the shop's stored flag and then attaches a listener that sends
 * each change to the server. It shows the stored QR code from the local image cache and downloads
 * it first when no cached bitmap exists. Upload opens the document picker; onActivityResult
 * decodes each chosen image, saves a local copy and uploads it, and a successful upload replaces
 * the shop's QR code name and the displayed image. Delete asks for confirmation, then clears the
 * code on the server and in the shop object. While a request runs, the other controls are disabled
 * and are re-enabled in its callback.
 */
package com.cyvefen.android.activity;

import android.app.Activity;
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
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class WeChatPaymentQRCodeActivity extends BasicActivity {
    /**
     * Request code for the picker; onActivityResult ignores results that carry any other code.
     */
    private static final int PICK_IMAGE = 565;

    private ProgressBar loadingIndicator;
    private ImageButton backButton;
    private ImageView qrCodeImageView;
    private Switch autoExchangeSwitch;
    private Button uploadButton;
    private Button deleteButton;

    /**
     * Latest decoded image; overwritten for each image picked, including each item of a multiple
     * selection.
     */
    private Bitmap bitmap;
    /**
     * Progress dialog of the most recent upload, or null once that upload has completed.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_chat_payment_qrcode);

        loadingIndicator = findViewById(R.id.weChatPaymentQRCodeProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = findViewById(R.id.weChatPaymentQRCodeBackButton);
        qrCodeImageView = findViewById(R.id.weChatPaymentQRCodeImage);
        uploadButton = findViewById(R.id.weChatPaymentQRCodeUploadButton);
        deleteButton = findViewById(R.id.weChatPaymentQRCodeDeleteButton);
        autoExchangeSwitch = findViewById(R.id.weChatPaymentQRCodeAutoExchangeSwitch);
        // Only the stored value "1" turns the switch on. Because the listener is attached
        // afterwards, this initial setChecked sends no request.
        autoExchangeSwitch.setChecked(AppGlobal.getInstance().getShop().getWxPaymentAutoExchange().equals("1"));

        autoExchangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Keeps a reference to this listener so it can be reattached after the switch is
                // reverted in the failure path.
                final CompoundButton.OnCheckedChangeListener checkedListener = this;
                // All controls stay locked until the server answers, so no second toggle, upload
                // or delete can overlap this request.
                uploadButton.setEnabled(false);
                deleteButton.setEnabled(false);
                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                autoExchangeSwitch.setEnabled(false);

                new ServiceAdapter("wechat_payment_qr_code/update_auto_exchange", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String responseStatusString, JSONObject responseObject) {
                        // On success the new state is stored locally; otherwise the switch is put
                        // back without sending another request. Every control is unlocked.
                        if (responseStatusString.equals("SUCCESS")) {
                            AppGlobal.getInstance().getShop().setWxPaymentAutoExchange(isChecked ? "1" : "0");
                        } else {
                            autoExchangeSwitch.setOnCheckedChangeListener(null);
                            autoExchangeSwitch.setChecked(!isChecked);
                            autoExchangeSwitch.setOnCheckedChangeListener(checkedListener);
                        }
                        uploadButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        loadingIndicator.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        autoExchangeSwitch.setEnabled(true);
                    }
                }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("auto_exchange", autoExchangeSwitch.isChecked() ? "1" : "0"));
            }
        });

        // An empty QR code name means none is set, and the image view keeps its layout default.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getWxPaymentQRCode())) {
            Bitmap b = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getWxPaymentQRCode());

            if (b == null) {
                ImageManager.getInstance().downloadShopImage(AppGlobal.getInstance().getShop().getWxPaymentQRCode(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String responseStatusString) {
                        if (responseStatusString.equals("SUCCESS")) {
                            // Reads the bitmap back from the cache after a successful download; on
                            // failure the view is left unchanged.
                            qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getWxPaymentQRCode()));
                        }
                    }
                });
            } else {
                qrCodeImageView.setImageBitmap(b);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled picker or an unrelated request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE) {
            // A single selection arrives as getData and a multiple selection as ClipData. Each
            // image is uploaded in turn, and each success overwrites the shop's QR code, so the
            // last successful callback decides the final image.
            if (resultData.getData() != null) {
                addImageToUI(resultData.getData());
            } else if (resultData.getClipData() != null) {
                ClipData clipData = resultData.getClipData();

                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();

                    addImageToUI(uri);
                }
            }
        }
    }

    private void addImageToUI(Uri uri) {
        // Tries the orientation-correcting decode first and falls back to a plain decode, both
        // with 1024 by 1024 limits; if both return null, only an error toast is shown.
        bitmap = AppGlobal.getCorrectlyOrientedImage(WeChatPaymentQRCodeActivity.this, uri, 1024, 1024);

        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(uri, getContentResolver(), 1024, 1024);
        }

        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        } else {
            // Non-cancelable, so the user waits for the upload callback before doing anything
            // else.
            final ProgressDialog uploadDialog = new ProgressDialog(WeChatPaymentQRCodeActivity.this);
            dialog = uploadDialog;
            dialog.setMessage("图片上传中, 请稍等 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(WeChatPaymentQRCodeActivity.this, R.drawable.loading_progress));
            dialog.show();

            // The local file name is built from the current time in milliseconds and later renamed
            // to the name returned by the server.
            String localImageName = System.currentTimeMillis() + ".jpg";
            ImageManager.getInstance().saveLocalItemImageBitmap(localImageName, bitmap);

            // Form fields sent alongside the image, which goes under the field name qr_image.
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
            params.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
            params.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));

            ImageManager.getInstance().uploadImage(AppGlobal.getWXPaymentQRCodeUploadHandlerEndpoint(), params, "qr_image", localImageName, bitmap, new ImageManager.ImageUploadListener() {
                @Override
                public void onComplete(String imageName, String jsonObject) {
                    // Each upload dismisses its own dialog; the field is cleared only while it
                    // still refers to that dialog.
                    if (uploadDialog.isShowing()) {
                        uploadDialog.dismiss();
                    }
                    if (dialog == uploadDialog) {
                        dialog = null;
                    }

                    // An empty or non-JSON response is treated as an upload failure, with nothing
                    // changed locally.
                    if (TextUtils.isEmpty(jsonObject) || !AppGlobal.isStringValidJSON(jsonObject)) {
                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            JSONObject responseObject = new JSONObject(jsonObject);

                            // The outer state must be lowercase "success"; the result is then
                            // decided by upload_state, and any value other than the three handled
                            // ones counts as a failure.
                            if (responseObject.getString("state").equals("success")) {
                                JSONObject resultObject = responseObject.getJSONObject("return_data");

                                if (resultObject.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                    Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                } else if (resultObject.getString("upload_state").equals("INVALID_FORMAT")) {
                                    Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                } else if (resultObject.getString("upload_state").equals("SUCCESS")) {
                                    final String newImageName = resultObject.getString("image_name");

                                    // Renaming the local copy to the server's name lets
                                    // localShopImageBitmap find it here and in later onCreate
                                    // calls without downloading it.
                                    ImageManager.getInstance().renameShopImage(imageName, newImageName);

                                    AppGlobal.getInstance().getShop().setWxPaymentQRCode(newImageName);
                                    Bitmap b = ImageManager.getInstance().localShopImageBitmap(newImageName);
                                    qrCodeImageView.setImageBitmap(b);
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
    }

    private void pickImageFromAlbum() {
        try {
            // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE lets the user pick several images; if
            // no app can handle the chooser, the exception becomes a toast.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void deleteButtonPress(View view) {
        // The request is sent only from the positive button; the negative button just closes the
        // dialog.
        new AlertDialog.Builder(WeChatPaymentQRCodeActivity.this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The switch and upload button are disabled and the delete button is
                        // relabelled until the callback restores them.
                        uploadButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        autoExchangeSwitch.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        new ServiceAdapter("wechat_payment_qr_code/update_qr_code", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String responseStatusString, JSONObject responseObject) {
                                if (responseStatusString.equals("SUCCESS")) {
                                    try {
                                        // Deletion counts as done only when return_data is the
                                        // string "SUCCESS"; any other value or a parse error keeps
                                        // the current code and shows a toast.
                                        if (responseObject.getString("return_data").equals("SUCCESS")) {
                                            // Clearing the stored name makes the next onCreate
                                            // treat the shop as having no QR code.
                                            AppGlobal.getInstance().getShop().setWxPaymentQRCode("");
                                            qrCodeImageView.setImageResource(R.drawable.wx_payment_qrcode_unset);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Controls and the delete label are restored whatever the outcome.
                                uploadButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                autoExchangeSwitch.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                   new Pair<>("qrcode_image", ""));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void uploadButtonPress(View view) {
        pickImageFromAlbum();
    }
}
