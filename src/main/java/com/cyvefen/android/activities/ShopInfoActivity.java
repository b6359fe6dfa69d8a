/*
 * Shows the current shop's code, name, description, contact details and logo from the shared
 * AppGlobal shop info, and lets the user edit each field or replace the logo. Text fields are
 * edited in separate screens started with request code 0, and a RESULT_OK from any of them re-runs
 * loadUIData to redisplay the shared shop info. The logo path runs pickImageFromAlbum, then
 * onActivityResult with PICK_IMAGE, which decodes into the bitmap field, then ImageUploadTask,
 * which posts a multipart form to the server. On a non-empty image name the task updates the view,
 * the shop info's logo name and the local image store. The bitmap field carries the image across
 * these steps: it is set in onActivityResult, rescaled in the background and read again in
 * onPostExecute.
 */
package com.cyvefen.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.shop.EditShopCodeActivity;
import com.cyvefen.android.activity.shop.EditShopContactDetailsActivity;
import com.cyvefen.android.activity.shop.EditShopDescriptionActivity;
import com.cyvefen.android.activity.shop.EditShopNameActivity;
import com.cyvefen.android.RemoteDrawableManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShopInfoActivity extends AppCompatActivity {

    /**
     * Request code that separates the album pick from the edit screens, which all use 0; every
     * other request code falls into the reload branch of onActivityResult.
     */
    private static final int PICK_IMAGE = 91;

    /**
     * Replaced with a new manager on every loadUIData call.
     */
    private RemoteDrawableManager remoteDrawableManager;
    /**
     * Kept in a field so the progress dialog's cancel button can reach the running task.
     */
    private ImageUploadTask imageUploadTask;
    /**
     * Created in onPreExecute and dismissed either in onPostExecute or by its own cancel button.
     */
    private ProgressDialog dialog;

    private TextView shopCodeText, shopNameText, shopDescriptionText;
    private TextView shopContactDetailsText;
    private ImageView shopLogoImageView;

    /**
     * Holds the decoded image from onActivityResult; the upload task replaces it with its 200x200
     * scaled copy, which is what later gets displayed and saved.
     */
    private Bitmap bitmap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_info);

        // Set UI components
        shopLogoImageView = (ImageView)findViewById(R.id.shopInfoLogoView);
        shopCodeText = (TextView)findViewById(R.id.shopInfoShopCodeText);
        shopNameText = (TextView)findViewById(R.id.shopInfoShopNameText);
        shopDescriptionText = (TextView)findViewById(R.id.shopInfoShopDescriptionText);
        shopContactDetailsText = (TextView)findViewById(R.id.shopInfoContactDetailsText);

        // Runs only after all views are found, because it writes into each of them.
        loadUIData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Image picks go through decode and upload; every other request code is an edit screen and
        // only triggers a reload.
        if (requestCode == PICK_IMAGE) {

            if (resultCode == RESULT_OK) {

                Uri selectedImageUri = data.getData();

                // Decode the file and get bitmap
                bitmap = null;
                // First try new method
                try {
                    // Both decoders get the same 768 and 1500 arguments; an exception from either
                    // one is swallowed and treated the same as a null result.
                    bitmap = AppGlobal.getCorrectlyOrientedImage(this, selectedImageUri, 768, 1500);
                } catch (Exception e) {

                }

                // if the new method not ok, backup to old
                if (bitmap == null) {
                    try {
                        bitmap = AppGlobal.decodeUri(selectedImageUri, getContentResolver(), 768, 1500);
                    } catch (Exception e) {

                    }
                }

                // When both decoders fail, no upload is started and only a toast is shown.
                if (bitmap == null) {
                    Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
                } else {
                    // A fresh task is created for each pick because an AsyncTask instance can be
                    // executed only once.
                    imageUploadTask = new ImageUploadTask();
                    imageUploadTask.execute();
                }
            }
        } else {
            // Edit screens return here; a cancelled edit leaves the display unchanged, while
            // RESULT_OK reloads from the shared shop info they updated.
            if (resultCode == RESULT_OK) {
                loadUIData();
            }
        }
    }


    /**
     *  Open photo album and pick an image
     */
    private void pickImageFromAlbum() {

        try {
            // Below API 19 the generic ACTION_GET_CONTENT picker is used; from 19 on
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE is used. Both are wrapped in a chooser
            // and return with PICK_IMAGE.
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
            // Reached when the chooser cannot be started, so the user gets a message instead of a
            // crash.
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }


    private void loadUIData() {

        // Every value comes from the shared shop info, so whatever the edit screens stored there
        // shows up on the next reload.
        shopCodeText.setText(AppGlobal.getInstance().getShopInfo().getShopCode());
        shopNameText.setText(AppGlobal.getInstance().getShopInfo().getShopName());
        shopDescriptionText.setText(AppGlobal.getInstance().getShopInfo().getShopDescription());
        shopContactDetailsText.setText(AppGlobal.getInstance().getShopInfo().getContactDetails());

        // Load default profile image first
        Bitmap defaultProfileImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.shop_logo);
        // The bundled default logo is set first and stays in place unless the remote fetch below
        // replaces it.
        shopLogoImageView.setImageBitmap(defaultProfileImage);

        // Load profile logo image
        this.remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, null);
        // The remote URL is the shop resource base URL followed by the stored logo name, and the
        // same name is passed alongside as the image's key.
        this.remoteDrawableManager.fetchDrawableOnThread(Endpoints.getInstance().getShopResURL() + AppGlobal.getInstance().getShopInfo().getShopLogo(),
                shopLogoImageView, AppGlobal.getInstance().getShopInfo().getShopLogo(),true, true);

    }


    /**
     *  Whenever a click event occurs on back button
     *
     *  @param  view
     */
    public void shopInfoBackButtonPress(View view) {
        finish();
    }


    /**
     *  Whenever a click event occurs on the shop code button
     *
     *  @param  view
     */
    public void shopInfoShopCodePress(View view) {
        Intent intent = new Intent(this, EditShopCodeActivity.class);
        // Request code 0 sends the result into the reload branch of onActivityResult; the other
        // edit buttons below work the same way.
        startActivityForResult(intent, 0);
    }


    /**
     *  Whenever a click event occurs on the shop name button
     *
     *  @param  view
     */
    public void shopInfoShopNamePress(View view) {
        Intent intent = new Intent(this, EditShopNameActivity.class);
        startActivityForResult(intent, 0);
    }


    /**
     *  Whenever a click event occurs on the shop description button
     *
     *  @param  view
     */
    public void shopInfoShopDescriptionPress(View view) {
        Intent intent = new Intent(this, EditShopDescriptionActivity.class);
        startActivityForResult(intent, 0);
    }


    /**
     *  Whenever a click event occurs on the shop contact details button
     *
     *  @param  view
     */
    public void shopInfoShopContactDetailsPress(View view) {
        Intent intent = new Intent(this, EditShopContactDetailsActivity.class);
        startActivityForResult(intent, 0);
    }


    /**
     *  Whenever a click event occurs on the shop QR code button
     *
     *  @param  view
     */
    public void shopInfoShopQRCodePress(View view) {

        Intent intent = new Intent(this, ShopQRCodeActivity.class);
        // Started without a result, so coming back from the QR code screen does not reload the
        // data.
        startActivity(intent);
    }


    /**
     *  Whenever a click event occurs on shop logo button
     *
     *  @param  view
     */
    public void shopInfoLogoButtonPress(View view) {
        pickImageFromAlbum();
    }


    /**
     *  Image uploading
     */
    class ImageUploadTask extends AsyncTask<Void, Integer, String> {

        // The image part's name as the current upload handler reads it.
        String attachmentName = "logo_image";
        /**
         * The upload file name is the current time in milliseconds plus ".jpg", fixed when the
         * task object is constructed.
         */
        String attachmentFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        String crlf = "\r\n";
        String twoHyphens = "--";
        /**
         * The same boundary goes into the Content-Type header and into every part delimiter, so
         * the two must stay identical.
         */
        String boundary =  "*****";


        @Override
        protected void onPreExecute() {

            // Create progress dialog
            dialog = new ProgressDialog(ShopInfoActivity.this);
            dialog.setMessage("图片上传中, 请稍等 ...");
            // The back key cannot dismiss the dialog; its negative button is the only way to abort
            // the upload.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(ContextCompat.getDrawable(ShopInfoActivity.this, R.drawable.loading_progress));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A task cancelled this way gets onCancelled instead of onPostExecute, so
                    // neither the logo view nor the shop info is changed.
                    imageUploadTask.cancel(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }


        @Override
        protected String doInBackground(Void... unsued) {

            // Stays null if any step throws, and onPostExecute treats null as a failed upload.
            String sResponse = null;

            try {
                // The current version's upload handler for the logo (the older service's URL is gone).
                URL url = new URL(Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_shop_logo.php");
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

                httpUrlConnection.setUseCaches(false);
                // Output must be enabled before getOutputStream, and writing a body makes this a
                // POST request.
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);

                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+this.boundary);

                // Each text part is written as "--" plus the boundary, a Content-Disposition line,
                // a blank line, then the value followed by CRLF.
                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

                // user_id
                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"user_id\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getUserId() + this.crlf);

                // shop_id
                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"shop_id\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getShopInfo().getShopId() + this.crlf);

                // token
                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"token\"" + this.crlf);
                request.writeBytes(this.crlf);
                request.writeBytes(AppGlobal.getInstance().getUserInfo().getToken() + this.crlf);

                // Attachment
                request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                // The file part adds a filename attribute, and the raw JPEG bytes follow the blank
                // line.
                request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + this.crlf);
                request.writeBytes(this.crlf);

                // Convert bitmap into byte data and write to stream
                ByteArrayOutputStream oByteBuffer = new ByteArrayOutputStream();
                // The image is scaled to exactly 200x200 whatever its aspect ratio, then
                // compressed at JPEG quality 100 into memory before being written.
                bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oByteBuffer);
                request.write(oByteBuffer.toByteArray());

                request.writeBytes(this.crlf);
                // The closing delimiter ends in a trailing "--", which marks the end of the form.
                request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.crlf);

                // Reading the response sends the request; an HTTP error status throws here and
                // ends in the catch, so null is returned.
                InputStream is = httpUrlConnection.getInputStream();

                // read the response
                StringBuilder sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                // Lines are joined without separators, which is harmless for JSON.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                // The handler answers JSON; the stored image's name is its image_name (none when refused).
                sResponse = new JSONObject(sb.toString()).getJSONObject("return_data").getString("image_name");

                request.flush();
                request.close();

            } catch (Exception e) {

            }

            return sResponse;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String sResponse) {

            try {

                // The dialog is dismissed before the result is checked, so it closes on success
                // and on failure alike.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Any non-empty image name counts as success. It is taken as the new logo name
                // and is also used as the local image key.
                if (!TextUtils.isEmpty(sResponse)) {

                    // update UI
                    shopLogoImageView.setImageBitmap(bitmap);

                    // Update shop info
                    AppGlobal.getInstance().getShopInfo().setShopLogo(sResponse);

                    // Update local storage
                    RemoteDrawableManager.saveImageToLocal(ShopInfoActivity.this, RemoteDrawableManager.SHOP_IMAGE_DRAWABLE, sResponse, bitmap);

                } else {
                    // A null or empty name means the request, parsing or server step failed.
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Catches failures while updating the view, shop info or local storage after the
                // upload itself succeeded.
                Toast.makeText(getApplicationContext(), "上传失败(内部错误)", Toast.LENGTH_LONG).show();
            }
        }
    }
}
