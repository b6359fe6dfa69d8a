/*
 * Lets a shop owner view, replace, retitle and delete a custom payment QR image that is stored on
 * the shop object held by AppGlobal. On creation the title field and image view are filled from
 * that shop, with the image read from the local image cache and downloaded when the cache misses.
 * The upload button opens a document picker; its result reaches onActivityResult, which passes one
 * image to addImageToUI to decode, cache under a temporary name, upload and, on success, rename to
 * the name the server returns. Saving the title and deleting the image each call a ServiceAdapter
 * endpoint, with all three buttons disabled until the callback re-enables them.
 */
package com.cyvefen.android.activity.payment;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class OtherPaymentQRCodeActivity extends AppCompatActivity {

    /**
     * Request code that ties the picker launched in pickImageFromAlbum to the check in
     * onActivityResult.
     */
    private final static int PICK_IMAGE = 565;

    private EditText titleEdit;
    private ImageView qrCodeImageView;
    private Button uploadButton;
    private Button saveButton;
    private Button deleteButton;

    /**
     * Most recently decoded image, kept so the same bitmap is both cached locally and uploaded.
     */
    private Bitmap bitmap;
    /**
     * Upload progress dialog; created per upload and set back to null once the upload callback
     * dismisses it.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_payment_qrcode);

        this.titleEdit = (EditText) this.findViewById(R.id.otherPaymentQRCodeTitleEdit);
        this.saveButton = (Button) this.findViewById(R.id.otherPaymentQRCodeSaveButton);
        this.qrCodeImageView = (ImageView) this.findViewById(R.id.otherPaymentQRCodeImage);
        this.uploadButton = (Button) this.findViewById(R.id.otherPaymentQRCodeUploadButton);
        this.deleteButton = (Button) this.findViewById(R.id.otherPaymentQRCodeDeleteButton);
        this.titleEdit.setText(AppGlobal.getInstance().getShop().getOtherPaymentQRCodeTitle());

        // An empty QR image name means none is set, so the layout's default image is left in
        // place.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getOtherPaymentQRCode())) {
            // The local cache is checked first; a download is started only on a cache miss.
            Bitmap qrCodeBitmap = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getOtherPaymentQRCode());
            if (qrCodeBitmap == null) {
                ImageManager.getInstance().downloadShopImage(AppGlobal.getInstance().getShop().getOtherPaymentQRCode(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        // The download listener reports only a status, so on success the image is
                        // read back from the local cache; any other result leaves the default
                        // image.
                        if (result.equals("SUCCESS")) {
                            qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getOtherPaymentQRCode()));
                        }
                    }
                });
            } else {
                qrCodeImageView.setImageBitmap(qrCodeBitmap);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes fall through with no action.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            if (data.getData() != null) {
                // 选择了单个图片
                Uri imageUri = data.getData();
                addImageToUI(imageUri);
            } else if (data.getClipData() != null) {
                // 选择了多个图片
                ClipData mClipData = data.getClipData();
                // If several images come back, only the first one is used.
                if (mClipData.getItemCount() > 0) {
                    Uri imageUri = mClipData.getItemAt(0).getUri();
                    addImageToUI(imageUri);
                }
            }
        }
    }

    private void addImageToUI(Uri imageUri) {
        // Tries an orientation-corrected decode first, then a plain decode; both are bounded to
        // 1024 by 1024.
        this.bitmap = AppGlobal.getCorrectlyOrientedImage(this, imageUri, 1024, 1024);
        if (this.bitmap == null) {
            this.bitmap = AppGlobal.decodeUri(imageUri, getContentResolver(), 1024, 1024);
        }

        // Both decoders returned null, so an internal-error toast is shown and nothing is
        // uploaded.
        if (this.bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        } else {
            dialog = new ProgressDialog(OtherPaymentQRCodeActivity.this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            // Not cancellable, so the screen stays blocked until the upload callback dismisses it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
            dialog.show();

            // Temporary name from the current time in milliseconds, such as 12345.jpg; it is final
            // so the callback can rename the cached file from it.
            final String fileName = System.currentTimeMillis() + ".jpg";
            ImageManager.getInstance().saveLocalItemImageBitmap(fileName, this.bitmap);

            // Form fields sent with the image: user id, token and shop id; the image itself goes
            // in the part named qr_image.
            ArrayList<Pair<String, String>> postData = new ArrayList<>();
            postData.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
            postData.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
            postData.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));

            ImageManager.getInstance().uploadImage(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_other_payment_qrcode.php", postData, "qr_image", fileName, this.bitmap, new ImageManager.ImageUploadListener() {
                @Override
                public void onComplete(String result, String resultJsonString) {
                    // Stop progress indicate
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // The response must be non-empty and valid JSON; anything else gives the
                    // generic upload-failed toast.
                    if (!TextUtils.isEmpty(resultJsonString) && AppGlobal.isStringValidJSON(resultJsonString)) {
                        try {
                            JSONObject requestJSONObject = new JSONObject(resultJsonString);
                            // The status has two levels: the outer state must be "success", then
                            // return_data.upload_state picks the outcome (too large, wrong format,
                            // sensitive content, success or anything else).
                            if (requestJSONObject.getString("state").equals("success")) {
                                JSONObject returnDataJSONObject = requestJSONObject.getJSONObject("return_data");
                                if (returnDataJSONObject.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                    Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                } else if (returnDataJSONObject.getString("upload_state").equals("INVALID_FORMAT")) {
                                    Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                } else if (returnDataJSONObject.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                    Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                } else if (returnDataJSONObject.getString("upload_state").equals("SUCCESS")) {
                                    // On success the server chooses the image name; the cached
                                    // file is renamed to it so later lookups by the shop's QR
                                    // name, as in onCreate, find it.
                                    String imageName = returnDataJSONObject.getString("image_name");
                                    ImageManager.getInstance().renameShopImage(fileName, imageName);
                                    AppGlobal.getInstance().getShop().setOtherPaymentQRCode(imageName);
                                    qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(imageName));
                                } else {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void pickImageFromAlbum() {
        try {
            // Opens the system document picker limited to openable image files, wrapped in a
            // chooser; if launching throws, a toast says the image source could not be opened.
            Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    public void backButtonPress(View view) {
        this.finish();
    }

    public void saveButtonPress(View view) {
        // Hides the keyboard before the request starts.
        AppGlobal.dismissKeyboard(OtherPaymentQRCodeActivity.this, this.titleEdit);

        // All three buttons are disabled so that save, upload and delete cannot overlap.
        this.saveButton.setEnabled(false);
        this.uploadButton.setEnabled(false);
        this.deleteButton.setEnabled(false);

        this.saveButton.setText("保存标题中 ...");
        new ServiceAdapter("other_payment_qr_code/update_title", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        // The endpoint reports its outcome as the string in return_data, which
                        // must equal "SUCCESS".
                        String updateResultString = jsonObject.getString("return_data");

                        if (updateResultString.equals("SUCCESS")) {
                            // The cached shop title is changed only after the server confirms,
                            // using the text read from the field at callback time.
                            AppGlobal.getInstance().getShop().setOtherPaymentQRCodeTitle(titleEdit.getText().toString());
                            Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // Reached on every branch, including exceptions, so the buttons are always
                // restored after the callback.
                saveButton.setEnabled(true);
                uploadButton.setEnabled(true);
                deleteButton.setEnabled(true);

                saveButton.setText("保存标题");
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("title", this.titleEdit.getText().toString()));
    }

    public void deleteButtonPress(View view) {
        // Asks for confirmation first; the cancel button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OtherPaymentQRCodeActivity.this.saveButton.setEnabled(false);
                        OtherPaymentQRCodeActivity.this.uploadButton.setEnabled(false);
                        OtherPaymentQRCodeActivity.this.deleteButton.setEnabled(false);

                        OtherPaymentQRCodeActivity.this.deleteButton.setText("删除中 ...");
                        // Deletion uses the update endpoint with an empty qrcode_image value.
                        new ServiceAdapter("other_payment_qr_code/update_qr_code", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String result, JSONObject jsonObject) {
                                if (result.equals("SUCCESS")) {
                                    try {
                                        String updateResultString = jsonObject.getString("return_data");

                                        if (updateResultString.equals("SUCCESS")) {
                                            // Clearing the name makes onCreate treat the QR code
                                            // as unset next time; the placeholder drawable is
                                            // shown right away, and success shows no toast.
                                            AppGlobal.getInstance().getShop().setOtherPaymentQRCode("");
                                            qrCodeImageView.setImageResource(R.drawable.other_payment_qrcode_unset);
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
                                uploadButton.setEnabled(true);
                                deleteButton.setEnabled(true);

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
        // Only opens the picker; the upload itself starts from onActivityResult.
        this.pickImageFromAlbum();
    }
}
