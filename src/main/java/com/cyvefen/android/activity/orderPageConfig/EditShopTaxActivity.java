/*
 * Edits a shop tax (name and rate) passed in the launching intent as shopTaxItem, and deletes it
 * when its id is not "0". Saving checks the name and a localized decimal rate in [0, 1), then
 * calls one of two services. For id "0" it calls update_default_shop_tax, which on success also
 * writes the name and rate into the global shop. For any other id it calls update_shop_tax, which
 * on success updates shopTaxItem. Each successful action finishes with RESULT_OK and an "action"
 * extra of "updateDefault", "update" or "delete"; the last two also return shopTaxItem.
 */
package com.cyvefen.android.activity.orderPageConfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopTaxItem;

import org.json.JSONObject;

public class EditShopTaxActivity extends AppCompatActivity {
    /**
     * Tax being edited. For ids other than "0", its fields are overwritten only after the server
     * confirms, and it is then returned to the caller.
     */
    private ShopTaxItem shopTaxItem;
    private EditText nameEdit;
    private EditText rateEdit;
    private TextView hintTextView;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_tax);

        Bundle extras = getIntent().getExtras();
        // The shopTaxItem extra is required; it is used without a null check.
        shopTaxItem = (ShopTaxItem) extras.getSerializable("shopTaxItem");

        nameEdit = findViewById(R.id.editShopTaxNameEdit);
        rateEdit = findViewById(R.id.editShopTaxRateEdit);
        hintTextView = findViewById(R.id.editShopTaxHintText);
        saveButton = findViewById(R.id.editShopTaxSaveButton);
        deleteButton = findViewById(R.id.editShopTaxDeleteButton);

        // display existing data
        nameEdit.setText(shopTaxItem.getTaxName());
        // change input lock to allow decimal point based on user's phone setting
        rateEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        // The rate is shown with AppGlobal's localized formatting, so it uses the same decimal
        // mark that the key listener allows and that the parser reads back on save.
        rateEdit.setText(AppGlobal.getLocalizedStringFromDouble(shopTaxItem.getTaxRate(), 3));
        // The example value in the hint also goes through AppGlobal, so 0.15 appears with the
        // device's decimal mark.
        hintTextView.setText("税率范围要在 0-1 之间：如税率为 15%，请填入 " + AppGlobal.getLocalizedStringFromDouble(0.15, 2) + "。");

        // if current tax is the default one, do not allow user to delete
        if (shopTaxItem.getShopTaxId().equals("0")) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Checks run in order and stop at the first failure: an empty name, then a rate that
        // AppGlobal.isDouble rejects, then a rate outside the range.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入税种名称", Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isDouble(rateEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的税率", Toast.LENGTH_LONG).show();
        } else if (!(AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 3) >= 0 && AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 3) < 1)) {
            Toast.makeText(getApplicationContext(), "税率范围要在 0-1 之间", Toast.LENGTH_LONG).show();
        } else {
            // Id "0" is the tax whose delete button is hidden. Saving it goes to
            // update_default_shop_tax and sends no shop_tax_id.
            if (shopTaxItem.getShopTaxId().equals("0")) {
                // Both branches lock every input and button for the request and unlock them in
                // onComplete, whatever the outcome.
                nameEdit.setEnabled(false);
                rateEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                deleteButton.setEnabled(false);

                new ServiceAdapter("edit_shop_tax/update_default_shop_tax", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject data) {
                        if (status.equals("SUCCESS")) {
                            try {
                                // Both status and return_data must be SUCCESS. A missing
                                // return_data throws from getString and is reported as a save
                                // failure.
                                if (data.getString("return_data").equals("SUCCESS")) {
                                    // The global shop copy is updated only after the server
                                    // accepts the change. The result then carries only the
                                    // updateDefault action and no tax item.
                                    AppGlobal.getInstance().getShop().setTaxName(nameEdit.getText().toString());
                                    AppGlobal.getInstance().getShop().setTaxRate(AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 3));

                                    Bundle bundle = new Bundle();
                                    bundle.putString("action", "updateDefault");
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
                        nameEdit.setEnabled(true);
                        rateEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                        deleteButton.setEnabled(true);
                    }
                }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("tax_name", nameEdit.getText().toString()),
                        new Pair<>("tax_rate", AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 3)));
            } else {
                nameEdit.setEnabled(false);
                rateEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");
                deleteButton.setEnabled(false);

                new ServiceAdapter("edit_shop_tax/update_shop_tax", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject data) {
                        if (status.equals("SUCCESS")) {
                            try {
                                if (data.getString("return_data").equals("SUCCESS")) {
                                    // shopTaxItem is changed and then returned with action update.
                                    // On any failure it keeps its original values.
                                    shopTaxItem.setTaxName(nameEdit.getText().toString());
                                    shopTaxItem.setTaxRate(AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 3));

                                    Bundle bundle = new Bundle();
                                    bundle.putString("action", "update");
                                    bundle.putSerializable("shopTaxItem", shopTaxItem);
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
                        nameEdit.setEnabled(true);
                        rateEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                        deleteButton.setEnabled(true);
                    }
                }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<>("shop_tax_id", shopTaxItem.getShopTaxId()),
                        new Pair<>("tax_name", nameEdit.getText().toString()),
                        new Pair<>("tax_rate", AppGlobal.getDoubleFromLocalizedString(rateEdit.getText().toString(), 3)));
            }
        }
    }

    /**
     * A confirmation dialog comes first; choosing cancel does nothing.
     */
    public void deleteButtonPress(View view) {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two buttons are locked during deletion, and they are restored
                        // after the reply whether or not it succeeded.
                        deleteButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中 ...");

                        new ServiceAdapter("edit_shop_tax/delete_shop_tax", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject data) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        // On success the deleted item is returned with action
                                        // delete. Any other reply, or a missing return_data field,
                                        // shows the delete-failed toast and leaves the screen
                                        // open.
                                        if (data.getString("return_data").equals("SUCCESS")) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            bundle.putSerializable("shopTaxItem", shopTaxItem);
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
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                deleteButton.setText("删除");
                            }
                        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<>("shop_tax_id", shopTaxItem.getShopTaxId()));
                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
