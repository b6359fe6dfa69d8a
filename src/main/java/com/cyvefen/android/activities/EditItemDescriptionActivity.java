/*
 * Edits an item's description text and returns the new text to the caller under "itemDescription".
 * When itemId is "-1", save returns the text at once. Otherwise it locks the editor and sends the
 * text through ServiceAdapter.updateItemDescription, and mhandler finishes on "SUCCESS" or unlocks
 * the form after an error. onCreate also switches between two layout sections, based on whether
 * the incoming description is non-empty valid JSON.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;

public class EditItemDescriptionActivity extends AppCompatActivity {
    /**
     * The starting "0" is always replaced in onCreate by the intent's "itemId" extra.
     */
    private String itemId = "0";

    /**
     * Runs on the creating thread's Looper; "func" names the request that the reply belongs to.
     */
    Handler mhandler = new Handler(){
        public void handleMessage(Message msg){
            Bundle resBundle = msg.getData();
            String func = resBundle.getString("func");
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                String statusError = resBundle.getString("statusError");
                if (statusError == null) {
                    Toast.makeText(EditItemDescriptionActivity.this, "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                }
                else {
                    AppGlobal.showServiceStatusError( EditItemDescriptionActivity.this, statusError );
                }
                itemDescriptionEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText( "保存" );
            }
            else if (func.equals(ServiceAdapter.RPC_UPDATE_ITEM_DESCRIPTION)) {
                String resStr = resBundle.getString("retData");
                if (resStr.equals( "SUCCESS" )) {
                    Intent intent = new Intent();
                    intent.putExtra("itemDescription", itemDescriptionEdit.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "商品描述更新失败，如果问题持续出现，请查看是否有版本更新，或联系我们。", Toast.LENGTH_LONG).show();
                }
                itemDescriptionEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText( "保存" );
            }
        }
    };

    private EditText itemDescriptionEdit;
    private LinearLayout validLayout;
    private LinearLayout invalidLayout;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item_description);

        Intent intent = getIntent();
        itemId = intent.getStringExtra("itemId");
        // Read separately for the JSON check below, which calls equals on it, so the caller must
        // supply this extra.
        String itemDescription = intent.getStringExtra("itemDescription");

        itemDescriptionEdit = (EditText)findViewById( R.id.editItemDescriptionEdit );
        itemDescriptionEdit.setText( intent.getStringExtra("itemDescription") );

        saveButton = (Button)findViewById( R.id.editItemDescriptionSaveButton );

        validLayout = (LinearLayout)findViewById( R.id.editItemDescriptionValidSection );
        invalidLayout = (LinearLayout)findViewById( R.id.editItemDescriptionInvalidSection );

        // When the description is non-empty and AppGlobal.isStringValidJSON accepts it, the valid
        // section is hidden and the invalid section shown. Otherwise both keep the visibility set
        // in the layout.
        if ((!itemDescription.equals("")) && AppGlobal.isStringValidJSON(itemDescription)) {
            validLayout.setVisibility( View.GONE );
            invalidLayout.setVisibility( View.VISIBLE );
        }
    }

    public void editItemDescriptionBackButtonPress(View v) {
        finish();
    }

    public void editItemDescriptionSaveButtonPress(View v) {
        // With itemId "-1" the text goes straight back to the caller, and no service call is made.
        if (itemId.equals("-1")) {
            Intent intent = new Intent();
            intent.putExtra("itemDescription", itemDescriptionEdit.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            // Locks the editor and button until mhandler gets the reply, so no second request can
            // start.
            itemDescriptionEdit.setEnabled(false);
            saveButton.setEnabled(false);
            saveButton.setText("保存中 ...");
            ServiceAdapter.updateItemDescription(AppGlobal.getInstance().getShopInfo().getShopId(), itemId, itemDescriptionEdit.getText().toString(), mhandler);
        }
    }
}
