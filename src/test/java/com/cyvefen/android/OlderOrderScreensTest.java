package com.cyvefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvefen.android.activities.CurrentOrdersActivity;
import com.cyvefen.android.activities.HistoryOrdersActivity;
import com.cyvefen.android.activity.order.OrderDetailsActivity;
import com.cyvefen.android.adapter.ServiceAdapter;
import com.cyvefen.android.data.ShopItem;

/**
 * The oldest version's screens (package activities) of orders, order fields, contact messages,
 * notes, couriers and postage, against the stand-in. The session and shop are loaded as the old
 * start (RootActivity) loads them. The order edit screens are opened by the oldest version's order
 * details, a twin that stays out of the build: each is handed the extras that screen gives it.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class OlderOrderScreensTest extends StandInTestBase {

    // ---- orders ----

    @Test
    public void currentOrdersListTheOutstandingOrdersAndTheItemsToPrepare() throws Exception {
        oldSession("ann");
        seed(order("101", "PAID", hoursAgo(1), line("Green Tea", "Large", 5, 2)),
                order("102", "PAID", hoursAgo(2), line("Green Tea", "Large", 5, 1), line("Cup", "", 3, 1)),
                order("103", "PLACED", hoursAgo(3), line("Green Tea", "Large", 5, 4)),
                order("104", "COMPLETED", hoursAgo(4), line("Cup", "", 3, 7)));
        CurrentOrdersActivity current = start(CurrentOrdersActivity.class, null);
        ListView list = current.findViewById(R.id.currentOrderListView);
        waitFor(() -> listed(list).contains("#编号 103"));
        String shown = listed(list);
        assertTrue(shown, shown.indexOf("#编号 101") < shown.indexOf("#编号 102") && shown.indexOf("#编号 102") < shown.indexOf("#编号 103"));
        assertTrue(shown, shown.contains("已付款\n10.0 美元 (USD)\nAmy Lee") && shown.contains("已下单\n20.0 美元 (USD)"));
        assertFalse(shown, shown.contains("#编号 104"));
        assertTrue(shown, shown.contains("备货\nGreen Tea\n已下单 4   已付款 3\nLarge\nCup\n已付款 1\n"));
    }

    @Test
    public void currentOrdersOpenAnOrderAndShowItAsEditedThere() throws Exception {
        oldSession("ann");
        seed(order("101", "PAID", hoursAgo(1), line("Green Tea", "", 5, 2)));
        CurrentOrdersActivity current = start(CurrentOrdersActivity.class, null);
        ListView list = current.findViewById(R.id.currentOrderListView);
        waitFor(() -> listed(list).contains("#编号 101"));
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        OrderDetailsActivity details = next(current, OrderDetailsActivity.class);
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("Amy Lee"));
        choose(details, details.findViewById(R.id.orderDetailsMarkOrderButton), "标记为未付款");
        waitForToast("状态更新成功");
        details.onBackPressed();
        returnTo(details, current);
        assertTrue(listed(list), listed(list).contains("未付款\n10.0 美元 (USD)\nAmy Lee"));
        assertTrue(listed(list), listed(list).contains("Green Tea\n未付款 2\n"));
    }

    // ---- helpers ----

    /** Taps the view and picks the entry from the menu it opens. */
    private static void choose(Activity activity, View view, String title) {
        ShadowToast.reset();
        view.performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Signs up and creates a shop through the app, then loads the shop as the old start does. */
    private void oldSession(String username) throws Exception {
        homeOf(username);
        final ShopItem[] shop = new ShopItem[1];
        ServiceAdapter.getDefaultShopInfoByUserId(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                shop[0] = (ShopItem) message.getData().getSerializable("retData");
            }
        });
        waitFor(() -> shop[0] != null);
        AppGlobal.getInstance().setShopInfo(shop[0]);
    }

    private static String listed(ListView list) {
        shadowOf(list).populateItems();
        return texts(list);
    }

    private String shopId() {
        return AppGlobal.getInstance().getShopInfo().getShopId();
    }

    private static String hoursAgo(int hours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    private static JSONObject line(String name, String variation, double price, double quantity) throws Exception {
        return new JSONObject().put("item_name", name).put("item_thumbnail", "").put("quantity", quantity)
                .put("sell_by_weight", "0").put("item_variation", variation).put("item_sku", "SKU-" + name.replace(' ', '-'))
                .put("price", price).put("tax_name", "").put("tax_rate", 0);
    }

    /** An order of this shop as the website stores it; its amount is the sum of its lines. */
    private JSONObject order(String id, String status, String time, JSONObject... lines) throws Exception {
        JSONArray details = new JSONArray();
        double amount = 0;
        for (int i = 0; i < lines.length; i++) {
            details.put(lines[i].put("order_detail_id", id + "-" + i).put("order_id", id).put("order_time", time).put("shop_id", shopId()));
            amount += lines[i].getDouble("price") * lines[i].getDouble("quantity");
        }
        return new JSONObject().put("order_id", id).put("shop_id", shopId()).put("order_time", time).put("status", status)
                .put("source", "WEBSITE").put("customer_id", "0").put("customer_name", "Amy Lee").put("phone", "555 0100")
                .put("address", "1 Tea Road").put("order_comment", "").put("seller_comment", "").put("courier_name", "")
                .put("courier_website", "").put("tracking_id", "").put("pick_up", "0").put("pickup_location_name", "")
                .put("delivery_region_name", "").put("order_currency", "USD").put("exchange_currency", "").put("exchange_rate", "1")
                .put("tax_rule", "DISABLED").put("tax_name", "").put("tax_rate", 0).put("discount", 0).put("postage", 0)
                .put("additional_charge", 0).put("amount", amount).put("order_details", details)
                .put("order_specials", new JSONArray()).put("custom_fields", new JSONArray()).put("attachments", new JSONArray());
    }

    private void seed(JSONObject... orders) throws Exception {
        server.seed(new JSONObject().put("orders", new JSONArray(orders)));
    }
}
