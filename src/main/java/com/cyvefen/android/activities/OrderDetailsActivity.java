/*
 * Shows one order's full details from the service, lets the user edit parts of it in child
 * screens, and sends the changed order back to the calling screen. onCreate builds a list with a
 * header and a footer, then loadOrderDetails asks ServiceAdapter for the order. mhandler receives
 * the reply, fills the header and footer text views and installs OrderDetailItemListAdapter. Edit
 * screens are started with startActivityForResult under distinct request codes, and
 * onActivityResult merges their returned values into orderInfo and refreshes the views. Marking
 * the status and sharing both use one context menu, whose contents depend on the showingMenu field
 * set just before it opens.
 */
package com.cyvefen.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.RemoteDrawableManager;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.SocialNetworkUtils;
import com.cyvefen.android.data.OrderCustomFieldItem;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;

import java.util.ArrayList;

/**
 * Results returned to the caller always carry an "action" string ("UPDATE" or "MARK") and the
 * serialized order under "orderItem".
 */
public class OrderDetailsActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which child
     * screen has returned, so every value in this group must stay distinct from the others.
     */
    private final static int EDIT_DISCOUNT_ACTIVITY = 97;
    private final static int EDIT_POSTAGE_ACTIVITY = 98;
    private final static int EDIT_ADDITIONAL_CHARGE_ACTIVITY = 99;

    /**
     * Customer-detail edit codes. They share the same numbering space as the codes above and
     * below, so a new code must not reuse any of these values.
     */
    private final static int EDIT_CUSTOMER_NAME_ACTIVITY = 100;
    private final static int EDIT_PHONE_ACTIVITY = 101;
    private final static int EDIT_ADDRESS_ACTIVITY = 90;


    /**
     * Codes for comment, item, courier and note screens. ENTER_COURIER_ACTIVITY is used only after
     * a status change to completed when the order has no courier yet.
     */
    private final static int EDIT_CUSTOMER_COMMENT_ACTIVITY = 91;
    private final static int EDIT_SELLER_COMMENT_ACTIVITY = 92;
    private final static int EDIT_ORDER_DETAIL_ITEM_ACTIVITY = 93;
    private final static int EDIT_COURIER_ACTIVITY = 94;
    private final static int ENTER_COURIER_ACTIVITY = 95;
    private final static int ADD_NOTE_ACTIVITY = 96;

    private final static int EDIT_CUSTOM_FIELD_ACTIVITY = 102;




    /**
     * Loads item thumbnails into the rows built by getView.
     */
    private RemoteDrawableManager remoteDrawableManager;

    /**
     * Starts as the order passed in the launching intent, whose id is used for the service
     * request. It is then replaced by the full order from the service reply, and every later edit
     * changes this object.
     */
    private OrderItem orderInfo;
    private OrderDetailItemListAdapter orderDetailItemListAdapter;
    private ListView orderDetailsListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    private TextView idText;
    private TextView statusText;
    private TextView orderTimeText;
    private Button markButton;

    private TextView customerCommentText;
    private TextView sellerCommentText;
    private TextView courierNameText;
    private TextView courierWebsiteText;
    private TextView trackingIdText;
    private Button sendButton;
    private Button addNoteButton;

    private Button currencyButton;

    /**
     * Currency the money values are currently shown in. It starts as the order currency once the
     * reply arrives, and the currency button switches it between the order currency and the
     * exchange currency.
     */
    private String displayCurrency;
    /**
     * Multiplier from order currency to exchange currency. It is parsed from the order's rate
     * string when the reply arrives and stays 1.0 before that.
     */
    private double exchangeRate = 1.0;

    /**
     * Status picked in the mark menu. The status-update reply handler reads it again.
     */
    private String markStatus;

    /**
     * Values for showingMenu. The value 0 matches neither, so a context menu opened in that state
     * gets no items.
     */
    private final static int MARK_MENU = 661;
    private final static int SHARE_MENU = 662;
    private int showingMenu = 0;
    /**
     * Set only by the discount, postage, additional-charge and customer-name result branches. The
     * back paths return the order to the caller with "UPDATE" only when this is true.
     */
    private boolean dataDirty = false;


    /**
     * Created on the UI thread, so service replies are handled on that thread and may touch views.
     * Each message's data bundle names the finished call under "func" and carries its payload
     * under "retData".
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // The "func" string must be present. A bundle without it would make the equals calls
            // below throw.
            Bundle res = msg.getData();
            String func = res.getString("func");
            // A service error re-enables the buttons that were frozen while a request was pending.
            // A specific status error is shown by AppGlobal, and without one a generic toast
            // appears.
            if (func.equals(ServiceAdapter.RPC_SERVICE_ERROR)) {
                //Display error message and re-enable buttons
                String statusError = res.getString("statusError");
                if (statusError == null)
                    Toast.makeText(OrderDetailsActivity.this,
                            "对不起, 网络服务发生错误。(错误代码_01)", Toast.LENGTH_LONG).show();
                else {
                    AppGlobal.showServiceStatusError(OrderDetailsActivity.this, statusError);
                }
                freezeActionableButtons(false);
            }
            else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER)) {
                // Success is signalled only by the exact string "SUCCESS". Any other value goes to
                // the failure branch.
                boolean statusOK = res.getString("retData").equals("SUCCESS");
                if (statusOK) {
                    // A completed order without a courier name (null or empty) first opens the
                    // courier entry screen. That screen's result, in the ENTER_COURIER_ACTIVITY
                    // branch, is what finishes this activity.
                    if (orderInfo.getStatus().equals("完成") && (orderInfo.getCourierName() == null || orderInfo.getCourierName().equals(""))) {
                        Intent intent = new Intent(OrderDetailsActivity.this, EnterOrderCourierActivity.class);
                        Bundle resData = new Bundle();
                        resData.putSerializable("orderItem", orderInfo);
                        intent.putExtras(resData);
                        startActivityForResult(intent, ENTER_COURIER_ACTIVITY);
                    }
                    else {
                        // In every other case the updated order goes back to the caller as
                        // "UPDATE" and this screen closes.
                        Bundle resData = new Bundle();
                        resData.putString("action", "UPDATE");
                        resData.putSerializable("orderItem", orderInfo);
                        Intent intent = new Intent();
                        intent.putExtras(resData);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                else {
                    // On failure the buttons are unfrozen so the user can try again, and the
                    // screen stays open.
                    freezeActionableButtons(false);
                    Toast.makeText(getApplicationContext(),
                            "更新失败", Toast.LENGTH_LONG).show();
                }

            }
            else if (func.equals(ServiceAdapter.RPC_UPDATE_ORDER_STATUS)) {
                boolean statusOK = res.getString("retData").equals("SUCCESS");

                if (statusOK) {
                    // orderInfo already holds the chosen status, set in onContextItemSelected
                    // before the request was sent. So choosing the completed option makes this
                    // check true whenever no courier is recorded.
                    if (orderInfo.getStatus().equals("完成") && (orderInfo.getCourierName() == null || orderInfo.getCourierName().equals(""))) {
                        Intent intent = new Intent(OrderDetailsActivity.this, EnterOrderCourierActivity.class);
                        Bundle resData = new Bundle();
                        resData.putSerializable("orderItem", orderInfo);
                        intent.putExtras(resData);
                        startActivityForResult(intent, ENTER_COURIER_ACTIVITY);
                    }
                    else {
                        Bundle resData = new Bundle();
                        resData.putString("action", "MARK");
                        // This writes the same value again. The caller receives the order with the
                        // new status under the "MARK" action.
                        orderInfo.setStatus(markStatus);
                        resData.putSerializable("orderItem", orderInfo);
                        Intent intent = new Intent();
                        intent.putExtras(resData);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                else {
                    // The local status was already changed before the request. Only the buttons
                    // and a toast are handled here.
                    freezeActionableButtons(false);
                    Toast.makeText(getApplicationContext(),
                            "更新失败", Toast.LENGTH_LONG).show();
                }
            }
            else if (func.equals(ServiceAdapter.RPC_GET_USER_ORDER_INFO_BY_ID)) {
                // Replaces the order passed in with the full order from the service. From this
                // point the adapter, the currency toggle and every edit work on this object.
                orderInfo = (OrderItem)res.getSerializable("retData");
                displayCurrency = orderInfo.getOrderCurrency();
                // Double.valueOf throws if the rate string is not numeric or is null. The rate
                // must therefore always arrive as a number string.
                exchangeRate = Double.valueOf(orderInfo.getExchangeRate());

                currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
                idText.setText(orderInfo.getOrderId());
                statusText.setText(orderInfo.getStatus());
                orderTimeText.setText(orderInfo.getOrderTime());
                customerCommentText.setText(orderInfo.getOrderComment());
                sellerCommentText.setText(orderInfo.getSellerComment());
                courierNameText.setText(orderInfo.getCourierName());
                courierWebsiteText.setText(orderInfo.getCourierWebsite());
                trackingIdText.setText(orderInfo.getTrackingId());

                // The list, and the currency button, stay hidden until this point. That means the
                // row taps and the edit results that call notifyDataSetChanged can only happen
                // once this adapter exists.
                orderDetailItemListAdapter = new OrderDetailItemListAdapter(orderInfo.getOrderDetails(), orderInfo.getCustomFields(), orderInfo);
                orderDetailsListView.setAdapter(orderDetailItemListAdapter);

                // Only item rows and custom-field rows are handled here. The money, name, phone
                // and address rows and the footer are reached through the public ...Press methods
                // instead.
                orderDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions are shifted by one because of the list header
                        if (position >= 1 && position <= orderInfo.getOrderDetails().size())
                        {
                            // List position 0 is the header, so the item index is one less. For
                            // example, with 2 items, positions 1 and 2 map to items 0 and 1.
                            OrderDetailItem oDetailItem = orderInfo.getOrderDetails().get(position - 1);
                            Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailItemActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderDetailItem", oDetailItem);
                            bundle.putString("orderCurrency", orderInfo.getOrderCurrency());
                            bundle.putString("exchangeCurrency", orderInfo.getExchangeCurrency());
                            bundle.putString("exchangeRate", orderInfo.getExchangeRate());
                            bundle.putString("displayCurrency", displayCurrency);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, EDIT_ORDER_DETAIL_ITEM_ACTIVITY);
                        } else if (position >= orderInfo.getOrderDetails().size() + 3
                                && position < orderInfo.getOrderDetails().size() + orderInfo.getCustomFields().size() + 3) {
                            // Custom fields come after the header, the items, the money row and
                            // the name/phone row, which gives the offset of 3. For example, with 2
                            // items and 1 field, the field sits at list position 5, so fieldIndex
                            // is 0.
                            int fieldIndex = position - orderInfo.getOrderDetails().size() - 3;
                            OrderCustomFieldItem oCFItem = orderInfo.getCustomFields().get(fieldIndex);
                            Intent intent = new Intent(OrderDetailsActivity.this, EditOrderCustomFieldActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderCustomField", oCFItem);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, EDIT_CUSTOM_FIELD_ACTIVITY);
                        }
                    }
                });

                // The currency button appears only once displayCurrency and exchangeRate are
                // valid.
                currencyButton.setVisibility(View.VISIBLE);

                loadingIndicatorHelper.hideLoadingIndicator();
                orderDetailsListView.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Adapter positions run in this order: one row per order item, then the money row, then the
     * name/phone row, then one row per custom field, and last the address row. The list's header
     * and footer are not part of these positions.
     */
    public class OrderDetailItemListAdapter extends BaseAdapter {
        private ArrayList<OrderDetailItem> itemList;
        private ArrayList<OrderCustomFieldItem> fieldList;
        private OrderItem oItem;

        public OrderDetailItemListAdapter(ArrayList<OrderDetailItem> list, ArrayList<OrderCustomFieldItem> fieldList , OrderItem item) {
            itemList = list;
            this.fieldList = fieldList;
            oItem = item;
        }

        @Override
        public int getCount() {
            // The extra 3 covers the money, name/phone and address rows. For example, 2 items and
            // 1 custom field give 6 rows.
            return itemList.size() + fieldList.size() + 3;
        }

        @Override
        public Object getItem(int pos) {
            // No row data is exposed through getItem. Click handling reads orderInfo directly by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused. Each branch inflates a fresh row, because rows at
            // different positions use different layouts.
            View row = convertView;
            LayoutInflater inflater = getLayoutInflater();
            // Adapter position 0 is the first item. The header offset applies only to the click
            // listener's positions.
            if (position < itemList.size()) // Order detail item
            {
                row = inflater.inflate(R.layout.listview_order_detail_item_cell, parent, false);
                TextView itemNameText = (TextView) row.findViewById(R.id.orderDetailItemCellNameText);
                TextView itemPQQtyText = (TextView) row.findViewById(R.id.orderDetailItemCellPQQtyText);
                TextView itemPQPriceText = (TextView) row.findViewById(R.id.orderDetailItemCellPQPriceText);
                TextView itemPQVVarText = (TextView) row.findViewById(R.id.orderDetailItemCellPQVVariationText);
                TextView itemPQVPriceText = (TextView) row.findViewById(R.id.orderDetailItemCellPQVPriceText);
                TextView itemSubtotalText = (TextView) row.findViewById(R.id.orderDetailItemCellSubtotalText);

                ImageView itemThumbnailImageView = (ImageView) row.findViewById(R.id.orderDetailItemCellThumbnailImageView);

                OrderDetailItem oDetailItem = itemList.get(position);

                itemNameText.setText(oDetailItem.getItemName());
                itemPQQtyText.setText("数量" + oDetailItem.getQuantity());
                itemPQVVarText.setText(oDetailItem.getItemVariation());

                // An empty variation shows the plain price/quantity section. Otherwise the section
                // that also shows the variation is used. A null variation would throw here.
                if (oDetailItem.getItemVariation().equals("")) {
                    row.findViewById(R.id.orderDetailItemCellPriceQtySection).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.orderDetailItemCellPriceQtyVariationSection).setVisibility(View.GONE);
                }
                else {
                    row.findViewById(R.id.orderDetailItemCellPriceQtySection).setVisibility(View.GONE);
                    row.findViewById(R.id.orderDetailItemCellPriceQtyVariationSection).setVisibility(View.VISIBLE);
                }

                double subtotal;

                // In the order currency, the stored price strings are shown as they are. Only the
                // subtotal is computed, as quantity times price: quantity "3" and price "10" give
                // 30.
                if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
                    itemPQPriceText.setText("单价" + oDetailItem.getPrice());
                    itemPQVPriceText.setText("单价" + oDetailItem.getPrice() + " 数量" + oDetailItem.getQuantity());
                    subtotal = Integer.valueOf(oDetailItem.getQuantity()) * Double.valueOf(oDetailItem.getPrice());
                    itemSubtotalText.setText(AppGlobal.getInstance().moneyFormatString(subtotal));
                }
                else {
                    // In the other currency, the price is converted first and then multiplied. For
                    // example, price "10" at rate 6.5 becomes 65, and quantity 3 gives a subtotal
                    // of 195. The quantity must parse as an int, and the price as a double.
                    double price = Double.valueOf(oDetailItem.getPrice()) * exchangeRate;
                    itemPQPriceText.setText("单价" + AppGlobal.getInstance().moneyFormatString(price));
                    itemPQVPriceText.setText("单价" + AppGlobal.getInstance().moneyFormatString(price) + " 数量" + oDetailItem.getQuantity());
                    subtotal = Integer.valueOf(oDetailItem.getQuantity()) * price;
                    itemSubtotalText.setText(AppGlobal.getInstance().moneyFormatString(subtotal));
                }


                // A thumbnail is requested only when the name is non-null and non-empty. The full
                // address is AppGlobal.ITEM_RES_URL followed by the thumbnail name.
                if (oDetailItem.getItemThumbnail() != null && !oDetailItem.getItemThumbnail().equals("")) {

                    remoteDrawableManager.fetchDrawableOnThread(AppGlobal.ITEM_RES_URL + oDetailItem.getItemThumbnail(), itemThumbnailImageView,
                            oDetailItem.getItemThumbnail(), true, true);
                }
            }
            else if (position == itemList.size()){ // Money Rows:Discount PostAge AdditionalCharge Amount
                // The money row sits right after the last item row. In the order currency it shows
                // the stored strings unformatted, and otherwise it shows each value times
                // exchangeRate formatted by AppGlobal.
                row = inflater.inflate(R.layout.listview_order_detail_money_cell, parent, false);
                TextView discountText = (TextView)row.findViewById(R.id.orderDetailsDiscountText);
                TextView postageText = (TextView)row.findViewById(R.id.orderDetailsPostageText);
                TextView additionalChargeText = (TextView)row.findViewById(R.id.orderDetailsAdditionalChargeText);
                TextView amountText = (TextView)row.findViewById(R.id.orderDetailsAmountText);
                if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
                    discountText.setText(oItem.getDiscount());
                    postageText.setText(oItem.getPostage());
                    additionalChargeText.setText(oItem.getAdditionalCharge());
                    amountText.setText(oItem.getAmount());
                }
                else {
                    // Each of these strings must parse as a double, or Double.valueOf throws while
                    // the row is drawn.
                    discountText.setText(AppGlobal.getInstance().moneyFormatString(Double.valueOf(oItem.getDiscount()) * exchangeRate));
                    postageText.setText(AppGlobal.getInstance().moneyFormatString(Double.valueOf(oItem.getPostage()) * exchangeRate));
                    additionalChargeText.setText(AppGlobal.getInstance().moneyFormatString(Double.valueOf(oItem.getAdditionalCharge()) * exchangeRate));
                    amountText.setText(AppGlobal.getInstance().moneyFormatString(Double.valueOf(oItem.getAmount()) * exchangeRate));
                }
            }
            else if (position == itemList.size() + 1) { // Customer Name Phone

                // Shows the customer name and phone from the adapter's own order reference, which
                // is the same object as orderInfo.
                row = inflater.inflate(R.layout.listview_order_detail_cutomer_name_phone_cell, parent, false);
                TextView customerNameText = (TextView)row.findViewById(R.id.orderDetailCustomerNameText);
                customerNameText.setText(oItem.getCustomerName());

                TextView customerPhoneText = (TextView)row.findViewById(R.id.orderDetailCustomerPhoneText);
                customerPhoneText.setText(oItem.getPhone());
            }
            else if (position >= itemList.size() + 2  && position < itemList.size() + fieldList.size() + 2) { // Custom Fields
                // The name/phone row comes before the fields, so they start at offset 2. For
                // example, with 2 items, adapter position 4 is field 0.
                int fieldIndex = position - itemList.size() - 2;
                OrderCustomFieldItem oCustomFieldItem = fieldList.get(fieldIndex);

                row = inflater.inflate(R.layout.listview_order_detail_custom_field_cell, parent, false);
                TextView fieldLabelText = (TextView) row.findViewById(R.id.orderDetailCustomFieldLabelText);
                fieldLabelText.setText(oCustomFieldItem.getLabel());

                TextView fieldValueText = (TextView) row.findViewById(R.id.orderDetailCustomFieldValueText);
                fieldValueText.setText(oCustomFieldItem.getValue());
            }
            else { // Address
                row = inflater.inflate(R.layout.listview_order_detail_address_cell, parent, false);
                TextView addressText = (TextView)row.findViewById(R.id.orderDetailAddressText);
                addressText.setText(oItem.getAddress());
            }
            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry the order under "orderItem". Only its id is needed
        // before the service reply replaces it.
        orderInfo = (OrderItem) bundle.getSerializable("orderItem");

        remoteDrawableManager = new RemoteDrawableManager(this, RemoteDrawableManager.ITEM_IMAGE_DRAWABLE, null);
        currencyButton = (Button)findViewById(R.id.orderDetailsCurrencyButton);

        orderDetailsListView = (ListView)findViewById(R.id.orderDetailsListView);

        // The header is added before any adapter is set, which ListView required on older platform
        // versions. This also puts the header at list position 0, the basis of the click offsets.
        View headerView = getLayoutInflater().inflate(R.layout.listview_order_details_header, null);
        orderDetailsListView.addHeaderView(headerView);

        markButton = (Button)headerView.findViewById(R.id.orderDetailsMarkOrderButton);
        // The mark and send buttons both feed the same context menu callbacks. showingMenu tells
        // those callbacks which button was pressed.
        registerForContextMenu(markButton);
        idText = (TextView)headerView.findViewById(R.id.orderDetailsOrderIDText);
        statusText = (TextView)headerView.findViewById(R.id.orderDetailsOrderStatusText);
        orderTimeText = (TextView)headerView.findViewById(R.id.orderDetailsOrderTimeText);

        View footerView = getLayoutInflater().inflate(R.layout.listview_order_details_footer, null);
        // The footer holds the comment and courier views and the send and note buttons. These
        // views are updated directly, not through the adapter.
        orderDetailsListView.addFooterView(footerView);

        customerCommentText = (TextView)footerView.findViewById(R.id.orderDetailsCustomerCommentText);
        sellerCommentText = (TextView)footerView.findViewById(R.id.orderDetailsSellerCommentText);
        courierNameText = (TextView)footerView.findViewById(R.id.orderDetailsCourierNameText);
        courierWebsiteText = (TextView)footerView.findViewById(R.id.orderDetailsCourierWebsiteText);
        trackingIdText = (TextView)footerView.findViewById(R.id.orderDetailsTrackingIdText);
        sendButton = (Button)footerView.findViewById(R.id.orderDetailsSendOrderButton);
        registerForContextMenu(sendButton);

        TextView showLogText = (TextView)footerView.findViewById(R.id.orderDetailsShowLogText);
        // The log link's label says payment information is included only when AppGlobal reports
        // PayPal payment as available.
        if (AppGlobal.getInstance().paypalPaymentAvailable())
            showLogText.setText("订单状态历史和支付信息");
        else
            showLogText.setText("订单状态历史");

        addNoteButton = (Button)footerView.findViewById(R.id.orderDetailsAddNoteButton);

        // Both are hidden until the service reply arrives, while the loading indicator shows in
        // their container.
        currencyButton.setVisibility(View.GONE);
        orderDetailsListView.setVisibility(View.GONE);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.orderDetailsContentContainer), getLayoutInflater());

        // Started last, after every view field is assigned, because the reply handler writes to
        // those views.
        loadOrderDetails();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every item uses group 0, order 0 and the pressed view's id. Items can therefore be told
        // apart only by title, which onContextItemSelected relies on.
        if (showingMenu == MARK_MENU) {
            menu.setHeaderTitle("标记订单为");
            menu.add(0, v.getId(), 0, "未付款");
            menu.add(0, v.getId(), 0, "已付款");
            menu.add(0, v.getId(), 0, "订单完成");
            menu.add(0, v.getId(), 0, "订单取消");
            // The last entry of each menu matches none of the handled titles, so picking it does
            // nothing.
            menu.add(0, v.getId(), 0, "返回");
        }
        else if (showingMenu == SHARE_MENU)
        {
            menu.setHeaderTitle("分享订单至");
            menu.add(0, v.getId(), 0, "微信消息");
            menu.add(0, v.getId(), 0, "复制订单链接");
            menu.add(0, v.getId(), 0, "取消");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The chosen item is matched by its title against the same literals added in
        // onCreateContextMenu. The completed and cancelled options map to shorter status strings,
        // and any other title returns false without changes.
        if (showingMenu == MARK_MENU) {
            if (item.getTitle() == "未付款")
                markStatus = "未付款";
            else if (item.getTitle() == "已付款")
                markStatus = "已付款";
            else if (item.getTitle() == "订单完成")
                markStatus = "完成";
            else if (item.getTitle() == "订单取消")
                markStatus = "取消";
            else
                return false;

            // The status is set locally before the request. This lets the reply handler's
            // completed-order check and its result see the new status.
            orderInfo.setStatus(markStatus);

            // The buttons stay disabled until the reply handler re-enables them on error or
            // failure. On success the screen closes or moves on to courier entry.
            freezeActionableButtons(true);

            ServiceAdapter.updateOrderStatus(AppGlobal.getInstance().getShopInfo().getShopId(), orderInfo.getOrderId(), markStatus, mhandler);
            return true;
        }
        else if (showingMenu == SHARE_MENU) {
            // A default link is built from the shop code and the order id. When the shop has its
            // own site, a link on that site's domain replaces it.
            String orderURL = "http://www.shop.example/o/" + AppGlobal.getInstance().getShopInfo().getShopCode() + "/" + orderInfo.getOrderId();
            if (AppGlobal.getInstance().shopHasSite())
                orderURL = AppGlobal.getInstance().getShopInfo().getSiteDomain() + "/link.php?target=order&id=" + orderInfo.getOrderId();
            if (item.getTitle() == "微信消息") {
                Bitmap defaultPicture = SocialNetworkUtils.getWXDefaultProfileIcon(this);
                // The message text holds the item count, the order amount string and the currency
                // display name, followed by the order link and a default picture.
                SocialNetworkUtils.sendWXMessage(this, "您的订单",
                        "共" + orderInfo.getOrderDetails().size() + "个商品 \n总价: " + orderInfo.getAmount() +
                        AppGlobal.getInstance().getCurrencyDisplayName(orderInfo.getOrderCurrency()) + " \n点击查看", orderURL, defaultPicture);
            }
            else if (item.getTitle() == "复制订单链接") {
                // Copies the link and confirms with a toast.
                AppGlobal.setClipboard(this, orderURL);
                Toast.makeText(getApplicationContext(),
                        "订单链接已复制到剪贴板", Toast.LENGTH_LONG).show();
            }
            else
                return false;
        }

        // Also reached when showingMenu is neither menu value, in which case true is returned
        // without doing anything.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Mirrors orderDetailsBackButtonPress. The order goes back as "UPDATE" only when a money
        // field or the customer name changed. Otherwise the activity closes without setting a
        // result.
        if (dataDirty) {
            Bundle resData = new Bundle();
            resData.putString("action", "UPDATE");
            resData.putSerializable("orderItem", orderInfo);
            Intent intent = new Intent();
            intent.putExtras(resData);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Each branch acts only on RESULT_OK, so a cancelled edit leaves orderInfo unchanged. Most
        // branches assume data and its "action" extra are present, and would throw on null.
        switch (requestCode) {
            case EDIT_ADDRESS_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String action = data.getStringExtra("action");
                    // The address is drawn by the adapter's last row, so a data-set refresh is
                    // enough to show it.
                    if (action.equals("UPDATE")) {
                        String orderAddress = data.getStringExtra("orderAddress");
                        orderInfo.setAddress(orderAddress);
                        orderDetailItemListAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case EDIT_CUSTOMER_COMMENT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String action = data.getStringExtra("action");
                    if (action.equals("UPDATE")) {
                        String orderCustomerComments = data.getStringExtra("orderCustomerComments");
                        orderInfo.setOrderComment(orderCustomerComments);
                        // Comment views are in the list footer, not in adapter rows, so they are
                        // set directly.
                        customerCommentText.setText(orderInfo.getOrderComment());
                    }
                }
                break;

            case EDIT_SELLER_COMMENT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String action = data.getStringExtra("action");
                    if (action.equals("UPDATE")) {
                        String orderSellerComments = data.getStringExtra("orderSellerComments");
                        orderInfo.setSellerComment(orderSellerComments);
                        sellerCommentText.setText(orderInfo.getSellerComment());
                    }
                }
                break;

            case EDIT_ORDER_DETAIL_ITEM_ACTIVITY:
            {
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    if (action.equals("UPDATE")) {
                        OrderDetailItem oItem = (OrderDetailItem) res.getSerializable("orderDetailItem");
                        // The returned item is matched by detail id, and only its price and
                        // quantity are copied into the matching item. The refresh happens only
                        // when a match is found.
                        for (OrderDetailItem item : orderInfo.getOrderDetails()) {
                            if (oItem.getOrderDetailId().equals(item.getOrderDetailId())) {
                                item.setPrice(oItem.getPrice());
                                item.setQuantity(oItem.getQuantity());

                                orderDetailItemListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    else if (action.equals("DELETE")) {
                        // At least one item must remain in the order. Deleting the only item is
                        // refused with a dialog.
                        if (orderInfo.getOrderDetails().size() > 1) {
                            OrderDetailItem oItem = (OrderDetailItem) res.getSerializable("orderDetailItem");
                            for (OrderDetailItem item : orderInfo.getOrderDetails())
                            {
                                if (oItem.getOrderDetailId().equals(item.getOrderDetailId()))
                                {
                                    // Removing inside the for-each is followed at once by break.
                                    // Because iteration never continues after the removal, the
                                    // list's iterator is not used again.
                                    orderInfo.getOrderDetails().remove(item);
                                    orderDetailItemListAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        else {
                            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                            dlgAlert.setMessage("您无法删除订单中所有商品, 请保留至少一个商品在订单中。");
                            dlgAlert.setCancelable(true);
                            dlgAlert.setPositiveButton("好的", null);
                            dlgAlert.create().show();
                        }
                    }
                }
            }
            break;
            case EDIT_CUSTOM_FIELD_ACTIVITY: {
                if (resultCode == RESULT_OK) {
                    // The edit screen returns the field under "customField". Only the value of the
                    // field with the same id is copied, and the list is refreshed even when no id
                    // matches.
                    OrderCustomFieldItem oCFItem = (OrderCustomFieldItem)data.getSerializableExtra("customField");
                    for (OrderCustomFieldItem item : orderInfo.getCustomFields())
                    {
                        if (oCFItem.getFieldId().equals(item.getFieldId()))
                        {
                            item.setValue(oCFItem.getValue());
                            break;
                        }
                    }
                    orderDetailItemListAdapter.notifyDataSetChanged();
                }
            }
            break;
            case EDIT_COURIER_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String action = data.getStringExtra("action");
                    if (action.equals("UPDATE")) {
                        String orderCourierName = data.getStringExtra("orderCourierName");
                        String orderCourierWebsite = data.getStringExtra("orderCourierWebsite");
                        String orderTrackingId = data.getStringExtra("orderTrackingId");

                        // The courier views are in the footer, so they are updated directly after
                        // the order is changed.
                        orderInfo.setCourierName(orderCourierName);
                        orderInfo.setCourierWebsite(orderCourierWebsite);
                        orderInfo.setTrackingId(orderTrackingId);
                        courierNameText.setText(orderInfo.getCourierName());
                        courierWebsiteText.setText(orderInfo.getCourierWebsite());
                        trackingIdText.setText(orderInfo.getTrackingId());
                    }
                }
                break;
            // Reached only after a status change succeeded for a completed order without a
            // courier. Either action closes this screen with "MARK". Any other action, or a
            // cancelled result, leaves the screen open.
            case ENTER_COURIER_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    OrderItem oItem = (OrderItem) res.getSerializable("orderItem");
                    if (action.equals("NOT_NOW")) {
                        Bundle resData = new Bundle();
                        resData.putString("action", "MARK");
                        // "NOT_NOW" returns this screen's own order, with its new status but no
                        // courier.
                        resData.putSerializable("orderItem", orderInfo);
                        Intent intent = new Intent();
                        intent.putExtras(resData);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else if (action.equals("UPDATE")) {
                        Bundle resData = new Bundle();
                        resData.putString("action", "MARK");
                        // "UPDATE" returns the order sent back by the courier screen instead of
                        // orderInfo.
                        resData.putSerializable("orderItem", oItem);
                        Intent intent = new Intent();
                        intent.putExtras(resData);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            // The note screen's result is only confirmed with a toast. Nothing in the order
            // changes.
            case ADD_NOTE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(),
                            "订单内容已经成功加入随身记", Toast.LENGTH_LONG).show();
                }
                break;
            // The discount screen returns a whole order. Both the discount and the amount are
            // copied, so the total shown in the money row matches the new discount.
            case EDIT_DISCOUNT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    if (action.equals("UPDATE")) {
                        dataDirty = true;
                        OrderItem oItem = (OrderItem) res.getSerializable("orderItem");
                        orderInfo.setDiscount(oItem.getDiscount());
                        orderInfo.setAmount(oItem.getAmount());
                        orderDetailItemListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Same as the discount branch, but for postage, with the amount copied alongside it.
            case EDIT_POSTAGE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    if (action.equals("UPDATE")) {
                        dataDirty = true;
                        OrderItem oItem = (OrderItem) res.getSerializable("orderItem");
                        orderInfo.setPostage(oItem.getPostage());
                        orderInfo.setAmount(oItem.getAmount());
                        orderDetailItemListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Same as the discount branch, but for the additional charge.
            case EDIT_ADDITIONAL_CHARGE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle res = data.getExtras();
                    String action = res.getString("action");
                    if (action.equals("UPDATE")) {
                        dataDirty = true;
                        OrderItem oItem = (OrderItem) res.getSerializable("orderItem");
                        orderInfo.setAdditionalCharge(oItem.getAdditionalCharge());
                        orderInfo.setAmount(oItem.getAmount());
                        orderDetailItemListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // The name comes back under "customerName". The name/phone row is an adapter row, so a
            // refresh shows it.
            case EDIT_CUSTOMER_NAME_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String action = data.getStringExtra("action");
                    if (action.equals("UPDATE")) {
                        dataDirty = true;
                        String customName = data.getStringExtra("customerName");
                        orderInfo.setCustomerName(customName);
                        orderDetailItemListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Unlike the customer name, a phone change does not set dataDirty.
            case EDIT_PHONE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    String action = data.getStringExtra("action");
                    if (action.equals("UPDATE")) {
                        String orderPhone = data.getStringExtra("orderPhone");
                        orderInfo.setPhone(orderPhone);
                        orderDetailItemListAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }


    /**
     * Sends the shop id, the order id and the user's timezone. The reply reaches mhandler as
     * RPC_GET_USER_ORDER_INFO_BY_ID, or as RPC_SERVICE_ERROR on failure.
     */
    private void loadOrderDetails() {
        // Fetch full order info from the service
        ServiceAdapter.getUserOrderInfoById(AppGlobal.getInstance().getShopInfo().getShopId(), orderInfo.getOrderId(),
                AppGlobal.getInstance().getUserInfo().getTimezone(), mhandler);
    }

    /**
     * Enables or disables the send, mark and note buttons together, so no second action starts
     * while a status request is pending. A null argument would throw on unboxing.
     */
    private void freezeActionableButtons(Boolean freeze) {
        if (freeze) {
            sendButton.setEnabled(false);
            markButton.setEnabled(false);
            addNoteButton.setEnabled(false);
        }
        else {
            sendButton.setEnabled(true);
            markButton.setEnabled(true);
            addNoteButton.setEnabled(true);
        }
    }

    /**
     * Back button in the layout. It behaves exactly like onBackPressed, so the two must be changed
     * together.
     */
    public void orderDetailsBackButtonPress(View view) {
        if (dataDirty) {
            Bundle resData = new Bundle();
            resData.putString("action", "UPDATE");
            resData.putSerializable("orderItem", orderInfo);
            Intent intent = new Intent();
            intent.putExtras(resData);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
            finish();
    }

    /**
     * Switches between the order currency and the exchange currency. For example, if the order is
     * in one currency and the exchange currency is another, each press flips the display, and the
     * adapter redraws every price using exchangeRate.
     */
    public void orderDetailsCurrencyButtonPress(View view) {

        if (displayCurrency.equals(orderInfo.getOrderCurrency())) {
            displayCurrency = orderInfo.getExchangeCurrency();
        }
        else {
            displayCurrency = orderInfo.getOrderCurrency();
        }
        currencyButton.setText(AppGlobal.getInstance().getCurrencyDisplayName(displayCurrency));
        orderDetailItemListAdapter.notifyDataSetChanged();

    }


    /**
     * The edit screen receives the current display currency and the whole order. Its result is
     * merged in the EDIT_POSTAGE_ACTIVITY branch.
     */
    public void orderDetailsPostageTextViewPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderPostageActivity.class);
        Bundle resData = new Bundle();
        resData.putString("displayCurrency", displayCurrency);
        resData.putSerializable("orderInfo", orderInfo);
        intent.putExtras(resData);
        startActivityForResult(intent, EDIT_POSTAGE_ACTIVITY);
    }

    /**
     * Same pattern as postage. The result is merged in the EDIT_DISCOUNT_ACTIVITY branch.
     */
    public void orderDetailsDiscountTextViewPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDiscountActivity.class);
        Bundle resData = new Bundle();
        resData.putString("displayCurrency", displayCurrency);
        resData.putSerializable("orderInfo", orderInfo);
        intent.putExtras(resData);
        startActivityForResult(intent, EDIT_DISCOUNT_ACTIVITY);
    }

    /**
     * Same pattern again. The result is merged in the EDIT_ADDITIONAL_CHARGE_ACTIVITY branch.
     */
    public void orderDetailsAdditionalChargeTextViewPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderAdditionalChargeActivity.class);
        Bundle resData = new Bundle();
        resData.putString("displayCurrency", displayCurrency);
        resData.putSerializable("orderInfo", orderInfo);
        intent.putExtras(resData);
        startActivityForResult(intent, EDIT_ADDITIONAL_CHARGE_ACTIVITY);
    }

    /**
     * Passes the order id and the current value as string extras. toString on a null getter result
     * would throw before the screen opens.
     */
    public void orderDetailCustomerNamePress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderCustomerNameActivity.class);
        intent.putExtra("orderId", orderInfo.getOrderId().toString());
        intent.putExtra("customerName", orderInfo.getCustomerName().toString());
        startActivityForResult(intent, EDIT_CUSTOMER_NAME_ACTIVITY);
    }

    /**
     * The phone comes back under "orderPhone" in the EDIT_PHONE_ACTIVITY branch.
     */
    public void orderDetailCustomerPhonePress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderPhoneActivity.class);
        intent.putExtra("orderId", orderInfo.getOrderId().toString());
        intent.putExtra("orderPhone", orderInfo.getPhone().toString());
        startActivityForResult(intent, EDIT_PHONE_ACTIVITY);
    }

    /**
     * The address comes back under "orderAddress" in the EDIT_ADDRESS_ACTIVITY branch.
     */
    public void orderDetailAddressPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderAddressActivity.class);
        intent.putExtra("orderId", orderInfo.getOrderId().toString());
        intent.putExtra("orderAddress", orderInfo.getAddress().toString());
        startActivityForResult(intent, EDIT_ADDRESS_ACTIVITY);
    }

    /**
     * The comment comes back under "orderCustomerComments" and is written straight to the footer
     * view.
     */
    public void orderDetailsCustomerCommentTextViewPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderCustomerCommentsActivity.class);
        intent.putExtra("orderId", orderInfo.getOrderId().toString());
        intent.putExtra("orderCustomerComments", orderInfo.getOrderComment().toString());
        startActivityForResult(intent, EDIT_CUSTOMER_COMMENT_ACTIVITY);
    }

    /**
     * The seller comment comes back under "orderSellerComments".
     */
    public void orderDetailsSellerCommentTextViewPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderSellerCommentsActivity.class);
        intent.putExtra("orderId", orderInfo.getOrderId().toString());
        intent.putExtra("orderSellerComments", orderInfo.getSellerComment().toString());
        startActivityForResult(intent, EDIT_SELLER_COMMENT_ACTIVITY);
    }

    /**
     * All three courier values must be non-null here, because each is converted with toString.
     */
    public void orderDetailsCourierInfoTextViewPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderCourierActivity.class);
        intent.putExtra("orderId", orderInfo.getOrderId().toString());
        intent.putExtra("orderCourierName", orderInfo.getCourierName().toString());
        intent.putExtra("orderCourierWebsite", orderInfo.getCourierWebsite().toString());
        intent.putExtra("orderTrackingId", orderInfo.getTrackingId().toString());
        startActivityForResult(intent, EDIT_COURIER_ACTIVITY);
    }

    /**
     * showingMenu must be set before openContextMenu, since onCreateContextMenu reads it to choose
     * which items to add.
     */
    public void orderDetailsSendOrderButtonPress(View view) {

        showingMenu = SHARE_MENU;
        openContextMenu(view);
    }

    /**
     * Same ordering rule as the send button, here selecting the status menu.
     */
    public void orderDetailsMarkOrderButtonPress(View view) {

        showingMenu = MARK_MENU;
        openContextMenu(view);
    }

    /**
     * Started without a request code, so nothing comes back from the log screen.
     */
    public void orderDetailsShowLogPress(View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, OrderLogActivity.class);
        intent.putExtra("orderItem", orderInfo);
        startActivity(intent);
    }


    /**
     * Builds the note from every item as the name, then "x", then the quantity, then a space. For
     * example, an item Tea with quantity 2 followed by Cup with quantity 1 gives "Teax2 Cupx1 ".
     * The text is passed under "note".
     */
    public void orderDetailsAddNoteButtonPress(View view) {
        Intent intent = new Intent(this, CreateNoteActivity.class);
        Bundle bundle = new Bundle();
        String noteText = "";
        for(OrderDetailItem detailItem : orderInfo.getOrderDetails()) {
            noteText += detailItem.getItemName() + "x" + detailItem.getQuantity() + " ";
        }
        bundle.putSerializable("note", noteText);
        intent.putExtras(bundle);
        startActivityForResult(intent, ADD_NOTE_ACTIVITY);
    }
}
