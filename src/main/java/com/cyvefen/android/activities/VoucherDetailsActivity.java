/*
 * Lets a shop owner view and edit one voucher passed in through the launching intent, share or
 * save it as a drawn image or as text, and update or delete it on the service. The share and type
 * buttons set showingMenu and then open a context menu; onCreateContextMenu builds the items from
 * that field, and onContextItemSelected acts on the chosen title. Save and delete disable the form
 * and hand mhandler to ServiceAdapter; the handler later reads the reply's "func" key, re-enables
 * the form, and on success returns the voucher with an UPDATE or DELETE action to the caller.
 */
package com.cyvefen.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.SocialNetworkUtils;
import com.cyvefen.android.data.VoucherItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads extras key "voucherItem" and answers the caller with the same key plus an "action" string,
 * so the launching screen must use these keys.
 */
public class VoucherDetailsActivity extends AppCompatActivity {
    /**
     * The two menu codes only need to differ from each other and from the initial 0 that
     * showingMenu starts with.
     */
    private static final int SHARE_MENU = 660;
    private static final int TYPE_MENU = 661;

    /**
     * Request code matched in onRequestPermissionsResult to resume the save to the photo gallery
     * once storage permission is answered.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_PERSMISSION = 100;

    private VoucherItem voucherItem;
    /**
     * Holds the type the user picked ("CASH" or "DISCOUNT"); it is copied into voucherItem only
     * after the service confirms an update.
     */
    private String typeValue;
    /**
     * Set by the button handlers just before openContextMenu, because the menu callbacks receive
     * no hint of which button opened them.
     */
    private int showingMenu = 0;

    private Button shareButton;
    private TextView codeText;
    private Button typeButton;
    private EditText valueEdit;
    private EditText miniPurchaseEdit;
    private EditText stockEdit;
    private Button expiredDateButton;
    private Button saveButton;
    private Button deleteButton;
    private SimpleDateFormat dateFormatter;
    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_details);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();

        // The intent must carry a serialized VoucherItem under "voucherItem"; every later step
        // reads from it.
        this.voucherItem = (VoucherItem) extras.getSerializable("voucherItem");
        this.typeValue = this.voucherItem.getVoucherType();
        this.shareButton = (Button) findViewById(R.id.voucherDetailsShareButton);
        this.codeText = (TextView) findViewById(R.id.voucherDetailsCodeText);
        this.typeButton = (Button) findViewById(R.id.voucherDetailsTypeButton);
        this.valueEdit = (EditText) findViewById(R.id.voucherDetailsValueEdit);
        this.miniPurchaseEdit = (EditText) findViewById(R.id.voucherDetailsMiniPurchaseEdit);
        this.stockEdit = (EditText) findViewById(R.id.voucherDetailsStockEdit);
        this.expiredDateButton = (Button) findViewById(R.id.voucherDetailsExpiredDateButton);
        this.saveButton = (Button) findViewById(R.id.voucherDetailsSaveButton);
        this.deleteButton = (Button) findViewById(R.id.voucherDetailsDeleteButton);

        this.codeText.setText(this.voucherItem.getVoucherCode());
        // Any type other than "CASH" is shown with the discount label.
        if(this.voucherItem.getVoucherType().equals("CASH")) {
            this.typeButton.setText("代金券");
        } else {
            this.typeButton.setText("折扣券");
        }
        this.valueEdit.setText(String.valueOf(this.voucherItem.getVoucherValue()));
        this.miniPurchaseEdit.setText(String.valueOf(this.voucherItem.getMinimumPurchase()));
        this.stockEdit.setText(this.voucherItem.getStock());
        this.expiredDateButton.setText(this.voucherItem.getExpiredDate());

        // Locale.US keeps the formatted expiry date in ASCII digits as yyyy-MM-dd, whatever the
        // device language.
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today's date, not on the voucher's stored expiry date.
        this.datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // Calendar months are zero-based like the picker's monthOfYear, so the value is
                // passed through unchanged.
                newDate.set(year, monthOfYear, dayOfMonth);
                expiredDateButton.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // A transparent window background lets the Holo dialog theme show without the default
        // frame.
        this.datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DatePickerDialog is its own button click listener, so these calls only relabel the
        // buttons; the positive one still reports the date to onDateSet.
        this.datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", datePickerDialog);
        this.datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", datePickerDialog);

        // Registration is what allows openContextMenu on these views; the items shown depend on
        // showingMenu at that moment.
        registerForContextMenu(this.shareButton);
        registerForContextMenu(this.typeButton);
        registerForContextMenu(this.expiredDateButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (this.showingMenu == SHARE_MENU) {
            menu.setHeaderTitle("分享");
            // Every item uses the button's id as its item id, so onContextItemSelected tells the
            // items apart only by their titles.
            menu.add(0, v.getId(), 0, "优惠券图片至微信消息");
            menu.add(0, v.getId(), 0, "优惠券信息至微信消息");
            menu.add(0, v.getId(), 0, "保存优惠券图片至相册");
        } else if (this.showingMenu == TYPE_MENU) {
            menu.setHeaderTitle("类型");
            menu.add(0, v.getId(), 0, "代金券");
            menu.add(0, v.getId(), 0, "折扣券");
        }
        // The cancel item is added in every case, so with showingMenu still 0 the menu holds only
        // that item.
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false for cancel passes the event on to the default handling; every other
        // title returns true below.
        if (item.getTitle() == "取消") {
            return false;

        } else if (this.showingMenu == SHARE_MENU) {
            if (item.getTitle().equals("优惠券图片至微信消息")) {
                SocialNetworkUtils.sendWXImageMessage(this, this.getVoucherImage(), BitmapFactory.decodeResource(this.getResources(), R.drawable.coupon_thumbnail));
            } else if (item.getTitle().equals("优惠券信息至微信消息")) {
                // Builds the same fields drawn on the voucher image as plain text, with the value
                // followed by the currency name for cash vouchers or by the discount suffix
                // otherwise.
                String couponInfoText = "";
                if (this.voucherItem.getVoucherType().equals("CASH")) {
                    couponInfoText = "代金券 " + AppGlobal.trimFloatZero(this.voucherItem.getVoucherValue()) + AppGlobal.getInstance().getCurrencyDisplayName(this.voucherItem.getCurrency())
                            + "\n下单时请输入下面的优惠码\n"
                            + this.voucherItem.getVoucherCode()
                            + "\n最低消费" + AppGlobal.trimFloatZero(this.voucherItem.getMinimumPurchase()) + AppGlobal.getInstance().getCurrencyDisplayName(this.voucherItem.getCurrency())
                            + "\n有效期至" + this.voucherItem.getExpiredDate()
                            + "\n仅限圈子店铺: " + AppGlobal.getInstance().getShopInfo().getShopName() + " 内使用\nhttp://www.shop.example/s/" + AppGlobal.getInstance().getShopInfo().getShopCode();
                } else {
                    couponInfoText = "折扣券 " + AppGlobal.trimFloatZero(this.voucherItem.getVoucherValue()) + "折\n下单时请输入下面的优惠码\n"
                            + this.voucherItem.getVoucherCode()
                            + "\n最低消费" + AppGlobal.trimFloatZero(this.voucherItem.getMinimumPurchase()) + AppGlobal.getInstance().getCurrencyDisplayName(this.voucherItem.getCurrency())
                            + "\n有效期至" + this.voucherItem.getExpiredDate()
                            + "\n仅限圈子店铺: " + AppGlobal.getInstance().getShopInfo().getShopName() + " 内使用\nhttp://www.shop.example/s/" + AppGlobal.getInstance().getShopInfo().getShopCode();
                }
                SocialNetworkUtils.sendWXMessage(this, couponInfoText);
            } else if (item.getTitle().equals("保存优惠券图片至相册")) {
                // Storage permission is requested asynchronously; when it is missing, the image is
                // saved later in onRequestPermissionsResult, not here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            MY_PERMISSIONS_REQUEST_WRITE_PERSMISSION
                    );
                } else {
                    // The image is drawn again from voucherItem, so it shows the last saved
                    // values, not unsaved edits in the form.
                    MediaStore.Images.Media.insertImage(this.getContentResolver(), this.getVoucherImage(), "优惠券", "优惠码" + this.voucherItem.getVoucherCode());
                    Toast.makeText(this, "优惠券保存成功", Toast.LENGTH_LONG).show();
                }
            }
        } else if (this.showingMenu == TYPE_MENU) {
            // Only the pending typeValue and the label change; the server sees the new type only
            // when save is pressed.
            if (item.getTitle().equals("代金券")) {
                this.typeValue = "CASH";
                this.typeButton.setText("代金券");
            } else if (item.getTitle().equals("折扣券")) {
                this.typeValue = "DISCOUNT";
                this.typeButton.setText("折扣券");
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Only the storage request code is handled; any other code falls through and nothing
        // happens.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_PERSMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaStore.Images.Media.insertImage(this.getContentResolver(), this.getVoucherImage(), "优惠券", "优惠码" + this.voucherItem.getVoucherCode());
                    Toast.makeText(this, "优惠券保存成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "权限获取失败", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Locks or unlocks every input and action button together, so nothing can be edited or sent
     * twice while a service call is pending.
     */
    private void enableUIs(boolean b) {
        this.shareButton.setEnabled(b);
        this.typeButton.setEnabled(b);
        this.valueEdit.setEnabled(b);
        this.miniPurchaseEdit.setEnabled(b);
        this.stockEdit.setEnabled(b);
        this.expiredDateButton.setEnabled(b);
        this.saveButton.setEnabled(b);
        this.deleteButton.setEnabled(b);
    }

    /**
     * Receives ServiceAdapter replies; each message's data bundle must carry a non-null "func"
     * naming the call, and update and delete replies also need a "retData" string.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message m) {
            Bundle bundle = m.getData();
            // Service errors carry an optional "statusError": without it a generic network toast
            // is shown, with it AppGlobal formats the message.
            if (bundle.getString("func").equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = bundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(VoucherDetailsActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showServiceStatusError(VoucherDetailsActivity.this, statusError);
                }
                // Both button labels are restored, since either save or delete could have started
                // the failed call.
                enableUIs(true);
                saveButton.setText("保存");
                deleteButton.setText("删除");

            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_UPDATE_VOUCHER)) {
                String data = bundle.getString("retData");
                // Only the exact string "SUCCESS" counts as success; any other retData shows a
                // failure toast and leaves the form open for another try.
                if (data.equals("SUCCESS")) {
                    // The form fields are parsed again here and copied into voucherItem, so the
                    // returned object matches what was sent to the service.
                    voucherItem.setVoucherType(typeValue);
                    voucherItem.setVoucherValue(Double.valueOf(valueEdit.getText().toString()));
                    voucherItem.setMinimumPurchase(Double.valueOf(miniPurchaseEdit.getText().toString()));
                    voucherItem.setStock(stockEdit.getText().toString());
                    voucherItem.setExpiredDate(expiredDateButton.getText().toString());

                    // The result intent carries the updated voucher and the action "UPDATE" so the
                    // caller can replace its own copy.
                    Bundle resData = new Bundle();
                    resData.putString("action", "UPDATE");
                    resData.putSerializable("voucherItem", voucherItem);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    VoucherDetailsActivity.this.setResult(RESULT_OK, intent);

                    // finish is called before the re-enable lines below, which still run on the
                    // closing activity.
                    VoucherDetailsActivity.this.finish();
                } else {
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
                enableUIs(true);
                saveButton.setText("保存");
                deleteButton.setText("删除");

            } else if (bundle.getString("func").equals(ServiceAdapter.RPC_DELETE_VOUCHER)) {
                String data = bundle.getString("retData");
                if (data.equals("SUCCESS")) {
                    Bundle resData = new Bundle();
                    resData.putString("action", "DELETE");
                    // The deleted voucher is returned unchanged so the caller can find it and
                    // remove it by identity or id.
                    resData.putSerializable("voucherItem", voucherItem);
                    Intent intent = new Intent();
                    intent.putExtras(resData);
                    VoucherDetailsActivity.this.setResult(RESULT_OK, intent);

                    VoucherDetailsActivity.this.finish();

                } else {
                    Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_LONG).show();
                }
                enableUIs(true);
                saveButton.setText("保存");
                deleteButton.setText("删除");

            }
        }
    };

    /**
     * Draws the voucher onto the coupon background and returns a new mutable bitmap; the WeChat
     * share and the gallery save both use it.
     */
    public Bitmap getVoucherImage() {
        Resources resources = this.getResources();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inDither = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inScaled false keeps the decoded bitmap at the drawable's own pixel size on any screen
        // density, so the fixed text offsets below stay aligned with the background.
        o.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_bg, o);
        // Some decoded bitmaps report a null config; falling back to ARGB_8888 keeps copy from
        // failing.
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if(bitmapConfig == null)
            bitmapConfig = Bitmap.Config.ARGB_8888;

        // resource bitmaps are imutable, so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        // The copy made above is mutable, which Canvas needs before it can draw on the bitmap.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Rect bounds = new Rect();

        String typeText = "";
        // Here the test is for "DISCOUNT" and anything else is drawn as cash, the reverse of the
        // check in onCreate.
        if(this.voucherItem.getVoucherType().equals("DISCOUNT"))
            typeText = "折扣券";
        else
            typeText = "代金券";
        paint.setTextSize(18f);
        paint.getTextBounds(typeText, 0, typeText.length(), bounds);
        // Each line's baseline is half its measured text height plus a fixed offset from the top,
        // so the text sits at set rows of the background.
        canvas.drawText(typeText, 12, bounds.height()/2 + 20, paint);


        String text = "";
        if(this.voucherItem.getVoucherType().equals("DISCOUNT"))
            text = AppGlobal.trimFloatZero(this.voucherItem.getVoucherValue()) + "折";
        else
            text = AppGlobal.trimFloatZero(this.voucherItem.getVoucherValue()) + AppGlobal.getInstance().getCurrencyDisplayName(this.voucherItem.getCurrency());
        paint.setTextSize(50f);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centers the text in the width minus a 20 px margin; e.g. a 400 px bitmap and 180 px text
        // give x = (400 - 180 - 20) / 2 = 100.
        int x = (bitmap.getWidth() - bounds.width() - 20) / 2;
        canvas.drawText(text, x, bounds.height()/2 + 68, paint);

        text = "下单时请输入下面的号码";
        paint.setTextSize(16f);
        paint.getTextBounds(text, 0, text.length(), bounds);
        x = (bitmap.getWidth() - bounds.width() - 20) / 2;
        canvas.drawText(text, x, bounds.height()/2 + 128, paint);

        // The voucher code is drawn at 28 px, the largest size after the value, so it can be read
        // and typed in.
        text = this.voucherItem.getVoucherCode();
        paint.setTextSize(28f);
        paint.getTextBounds(text, 0, text.length(), bounds);
        x = (bitmap.getWidth() - bounds.width() - 20) / 2;
        canvas.drawText(text, x, bounds.height()/2 + 163, paint);

        // Minimum purchase and expiry share one centered line, so long shop currencies or dates
        // widen it toward the edges.
        text = "最低消费" + AppGlobal.trimFloatZero(this.voucherItem.getMinimumPurchase()) + AppGlobal.getInstance().getCurrencyDisplayName(this.voucherItem.getCurrency()) + " 有效期至" + this.voucherItem.getExpiredDate();
        paint.setTextSize(16f);
        paint.getTextBounds(text, 0, text.length(), bounds);
        x = (bitmap.getWidth() - bounds.width() - 20) / 2;
        canvas.drawText(text, x, bounds.height()/2 + 198, paint);

        text = "仅限圈子店铺: " + AppGlobal.getInstance().getShopInfo().getShopName() + " 内使用";
        paint.setTextSize(16f);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The shop name and the link line are left-aligned at x = 12, the same margin as the type
        // label.
        x = 12;
        canvas.drawText(text, x, bounds.height()/2 + 238, paint);

        text = "http://www.shop.example/s/" + AppGlobal.getInstance().getShopInfo().getShopCode();
        paint.setTextSize(16f);
        paint.getTextBounds(text, 0, text.length(), bounds);
        x = 12;
        canvas.drawText(text, x, bounds.height()/2 + 258, paint);

        return bitmap;
    }

    /**
     * Leaves without setting a result, so the caller gets RESULT_CANCELED and no voucher.
     */
    public void voucherDetailsBackButtonPress(View view) {
        this.finish();
    }

    public void voucherDetailsShareButtonPress(View view) {
        // The field must be set before openContextMenu, because onCreateContextMenu reads it while
        // building the menu.
        this.showingMenu = SHARE_MENU;
        this.openContextMenu(view);
    }

    public void voucherDetailsTypeButtonPress(View view) {
        this.showingMenu = TYPE_MENU;
        this.openContextMenu(view);
    }

    /**
     * The chosen date only replaces the button text; it is sent when save is pressed.
     */
    public void voucherDetailsExpiredDateButtonPress(View view) {
        this.datePickerDialog.show();
    }

    /**
     * Checks run in order and only the first failure is shown; only when all pass is the update
     * sent.
     */
    public void voucherDetailsSaveButtonPress(View view) {
        if(this.valueEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入优惠券数值", Toast.LENGTH_LONG).show();
        } else if (this.miniPurchaseEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入最低消费", Toast.LENGTH_LONG).show();
        } else if (this.stockEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入数量", Toast.LENGTH_LONG).show();
        } else if (this.expiredDateButton.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请选择过期时间", Toast.LENGTH_LONG).show();
        } else if (AppGlobal.isDouble(this.valueEdit.getText().toString()) && Float.parseFloat(this.valueEdit.getText().toString()) <= 0) {
            Toast.makeText(getApplicationContext(), "优惠数值必须大于 0", Toast.LENGTH_LONG).show();
        } else if (AppGlobal.isDouble(this.miniPurchaseEdit.getText().toString()) && Float.parseFloat(this.miniPurchaseEdit.getText().toString()) <= 0) {
            Toast.makeText(getApplicationContext(), "最低消费必须大于 0", Toast.LENGTH_LONG).show();
        } else if (AppGlobal.isDouble(this.stockEdit.getText().toString()) && Float.parseFloat(this.stockEdit.getText().toString()) < 0) {
            Toast.makeText(getApplicationContext(), "数量不能小于 0", Toast.LENGTH_LONG).show();
        } else if(this.typeValue.equals("CASH") && (Float.parseFloat(this.miniPurchaseEdit.getText().toString()) < Float.parseFloat(this.valueEdit.getText().toString()))) {
            Toast.makeText(getApplicationContext(), "优惠数值必须小于最低消费", Toast.LENGTH_LONG).show();
        } else if(!this.typeValue.equals("CASH") && !this.typeValue.equals("DISCOUNT")) {
            Toast.makeText(getApplicationContext(), "类型不正确", Toast.LENGTH_LONG).show();
        } else if(this.typeValue.equals("DISCOUNT") && (Float.parseFloat(this.valueEdit.getText().toString()) < 1 || Float.parseFloat(this.valueEdit.getText().toString()) > 9.99)) {
            Toast.makeText(getApplicationContext(), "折扣要在 1 和 9.99折之间", Toast.LENGTH_LONG).show();
        } else {
            // The form stays disabled until mhandler gets the reply and re-enables it.
            this.enableUIs(false);
            this.saveButton.setText("保存中 ...");

            // The shop's sale currency is sent, not voucherItem's own currency, and the raw field
            // text is passed so the service does the parsing.
            ServiceAdapter.updateVoucher(AppGlobal.getInstance().getShopInfo().getShopId(), this.voucherItem.getVoucherId(),
                    this.typeValue, this.valueEdit.getText().toString(), this.miniPurchaseEdit.getText().toString(), this.stockEdit.getText().toString(), AppGlobal.getInstance().getShopInfo().getSaleCurrency(), this.expiredDateButton.getText().toString(), mhandler);
        }
    }

    public void voucherDetailsDeleteButtonPress(View view) {
        // The delete request goes out only from the dialog's positive button; the negative button
        // just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The form is locked the same way as for save, and mhandler unlocks it
                        // whether the delete succeeds or fails.
                        enableUIs(false);
                        deleteButton.setText("删除中 ...");

                        ServiceAdapter.deleteVoucher(AppGlobal.getInstance().getShopInfo().getShopId(), voucherItem.getVoucherId(), mhandler);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
