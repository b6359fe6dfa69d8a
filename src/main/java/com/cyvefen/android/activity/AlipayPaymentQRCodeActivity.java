/*
 * Manages the shop's Alipay payment QR code image and its auto-exchange flag, both held on the
 * shared shop object from AppGlobal. On start, the switch mirrors the stored flag and the QR image
 * is shown from the local cache, or downloaded first. Toggling the switch posts the new value and
 * rolls the switch back on failure. Picking images decodes, caches and uploads each one; on
 * success it renames the cached file to the server's name and stores that name on the shop. Delete
 * asks for confirmation, then posts an empty code and shows a placeholder image when the server
 * agrees.
 */
package com.cyvefen.android.activity;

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

public class AlipayPaymentQRCodeActivity extends BasicActivity {
    private ImageButton backButton;
    private ImageView qrCodeImageView;
    private ProgressBar loadingIndicator;
    private Button uploadButton;
    private Button deleteButton;
    private Switch autoExchangeSwitch;

    private ProgressDialog dialog;

    /**
     * Last decoded image, overwritten by each pick.
     */
    private Bitmap bitmap;

    /**
     * Request code that identifies the picker's result in onActivityResult.
     */
    private static final int PICK_IMAGE = 565;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay_payment_qrcode);

        loadingIndicator = findViewById(R.id.alipayPaymentQRCodeProgressBar);
        loadingIndicator.setVisibility(View.GONE);

        backButton = findViewById(R.id.alipayPaymentQRCodeBackButton);

        qrCodeImageView = findViewById(R.id.alipayPaymentQRCodeImage);
        uploadButton = findViewById(R.id.alipayPaymentQRCodeUploadButton);
        deleteButton = findViewById(R.id.alipayPaymentQRCodeDeleteButton);

        autoExchangeSwitch = findViewById(R.id.alipayPaymentQRCodeAutoExchangeSwitch);
        // The flag is stored as the string "1" for on; any other value shows the switch off.
        autoExchangeSwitch.setChecked(AppGlobal.getInstance().getShop().getAlipayPaymentAutoExchange().equals("1") ? true : false);
        autoExchangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Kept so the listener can be detached and reattached around the rollback below.
                final CompoundButton.OnCheckedChangeListener self = this;
                // Locks upload, delete, back and the switch until the response arrives, so a
                // second toggle cannot start another request meanwhile.
                uploadButton.setEnabled(false);
                deleteButton.setEnabled(false);

                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                autoExchangeSwitch.setEnabled(false);

                ServiceAdapter request = new ServiceAdapter("alipay_payment_qr_code/update_auto_exchange", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject data) {
                        // The local shop copy is updated from the switch position when the request
                        // succeeds, so it matches what was sent. Otherwise the switch is restored.
                        if (status.equals("SUCCESS")) {
                            AppGlobal.getInstance().getShop().setAlipayPaymentAutoExchange(autoExchangeSwitch.isChecked() ? "1" : "0");
                        } else {
                            // Detaching first stops setChecked from firing this listener and
                            // sending another request. The switch returns to its value before the
                            // toggle, so a failed switch-on turns it off again.
                            autoExchangeSwitch.setOnCheckedChangeListener(null);
                            autoExchangeSwitch.setChecked(!isChecked);
                            autoExchangeSwitch.setOnCheckedChangeListener(self);
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                        }

                        // Controls are re-enabled after either outcome.
                        uploadButton.setEnabled(true);
                        deleteButton.setEnabled(true);

                        loadingIndicator.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        autoExchangeSwitch.setEnabled(true);
                    }
                });

                // Send request parameters.
                Pair[] postParams = new Pair[2];
                // The value sent is read from the switch at send time, which is the new position
                // because the switch is disabled until the response.
                postParams[0] = new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId());
                postParams[1] = new Pair<>("auto_exchange", autoExchangeSwitch.isChecked() ? "1" : "0");
                request.execute(postParams);
            }
        });

        // An empty stored name means no code is set, and the layout's default image stays.
        // Otherwise the cached file is shown, or it is downloaded and read from the cache once the
        // download reports SUCCESS. Any other download status leaves the view unchanged.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode())) {
            Bitmap localQRCode = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode());
            if (localQRCode == null) {
                ImageManager.getInstance().downloadShopImage(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String status) {
                        if (status.equals("SUCCESS")) {
                            qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode()));
                        }
                    }
                });
            } else {
                qrCodeImageView.setImageBitmap(localQRCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK (-1) for PICK_IMAGE is handled. Each image in ClipData goes through
        // addImageToUI in order, starting one upload per image; the last successful response to
        // arrive sets the stored code and the view.
        if (resultCode == -1 && requestCode == PICK_IMAGE) {
            if (data.getData() != null) {
                addImageToUI(data.getData());
            } else if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    addImageToUI(clipData.getItemAt(i).getUri());
                }
            }
        }
    }

    private void addImageToUI(Uri uri) {
        // Decoding is bounded by 1024 by 1024, with the plain decoder as fallback. On null, an
        // error toast shows and no upload starts.
        bitmap = AppGlobal.getCorrectlyOrientedImage(this, uri, 1024, 1024);
        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(uri, getContentResolver(), 1024, 1024);
        }

        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
            return;
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage("图片上传中, 请稍等 ...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
        dialog.show();
        // Every call opens a new dialog and overwrites the field, so this local copy lets the
        // callback close the dialog of its own upload after another pick has replaced the field.
        final ProgressDialog uploadDialog = dialog;

        // Cache name used until the server returns the real file name.
        String imageName = System.currentTimeMillis() + ".jpg";

        // Save the local image.
        ImageManager.getInstance().saveLocalItemImageBitmap(imageName, bitmap);

        // Upload the image to the server.
        ArrayList<Pair<String, String>> postParams = new ArrayList<>();
        // User id and token from the logged-in user, plus the shop id, go as form fields; the
        // bitmap is sent under qr_image.
        postParams.add(new Pair<String, String>("user_id", AppGlobal.getInstance().getUser().getUserId()));
        postParams.add(new Pair<String, String>("token", AppGlobal.getInstance().getUser().getToken()));
        postParams.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));

        ImageManager.getInstance().uploadImage(AppGlobal.getAlipayPaymentQRCodeUploadHandlerEndpoint(), postParams, "qr_image", imageName, bitmap, new ImageManager.ImageUploadListener() {
            @Override
            public void onComplete(String imageName, String response) {
                // Each upload dismisses its own dialog. The field is cleared only if it still
                // refers to that dialog.
                if (uploadDialog.isShowing()) {
                    uploadDialog.dismiss();
                }
                if (dialog == uploadDialog) {
                    dialog = null;
                }

                // Empty or non-JSON responses are failures and leave the shop's stored code
                // unchanged.
                if (TextUtils.isEmpty(response) || !AppGlobal.isStringValidJSON(response)) {
                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Only state success with upload_state SUCCESS changes anything. Size and
                    // format rejections get their own toasts, and any other value or JSON error
                    // gets the generic failure toast.
                    if (jsonResponse.getString("state").equals("success")) {
                        JSONObject returnData = jsonResponse.getJSONObject("return_data");
                        if (returnData.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                        } else if (returnData.getString("upload_state").equals("INVALID_FORMAT")) {
                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                        } else if (returnData.getString("upload_state").equals("SUCCESS")) {
                            // image_name is the server's file name. Renaming the cached file to it
                            // makes the shop record and the cache share the key that onCreate
                            // later looks up.
                            String shopQRCodeImage = returnData.getString("image_name");

                            // Rename local image to the filename retrieved using JSON.
                            ImageManager.getInstance().renameShopImage(imageName, shopQRCodeImage);

                            AppGlobal.getInstance().getShop().setAlipayPaymentQRCode(shopQRCodeImage);

                            // The view is refreshed from the renamed cached file.
                            qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(shopQRCodeImage));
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
    }

    /**
     * Multiple selection is allowed, and onActivityResult uploads every chosen image.
     */
    private void pickImageFromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void deleteButtonPress(View v) {
        // Nothing is sent until the user confirms; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Disables upload, delete and the switch while the delete runs. The back
                        // button stays visible and the progress bar is not shown, unlike during a
                        // toggle.
                        uploadButton.setEnabled(false);
                        deleteButton.setEnabled(false);

                        autoExchangeSwitch.setEnabled(false);

                        deleteButton.setText("删除中 ...");

                        ServiceAdapter request = new ServiceAdapter("alipay_payment_qr_code/update_qr_code", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject data) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        // Clearing needs both a SUCCESS status and return_data
                                        // equal to SUCCESS. The shop's code then becomes empty,
                                        // which onCreate skips when loading, and the view shows
                                        // the unset placeholder. A missing return_data throws into
                                        // the catch and is reported as a failure.
                                        if (data.getString("return_data").equals("SUCCESS")) {
                                            AppGlobal.getInstance().getShop().setAlipayPaymentQRCode("");
                                            qrCodeImageView.setImageResource(R.drawable.alipay_payment_qrcode_unset);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ignored) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Buttons and the delete label are restored whatever the outcome.
                                uploadButton.setEnabled(true);
                                deleteButton.setEnabled(true);

                                autoExchangeSwitch.setEnabled(true);

                                deleteButton.setText("删除");
                            }
                        });

                        // Send request parameters.
                        Pair[] postParams = new Pair[2];
                        postParams[0] = new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId());
                        // The code is cleared by posting an empty qrcode_image for this shop.
                        postParams[1] = new Pair<>("qrcode_image", "");
                        request.execute(postParams);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public void uploadButtonPress(View v) {
        pickImageFromAlbum();
    }
}
