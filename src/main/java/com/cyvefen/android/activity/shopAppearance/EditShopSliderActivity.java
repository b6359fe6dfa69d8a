/*
 * Edits one shop slider item handed in through the launching intent: it shows the slider image,
 * sized by the slider key, and its link, and can save the link or delete the slider through
 * ServiceAdapter requests. While a request is in flight the link field and both buttons are
 * disabled, and the listener enables them again. On success the activity finishes with RESULT_OK
 * and a bundle holding an "action" of "update" or "delete" plus the item, so the caller can apply
 * the change to its own list.
 */
package com.cyvefen.android.activity.shopAppearance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopSliderItem;

import org.json.JSONObject;

public class EditShopSliderActivity extends BasicActivity {
    /**
     * Read from the intent in onCreate and used by every later step; its link is overwritten after
     * a successful save, and it is returned to the caller in the result bundle.
     */
    private ShopSliderItem sliderItem;

    private ImageView imageView;
    private EditText linkEdit;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shop_slider);

        // The caller must put a serializable ShopSliderItem under "sliderItem"; the extras and the
        // key are used with no fallback.
        sliderItem = (ShopSliderItem)getIntent().getExtras().getSerializable("sliderItem");
        imageView = (ImageView)findViewById(R.id.editShopSliderImageView);
        linkEdit = (EditText)findViewById(R.id.editShopSliderLinkEdit);
        saveButton = (Button)findViewById(R.id.editShopSliderSaveButton);
        deleteButton = (Button)findViewById(R.id.editShopSliderDeleteButton);

        // The image width is only known after layout, so the height is set in a one-shot global
        // layout listener rather than directly in onCreate.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Desktop home sliders get a 3:1 box and mobile home sliders a square one,
                        // e.g. a width of 900 gives a height of 300 or 900; any other key keeps
                        // the layout's own height.
                        if (sliderItem.getSliderKey().equals("SITE_DESKTOP_HOME")) {
                            imageView.getLayoutParams().height = Math.round(imageView.getWidth() / 3);
                        } else if (sliderItem.getSliderKey().equals("SITE_MOBILE_HOME")) {
                            imageView.getLayoutParams().height = imageView.getWidth();
                        }
                        imageView.requestLayout();
                        // Removing the listener stops the requestLayout above from causing another
                        // resize on each later layout pass.
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    }
                }
        );

        // A null or empty image name leaves the image view blank, but the link text is still
        // filled in below.
        if (sliderItem.getImageName() != null && !sliderItem.getImageName().equals("")) {
            Bitmap localShopImage = ImageManager.getInstance().localShopImageBitmap(sliderItem.getImageName());
            if (localShopImage == null) {
                // The image doesn't exist locally, download it from server.
                ImageManager.getInstance().downloadShopImage(sliderItem.getImageName(), new ImageManager.ImageDownloadListener() {
                    @Override
                    public void onComplete(String status) {
                        if (status.equals("SUCCESS")) {
                            // The listener only reports a status, so the bitmap is read back from
                            // the local store that the download filled; any other status leaves
                            // the view empty.
                            imageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(sliderItem.getImageName()));
                        }
                    }
                });
            } else {
                imageView.setImageBitmap(localShopImage);
            }
        }
        linkEdit.setText(sliderItem.getSliderLink());
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void saveButtonPress(View v) {
        // The controls are locked before the request, so the link can't change in flight and the
        // text read in the listener is the value that was sent.
        linkEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");
        deleteButton.setEnabled(false);
        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_shop_slider/update_slider_link", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                // Success needs both the transport status and the server's "return_data" to equal
                // "SUCCESS"; a missing field throws and is treated the same as a refusal.
                if (status.equals("SUCCESS")) {
                    try {
                        if (returnData.getString("return_data").equals("SUCCESS")) {
                            sliderItem.setSliderLink(linkEdit.getText().toString());
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "update");
                            bundle.putSerializable("sliderItem", sliderItem);
                            Intent i = new Intent();
                            i.putExtras(bundle);
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
                }

                // Runs on every path, including after finish(), so a failed save leaves the form
                // editable for a retry.
                linkEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
                deleteButton.setEnabled(true);
            }
        });
        // The update is keyed by the global shop's id and the item's shop slider id, with the
        // current link text as the new value.
        serviceAdapter.execute(new Pair<String, String>("shop_id",  AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("shop_slider_id",  sliderItem.getShopSliderId()),
                new Pair<String, String>("slider_link",  linkEdit.getText().toString()));
    }

    public void deleteButtonPress(View v) {
        // Nothing is sent until the positive button is pressed; the negative button has no
        // listener and only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        linkEdit.setEnabled(false);
                        saveButton.setEnabled(false);
                        deleteButton.setText("删除中...");
                        deleteButton.setEnabled(false);
                        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_shop_slider/delete_slider", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject returnData) {
                                if (status.equals("SUCCESS")) {
                                    try {
                                        // On acceptance the unchanged item is returned with action
                                        // "delete" so the caller can drop it; every other outcome
                                        // shows a toast and unlocks the form.
                                        if (returnData.getString("return_data").equals("SUCCESS")) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("action", "delete");
                                            bundle.putSerializable("sliderItem", sliderItem);
                                            Intent i = new Intent();
                                            i.putExtras(bundle);
                                            setResult(RESULT_OK, i);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_LONG).show();
                                }

                                linkEdit.setEnabled(true);
                                saveButton.setEnabled(true);
                                deleteButton.setText("删除");
                                deleteButton.setEnabled(true);
                            }
                        });
                        // Unlike the save, the delete request identifies the slider by its key and
                        // image name, not by its shop slider id.
                        serviceAdapter.execute(new Pair<String, String>("shop_id",  AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, String>("slider_key",  sliderItem.getSliderKey()),
                                new Pair<String, String>("image_name",  sliderItem.getImageName()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
