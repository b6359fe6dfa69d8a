/*
 * STAND-IN (see StandInServer): the shop backend's actions for couriers, shop notes, suppliers and staff.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the shop backend's actions for couriers, shop notes, suppliers and staff into
 * s.actions. Each handler is a lambda that takes the calling user and the request body and returns
 * a JSON reply or the text "SUCCESS". Most handlers resolve the shop through s.shopOf, while the
 * supplier handlers use s.ownShop instead; each lookup of an existing row passes that shop's id to
 * s.shopRow.
 */
final class CourierNoteSupplierStaffActions {
    /**
     * Holds only static members and is never instantiated.
     */
    private CourierNoteSupplierStaffActions() {
    }

    /** The keys that the app's data classes read; replies carry these and no others. */
    private static final String[] COURIER_KEYS = {"courier_id", "courier_name", "courier_website"};
    /**
     * The body sends a note's text as "note", but it is stored and returned under "content".
     */
    private static final String[] NOTE_KEYS = {"note_id", "content", "note_date"};
    private static final String[] SUPPLIER_KEYS = {"supplier_id", "business_name", "contact_name", "contact_number",
            "email", "website", "address", "notes"};
    /**
     * The three role flags are stored as text and default to "0" when the request leaves them out.
     */
    private static final String[] ACCESS_KEYS = {"user_shop_access_id", "user_id", "shop_id", "store_manager_role",
            "stock_manager_role", "sales_role"};
    private static final String[] CATEGORY_KEYS = {"category_id", "category_name", "parent_category_id", "position"};
    /**
     * Only supplier_item/search_items replies with items, so only it uses these keys.
     */
    private static final String[] ITEM_KEYS = {"item_id", "item_name", "category_id", "price", "pos_item_name",
            "pos_price", "on_sale_price", "on_sale_expiry_date", "pos_on_sale_price", "pos_on_sale_expiry_date",
            "postage", "postage_template_id", "weight", "stock", "low_stock_threshold", "sku", "purchase_price",
            "supplier_id", "shop_tax_id", "thumbnail", "featured", "popular", "sell_by_weight", "suspended",
            "freeshipping_excluded", "item_description_supported", "item_variations", "item_description_items",
            "expiring_items"};
    /**
     * The stored user_id that links an order to a staff member is not among these keys, so
     * search_staff_orders filters on it but never returns it.
     */
    private static final String[] ORDER_KEYS = {"order_id", "order_time", "status", "source", "customer_id",
            "customer_name", "phone", "address", "order_comment", "seller_comment", "courier_name", "courier_website",
            "tracking_id", "pick_up", "pickup_location_name", "delivery_region_name", "order_currency",
            "exchange_currency", "exchange_rate", "tax_rule", "tax_name", "tax_rate", "discount", "postage",
            "additional_charge", "amount", "order_details", "order_specials", "custom_fields", "attachments"};

    /**
     * The four groups register distinct action names, so no handler replaces another whatever the
     * order.
     */
    static void register(StandInServer s) {
        registerCouriers(s);
        registerNotes(s);
        registerSuppliers(s);
        registerStaff(s);
    }

    // ---- couriers ----

    private static void registerCouriers(StandInServer s) {
        // Lists every courier of the shop, newest first, with no paging, unlike notes.
        s.actions.put("courier/get_couriers", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            return s.list(s.newestFirst(s.findAll("couriers", "shop_id", shop.getString("shop_id"))), COURIER_KEYS);
        });
        s.actions.put("create_courier/create_courier", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            // s.insert assigns the new courier_id; the reply is picked to COURIER_KEYS, so the
            // row's shop_id is not sent back.
            JSONObject courier = s.insert("couriers", "courier_id", new JSONObject()
                    .put("shop_id", shop.getString("shop_id"))
                    .put("courier_name", body.optString("courier_name"))
                    .put("courier_website", body.optString("courier_website")));
            return s.pick(courier, COURIER_KEYS);
        });
        s.actions.put("edit_courier/update_courier", (user, body) -> {
            // Tying the lookup to the id shopOf gave keeps a courier_id from another shop from
            // being edited through this shop.
            JSONObject courier = s.shopRow("couriers", "courier_id", body.optString("courier_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
            courier.put("courier_name", body.optString("courier_name"));
            courier.put("courier_website", body.optString("courier_website"));
            return "SUCCESS";
        });
        s.actions.put("edit_courier/delete_courier", (user, body) -> {
            // Removes the very row object that shopRow found, so the lookup and the removal cannot
            // disagree.
            s.table("couriers").remove(s.shopRow("couriers", "courier_id", body.optString("courier_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id")));
            return "SUCCESS";
        });
    }

    // ---- shop notes ----

    private static void registerNotes(StandInServer s) {
        s.actions.put("note/get_notes", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            // note_count is the size of the whole list, while only the page that s.page selects
            // from the body is returned, so the app can tell how many pages there are.
            List<JSONObject> notes = s.newestFirst(s.findAll("notes", "shop_id", shop.getString("shop_id")));
            return new JSONObject()
                    .put("note_count", notes.size())
                    .put("notes", s.list(s.page(notes, body), NOTE_KEYS));
        });
        s.actions.put("create_note/create_note", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            // note_date is stamped with the server's current time in the TIME format at creation,
            // and update_note changes only content, so the date stays the creation time.
            JSONObject note = s.insert("notes", "note_id", new JSONObject()
                    .put("shop_id", shop.getString("shop_id"))
                    .put("content", body.optString("note"))
                    .put("note_date", StandInServer.format(StandInServer.TIME, System.currentTimeMillis())));
            return s.pick(note, NOTE_KEYS);
        });
        s.actions.put("edit_note/update_note", (user, body) -> {
            JSONObject note = s.shopRow("notes", "note_id", body.optString("note_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
            note.put("content", body.optString("note"));
            return "SUCCESS";
        });
        s.actions.put("edit_note/delete_note", (user, body) -> {
            s.table("notes").remove(s.shopRow("notes", "note_id", body.optString("note_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id")));
            return "SUCCESS";
        });
    }

    // ---- suppliers (the shop's owner only, as the home screen tells staff) ----

    private static void registerSuppliers(StandInServer s) {
        s.actions.put("supplier/get_suppliers", (user, body) -> {
            JSONObject shop = s.ownShop(user, body.optString("shop_id"));
            return s.list(s.newestFirst(s.findAll("suppliers", "shop_id", shop.getString("shop_id"))), SUPPLIER_KEYS);
        });
        s.actions.put("create_supplier/add_supplier", (user, body) -> {
            // Every supplier field except supplier_id is copied from the body, with optString
            // giving "" for a missing key; s.insert then assigns the id.
            JSONObject supplier = new JSONObject().put("shop_id", s.ownShop(user, body.optString("shop_id")).getString("shop_id"));
            for (String key : SUPPLIER_KEYS) {
                if (!key.equals("supplier_id")) {
                    supplier.put(key, body.optString(key));
                }
            }
            return s.pick(s.insert("suppliers", "supplier_id", supplier), SUPPLIER_KEYS);
        });
        s.actions.put("edit_supplier/update_supplier", (user, body) -> {
            JSONObject supplier = s.shopRow("suppliers", "supplier_id", body.optString("supplier_id"), s.ownShop(user, body.optString("shop_id")).getString("shop_id"));
            // Every field is overwritten, so a key left out of the body clears that field to ""
            // instead of keeping its old value.
            for (String key : SUPPLIER_KEYS) {
                if (!key.equals("supplier_id")) {
                    supplier.put(key, body.optString(key));
                }
            }
            return "SUCCESS";
        });
        s.actions.put("edit_supplier/delete_supplier", (user, body) -> {
            JSONObject shop = s.ownShop(user, body.optString("shop_id"));
            JSONObject supplier = s.shopRow("suppliers", "supplier_id", body.optString("supplier_id"), shop.getString("shop_id"));
            // The removed row is still held in supplier, so its id is read from it after removal
            // to unlink the items.
            s.table("suppliers").remove(supplier);
            // The supplier's items keep selling, with no supplier ("0", as the item screens set it).
            for (JSONObject item : s.findAll("items", "shop_id", shop.getString("shop_id"))) {
                if (supplier.getString("supplier_id").equals(item.optString("supplier_id"))) {
                    // For example, items with supplier_id "7" get "0" when supplier 7 is deleted;
                    // items of other suppliers are left alone.
                    item.put("supplier_id", "0");
                }
            }
            return "SUCCESS";
        });
        s.actions.put("supplier_item/load", (user, body) -> {
            JSONObject shop = s.ownShop(user, body.optString("shop_id"));
            // Suppliers come newest first, while categories keep the table's order.
            return new JSONObject()
                    .put("suppliers", s.list(s.newestFirst(s.findAll("suppliers", "shop_id", shop.getString("shop_id"))), SUPPLIER_KEYS))
                    .put("categories", s.list(s.findAll("categories", "shop_id", shop.getString("shop_id")), CATEGORY_KEYS));
        });
        s.actions.put("supplier_item/search_items", (user, body) -> {
            JSONObject shop = s.ownShop(user, body.optString("shop_id"));
            List<JSONObject> found = new ArrayList<>();
            // The category defaults to "-1" when the body names none; items are then kept only
            // when their supplier_id equals the body's exactly, so an empty supplier_id in the
            // body matches only items with an empty or missing supplier_id.
            for (JSONObject item : ItemActions.itemsInCategory(s, shop.getString("shop_id"), body.optString("keywords"), body.optString("category_id", "-1"))) {
                if (body.optString("supplier_id").equals(item.optString("supplier_id"))) {
                    found.add(item);
                }
            }
            // item_count counts every match before paging, as note_count does.
            return new JSONObject()
                    .put("item_count", found.size())
                    .put("items", s.list(s.page(found, body), ITEM_KEYS));
        });
    }

    // ---- staff: other users given access to the shop ----

    private static void registerStaff(StandInServer s) {
        s.actions.put("staff/load", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONArray staff = new JSONArray();
            // One entry per access row, each with the user's data attached through userJson; the
            // list is not paged.
            for (JSONObject access : s.findAll("user_shop_accesses", "shop_id", shop.getString("shop_id"))) {
                staff.put(s.pick(access, ACCESS_KEYS).put("user", s.userJson(s.find("users", "user_id", access.getString("user_id")))));
            }
            return staff;
        });
        s.actions.put("staff_search/search_users", (user, body) -> {
            // A user is found by the whole username or email only, so no one can list who has signed up.
            String keyword = body.optString("keyword").trim();
            JSONArray users = new JSONArray();
            // Every user is scanned, but an empty keyword matches no one, and a match needs the
            // whole user_name or email ignoring case, so "ann" finds "Ann" but not "Anna".
            for (JSONObject found : s.table("users")) {
                if (!keyword.isEmpty() && (keyword.equalsIgnoreCase(found.optString("user_name")) || keyword.equalsIgnoreCase(found.optString("email")))) {
                    users.put(s.userJson(found));
                }
            }
            return users;
        });
        s.actions.put("add_staff/add_staff", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            JSONObject staffUser = s.find("users", "user_id", body.optString("staff_user_id"));
            // The reply carries the id "-1" when the user does not exist, is the shop's owner (the
            // shop row's user_id), or already has an access row for this shop, which keeps one
            // access per user and shop.
            if (staffUser == null || staffUser.getString("user_id").equals(shop.getString("user_id"))
                    || access(s, staffUser.getString("user_id"), shop.getString("shop_id")) != null) {
                return new JSONObject().put("user_shop_access_id", "-1");
            }
            JSONObject access = s.insert("user_shop_accesses", "user_shop_access_id", new JSONObject()
                    .put("user_id", staffUser.getString("user_id"))
                    .put("shop_id", shop.getString("shop_id"))
                    .put("store_manager_role", body.optString("store_manager_role", "0"))
                    .put("stock_manager_role", body.optString("stock_manager_role", "0"))
                    .put("sales_role", body.optString("sales_role", "0")));
            return s.pick(access, ACCESS_KEYS);
        });
        s.actions.put("edit_staff/update_shop_access", (user, body) -> {
            JSONObject access = s.shopRow("user_shop_accesses", "user_shop_access_id", body.optString("user_shop_access_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id"));
            // As with adding, a role missing from the body becomes "0" rather than keeping its
            // current value.
            access.put("store_manager_role", body.optString("store_manager_role", "0"));
            access.put("stock_manager_role", body.optString("stock_manager_role", "0"));
            access.put("sales_role", body.optString("sales_role", "0"));
            return "SUCCESS";
        });
        s.actions.put("edit_staff/delete_shop_access", (user, body) -> {
            s.table("user_shop_accesses").remove(s.shopRow("user_shop_accesses", "user_shop_access_id", body.optString("user_shop_access_id"), s.shopOf(user, body.optString("shop_id")).getString("shop_id")));
            return "SUCCESS";
        });
        s.actions.put("staff_sales/load_usernames", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            List<String> names = new ArrayList<>();
            for (JSONObject access : s.findAll("user_shop_accesses", "shop_id", shop.getString("shop_id"))) {
                // Each access row's user is looked up by user_id, and the user's user_name is
                // added to the list.
                names.add(s.find("users", "user_id", access.getString("user_id")).getString("user_name"));
            }
            // Natural String order is case-sensitive, so "Zoe" sorts before "adam".
            Collections.sort(names);
            return new JSONArray(names);
        });
        s.actions.put("staff_sales/search_staff_orders", (user, body) -> {
            // Orders that staff opened in the sales app (source SALES_APP) carry the staff user's
            // user_id; an empty username means every staff member.
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            // The user is looked up by exact user_name; when a username is given but no such user
            // exists, staffUser is null, every order fails the check and the reply is empty.
            JSONObject staffUser = s.find("users", "user_name", body.optString("username"));
            String keywords = body.optString("keywords");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject order : s.findAll("orders", "shop_id", shop.getString("shop_id"))) {
                // An order must come from the sales app, carry a user_id, pass the username
                // filter, and match the keywords in its order_id, customer_name or phone through
                // s.contains.
                if ("SALES_APP".equals(order.optString("source")) && order.has("user_id")
                        && (body.optString("username").isEmpty() || staffUser != null && staffUser.getString("user_id").equals(order.getString("user_id")))
                        && (s.contains(order.optString("order_id"), keywords) || s.contains(order.optString("customer_name"), keywords)
                        || s.contains(order.optString("phone"), keywords))) {
                    found.add(order);
                }
            }
            // order_time is compared as text in reverse, so the newest order comes first when all
            // times share one sortable format.
            found.sort((a, b) -> b.optString("order_time").compareTo(a.optString("order_time")));
            // order_count counts every matching order before paging.
            return new JSONObject()
                    .put("order_count", found.size())
                    .put("orders", s.list(s.page(found, body), ORDER_KEYS));
        });
    }

    // ---- helpers ----

    private static JSONObject access(StandInServer s, String userId, String shopId) {
        // Returns the first access row that links the user to the given shop, or null when there
        // is none; add_staff relies on this to refuse a second access row.
        for (JSONObject access : s.findAll("user_shop_accesses", "user_id", userId)) {
            if (access.optString("shop_id").equals(shopId)) {
                return access;
            }
        }
        return null;
    }
}
