/*
 * Lets the user change the provider and link of one video section of an item description and
 * returns the edited section as the activity result. onCreate loads the item and the section from
 * the launching intent, shows a label for the stored provider and fills the URL editor. Tapping
 * the provider view opens a two-entry context menu, and the choice updates videoProvider and the
 * label. saveButtonPress checks the URL. When the item id is positive it posts the provider and
 * URL through ServiceAdapter and returns after the server accepts them; otherwise it returns them
 * directly.
 */
package com.cyvefen.android.activity.item;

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

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemDescriptionItem;
import com.cyvefen.android.data.ItemItem;

import org.json.JSONObject;

public class EditItemDescriptionVideoActivity extends AppCompatActivity {

    /**
     * Both are read from the launching intent's extras, which must carry them; descriptionItem is
     * updated in place and returned under the key "descriptionItem".
     */
    private ItemItem itemItem;
    private ItemDescriptionItem descriptionItem;
    /**
     * Starts as "youtube" until onCreate copies the section's provider; after that only a menu
     * choice changes it, and this value is what gets saved.
     */
    private String videoProvider = "youtube";

    private TextView providerText;
    private EditText urlEdit;
    private Button saveButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_description_video);

        Bundle bundle = getIntent().getExtras();
        itemItem = (ItemItem) bundle.getSerializable("itemItem");
        descriptionItem = (ItemDescriptionItem) bundle.getSerializable("itemDescriptionItem");

        providerText = (TextView) findViewById(R.id.editItemDescriptionProviderText);

        urlEdit = (EditText) findViewById(R.id.editItemDescriptionUrlEdit);
        saveButton = (Button) findViewById(R.id.editItemDescriptionVideoSaveButton);

        // Maps the stored provider code to a display label, and any code other than "youtube" or
        // "youku" shows the unknown label. That code is still copied into videoProvider below and
        // saved unchanged unless the user picks from the menu.
        if (descriptionItem.getVideoProvider().equals("youtube")) {
            providerText.setText("YouTube");
        } else if (descriptionItem.getVideoProvider().equals("youku")) {
            providerText.setText("优酷");
        } else {
            providerText.setText("未知");
        }

        videoProvider = descriptionItem.getVideoProvider();
        urlEdit.setText(descriptionItem.getVideoUrl());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("请选择");
        // Both entries share the view's id as their item id, so onContextItemSelected tells them
        // apart by title. These titles must match the strings compared there.
        menu.add(0, v.getId(), 0, "YouTube");
        menu.add(0, v.getId(), 0, "优酷");
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Label text maps back to a provider code: "YouTube" gives "youtube", and the other entry
        // gives "youku".
        if (aItem.getTitle().toString().equals("YouTube")) {
            videoProvider = "youtube";
        } else if (aItem.getTitle().toString().equals("优酷")) {
            videoProvider = "youku";
        }
        // The label shows the chosen title as it is, so after a menu pick it always matches one of
        // the two entries.
        providerText.setText(aItem.getTitle().toString());
        return true;
    }

    /**
     * Registers the view for this one opening only, so the menu appears on a tap here and not on a
     * later long press of the same view.
     */
    public void providerPress(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no section.
     */
    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        if (urlEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "请输入视频链接", Toast.LENGTH_LONG).show();
        } else {
            // Accepts 1 to 1000 characters, and a 1001-character link is rejected with a toast.
            // The link's format is not checked.
            if (urlEdit.getText().toString().length() > 1000) {
                Toast.makeText(getApplicationContext(), "输入的视频链接过长", Toast.LENGTH_LONG).show();
            } else {
                // Positive ids such as "12" are saved on the server, while "0" or a negative id
                // skips the request. A non-numeric id makes Integer.valueOf throw.
                if (Integer.valueOf(itemItem.getItemId()) > 0) {
                    // The URL editor and the save button stay disabled until the callback runs, so
                    // repeated taps cannot send the same save twice.
                    urlEdit.setEnabled(false);
                    saveButton.setEnabled(false);
                    saveButton.setText("保存中...");

                    ServiceAdapter serviceAdapter = new ServiceAdapter("edit_item_description_video/update_video", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(String result, JSONObject data) {
                            if (result.equals("SUCCESS")) {
                                try {
                                    // Anything other than "ERROR" in return_data is taken as
                                    // success. A missing key makes getString throw, and the catch
                                    // reports it.
                                    if (data.getString("return_data").equals("ERROR")) {
                                        Toast.makeText(getApplicationContext(), "保存失败，请检查是否有版本更新。如您使用的是最新版本仍有问题，请联系我们。", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Provider and URL are copied into the section only after
                                        // success, so a failed save leaves the section as it
                                        // arrived.
                                        descriptionItem.setVideoProvider(videoProvider);
                                        descriptionItem.setVideoUrl(urlEdit.getText().toString());

                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("descriptionItem", descriptionItem);
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        EditItemDescriptionVideoActivity.this.setResult(RESULT_OK, intent);
                                        EditItemDescriptionVideoActivity.this.finish();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                            }
                            // Runs on every outcome, even after finish(), so the form is editable
                            // again after a failure.
                            urlEdit.setEnabled(true);
                            saveButton.setEnabled(true);
                            saveButton.setText("保存");
                        }
                    });
                    // The provider sent is the field's value at the moment of the tap: the stored
                    // code, unless a menu choice changed it.
                    serviceAdapter.execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                            new Pair("item_id", itemItem.getItemId()),
                            new Pair("section_id", descriptionItem.getSectionId()),
                            new Pair("video_provider", videoProvider),
                            new Pair("video_url", urlEdit.getText().toString()));
                } else {
                    // Without a positive item id the section is updated locally and handed back
                    // with no server call.
                    descriptionItem.setVideoProvider(videoProvider);
                    descriptionItem.setVideoUrl(urlEdit.getText().toString());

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
