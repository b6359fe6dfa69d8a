/*
 * Edits an item's "popular" value. onCreate shows the current value from the "itemItem" extra.
 * saveButtonPress checks that the text is an integer and sends it to the update_popular endpoint;
 * on a SUCCESS reply it stores the text back on the item and returns the item with RESULT_OK.
 * While the request is pending, the field and button are disabled, and they are enabled again when
 * the reply arrives.
 */
package com.cyvefen.android.activity.item;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONObject;

public class EditItemPopularActivity extends AppCompatActivity {

    private ItemItem itemItem;

    private EditText valueEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_popular);

        Bundle bundle = getIntent().getExtras();
        // Callers must supply extras with "itemItem"; every later step dereferences it.
        itemItem = (ItemItem) bundle.getSerializable("itemItem");

        valueEdit = (EditText) findViewById(R.id.editItemPopularEdit);
        saveButton = (Button) findViewById(R.id.editItemPopularSaveButton);

        valueEdit.setText(itemItem.getPopular());
    }

    /******** Actions ********/

    public void backButtonPress(View v) {
        // Finishes without setResult, so the caller sees RESULT_CANCELED.
        finish();
    }

    public void saveButtonPress(View v) {
        // This check is the only gate: on invalid text nothing is sent and the field stays
        // editable.
        if (!AppGlobal.isInteger(valueEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入正确的热度数值", Toast.LENGTH_LONG).show();
        } else {
            // Blocks resubmission and edits while the request is pending.
            valueEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中...");
            ServiceAdapter.Listener listener = new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject json) {
                    // Both result and return_data must be "SUCCESS"; a missing return_data throws
                    // inside the try and shows the same failure toast.
                    if (result.equals("SUCCESS")) {
                        try {
                            if (json.getString("return_data").equals("SUCCESS")) {
                                // The item changes only after the server confirms, and it keeps
                                // the text as entered rather than a parsed number.
                                itemItem.setPopular(valueEdit.getText().toString());
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("itemItem", itemItem);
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
                    // Runs on every path, including after finish() on success.
                    valueEdit.setEnabled(true);
                    saveButton.setEnabled(true);
                    saveButton.setText("保存");
                }
            };
            // The value is sent as the raw string that passed isInteger, not as a converted
            // number.
            ServiceAdapter service = new ServiceAdapter("edit_item_popular/update_popular", true, listener);
            service.execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                        new Pair<String, Object>("popular", valueEdit.getText().toString()));
        }
    }
}
