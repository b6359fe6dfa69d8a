/*
 * Shows one stock request line that the caller passes in as a serialized "requestItemItem" extra,
 * and lets the user change its requested stock. Save and delete both finish with RESULT_OK. Each
 * returns the item together with an "action" extra of "update" or "delete", so the caller must
 * read that extra to tell the two apart. Tapping the from or to item name opens
 * StockRequestViewItemActivity by item id, without waiting for a result.
 */
package com.cyvefen.android.activity.stockRequest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.StockRequestItemItem;

public class StockRequestEditItemActivity extends AppCompatActivity {

    private TextView fromItemNameText;
    private TextView toItemNameText;
    private TextView itemVariationText;
    private EditText stockEdit;

    private StockRequestItemItem requestItemItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request_edit_item);

        Bundle bundle = getIntent().getExtras();
        // requestItemItem is set only here and must be present, because every setText below reads
        // it and save and delete send this same object back.
        requestItemItem = (StockRequestItemItem)bundle.getSerializable("requestItemItem");

        fromItemNameText = (TextView)findViewById(R.id.stockRequestEditItemFromItemNameText);
        toItemNameText = (TextView)findViewById(R.id.stockRequestEditItemToItemNameText);
        itemVariationText = (TextView)findViewById(R.id.stockRequestEditItemVariationValueText);
        stockEdit = (EditText)findViewById(R.id.stockRequestEditItemVariationStockEdit);

        fromItemNameText.setText(requestItemItem.getFromItemName());
        toItemNameText.setText(requestItemItem.getToItemName());
        itemVariationText.setText(requestItemItem.getItemVariation());
        stockEdit.setText(requestItemItem.getRequestStock());

    }


    /**
     * Only the id is passed, and no result is requested, so nothing on this screen changes when
     * the user comes back from the item view.
     */
    public void fromItemPress(View v)
    {
        Intent intent = new Intent(this, StockRequestViewItemActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("itemId", requestItemItem.getFromItemId());
        intent.putExtras(bundle);
        startActivity(intent);

    }


    public void toItemPress(View v)
    {
        Intent intent = new Intent(this, StockRequestViewItemActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("itemId", requestItemItem.getToItemId());
        intent.putExtras(bundle);
        startActivity(intent);
    }


    public void backButtonPress(View v)
    {
        finish();
    }


    public void saveButtonPress(View v)
    {
        // The text is checked before the item is touched, so a non-integer entry only shows a
        // toast and leaves both the item and the screen as they were.
        if (!AppGlobal.isInteger(stockEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), "请输入有效的库存", Toast.LENGTH_LONG).show();
            return;
        }

        // The stock is stored as the typed text, not as a parsed number, and the same object is
        // then serialized into the result bundle.
        requestItemItem.setRequestStock(stockEdit.getText().toString());

        Bundle bundle = new Bundle();
        bundle.putString("action", "update");
        bundle.putSerializable("requestItemItem", requestItemItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        // -1 is Activity.RESULT_OK; the "update" action tells the caller to replace its copy of
        // the item.
        setResult(-1, intent);

        finish();
    }


    /**
     * Nothing is returned until the user confirms; the cancel button has no listener, so it only
     * closes the dialog and keeps this screen open.
     */
    public void deleteButtonPress(View v)
    {
        new AlertDialog.Builder(this).setTitle("删除").setMessage("您确定要删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int dialogIndex) {
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "delete");
                        bundle.putSerializable("requestItemItem", requestItemItem);

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        // The item goes back without any unsaved stock edit, because only
                        // saveButtonPress copies the box text into it; the "delete" action tells
                        // the caller to remove it.
                        setResult(-1, intent);

                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }


}
