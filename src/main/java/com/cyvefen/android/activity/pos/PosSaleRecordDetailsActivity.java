/*
 * Shows one POS sale that PosSaleRecordActivity passes in under the extra key posSaleItem. A
 * header shows the sale number, print time and payment method, and a single ListView holds every
 * other row. The adapter maps each position to a kind of cell in a fixed order: items, specials,
 * one discount cell, tax lines, one amount cell, then refunds. getCount and each range test in
 * getView rely on the same offsets, so adding or reordering a section means changing all of them
 * together.
 */
package com.cyvefen.android.activity.pos;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.R;
import com.cyvefen.android.data.PosSaleItem;
import com.cyvefen.android.data.PosSaleItemItem;
import com.cyvefen.android.data.PosSaleSpecialItem;
import com.cyvefen.android.data.PosSaleTaxItem;
import com.cyvefen.android.data.SaleRefundItem;
import com.cyvefen.android.data.SaleRefundItemItem;

import java.util.ArrayList;

public class PosSaleRecordDetailsActivity extends AppCompatActivity {
    private PosSaleItem saleItem;
    private ListView saleDetailsListView;
    private TextView numberText;
    private TextView timeText;
    private TextView paymentMethodText;
    /**
     * Set from saleItem.getTaxes() in onCreate. The adapter uses its size for the tax row count
     * and for every offset after the tax rows.
     */
    private ArrayList<PosSaleTaxItem> saleTaxItems = new ArrayList<PosSaleTaxItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_sale_record_details);

        // The intent must carry the sale under "posSaleItem", as PosSaleRecordActivity sets it.
        saleItem = (PosSaleItem)getIntent().getExtras().getSerializable("posSaleItem");
        saleTaxItems = saleItem.getTaxes();

        saleDetailsListView = (ListView)findViewById(R.id.posSaleRecordDetailsListView);
        View saleDetailsListHeaderView = getLayoutInflater().inflate(R.layout.listview_pos_sale_record_details_header, null);
        // The header is not part of the adapter, so positions in getView start at 0 on the first
        // row below it.
        saleDetailsListView.addHeaderView(saleDetailsListHeaderView);
        numberText = (TextView)saleDetailsListHeaderView.findViewById(R.id.posSaleRecordDetailsNumberText);
        timeText = (TextView)saleDetailsListHeaderView.findViewById(R.id.posSaleRecordDetailsTimeText);
        paymentMethodText = (TextView)saleDetailsListHeaderView.findViewById(R.id.posSaleRecordDetailsPaymentMethodText);

        PosSaleRecordDetailsListAdapter detailsListAdapter = new PosSaleRecordDetailsListAdapter();
        saleDetailsListView.setAdapter(detailsListAdapter);

        numberText.setText(saleItem.getSaleNumber());
        timeText.setText(saleItem.getSalePrintTime());
        // Only "CASH" and "CARD" get their own labels; any other value shows the unknown label.
        if (saleItem.getPaymentMethod().equals("CASH"))
            paymentMethodText.setText("现金");
        else if (saleItem.getPaymentMethod().equals("CARD"))
            paymentMethodText.setText("银行卡");
        else
            paymentMethodText.setText("未知");
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Example with 2 items, 1 special, 1 tax line and 1 refund: getCount is 7. Rows 0–1 are items,
     * 2 the special, 3 the discount, 4 the tax line, 5 the amount and 6 the refund.
     */
    public class PosSaleRecordDetailsListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Items, specials, taxes and refunds, plus the discount and amount cells
            return saleItem.getItems().size() + saleItem.getSpecials().size() + saleTaxItems.size() + saleItem.getRefunds().size() + 2;
        }

        @Override
        public Object getItem(int position) {
            // No row has a backing object; getView reads saleItem directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new cell, so hiding a view with GONE in one row never carries
            // over to another row.
            View view = null;
            LayoutInflater layoutInflater = getLayoutInflater();

            if (position < saleItem.getItems().size()) {
                TextView itemNameText;
                TextView itemPriceQtyText;
                TextView itemVariationText;

                view = layoutInflater.inflate(R.layout.listview_pos_sale_record_details_item_cell, parent, false);
                itemNameText = (TextView)view.findViewById(R.id.posSaleRecordDetailsItemCellNameText);
                itemPriceQtyText = (TextView)view.findViewById(R.id.posSaleRecordDetailsItemCellPriceQtyText);
                itemVariationText = (TextView)view.findViewById(R.id.posSaleRecordDetailsItemCellVariationText);

                PosSaleItemItem saleItemItem = (PosSaleItemItem)saleItem.getItems().get(position);
                itemNameText.setText(saleItemItem.getItemName());
                // Unit price times quantity, formatted in the sale's currency.
                itemPriceQtyText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(saleItem.getCurrency(), saleItemItem.getPrice()) + " x " + AppGlobal.getLocalizedStringFromDouble(saleItemItem.getQuantity(), 3));
                itemVariationText.setText(saleItemItem.getItemVariation());
            }
            else if (position >= saleItem.getItems().size() && position < saleItem.getItems().size() + saleItem.getSpecials().size()) {
                TextView itemNameText;
                TextView itemPriceQtyText;
                TextView itemVariationText;

                view = layoutInflater.inflate(R.layout.listview_pos_sale_record_details_item_cell, parent, false);
                itemNameText = (TextView)view.findViewById(R.id.posSaleRecordDetailsItemCellNameText);
                itemPriceQtyText = (TextView)view.findViewById(R.id.posSaleRecordDetailsItemCellPriceQtyText);
                itemVariationText = (TextView)view.findViewById(R.id.posSaleRecordDetailsItemCellVariationText);

                PosSaleSpecialItem saleItemItem = (PosSaleSpecialItem)saleItem.getSpecials().get(position - saleItem.getItems().size());
                itemNameText.setText(saleItemItem.getItemName());
                // A special shows its discount in the price slot and leaves the variation blank.
                itemPriceQtyText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(saleItem.getCurrency(), saleItemItem.getDiscount()));
                itemVariationText.setText("");
            }
            else if (position == saleItem.getItems().size() + saleItem.getSpecials().size()) {
                TextView discountText;
                View discountView;

                view = layoutInflater.inflate(R.layout.listview_pos_sale_record_details_discount_cell, parent, false);
                discountView = view.findViewById(R.id.posSaleRecordDetailsDiscountView);
                discountText = (TextView)view.findViewById(R.id.posSaleRecordDetailsDiscountText);
                // A zero discount hides the cell's content, but the row itself remains.
                if (saleItem.getDiscount() != 0)
                    discountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(saleItem.getCurrency(), saleItem.getDiscount()));
                else
                    discountView.setVisibility(View.GONE);
            }
            else if (position > saleItem.getItems().size() + saleItem.getSpecials().size() && position < saleItem.getItems().size() + saleItem.getSpecials().size() + saleTaxItems.size() + 1) {
                TextView taxLabelText;
                TextView taxValueText;
                PosSaleTaxItem posSaleTaxItem;
                view = layoutInflater.inflate(R.layout.listview_pos_sale_record_details_tax_cell, parent, false);
                taxLabelText = (TextView)view.findViewById(R.id.posSaleRecordDetailsTaxLabelText);
                taxValueText = (TextView)view.findViewById(R.id.posSaleRecordDetailsTaxValueText);
                // With the tax rule "DISABLED", every tax row shows the placeholder label and "-"
                // without reading its entry. If the tax list is empty, no tax row appears at all.
                if (saleItem.getTaxRule().equals("DISABLED")) {
                    taxLabelText.setText("税");
                    taxValueText.setText("-");
                }
                else {
                    // Subtracts items, specials and the one discount cell. In the example,
                    // position 4 gives index 4 - 2 - 1 - 1 = 0.
                    posSaleTaxItem = saleTaxItems.get(position - saleItem.getItems().size() - saleItem.getSpecials().size() - 1);
                    // Falls back to the generic tax label when the tax line has no name.
                    taxLabelText.setText(!TextUtils.isEmpty(posSaleTaxItem.getTaxName()) ? posSaleTaxItem.getTaxName() : "税");
                    taxValueText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(saleItem.getCurrency(), posSaleTaxItem.getTax()));
                }
            }
            else if (position == saleItem.getItems().size() + saleItem.getSpecials().size() + saleTaxItems.size() + 1) {
                TextView amountText;
                TextView hasRefundText;

                view = layoutInflater.inflate(R.layout.listview_pos_sale_record_details_amount_cell, parent, false);
                amountText = (TextView)view.findViewById(R.id.posSaleRecordDetailsAmountText);
                hasRefundText = (TextView)view.findViewById(R.id.posSaleRecordDetailsHasRefundText);
                amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(saleItem.getCurrency(), saleItem.getAmount()));
                // INVISIBLE rather than GONE keeps the refund marker's space, so the amount layout
                // stays the same either way.
                if (saleItem.getRefunds().size() > 0)
                    hasRefundText.setVisibility(View.VISIBLE);
                else
                    hasRefundText.setVisibility(View.INVISIBLE);
            }
            else if (position >= saleItem.getItems().size() + saleItem.getSpecials().size() + saleTaxItems.size() + 2 && position < saleItem.getItems().size() + saleItem.getSpecials().size() + saleTaxItems.size() + saleItem.getRefunds().size() + 2) {
                TextView refundTimeText;
                TextView refundAmountText;
                TextView refundItemsText;
                TextView refundNotesText;
                String refundItems = "";
                // Subtracts items, specials, taxes and the two fixed cells. In the example,
                // position 6 gives index 6 - 2 - 1 - 1 - 2 = 0.
                SaleRefundItem refundItem = (SaleRefundItem)saleItem.getRefunds().get(position - saleItem.getItems().size() - saleItem.getSpecials().size() - saleTaxItems.size() - 2);

                view = layoutInflater.inflate(R.layout.listview_pos_sale_record_details_refund_cell, parent, false);
                refundTimeText = (TextView)view.findViewById(R.id.posSaleRecordDetailsRefundCellTimeText);
                refundAmountText = (TextView)view.findViewById(R.id.posSaleRecordDetailsRefundCellAmountText);
                refundItemsText = (TextView)view.findViewById(R.id.posSaleRecordDetailsRefundCellItemsText);
                refundNotesText = (TextView)view.findViewById(R.id.posSaleRecordDetailsRefundCellNotesText);

                refundTimeText.setText(refundItem.getRefundTime());
                refundAmountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(saleItem.getCurrency(), refundItem.getRefundAmount()));
                // Each returned item adds its own line starting with a newline, so the text begins
                // on the line after its label.
                for (SaleRefundItemItem refundRecordItem : refundItem.getReturnItems()) {
                    refundItems += "\n" + refundRecordItem.getItemName() + " " + refundRecordItem.getItemVariation() + " x " + AppGlobal.getLocalizedStringFromDouble(refundRecordItem.getQuantity(), 3);
                }
                // A refund with no returned items hides the items line instead of showing an empty
                // label.
                if (TextUtils.isEmpty(refundItems))
                    refundItemsText.setVisibility(View.GONE);
                else
                    refundItemsText.setText("退货商品: " + refundItems);
                // The notes line is hidden when a refund has no notes.
                if (TextUtils.isEmpty(refundItem.getNotes()))
                    refundNotesText.setVisibility(View.GONE);
                else
                    refundNotesText.setText("备注: " + refundItem.getNotes());
            }

            return view;
        }
    }
}
