/*
 * Edits the shop's shopping-cart note, which is loaded from and stored into the global shop
 * object. Saving sends the text to update_shopping_cart_notes with the input and button locked.
 * Only when both status and return_data are SUCCESS is the global note replaced and the screen
 * closed with RESULT_OK and no data.
 */
package com.cyvefen.android.activity.orderPageConfig;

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

import org.json.JSONObject;

public class EditShoppingCartNoteActivity extends BasicActivity {
    private EditText noteEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shopping_cart_note);

        noteEdit = findViewById(R.id.shoppingCartNoteEdit);
        saveButton = findViewById(R.id.shoppingCartNoteSaveButton);

        noteEdit.setText(AppGlobal.getInstance().getShop().getShoppingCartNotes());
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * No validation is done, so an empty note is sent and, on success, stored as the new note.
     */
    public void saveButtonPress(View view) {
        noteEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("保存中...");

        new ServiceAdapter("edit_shopping_cart_note/update_shopping_cart_notes", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS")) {
                    try {
                        if (data.getString("return_data").equals("SUCCESS")) {
                            // The global copy changes only after the server confirms, so a failed
                            // save leaves the old note in place.
                            AppGlobal.getInstance().getShop().setShoppingCartNotes(noteEdit.getText().toString());
                            setResult(RESULT_OK);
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
                // Reached on every reply, including failures, so the form can be edited and saved
                // again.
                noteEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText("保存");
            }
        }).execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("shopping_cart_notes", noteEdit.getText().toString()));
    }
}
