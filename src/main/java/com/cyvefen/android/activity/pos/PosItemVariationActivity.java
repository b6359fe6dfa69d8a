/*
 * Lists the variations of one item, passed in the intent under "itemItem". A header row edits the
 * item's point-of-sale name and a footer holds a bulk button. Tapping a variation row or the bulk
 * button opens PosItemVariationDetailsActivity with request code 90. When that returns RESULT_OK,
 * the item it sends back replaces the one held here and the list is redrawn from it. Saving the
 * name posts only that field to "pos_item_variation/update_name", and on success the updated item
 * goes back to this activity's caller with RESULT_OK.
 */
package com.cyvefen.android.activity.pos;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ItemItem;
import com.cyvefen.android.data.ItemVariationItem;

import org.json.JSONObject;

public class PosItemVariationActivity extends AppCompatActivity {
    /**
     * Item whose variations are listed. The adapter reads it on every call, so replacing it and
     * calling notifyDataSetChanged refreshes the rows.
     */
    private ItemItem itemItem;
    private ListView itemVariationListView;
    private EditText nameEdit;
    private Button saveButton;
    private Button bulkButton;
    private PosItemVariationListAdapter itemVariationListAdapter;

    /**
     * Adapter reading straight from itemItem.getItemVariations(); it keeps no copy of its own.
     */
    public class PosItemVariationListAdapter extends BaseAdapter {
        @Override
        public int getCount() { return itemItem.getItemVariations().size(); }

        @Override
        public Object getItem(int position) {
            return itemItem.getItemVariations().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The list index is used as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on each call and convertView is never reused.
            convertView = getLayoutInflater().inflate(R.layout.listview_pos_item_variation_cell, parent, false);

            TextView valueText = (TextView) convertView.findViewById(R.id.posItemVariationValueText);
            TextView priceText = (TextView) convertView.findViewById(R.id.posItemVariationPriceText);
            TextView onSalePriceText = (TextView) convertView.findViewById(R.id.posItemVariationOnSalePriceText);
            TextView onSaleExpiryText = (TextView) convertView.findViewById(R.id.posItemVariationOnSaleExpiryText);

            ItemVariationItem itemVariationItem = (ItemVariationItem) getItem(position);

            valueText.setText(itemVariationItem.getVariationValue());

            // A null override falls back to the base price; either value is formatted with the
            // currency symbol after the label prefix.
            if (itemVariationItem.getPosPrice() == null)
                priceText.setText("价格: " + AppGlobal.getLocalizedPriceWithCurrencySymbol(itemVariationItem.getPrice()));
            else
                priceText.setText("价格: " + AppGlobal.getLocalizedPriceWithCurrencySymbol(itemVariationItem.getPosPrice()));

            if (itemVariationItem.getPosOnSalePrice() == null)
                onSalePriceText.setText("限时折扣价格: " + AppGlobal.getLocalizedPriceWithCurrencySymbol(itemVariationItem.getOnSalePrice()));
            else
                onSalePriceText.setText("限时折扣价格: " + AppGlobal.getLocalizedPriceWithCurrencySymbol(itemVariationItem.getPosOnSalePrice()));

            // Uses isEmpty rather than a null check, so an empty-string expiry override also falls
            // back to the base date.
            if (TextUtils.isEmpty(itemVariationItem.getPosOnSaleExpiryDate()))
                onSaleExpiryText.setText("限时折扣有效期: " + itemVariationItem.getOnSaleExpiryDate());
            else
                onSaleExpiryText.setText("限时折扣有效期: " + itemVariationItem.getPosOnSaleExpiryDate());

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pos_item_variation);

        // Get the item passed in the intent
        Intent intent = getIntent();
        itemItem = (ItemItem)intent.getExtras().getSerializable("itemItem");

        itemVariationListView = (ListView) findViewById(R.id.posItemVariationListView);

        // The header is inflated with no parent and added before setAdapter, which older Android
        // versions require for header views.
        View headerView = (View) getLayoutInflater().inflate(R.layout.listview_pos_item_variation_header, null);
        nameEdit = (EditText) headerView.findViewById(R.id.posItemVariationNameEdit);
        saveButton = (Button) headerView.findViewById(R.id.posItemVariationSaveButton);

        itemVariationListView.addHeaderView(headerView);

        View footerView = (View) getLayoutInflater().inflate(R.layout.listview_pos_item_variation_footer, null);
        bulkButton = (Button) footerView.findViewById(R.id.posItemVariationBulkButton);

        itemVariationListView.addFooterView(footerView);

        itemVariationListAdapter = new PosItemVariationListAdapter();
        itemVariationListView.setAdapter(itemVariationListAdapter);

        // Positions here count the header row. getItemAtPosition resolves them through the
        // ListView's header-aware wrapper, not through this adapter directly.
        itemVariationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position < parent.getCount()) {
                    ItemVariationItem itemVariationItem = (ItemVariationItem) parent.getItemAtPosition(position);

                    Intent intent = new Intent(PosItemVariationActivity.this, PosItemVariationDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("itemItem", itemItem);
                    bundle.putSerializable("variationItem", itemVariationItem);
                    intent.putExtras(bundle);

                    // The bulk button uses the same request code 90, and onActivityResult does not
                    // check the code, so both results are handled the same way.
                    startActivityForResult(intent, 90);
                }
            }
        });

        // Same pattern as the details screen: hint shows the base name, and the text is empty when
        // there is no override.
        nameEdit.setHint(itemItem.getItemName());
        if (itemItem.getPosItemName() == null)
            nameEdit.setText("");
        else
            nameEdit.setText(itemItem.getPosItemName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // With RESULT_OK the result intent must carry extras; the returned item replaces the
            // one shown here.
            itemItem = (ItemItem)data.getExtras().getSerializable("itemItem");
            itemVariationListAdapter.notifyDataSetChanged();
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    /**
     * The list and bulk button are locked too, so no details screen can open while the name
     * request is running.
     */
    public void saveButtonPress(View view) {
        nameEdit.setEnabled(false);
        itemVariationListView.setEnabled(false);
        bulkButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText("更新中...");

        // Only the name is sent here; prices and dates are saved from the variation details
        // screen.
        new ServiceAdapter("pos_item_variation/update_name",
                true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String retStatus, JSONObject jsonData) {
                        if (retStatus.equals("SUCCESS")) {
                            try {
                                String returnData = jsonData.getString("return_data");
                                if (returnData.equals("SUCCESS")) {
                                    // An empty field clears the name override (null), mirroring
                                    // the JSONObject.NULL sent in the request.
                                    if (TextUtils.isEmpty(nameEdit.getText().toString()))
                                        itemItem.setPosItemName(null);
                                    else
                                        itemItem.setPosItemName(nameEdit.getText().toString());

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("itemItem", itemItem);
                                    Intent intent = new Intent();
                                    intent.putExtras(bundle);

                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Runs on every path, including after finish() on success.
                        nameEdit.setEnabled(true);
                        itemVariationListView.setEnabled(true);
                        bulkButton.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText("更新名称");
                    }
                }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                        new Pair<String, Object>("item_id", itemItem.getItemId()),
                        new Pair<String, Object>("item_name", TextUtils.isEmpty(nameEdit.getText().toString()) ? JSONObject.NULL : nameEdit.getText().toString()));
    }

    /**
     * Opens the same details screen as a row tap, but without a "variationItem" extra.
     */
    public void bulkButtonPress(View view) {
        Intent intent = new Intent(this, PosItemVariationDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemItem", itemItem);
        intent.putExtras(bundle);

        startActivityForResult(intent, 90);
    }
}
