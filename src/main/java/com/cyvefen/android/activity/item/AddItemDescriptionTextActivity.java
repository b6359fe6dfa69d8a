/*
 * Collects a text section for an item description and returns it to the calling screen as a
 * Serializable "descriptionItem" result. onCreate reads the item from the "itemItem" extra and
 * prepares a description of type "text" with a clock-based section id. saveButtonPress requires
 * text that is non-empty and no longer than 10000 characters. When the item id parses to a
 * positive integer, the text is posted to the "add_item_description_text/add_text" service and the
 * id the server returns replaces the clock-based one. Otherwise the description is returned at
 * once, with no request.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONObject;

public class AddItemDescriptionTextActivity extends BasicActivity {

    /** Variables **/
    private ItemItem itemItem;
    /**
     * This object is returned to the caller by either save path; its section id changes only when
     * the server accepts the text.
     */
    private ItemDescriptionItem descriptionItem = new ItemDescriptionItem();

    /** Controls **/
    private EditText contentEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_item_description_text);

        Bundle objectBundle = getIntent().getExtras();
        itemItem = (ItemItem) objectBundle.getSerializable("itemItem");

        contentEdit = (EditText) findViewById(R.id.addItemDescriptionTextContentEdit);
        saveButton = (Button) findViewById(R.id.addItemDescriptionTextSaveButton);

        // Set default values
        descriptionItem.setSectionId(String.valueOf(System.currentTimeMillis()));
        descriptionItem.setContentType("text");
        // Starts empty; saveButtonPress fills it from the edit box before either path returns it.
        descriptionItem.setTextContent("");
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Empty input only shows a prompt and leaves the screen open.
        if (!contentEdit.getText().toString().equals("")) {
            // String.length counts UTF-16 units, so 10000 units pass and 10001 are rejected with a
            // toast.
            if (contentEdit.getText().toString().length() <= 10000) {
                descriptionItem.setTextContent(contentEdit.getText().toString());
                // Integer.valueOf parses the item id. For example, "15" takes the server path,
                // while "0" returns the description locally.
                if (Integer.valueOf(itemItem.getItemId()) > 0) {
                    // Input and button stay disabled while the request runs so it cannot be sent
                    // twice; onComplete enables them again at its end.
                    contentEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("添加中...");
                    ServiceAdapter serviceAdapter = new ServiceAdapter("add_item_description_text/add_text", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String status, JSONObject data) {
                            if (status.equals("SUCCESS")) {
                                try {
                                    String returnData = data.getString("return_data");
                                    // return_data is either the new section id or one of the
                                    // markers "ERROR" or "LIMIT"; any other value is taken as the
                                    // id.
                                    if (!returnData.equals("ERROR")) {
                                        if (!returnData.equals("LIMIT")) {
                                            descriptionItem.setSectionId(returnData);
                                            Bundle objectBundle = new Bundle();
                                            objectBundle.putSerializable("descriptionItem", descriptionItem);
                                            Intent resultIntent = new Intent();
                                            resultIntent.putExtras(objectBundle);
                                            setResult(Activity.RESULT_OK, resultIntent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "文字描述数量已达上限。", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "添加失败，请检查是否有版本更新。如您使用的是最新版本仍有问题，请联系我们。", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_LONG).show();
                            }
                            // These lines run after every outcome, including after finish(), which
                            // does not stop the statements that follow it.
                            contentEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("添加");
                        }
                    });
                    serviceAdapter.execute(
                            new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, String>("item_id", itemItem.getItemId()),
                            new Pair<String, String>("text_content", contentEdit.getText().toString())
                    );
                } else {
                    // Local path: the description goes back with its timestamp section id.
                    Bundle objectBundle = new Bundle();
                    objectBundle.putSerializable("descriptionItem", descriptionItem);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtras(objectBundle);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), "输入的文字内容过长。", Toast.LENGTH_LONG).show();
            }
        }else

        {
            Toast.makeText(getApplicationContext(), "请输入文字内容。", Toast.LENGTH_LONG).show();
        }
    }

}
