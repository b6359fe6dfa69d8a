/*
 * Collects a video link section for an item description and returns it to the calling screen as a
 * Serializable "descriptionItem" result. The provider defaults to "youtube" and changes through a
 * context menu that providerPress opens; onContextItemSelected maps the chosen title to a provider
 * code. saveButtonPress requires a URL that is non-empty and no longer than 1000 characters. When
 * the item id parses to a positive integer, the provider and URL are posted to the
 * "add_item_description_video/add_video" service and the returned section id replaces the
 * clock-based one. Otherwise the description is returned at once, with no request.
 */
package com.cyvefen.android.activity.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONObject;

public class AddItemDescriptionVideoActivity extends BasicActivity {

    /** Variables **/
    private String videoProvider = "youtube";
    private ItemItem itemItem;
    /**
     * This object is returned to the caller by either save path; its section id changes only when
     * the server accepts the link.
     */
    private ItemDescriptionItem descriptionItem = new ItemDescriptionItem();

    /** Controls **/
    private TextView providerText;
    private EditText urlEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_item_description_video);

        Bundle objectBundle = getIntent().getExtras();
        itemItem = (ItemItem) objectBundle.getSerializable("itemItem");

        providerText = (TextView) findViewById(R.id.addItemDescriptionProviderText);
        urlEdit = (EditText) findViewById(R.id.addItemDescriptionUrlEdit);
        saveButton = (Button) findViewById(R.id.addItemDescriptionVideoSaveButton);

        // Set default values
        descriptionItem.setSectionId(String.valueOf(System.currentTimeMillis()));
        // Unlike the text screen, no content is preset here; the provider and URL are filled in on
        // save.
        descriptionItem.setContentType("video");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        menu.setHeaderTitle("请选择");
        menu.add(0, view.getId(), 0, "YouTube");
        menu.add(0, view.getId(), 0, "优酷");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The titles are compared against the same literals added in onCreateContextMenu, so
        // renaming an entry means changing both places.
        if (item.getTitle().toString().equals("YouTube")) {
            videoProvider = "youtube";
        } else if (item.getTitle().toString().equals("优酷")) {
            videoProvider = "youku";
        }
        // Any other title would leave videoProvider as it was but would still be shown here.
        providerText.setText(item.getTitle().toString());
        return true;
    }

    public void providerPress(View view) {
        // The view is registered only while the menu opens, so a tap through this handler shows it
        // and a later long-press on the view does not.
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // An empty URL only shows a prompt and leaves the screen open.
        if (!urlEdit.getText().toString().equals("")) {
            // String.length counts UTF-16 units, so 1000 units pass and 1001 are rejected with a
            // toast.
            if (urlEdit.getText().toString().length() <= 1000) {
                // The provider and URL are stored before the branch, so both the server path and
                // the local path return them.
                descriptionItem.setVideoProvider(videoProvider);
                descriptionItem.setVideoUrl(urlEdit.getText().toString());
                // A positive parsed item id, for example "15", takes the server path; "0" returns
                // the description locally.
                if (Integer.valueOf(itemItem.getItemId()) > 0) {
                    // Input and button stay disabled while the request runs; onComplete enables
                    // them again after every outcome.
                    urlEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("添加中...");
                    ServiceAdapter serviceAdapter = new ServiceAdapter("add_item_description_video/add_video", true, new ServiceAdapter.Listener() {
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
                                            Toast.makeText(getApplicationContext(), "视频链接数量已达上限。", Toast.LENGTH_LONG).show();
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
                            urlEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("添加");
                        }
                    });
                    serviceAdapter.execute(
                            new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair<String, String>("item_id", itemItem.getItemId()),
                            new Pair<String, String>("video_provider", videoProvider),
                            new Pair<String, String>("video_url", urlEdit.getText().toString())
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
                Toast.makeText(getApplicationContext(), "输入的视频链接过长", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "请输入视频链接", Toast.LENGTH_LONG).show();
        }
    }

}
