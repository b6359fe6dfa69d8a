/*
 * Lets the user edit one shop page section, passed in through the launching intent, and send the
 * changes to the server. onCreate reads the section's type and shows only the matching editor: a
 * text box for text or html, URL and title fields for a link, or an image preview for an image.
 * The link target is picked from a context menu, and a new image is picked through
 * pickImageFromAlbum and onActivityResult, which keep a local copy named in updateImageName.
 * saveButtonPress checks the fields, writes them into sectionItem and posts them to the server
 * through ServiceAdapter or an ImageManager upload. On success the updated section goes back to
 * the caller with RESULT_OK and the activity finishes.
 */
package com.cyvefen.android.activity.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopPageSectionItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The font-weight switch, the link-target menu and every save path write into sectionItem
 * directly, and that same object is what goes back to the caller after a successful save.
 */
public class EditShopPageSectionActivity extends AppCompatActivity {

    /**
     * Read from the "pageCode" extra and sent as page_code in every save request.
     */
    private String pageCode = "";
    /**
     * Deserialized from the "sectionItem" extra. Its type string picks the editor layout in
     * onCreate and the request path in saveButtonPress.
     */
    private ShopPageSectionItem sectionItem;

    private EditText contentEdit;

    private LinearLayout imageView;
    private ImageView sectionImgView;
    private ProgressBar imageLoadingIndicator;
    private Button changeImageButton;
    /**
     * Stays empty until an image picked in onActivityResult has been decoded and saved locally.
     * While it is empty, an image save sends only styles, and once it is set the save uploads that
     * file.
     */
    private String updateImageName = "";

    private LinearLayout linkView;
    private EditText urlEdit, titleEdit;

    private TextView moreOptionsTextView;
    private LinearLayout moreOptionsView;
    private TextView targetTextView;
    private EditText marginTopEdit, marginBottomEdit;
    private LinearLayout fontWeightView;
    private Switch fontWeightSwitch;

    private Button saveButton;

    /**
     * Created only for the image upload path and set to null once the upload callback dismisses
     * it.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_page_section);

        // The launching intent must carry both extras, and sectionItem must not be null, because
        // its type is read straight away below.
        Bundle bundle = getIntent().getExtras();
        pageCode = bundle.getString("pageCode");
        sectionItem = (ShopPageSectionItem) bundle.getSerializable("sectionItem");

        contentEdit = findViewById(R.id.editShopPageSectionContentEdit);

        imageView = findViewById(R.id.editShopPageSectionImageView);
        sectionImgView = findViewById(R.id.editShopPageSectionImage);
        imageLoadingIndicator = findViewById(R.id.editShopPageSectionImageLoadingIndicator);
        changeImageButton = findViewById(R.id.editShopPageSectionChangeImageButton);

        linkView = findViewById(R.id.editShopPageSectionLinkView);
        urlEdit = findViewById(R.id.editShopPageSectionLinkUrlEdit);
        titleEdit = findViewById(R.id.editShopPageSectionLinkTitleEdit);

        moreOptionsTextView = findViewById(R.id.editShopPageSectionMoreContentText);
        moreOptionsView = findViewById(R.id.editShopPageSectionMoreContentSection);
        targetTextView = findViewById(R.id.editShopPageSectionLinkTargetText);
        marginTopEdit = findViewById(R.id.editShopPageSectionMarginTopEdit);
        marginBottomEdit = findViewById(R.id.editShopPageSectionMarginBottomEdit);
        fontWeightView = findViewById(R.id.editShopPageSectionFontWeightView);
        fontWeightSwitch = findViewById(R.id.editShopPageSectionFontWeightSwitch);

        saveButton = findViewById(R.id.editShopPageSectionSaveButton);

        // Every type-specific panel starts hidden, and the branches below re-show only the one
        // that fits the section's type.
        contentEdit.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        linkView.setVisibility(View.GONE);
        moreOptionsView.setVisibility(View.GONE);
        // Stored margins carry a "px" suffix that is stripped for editing, so "12px" shows as 12
        // and an empty margin stays empty. Html sections have no style options, so their "more
        // options" link is hidden.
        if (sectionItem.getType().toLowerCase().equals("text") || sectionItem.getType().toLowerCase().equals("image") || sectionItem.getType().toLowerCase().equals("link")) {
            marginTopEdit.setText(sectionItem.getMarginTop().replace("px", ""));
            marginBottomEdit.setText(sectionItem.getMarginBottom().replace("px", ""));
            fontWeightSwitch.setChecked(sectionItem.getFontWeight().equals("bold"));
        } else if (sectionItem.getType().toLowerCase().equals("html")) {
            moreOptionsTextView.setVisibility(View.GONE);
        }
        // Types are matched case-insensitively. An unrecognised type shows no editor and hides the
        // save button, so nothing can be submitted for it.
        if (sectionItem.getType().toLowerCase().equals("text")) {
            contentEdit.setVisibility(View.VISIBLE);
            contentEdit.setText(sectionItem.getTextContent());
        } else if (sectionItem.getType().toLowerCase().equals("link")) {
            linkView.setVisibility(View.VISIBLE);
            urlEdit.setText(sectionItem.getLinkURL());
            titleEdit.setText(sectionItem.getLinkText());
            // Sets the target label from the section's current target, which onContextItemSelected
            // can later change.
            refreshLinkTargetTitle();
        } else if (sectionItem.getType().toLowerCase().equals("image")) {
            imageView.setVisibility(View.VISIBLE);
            // Image sections have no font-weight option, so that row is hidden even though the
            // style panel can be opened.
            fontWeightView.setVisibility(View.GONE);
            // If the image is already in the local shop image cache it is shown at once. Otherwise
            // a loading indicator is shown while it downloads, and the callback reads it back from
            // the local cache by the same file name.
            if (sectionItem.getImageFileName() != null && !sectionItem.getImageFileName().equals("")) {
                Bitmap bitmap = ImageManager.getInstance().localShopImageBitmap(sectionItem.getImageFileName());
                if (bitmap == null) {
                    imageLoadingIndicator.setVisibility(View.VISIBLE);
                    ImageManager.getInstance().downloadShopImage(sectionItem.getImageFileName(), new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String result) {
                            imageLoadingIndicator.setVisibility(View.GONE);
                            sectionImgView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(sectionItem.getImageFileName()));
                        }
                    });
                } else {
                    sectionImgView.setImageBitmap(bitmap);
                }
            } else {
                // With no image file set, the change button is hidden and an add-image placeholder
                // is shown instead.
                changeImageButton.setVisibility(View.GONE);
                sectionImgView.setImageResource(R.drawable.add_image_btn);
            }
        } else if (sectionItem.getType().toLowerCase().equals("html")) {
            contentEdit.setVisibility(View.VISIBLE);
            contentEdit.setText(sectionItem.getHtmlContent());
        } else {
            moreOptionsTextView.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        // The switch writes "bold" or an empty string straight into sectionItem, and the text,
        // link and image-style saves send that stored value.
        fontWeightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sectionItem.setFontWeight(isChecked ? "bold" : "");
        });
    }

    /**
     * All three items share the clicked view's id, so onContextItemSelected tells them apart by
     * title alone. These titles must stay identical to the ones compared there and to the labels
     * set in refreshLinkTargetTitle.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, v.getId(), 0, "默认");
        menu.add(0, v.getId(), 0, "在新窗口打开");
        menu.add(0, v.getId(), 0, "当前页面加载");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The "new window" title maps to "_blank" and the "current page" title to "_self". Any
        // other title, the default item included, clears the target to an empty string, which the
        // label shows as default.
        super.onContextItemSelected(item);
        if (item.getTitle().equals("在新窗口打开")) {
            sectionItem.setLinkTarget("_blank");
        } else if (item.getTitle().equals("当前页面加载")) {
            sectionItem.setLinkTarget("_self");
        } else {
            sectionItem.setLinkTarget("");
        }
        refreshLinkTargetTitle();
        return true;
    }

    /**
     * Handles the picker started in pickImageFromAlbum. A single pick usually arrives in getData,
     * but some pickers deliver it only as ClipData, and then only the first clip item is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK) {
            if (resultData.getData() != null) {
                Uri _uri = resultData.getData();
                // getSavedImageName returns "" when the image cannot be decoded, which leaves any
                // save on the styles-only path.
                updateImageName = getSavedImageName(_uri);
            } else if (resultData.getClipData() != null) {
                ClipData.Item clipItem = null;
                ClipData clipData = resultData.getClipData();
                if (clipData.getItemCount() > 0) {
                    clipItem = clipData.getItemAt(0);
                    Uri _uri = clipItem.getUri();
                    updateImageName = getSavedImageName(_uri);
                }
            }
            // The preview changes only when the new local copy can be read back; otherwise the
            // previous image stays on screen.
            if (!TextUtils.isEmpty(updateImageName)) {
                Bitmap bitmap = ImageManager.getInstance().localShopImageBitmap(updateImageName);
                if (bitmap != null) {
                    sectionImgView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Maps "_blank" and "_self" to their labels, and any other value, an empty target included, to
     * the default label.
     */
    private void refreshLinkTargetTitle() {
        if (sectionItem.getLinkTarget().equals("_blank")) {
            targetTextView.setText("在新窗口打开");
        } else if (sectionItem.getLinkTarget().equals("_self")) {
            targetTextView.setText("当前页面加载");
        } else {
            targetTextView.setText("默认");
        }
    }

    /**
     * Tries an orientation-corrected decode first and falls back to a plain decode, both with the
     * same 3000 and 5000 arguments. A decoded bitmap is saved to the local shop image store as the
     * current millisecond time plus ".jpg" (for example "<millis>.jpg"), and that name is
     * returned; if both decodes fail, an error toast is shown and "" is returned.
     */
    private String getSavedImageName(Uri uri) {
        Bitmap bitmap = AppGlobal.getCorrectlyOrientedImage(EditShopPageSectionActivity.this, uri, 3000, 5000);
        if (bitmap == null) {
            bitmap = AppGlobal.decodeUri(uri, EditShopPageSectionActivity.this.getContentResolver(), 3000, 5000);
        }
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
            return "";
        } else {
            String imgName = System.currentTimeMillis() + ".jpg";
            ImageManager.getInstance().saveLocalShopImageBitmap(imgName, bitmap);
            return imgName;
        }
    }

    /**
     * Opens a chooser over openable documents limited to image MIME types, with request code 90.
     * If starting it throws, for example when no app can handle it, a toast is shown instead.
     */
    private void pickImageFromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), 90);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reveals the margin and font-weight options and hides the link that opened them; nothing here
     * hides them again.
     */
    public void moreContentPress(View view) {
        moreOptionsView.setVisibility(View.VISIBLE);
        moreOptionsTextView.setVisibility(View.GONE);
    }

    /**
     * The menu is registered only for the moment it is opened, so a plain tap shows it and a later
     * long-press on the view does not.
     */
    public void targetPress(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void addImagePress(View view) {
        pickImageFromAlbum();
    }

    public void changeImagePress(View view) {
        pickImageFromAlbum();
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * An empty field is valid and means no margin; otherwise the text must parse as an int. For
     * example "12" and "-3" pass, while "12px", "1.5" and "99999999999" (past int range) fail.
     */
    private boolean isMarginValid(EditText edit) {
        String text = edit.getText().toString();
        if (text.equals("")) {
            return true;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Dispatches on the section type, and each type has its own input checks, request parameters
     * and endpoint.
     */
    public void saveButtonPress(View view) {
        String checkType = sectionItem.getType().toLowerCase();
        // Margins are checked only for types that show the style panel. Html saves ignore the
        // margin fields and clear the margins instead.
        if ((checkType.equals("text") || checkType.equals("link") || checkType.equals("image"))
                && (!isMarginValid(marginTopEdit) || !isMarginValid(marginBottomEdit))) {
            Toast.makeText(getApplicationContext(), "请输入正确的边距", Toast.LENGTH_LONG).show();
            return;
        }
        // Text content must be non-empty and at most 1000 characters; a failed check only shows a
        // toast and sends nothing.
        if (sectionItem.getType().toLowerCase().equals("text")) {
            if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_LONG).show();
            } else if (contentEdit.getText().toString().length() > 1000) {
                Toast.makeText(getApplicationContext(), "输入的内容过长，最多输入1000个字符。", Toast.LENGTH_LONG).show();
            } else {
                // The inputs and the save button stay disabled while the request is in flight, so
                // a second tap cannot send a duplicate save.
                contentEdit.setEnabled(false);
                marginTopEdit.setEnabled(false);
                marginBottomEdit.setEnabled(false);
                fontWeightSwitch.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                // Margins passed isMarginValid above, so Integer.valueOf cannot throw here. It
                // also normalises the number: "007" is stored as "7px", and an empty field stays
                // "".
                sectionItem.setMarginTop(marginTopEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginTopEdit.getText().toString()) + "px"));
                sectionItem.setMarginBottom(marginBottomEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginBottomEdit.getText().toString()) + "px"));
                sectionItem.setTextContent(contentEdit.getText().toString());
                // Success needs two checks: the request result must be "SUCCESS", and then the
                // response's return_data string must also be "SUCCESS". Any other value, or a
                // missing or non-string field that throws, shows the failure toast.
                ServiceAdapter saAdapter = new ServiceAdapter("edit_shop_page_section/update", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject retData) {
                        if (result.equals("SUCCESS")) {
                            try {
                                if (retData.getString("return_data").equals("SUCCESS")) {
                                    // Returns the updated section to the caller under the same
                                    // "sectionItem" key it arrived with.
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("sectionItem", sectionItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    EditShopPageSectionActivity.this.setResult(Activity.RESULT_OK, intent);
                                    EditShopPageSectionActivity.this.finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        // The controls are re-enabled after every outcome, so after a failure the
                        // user can edit and save again.
                        contentEdit.setEnabled(true);
                        marginTopEdit.setEnabled(true);
                        marginBottomEdit.setEnabled(true);
                        fontWeightSwitch.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // The shop id comes from the globally held current shop, and the content sent is
                // the value just copied into sectionItem.
                saAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("page_code", pageCode),
                        new Pair<>("section_id", sectionItem.getSectionId()),
                        new Pair<>("type", sectionItem.getType()),
                        new Pair<>("margin_top", sectionItem.getMarginTop()),
                        new Pair<>("margin_bottom", sectionItem.getMarginBottom()),
                        new Pair<>("font_weight", sectionItem.getFontWeight()),
                        new Pair<>("content", sectionItem.getTextContent()));
            }
        } else if (sectionItem.getType().toLowerCase().equals("link")) {
            // Only the URL is required, so the link title may be saved empty.
            if (TextUtils.isEmpty(urlEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "请输入链接地址", Toast.LENGTH_LONG).show();
            } else {
                urlEdit.setEnabled(false);
                titleEdit.setEnabled(false);
                // The target label is disabled as well, so the link target cannot change while a
                // save is in flight.
                targetTextView.setEnabled(false);
                marginTopEdit.setEnabled(false);
                marginBottomEdit.setEnabled(false);
                fontWeightSwitch.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                sectionItem.setMarginTop(marginTopEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginTopEdit.getText().toString()) + "px"));
                sectionItem.setMarginBottom(marginBottomEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginBottomEdit.getText().toString()) + "px"));
                sectionItem.setLinkURL(urlEdit.getText().toString());
                sectionItem.setLinkText(titleEdit.getText().toString());
                // Uses the same update endpoint and two-step success check as the text save.
                ServiceAdapter saAdapter = new ServiceAdapter("edit_shop_page_section/update", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject retData) {
                        if (result.equals("SUCCESS")) {
                            try {
                                if (retData.getString("return_data").equals("SUCCESS")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("sectionItem", sectionItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    EditShopPageSectionActivity.this.setResult(Activity.RESULT_OK, intent);
                                    EditShopPageSectionActivity.this.finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        urlEdit.setEnabled(true);
                        titleEdit.setEnabled(true);
                        targetTextView.setEnabled(true);
                        marginTopEdit.setEnabled(true);
                        marginBottomEdit.setEnabled(true);
                        fontWeightSwitch.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // The target sent is the value last chosen from the context menu, or the one the
                // section arrived with.
                saAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("page_code", pageCode),
                        new Pair<>("section_id", sectionItem.getSectionId()),
                        new Pair<>("type", sectionItem.getType()),
                        new Pair<>("margin_top", sectionItem.getMarginTop()),
                        new Pair<>("margin_bottom", sectionItem.getMarginBottom()),
                        new Pair<>("font_weight", sectionItem.getFontWeight()),
                        new Pair<>("link_url", sectionItem.getLinkURL()),
                        new Pair<>("link_text", sectionItem.getLinkText()),
                        new Pair<>("target", sectionItem.getLinkTarget()));
            }
        } else if (sectionItem.getType().toLowerCase().equals("image")) {
            // With no newly picked image, only margins and font weight go to update_styles; type
            // and image are not sent.
            if (TextUtils.isEmpty(updateImageName)) {
                marginTopEdit.setEnabled(false);
                marginBottomEdit.setEnabled(false);
                fontWeightSwitch.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                sectionItem.setMarginTop(marginTopEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginTopEdit.getText().toString()) + "px"));
                sectionItem.setMarginBottom(marginBottomEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginBottomEdit.getText().toString()) + "px"));
                // Same success check as the other saves, but against the styles-only endpoint.
                ServiceAdapter saAdapter = new ServiceAdapter("edit_shop_page_section/update_styles", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject retData) {
                        if (result.equals("SUCCESS")) {
                            try {
                                if (retData.getString("return_data").equals("SUCCESS")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("sectionItem", sectionItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    EditShopPageSectionActivity.this.setResult(Activity.RESULT_OK, intent);
                                    EditShopPageSectionActivity.this.finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        marginTopEdit.setEnabled(true);
                        marginBottomEdit.setEnabled(true);
                        fontWeightSwitch.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                // Font weight is sent as stored, even though image sections hide the switch.
                saAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("page_code", pageCode),
                        new Pair<>("section_id", sectionItem.getSectionId()),
                        new Pair<>("margin_top", sectionItem.getMarginTop()),
                        new Pair<>("margin_bottom", sectionItem.getMarginBottom()),
                        new Pair<>("font_weight", sectionItem.getFontWeight()));
            } else {
                // Margins are validated above and copied into sectionItem before the upload so
                // they go to the server together with the new image.
                sectionItem.setMarginTop(marginTopEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginTopEdit.getText().toString()) + "px"));
                sectionItem.setMarginBottom(marginBottomEdit.getText().toString().equals("") ? "" : (Integer.valueOf(marginBottomEdit.getText().toString()) + "px"));
                // The upload goes ahead only if the locally saved bitmap can be read back by its
                // name.
                Bitmap bm = ImageManager.getInstance().localShopImageBitmap(updateImageName);
                if (bm != null) {
                    // A non-cancelable progress dialog covers the screen during the upload, and
                    // this path disables no inputs.
                    dialog = new ProgressDialog(this);
                    dialog.setMessage("上传图片中 ...");
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
                    dialog.show();

                    // Unlike the ServiceAdapter calls, this request adds the user id and token to
                    // the parameters itself. Font weight is not among them.
                    ArrayList<Pair<String, String>> params = new ArrayList<>();
                    params.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
                    params.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
                    params.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                    params.add(new Pair<>("page_code", pageCode));
                    params.add(new Pair<>("section_id", sectionItem.getSectionId()));
                    params.add(new Pair<>("margin_top", sectionItem.getMarginTop()));
                    params.add(new Pair<>("margin_bottom", sectionItem.getMarginBottom()));

                    String url = Endpoints.getRestfulAPIEndpoint() + "/handlers/upload_updated_shop_page_section_image.php";
                    // The bitmap is sent in the "section_image" field under its local file name.
                    ImageManager.getInstance().uploadImage(url, params, "section_image", updateImageName, bm, new ImageManager.ImageUploadListener() {
                        @Override
                        public void onComplete(String result, String returnData) {
                            // The dialog is closed before the response is read, so it is dismissed
                            // whatever the outcome.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            // The response must be non-empty valid JSON with state "success".
                            // After that, return_data.upload_state picks the outcome: size, format
                            // and content rejections each have their own toast, SUCCESS finishes,
                            // and any other value shows the generic failure toast.
                            if (!TextUtils.isEmpty(returnData) && AppGlobal.isStringValidJSON(returnData)) {
                                try {
                                    JSONObject retData = new JSONObject(returnData);
                                    if (retData.getString("state").equals("success")) {
                                        JSONObject rData = retData.getJSONObject("return_data");
                                        if (rData.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                            Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                        } else if (rData.getString("upload_state").equals("INVALID_FORMAT")) {
                                            Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                        } else if (rData.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                            Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                        } else if (rData.getString("upload_state").equals("SUCCESS")) {
                                            // The server's file name replaces the local one, and
                                            // the cached file is renamed to match, so later
                                            // lookups by getImageFileName find it locally without
                                            // a download.
                                            sectionItem.setImageFileName(rData.getString("file_name"));
                                            ImageManager.getInstance().renameShopImage(updateImageName, sectionItem.getImageFileName());

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("sectionItem", sectionItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);
                                            EditShopPageSectionActivity.this.setResult(Activity.RESULT_OK, intent);
                                            EditShopPageSectionActivity.this.finish();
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
        } else if (sectionItem.getType().toLowerCase().equals("html")) {
            // Html content follows the same rules as text: non-empty and at most 1000 characters.
            if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_LONG).show();
            } else if (contentEdit.getText().toString().length() > 1000) {
                Toast.makeText(getApplicationContext(), "请输入的内容过长，最多输入1000个字符。", Toast.LENGTH_LONG).show();
            } else {
                contentEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                // Html sections carry no styles, so margins and font weight are cleared and sent
                // as empty strings whatever the style fields hold.
                sectionItem.setMarginTop("");
                sectionItem.setMarginBottom("");
                sectionItem.setFontWeight("");
                sectionItem.setHtmlContent(contentEdit.getText().toString());
                // Same endpoint and two-step success check as the text save, with the html content
                // sent as "content".
                ServiceAdapter saAdapter = new ServiceAdapter("edit_shop_page_section/update", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject retData) {
                        if (result.equals("SUCCESS")) {
                            try {
                                if (retData.getString("return_data").equals("SUCCESS")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("sectionItem", sectionItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    EditShopPageSectionActivity.this.setResult(Activity.RESULT_OK, intent);
                                    EditShopPageSectionActivity.this.finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        contentEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                saAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("page_code", pageCode),
                        new Pair<>("section_id", sectionItem.getSectionId()),
                        new Pair<>("type", sectionItem.getType()),
                        new Pair<>("margin_top", sectionItem.getMarginTop()),
                        new Pair<>("margin_bottom", sectionItem.getMarginBottom()),
                        new Pair<>("font_weight", sectionItem.getFontWeight()),
                        new Pair<>("content", sectionItem.getHtmlContent()));
            }
        }
    }

}
