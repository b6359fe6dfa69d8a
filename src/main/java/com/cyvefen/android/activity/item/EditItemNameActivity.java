/*
 * Lets the user rename an item and returns the renamed item to the caller as the activity result,
 * under the same "itemItem" key it was launched with. If the item id is the string "0", the name
 * is set locally and returned at once. For any other id, saveButtonPress sends the shop id, item
 * id and name through ServiceAdapter. It returns the item only when the server reports success,
 * and it re-enables the form after every reply.
 */
package com.cyvefen.android.activity.item;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONObject;

public class EditItemNameActivity extends BasicActivity {

    private ItemItem itemItem;

    private EditText nameEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_name);

        Bundle bundle = getIntent().getExtras();
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        nameEdit = (EditText) findViewById(R.id.editItemNameEdit);
        saveButton = (Button) findViewById(R.id.editItemNameSaveButton);

        nameEdit.setText(itemItem.getItemName());
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and the name is
     * not returned.
     */
    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // TextUtils.isEmpty rejects only the empty string: a name made only of spaces passes, and
        // no length limit is applied here.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入商品名称", Toast.LENGTH_LONG).show();
        } else {
            // Only the exact string "0" takes the local path; any other id, including "-1" or
            // "00", is sent to the server.
            if (itemItem.getItemId().equals("0")) {
                itemItem.setItemName(nameEdit.getText().toString());

                Bundle bundle = new Bundle();
                bundle.putSerializable("itemItem", itemItem);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);
                finish();
            } else {
                // The editor and the button stay disabled until the callback runs, so repeated
                // taps cannot send the same rename twice.
                nameEdit.setEnabled(false);
                saveButton.setEnabled(false);
                saveButton.setText("保存中...");

                ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_name/update_name", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject data) {
                        if (result.equals("SUCCESS")) {
                            try {
                                // Success here requires return_data to equal "SUCCESS". Any other
                                // value shows a failure toast, and so does a missing key, which
                                // makes getString throw.
                                if (data.getString("return_data").equals("SUCCESS")) {
                                    // The item takes the new name only after the server confirms
                                    // it, so a failed save leaves it as it arrived.
                                    itemItem.setItemName(nameEdit.getText().toString());

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);
                                    EditItemNameActivity.this.setResult(RESULT_OK, intent);
                                    EditItemNameActivity.this.finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                        // Runs on every outcome, even after finish(), so the name can be edited
                        // and saved again after a failure.
                        nameEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("保存");
                    }
                });
                serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair("item_id", itemItem.getItemId()),
                        new Pair("item_name", nameEdit.getText().toString()));
            }
        }
    }
}
