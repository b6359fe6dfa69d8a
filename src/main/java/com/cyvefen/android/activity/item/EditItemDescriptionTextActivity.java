/*
 * Lets the user edit the text of one item description section and hands the edited section back to
 * the caller as the activity result. onCreate reads the item and the section from the launching
 * intent and fills the editor. saveButtonPress checks the text, then takes one of two paths. For
 * an item with a positive id it sends the text to the server through ServiceAdapter and returns
 * only after the server accepts it; for any other id it returns the section at once without a
 * request. The returned section travels under the key "descriptionItem", not the
 * "itemDescriptionItem" key it arrived under.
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
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONObject;

public class EditItemDescriptionTextActivity extends AppCompatActivity {

    /**
     * Both are read from the launching intent's extras, which must carry them; descriptionItem is
     * changed in place and sent back as the result.
     */
    private ItemItem itemItem;
    private ItemDescriptionItem descriptionItem;

    private EditText contentEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_description_text);

        Bundle bundle = getIntent().getExtras();
        itemItem = (ItemItem) bundle.getSerializable("itemItem");
        descriptionItem = (ItemDescriptionItem) bundle.getSerializable("itemDescriptionItem");

        contentEdit = (EditText) findViewById(R.id.editItemDescriptionTextContentEdit);
        saveButton = (Button) findViewById(R.id.editItemDescriptionTextSaveButton);

        contentEdit.setText(descriptionItem.getTextContent());
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no section.
     */
    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        if (contentEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入文字内容。", Toast.LENGTH_LONG).show();
        } else {
            // Accepts 1 to 10000 characters: 10000 passes, while 10001 shows a toast and nothing
            // is saved.
            if (contentEdit.getText().toString().length() > 10000) {
                Toast.makeText(getApplicationContext(), "输入的文字内容过长。", Toast.LENGTH_LONG).show();
            } else {
                // Only an id that parses to a positive integer is saved on the server: "37" sends
                // a request, while "0" takes the local branch below. Integer.valueOf throws
                // NumberFormatException if the id is not a decimal integer string.
                if (Integer.valueOf(itemItem.getItemId()) > 0) {
                    // The editor and button stay disabled until the callback runs, so repeated
                    // taps cannot send the same save twice.
                    contentEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");

                    ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_description_text/update_text", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject data) {
                            if (result.equals("SUCCESS")) {
                                try {
                                    // Any return_data other than "ERROR" counts as success. A
                                    // missing return_data key makes getString throw, and the catch
                                    // below handles it.
                                    if (data.getString("return_data").equals("ERROR")) {
                                        Toast.makeText(getApplicationContext(), "保存失败，请检查是否有版本更新。如您使用的是最新版本仍有问题，请联系我们。", Toast.LENGTH_LONG).show();
                                    } else {
                                        // The section takes the editor's current text only after
                                        // the server has accepted it.
                                        descriptionItem.setTextContent(contentEdit.getText().toString());

                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("descriptionItem", descriptionItem);
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        EditItemDescriptionTextActivity.this.setResult(RESULT_OK, intent);
                                        EditItemDescriptionTextActivity.this.finish();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                            // Runs on every outcome, even after finish(), so a failed save leaves
                            // the form editable for another try.
                            contentEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    });
                    serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair("item_id", itemItem.getItemId()),
                            new Pair("section_id", descriptionItem.getSectionId()),
                            new Pair("text_content", contentEdit.getText().toString()));
                } else {
                    // No request is made here; the new text reaches the caller only through the
                    // result intent.
                    descriptionItem.setTextContent(contentEdit.getText().toString());

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("descriptionItem", descriptionItem);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }
}
