/*
 * Shows one shop order: it fetches the full order from the "order_details/get_order_details"
 * service, then renders it as a list with a header (id, status, time) and a footer (comments and
 * courier data). The orderItem field is the shared state. The load replaces it, edit screens
 * started by the *Press handlers return a copy whose fields are merged back in onActivityResult,
 * and every merge ends with refreshOrderDetailsTable to redraw. Two context menus share one pair
 * of callbacks, chosen by selectedMenu, so a button handler must set it before opening the menu.
 * Leaving the screen hands the current orderItem back to the caller.
 */
package com.cyvefen.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.ImageManager;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.ServiceAdapter;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.data.OrderCustomFieldItem;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.view.ShareView;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderDetailsActivity extends BasicActivity {

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them to decide
     * which fields of the returned order to merge, so each must stay distinct from the others.
     */
    private static final int ACTIVITY_EDIT_ADDRESS = 90;
    private static final int ACTIVITY_EDIT_CUSTOMER_COMMENT = 91;
    private static final int ACTIVITY_EDIT_SELLER_COMMENT = 92;
    private static final int ACTIVITY_EDIT_COURIER = 93;
    private static final int ACTIVITY_ENTER_COURIER = 95;
    private static final int ACTIVITY_ADD_NOTE = 96;

    private static final int ACTIVITY_EDIT_DISCOUNT = 97;
    private static final int ACTIVITY_EDIT_POSTAGE = 98;
    private static final int ACTIVITY_EDIT_ADDITIONAL_CHARGE = 99;
    private static final int ACTIVITY_EDIT_CUSTOMER_NAME = 100;
    private static final int ACTIVITY_EDIT_PHONE = 101;
    private static final int ACTIVITY_EDIT_CUSTOM_FIELD = 102;

    /**
     * Values stored in selectedMenu to pick which context menu is built and handled. They only
     * need to differ from each other and from 0.
     */
    private static final int MENU_MORE = 533;
    private static final int MENU_ORDER_STATUS = 562;

    /**
     * Set by markOrderButtonPress or moreButtonPress just before openContextMenu. At its initial 0
     * neither switch matches, so a menu raised before any button press gets no entries.
     */
    private int selectedMenu = 0;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ListView orderDetailsListView;
    private ImageButton moreButton;
    private Button markButton;

    /**
     * The order on screen. Every renderer and edit handler reads it, and it is replaced as a whole
     * after the load and after a postage edit.
     */
    private OrderItem orderItem;
    /**
     * Kept as a field rather than a local because the status-update callback reads it after the
     * request completes.
     */
    private String markStatus = "";

    /**
     * Header views, filled by refreshOrderDetailsTable.
     */
    private TextView idText;
    private TextView statusText;
    private TextView orderTimeText;

    /**
     * Footer views, also filled by refreshOrderDetailsTable.
     */
    private TextView customerCommentText;
    private TextView sellerCommentText;
    private TextView courierNameText;
    private TextView courierWebsiteText;
    private TextView trackingIdText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_details);

        // The caller must pass a serialized orderItem in the extras. Before the service reply
        // replaces it, only its order id is used, for the request below.
        Bundle extras = getIntent().getExtras();
        orderItem = (OrderItem) extras.getSerializable("orderItem");

        orderDetailsListView = (ListView) findViewById(R.id.orderDetailsListView);

        // The indicator overlays the content container and shows a message until the reply
        // arrives.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderDetailsContentContainer), getLayoutInflater());

        // Header and footer are added before setAdapter is first called, which older platform
        // versions require. The header takes list position 0, which shifts every adapter row by
        // one in onItemClick.
        View headerView = getLayoutInflater().inflate(R.layout.listview_order_details_header, null);
        orderDetailsListView.addHeaderView(headerView);

        moreButton = (ImageButton) findViewById(R.id.orderDetailsMoreButton);
        registerForContextMenu(moreButton);

        // The mark button sits inside the header view, so it is looked up there rather than in the
        // activity layout.
        markButton = (Button) headerView.findViewById(R.id.orderDetailsMarkOrderButton);
        registerForContextMenu(markButton);

        idText = (TextView) headerView.findViewById(R.id.orderDetailsOrderIDText);
        statusText = (TextView) headerView.findViewById(R.id.orderDetailsOrderStatusText);
        orderTimeText = (TextView) headerView.findViewById(R.id.orderDetailsOrderTimeText);

        View footerView = getLayoutInflater().inflate(R.layout.listview_order_details_footer, null);
        orderDetailsListView.addFooterView(footerView);

        customerCommentText = (TextView) footerView.findViewById(R.id.orderDetailsCustomerCommentText);
        sellerCommentText = (TextView) footerView.findViewById(R.id.orderDetailsSellerCommentText);
        courierNameText = (TextView) footerView.findViewById(R.id.orderDetailsCourierNameText);
        courierWebsiteText = (TextView) footerView.findViewById(R.id.orderDetailsCourierWebsiteText);
        trackingIdText = (TextView) footerView.findViewById(R.id.orderDetailsTrackingIdText);

        // Share texts are built when a target is picked, so they use the order as it is at that
        // moment: item count, the symbol of the order's currency, and the amount. The constants
        // after the listener select which targets the share view offers.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int tag) {
                switch (tag) {
                    case ShareView.SHARE_WE_CHAT_MESSAGE: {
                        SocialNetwork.wxMessageShareLink(OrderDetailsActivity.this,
                                "您的订单",
                                "共" + orderItem.getOrderDetails().size() + "个商品 \n总价: " + AppGlobal.getInstance().getCurrencyByCode(orderItem.getOrderCurrency()).getCurrencySymbol() + orderItem.getAmount() + " \n点击查看",
                                getOrderLink(),
                                getShopLogoBitmap());
                        break;
                    }
                    case ShareView.SHARE_WE_CHAT_MOMENT: {
                        SocialNetwork.wxMomentShareLink(OrderDetailsActivity.this,
                                "点击查看您的订单",
                                "共" + orderItem.getOrderDetails().size() + "个商品 \n总价: " + AppGlobal.getInstance().getCurrencyByCode(orderItem.getOrderCurrency()).getCurrencySymbol() + orderItem.getAmount(),
                                getOrderLink(),
                                getShopLogoBitmap());
                        break;
                    }
                    case ShareView.SHARE_FACEBOOK: {
                        SocialNetwork.fbShareLink(OrderDetailsActivity.this,
                                "点击查看您的订单",
                                getOrderLink());
                        break;
                    }
                    case ShareView.SHARE_COPY: {
                        AppGlobal.setClipboard(OrderDetailsActivity.this, getOrderLink());
                        Toast.makeText(getApplicationContext(), "订单链接已复制到剪贴板", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        }, ShareView.SHARE_WE_CHAT_MESSAGE, ShareView.SHARE_WE_CHAT_MOMENT, ShareView.SHARE_FACEBOOK, ShareView.SHARE_COPY);

        // Hidden until the load succeeds, so an empty table is never shown. On failure it stays
        // hidden behind the failure message.
        orderDetailsListView.setVisibility(View.GONE);

        orderDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are adapter rows plus one for the header. With 2 items and 1 custom
                // field: 0 is the header, 1-2 the items, 3 money, 4 name and phone, 5 the field, 6
                // the address, 7 the footer. Items match 1..n and map to index position-1. Header,
                // footer and the other rows match neither branch.
                if (position > 0 && position < orderItem.getOrderDetails().size() + 1) {
                    OrderDetailItem orderDetailItem = orderItem.getOrderDetails().get(position - 1);

                    Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsItemActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItem", orderItem);
                    bundle.putSerializable("orderDetailItem", orderDetailItem);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (position >= orderItem.getOrderDetails().size() + 3 &&
                        position < orderItem.getOrderDetails().size() + orderItem.getCustomFields().size() + 3) {
                    // Custom fields sit at list positions n+3 up to n+f+2. In the example above,
                    // position 5 gives index 5-2-3 = 0. The money, name and address rows are
                    // edited through their own press handlers instead.
                    int field_index = position - orderItem.getOrderDetails().size() - 3;
                    OrderCustomFieldItem orderCustomFieldItem = orderItem.getCustomFields().get(field_index);

                    Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsCustomFieldActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderCustomFieldItem", orderCustomFieldItem);
                    intent.putExtras(bundle);
                    // The edited field comes back under ACTIVITY_EDIT_CUSTOM_FIELD and is matched
                    // by field id.
                    startActivityForResult(intent, ACTIVITY_EDIT_CUSTOM_FIELD);
                }
            }
        });

        //  Data
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);

        // A non-SUCCESS status, or a reply whose return_data cannot be parsed into an OrderItem,
        // leaves the failure message on screen with no retry.
        ServiceAdapter serviceAdapter = new ServiceAdapter("order_details/get_order_details", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String statusCode, JSONObject json) {
                        if (statusCode.equals("SUCCESS")) {
                            try {
                                JSONObject returnData = json.getJSONObject("return_data");

                                // The fresh order fully replaces the one from the intent before
                                // the table is built.
                                orderItem = new OrderItem(returnData);
                                orderDetailsListView.setVisibility(View.VISIBLE);

                                refreshOrderDetailsTable();

                                loadingIndicatorHelper.hideLoadingIndicator();
                            } catch (Exception e) {
                                loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                            }
                        } else {
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        }
                    }
                });

        // The request names the order by the current shop's id and the id of the order passed in
        // the intent.
        Pair<String, String> shop_id = new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId());
        Pair<String, String> order_id = new Pair<String, String>("order_id", orderItem.getOrderId());
        serviceAdapter.execute(shop_id, order_id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Both views are registered, so the menu built depends only on selectedMenu, not on which
        // view v is. Every entry uses v's id and is told apart later by its title.
        switch (selectedMenu) {
            case OrderDetailsActivity.MENU_ORDER_STATUS: {
                menu.setHeaderTitle("更新状态");
                menu.add(0, v.getId(), 0, "订单未付款");
                menu.add(0, v.getId(), 0, "订单已付款");
                menu.add(0, v.getId(), 0, "订单完成");
                menu.add(0, v.getId(), 0, "订单取消");
                // The last entry of each menu reaches the else branch in onContextItemSelected and
                // returns false.
                menu.add(0, v.getId(), 0, "返回");

                break;
            }
            case MENU_MORE: {
                menu.add(0, v.getId(), 0, "分享订单");
                menu.add(0, v.getId(), 0, "查看结算价格");

                menu.add(0, v.getId(), 0, "订单内容加入随身记");
                menu.add(0, v.getId(), 0, "返回");

                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (selectedMenu) {
            case MENU_ORDER_STATUS: {
                // Titles are compared with == against the same literals handed to menu.add in
                // onCreateContextMenu, so any wording change must be made in both places. Each
                // title maps to the status value sent to the server and shown in the header.
                markStatus = "";
                if (item.getTitle() == "订单未付款") {
                    markStatus = "未付款";
                } else if (item.getTitle() == "订单已付款") {
                    markStatus = "已付款";
                } else if (item.getTitle() == "订单完成") {
                    markStatus = "完成";
                } else if (item.getTitle() == "订单取消") {
                    markStatus = "取消";
                } else {
                    // The return entry and any unknown title end here without a request.
                    return false;
                }

                // Disabling the button blocks a second update while one is in flight. Every branch
                // of the callback re-enables it and restores its label.
                markButton.setEnabled(false);
                markButton.setText("处理中...");

                ServiceAdapter serviceAdapter = new ServiceAdapter("order_details/update_status", true,
                        new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String statusCode, JSONObject json) {
                                // The local order and the header label are updated only when both
                                // the transport status and the return_data string are SUCCESS. Any
                                // other outcome, including a JSON error, leaves them unchanged and
                                // shows a failure toast.
                                if (statusCode.equals("SUCCESS")) {
                                    try {
                                        String returnData = json.getString("return_data");

                                        if (returnData.equals("SUCCESS")) {
                                            orderItem.setStatus(markStatus);
                                            statusText.setText(markStatus);

                                            Toast.makeText(getApplicationContext(), "状态更新成功", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_LONG).show();
                                }

                                markButton.setEnabled(true);
                                markButton.setText("更新订单状态");
                            }
                        });

                Pair<String, String> shop_id = new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId());
                Pair<String, String> order_id = new Pair<String, String>("order_id", orderItem.getOrderId());
                Pair<String, String> status = new Pair<String, String>("status", markStatus);
                // Sent with the shop id, the order id and the chosen status value.
                serviceAdapter.execute(shop_id, order_id, status);
                break;
            }
            case MENU_MORE: {
                // Same == comparison, here against the literals of the More menu.
                if (item.getTitle() == "分享订单") {
                    showShareView();
                } else if (item.getTitle() == "查看结算价格") {
                    Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsExchangePriceActivity.class);
                    intent.putExtra("orderItem", orderItem);
                    // The settlement price screen gets the current order and is started without a
                    // request code, so nothing comes back.
                    startActivity(intent);
                } else if (item.getTitle() == "订单内容加入随身记") {
                    Intent intent = new Intent(OrderDetailsActivity.this, CreateNoteActivity.class);
                    // Builds one line per item as name, "x", quantity and a trailing space, joined
                    // by newlines. For items A (quantity 2) and B (quantity 1) the content is "Ax2
                    // \nBx1 ". An order with no items passes an empty string.
                    String content = "";
                    for (OrderDetailItem oItem : orderItem.getOrderDetails()) {
                        if (content.equals("")) {
                            content = oItem.getItemName() + "x" + oItem.getQuantity() + " ";
                        } else {
                            content += "\n" + oItem.getItemName() + "x" + oItem.getQuantity() + " ";
                        }
                    }

                    intent.putExtra("content", content);
                    // On RESULT_OK, the ACTIVITY_ADD_NOTE case only shows a confirmation toast.
                    startActivityForResult(intent, ACTIVITY_ADD_NOTE);
                } else {
                    return false;
                }
                break;
            }
        }

        // Returning true tells the framework the selection was handled, even for the status menu
        // whose server result arrives later.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Returns the current order, including any edits merged here, so the caller can update its
        // own copy. The result code is RESULT_OK on every exit through this method.
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extras;
        OrderItem newOrderItem;

        // Every case ignores results other than RESULT_OK, leaving the order untouched. Most cases
        // copy only the fields that editor owns from the returned order onto the existing one,
        // keeping its other fields and lists.
        switch (requestCode) {
            case ACTIVITY_EDIT_ADDRESS: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setAddress(newOrderItem.getAddress());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_CUSTOMER_COMMENT: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setOrderComment(newOrderItem.getOrderComment());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_SELLER_COMMENT: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setSellerComment(newOrderItem.getSellerComment());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_COURIER: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setCourierName(newOrderItem.getCourierName());
                    // The three courier fields are copied together because one editor returns
                    // them.
                    orderItem.setCourierWebsite(newOrderItem.getCourierWebsite());
                    orderItem.setTrackingId(newOrderItem.getTrackingId());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_ENTER_COURIER: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    // This result also finishes this screen and passes the action MARK upward.
                    // NOT_NOW sends the current order, UPDATE sends the order the editor returned,
                    // and any other action leaves the screen open.
                    String action = extras.getString("action");

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");
                    if (action.equals("NOT_NOW")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "MARK");
                        bundle.putSerializable("orderItem", orderItem);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(bundle);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else if (action.equals("UPDATE")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "MARK");
                        bundle.putSerializable("orderItem", newOrderItem);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(bundle);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }

                break;
            }
            case ACTIVITY_ADD_NOTE: {
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(), "订单内容已经成功加入随身记", Toast.LENGTH_LONG).show();
                }

                break;
            }
            case ACTIVITY_EDIT_DISCOUNT: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setDiscount(newOrderItem.getDiscount());
                    // The amount is copied along with the discount so the money row shows the
                    // returned order's total.
                    orderItem.setAmount(newOrderItem.getAmount());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_POSTAGE: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    // Unlike the other edits, the postage result replaces the whole order object,
                    // so every field shown afterwards comes from the returned copy.
                    orderItem = (OrderItem) extras.getSerializable("orderItem");

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_ADDITIONAL_CHARGE: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setAdditionalCharge(newOrderItem.getAdditionalCharge());
                    // The amount is copied along with the charge, as in the discount case.
                    orderItem.setAmount(newOrderItem.getAmount());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_CUSTOMER_NAME: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setCustomerName(newOrderItem.getCustomerName());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_PHONE: {
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();

                    newOrderItem = (OrderItem) extras.getSerializable("orderItem");

                    orderItem.setPhone(newOrderItem.getPhone());

                    refreshOrderDetailsTable();
                }

                break;
            }
            case ACTIVITY_EDIT_CUSTOM_FIELD: {
                if (resultCode == RESULT_OK) {
                    // This editor returns a single custom field, not an order. It is matched by
                    // field id, and only the first match gets the new value. With no match the
                    // list is unchanged, though the table is still redrawn.
                    OrderCustomFieldItem orderCustomFieldItem = (OrderCustomFieldItem) data.getSerializableExtra("orderCustomFieldItem");

                    for (OrderCustomFieldItem oCustomFieldItem : orderItem.getCustomFields()) {
                        if (orderCustomFieldItem.getFieldId().equals(oCustomFieldItem.getFieldId())) {
                            oCustomFieldItem.setValue(orderCustomFieldItem.getValue());
                            break;
                        }
                    }

                    refreshOrderDetailsTable();
                }

                break;
            }
        }
    }

    /**
     * Builds a link on the default storefront host from the shop code, unless the shop has a
     * non-empty site domain, which then becomes the prefix. Both forms end with the order id as
     * the id query parameter.
     */
    private String getOrderLink() {
        String orderLink = "https://shop.storefront.example/" + AppGlobal.getInstance().getShop().getShopCode() + "/ref.php?target=order&id=" + orderItem.getOrderId();
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            orderLink = AppGlobal.getInstance().getShop().getSiteDomain() + "/ref.php?target=order&id=" + orderItem.getOrderId();
        }

        return orderLink;
    }

    /**
     * Starts from the bundled default logo. It swaps in the shop's logo only when a logo name is
     * set and a local copy of it loads; nothing is downloaded here.
     */
    private Bitmap getShopLogoBitmap() {
        Bitmap shopImage = BitmapFactory.decodeResource(getResources(), R.drawable.shop_logo_default);
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getShopLogo())) {
            Bitmap image = ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo());
            if (image != null) {
                shopImage = image;
            }
        }

        return shopImage;
    }

    /**
     * Redraws the header and footer text from orderItem and sets a new adapter over it, so the
     * list reflects the current object after a reload or a merge.
     */
    private void refreshOrderDetailsTable() {
        idText.setText(orderItem.getOrderId());
        statusText.setText(orderItem.getStatus());
        orderTimeText.setText(orderItem.getOrderTime());

        customerCommentText.setText(orderItem.getOrderComment());
        sellerCommentText.setText(orderItem.getSellerComment());
        courierNameText.setText(orderItem.getCourierName());
        courierWebsiteText.setText(orderItem.getCourierWebsite());
        trackingIdText.setText(orderItem.getTrackingId());

        orderDetailsListView.setAdapter(new OrderDetailItemListAdapter(orderItem));
    }

    /**
     * Rows by adapter position, with n items and f custom fields: items at 0..n-1, money summary
     * at n, customer name and phone at n+1, custom fields at n+2..n+f+1, and the address last.
     * onItemClick relies on this same order, shifted by one for the header.
     */
    public class OrderDetailItemListAdapter extends BaseAdapter {

        /**
         * Holds the order and the two lists returned by its getters at construction; a new adapter
         * is made on each refresh.
         */
        private OrderItem oItem;
        private ArrayList<OrderDetailItem> itemList;
        private ArrayList<OrderCustomFieldItem> fieldList;

        public OrderDetailItemListAdapter(OrderItem orderItem) {
            oItem = orderItem;

            itemList = orderItem.getOrderDetails();
            fieldList = orderItem.getCustomFields();
        }

        public int getCount() {
            // The three fixed rows are money, name and phone, and address. For example, 2 items
            // and 1 field give 6 rows.
            return itemList.size() + fieldList.size() + 3;
        }

        /**
         * Rows are built straight from the lists in getView, so no item object is exposed, and the
         * id is just the position.
         */
        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * convertView is not reused, so each call inflates a fresh cell of the layout for that row
         * type.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            View cellView;

            LayoutInflater inflater = getLayoutInflater();

            if (pos < itemList.size()) {
                cellView = inflater.inflate(R.layout.listview_order_detail_item_cell, parent, false);

                TextView itemCellNameText = (TextView) cellView.findViewById(R.id.orderDetailItemCellNameText);
                TextView itemCellPriceQtyText = (TextView) cellView.findViewById(R.id.orderDetailItemCellPriceQtyText);
                TextView itemCellVariationText = (TextView) cellView.findViewById(R.id.orderDetailItemCellVariationText);
                ImageView itemCellThumbnailImageView = (ImageView) cellView.findViewById(R.id.orderDetailItemCellThumbnailImageView);

                OrderDetailItem orderCellItem = itemList.get(pos);

                itemCellNameText.setText(orderCellItem.getItemName());
                itemCellPriceQtyText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getOrderCurrency()).getCurrencySymbol() + orderCellItem.getPrice() + " x " + orderCellItem.getQuantity());
                itemCellVariationText.setText(orderCellItem.getItemVariation());

                // A null or empty thumbnail name leaves the image view as the layout defines it.
                // If no local copy exists, the image is downloaded; on success
                // notifyDataSetChanged redraws the list, so this branch runs again and finds the
                // local bitmap.
                if (orderCellItem.getItemThumbnail() != null && !orderCellItem.getItemThumbnail().equals("")) {
                    Bitmap thumbnail = ImageManager.getInstance().localItemImageBitmap(orderCellItem.getItemThumbnail());
                    if (thumbnail == null) {
                        ImageManager.getInstance().downloadItemImage(orderCellItem.getItemThumbnail(), new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(String statusCode) {
                                if (statusCode.equals("SUCCESS")) {
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        itemCellThumbnailImageView.setImageBitmap(thumbnail);
                    }
                }
            } else if (pos == itemList.size()) {
                cellView = inflater.inflate(R.layout.listview_order_detail_money_cell, parent, false);

                TextView orderDetailsDiscountText = (TextView) cellView.findViewById(R.id.orderDetailsDiscountText);
                TextView orderDetailsPostageText = (TextView) cellView.findViewById(R.id.orderDetailsPostageText);
                TextView orderDetailsAdditionalChargeText = (TextView) cellView.findViewById(R.id.orderDetailsAdditionalChargeText);
                TextView orderDetailsTaxLabel = (TextView) cellView.findViewById(R.id.orderDetailsTaxLabel);
                // The ITEM_PRICE_INCLUDE_TAX tax rule switches the label to the tax-inclusive
                // wording. Further down, DISABLED shows a dash instead of a tax amount. Each money
                // value is prefixed with the symbol of the order's currency.
                if (oItem.getTaxRule().equals("ITEM_PRICE_INCLUDE_TAX")) {
                    orderDetailsTaxLabel.setText("含税");
                } else {
                    orderDetailsTaxLabel.setText("税");
                }

                TextView orderDetailsTaxText = (TextView) cellView.findViewById(R.id.orderDetailsTaxText);
                TextView orderDetailsAmountText = (TextView) cellView.findViewById(R.id.orderDetailsAmountText);

                orderDetailsDiscountText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getOrderCurrency()).getCurrencySymbol() + oItem.getDiscount());
                orderDetailsPostageText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getOrderCurrency()).getCurrencySymbol() + oItem.getPostage());
                orderDetailsAdditionalChargeText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getOrderCurrency()).getCurrencySymbol() + oItem.getAdditionalCharge());
                if (oItem.getTaxRule().equals("DISABLED")) {
                    orderDetailsTaxText.setText("-");
                } else {
                    orderDetailsTaxText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getOrderCurrency()).getCurrencySymbol() + oItem.getTax());
                }

                orderDetailsAmountText.setText(AppGlobal.getInstance().getCurrencyByCode(oItem.getOrderCurrency()).getCurrencySymbol() + oItem.getAmount());
            } else if (pos == itemList.size() + 1) {
                cellView = inflater.inflate(R.layout.listview_order_detail_cutomer_name_phone_cell, parent, false);

                TextView orderDetailCustomerNameText = (TextView) cellView.findViewById(R.id.orderDetailCustomerNameText);
                TextView orderDetailCustomerPhoneText = (TextView) cellView.findViewById(R.id.orderDetailCustomerPhoneText);

                orderDetailCustomerNameText.setText(oItem.getCustomerName());
                orderDetailCustomerPhoneText.setText(oItem.getPhone());
            } else if (pos >= itemList.size() + 2 &&
                    pos < itemList.size() + fieldList.size() + 2) {
                // The field index is pos minus n minus 2. With 2 items, pos 4 gives index 0.
                int field_index = pos - itemList.size() - 2;
                OrderCustomFieldItem orderCustomFieldItem = fieldList.get(field_index);

                cellView = inflater.inflate(R.layout.listview_order_detail_custom_field_cell, parent, false);

                TextView orderDetailCustomFieldLabelText = (TextView) cellView.findViewById(R.id.orderDetailCustomFieldLabelText);
                TextView orderDetailCustomFieldValueText = (TextView) cellView.findViewById(R.id.orderDetailCustomFieldValueText);

                orderDetailCustomFieldLabelText.setText(orderCustomFieldItem.getLabel());
                orderDetailCustomFieldValueText.setText(orderCustomFieldItem.getValue());
            } else {
                // Anything past the custom fields is the address row, which by getCount is exactly
                // one position.
                cellView = inflater.inflate(R.layout.listview_order_detail_address_cell, parent, false);

                TextView orderDetailAddressText = (TextView) cellView.findViewById(R.id.orderDetailAddressText);
                orderDetailAddressText.setText(oItem.getAddress());
            }

            return cellView;
        }
    }

//	button press

    public void backButtonPress(View v) {
        // Same result as onBackPressed, for the on-screen back button.
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Each of these handlers opens one editor with the current order and its own request code.
     * onActivityResult merges the reply back.
     */
    public void postageTextViewPress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsPostageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_POSTAGE);
    }

    public void discountTextViewPress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsDiscountActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_DISCOUNT);
    }

    public void additionalChargeTextViewPress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsAdditionalChargeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ADDITIONAL_CHARGE);
    }

    public void customerNamePress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsCustomerNameActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_NAME);
    }

    public void customerPhonePress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsPhoneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_PHONE);
    }

    public void addressPress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsAddressActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ADDRESS);
    }

    public void customerCommentTextViewPress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsCustomerCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_COMMENT);
    }

    public void sellerCommentTextViewPress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsSellerCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_SELLER_COMMENT);
    }

    public void courierInfoTextViewPress(View v) {
        Intent intent = new Intent(this, EditOrderDetailsCourierActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_COURIER);
    }

    public void markOrderButtonPress(View v) {
        // selectedMenu must be set before the menu opens, because onCreateContextMenu reads it to
        // pick the entries.
        selectedMenu = MENU_ORDER_STATUS;
        openContextMenu(v);
    }

    /**
     * Started without a request code, so nothing comes back from the payment screen.
     */
    public void paymentDetailsPress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsPaymentActivity.class);
        intent.putExtra("orderItem", orderItem);
        startActivity(intent);
    }

    public void moreButtonPress(View v) {
        // Same pattern for the More menu: select it first, then open it.
        selectedMenu = MENU_MORE;
        openContextMenu(v);
    }
}
