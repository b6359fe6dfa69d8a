/*
 * Form for changing or deleting an existing expiring-item record passed in under the
 * "expiringItemItem" extra. The fields are prefilled from the record, and the date picker, the
 * selectDateFor marker and the quick alert buttons work on the yyyy-MM-dd texts as on the create
 * screen. Save and delete each post to the server. Only when return_data is "SUCCESS" do they
 * return RESULT_OK with the record and an "action" extra of "update" or "delete", so the caller
 * can tell which happened.
 */
package com.cyvefen.android.activity.alert;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EditExpiringItemItemActivity extends AppCompatActivity {
    /**
     * Markers stored in selectDateFor so the shared picker's callback knows which text to fill.
     */
    private static final int SELECT_DATE_EXPIRY = 620;
    private static final int SELECT_DATE_ALERT = 621;

    /**
     * The record being edited; its id keys both requests, and it is updated in place only after a
     * successful save.
     */
    private ExpiringItemItem expiringItemItem;

    private TextView expiryDateText;
    private TextView alertDateText;
    private EditText notesEdit;
    private Button saveButton;
    private Button deleteButton;

    private DatePickerDialog datePickerDialog;

    private int selectDateFor;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_expiring_item_item);

        expiringItemItem = (ExpiringItemItem) getIntent().getExtras().getSerializable("expiringItemItem");

        expiryDateText = findViewById(R.id.editExpiringItemItemExpiryDateText);
        alertDateText = findViewById(R.id.editExpiringItemItemAlertDateText);
        notesEdit = findViewById(R.id.editExpiringItemItemNotesEdit);
        saveButton = findViewById(R.id.editExpiringItemItemSaveButton);
        deleteButton = findViewById(R.id.editExpiringItemItemDeleteButton);

        // Dates are shown as the record holds them. The select and quick buttons later parse them
        // with yyyy-MM-dd, so text in any other form makes the picker open on its last date and
        // the quick buttons fall back to a week from today.
        expiryDateText.setText(expiringItemItem.getExpiryDate());
        alertDateText.setText(expiringItemItem.getAlertDate());
        notesEdit.setText(expiringItemItem.getNotes());

        // Built once and reused; it starts on today's date and is reseeded from the target field
        // each time a select button opens it.
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(EditExpiringItemItemActivity.this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so month passes through
                // unchanged.
                c.set(year, month, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Any value other than the expiry marker targets the alert field.
                if (selectDateFor == SELECT_DATE_EXPIRY) {
                    expiryDateText.setText(sdf.format(c.getTime()));
                } else {
                    alertDateText.setText(sdf.format(c.getTime()));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Window window = datePickerDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Passing the dialog as its own button listener lets its built-in handling call onDateSet
        // on the positive button and cancel on the negative one.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "确定", datePickerDialog);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", datePickerDialog);
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Targets the expiry field and seeds the picker from its text; on a parse failure the stack
     * trace is printed and the dialog still opens.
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
     * Steps back the given days from the expiry text, e.g. days 30 subtracts 30 × 86400000 =
     * 2,592,000,000 ms. When the expiry text cannot be parsed it returns a week from today
     * instead.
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
     * Quick buttons use 7, 14 and 21 days for the week presets and 30, 60 and 90 days for the
     * month ones.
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
        // Both buttons stay disabled while the save request is pending, so save and delete cannot
        // overlap; onComplete re-enables them on every path.
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        deleteButton.setEnabled(false);
        new ServiceAdapter("edit_expiring_item_item/update_expiring_item", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject jsonObject) {
                if (result.equals("SUCCESS")) {
                    try {
                        // Unlike the create call, this service answers with the plain string
                        // "SUCCESS" in return_data. Anything else, or a missing key that makes
                        // getString throw, shows the failure toast.
                        if (jsonObject.getString("return_data").equals("SUCCESS")) {
                            // The local record is changed only now, from the same texts that were
                            // sent, so a failed save leaves it unchanged.
                            expiringItemItem.setExpiryDate(expiryDateText.getText().toString());
                            expiringItemItem.setAlertDate(alertDateText.getText().toString());
                            expiringItemItem.setNotes(notesEdit.getText().toString());
                            Bundle bundle = new Bundle();
                            // The "action" extra tells the caller that the record was updated
                            // rather than deleted.
                            bundle.putString("action", "update");
                            bundle.putSerializable("expiringItemItem", expiringItemItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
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
                deleteButton.setEnabled(true);
            }
        }).execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("expiring_item_id", expiringItemItem.getExpiringItemId()),
                new Pair<String, String>("expiry_date", expiryDateText.getText().toString()),
                new Pair<String, String>("alert_date", alertDateText.getText().toString()),
                new Pair<String, String>("notes", notesEdit.getText().toString()));
    }

    public void deleteButtonPress(View v) {
        // Nothing is sent until the user confirms; the negative button has no listener, so it only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons are disabled for the life of the delete request, and the
                        // delete label changes until onComplete restores it.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");
                        new ServiceAdapter("edit_expiring_item_item/delete_expiring_item", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String result, JSONObject jsonObject) {
                                if (result.equals("SUCCESS")) {
                                    try {
                                        // Success requires both the service result and a
                                        // return_data of "SUCCESS". The record is returned
                                        // unchanged, with "action" set to "delete".
                                        if (jsonObject.getString("return_data").equals("SUCCESS")) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            bundle.putSerializable("expiringItemItem", expiringItemItem);
                                            Intent intent = new Intent();
                                            intent.putExtras(bundle);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }
                                // Runs after finish() too on success, restoring buttons on a
                                // screen that is already closing.
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        }).execute(
                                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, String>("expiring_item_id", expiringItemItem.getExpiringItemId()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
