/*
 * Lets the user view, replace or clear the shop's payment QR code image and turn an auto-exchange
 * flag on or off, keeping the shop info held by AppGlobal in step with the server. onCreate reads
 * the current state from that shop info and, when a QR code name is stored, fetches the image over
 * the network. Delete and switch changes go through ServiceAdapter calls whose replies arrive as
 * Messages on mhandler, which re-enables the controls. Upload runs pickImageFromAlbum, then
 * onActivityResult decodes the chosen image into the bitmap field, then ImageUploadTask posts it
 * as multipart form data and stores a non-empty reply as the new QR code name.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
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
import com.cyvefen.android.R;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.ServiceAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlipayPaymentQRCodeActivity extends AppCompatActivity {
    private ImageView qrCodeImageView;
    private Button uploadButton;
    private Button deleteButton;
    private ProgressBar loadingIndicator;
    private ImageButton backButton;
    private Switch autoExchangeSwitch;

    /**
     * Created only when a stored QR code name exists, so it stays null otherwise.
     */
    private RemoteDrawableManager remoteDrawableManager;

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int PICK_IMAGE = 91;

    /**
     * Shared between ImageUploadTask's callbacks and the cancel button it installs.
     */
    private ProgressDialog dialog;
    private ImageUploadTask imageUploadTask;
    /**
     * Set in onActivityResult, then read by ImageUploadTask on its background thread and again in
     * onPostExecute.
     */
    private Bitmap bitmap;

    /**
     * Dispatches on the "func" string in the message bundle to one of three branches (service
     * error, QR code update, auto-exchange update), and each branch restores the controls that the
     * sending call disabled.
     */
    Handler mhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle=msg.getData();
            String func=bundle.getString("func");
            // A reply without "statusError" gets a generic network-error toast; otherwise
            // AppGlobal shows the given status.
            if(func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(AlipayPaymentQRCodeActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(AlipayPaymentQRCodeActivity.this, statusError);
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                deleteButton.setEnabled(true);
                autoExchangeSwitch.setEnabled(true);
                deleteButton.setText("删除");
            } else if(func.equals(ServiceAdapter.RPC_UPDATE_SHOP_ALIPAY_PAYMENT_QRCODE)) {
                String sResult=bundle.getString("retData");
                // This activity sends this RPC only from the delete button with an empty code, so
                // success clears the stored name and shows the unset placeholder.
                if(sResult.equals("SUCCESS")) {
                    AppGlobal.getInstance().getShopInfo().setAlipayPaymentQRCode("");
                    qrCodeImageView.setImageResource(R.drawable.alipay_payment_qrcode_unset);
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                deleteButton.setEnabled(true);
                autoExchangeSwitch.setEnabled(true);
                deleteButton.setText("删除");
            } else if(func.equals(ServiceAdapter.RPC_UPDATE_SHOP_ALIPAY_PAYMENT_AUTO_EXCHANGE)) {
                String sResult = bundle.getString("retData");
                if(sResult.equals("SUCCESS")) {
                    // The stored value is read back from the switch, which matches what was sent
                    // because the switch stays disabled until this reply arrives.
                    AppGlobal.getInstance().getShopInfo().setAlipayPaymentAutoExchange(autoExchangeSwitch.isChecked() ? "1" : "0");
                } else {
                    Toast.makeText(getApplicationContext(), "更改失败", Toast.LENGTH_LONG).show();
                }
                loadingIndicator.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                deleteButton.setEnabled(true);
                // The delete button text is not reset here, since the switch path never changes
                // it.
                autoExchangeSwitch.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay_payment_qrcode_activity);

        qrCodeImageView = (ImageView) findViewById(R.id.alipayPaymentQRCodeImage);
        uploadButton = (Button) findViewById(R.id.alipayPaymentQRCodeUploadButton);
        deleteButton = (Button) findViewById(R.id.alipayPaymentQRCodeDeleteButton);
        loadingIndicator = (ProgressBar) findViewById(R.id.alipayPaymentQRCodeProgressBar);
        loadingIndicator.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.alipayPaymentQRCodeBackButton);
        autoExchangeSwitch = (Switch) findViewById(R.id.alipayPaymentQRCodeAutoExchangeSwitch);

        // Only the stored value "1" turns the switch on. Setting it before the listener is
        // attached keeps this initial state from firing a server request.
        autoExchangeSwitch.setChecked(AppGlobal.getInstance().getShopInfo().getAlipayPaymentAutoExchange().equals("1"));
        autoExchangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Locks the other controls and swaps the back button for the spinner until
                // mhandler handles the reply.
                uploadButton.setEnabled(false);
                deleteButton.setEnabled(false);
                loadingIndicator.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                ServiceAdapter.updateShopAlipayPaymentAutoExchange(
                        AppGlobal.getInstance().getShopInfo().getShopId(),
                        isChecked ? "1" : "0",
                        mhandler);
                // Disabling the switch itself blocks a second toggle from starting an overlapping
                // request.
                autoExchangeSwitch.setEnabled(false);
            }
        });

        // Without a non-null, non-empty name nothing is fetched and the layout's own image stays.
        // The full URL is SHOP_RES_URL plus the name, and the name is also passed to the fetch.
        if(AppGlobal.getInstance().getShopInfo().getAlipayPaymentQRCode()!=null && !AppGlobal.getInstance().getShopInfo().getAlipayPaymentQRCode().equals("")) {
            remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, null);
            remoteDrawableManager.fetchDrawableOnThread(AppGlobal.SHOP_RES_URL + AppGlobal.getInstance().getShopInfo().getAlipayPaymentQRCode(), qrCodeImageView, AppGlobal.getInstance().getShopInfo().getAlipayPaymentQRCode(), true, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = data.getData();
                    bitmap = null;
                    try {
                        // Exceptions from the first decoder are swallowed so that the second
                        // decoder below runs with the same 768 and 1500 arguments.
                        bitmap = AppGlobal.getCorrectlyOrientedImage(this, selectedImageUri, 768, 1500);
                    }
                    catch (Exception e) {}
                    if(bitmap == null) {
                        try {
                            bitmap = AppGlobal.decodeUri(selectedImageUri, getContentResolver(), 768, 1500);
                        }
                        catch (Exception e) {}
                    }
                    // If both decoders fail, break skips the upload entirely.
                    if(bitmap == null) {
                        Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A new task is made for each pick and kept in a field so the dialog's cancel
                    // button can reach it.
                    imageUploadTask = new ImageUploadTask();
                    imageUploadTask.execute();
                }
                break;
        }
    }

    private void pickImageFromAlbum() {
        try {
            // Below API 19 ACTION_GET_CONTENT is used; from 19 on ACTION_OPEN_DOCUMENT with
            // CATEGORY_OPENABLE asks for a URI that can be opened as a stream. Both results return
            // to onActivityResult under PICK_IMAGE.
            if(Build.VERSION.SDK_INT < 19){
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                AlipayPaymentQRCodeActivity.this.startActivityForResult(Intent.createChooser(intent,"选择照片"),PICK_IMAGE);
            } else { //SDK >=19
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                AlipayPaymentQRCodeActivity.this.startActivityForResult(Intent.createChooser(intent, "选择照片"), PICK_IMAGE);
            }
        } catch(Exception e) {
            // Reached when starting the chooser throws, for example when no activity can handle
            // the intent.
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clearing is done by sending an empty QR code; the new button text serves as the busy sign
     * until mhandler resets it.
     */
    public void alipayPaymentQRCodeDeleteButtonPress(View view) {
        uploadButton.setEnabled(false);
        deleteButton.setEnabled(false);
        autoExchangeSwitch.setEnabled(false);
        deleteButton.setText("删除中 ...");
        ServiceAdapter.updateShopAlipayPaymentQRCode(
                AppGlobal.getInstance().getShopInfo().getShopId(),
                "",
                mhandler);
    }

    /**
     * Only opens the picker; the upload itself starts in onActivityResult.
     */
    public void alipayPaymentQRCodeUploadButtonPress(View view) {
        pickImageFromAlbum();
    }

    public void alipayPaymentQRCodeBackButtonPress(View view) {
        finish();
    }

    /**
     * Uploads the bitmap field as a multipart POST and hands the response body to onPostExecute.
     */
    class ImageUploadTask extends AsyncTask<Void, Integer, String> {

        String attachmentName = "alipay_payment_qrcode";
        /**
         * The file name comes from the clock when the task is constructed, so each upload gets its
         * own name.
         */
        String attachmentFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        String crlf = "\r\n";
        String twoHyphens = "--";
        /**
         * Each part opens with twoHyphens plus this boundary, and the body ends with the boundary
         * followed by twoHyphens.
         */
        String boundary = "*****";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AlipayPaymentQRCodeActivity.this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            // Back presses can't dismiss the dialog; its cancel button calls cancel(true), which
            // interrupts the background thread, and AsyncTask then skips onPostExecute.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(AlipayPaymentQRCodeActivity.this, R.drawable.loading_progress));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    imageUploadTask.cancel(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("https://www.shop-service.example/services/alipay_payment_qrcode_upload_handler.php");
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection.setRequestProperty(
                        "Content-Type", "multipart/form-data;boundary=" + this.boundary);

                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
                // Each text field is written as its own part, opened with "--" plus the boundary.
                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + this.crlf);
                request.writeBytes(this.crlf);
                // writeBytes writes only the low eight bits of each char, one byte per char.
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getUserId() + this.crlf);

                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"shop_id\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getShopInfo().getShopId() + this.crlf);

                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"token\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getToken() + this.crlf);

                // The file part carries the field name and file name but no part Content-Type
                // header.
                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes(
                        "Content-Disposition: form-data; name=\""
                                + this.attachmentName
                                + "\";filename=\""
                                + this.attachmentFileName
                                + "\""
                                + this.crlf);
                request.writeBytes(this.crlf);

                ByteArrayOutputStream oByteBuffer = new ByteArrayOutputStream();
                // The image is compressed in memory at JPEG quality 100 before its bytes are
                // written as the part body.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oByteBuffer);
                request.write(oByteBuffer.toByteArray());

                request.writeBytes(this.crlf);
                // The CRLF ends the file part and the boundary plus "--" closes the whole body.
                request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.crlf);

                // Reading the response sends the request and waits; an error status makes
                // getInputStream throw, which ends in the catch and a null result.
                InputStream is = httpUrlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                // readLine drops line breaks, so a multi-line reply is joined into one string.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                String s = sb.toString();
                request.flush();
                request.close();

                return s;
            }
            catch (Exception e) {
                // Any failure returns null, which onPostExecute treats the same as an empty reply.
                return null;
            }
        }

        /**
         * Never called, because doInBackground publishes no progress.
         */
        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(String sResponse) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // A non-empty body is taken as the new QR code name: the local bitmap is shown,
                // the name is stored in the shop info, and the bitmap is saved locally under that
                // name.
                if (!TextUtils.isEmpty(sResponse)) {
                    qrCodeImageView.setImageBitmap(bitmap);
                    AppGlobal.getInstance().getShopInfo().setAlipayPaymentQRCode(sResponse);
                    RemoteDrawableManager.saveImageToLocal(
                            AlipayPaymentQRCodeActivity.this,
                            RemoteDrawableManager.SHOP_IMAGE_DRAWABLE,
                            sResponse,
                            bitmap);
                }
                else {
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {
                // Any exception while applying the result ends in a single failure toast.
                Toast.makeText(getApplicationContext(), "上传失败(内部错误)", Toast.LENGTH_LONG).show();
            }
        }
    }
}
