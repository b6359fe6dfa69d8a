/*
 * Lets a shop view, replace and remove its Alipay payment QR code image and switch an
 * auto-exchange flag, with both kept on the shop object held by the AppGlobal singleton. onCreate
 * sets the switch from the stored flag and shows the stored image, read from local storage or
 * downloaded first. Changing the switch sends the new flag to the service and locks the controls
 * until the reply arrives. The upload button opens a document picker, and onActivityResult passes
 * the chosen image to addImageToUI, which decodes, saves locally, uploads, then renames and
 * records the image under the server's name. The delete button asks for confirmation, then sends
 * an empty image name and clears the local one.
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlipayPaymentQRCodeActivity extends BasicActivity {

    private ImageButton backButton;
    private ImageView qrCodeImageView;
    private Switch autoExchangeSwitch;
    private Button uploadButton;
    private Button deleteButton;
    private ProgressBar loadingIndicator;
    /**
     * Created anew for each upload in addImageToUI; the upload callback dismisses it and sets it
     * back to null.
     */
    private ProgressDialog dialog;
    /**
     * Most recently decoded picked image; both decoders are given 1024 by 1024 as arguments.
     */
    private Bitmap bitmap;

    /**
     * Links the picker started in pickImageFromAlbum to the branch in onActivityResult that
     * handles its result.
     */
    private static final int PICK_IMAGE = 565;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay_payment_qrcode);

        // 初始加载组件
        loadingIndicator = findViewById(R.id.alipayPaymentQRCodeProgressBar);
        // Hidden at start and shown only while a switch change is waiting for the service.
        loadingIndicator.setVisibility(View.GONE);
        backButton = findViewById(R.id.alipayPaymentQRCodeBackButton);
        qrCodeImageView = findViewById(R.id.alipayPaymentQRCodeImage);
        uploadButton = findViewById(R.id.alipayPaymentQRCodeUploadButton);
        deleteButton = findViewById(R.id.alipayPaymentQRCodeDeleteButton);
        autoExchangeSwitch = findViewById(R.id.alipayPaymentQRCodeAutoExchangeSwitch);
        // The switch starts checked only when the stored flag is exactly "1"; any other value,
        // e.g. "0", leaves it off.
        autoExchangeSwitch.setChecked(AppGlobal.getInstance().getShop().getAlipayPaymentAutoExchange().equals("1"));
        autoExchangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Upload, delete, back and the switch itself are locked so no second request can
                // start while this one runs.
                uploadButton.setEnabled(false);
                deleteButton.setEnabled(false);
                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                autoExchangeSwitch.setEnabled(false);
                // Captured because inside the ServiceAdapter.Listener below, this refers to that
                // listener, and the failure branch needs the switch listener to reattach it.
                final CompoundButton.OnCheckedChangeListener self = this;

                ServiceAdapter adapter = new ServiceAdapter("alipay_payment_qr_code/update_auto_exchange", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String resultState, JSONObject resultData) {
                        // The local flag is taken from the switch's current state only on
                        // "SUCCESS"; otherwise the switch is set back to the stored flag. This is
                        // the only place the controls are unlocked again.
                        if (resultState.equals("SUCCESS")) {
                            AppGlobal.getInstance().getShop().setAlipayPaymentAutoExchange(autoExchangeSwitch.isChecked() ? "1" : "0");
                        } else {
                            // The listener is detached while the switch is reset, because
                            // otherwise setChecked would fire onCheckedChanged and send another
                            // request.
                            autoExchangeSwitch.setOnCheckedChangeListener(null);
                            // Written as "1".equals(...) so a null stored flag resets the switch
                            // to off.
                            autoExchangeSwitch.setChecked("1".equals(AppGlobal.getInstance().getShop().getAlipayPaymentAutoExchange()));
                            autoExchangeSwitch.setOnCheckedChangeListener(self);
                        }
                        uploadButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        loadingIndicator.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        autoExchangeSwitch.setEnabled(true);
                    }
                });
                // The flag is read from the switch's new state, so turning it on sends "1" and
                // turning it off sends "0".
                adapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<>("auto_exchange", autoExchangeSwitch.isChecked() ? "1" : "0"));
            }
        });

        // 加载本地图片
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode()))
        {
            // A null result means the image is not stored on the device yet, so it is downloaded
            // and then read again from local storage.
            Bitmap storeBMP = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode());
            if (storeBMP == null)
            {
                ImageManager.getInstance().downloadShopImage(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode(), new ImageManager.ImageDownloadListener(){
                    @Override
                    public void onComplete(String resultState) {
                        // For any other result the view keeps whatever image it already shows.
                        if (resultState.equals("SUCCESS"))
                        {
                            qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getAlipayPaymentQRCode()));
                        }
                    }
                });
            }
            else
            {
                qrCodeImageView.setImageBitmap(storeBMP);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code is ignored.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == PICK_IMAGE)
            {
                // A single pick usually arrives through getData; when only ClipData is returned,
                // only its first item is used, and an empty ClipData does nothing.
                if (data.getData() != null)
                {
                    Uri uri = data.getData();
                    addImageToUI(uri);
                }
                else if (data.getClipData() != null)
                {
                    ClipData singleClipData = data.getClipData();
                    if (singleClipData.getItemCount() > 0)
                    {
                        Uri uri = singleClipData.getItemAt(0).getUri();
                        addImageToUI(uri);
                    }
                }
            }
        }
    }

    private void addImageToUI(Uri imageUri)
    {
        // Decoding with orientation correction is tried first; if it yields null, the plain
        // decodeUri is tried with the same limits.
        bitmap = AppGlobal.getCorrectlyOrientedImage(this, imageUri, 1024, 1024);
        if (bitmap == null)
        {
            bitmap = AppGlobal.decodeUri(imageUri, this.getContentResolver(), 1024, 1024);
        }

        if (bitmap == null)
        {
            // Both decoders failed, so nothing is saved or uploaded.
            Toast.makeText(this.getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        }
        else
        {
            dialog = new ProgressDialog(this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            // The dialog cannot be cancelled, so only the upload callback closes it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
            dialog.show();

            // A temporary name built from the current time in milliseconds, e.g. 123456 gives
            // "123456.jpg"; uploadImage hands it back as imageName for the rename.
            String filename = System.currentTimeMillis() + ".jpg";

            // 在本地存储图片
            ImageManager.getInstance().saveLocalItemImageBitmap(filename, bitmap);

            // 上传二维码图片至服务端
            ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("user_id", AppGlobal.getInstance().getUser().getUserId()));
            params.add(new Pair<String, String>("token", AppGlobal.getInstance().getUser().getToken()));
            params.add(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
            // The bitmap goes in the "qr_image" field along with user_id, token and shop_id.
            ImageManager.getInstance().uploadImage(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_alipay_payment_qrcode.php", params, "qr_image", filename, bitmap, new ImageManager.ImageUploadListener() {
                @Override
                public void onComplete(String imageName, String response) {
                    // The dialog is closed before the response is examined, whatever its outcome.
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // 显示处理结果
                    if (!TextUtils.isEmpty(response) && AppGlobal.isStringValidJSON(response)) {
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            if (responseJSON.getString("state").equals("success")) {
                                JSONObject dataJSON = responseJSON.getJSONObject("return_data");
                                // Known rejection codes each get their own message; an
                                // unrecognized upload_state falls through to the generic failure.
                                if (dataJSON.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                    Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                } else if (dataJSON.getString("upload_state").equals("INVALID_FORMAT")) {
                                    Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                } else if (dataJSON.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                    Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                } else if (dataJSON.getString("upload_state").equals("SUCCESS")) {

                                    // The server's name replaces the timestamp name in local
                                    // storage and on the shop, so a later onCreate finds this file
                                    // through localShopImageBitmap.
                                    String newImageName = dataJSON.getString("image_name");
                                    // 按服务端返回的名称重命名本地图片
                                    ImageManager.getInstance().renameShopImage(imageName, newImageName);
                                    // 修改图片存储
                                    AppGlobal.getInstance().getShop().setAlipayPaymentQRCode(newImageName);
                                    qrCodeImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(newImageName));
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

    private void pickImageFromAlbum()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
        }
        catch (Exception ex)
        {
            // Reached when starting the chooser throws, for example when no activity can handle
            // the intent.
            Toast.makeText(this.getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    public void backButtonPress(View view)
    {
        this.finish();
    }

    public void deleteButtonPress(View view)
    {
        // Only the positive button sends a request; the negative button has a null listener and
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The back button stays usable during deletion, unlike during a switch
                        // change.
                        uploadButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        autoExchangeSwitch.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        // Removal is sent as an update_qr_code call with an empty qrcode_image;
                        // local state changes only when the call reports SUCCESS and return_data
                        // is also "SUCCESS".
                        ServiceAdapter adapter = new ServiceAdapter("alipay_payment_qr_code/update_qr_code", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String resultState, JSONObject resultData) {
                                if (resultState.equals("SUCCESS")) {
                                    try {
                                        String returnData = resultData.getString("return_data");
                                        if (returnData.equals("SUCCESS")) {
                                            // An empty stored name makes onCreate skip loading any
                                            // image next time.
                                            AppGlobal.getInstance().getShop().setAlipayPaymentQRCode("");
                                            qrCodeImageView.setImageResource(R.drawable.alipay_payment_qrcode_unset);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                // The controls are unlocked after every outcome, including the
                                // caught exception.
                                uploadButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                autoExchangeSwitch.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        });
                        adapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                        new Pair<>("qrcode_image", ""));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void uploadButtonPress(View view)
    {
        // This only opens the picker; the upload itself starts from onActivityResult.
        pickImageFromAlbum();
    }
}
