/*
 * Lets a shop view, replace or delete its WeChat payment QR code image and toggle an auto-exchange
 * flag. On create, the switch is set from the global shop object, and the stored QR image is shown
 * from the local image cache or downloaded first. Uploading starts with a document picker; its
 * result goes through onActivityResult into addImageToUI, which decodes, saves locally, uploads,
 * and on success renames the local file to the server's name. Switch changes and deletion each
 * call a service, disable the controls meanwhile, re-enable them in the callback, and write to the
 * shared shop object only on success.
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class WeChatPaymentQRCodeActivity extends BasicActivity {

    private ImageView qrCodeImageView;
    private Button uploadButton, deleteButton;
    private ImageButton backButton;
    /**
     * Last image decoded from the picker; it is both saved to the local cache and sent in the
     * upload.
     */
    private Bitmap bitmap;
    /**
     * Non-cancelable progress dialog shown during an upload; the upload callback dismisses it and
     * clears the field.
     */
    private ProgressDialog dialog;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the picker's result.
     */
    private static final int PICK_IMAGE = 565;
    private ProgressBar loadingIndicator;
    private Switch autoExchangeSwitch;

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
        // Only the exact stored value "1" shows the switch as on; any other string shows it off.
        autoExchangeSwitch.setChecked(AppGlobal.getInstance().getShop().getWxPaymentAutoExchange().equals("1"));
        // The listener is attached after the initial setChecked, so setting the stored state does
        // not send an update request.
        autoExchangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Upload, delete, back and the switch itself stay locked until the reply arrives,
                // so no second change can start mid-request.
                uploadButton.setEnabled(false);
                deleteButton.setEnabled(false);
                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                autoExchangeSwitch.setEnabled(false);
                // Kept so the failure branch can detach and then re-attach this same listener.
                final CompoundButton.OnCheckedChangeListener changeListener = this;

                new ServiceAdapter("wechat_payment_qr_code/update_auto_exchange", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject returnData) {
                        // On success the local flag follows the switch as it stands when the reply
                        // arrives. Otherwise the switch returns to the stored flag without a new request.
                        if (status.equals("SUCCESS")) {
                            // Reads the switch at reply time, which matches the value sent because
                            // the switch was disabled in between.
                            AppGlobal.getInstance().getShop().setWxPaymentAutoExchange(autoExchangeSwitch.isChecked() ? "1" : "0");
                        } else {
                            // Without detaching, the corrective setChecked would fire this
                            // listener and send another update request.
                            autoExchangeSwitch.setOnCheckedChangeListener(null);
                            autoExchangeSwitch.setChecked("1".equals(AppGlobal.getInstance().getShop().getWxPaymentAutoExchange()));
                            autoExchangeSwitch.setOnCheckedChangeListener(changeListener);
                        }
                        // Runs on every outcome, so the controls are always restored after a
                        // reply.
                        uploadButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        loadingIndicator.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        autoExchangeSwitch.setEnabled(true);
                    }
                }).execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("auto_exchange", autoExchangeSwitch.isChecked() ? "1" : "0")
                );
            }
        });

        // An empty stored name means no QR code is set, so the image view keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getWxPaymentQRCode())) {
            // A null bitmap means the image is not cached locally, which triggers a download and a
            // second cache read on success.
            Bitmap existingImage = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getWxPaymentQRCode());
            if (existingImage == null) {
                ImageManager.getInstance().downloadShopImage(
                        AppGlobal.getInstance().getShop().getWxPaymentQRCode(),
                        new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(String status) {
                                // On any other status the image view is left unchanged and no
                                // message is shown.
                                if (status.equals("SUCCESS")) {
                                    qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getWxPaymentQRCode()));
                                }
                            }
                        }
                );
            } else {
                qrCodeImageView.setImageBitmap(existingImage);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves everything as it was.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == PICK_IMAGE) {
            // A single pick normally arrives in getData; if it is null, the first ClipData item is
            // used and any further items are ignored.
            if (data.getData() != null) {
                this.addImageToUI(data.getData());
            }
            else if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                if (clipData.getItemCount() > 0) {
                    this.addImageToUI(clipData.getItemAt(0).getUri());
                }
            }
        }
    }

    private void addImageToUI(Uri uri) {
        // Both decoding helpers receive these bounds, keeping the decoded image within 1024 by
        // 1024.
        int maxImageWidth = 1024, maxImageHeight = 1024;
        // Orientation-aware decoding is tried first; a plain decode of the same URI is the
        // fallback when it returns null.
        this.bitmap = AppGlobal.getCorrectlyOrientedImage(WeChatPaymentQRCodeActivity.this, uri, maxImageWidth, maxImageHeight);
        if (this.bitmap == null)
            this.bitmap = AppGlobal.decodeUri(uri, this.getContentResolver(), maxImageWidth, maxImageHeight);
        if (this.bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
            return;
        }

        // Being non-cancelable, the dialog blocks the screen until the upload callback dismisses
        // it.
        this.dialog = new ProgressDialog(this);
        this.dialog.setMessage("图片上传中, 请稍等 ...");
        this.dialog.setCancelable(false);
        this.dialog.setIndeterminate(true);
        this.dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
        this.dialog.show();

        // The temporary name is the current millisecond count plus ".jpg". Saving it locally lets
        // a successful upload rename the file instead of downloading it again.
        String imageName = System.currentTimeMillis() + ".jpg";
        ImageManager.getInstance().saveLocalItemImageBitmap(imageName, this.bitmap);

        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
        params.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
        params.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
        // The bitmap is sent as field "qr_image" together with the user id, token and shop id.
        ImageManager.getInstance().uploadImage(
                Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_wx_payment_qrcode.php",
                params,
                "qr_image",
                imageName,
                this.bitmap,
                new ImageManager.ImageUploadListener() {
                    @Override
                    public void onComplete(String imageName, String ret) {
                        // Checks isShowing before dismissing, then drops the reference so the
                        // finished dialog is not reused.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }

                        // An empty or non-JSON response gets the generic failure toast without
                        // parsing.
                        if (!TextUtils.isEmpty(ret) && AppGlobal.isStringValidJSON(ret)) {
                            try {
                                JSONObject json = new JSONObject(ret);
                                // The outer "state" only says the request succeeded;
                                // "upload_state" in return_data gives the actual result. A missing
                                // key throws and is caught below.
                                if (json.getString("state").equals("success")) {
                                    JSONObject returnData = json.getJSONObject("return_data");
                                    if (returnData.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                        Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                    }
                                    else if (returnData.getString("upload_state").equals("INVALID_FORMAT")) {
                                        Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                    }
                                    else if (returnData.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                        Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                    }
                                    else if (returnData.getString("upload_state").equals("SUCCESS")) {
                                        // The server picks the final name. Renaming the cached
                                        // file to it lets later lookups by the shop's stored name
                                        // find the image.
                                        String newImageName = returnData.getString("image_name");
                                        ImageManager.getInstance().renameShopImage(
                                                imageName,
                                                newImageName
                                        );
                                        AppGlobal.getInstance().getShop().setWxPaymentQRCode(newImageName);
                                        qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(newImageName));
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    private void pickImageFromAlbum() {
        try {
            // Opens any provider that can serve openable images, wrapped in a chooser titled for
            // picking photos.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            this.startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        }
        catch (Exception ex) {
            // Any exception while launching the picker, such as no app handling the intent, gives
            // a toast instead of a crash.
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    //--------------- UI events ----------------------------
    public void backButtonPress(View v) {
        this.finish();
    }

    public void deleteButtonPress(View v) {
        // Nothing is sent until the positive button is pressed; the negative button has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The delete button's label shows progress, and all three controls stay
                        // disabled until the reply arrives.
                        uploadButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        autoExchangeSwitch.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        // Deleting is an update that sets qrcode_image to an empty string, the
                        // same value that marks "no QR code" locally.
                        new ServiceAdapter("wechat_payment_qr_code/update_qr_code", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject returnData) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        // Both the call status and the returned "return_data"
                                        // string must be "SUCCESS" before the local name is
                                        // cleared and the placeholder is shown.
                                        if (returnData.getString("return_data").equals("SUCCESS")) {
                                            AppGlobal.getInstance().getShop().setWxPaymentQRCode("");
                                            qrCodeImageView.setImageResource(R.drawable.wx_payment_qrcode_unset);
                                        }
                                        else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // Restored after success, failure or a parse exception alike.
                                uploadButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                autoExchangeSwitch.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        }).execute(
                                new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<>("qrcode_image", "")
                        );
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Only opens the picker; the upload itself begins when the picked image comes back through
     * onActivityResult.
     */
    public void uploadButtonPress(View v) {
        pickImageFromAlbum();
    }
}
