/*
 * Shows one order as a list with a fixed header and footer, loads the full order from the server
 * on start, and lets staff edit fields, change the status, refund, share or copy a link to the
 * order. onCreate wires the views and starts the load. Every later change, whether from the status
 * service or from an editor screen's result, updates the shared orderItem (and orderTaxItems where
 * taxes may change) and then calls refreshOrderDetailsTable, which rewrites the header, the footer
 * and a fresh OrderDetailItemListAdapter. The adapter maps each position to an item, fee, tax,
 * total, shipping, customer, custom-field or address row, and the item-click handler repeats that
 * arithmetic shifted by one for the header. selectedMenu must be set before a context menu opens,
 * and leaving the screen hands the current orderItem back to the caller.
 */
package com.cyvefen.android.activity.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetwork;
import com.cyvefen.android.activity.BasicActivity;
import com.cyvefen.android.activity.note.CreateNoteActivity;
import com.cyvefen.android.adapter.ImageManager;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.OrderCustomFieldItem;
import com.cyvefen.android.data.OrderDetailItem;
import com.cyvefen.android.data.OrderItem;
import com.cyvefen.android.data.OrderSpecialItem;
import com.cyvefen.android.data.OrderTaxItem;
import com.cyvefen.android.data.UserItem;
import com.cyvefen.android.view.ShareView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds the order being shown in orderItem. It starts as the caller's copy and is replaced by the
 * server's copy once loading succeeds; editor results are then merged into it.
 */
public class OrderDetailsActivity extends BasicActivity {

    private TextView idText;
    private TextView statusText;
    private TextView orderTimeText;
    private ListView orderDetailsListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private ImageButton moreButton;
    private Button markButton;
    private TextView customerCommentText;
    private TextView sellerCommentText;
    private TextView courierNameText;
    private TextView courierWebsiteText;
    private TextView trackingIdText;
    private TextView attachmentText;
    private Button refundButton;
    private LinearLayout refundSection;
    private TextView sourceText;

    /**
     * Tax rows shown by the adapter, read by getCount, getView and the click listener. Whenever
     * orderItem is replaced it must be reassigned from orderItem.getTaxes() before any refresh. It
     * is empty until the first load succeeds, so no tax rows exist before then.
     */
    private ArrayList<OrderTaxItem> orderTaxItems = new ArrayList<>();
    private OrderItem orderItem;
    /**
     * Set only when the load response carries order_staff_user and stays null otherwise.
     * refreshOrderDetailsTable then shows the generic staff-created source text for SALES_APP
     * orders.
     */
    private UserItem staffUser = null;

    /**
     * Chooses which context menu to build. The button handlers set it to MENU_MORE or
     * MENU_ORDER_STATUS just before openContextMenu. While it is still 0 neither switch case
     * matches, so a long press on a registered button before either button has been tapped adds no
     * items.
     */
    private int selectedMenu = 0;
    /**
     * Only compared against selectedMenu in this class, so their values need only differ from each
     * other and from 0.
     */
    private static final int MENU_MORE = 533;
    private static final int MENU_ORDER_STATUS = 562;

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each must
     * stay unique. Discount, postage and additional charge share one handling branch.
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
    private static final int ACTIVITY_ORDER_REFUND = 103;

    /**
     * Server status code picked from the status menu: UNPAID, PAID, COMPLETED or CANCELED.
     * updateOrderStatus sends it, and its callback reads the field again to write it into
     * orderItem, so it must hold the same value from the send until the response arrives.
     */
    private String markStatus = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        // The caller must pass an OrderItem under "orderItem". Only its order id is needed for the
        // load, but the share actions read it until the server copy replaces it.
        Bundle extras = getIntent().getExtras();
        orderItem = (OrderItem) extras.getSerializable("orderItem");

        orderDetailsListView = (ListView) findViewById(R.id.orderDetailsListView);
        RelativeLayout contentRL = (RelativeLayout) findViewById(R.id.orderDetailsContentContainer);
        loadingIndicatorHelper = new LoadingIndicatorHelper(contentRL, getLayoutInflater());

        LayoutInflater inflater = getLayoutInflater();
        // The header takes list position 0, so every list position the click listener receives is
        // one more than the adapter position used in getView.
        View headerView = inflater.inflate(R.layout.listview_order_details_header, null);
        orderDetailsListView.addHeaderView(headerView);

        moreButton = (ImageButton) findViewById(R.id.orderDetailsMoreButton);
        // Registering the button makes openContextMenu work for it. The items shown depend on
        // selectedMenu, not on which view was registered.
        registerForContextMenu(moreButton);
        markButton = (Button) headerView.findViewById(R.id.orderDetailsMarkOrderButton);
        refundButton = (Button) headerView.findViewById(R.id.orderDetailsRefundOrderButton);
        registerForContextMenu(markButton);
        idText = (TextView) headerView.findViewById(R.id.orderDetailsOrderIDText);
        statusText = (TextView) headerView.findViewById(R.id.orderDetailsOrderStatusText);
        orderTimeText = (TextView) headerView.findViewById(R.id.orderDetailsOrderTimeText);

        // The footer sits after the adapter's last row (the address) and holds the comments,
        // courier, attachment, source and refund sections.
        View footerView = inflater.inflate(R.layout.listview_order_details_footer, null);
        refundSection = (LinearLayout) footerView.findViewById(R.id.orderDetailsRefundSection);
        orderDetailsListView.addFooterView(footerView);
        customerCommentText = (TextView) footerView.findViewById(R.id.orderDetailsCustomerCommentText);
        sellerCommentText = (TextView) footerView.findViewById(R.id.orderDetailsSellerCommentText);
        courierNameText = (TextView) footerView.findViewById(R.id.orderDetailsCourierNameText);
        courierWebsiteText = (TextView) footerView.findViewById(R.id.orderDetailsCourierWebsiteText);
        trackingIdText = (TextView) footerView.findViewById(R.id.orderDetailsTrackingIdText);
        attachmentText = (TextView) footerView.findViewById(R.id.orderDetailsAttachmentText);
        sourceText = (TextView) footerView.findViewById(R.id.orderDetailsSourceText);

        // Registers the four share targets listed after the listener, and onShare receives one of
        // those ids. Each branch calls getOrderLink at tap time, so the link uses the orderItem
        // shown at that moment.
        setupShareView(new ShareView.ShareViewListener() {
            @Override
            public void onShare(int id) {
                switch (id) {
                    case ShareView.SHARE_WE_CHAT_MESSAGE:
                        // The summary gives the number of order lines, not the summed quantities,
                        // and the total formatted in the order's currency. For example, 3 lines of
                        // any quantity report a count of 3.
                        SocialNetwork.wxMessageShareLink(OrderDetailsActivity.this,
                                "您的订单",
                                "共" + orderItem.getOrderDetails().size() + "个商品 \n总价: " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAmount()) + " \n点击查看",
                                getOrderLink(),
                                getShopLogoBitmap());
                        break;
                    case ShareView.SHARE_WE_CHAT_MOMENT:
                        // Same count and total as the message share, with the click prompt moved
                        // into the title.
                        SocialNetwork.wxMomentShareLink(OrderDetailsActivity.this,
                                "点击查看您的订单",
                                "共" + orderItem.getOrderDetails().size() + "个商品 \n总价: " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAmount()),
                                getOrderLink(),
                                getShopLogoBitmap());
                        break;
                    case ShareView.SHARE_FACEBOOK:
                        // This target sends only a title and the link, with no summary text or
                        // logo.
                        SocialNetwork.fbShareLink(OrderDetailsActivity.this, "点击查看您的订单", getOrderLink());
                        break;
                    case ShareView.SHARE_COPY:
                        // Copies only the link built by getOrderLink; the toast confirms it.
                        AppGlobal.setClipboard(OrderDetailsActivity.this, getOrderLink());
                        Toast.makeText(getApplicationContext(), "订单链接已复制到剪贴板", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }, ShareView.SHARE_WE_CHAT_MESSAGE, ShareView.SHARE_WE_CHAT_MOMENT, ShareView.SHARE_FACEBOOK, ShareView.SHARE_COPY);

        // Hidden until the load succeeds, so the adapter and the click listener never run against
        // the order exactly as it was passed in.
        orderDetailsListView.setVisibility(View.GONE);

        orderDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position < orderItem.getOrderDetails().size() + 1) {
                    int index = position - 1;
                    OrderDetailItem item = orderItem.getOrderDetails().get(index);
                    Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsItemActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItem", orderItem);
                    bundle.putSerializable("orderDetailItem", item);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (position >= orderItem.getOrderDetails().size() + orderTaxItems.size() + 5 && position < orderItem.getOrderDetails().size() + orderItem.getCustomFields().size() + orderTaxItems.size() + 5) {
                    int index = position - orderItem.getOrderDetails().size() - orderTaxItems.size() - 5;
                    OrderCustomFieldItem item = orderItem.getCustomFields().get(index);
                    Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsCustomFieldActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderCustomFieldItem", item);
                    intent.putExtras(bundle);
                    // The edited field comes back under ACTIVITY_EDIT_CUSTOM_FIELD and is merged
                    // by field id in onActivityResult.
                    startActivityForResult(intent, ACTIVITY_EDIT_CUSTOM_FIELD);
                }
            }
        });

        // The indicator covers the content container while the request runs; the list itself is
        // still hidden.
        loadingIndicatorHelper.showLoadingIndicator("加载中 ...", true);
        // Fetches the full order for the current shop. The shop id and order id are supplied
        // through execute below.
        ServiceAdapter serviceAdapter = new ServiceAdapter("order_details/get_order_details_3", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataJsonObject = returnData.getJSONObject("return_data");

                        // Replaces the caller's copy entirely with the server's order. Later
                        // editor results are merged into this object.
                        orderItem = new OrderItem(returnDataJsonObject.getJSONObject("order"));
                        if (orderItem.equals("-1")) {
                            loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                        } else {
                            // Staff info is optional in the response. Without it staffUser keeps
                            // its earlier value, which is null on first load.
                            if (returnDataJsonObject.has("order_staff_user")) {
                                staffUser = new UserItem(returnDataJsonObject.getJSONObject("order_staff_user"));
                            }

                            // Must run before refreshOrderDetailsTable, because the adapter takes
                            // tax rows from orderTaxItems rather than from orderItem.
                            orderTaxItems = orderItem.getTaxes();

                            // Shows the list before filling it, then removes the indicator once
                            // the header, footer and adapter are set.
                            orderDetailsListView.setVisibility(View.VISIBLE);
                            refreshOrderDetailsTable();
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator("加载失败", false);
                }
            }
        });
        // Uses the order id from the caller's copy, because the server copy does not exist yet.
        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("order_id", orderItem.getOrderId()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Both menus reuse the view's id as each item's id, so onContextItemSelected tells items
        // apart only by title.
        switch (selectedMenu) {
            case MENU_MORE:
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "分享订单");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "订单内容加入随身记");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");
                break;
            case MENU_ORDER_STATUS:
                menu.setHeaderTitle("更新状态");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "标记为未付款");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "标记为已付款");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "标记为完成");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "标记为取消");
                menu.add(Menu.NONE, v.getId(), Menu.NONE, "返回");
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (selectedMenu) {
            case MENU_MORE:
                // Items are matched against the same title literals added in onCreateContextMenu.
                // An unmatched item, such as the back entry, returns false and is left to the
                // system.
                if (item.getTitle() == "分享订单") {
                    showShareView();
                } else if (item.getTitle() == "订单内容加入随身记") {
                    Intent intent = new Intent(OrderDetailsActivity.this, CreateNoteActivity.class);
                    String content = "";
                    // Writes one text line per order line: the item name, the letter x, the
                    // quantity formatted by AppGlobal with precision 3, and a trailing space.
                    // Lines are joined by newlines. An order with no lines sends empty content.
                    for (OrderDetailItem detailItem : orderItem.getOrderDetails()) {
                        if (content.equals("")) {
                            content = detailItem.getItemName() + "x" + AppGlobal.getLocalizedStringFromDouble(detailItem.getQuantity(), 3) + " ";
                        } else {
                            content = content + "\n" + detailItem.getItemName() + "x" + AppGlobal.getLocalizedStringFromDouble(detailItem.getQuantity(), 3) + " ";
                        }
                    }
                    intent.putExtra("content", content);
                    // A RESULT_OK from the note screen only triggers a confirmation toast; nothing
                    // in the order changes.
                    startActivityForResult(intent, ACTIVITY_ADD_NOTE);
                } else {
                    return false;
                }
                break;
            case MENU_ORDER_STATUS:
                // Cleared first, then mapped from the chosen title to the server code that
                // updateOrderStatus sends. Any other title returns false before a request starts.
                markStatus = "";
                if (item.getTitle() == "标记为未付款") {
                    markStatus = "UNPAID";
                } else if (item.getTitle() == "标记为已付款") {
                    markStatus = "PAID";
                } else if (item.getTitle() == "标记为完成") {
                    markStatus = "COMPLETED";
                } else if (item.getTitle() == "标记为取消") {
                    markStatus = "CANCELED";
                } else {
                    return false;
                }
                // Completed and canceled need a confirmation dialog warning that the change can't
                // be undone. The request starts only from the positive button; the negative button
                // just closes the dialog. Unpaid and paid are sent straight away.
                if (markStatus.equals("COMPLETED") || markStatus.equals("CANCELED")) {
                    String message = "完成订单后无法撤销该操作，您确定要标记为完成吗？";
                    if (markStatus.equals("CANCELED")) {
                        message = "取消订单后无法撤销该操作，您确定要标记为取消吗？";
                    }
                    new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button stays disabled with a busy label until the response
                            // arrives. Every branch of updateOrderStatus's callback re-enables it.
                            markButton.setEnabled(false);
                            markButton.setText("处理中...");
                            updateOrderStatus();
                        }
                    }).setNegativeButton("取消", null).show();
                } else {
                    // Same busy state as the confirmed path, but without the dialog.
                    markButton.setEnabled(false);
                    markButton.setText("处理中...");
                    updateOrderStatus();
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Returns the possibly edited order with RESULT_OK even when nothing changed, so the
        // caller can always replace its copy.
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);

        Intent orderIntent = new Intent();
        orderIntent.putExtras(bundle);

        setResult(RESULT_OK, orderIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every branch acts only on RESULT_OK; a canceled editor leaves orderItem untouched.
        switch (requestCode) {
            case ACTIVITY_EDIT_ADDRESS:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    // The local orderItem shadows the field. Only the address is copied into
                    // this.orderItem, and all other fields keep their current values.
                    OrderItem orderItem = (OrderItem) extras.getSerializable("orderItem");
                    this.orderItem.setAddress(orderItem.getAddress());
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_CUSTOMER_COMMENT:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    OrderItem orderItem = (OrderItem) extras.getSerializable("orderItem");
                    // Only the customer comment is taken from the returned order.
                    this.orderItem.setOrderComment(orderItem.getOrderComment());
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_SELLER_COMMENT:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    OrderItem orderItem = (OrderItem) extras.getSerializable("orderItem");
                    // Only the seller comment is taken from the returned order.
                    this.orderItem.setSellerComment(orderItem.getSellerComment());
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_COURIER:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    OrderItem orderItem = (OrderItem) extras.getSerializable("orderItem");
                    // The courier name, website and tracking id are copied together because one
                    // editor edits all three.
                    this.orderItem.setCourierName(orderItem.getCourierName());
                    this.orderItem.setCourierWebsite(orderItem.getCourierWebsite());
                    this.orderItem.setTrackingId(orderItem.getTrackingId());
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_ENTER_COURIER:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    String action = extras.getString("action");
                    OrderItem orderItem = (OrderItem) extras.getSerializable("orderItem");
                    // Both actions finish this screen with action MARK. NOT_NOW returns this
                    // screen's order unchanged, and UPDATE returns the order from the result. Any
                    // other action does nothing and the screen stays open.
                    if (action.equals("NOT_NOW")) {
                        Bundle returnBundle = new Bundle();
                        returnBundle.putString("action", "MARK");
                        returnBundle.putSerializable("orderItem", this.orderItem);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(returnBundle);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else if (action.equals("UPDATE")) {
                        Bundle returnBundle = new Bundle();
                        returnBundle.putString("action", "MARK");
                        returnBundle.putSerializable("orderItem", orderItem);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(returnBundle);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
                break;
            case ACTIVITY_ADD_NOTE:
                if (resultCode == RESULT_OK) {
                    // The note screen has already saved the content; this only confirms it.
                    Toast.makeText(getApplicationContext(), "订单内容已经成功加入随身记", Toast.LENGTH_LONG).show();
                }
                break;
            case ACTIVITY_EDIT_DISCOUNT:
            case ACTIVITY_EDIT_POSTAGE:
            case ACTIVITY_EDIT_ADDITIONAL_CHARGE:
                // Unlike the single-field branches, these replace the whole order with the
                // returned one and re-read its taxes, so the tax rows and totals shown come from
                // that order.
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();

                    orderItem = (OrderItem) extras.getSerializable("orderItem");
                    orderTaxItems = orderItem.getTaxes();
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_CUSTOMER_NAME:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    OrderItem updatedOrderItem = (OrderItem) extras.getSerializable("orderItem");
                    // Only the customer name is merged; the rest of the order stays local.
                    orderItem.setCustomerName(updatedOrderItem.getCustomerName());
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_PHONE:
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    OrderItem updatedOrderItem = (OrderItem) extras.getSerializable("orderItem");
                    // Only the phone is merged.
                    orderItem.setPhone(updatedOrderItem.getPhone());
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_CUSTOM_FIELD:
                if (resultCode == RESULT_OK) {
                    // Merged by field id into the first matching field. If no field matches,
                    // nothing changes, but the table is still redrawn.
                    OrderCustomFieldItem item = (OrderCustomFieldItem) intent.getSerializableExtra("orderCustomFieldItem");
                    for (OrderCustomFieldItem field : orderItem.getCustomFields()) {
                        if (item.getFieldId().equals(field.getFieldId())) {
                            field.setValue(item.getValue());
                            break;
                        }
                    }
                    refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_ORDER_REFUND:
                // Marks the order REFUNDED only when the refund screen reports hasRefund; a
                // RESULT_OK without it changes nothing. In refreshOrderDetailsTable, REFUNDED
                // hides both header buttons and shows the refund section.
                if (resultCode == RESULT_OK && intent.getBooleanExtra("hasRefund", false)) {
                    orderItem.setStatus("REFUNDED");
                    refreshOrderDetailsTable();
                }
                break;
        }

    }

    /**
     * Gives the same result as onBackPressed, for the on-screen back control.
     */
    public void backButtonPress(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);

        Intent orderIntent = new Intent();
        orderIntent.putExtras(bundle);

        setResult(RESULT_OK, orderIntent);
        finish();
    }

    public void specialsTextViewPress(View v) {
        // Started without a result code, so nothing from the specials screen is merged back.
        Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsSpecialActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void postageTextViewPress(View v) {
        // Postage can't be edited once an order is completed, canceled or refunded. The fees row
        // greys these labels for the same three statuses, and the status strings must be kept in
        // step with it.
        if (orderItem.getStatus().equals("COMPLETED") || orderItem.getStatus().equals("CANCELED") || orderItem.getStatus().equals("REFUNDED")) {
            return;
        }
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsPostageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_POSTAGE);
    }

    public void discountTextViewPress(View v) {
        // Same locked statuses as postage.
        if (orderItem.getStatus().equals("COMPLETED") || orderItem.getStatus().equals("CANCELED") || orderItem.getStatus().equals("REFUNDED")) {
            return;
        }
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsDiscountActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_DISCOUNT);
    }

    public void additionalChargeTextViewPress(View v) {
        // Same locked statuses as postage and discount.
        if (orderItem.getStatus().equals("COMPLETED") || orderItem.getStatus().equals("CANCELED") || orderItem.getStatus().equals("REFUNDED")) {
            return;
        }
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsAdditionalChargeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ADDITIONAL_CHARGE);
    }

    public void customerNamePress(View v) {
        // Unlike the fee editors, the customer, comment, address and courier editors open in any
        // status.
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsCustomerNameActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_NAME);
    }

    public void customerPhonePress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsPhoneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_PHONE);
    }

    public void addressPress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsAddressActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ADDRESS);
    }

    public void customerCommentTextViewPress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsCustomerCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_COMMENT);
    }

    public void sellerCommentTextViewPress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsSellerCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_SELLER_COMMENT);
    }

    public void courierInfoTextViewPress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsCourierActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_COURIER);
    }

    public void markOrderButtonPress(View v) {
        // selectedMenu must be set before openContextMenu, because onCreateContextMenu reads it to
        // choose the status items.
        selectedMenu = MENU_ORDER_STATUS;
        openContextMenu(v);
    }

    public void refundOrderButtonPress(View v) {
        // Reachable only while the refund button shows, which refreshOrderDetailsTable allows only
        // for COMPLETED orders.
        Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsRefundActivity.class);
        intent.putExtra("orderItem", orderItem);
        startActivityForResult(intent, ACTIVITY_ORDER_REFUND);
    }

    public void paymentDetailsPress(View v) {
        // View-only screen; nothing comes back to merge.
        Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsPaymentActivity.class);
        intent.putExtra("orderItem", orderItem);
        startActivity(intent);
    }

    public void refundRecordsPress(View v) {
        // Uses the same request code as the refund button, so a refund made from the records
        // screen is handled the same way.
        Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsRefundActivity.class);
        intent.putExtra("orderItem", orderItem);
        startActivityForResult(intent, ACTIVITY_ORDER_REFUND);
    }

    public void orderAttachmentPress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsAttachmentActivity.class);
        intent.putExtra("orderItem", orderItem);
        startActivity(intent);
    }

    public void customerDetailsPress(View v) {
        Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsCustomerActivity.class);
        intent.putExtra("orderItem", orderItem);
        startActivity(intent);
    }

    public void moreButtonPress(View v) {
        // Selects the share-and-note menu before opening it.
        selectedMenu = MENU_MORE;
        openContextMenu(v);
    }

    private void updateOrderStatus() {
        // Sends markStatus for this order. Success needs both the request result and the
        // return_data string to be SUCCESS, and only then is the new status stored locally and the
        // table redrawn.
        ServiceAdapter serviceAdapter = new ServiceAdapter("order_details/update_status_2", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnData) {
                if (result.equals("SUCCESS")) {
                    try {
                        String status = returnData.getString("return_data");
                        if (status.equals("SUCCESS")) {
                            // The status is read from markStatus when the response arrives rather
                            // than being captured when the request was sent.
                            orderItem.setStatus(markStatus);
                            refreshOrderDetailsTable();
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

                // Runs after every branch, so the mark button always comes back enabled with its
                // normal label.
                markButton.setEnabled(true);
                markButton.setText("更新订单状态");
            }
        });
        serviceAdapter.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<>("order_id", orderItem.getOrderId()),
                new Pair<>("status", markStatus));
    }

    private String getOrderLink() {
        // By default the link is the web shop base URL, then the shop code as a path segment, then
        // the ref.php query with the order id. A non-empty site domain replaces the base and shop
        // code but keeps the same query.
        String orderLink = Endpoints.getWebShopURL() + "/" + AppGlobal.getInstance().getShop().getShopCode() + "/ref.php?target=order&id=" + orderItem.getOrderId();
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getSiteDomain())) {
            orderLink = AppGlobal.getInstance().getShop().getSiteDomain() + "/ref.php?target=order&id=" + orderItem.getOrderId();
        }
        return orderLink;
    }

    private Bitmap getShopLogoBitmap() {
        // Starts from the bundled default logo, so the result is never null.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shop_logo_default);
        if (!TextUtils.isEmpty(AppGlobal.getInstance().getShop().getShopLogo())) {
            ImageManager imageManager = ImageManager.getInstance();
            Bitmap localImageBitmap = imageManager.localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo());
            // Only a locally cached logo is used, and no download starts here, so an uncached logo
            // falls back to the default drawable.
            if (localImageBitmap != null) {
                imageBitmap = localImageBitmap;
            }
        }
        return imageBitmap;
    }

    /**
     * Redraws everything from orderItem, staffUser and orderTaxItems, so callers must update those
     * first. It sets a new adapter each time rather than notifying the old one, so the adapter's
     * captured lists always match the current order.
     */
    private void refreshOrderDetailsTable() {
        // COMPLETED shows only the refund button; REFUNDED and CANCELED show neither button. Every
        // other status, including PLACED or an unknown one, shows only the mark button.
        if (orderItem.getStatus().equals("COMPLETED")) {
            markButton.setVisibility(View.GONE);
            refundButton.setVisibility(View.VISIBLE);
        } else if (orderItem.getStatus().equals("REFUNDED") || orderItem.getStatus().equals("CANCELED")) {
            markButton.setVisibility(View.GONE);
            refundButton.setVisibility(View.GONE);
        } else {
            markButton.setVisibility(View.VISIBLE);
            refundButton.setVisibility(View.GONE);
        }

        idText.setText(orderItem.getOrderId());
        // Placeholder text for a status not matched below; the known codes overwrite it.
        statusText.setText("未知");
        if (orderItem.getStatus().equals("UNPAID")) {
            statusText.setText("未付款");
        } else if (orderItem.getStatus().equals("PAID")) {
            statusText.setText("已付款");
        } else if (orderItem.getStatus().equals("COMPLETED")) {
            statusText.setText("完成");
        } else if (orderItem.getStatus().equals("CANCELED")) {
            statusText.setText("取消");
        } else if (orderItem.getStatus().equals("REFUNDED")) {
            statusText.setText("已退款");
        } else if (orderItem.getStatus().equals("PLACED")) {
            statusText.setText("已下单");
        }

        orderTimeText.setText(orderItem.getOrderTime());

        customerCommentText.setText(orderItem.getOrderComment());
        sellerCommentText.setText(orderItem.getSellerComment());

        courierNameText.setText(orderItem.getCourierName());
        courierWebsiteText.setText(orderItem.getCourierWebsite());
        trackingIdText.setText(orderItem.getTrackingId());

        // Shows only the number of attachments; the list itself opens on its own screen.
        attachmentText.setText(String.valueOf(orderItem.getAttachments().size()));

        // Placeholder for a source other than SALES_APP or WEBSITE.
        sourceText.setText("未知");
        if (orderItem.getSource().equals("SALES_APP")) {
            String staffName = "";
            if (staffUser != null) {
                // A staff user id above 0 counts as a real user. Its name is used only when
                // non-empty; otherwise the generic staff-created text is shown.
                if (Integer.valueOf(staffUser.getUserId()) > 0) {
                    staffName = staffUser.getUserName();
                }
            }
            if (TextUtils.isEmpty(staffName)) {
                sourceText.setText("员工开单");
            } else {
                sourceText.setText("员工 " + staffName + " 开单");
            }
        } else if (orderItem.getSource().equals("WEBSITE")) {
            sourceText.setText("网络订单");
        }

        orderDetailsListView.setAdapter(new OrderDetailItemListAdapter(orderItem));

        // The footer's refund section is visible only for REFUNDED orders.
        if (orderItem.getStatus().equals("REFUNDED")) {
            refundSection.setVisibility(View.VISIBLE);
        } else {
            refundSection.setVisibility(View.GONE);
        }
    }

    /**
     * Reads order lines and custom fields from the order passed in, but tax rows from the
     * activity's orderTaxItems field. Both must therefore come from the same order, which
     * refreshOrderDetailsTable ensures by building a new adapter after they are set.
     */
    public class OrderDetailItemListAdapter extends BaseAdapter {

        private OrderItem oItem;
        private ArrayList<OrderDetailItem> itemList;
        private ArrayList<OrderCustomFieldItem> fieldList;

        public OrderDetailItemListAdapter(OrderItem item) {
            oItem = item;
            itemList = item.getOrderDetails();
            fieldList = item.getCustomFields();
        }

        // Rows: items, fees, taxes, amount, shipping method, customer name/phone, custom fields, address
        @Override
        public int getCount() {
            // Example: 2 lines, 1 tax and 2 custom fields give 10 rows. Positions 0-1 are lines, 2
            // is fees, 3 is the tax, 4 the total, 5 shipping, 6 customer, 7-8 the fields and 9 the
            // address.
            return itemList.size() + fieldList.size() + orderTaxItems.size() + 5;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position; the click listener works from positions, not ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is inflated fresh and convertView is ignored, so each branch builds its
            // layout from scratch.
            LayoutInflater inflater = getLayoutInflater();
            View view = null;

            if (position < itemList.size()) {
                view = inflater.inflate(R.layout.listview_order_detail_item_cell, parent, false);
                TextView title = (TextView) view.findViewById(R.id.orderDetailItemCellNameText);
                TextView priceQty = (TextView) view.findViewById(R.id.orderDetailItemCellPriceQtyText);
                TextView variation = (TextView) view.findViewById(R.id.orderDetailItemCellVariationText);
                ImageView thumbnail = (ImageView) view.findViewById(R.id.orderDetailItemCellThumbnailImageView);

                OrderDetailItem item = itemList.get(position);
                title.setText(item.getItemName());
                priceQty.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(oItem.getOrderCurrency(), item.getPrice()) + " x " + AppGlobal.getLocalizedStringFromDouble(item.getQuantity(), 3));
                variation.setText(item.getItemVariation());

                // Uses the cached bitmap when there is one. Otherwise it starts a download and, on
                // SUCCESS, calls notifyDataSetChanged so getView runs again and retries the local
                // lookup. Until then the layout's own thumbnail stays.
                if (item.getItemThumbnail() != null && !item.getItemThumbnail().equals("")) {
                    ImageManager imageManager = ImageManager.getInstance();
                    Bitmap imageBitmap = imageManager.localItemImageBitmap(item.getItemThumbnail());
                    if (imageBitmap == null) {
                        imageManager.downloadItemImage(item.getItemThumbnail(), new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(String result) {
                                if (result.equals("SUCCESS")) {
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        thumbnail.setImageBitmap(imageBitmap);
                    }
                }
            } else if (position == itemList.size()) {
                view = inflater.inflate(R.layout.listview_order_detail_fees_cell, parent, false);
                TextView specialText = (TextView) view.findViewById(R.id.orderDetailsSpecialText);
                TextView discountLabel = (TextView) view.findViewById(R.id.orderDetailsDiscountLabel);
                TextView discountText = (TextView) view.findViewById(R.id.orderDetailsDiscountText);
                TextView postageLabel = (TextView) view.findViewById(R.id.orderDetailsPostageLabel);
                TextView postageText = (TextView) view.findViewById(R.id.orderDetailsPostageText);
                TextView additionalChargeLabel = (TextView) view.findViewById(R.id.orderDetailsAdditionalChargeLabel);
                TextView additionalChargeText = (TextView) view.findViewById(R.id.orderDetailsAdditionalChargeText);

                // Greys the three editable fee rows for the same statuses that make their press
                // handlers return early.
                if (orderItem.getStatus().equals("COMPLETED") || orderItem.getStatus().equals("CANCELED") || orderItem.getStatus().equals("REFUNDED")) {
                    discountLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    discountText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    postageLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    postageText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    additionalChargeLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    additionalChargeText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                } else {
                    discountLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDarkText));
                    discountText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppLightText));
                    postageLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDarkText));
                    postageText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppLightText));
                    additionalChargeLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDarkText));
                    additionalChargeText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppLightText));
                }

                // Sums the discount of every special. With no specials a placeholder text replaces
                // the amount, so a zero total is never shown.
                if (oItem.getOrderSpecials().size() == 0) {
                    specialText.setText("无");
                } else {
                    double specialPrice = 0;
                    for (OrderSpecialItem specialItem : oItem.getOrderSpecials()) {
                        specialPrice = specialPrice + specialItem.getDiscount();
                    }
                    specialText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(oItem.getOrderCurrency(), specialPrice));
                }

                discountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(oItem.getOrderCurrency(), oItem.getDiscount()));
                postageText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(oItem.getOrderCurrency(), oItem.getPostage()));
                additionalChargeText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(oItem.getOrderCurrency(), oItem.getAdditionalCharge()));
            } else if (position > itemList.size() && position < itemList.size() + orderTaxItems.size() + 1) {
                view = inflater.inflate(R.layout.listview_order_detail_tax_cell, parent, false);
                TextView label = (TextView) view.findViewById(R.id.orderDetailsTaxLabelText);
                TextView value = (TextView) view.findViewById(R.id.orderDetailsTaxValueText);

                // With tax rule DISABLED every tax row shows a placeholder dash instead of an
                // amount. Otherwise row n+1+k shows tax k, labelled with its name, or a default
                // label when the name is empty.
                if (oItem.getTaxRule().equals("DISABLED")) {
                    label.setText("税");
                    value.setText("-");
                } else {
                    OrderTaxItem item = orderTaxItems.get(position - itemList.size() - 1);

                    String labelText = "税";
                    if (!TextUtils.isEmpty(item.getTaxName())) {
                        labelText = item.getTaxName();
                    }
                    label.setText(labelText);
                    value.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(oItem.getOrderCurrency(), item.getTax()));
                }
            } else if (position == itemList.size() + orderTaxItems.size() + 1) {
                view = inflater.inflate(R.layout.listview_order_detail_amount_cell, parent, false);
                TextView amount = (TextView) view.findViewById(R.id.orderDetailsAmountText);
                // The total comes from the order's amount field; it is not summed from the rows
                // above.
                amount.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(oItem.getOrderCurrency(), oItem.getAmount()));
            } else if (position == itemList.size() + orderTaxItems.size() + 2) {
                view = inflater.inflate(R.layout.listview_order_detail_shipping_method_cell, parent, false);
                LinearLayout topMarginSection = (LinearLayout) view.findViewById(R.id.orderDetailShippingMethodTopMarginSection);
                LinearLayout pickupSection = (LinearLayout) view.findViewById(R.id.orderDetailPickupSection);
                View separator = view.findViewById(R.id.orderDetailShippingMethodSeparator);
                LinearLayout deliveryRegionSection = (LinearLayout) view.findViewById(R.id.orderDetailDeliveryRegionNameSection);
                LinearLayout pickupLocationSection = (LinearLayout) view.findViewById(R.id.orderDetailPickupLocationNameSection);
                TextView pickupText = (TextView) view.findViewById(R.id.orderDetailPickupText);
                TextView deliveryRegionText = (TextView) view.findViewById(R.id.orderDetailDeliveryRegionNameText);
                TextView pickupLocationText = (TextView) view.findViewById(R.id.orderDetailPickupLocationNameText);

                // All sections start hidden and are switched on below. The top margin appears
                // whenever any section does.
                topMarginSection.setVisibility(View.GONE);
                pickupSection.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                deliveryRegionSection.setVisibility(View.GONE);
                pickupLocationSection.setVisibility(View.GONE);

                boolean toShowSeparator = false;
                // The pickup row appears when this order is a pickup or the shop has pickup
                // enabled. Its text reads as pickup only when the order's pickUp is "1".
                if (orderItem.getPickUp().equals("1") || AppGlobal.getInstance().getShop().getEnablePickUp().equals("1")) {
                    toShowSeparator = true;
                    topMarginSection.setVisibility(View.VISIBLE);
                    pickupSection.setVisibility(View.VISIBLE);
                    pickupText.setText(orderItem.getPickUp().equals("1") ? "自取" : "快递/送货");
                }

                // A delivery region takes precedence over a pickup location when both are set. The
                // separator appears only when the pickup row is visible too.
                if (!TextUtils.isEmpty(orderItem.getDeliveryRegionName())) {
                    topMarginSection.setVisibility(View.VISIBLE);
                    if (toShowSeparator) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    deliveryRegionSection.setVisibility(View.VISIBLE);
                    deliveryRegionText.setText(orderItem.getDeliveryRegionName());
                } else if (!TextUtils.isEmpty(orderItem.getPickupLocationName())) {
                    topMarginSection.setVisibility(View.VISIBLE);
                    if (toShowSeparator) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    pickupLocationSection.setVisibility(View.VISIBLE);
                    pickupLocationText.setText(orderItem.getPickupLocationName());
                }
            } else if (position == itemList.size() + orderTaxItems.size() + 3) {
                view = inflater.inflate(R.layout.listview_order_detail_customer_name_phone_cell, parent, false);
                TextView name = (TextView) view.findViewById(R.id.orderDetailCustomerNameText);
                TextView phone = (TextView) view.findViewById(R.id.orderDetailCustomerPhoneText);

                // This row reads the name and phone that the customer-name and phone editors merge
                // back.
                name.setText(oItem.getCustomerName());
                phone.setText(oItem.getPhone());
            } else if (position >= itemList.size() + orderTaxItems.size() + 4 && position < itemList.size() + orderTaxItems.size() + fieldList.size() + 4) {
                // Example: with 2 lines and 1 tax, position 7 gives index 7-2-1-4 = 0, the first
                // custom field.
                int index = position - itemList.size() - orderTaxItems.size() - 4;
                OrderCustomFieldItem item = fieldList.get(index);
                view = inflater.inflate(R.layout.listview_order_detail_custom_field_cell, parent, false);
                TextView label = (TextView) view.findViewById(R.id.orderDetailCustomFieldLabelText);
                TextView value = (TextView) view.findViewById(R.id.orderDetailCustomFieldValueText);

                label.setText(item.getLabel());
                value.setText(item.getValue());
            } else {
                // Given getCount, only the last position, n+t+f+4, reaches this branch.
                view = inflater.inflate(R.layout.listview_order_detail_address_cell, parent, false);
                TextView address = (TextView) view.findViewById(R.id.orderDetailAddressText);
                address.setText(oItem.getAddress());
            }

            return view;
        }
    }
}
