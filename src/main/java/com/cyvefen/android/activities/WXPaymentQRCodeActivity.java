/*
 * An Android screen for managing the shop's WX payment QR code image and its auto-exchange flag,
 * all held in the shop info from AppGlobal. The shop's stored QR image is shown on open. A picked
 * image is decoded into the shared bitmap field and then posted as multipart form data by
 * ImageUploadTask. Deleting the image and toggling the switch go through ServiceAdapter calls that
 * reply to mhandler. Every request path disables the controls first, and the reply restores them.
 */
package com.cyvefen.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.adapter.ServiceAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WXPaymentQRCodeActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult in pickImageFromAlbum and matched in
     * onActivityResult; results with any other code are ignored.
     */
    private static final int PICK_IMAGE = 91;

    private ImageButton backButton;
    private ImageView qrCodeImageView;
    private Button uploadButton, deleteButton;
    private Switch autoExchangeSwitch;
    private ProgressBar loadingIndicator;
    /**
     * Decoded picked image, set in onActivityResult before the upload task starts; the task
     * compresses it in the background and then reuses it in onPostExecute to show and cache it.
     */
    private Bitmap bitmap;
    private RemoteDrawableManager remoteDrawableManager;
    /**
     * Created in onPreExecute and dismissed either in onPostExecute or by its own cancel button.
     */
    private ProgressDialog dialog;
    /**
     * Kept so the progress dialog's cancel button can reach the running task.
     */
    private ImageUploadTask imageUploadTask;

    /**
     * Receives ServiceAdapter replies; the Bundle's "func" key picks the branch, and each branch
     * undoes the control locking done before its request.
     */
    Handler mhandler = new Handler() {

        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String func = b.getString("func");
            // Service error: without a statusError a generic toast is shown, otherwise AppGlobal
            // shows the status-specific message.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = b.getString("statusError");
                if (statusError == null)
                    Toast.makeText(WXPaymentQRCodeActivity.this,
                            "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else
                    AppGlobal.showServiceStatusError(WXPaymentQRCodeActivity.this, statusError);
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                deleteButton.setEnabled(true);
                autoExchangeSwitch.setEnabled(true);
                // Restores the label that wxPaymentQRCodeDeleteButtonPress replaced with the
                // in-progress text.
                deleteButton.setText("删除");
            }
            else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_WX_PAYMENT_QRCODE)) {
                String retData = b.getString("retData");
                // This activity only sends an empty code name with this call, so success means the
                // image was removed; the stored name is cleared and the placeholder drawable
                // shown.
                if (retData.equals("SUCCESS")) {
                    AppGlobal.getInstance().getShopInfo().setWxPaymentQRCode("");
                    qrCodeImageView.setImageResource(R.drawable.wx_payment_qrcode_unset);
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                deleteButton.setEnabled(true);
                autoExchangeSwitch.setEnabled(true);
                deleteButton.setText("删除");
            }
            else if (func.equals(ServiceAdapter.RPC_UPDATE_SHOP_WX_PAYMENT_AUTO_EXCHANGE)) {
                String retData = b.getString("retData");
                if (retData.equals("SUCCESS")) {
                    // Stores the switch's current state as the new value; it matches what was sent
                    // because the switch stays disabled until this reply arrives.
                    AppGlobal.getInstance().getShopInfo().setWxPaymentAutoExchange(autoExchangeSwitch.isChecked() ? "1" : "0");
                } else {
                    Toast.makeText(getApplicationContext(), "更改失败", Toast.LENGTH_LONG).show();
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                deleteButton.setEnabled(true);
                // The delete label is left alone here because the switch path never changes it.
                autoExchangeSwitch.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpayment_qrcode);

        qrCodeImageView = (ImageView) findViewById(R.id.wxPaymentQRCodeImage);
        uploadButton = (Button) findViewById(R.id.wxPaymentQRCodeUploadButton);
        deleteButton = (Button) findViewById(R.id.wxPaymentQRCodeDeleteButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.wxPaymentQRCodeProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.wxPaymentQRCodeBackButton);

        autoExchangeSwitch = (Switch) findViewById(R.id.wxPaymentQRCodeAutoExchangeSwitch);
        // The initial state is set before the listener is attached, so this setChecked does not
        // trigger a server update.
        autoExchangeSwitch.setChecked(AppGlobal.getInstance().getShopInfo().getWxPaymentAutoExchange().equals("1"));
        autoExchangeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Locks the other controls and swaps the back button for the progress bar while
                // the request is in flight; mhandler reverses this.
                uploadButton.setEnabled(false);
                deleteButton.setEnabled(false);
                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                // Encodes the flag as "1" or "0", the same form read at onCreate and stored on
                // success.
                ServiceAdapter.updateShopWXPaymentAutoExchange(AppGlobal.getInstance().getShopInfo().getShopId(), isChecked ? "1" : "0", mhandler);
                autoExchangeSwitch.setEnabled(false);
            }
        });

        // Fetches only when a non-empty image name is stored; otherwise the image view keeps what
        // the layout gives it.
        if (AppGlobal.getInstance().getShopInfo().getWxPaymentQRCode() != null && !AppGlobal.getInstance().getShopInfo().getWxPaymentQRCode().equals("")) {
            remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, null);
            // The image URL is the shop resource base URL followed by the stored image name.
            remoteDrawableManager.fetchDrawableOnThread(Endpoints.getInstance().getShopResURL() + AppGlobal.getInstance().getShopInfo().getWxPaymentQRCode(), qrCodeImageView, AppGlobal.getInstance().getShopInfo().getWxPaymentQRCode(), true, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch(requestCode) {
            case PICK_IMAGE:
                if(resultCode == RESULT_OK){
                    Uri selectedImageUri = imageReturnedIntent.getData();
                    bitmap = null;
                    try {
                        // First tries the orientation-aware decode, using the same 768 and 1500
                        // limits as the fallback below.
                        bitmap = AppGlobal.getCorrectlyOrientedImage(this, selectedImageUri, 768, 1500);
                    } catch (Exception ex) {}

                    // Falls back to plain decoding if the first attempt threw or returned null.
                    if (bitmap == null) {
                        try {
                            bitmap = AppGlobal.decodeUri(selectedImageUri, getContentResolver(), 768, 1500);
                        } catch (Exception e) {}
                    }

                    // If both decodes fail, the user gets a toast and no upload is started.
                    if (bitmap == null) {
                        Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
                    } else {
                        // A fresh task is created for each pick, because an AsyncTask can run only
                        // once; the field is replaced so that cancel targets this upload.
                        imageUploadTask =new ImageUploadTask();
                        imageUploadTask.execute();
                    }
                }
                break;
        }
    }

    private void pickImageFromAlbum() {
        try {
            // Below API 19 ACTION_GET_CONTENT is used; from 19 on, ACTION_OPEN_DOCUMENT with
            // CATEGORY_OPENABLE limits results to openable content. Both are wrapped in a chooser
            // and use the same request code.
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
            }
        } catch (Exception e) {
            // Reached when launching the chooser throws, for example when no app can handle the
            // intent.
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends an empty image name to clear the code, and locks the controls until mhandler replies.
     */
    public void wxPaymentQRCodeDeleteButtonPress(View view) {
        uploadButton.setEnabled(false);
        deleteButton.setEnabled(false);
        autoExchangeSwitch.setEnabled(false);
        deleteButton.setText("删除中 ...");
        ServiceAdapter.updateShopWXPaymentQRCode(AppGlobal.getInstance().getShopInfo().getShopId(),"", mhandler);
    }

    public void wxPaymentQRCodeUploadButtonPress(View view) {
        pickImageFromAlbum();
    }

    public void wxPaymentQRCodeBackButtonPress (View view) {
        finish();
    }

    /**
     * Posts the bitmap as multipart/form-data with user_id, shop_id and token fields plus the
     * image part. Its result is the stored image name, or null on any failure.
     */
    class ImageUploadTask extends AsyncTask<Void, Integer, String> {
        // The image part's name as the current upload handler reads it.
        String attachmentName = "qr_image";
        /**
         * The part's file name is the millisecond clock at task creation followed by ".jpg".
         */
        String attachmentFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        String crlf = "\r\n";
        String twoHyphens = "--";
        /**
         * Each part opens with "--" plus this boundary and CRLF, and the body closes with "--"
         * boundary "--".
         */
        String boundary =  "*****";

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed with back or an outside touch; only its cancel button
            // ends it early.
            dialog = new ProgressDialog(WXPaymentQRCodeActivity.this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(WXPaymentQRCodeActivity.this, R.drawable.loading_progress));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) interrupts the background thread, and AsyncTask then calls
                    // onCancelled instead of onPostExecute, so the dialog is dismissed here rather
                    // than there.
                    imageUploadTask.cancel(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... unsued) {
            // Stays null on any exception, including a reply without return_data or image_name.
            String response = null;
            try {
                // The current version's upload handler for this image (the older service's URL is gone).
                URL url = new URL(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_wx_payment_qrcode.php");
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection.setRequestProperty(
                        "Content-Type", "multipart/form-data;boundary=" + this.boundary);

                // Opening the output stream connects and sends the headers set above.
                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

                // Each text field is written as a boundary line, a Content-Disposition header, a
                // blank line, then the value followed by CRLF.
                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getUserId() + this.crlf);

                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"shop_id\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getShopInfo().getShopId() + this.crlf);

                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"token\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getToken() + this.crlf);

                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"" +
                        this.attachmentName + "\";filename=\"" +
                        this.attachmentFileName + "\"" + this.crlf);
                request.writeBytes(this.crlf);
                ByteArrayOutputStream oByteBuffer = new ByteArrayOutputStream();
                // Compresses the whole image to JPEG at quality 100 in memory, then writes it to
                // the request in one go.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oByteBuffer);
                request.write(oByteBuffer.toByteArray());

                // CRLF ends the image data, and the closing boundary with its trailing "--" marks
                // the end of the body.
                request.writeBytes(this.crlf);
                request.writeBytes(this.twoHyphens + this.boundary +
                        this.twoHyphens + this.crlf);

                // Response from the server
                InputStream is = httpUrlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                // Reading the input stream completes the request; a non-2xx status makes
                // getInputStream throw, which yields null.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine strips the line breaks, so the lines are joined without separators;
                // this still yields parseable JSON.
                while ((line = rd.readLine()) != null)
                    sb.append(line);
                // The handler answers JSON; the stored image's name is its image_name (none when refused).
                response = new JSONObject(sb.toString()).getJSONObject("return_data").getString("image_name");

                request.flush();
                request.close();
            } catch (Exception e) {
                response = null;
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();

                // isEmpty treats both null and "" as failure. On success the local bitmap is shown
                // directly, its returned name is stored in shop info, and the bitmap is saved
                // locally under that name.
                if (!TextUtils.isEmpty(sResponse)) {
                    qrCodeImageView.setImageBitmap(bitmap);
                    AppGlobal.getInstance().getShopInfo().setWxPaymentQRCode(sResponse);
                    RemoteDrawableManager.saveImageToLocal(WXPaymentQRCodeActivity.this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, sResponse, bitmap);
                } else {
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), "上传失败(内部错误)", Toast.LENGTH_LONG).show();
            }
        }

    }
}
