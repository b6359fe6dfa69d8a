/*
 * Form for recording an expiry date, an alert date and notes against the item passed in under the
 * "itemItem" extra, then sending them to the server. Both dates live only as yyyy-MM-dd text in
 * their TextViews. One shared date picker writes into whichever field selectDateFor names, and the
 * quick buttons derive the alert date by stepping back from the expiry text. On a positive new id
 * the created record is returned with RESULT_OK and the screen closes; otherwise a toast is shown
 * and the screen stays open.
 */
package com.cyvefen.android.activity.alert;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ExpiringItemItem;
import com.cyvefen.android.data.ItemItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateExpiringItemItemActivity extends AppCompatActivity {
    /**
     * Markers stored in selectDateFor so the shared picker's callback knows which date field to
     * fill; only their being distinct matters.
     */
    private static final int SELECT_DATE_EXPIRY = 620;
    private static final int SELECT_DATE_ALERT = 621;

    private ItemItem itemItem;

    private TextView expiryDateText;
    private TextView alertDateText;
    private EditText notesEdit;
    private Button saveButton;

    private DatePickerDialog datePickerDialog;

    private int selectDateFor;
    /**
     * Used both to prefill and to read back the date texts, so any text these methods parse must
     * match yyyy-MM-dd.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_expiring_item_item);

        itemItem = (ItemItem) getIntent().getExtras().getSerializable("itemItem");

        expiryDateText = findViewById(R.id.createExpiringItemItemExpiryDateText);
        alertDateText = findViewById(R.id.createExpiringItemItemAlertDateText);
        notesEdit = findViewById(R.id.createExpiringItemItemNotesEdit);
        saveButton = findViewById(R.id.createExpiringItemItemSaveButton);

        // 86400000 ms is one day, so expiry defaults to 30 days from now and alert to 23 days from
        // now, a week before the default expiry.
        expiryDateText.setText(dateFormat.format(new Date(System.currentTimeMillis() + 86400000L * 30L)));
        alertDateText.setText(dateFormat.format(new Date(System.currentTimeMillis() + 86400000L * 23L)));

        Calendar calendar = Calendar.getInstance();
        // Built once and reused for both fields; it starts on today's date until a select button
        // reseeds it.
        datePickerDialog = new DatePickerDialog(CreateExpiringItemItemActivity.this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so month passes straight
                // through; the current time of day is kept but the day-only format drops it.
                c.set(year, month, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                if (selectDateFor == SELECT_DATE_EXPIRY) {
                    expiryDateText.setText(sdf.format(c.getTime()));
                } else {
                    alertDateText.setText(sdf.format(c.getTime()));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Window window = datePickerDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Passing the dialog as its own button listener lets its built-in handling report the
        // picked date to onDateSet on the positive button and cancel on the negative one.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Marks the expiry field as the target and seeds the picker from its text; if that text fails
     * to parse, the stack trace is printed and the picker opens on the date it last held.
     */
    public void selectExpiryDateButtonPress(View v) {
        selectDateFor = SELECT_DATE_EXPIRY;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(expiryDateText.getText().toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        datePickerDialog.show();
    }

    public void selectAlertDateButtonPress(View v) {
        selectDateFor = SELECT_DATE_ALERT;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(alertDateText.getText().toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        datePickerDialog.show();
    }

    /**
     * Returns the expiry text minus the given days, e.g. days 14 steps back 14 × 86400000 =
     * 1,209,600,000 ms, two weeks before expiry. If the expiry text cannot be parsed it falls back
     * to a week from today.
     */
    private String getAlertDate(long days) {
        try {
            Date date = dateFormat.parse(expiryDateText.getText().toString());
            return dateFormat.format(new Date(date.getTime() - days * 86400000L));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateFormat.format(new Date(System.currentTimeMillis() + 7 * 86400000L));
    }

    /**
     * The six quick buttons map 1W, 2W, 3W, 1M, 2M and 3M to 7, 14, 21, 30, 60 and 90 days, a
     * month counted as 30 days.
     */
    public void alert1WButtonPress(View v) {
        alertDateText.setText(getAlertDate(7));
    }

    public void alert2WButtonPress(View v) {
        alertDateText.setText(getAlertDate(14));
    }

    public void alert3WButtonPress(View v) {
        alertDateText.setText(getAlertDate(21));
    }

    public void alert1MButtonPress(View v) {
        alertDateText.setText(getAlertDate(30));
    }

    public void alert2MButtonPress(View v) {
        alertDateText.setText(getAlertDate(60));
    }

    public void alert3MButtonPress(View v) {
        alertDateText.setText(getAlertDate(90));
    }

    public void saveButtonPress(View v) {
        // The button stays disabled until onComplete runs, blocking a second submission while the
        // request is pending; onComplete re-enables it on every path, even after finish().
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        new ServiceAdapter("create_expiring_item_item/create_expiring_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject data = jsonObject.getJSONObject("return_data");
                        ExpiringItemItem expiringItemItem = new ExpiringItemItem(data);
                        // A positive id means the record was created. An id of -2 means the record
                        // limit is reached, as the toast explains. Any other value, or an id that
                        // Integer.valueOf throws on, ends in the generic failure toast.
                        if (Integer.valueOf(expiringItemItem.getExpiringItemId()) > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("expiringItemItem", expiringItemItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (expiringItemItem.getExpiringItemId().equals("-2")) {
                            Toast.makeText(getApplicationContext(), "商品保质期记录数量已达上限，请清理部分过期数据后重试。", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("item_id", itemItem.getItemId()),
                new Pair<String, String>("expiry_date", expiryDateText.getText().toString()),
                new Pair<String, String>("alert_date", alertDateText.getText().toString()),
                new Pair<String, String>("notes", notesEdit.getText().toString()));
    }
}
