/*
 * Edits one variation of an item and hands the result back to the screen that started it. The
 * item, its postage templates and the variation arrive as intent extras; onCreate fills the
 * inputs, and refreshUI redraws the image, the postage template name and the weight layout from
 * the fields variationImage and postageTemplateId, which the image screen, the scanner and the
 * context menu change. When the item id is "0", save and delete return at once with an "action"
 * extra of "update" or "delete". Otherwise a ServiceAdapter request runs first, and the result is
 * returned only when the server answers SUCCESS.
 */
package com.cyvefen.android.activity.item;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.ScannerActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemPostageTemplateItem;
import com.cyvefen.android.data.ItemVariationItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class EditItemVariationActivity extends BasicActivity {

    private EditText valueEdit;
    private ImageView imageView;
    private ProgressBar imageLoadingProgressBar;
    private EditText priceEdit;
    private EditText stockEdit;
    private TextView postageTemplateNameText;
    private EditText weightNotAvailableEdit;
    private EditText weightEdit;
    private EditText skuEdit;
    private EditText onSalePriceEdit;
    private TextView onSaleExpiryText;
    private EditText purchasePriceEdit;
    private DatePickerDialog datePickerDialog;
    private LinearLayout purchasePriceSection;
    private LinearLayout moreContentSection;
    private TextView moreContentText;
    private Button saveButton;
    private Button deleteButton;

    private ItemItem itemItem;
    /**
     * Stays null if the caller passed no templates; postageTemplatePress and refreshUI both handle
     * the null case.
     */
    private ArrayList<ItemPostageTemplateItem> postageTemplates = null;
    private ItemVariationItem variationItem;
    /**
     * Empty means the variation has no image of its own, and refreshUI then shows the item
     * thumbnail. onCreate replaces this with the variation's stored name, and ACTIVITY_IMAGE
     * results replace it again.
     */
    private String variationImage = "";
    /**
     * "0" stands for no postage template. This value is shown, sent to the server and written into
     * variationItem as it stands.
     */
    private String postageTemplateId = "0";

    // Activity Request codes
    private static final int ACTIVITY_IMAGE = 722;
    /**
     * These request codes only need to differ from each other; onActivityResult uses them to tell
     * the image result from the scan result.
     */
    private static final int ACTIVITY_SCAN = 725;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ..Set view
        setContentView(R.layout.activity_edit_item_variation);

        // ..Get bundle
        Bundle extras = getIntent().getExtras();
        // The three extras are read without a null check, so the starting intent must carry
        // "itemItem", "postageTemplates" and "variationItem".
        itemItem = (ItemItem)extras.getSerializable("itemItem");
        postageTemplates = (ArrayList<ItemPostageTemplateItem>)extras.getSerializable("postageTemplates");
        variationItem = (ItemVariationItem)extras.getSerializable("variationItem");
        // The image choice is kept apart from variationItem, so a changed image reaches the
        // variation only through one of the save paths.
        variationImage = variationItem.getImageName();

        // ..Connect UI variables
        valueEdit = (EditText)findViewById(R.id.editItemVariationValueEdit);
        imageLoadingProgressBar = (ProgressBar)findViewById(R.id.editItemVariationImageDefaultLoadingIndicator);
        imageView = (ImageView)findViewById(R.id.editItemVariationImageView);
        priceEdit = (EditText)findViewById(R.id.editItemVariationPriceEdit);
        stockEdit = (EditText)findViewById(R.id.editItemVariationStockEdit);
        postageTemplateNameText = (TextView)findViewById(R.id.editItemVariationPostageTemplateNameText);
        weightNotAvailableEdit = (EditText)findViewById(R.id.editItemVariationWeightNotAvailableEdit);
        weightEdit = (EditText)findViewById(R.id.editItemVariationWeightEdit);
        skuEdit = (EditText)findViewById(R.id.editItemVariationSKUEdit);
        onSalePriceEdit = (EditText)findViewById(R.id.editItemVariationOnSalePriceEdit);
        onSaleExpiryText = (TextView)findViewById(R.id.editItemVariationOnSaleExpiryText);
        purchasePriceEdit = (EditText)findViewById(R.id.editItemVariationPurchasePriceEdit);
        purchasePriceSection = (LinearLayout)findViewById(R.id.editItemVariationPurchasePriceSection);
        moreContentText = (TextView)findViewById(R.id.editItemVariationMoreContentText);
        moreContentSection = (LinearLayout)findViewById(R.id.editItemVariationMoreContentSection);
        saveButton = (Button)findViewById(R.id.editItemVariationSaveButton);
        deleteButton = (Button)findViewById(R.id.editItemVariationDeleteButton);

        // ..Sync. field type
        if (itemItem.getSellByWeight().equals("1")) {
            this.stockEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
            this.stockEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        }
        else {
            // Any other item gets whole-number stock only.
            this.stockEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        }
        // Only digits and the decimal point are accepted, so no minus sign can be typed and
        // negative amounts cannot be entered.
        priceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        weightEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        onSalePriceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        purchasePriceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));

        // ..Load data
        valueEdit.setText(variationItem.getVariationValue());
        // Money uses 2 decimals, and weight and stock use 3. The save paths parse each field back
        // with the same precision.
        priceEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getPrice(), 2));
        postageTemplateId = variationItem.getPostageTemplateId();
        weightEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getWeight(), 3));
        stockEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getStock(), 3));
        skuEdit.setText(variationItem.getSku());
        onSalePriceEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getOnSalePrice(), 2));
        // The stored expiry string is shown unchanged. The date picker only ever writes the
        // yyyy-MM-dd form.
        onSaleExpiryText.setText(variationItem.getOnSaleExpiryDate());
        purchasePriceEdit.setText(AppGlobal.getLocalizedStringFromDouble(variationItem.getPurchasePrice(), 2));

        // ..Date Picker Dialog setup
        Calendar calendar = Calendar.getInstance();
        this.datePickerDialog = new DatePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);

                        // Locale.US keeps the digits ASCII on any device. monthOfYear is
                        // zero-based and Calendar.set takes it the same way, so a monthOfYear of 0
                        // is formatted as "01".
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String dateString = format.format(newDate.getTime());

                        onSaleExpiryText.setText(dateString);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        // The transparent window background lets the Holo dialog theme draw its own frame.
        this.datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DatePickerDialog is its own DialogInterface.OnClickListener. Its positive button
        // therefore delivers onDateSet, and its negative button cancels without touching the text.
        this.datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", this.datePickerDialog);
        this.datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", this.datePickerDialog);

        // ..Whether purchase price setting can be seen
        boolean validEnterpriseMembership = AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial();
        // The && short-circuits, so the shop and the user are only looked up when the subscription
        // check passes. Admin here means the shop's user id equals the logged-in user's id.
        boolean isUserAdmin = validEnterpriseMembership && AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId());
        if (validEnterpriseMembership && isUserAdmin) {
            purchasePriceSection.setVisibility(View.VISIBLE);
        }
        else {
            purchasePriceSection.setVisibility(View.GONE);
        }

        // ..Refresh UI
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled scan, change nothing and skip the
        // refresh.
        if (resultCode == RESULT_OK) {
            // For ACTIVITY_SCAN
            if (requestCode == ACTIVITY_SCAN) {
                // The scanner returns its code in "scan_result", and that code replaces the SKU
                // text.
                skuEdit.setText(data.getStringExtra("scan_result"));
            }
            // For ACTIVITY_IMAGE
            else if (requestCode == ACTIVITY_IMAGE) {
                variationImage = data.getStringExtra("variationImage");
            }
            // Refresh UI
            refreshUI();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Every entry gets the clicked view's id as its item id. onContextItemSelected can
        // therefore tell the entries apart only by their titles.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, v.getId(), 0, "不设置运费模板");
        for (ItemPostageTemplateItem postageTemplate : postageTemplates) {
            menu.add(Menu.NONE, v.getId(), 0, postageTemplate.getTemplateName());
        }
        menu.add(Menu.NONE, v.getId(), 0, "返回");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The match is made on the title text. The first entry resets the id to "0". A template
        // title takes the first template with that name. The last entry matches no template, so
        // the current id stays as it was.
        if (!item.getTitle().equals("不设置运费模板")) {
            for (ItemPostageTemplateItem postageTemplate : postageTemplates) {
                if (item.getTitle().equals(postageTemplate.getTemplateName())) {
                    postageTemplateId = postageTemplate.getItemPostageTemplateId();
                    break;
                }
            }
        }
        else {
            postageTemplateId = "0";
        }

        refreshUI();

        return true;
    }

    /**
     * Redraws only what is derived from fields and not typed by the user. It runs at the end of
     * onCreate, after each activity result and after each context menu choice.
     */
    private void refreshUI() {
        // ..Load image
        if (variationImage.equals("")) {
            if (itemItem.getThumbnail() == null || itemItem.getThumbnail().equals("")) {
                this.imageLoadingProgressBar.setVisibility(View.GONE);
                this.imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.item_thumbnail_default));
            }
            else {
                // The local copy is tried first. A null means it is not stored on the device yet,
                // so the spinner is shown, the old bitmap is cleared and a download starts.
                Bitmap image = ImageManager.getInstance().localItemImageBitmap(this.itemItem.getThumbnail());
                if (image == null) {
                    this.imageLoadingProgressBar.setVisibility(View.VISIBLE);
                    this.imageView.setImageBitmap(null);
                    ImageManager.getInstance().downloadItemImage(this.itemItem.getThumbnail(), new ImageManager.ImageDownloadListener() {
                        @Override
                        public void onComplete(String result) {
                            // The callback reads the local copy again instead of using result. If
                            // that still gives null, the spinner stays and the view stays empty.
                            Bitmap image = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                            if (image != null) {
                                imageLoadingProgressBar.setVisibility(View.GONE);
                                imageView.setImageBitmap(image);
                            }
                        }
                    });
                }
                else {
                    this.imageLoadingProgressBar.setVisibility(View.GONE);
                    this.imageView.setImageBitmap(image);
                }
            }
        }
        else {
            // Same cache-then-download flow as above, keyed by the variation's own image name.
            Bitmap image = ImageManager.getInstance().localItemImageBitmap(variationImage);
            if (image == null) {
                imageLoadingProgressBar.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(null);
                ImageManager.getInstance().downloadItemImage(variationImage, new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String result) {
                        Bitmap image = ImageManager.getInstance().localItemImageBitmap(variationImage);
                        if (image != null) {
                            imageLoadingProgressBar.setVisibility(View.GONE);
                            imageView.setImageBitmap(image);
                        }
                    }
                });
            }
            else {
                imageLoadingProgressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(image);
            }
        }

        // ..Set postage template name; an unknown template id leaves the text as is
        if (!postageTemplateId.equals("0")) {
            // A null template list is swapped for an empty one, so the loop runs zero times.
            for (ItemPostageTemplateItem postageTemplate : this.postageTemplates != null ? this.postageTemplates : new ArrayList<ItemPostageTemplateItem>()) {
                if (postageTemplateId.equals(postageTemplate.getItemPostageTemplateId())) {
                    postageTemplateNameText.setText(postageTemplate.getTemplateName());
                    break;
                }
            }
        }
        else {
            postageTemplateNameText.setText("未设置");
        }

        // ..adjust weight layout according to sell-by-weight
        if (itemItem.getSellByWeight().equals("1")) {
            // A sell-by-weight item hides the real weight input. weightEdit is still read on save,
            // so it keeps sending the value loaded in onCreate.
            weightNotAvailableEdit.setVisibility(View.VISIBLE);
            weightEdit.setVisibility(View.GONE);
        }
        else {
            weightNotAvailableEdit.setVisibility(View.GONE);
            weightEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This reveal is one-way; nothing in this class hides the section again.
     */
    public void moreContentPress(View v) {
        moreContentSection.setVisibility(View.VISIBLE);
        moreContentText.setVisibility(View.GONE);
    }

    public void imagePress(View v) {
        // The image picker only opens when the item has more than one image. With zero or one
        // image the tap does nothing.
        if (itemItem.getItemImages().size() > 1) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);
            // The current choice is passed so that the picker can show it. The new choice comes
            // back under the ACTIVITY_IMAGE request code.
            bundle.putString("variationImage", variationImage);
            Intent ScreenB = new Intent(this, ItemVariationImageActivity.class);
            ScreenB.putExtras(bundle);
            startActivityForResult(ScreenB, ACTIVITY_IMAGE);
        }
    }

    public void postageTemplatePress(View v) {
        // valueEdit is disabled while a save or delete request is pending, so its enabled state
        // works as a busy flag. Taps made during a request, or made when no template list was
        // passed, are ignored.
        if (valueEdit.isEnabled() && postageTemplates != null) {
            if (postageTemplates.size() == 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("提示");
                alert.setMessage("您尚未创建任何商品运费模板，请前往App首页 -> '运费' 栏目中设置运费计算方式与商品运费模板。");
                alert.setCancelable(true);
                alert.setPositiveButton("确定", null);
                alert.create().show();
            }
            else {
                // Registering just before opening and unregistering right after keeps the menu
                // tied to this tap. Without the unregister, a long press on the view would also
                // open it.
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
            }
        }
    }

    public void expiryDatePress(View v) {
        // Uses the same busy gate as postageTemplatePress, so the expiry date cannot change while
        // a request is pending.
        if (valueEdit.isEnabled()) {
            this.datePickerDialog.show();
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * The scanned code arrives in onActivityResult under ACTIVITY_SCAN and replaces the SKU.
     */
    public void scanButtonPress(View v) {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, ACTIVITY_SCAN);
    }

    public void saveButtonPress(View v) {
        // Only the option value (non-empty) and the price (parses as a double) are checked. Stock,
        // weight, sale price and purchase price are parsed without a check.
        if (TextUtils.isEmpty(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入规格选项", Toast.LENGTH_LONG).show();
        }
        else if (!AppGlobal.isDouble(priceEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的价格", Toast.LENGTH_LONG).show();
        }
        else if (itemItem.getItemId().equals("0")) {
            boolean exist = false;
            for (ItemVariationItem itemVariation : itemItem.getItemVariations()) {
                if (itemVariation.getVariationValue().equals(valueEdit.getText().toString()) && !itemVariation.getItemVariationId().equals(variationItem.getItemVariationId())) {
                    exist = true;
                }
            }

            if (exist) {
                Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
            }
            else {
                // Every input is copied into variationItem and the activity finishes. The caller
                // receives the whole variation with action "update" and no server call is made.
                variationItem.setVariationValue(valueEdit.getText().toString());
                variationItem.setImageName(variationImage);
                variationItem.setPrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
                variationItem.setPostageTemplateId(postageTemplateId);
                variationItem.setWeight(AppGlobal.getDoubleFromLocalizedString(weightEdit.getText().toString(), 3));
                variationItem.setStock(AppGlobal.getDoubleFromLocalizedString(stockEdit.getText().toString(), 3));
                variationItem.setSku(skuEdit.getText().toString());
                variationItem.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2));
                variationItem.setOnSaleExpiryDate(onSaleExpiryText.getText().toString());
                variationItem.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(purchasePriceEdit.getText().toString(), 2));

                Bundle conData = new Bundle();
                conData.putSerializable("variationItem", variationItem);
                conData.putString("action", "update");
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else {
            // Disabling valueEdit also blocks the postage and expiry pickers through their
            // isEnabled gates. Only the save button shows the progress text.
            valueEdit.setEnabled(false);
            priceEdit.setEnabled(false);
            stockEdit.setEnabled(false);
            weightEdit.setEnabled(false);
            skuEdit.setEnabled(false);
            onSalePriceEdit.setEnabled(false);
            purchasePriceEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            deleteButton.setEnabled(false);

            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_variation/update_variation_2", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject data) {
                    if (status.equals("SUCCESS")) {
                        try {
                            // "SUCCESS" means saved, "EXIST" means the server found a duplicate
                            // value, and anything else counts as failure. A missing "return_data"
                            // key throws a JSONException, which the catch turns into the same
                            // failure toast.
                            String return_data = data.getString("return_data");

                            if (return_data.equals("SUCCESS")) {
                                // variationItem is changed only after the server confirms. The
                                // values are read from the inputs again here; those inputs were
                                // disabled while the request was pending, so they still match what
                                // was sent.
                                variationItem.setVariationValue(valueEdit.getText().toString());
                                variationItem.setImageName(variationImage);
                                variationItem.setPrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
                                variationItem.setPostageTemplateId(postageTemplateId);
                                variationItem.setWeight(AppGlobal.getDoubleFromLocalizedString(weightEdit.getText().toString(), 3));
                                variationItem.setStock(AppGlobal.getDoubleFromLocalizedString(stockEdit.getText().toString(), 3));
                                variationItem.setSku(skuEdit.getText().toString());
                                variationItem.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2));
                                variationItem.setOnSaleExpiryDate(onSaleExpiryText.getText().toString());
                                variationItem.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(purchasePriceEdit.getText().toString(), 2));

                                Bundle conData = new Bundle();
                                conData.putSerializable("variationItem", variationItem);
                                conData.putString("action", "update");
                                Intent intent = new Intent();
                                intent.putExtras(conData);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else if (return_data.equals("EXIST")) {
                                Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch(Exception exception) {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }

                    // This re-enabling runs on every outcome, so a failed save can be edited and
                    // tried again.
                    valueEdit.setEnabled(true);
                    priceEdit.setEnabled(true);
                    stockEdit.setEnabled(true);
                    weightEdit.setEnabled(true);
                    skuEdit.setEnabled(true);
                    onSalePriceEdit.setEnabled(true);
                    purchasePriceEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                    deleteButton.setEnabled(true);
                }
            });
            // The numbers are sent as parsed doubles with the same precision as the local path.
            // The image name and template id come from the fields, not from the inputs.
            serviceAdapter.execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("item_id", variationItem.getItemId()),
                    new Pair<>("variation_id", variationItem.getItemVariationId()),
                    new Pair<>("value", valueEdit.getText().toString()),
                    new Pair<>("image_name", variationImage),
                    new Pair<>("price", AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                    new Pair<>("stock", AppGlobal.getDoubleFromLocalizedString(stockEdit.getText().toString(), 3)),
                    new Pair<>("postage_template_id", postageTemplateId),
                    new Pair<>("weight", AppGlobal.getDoubleFromLocalizedString(weightEdit.getText().toString(), 3)),
                    new Pair<>("sku", skuEdit.getText().toString()),
                    new Pair<>("on_sale_price", AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2)),
                    new Pair<>("on_sale_expiry_date", onSaleExpiryText.getText().toString()),
                    new Pair<>("purchase_price", AppGlobal.getDoubleFromLocalizedString(purchasePriceEdit.getText().toString(), 2))
            );
        }
    }

    /**
     * Nothing happens until the user confirms; the negative button only closes the dialog.
     */
    public void deleteButtonPress(View v) {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An item not yet saved on the server needs no request. The variation goes
                        // back with action "delete" for the caller to remove.
                        if (itemItem.getItemId().equals("0")) {
                            Bundle conData = new Bundle();
                            conData.putSerializable("variationItem", variationItem);
                            conData.putString("action", "delete");
                            Intent intent = new Intent();
                            intent.putExtras(conData);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else {
                            // The same busy state as in save is used, with the progress text on
                            // the delete button instead.
                            valueEdit.setEnabled(false);
                            priceEdit.setEnabled(false);
                            stockEdit.setEnabled(false);
                            weightEdit.setEnabled(false);
                            skuEdit.setEnabled(false);
                            onSalePriceEdit.setEnabled(false);
                            purchasePriceEdit.setEnabled(false);
                            saveButton.setEnabled(false);
                            deleteButton.setEnabled(false);
                            deleteButton.setText("删除中...");

                            ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_variation/delete_variation",true, new ServiceAdapter.Listener() {
                                @Override
                                public void onComplete(String status, JSONObject data) {
                                    if (status.equals("SUCCESS")) {
                                        try {
                                            // Only "SUCCESS" finishes the screen. Any other value,
                                            // a missing key or a failed status leaves the screen
                                            // open with a toast.
                                            String return_data = data.getString("return_data");

                                            if (return_data.equals("SUCCESS")) {
                                                Bundle conData = new Bundle();
                                                conData.putSerializable("variationItem", variationItem);
                                                conData.putString("action", "delete");
                                                Intent intent = new Intent();
                                                intent.putExtras(conData);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                            else {
                                                Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        catch(Exception exception) {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }

                                    // Controls are restored on every outcome so that a failed
                                    // delete can be retried.
                                    valueEdit.setEnabled(true);
                                    priceEdit.setEnabled(true);
                                    stockEdit.setEnabled(true);
                                    weightEdit.setEnabled(true);
                                    skuEdit.setEnabled(true);
                                    onSalePriceEdit.setEnabled(true);
                                    purchasePriceEdit.setEnabled(true);
                                    saveButton.setEnabled(true);
                                    deleteButton.setEnabled(true);
                                    deleteButton.setText("删除");
                                }
                            });
                            // Deletion needs only the shop, item and variation ids.
                            serviceAdapter.execute(
                                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                    new Pair<>("item_id", variationItem.getItemId()),
                                    new Pair<>("variation_id", variationItem.getItemVariationId())
                            );
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
