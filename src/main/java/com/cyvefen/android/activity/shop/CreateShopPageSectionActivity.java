/*
 * Lets the user create one section of a shop page. The section's type (text, link, image or html)
 * and the page code arrive in the launching Intent. onCreate shows only the inputs that type uses.
 * The link-target context menu and the image picker update the shared sectionItem and
 * updateImageName fields as the user works. saveButtonPress checks the inputs for the type, copies
 * them into sectionItem and sends one create request: text, link and html go through
 * ServiceAdapter, while an image, first cached locally by onActivityResult, is uploaded by
 * ImageManager. On a SUCCESS reply the server's section goes back to the caller as a serializable
 * extra and the activity finishes.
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
 * Holds one in-progress section in sectionItem; every handler reads and writes that single object,
 * and the save callbacks forward the server's version of it to the caller.
 */
public class CreateShopPageSectionActivity extends AppCompatActivity {
    /**
     * Page the new section belongs to, read from the "pageCode" extra and sent as page_code with
     * every create or upload request.
     */
    private String pageCode  = "";
    /**
     * Built in onCreate from the "type" extra alone; most form values are copied into it only when
     * saving, and a successful image upload replaces it with the server's version.
     */
    private ShopPageSectionItem sectionItem;

    private LinearLayout imageView;
    private ImageView sectionImgView;
    private Button changeImageButton;
    private LinearLayout fontWeightView;
    private Switch fontWeightSwitch;
    private EditText contentEdit;

    private LinearLayout linkView;
    private EditText urlEdit;
    private EditText titleEdit;
    private TextView moreOptionsTextView;
    private LinearLayout moreOptionsView;
    private TextView targetTextView;

    /**
     * Margin inputs hold bare integers: onCreate strips "px" when filling them and saveButtonPress
     * appends it again, so "10px" shows as 10 and is saved as "10px".
     */
    private EditText marginTopEdit;
    private EditText marginBottomEdit;

    private Button saveButton;
    /**
     * Name of the locally cached copy of the picked image; it stays empty until a pick decodes,
     * and ImageManager uses it as the key for both the preview and the upload.
     */
    private String updateImageName = "";
    /**
     * Upload progress dialog, created only in the image branch of saveButtonPress and dismissed
     * and cleared by the upload callback.
     */
    private ProgressDialog dialog;

    /**
     * Reads the extras, finds every view, hides the type-specific groups, then shows again only
     * the group for the section's type; an unknown type also hides the save button, so nothing can
     * be submitted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shop_page_section);

        // The caller must supply both the "pageCode" and "type" extras.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        pageCode = bundle.getString("pageCode");
        sectionItem = new ShopPageSectionItem(bundle.getString("type"));

        contentEdit = findViewById(R.id.createShopPageSectionContentEdit);
        imageView = findViewById(R.id.createShopPageSectionImageView);
        sectionImgView = findViewById(R.id.createShopPageSectionImage);
        changeImageButton = findViewById(R.id.createShopPageSectionChangeImageButton);
        linkView = findViewById(R.id.createShopPageSectionLinkView);
        urlEdit = findViewById(R.id.createShopPageSectionLinkUrlEdit);
        titleEdit = findViewById(R.id.createShopPageSectionLinkTitleEdit);
        moreOptionsTextView = findViewById(R.id.createShopPageSectionMoreContentText);
        moreOptionsView = findViewById(R.id.createShopPageSectionMoreContentSection);
        targetTextView = findViewById(R.id.createShopPageSectionLinkTargetText);

        marginTopEdit = findViewById(R.id.createShopPageSectionMarginTopEdit);
        marginBottomEdit = findViewById(R.id.createShopPageSectionMarginBottomEdit);

        fontWeightView = findViewById(R.id.createShopPageSectionFontWeightView);
        fontWeightSwitch = findViewById(R.id.createShopPageSectionFontWeightSwitch);

        saveButton = findViewById(R.id.createShopPageSectionSaveButton);

        // Start with every type-specific group hidden so each branch below only has to turn one
        // on.
        contentEdit.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        linkView.setVisibility(View.GONE);
        moreOptionsView.setVisibility(View.GONE);

        // Text, image and link share the margin and font-weight inputs, so these are seeded from
        // the values the new item starts with; html hides the more-options toggle because it saves
        // without margins or weight.
        if(sectionItem.getType().toLowerCase().equals("text") || sectionItem.getType().toLowerCase().equals("image") || sectionItem.getType().toLowerCase().equals("link")) {
            marginTopEdit.setText(sectionItem.getMarginTop().replace("px", ""));
            marginBottomEdit.setText(sectionItem.getMarginBottom().replace("px", ""));
            // The switch is on only when the weight is exactly "bold"; any other value, including
            // an empty one, leaves it off.
            fontWeightSwitch.setChecked(sectionItem.getFontWeight().equals("bold"));
        }else if (sectionItem.getType().toLowerCase().equals("html")) {
            moreOptionsTextView.setVisibility(View.GONE);
        }

        // Type comparisons are lower-cased, so a type extra of "Text" or "LINK" picks the same
        // branch.
        if(sectionItem.getType().toLowerCase().equals("text")) {
            contentEdit.setVisibility(View.VISIBLE);
        }else if(sectionItem.getType().toLowerCase().equals("link")) {
            linkView.setVisibility(View.VISIBLE);
            // Label the target row from the item's current link target before the user has chosen
            // one.
            refreshLinkTargetTitle();
        }else if(sectionItem.getType().toLowerCase().equals("image")) {
            // Image sections start with the add-image placeholder and no change button;
            // onActivityResult shows the button once a picked image has been cached. The
            // font-weight row is hidden for this type.
            imageView.setVisibility(View.VISIBLE);

            fontWeightView.setVisibility(View.GONE);
            changeImageButton.setVisibility(View.GONE);
            sectionImgView.setImageResource(R.drawable.add_image_btn);
        }else if(sectionItem.getType().toLowerCase().equals("html")) {
            contentEdit.setVisibility(View.VISIBLE);
        }else{
            moreOptionsTextView.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        // Keeps sectionItem's weight in step with the switch, storing "bold" or an empty string.
        fontWeightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sectionItem.setFontWeight(isChecked ? "bold" : "");
        });
    }

    /**
     * Builds the three link-target choices. Every item carries the clicked view's id, so
     * onContextItemSelected tells them apart only by title, and the titles here must match the
     * ones compared there and in refreshLinkTargetTitle.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, v.getId(), 0, "默认");
        menu.add(0, v.getId(), 0, "在新窗口打开");
        menu.add(0, v.getId(), 0, "当前页面加载");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        super.onContextItemSelected(item);

        // Maps the chosen title to the target value sent with a link section: _blank or _self, and
        // an empty string for the default or any unmatched title.
        if(item.getTitle().equals("在新窗口打开")){
            sectionItem.setLinkTarget("_blank");
        }else if(item.getTitle().equals("当前页面加载")){
            sectionItem.setLinkTarget("_self");
        }else{
            sectionItem.setLinkTarget("");
        }
        // Update the label at once so the row shows the new choice.
        refreshLinkTargetTitle();

        // Returning true marks the selection as handled.
        return true;
    }

    /**
     * Handles the result of the picker launched by pickImageFromAlbum; the request code is not
     * checked, so any OK result is treated as an image pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage;

            // A single pick arrives through getData(); some pickers put it in ClipData instead,
            // and only the first clip item is used. If neither is present, updateImageName keeps
            // its earlier value.
            if(resultData.getData() != null){
                selectedImage = resultData.getData();
                // The picked image is decoded and cached right away; a failed decode returns an
                // empty name, which clears updateImageName, so saving then asks for a picture
                // again.
                updateImageName = getSavedImageName(selectedImage);
            }else if(resultData.getClipData() != null){
                ClipData clipData = resultData.getClipData();
                if (clipData.getItemCount() > 0) {
                    selectedImage = clipData.getItemAt(0).getUri();
                    updateImageName = getSavedImageName(selectedImage);
                }
            }

            // The preview is loaded back from the cache by name, so it shows the copy that will be
            // uploaded; the change button appears only after that load succeeds.
            if(!TextUtils.isEmpty(updateImageName)) {
                Bitmap imageBitmap = ImageManager.getInstance().localShopImageBitmap(updateImageName);
                if(imageBitmap != null) {
                    sectionImgView.setImageBitmap(imageBitmap);
                    changeImageButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets the target row's label from sectionItem's link target, using the same three titles the
     * context menu offers; any value other than _blank or _self shows the default title.
     */
    private void refreshLinkTargetTitle(){
        if(sectionItem.getLinkTarget().equals("_blank")){
            targetTextView.setText("在新窗口打开");
        }else if(sectionItem.getLinkTarget().equals("_self")){
            targetTextView.setText("当前页面加载");
        }else{
            targetTextView.setText("默认");
        }
    }

    /**
     * Decodes the picked image and caches it through ImageManager under a new name. Returns that
     * name, or an empty string after an error toast if decoding fails.
     */
    private String getSavedImageName(Uri selectedImage){
        String imageName = "";

        // Tries the orientation-aware decode first, then falls back to a plain decode of the same
        // Uri with the same size arguments when it yields null.
        Bitmap imageBitmap = AppGlobal.getCorrectlyOrientedImage(this, selectedImage, 3000, 5000);
        if(imageBitmap == null){
            imageBitmap = AppGlobal.decodeUri(selectedImage, getContentResolver(), 3000, 5000);
        }

        if(imageBitmap == null){
            Toast.makeText(getApplicationContext(), "内部错误", Toast.LENGTH_LONG).show();
        }else{
            // The cache name is the current time in milliseconds plus ".jpg"; a successful upload
            // later renames the file to the server's image name.
            imageName = System.currentTimeMillis() + ".jpg";
            ImageManager.getInstance().saveLocalShopImageBitmap(imageName, imageBitmap);
        }

        return imageName;
    }

    /**
     * Opens the system document picker limited to openable images and wrapped in a chooser; the
     * result arrives in onActivityResult. If it cannot be started, a toast is shown instead.
     */
    private void pickImageFromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择照片"), 90);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "无法打开图片源", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the extra options group and hides the text that opened it; nothing in this activity
     * hides the group again.
     */
    public void moreContentPress(View view){
        moreOptionsView.setVisibility(View.VISIBLE);
        moreOptionsTextView.setVisibility(View.GONE);
    }

    /**
     * Registers the view only while the menu is opened, so a long press on it does not open the
     * menu on its own; onCreateContextMenu supplies the items.
     */
    public void targetPress(View view){
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Add and change both use the same picker; a new pick replaces updateImageName and the
     * preview.
     */
    public void addImagePress(View view){
        pickImageFromAlbum();
    }

    public void changeImagePress(View view){
        pickImageFromAlbum();
    }

    public void backButtonPress(View view){
        finish();
    }

    /**
     * Accepts an empty field or any text Integer.parseInt takes, so "12", "-5" and "007" pass
     * while "12px", "1.5" and values beyond the int range fail.
     */
    private boolean isMarginValid(EditText edit){
        String text = edit.getText().toString();
        // An empty field means no margin and is later saved as an empty string.
        if(text.equals("")) {
            return true;
        }
        try {
            Integer.parseInt(text);
            return true;
        }catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Checks and submits the section for its type. Each branch locks its inputs, copies them into
     * sectionItem and sends one request whose callback reports the outcome; only a SUCCESS reply
     * sets RESULT_OK with the server's section and finishes.
     */
    public void saveButtonPress(View view){
        // Margins are checked first for the three types that use them; html skips this because it
        // clears the margins before sending.
        String checkType = sectionItem.getType().toLowerCase();
        if((checkType.equals("text") || checkType.equals("link") || checkType.equals("image"))
                && (!isMarginValid(marginTopEdit) || !isMarginValid(marginBottomEdit))) {
            Toast.makeText(getApplicationContext(), "请输入正确的边距", Toast.LENGTH_LONG).show();
            return;
        }
        if(sectionItem.getType().toLowerCase().equals("text")) { //文字框
            // Content must be non-empty and at most 1000 characters, counted as Java chars.
            if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_LONG).show();
            }else if (contentEdit.getText().toString().length() > 1000) {
                Toast.makeText(getApplicationContext(), "输入的内容过长，最多输入1000个字符。", Toast.LENGTH_LONG).show();
            }else{
                // Lock the inputs and the save button while the request is in flight, so the
                // fields cannot change and a second tap cannot send a duplicate request.
                contentEdit.setEnabled(false);
                marginTopEdit.setEnabled(false);
                marginBottomEdit.setEnabled(false);
                fontWeightSwitch.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // Integer.valueOf normalizes the already checked text before "px" is appended:
                // "007" becomes "7px", and "" stays "" so the server gets no margin.
                sectionItem.setMarginTop(marginTopEdit.getText().toString().equals("") ? "" : Integer.valueOf(marginTopEdit.getText().toString()) + "px");
                sectionItem.setMarginBottom(marginBottomEdit.getText().toString().equals("") ? "" : Integer.valueOf(marginBottomEdit.getText().toString()) + "px");
                sectionItem.setTextContent(contentEdit.getText().toString());

                // The listener handles every reply. LIMIT means the page already holds its maximum
                // number of sections, and SUCCESS returns the section built from page_section. Any
                // other state, a missing field or a parse error is reported as a save failure.
                ServiceAdapter sa = new ServiceAdapter("create_shop_page_section/create", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String state, JSONObject result) {
                        if (state.equals("SUCCESS")) {
                            try {
                                JSONObject returnData = result.getJSONObject("return_data");
                                String createState = returnData.getString("create_state");
                                if(!TextUtils.isEmpty(createState)) {
                                    if (createState.equals("LIMIT")) {
                                        Toast.makeText(getApplicationContext(), "内容数量已达上限。", Toast.LENGTH_LONG).show();
                                    } else if (createState.equals("SUCCESS")) {
                                        Bundle bundle = new Bundle();
                                        // The caller receives the section as the server returned
                                        // it, not the local sectionItem.
                                        bundle.putSerializable("sectionItem", new ShopPageSectionItem(returnData.getJSONObject("page_section")));
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }else{
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        // Unlock the form on every outcome so the user can correct the input and
                        // retry after a failure.
                        contentEdit.setEnabled(true);
                        marginTopEdit.setEnabled(true);
                        marginBottomEdit.setEnabled(true);
                        fontWeightSwitch.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });

                // Text sends its content along with the margins and font weight; the names here
                // are the service's request parameters.
                sa.execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("page_code", pageCode),
                        new Pair<>("type", sectionItem.getType()),
                        new Pair<>("margin_top", sectionItem.getMarginTop()),
                        new Pair<>("margin_bottom", sectionItem.getMarginBottom()),
                        new Pair<>("font_weight", sectionItem.getFontWeight()),
                        new Pair<>("content", sectionItem.getTextContent())
                );
            }
        }else if(sectionItem.getType().toLowerCase().equals("link")) { //链接
            // A link needs a URL; the title may be empty, and the URL format is not checked.
            if (TextUtils.isEmpty(urlEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "请输入链接地址", Toast.LENGTH_LONG).show();
            }else{
                urlEdit.setEnabled(false);
                titleEdit.setEnabled(false);
                // The target row is disabled too, so the target cannot change while the request
                // runs.
                targetTextView.setEnabled(false);
                marginTopEdit.setEnabled(false);
                marginBottomEdit.setEnabled(false);
                fontWeightSwitch.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                sectionItem.setMarginTop(marginTopEdit.getText().toString().equals("") ? "" : Integer.valueOf(marginTopEdit.getText().toString()) + "px");
                sectionItem.setMarginBottom(marginBottomEdit.getText().toString().equals("") ? "" : Integer.valueOf(marginBottomEdit.getText().toString()) + "px");
                sectionItem.setLinkURL(urlEdit.getText().toString());
                sectionItem.setLinkText(titleEdit.getText().toString());

                // Reply handling is the same as in the text branch.
                ServiceAdapter sa = new ServiceAdapter("create_shop_page_section/create", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String state, JSONObject result) {
                        if (state.equals("SUCCESS")) {
                            try {
                                JSONObject returnData = result.getJSONObject("return_data");
                                String createState = returnData.getString("create_state");
                                if(!TextUtils.isEmpty(createState)) {
                                    if (createState.equals("LIMIT")) {
                                        Toast.makeText(getApplicationContext(), "内容数量已达上限。", Toast.LENGTH_LONG).show();
                                    }else if (createState.equals("SUCCESS")) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("sectionItem", new ShopPageSectionItem(returnData.getJSONObject("page_section")));
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }else{
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        // Unlock the link inputs on every outcome, including the target row.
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

                // Besides the shared fields, a link sends its URL, its text and the target chosen
                // through the context menu.
                sa.execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("page_code", pageCode),
                        new Pair<>("type", sectionItem.getType()),
                        new Pair<>("margin_top", sectionItem.getMarginTop()),
                        new Pair<>("margin_bottom", sectionItem.getMarginBottom()),
                        new Pair<>("font_weight", sectionItem.getFontWeight()),
                        new Pair<>("link_url", sectionItem.getLinkURL()),
                        new Pair<>("link_text", sectionItem.getLinkText()),
                        new Pair<>("target", sectionItem.getLinkTarget())
                );
            }
        }else if(sectionItem.getType().toLowerCase().equals("image")) { //图片
            // An image section needs a successfully cached pick, and updateImageName stays empty
            // until onActivityResult stores one.
            if (TextUtils.isEmpty(updateImageName)) {
                Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_LONG).show();
            }else{
                // Margins are converted the same way as for text, but no inputs are disabled here;
                // the non-cancelable progress dialog covers the form instead.
                sectionItem.setMarginTop(marginTopEdit.getText().toString().equals("") ? "" : Integer.valueOf(marginTopEdit.getText().toString()) + "px");
                sectionItem.setMarginBottom(marginBottomEdit.getText().toString().equals("") ? "" : Integer.valueOf(marginBottomEdit.getText().toString()) + "px");

                // The upload reads the bitmap back from the local cache by name; if it cannot be
                // loaded, no request is sent.
                Bitmap imageBitmap = ImageManager.getInstance().localShopImageBitmap(updateImageName);
                if (imageBitmap != null) {
                    dialog = new ProgressDialog(this);
                    dialog.setMessage("上传图片中 ...");
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading_progress));
                    dialog.show();

                    // This upload does not go through ServiceAdapter, so the user id and token are
                    // added to the form parameters here; no type parameter is sent to this image
                    // endpoint.
                    ArrayList<Pair<String, String>> paramsList = new ArrayList<>();
                    paramsList.add(new Pair<>("user_id", AppGlobal.getInstance().getUser().getUserId()));
                    paramsList.add(new Pair<>("token", AppGlobal.getInstance().getUser().getToken()));
                    paramsList.add(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
                    paramsList.add(new Pair<>("page_code", pageCode));
                    paramsList.add(new Pair<>("margin_top", sectionItem.getMarginTop()));
                    paramsList.add(new Pair<>("margin_bottom", sectionItem.getMarginBottom()));

                    // Posts the bitmap as the section_image file to the image handler under the
                    // cached name; the callback receives the raw response text.
                    ImageManager.getInstance().uploadImage((Endpoints.getRestfulAPIEndpoint()+"/handlers/upload_shop_page_section_image.php"), paramsList, "section_image", updateImageName, imageBitmap,
                            (state, result) -> {
                                // The dialog is dismissed before the response is checked, so it
                                // closes on every outcome.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }

                                // Before upload_state is read, the response must be non-empty,
                                // valid JSON and have state "success". Each known upload_state
                                // gets its own message, and any other value is a generic upload
                                // failure.
                                if (!TextUtils.isEmpty(result)) {
                                    if(AppGlobal.isStringValidJSON(result)) {
                                        try {
                                            JSONObject obj = new JSONObject(result);
                                            if (obj.getString("state").equals("success")) {
                                                JSONObject returnData = obj.getJSONObject("return_data");
                                                if (returnData.getString("upload_state").equals("FILE_SIZE_EXCEED")) {
                                                    Toast.makeText(getApplicationContext(), "图片过大，压缩图片后上传。", Toast.LENGTH_LONG).show();
                                                } else if (returnData.getString("upload_state").equals("INVALID_FORMAT")) {
                                                    Toast.makeText(getApplicationContext(), "图片格式不正确，请上传jpg或png格式的图片。", Toast.LENGTH_LONG).show();
                                                } else if (returnData.getString("upload_state").equals("SENSITIVE_CONTENT")) {
                                                    Toast.makeText(getApplicationContext(), "图片中含有敏感信息，无法上传。", Toast.LENGTH_LONG).show();
                                                } else if (returnData.getString("upload_state").equals("LIMIT")) {
                                                    Toast.makeText(getApplicationContext(), "内容数量已达上限。", Toast.LENGTH_LONG).show();
                                                } else if (returnData.getString("upload_state").equals("SUCCESS")) {
                                                    // On success the server's page_section replaces
                                                    // sectionItem, so the item returned to the caller
                                                    // carries the server's data, including its image
                                                    // file name.
                                                    sectionItem = new ShopPageSectionItem(returnData.getJSONObject("page_section"));

                                                    // Renames the cached copy from its temporary
                                                    // timestamp name to the server's file name, so the
                                                    // local file matches the name the section now refers
                                                    // to.
                                                    ImageManager.getInstance().renameShopImage(updateImageName, sectionItem.getImageFileName());

                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("sectionItem", sectionItem);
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
                                    }else{
                                        Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        }else if(sectionItem.getType().toLowerCase().equals("html")) { //HTML
            // HTML content gets the same empty and 1000-character checks as text.
            if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_LONG).show();
            }else if (contentEdit.getText().toString().length() > 1000) {
                Toast.makeText(getApplicationContext(), "请输入的内容过长，最多输入1000个字符。", Toast.LENGTH_LONG).show();
            }else{
                contentEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                // HTML sections are sent with empty margins and weight, whatever the hidden margin
                // fields or the switch held.
                sectionItem.setMarginTop("");
                sectionItem.setMarginBottom("");
                sectionItem.setFontWeight("");
                sectionItem.setHtmlContent(contentEdit.getText().toString());

                // Reply handling matches the text and link branches.
                ServiceAdapter sa = new ServiceAdapter("create_shop_page_section/create", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String state, JSONObject result) {
                        if (state.equals("SUCCESS")) {
                            try {
                                JSONObject returnData = result.getJSONObject("return_data");
                                String createState = returnData.getString("create_state");
                                if(!TextUtils.isEmpty(createState)) {
                                    if (createState.equals("LIMIT")) {
                                        Toast.makeText(getApplicationContext(), "内容数量已达上限。", Toast.LENGTH_LONG).show();
                                    }else if (createState.equals("SUCCESS")) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("sectionItem", new ShopPageSectionItem(returnData.getJSONObject("page_section")));
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }else{
                                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                        // Only the content field and save button were locked for html, so only
                        // they are unlocked.
                        contentEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });

                // HTML content is sent under the same content parameter as text; the type field
                // tells them apart.
                sa.execute(
                        new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("page_code", pageCode),
                        new Pair<>("type", sectionItem.getType()),
                        new Pair<>("margin_top", sectionItem.getMarginTop()),
                        new Pair<>("margin_bottom", sectionItem.getMarginBottom()),
                        new Pair<>("font_weight", sectionItem.getFontWeight()),
                        new Pair<>("content", sectionItem.getHtmlContent())
                );
            }
        }
    }

}
