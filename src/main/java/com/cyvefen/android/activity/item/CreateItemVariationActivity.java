/*
 * Collects the data for one new variation of an item and hands the finished variation back to the
 * calling screen. onCreate reads the item and its postage templates from the intent extras and
 * pre-fills the form from the item, or from its first existing variation if it has one. The
 * scanner, the image chooser, the postage-template context menu and the date picker each write one
 * field, and then call refreshUI to redraw the image, template name and weight fields. Saving
 * returns the variation directly when the item's id is "0". Otherwise the variation is created
 * through the service first and the server's copy is returned.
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
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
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
import java.util.UUID;

import org.json.JSONObject;

public class CreateItemVariationActivity extends BasicActivity
{
    // Private members
    private final static int ACTIVITY_IMAGE = 722;
    /**
     * Request codes for the scanner and image-chooser screens, used in onActivityResult to tell
     * which screen a result came from.
     */
    private final static int ACTIVITY_SCAN = 725;
    /**
     * Templates passed in by the caller. refreshUI and postageTemplatePress both tolerate null: no
     * name is looked up and the picker does nothing.
     */
    private ArrayList<ItemPostageTemplateItem> postageTemplates = null;
    private DatePickerDialog datePickerDialog;

    /**
     * Every field here is sent on save, whether or not it is visible. They are disabled together
     * while a server save is running.
     */
    private EditText valueEdit, priceEdit, stockEdit, weightEdit, skuEdit, onSalePriceEdit, purchasePriceEdit;
    private EditText weightNotAvailableEdit;
    private TextView postageTemplateNameText, onSaleExpiryText, moreContentText;

    private LinearLayout purchasePriceSection, moreContentSection;
    private ImageView imageView;
    private Button saveButton;
    private ProgressBar imageLoadingProgressBar;
    private ItemItem itemItem;
    /**
     * Image file name chosen for this variation. An empty string means none was chosen, so
     * refreshUI shows the item's thumbnail instead, and the empty name is also what gets saved.
     */
    private String variationImage = "";
    /**
     * "0" means no postage template. The first context-menu entry resets the id to this value, and
     * refreshUI then shows the not-set label.
     */
    private String postageTemplateId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_item_variation);

        // Data
        Bundle extras = getIntent().getExtras();
        // The caller must supply both "itemItem" and "postageTemplates" extras. itemItem is
        // dereferenced throughout the screen without null checks.
        itemItem = (ItemItem)extras.getSerializable("itemItem");
        postageTemplates = (ArrayList<ItemPostageTemplateItem>)extras.getSerializable("postageTemplates");

        // UI
        valueEdit = (EditText)findViewById(R.id.createItemVariationValueEdit);
        imageLoadingProgressBar = (ProgressBar)findViewById(R.id.createItemVariationImageDefaultLoadingIndicator);
        imageView = (ImageView)findViewById(R.id.createItemVariationImageView);
        priceEdit = (EditText)findViewById(R.id.createItemVariationPriceEdit);
        stockEdit = (EditText)findViewById(R.id.createItemVariationStockEdit);
        postageTemplateNameText = (TextView)findViewById(R.id.createItemVariationPostageTemplateNameText);
        weightNotAvailableEdit = (EditText)findViewById(R.id.createItemVariationWeightNotAvailableEdit);
        weightEdit = (EditText)findViewById(R.id.createItemVariationWeightEdit);
        skuEdit = (EditText)findViewById(R.id.createItemVariationSKUEdit);
        onSalePriceEdit = (EditText)findViewById(R.id.createItemVariationOnSalePriceEdit);
        onSaleExpiryText = (TextView)findViewById(R.id.createItemVariationOnSaleExpiryText);
        purchasePriceEdit = (EditText)findViewById(R.id.createItemVariationPurchasePriceEdit);
        purchasePriceSection = (LinearLayout)findViewById(R.id.createItemVariationPurchasePriceSection);
        moreContentText = (TextView)findViewById(R.id.createItemVariationMoreContentText);
        moreContentSection = (LinearLayout)findViewById(R.id.createItemVariationMoreContentSection);
        saveButton = (Button)findViewById(R.id.createItemVariationSaveButton);
        // Items sold by weight can hold fractional stock, so stock accepts decimals. Otherwise
        // only whole numbers can be typed.
        if (itemItem.getSellByWeight().equals("1"))
        {
            stockEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            // Restricts typing to digits plus the locale's decimal separator. For example, with
            // "," as the separator, "1,5" is accepted but "1.5" is not, which matches how
            // getDoubleFromLocalizedString later parses the text.
            stockEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        }
        else
            stockEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        priceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        weightEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        onSalePriceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        purchasePriceEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        // Starting values. If the user never opens the optional sections, these are exactly what
        // is sent on save.
        stockEdit.setText("1");
        skuEdit.setText("");
        onSalePriceEdit.setText("0");
        // The expiry text is sent verbatim on save, so this fixed value is submitted unless the
        // picker changes it.
        onSaleExpiryText.setText("2020-01-01");
        purchasePriceEdit.setText("0");

        // Price, postage template and weight come from the item first. They are then overwritten
        // by the first existing variation, if there is one, so a new variation copies its sibling.
        // For example, an item priced 10 whose first variation costs 12 shows 12 here.
        priceEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getPrice(), 2));
        postageTemplateId = itemItem.getPostageTemplateId();
        weightEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getWeight(), 2));
        if (itemItem.getItemVariations().size() > 0)
        {
            priceEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getItemVariations().get(0).getPrice(), 2));
            postageTemplateId = itemItem.getItemVariations().get(0).getPostageTemplateId();
            weightEdit.setText(AppGlobal.getLocalizedStringFromDouble(itemItem.getItemVariations().get(0).getWeight(), 2));
        }

        // Expiry date picker
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date. Month is zero-based both in Calendar and in onDateSet,
        // so it passes straight through to c.set without adjustment.
        datePickerDialog = new DatePickerDialog(CreateItemVariationActivity.this, android.R.style.Theme_Holo_Light_Dialog,
            new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day)
                {
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, day);

                    // Locale.US keeps the digits and separators in ASCII whatever the device
                    // locale is, so the saved string is always in yyyy-MM-dd form.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String strDate = sdf.format(c.getTime());
                    onSaleExpiryText.setText(strDate);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DatePickerDialog implements DialogInterface.OnClickListener, so passing the dialog
        // itself keeps its own behaviour: the positive button still delivers onDateSet. Only the
        // button labels change.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", datePickerDialog);

        // The purchase price is shown only to the shop owner of a shop with an enterprise
        // subscription or trial. When hidden, its default "0" is still sent on save.
        if (AppGlobal.getInstance().shopHasValidEnterpriseSubscriptionOrTrial() &&
            AppGlobal.getInstance().getShop().getUserId().equals(AppGlobal.getInstance().getUser().getUserId()))
            purchasePriceSection.setVisibility(View.VISIBLE);
        else
            purchasePriceSection.setVisibility(View.GONE);

        // Refresh
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed returns change nothing. A successful return updates SKU or image and
        // then redraws the UI.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == ACTIVITY_SCAN)
                skuEdit.setText(data.getStringExtra("scan_result"));
            else if (requestCode == ACTIVITY_IMAGE)
                variationImage= data.getStringExtra("variationImage");
            refreshUI();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every entry shares the view's id, so onContextItemSelected can tell them apart only by
        // title. The last entry matches no template and therefore leaves the current selection
        // unchanged.
        menu.add(0, v.getId(), 0, "不设置运费模板");
        for (ItemPostageTemplateItem item : postageTemplates)
            menu.add(0, v.getId(), 0, item.getTemplateName());
        menu.add(0, v.getId(), 0, "返回");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The first entry's title clears the template to "0". Any other title is matched against
        // the template names; with duplicate names the first match wins, and an unmatched title
        // keeps the previous id.
        if (!item.getTitle().equals("不设置运费模板"))
        {
            for (ItemPostageTemplateItem temp : postageTemplates)
            {
                if (item.getTitle().equals(temp.getTemplateName()))
                {
                    postageTemplateId = temp.getItemPostageTemplateId();
                    break;
                }
            }
        }
        else
            postageTemplateId = "0";
        refreshUI();
        return true;
    }

    // Private methods
    private void refreshUI()
    {
        // Image
        if (variationImage.equals(""))
        {
            // Default
            if (itemItem.getThumbnail() != null && !itemItem.getThumbnail().equals(""))
            {
                // The local cache is checked first. On a miss, the image is cleared, the spinner
                // is shown and a download starts. The completion callback reads the cache again,
                // and if the bitmap is still missing, the spinner stays visible.
                Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                if (bitmap == null)
                {
                    imageLoadingProgressBar.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(null);
                    ImageManager.getInstance().downloadItemImage(itemItem.getThumbnail(), new ImageManager.ImageDownloadListener()
                    {
                        @Override
                        public void onComplete(String result)
                        {
                            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(itemItem.getThumbnail());
                            if (bitmap != null)
                            {
                                imageLoadingProgressBar.setVisibility(View.GONE);
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
                else
                {
                    imageLoadingProgressBar.setVisibility(View.GONE);
                    imageView.setImageBitmap(bitmap);
                }
            }
            else
            {
                imageLoadingProgressBar.setVisibility(View.GONE);
                // The item has no thumbnail, so the bundled default picture is shown.
                imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.item_thumbnail_default));
            }
        }
        else
        {
            // Same cache-then-download pattern as the thumbnail, but for the image chosen for this
            // variation.
            Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(variationImage);
            if (bitmap == null)
            {
                imageLoadingProgressBar.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(null);
                ImageManager.getInstance().downloadItemImage(variationImage, new ImageManager.ImageDownloadListener()
                {
                    @Override
                    public void onComplete(String result)
                    {
                        // This reads the variationImage field at completion time, not the name
                        // that was requested.
                        Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(variationImage);
                        if (bitmap != null)
                        {
                            imageLoadingProgressBar.setVisibility(View.GONE);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            else
            {
                imageLoadingProgressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            }
        }

        // If the id matches no template, or the list is null, the label keeps whatever text it had
        // before.
        if (!postageTemplateId.equals("0"))
        {
            if (postageTemplates != null)
            for (ItemPostageTemplateItem temp : postageTemplates)
            {
                if (postageTemplateId.equals(temp.getItemPostageTemplateId()))
                {
                    postageTemplateNameText.setText(temp.getTemplateName());
                    break;
                }
            }
        }
        else
            postageTemplateNameText.setText("未设置");

        // Sell by weight
        if (itemItem.getSellByWeight().equals("1"))
        {
            // For items sold by weight, the weight input is replaced by a placeholder field.
            // weightEdit keeps its pre-filled value, which is still sent on save.
            weightNotAvailableEdit.setVisibility(View.VISIBLE);
            weightEdit.setVisibility(View.GONE);
        }
        else
        {
            weightNotAvailableEdit.setVisibility(View.GONE);
            weightEdit.setVisibility(View.VISIBLE);
        }
    }

    // Button Event Handlers
    public void scanButtonPress(View view)
    {
        // The scanner returns its code under "scan_result", and onActivityResult copies it into
        // the SKU field.
        Intent intent = new Intent(CreateItemVariationActivity.this, ScannerActivity.class);
        startActivityForResult(intent, ACTIVITY_SCAN);
    }

    public void moreContentPress(View view)
    {
        // One-way reveal: nothing in this screen hides the section again.
        moreContentSection.setVisibility(View.VISIBLE);
        moreContentText.setVisibility(View.GONE);
    }

    public void imagePress(View view)
    {
        // The chooser opens only when the item has more than one image. With one or no images, the
        // tap does nothing. The current choice is passed in, and the new name comes back under
        // "variationImage".
        if (itemItem.getItemImages().size() > 1)
        {
            Bundle bundle = new Bundle();
            bundle.putSerializable("itemItem", itemItem);
            bundle.putString("variationImage", variationImage);
            Intent intent = new Intent(CreateItemVariationActivity.this, ItemVariationImageActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, ACTIVITY_IMAGE);
        }
    }

    public void postageTemplatePress(View view)
    {
        // valueEdit is disabled only while a server save is running. That makes it the guard that
        // stops the template from changing mid-request.
        if (valueEdit.isEnabled())
        {
            if (postageTemplates != null)
            {
                // An empty list shows an alert telling the user to create postage templates first.
                // A null list does nothing.
                if (postageTemplates.size() == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateItemVariationActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("您尚未创建任何商品运费模板，请前往App首页 -> '运费' 栏目中设置运费计算方式与商品运费模板。");
                    builder.setCancelable(true);
                    builder.setPositiveButton("确定", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else
                {
                    // The menu is registered only for the duration of this tap, so a long press on
                    // the view does not open it.
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                }
            }
        }
    }

    public void expiryDatePress(View view)
    {
        // Same guard as postageTemplatePress: the date cannot change while a save is in progress.
        if (valueEdit.isEnabled())
        {
            datePickerDialog.show();
        }
    }

    public void backButtonPress(View view)
    {
        finish();
    }

    public void saveButtonPress(View view)
    {
        // Only the value and the price are validated. Stock, weight, on-sale and purchase prices
        // are parsed without a check.
        if (TextUtils.isEmpty(valueEdit.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "请输入规格选项", Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppGlobal.isDouble(priceEdit.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), "请输入有效的价格", Toast.LENGTH_LONG).show();
            return;
        }

        // An item id of "0" means the item itself has no server id yet. The variation is built
        // locally and returned to the caller, and nothing is sent here.
        if (itemItem.getItemId().equals("0"))
        {
            boolean nameExisted = false;
            for (ItemVariationItem var : itemItem.getItemVariations())
            {
                // Duplicates are detected by exact, case-sensitive string equality against the
                // existing variation values.
                if (var.getVariationValue().equals(valueEdit.getText().toString()))
                    nameExisted = true;
            }
            if (nameExisted)
            {
                Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
                return;
            }

            // Else, return this variation back.
            ItemVariationItem variationItem = new ItemVariationItem();
            // A random UUID gives the local variation an id that will not collide with its
            // siblings in the list.
            variationItem.setItemVariationId(UUID.randomUUID().toString());
            variationItem.setItemId(itemItem.getItemId());
            variationItem.setVariationValue(valueEdit.getText().toString());
            variationItem.setImageName(variationImage);
            // Money fields are parsed to two decimal places, while weight and stock use three. The
            // same precisions are used for the server request below.
            variationItem.setPrice(AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2));
            variationItem.setPostageTemplateId(postageTemplateId);
            variationItem.setWeight(AppGlobal.getDoubleFromLocalizedString(weightEdit.getText().toString(), 3));
            variationItem.setStock(AppGlobal.getDoubleFromLocalizedString(stockEdit.getText().toString(), 3));
            variationItem.setSku(skuEdit.getText().toString());
            variationItem.setOnSalePrice(AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2));
            variationItem.setOnSaleExpiryDate(onSaleExpiryText.getText().toString());
            variationItem.setPurchasePrice(AppGlobal.getDoubleFromLocalizedString(purchasePriceEdit.getText().toString(), 2));
            Bundle bundle = new Bundle();
            bundle.putSerializable("variationItem", variationItem);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            // All inputs and the save button are locked to block a second submission. Disabling
            // valueEdit also blocks the template and date pickers.
            valueEdit.setEnabled(false);
            priceEdit.setEnabled(false);
            stockEdit.setEnabled(false);
            weightEdit.setEnabled(false);
            skuEdit.setEnabled(false);
            onSalePriceEdit.setEnabled(false);
            purchasePriceEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");

            // The parameters are sent in this order. Numeric fields go as the parsed doubles, and
            // text fields go as typed.
            new ServiceAdapter("create_item_variation/create_variation", true, new ServiceAdapter.Listener()
            {
                @Override
                public void onComplete(String status, JSONObject response)
                {
                    if (status.equals("SUCCESS"))
                    {
                        try
                        {
                            JSONObject jsonObject = response.getJSONObject("return_data");
                            ItemVariationItem variationItem = new ItemVariationItem(jsonObject);
                            // The server reports the outcome in the returned id. A positive id is
                            // the created variation. "0" means the value already exists, "-2"
                            // means the item has reached its variation limit, and anything else is
                            // a generic failure. A non-numeric id makes Integer.valueOf throw,
                            // which the catch turns into the failure toast.
                            if (Integer.valueOf(variationItem.getItemVariationId()) > 0)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("variationItem", variationItem);
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else
                            {
                                if (variationItem.getItemVariationId().equals("0"))
                                    Toast.makeText(getApplicationContext(), "规格选项已经存在", Toast.LENGTH_LONG).show();
                                else if (variationItem.getItemVariationId().equals("-2"))
                                    Toast.makeText(getApplicationContext(), "该商品规格选项数量已达上限", Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {
                            // A missing "return_data" or an unparsable variation ends up here as a
                            // generic save failure.
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    // The inputs are unlocked after every outcome, including success, where finish
                    // has already been requested, so that after a failure the user can edit and
                    // retry.
                    valueEdit.setEnabled(true);
                    priceEdit.setEnabled(true);
                    stockEdit.setEnabled(true);
                    weightEdit.setEnabled(true);
                    skuEdit.setEnabled(true);
                    onSalePriceEdit.setEnabled(true);
                    purchasePriceEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("item_id", itemItem.getItemId()),
                new Pair("value", valueEdit.getText().toString()),
                new Pair("image_name", variationImage),
                new Pair("price", AppGlobal.getDoubleFromLocalizedString(priceEdit.getText().toString(), 2)),
                new Pair("stock", AppGlobal.getDoubleFromLocalizedString(stockEdit.getText().toString(), 3)),
                new Pair("postage_template_id", postageTemplateId),
                new Pair("weight", AppGlobal.getDoubleFromLocalizedString(weightEdit.getText().toString(), 3)),
                new Pair("sku", skuEdit.getText().toString()),
                new Pair("on_sale_price", AppGlobal.getDoubleFromLocalizedString(onSalePriceEdit.getText().toString(), 2)),
                new Pair("on_sale_expiry_date", onSaleExpiryText.getText().toString()),
                new Pair("purchase_price", AppGlobal.getDoubleFromLocalizedString(purchasePriceEdit.getText().toString(), 2)));
        }
    }
}
