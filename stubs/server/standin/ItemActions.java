/*
 * STAND-IN (see StandInServer): the shop backend's actions for the item list, item search, creating items, and categories.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items live in "items" (ItemItem's keys plus shop_id), their variations in "item_variations"
 * (ItemVariationItem's keys), description sections in "item_description_items" (ItemDescriptionItem's
 * keys plus item_id), images in "item_images" (ItemImageItem's keys) and categories in "categories"
 * (CategoryItem's keys plus shop_id). Other sections read them through the static helpers below.
 */
final class ItemActions {
    private ItemActions() {
    }

    /** Most description sections an item holds (ItemDescriptionActivity adds up to 20). */
    private static final int MAX_DESCRIPTION_ITEMS = 20;
    /** Most variations an item holds (CreateItemActivity sends at most 100). */
    private static final int MAX_VARIATIONS = 100;

    static void register(StandInServer s) {
        s.actions.put("item/get_items", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            return itemPage(s, shopItems(s, body.optString("shop_id"), "", "-1"), body);
        });

        s.actions.put("search_item/load", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            return new JSONObject().put("categories", pickerCategories(s, body.optString("shop_id")));
        });
        s.actions.put("search_item/search_items", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            List<JSONObject> items = shopItems(s, body.optString("shop_id"), body.optString("keywords"), body.optString("category_id", "-1"));
            // The oldest version's list (activities/ItemsActivity) also filters by the item's state.
            String state = body.optString("item_state");
            items.removeIf(item -> !state.isEmpty() && !itemState(s, item).equals(state));
            return itemPage(s, items, body);
        });
        s.actions.put("search_item/search_items_by_sku", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            JSONArray items = new JSONArray();
            for (JSONObject item : shopItems(s, body.optString("shop_id"), "", "-1")) {
                if (hasSku(s, item, body.optString("sku").trim())) {
                    items.put(itemJson(s, item));
                }
            }
            return new JSONObject().put("items", items);
        });

        s.actions.put("create_item/load", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            return new JSONObject()
                    .put("suppliers", body.optInt("load_suppliers") == 1 ? new JSONArray(s.findAll("suppliers", "shop_id", shopId)) : new JSONArray())
                    .put("categories", pickerCategories(s, shopId))
                    .put("postage_templates", new JSONArray(s.findAll("item_postage_templates", "shop_id", shopId)))
                    .put("shop_taxes", new JSONArray(s.findAll("shop_taxes", "shop_id", shopId)));
        });
        s.actions.put("create_item/create_item_2", (user, body) -> createItem(s, user, body));
        s.actions.put("create_item/update_variation_images", (user, body) -> {
            JSONObject item = itemOf(s, user, body);
            JSONArray values = body.optJSONArray("variation_value");
            JSONArray images = body.optJSONArray("variation_image");
            for (int i = 0; values != null && images != null && i < values.length() && i < images.length(); i++) {
                for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                    if (variation.getString("variation_value").equals(text(values, i))) {
                        variation.put("image_name", text(images, i));
                    }
                }
            }
            return "SUCCESS";
        });
        s.actions.put("create_item_variation/create_variation", (user, body) -> {
            JSONObject item = itemOf(s, user, body);
            List<JSONObject> variations = s.findAll("item_variations", "item_id", item.getString("item_id"));
            String value = body.optString("value");
            for (JSONObject variation : variations) {
                if (variation.getString("variation_value").equals(value)) {
                    return new JSONObject().put("item_variation_id", "0");
                }
            }
            if (variations.size() >= MAX_VARIATIONS) {
                return new JSONObject().put("item_variation_id", "-2");
            }
            return addVariation(s, item.getString("item_id"), value, text(body, "image_name"), body.optDouble("price", 0),
                    body.optDouble("stock", 0), text(body, "postage_template_id"), body.optDouble("weight", 0), text(body, "sku"),
                    body.optDouble("on_sale_price", 0), text(body, "on_sale_expiry_date"), body.optDouble("purchase_price", 0));
        });

        s.actions.put("add_item_description_text/add_text", (user, body) ->
                addDescriptionItem(s, itemOf(s, user, body), "text", text(body, "text_content"), "", "", ""));
        s.actions.put("add_item_description_video/add_video", (user, body) ->
                addDescriptionItem(s, itemOf(s, user, body), "video", "", "", text(body, "video_provider"), text(body, "video_url")));

        // Image uploads: the image is already kept under "file_name", which the item resource URL serves;
        // it becomes the thumbnail when the app marks it so (is_thumbnail).
        s.actions.put("handlers/upload_item_image", (user, body) -> {
            JSONObject item = itemOf(s, user, body);
            String name = body.getString("file_name");
            JSONObject image = s.insert("item_images", "item_image_id", new JSONObject()
                    .put("item_id", item.getString("item_id"))
                    .put("image_name", name));
            if (body.optString("is_thumbnail").equals("1")) {
                item.put("thumbnail", name);
            }
            return new JSONObject()
                    .put("upload_state", "SUCCESS")
                    .put("image_id", image.getString("item_image_id"))
                    .put("image_name", name)
                    .put("is_thumbnail", item.getString("thumbnail").equals(name) ? "1" : "0");
        });
        s.actions.put("handlers/upload_item_description_image", (user, body) -> {
            JSONObject item = itemOf(s, user, body);
            String section = addDescriptionItem(s, item, "image", "", body.getString("file_name"), "", "");
            if (section.equals("LIMIT")) {
                throw new StandInServer.Failure("description limit reached");
            }
            return new JSONObject()
                    .put("upload_state", "SUCCESS")
                    .put("section_id", section)
                    .put("image_name", body.getString("file_name"));
        });

        registerCategoryActions(s);
    }

    private static void registerCategoryActions(StandInServer s) {
        s.actions.put("category/get_categories", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            return categoriesJson(s, body.optString("shop_id"));
        });
        s.actions.put("category/update_categories_position", (user, body) -> {
            s.shopOf(user, body.optString("shop_id"));
            JSONArray ids = body.optJSONArray("category_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject category = categoryOf(s, body.optString("shop_id"), text(ids, i));
                if (category != null) {
                    category.put("position", String.valueOf(i + 1));
                }
            }
            return "SUCCESS";
        });
        s.actions.put("create_category/add_category", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String name = body.optString("category_name").trim();
            String parentId = body.optString("parent_category_id", "0");
            if (nameTaken(s, shopId, name, null)) {
                return new JSONObject().put("category_id", "0");
            }
            if (!parentId.equals("0")) {
                JSONObject parent = categoryOf(s, shopId, parentId);
                if (parent == null || !parent.getString("parent_category_id").equals("0")) {
                    return new JSONObject().put("category_id", "-3");
                }
            }
            int last = 0;
            for (JSONObject other : s.findAll("categories", "shop_id", shopId)) {
                last = Math.max(last, other.optInt("position"));
            }
            JSONObject category = s.insert("categories", "category_id", new JSONObject()
                    .put("shop_id", shopId)
                    .put("category_name", name)
                    .put("parent_category_id", parentId)
                    .put("position", String.valueOf(last + 1)));
            return categoryJson(category);
        });
        s.actions.put("edit_category/update_category", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            JSONObject category = categoryOf(s, shopId, body.optString("category_id"));
            if (category == null) {
                throw new StandInServer.Failure("no category " + body.optString("category_id"));
            }
            String name = body.optString("category_name").trim();
            String parentId = body.optString("parent_category_id", "0");
            if (parentId.equals(category.getString("category_id"))) {
                return "SELF_PARENT";
            }
            if (nameTaken(s, shopId, name, category.getString("category_id"))) {
                return "EXIST";
            }
            if (!parentId.equals("0")) {
                JSONObject parent = categoryOf(s, shopId, parentId);
                if (parent == null || !parent.getString("parent_category_id").equals("0")
                        || !s.findAll("categories", "parent_category_id", category.getString("category_id")).isEmpty()) {
                    return "EXCEED_TWO_LEVEL";
                }
            }
            category.put("category_name", name).put("parent_category_id", parentId);
            return "SUCCESS";
        });
        s.actions.put("edit_category/delete_category", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            JSONObject category = categoryOf(s, shopId, body.optString("category_id"));
            if (category == null) {
                throw new StandInServer.Failure("no category " + body.optString("category_id"));
            }
            if (!s.findAll("categories", "parent_category_id", category.getString("category_id")).isEmpty()) {
                return "HAS_CHILDREN";
            }
            for (JSONObject item : s.findAll("items", "shop_id", shopId)) {
                if (item.optString("category_id").equals(category.getString("category_id"))) {
                    item.put("category_id", "0");
                }
            }
            s.table("categories").remove(category);
            return "SUCCESS";
        });
    }

    // ---- shared helpers (other sections call these) ----

    /** The item row as ItemItem reads it: its keys with its variations, description sections and expiring records. */
    static JSONObject itemJson(StandInServer s, JSONObject row) throws Exception {
        JSONObject item = new JSONObject(row.toString());
        item.remove("shop_id");
        String itemId = row.getString("item_id");
        item.put("item_variations", new JSONArray(s.findAll("item_variations", "item_id", itemId)));
        JSONArray descriptions = new JSONArray();
        for (JSONObject section : s.findAll("item_description_items", "item_id", itemId)) {
            JSONObject out = new JSONObject(section.toString());
            out.remove("item_id");
            descriptions.put(out);
        }
        item.put("item_description_items", descriptions);
        item.put("expiring_items", new JSONArray(s.findAll("expiring_items", "item_id", itemId)));
        item.put("item_state", itemState(s, row));
        return item;
    }

    /**
     * The item's state as the oldest version's screens name it: 已下架 (suspended), 断货中 (no stock
     * left in the item or any variation, where the shop's stock mode is PLACE_ORDER), 推荐 (featured)
     * or 销售中.
     */
    static String itemState(StandInServer s, JSONObject row) {
        if (row.optString("suspended").equals("1")) {
            return "已下架";
        }
        JSONObject shop = s.find("shops", "shop_id", row.optString("shop_id"));
        if (shop != null && shop.optString("stock_mode").equals("PLACE_ORDER")) {
            List<JSONObject> variations = s.findAll("item_variations", "item_id", row.optString("item_id"));
            boolean inStock = variations.isEmpty() && row.optDouble("stock", 0) > 0;
            for (JSONObject variation : variations) {
                inStock = inStock || variation.optDouble("stock", 0) > 0;
            }
            if (!inStock) {
                return "断货中";
            }
        }
        return row.optString("featured").equals("1") ? "推荐" : "销售中";
    }

    /** The item's images in upload order, as ItemImageItem reads them. */
    static JSONArray imagesJson(StandInServer s, String itemId) {
        return new JSONArray(s.findAll("item_images", "item_id", itemId));
    }

    /** The shop's item rows, newest first, whose name or SKU holds the keywords and whose category (or its parent) is categoryId ("-1": any). */
    static List<JSONObject> shopItems(StandInServer s, String shopId, String keywords, String categoryId) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String words = keywords == null ? "" : keywords.trim().toLowerCase(Locale.ROOT);
        for (JSONObject item : s.findAll("items", "shop_id", shopId)) {
            boolean wordsMatch = words.isEmpty() || item.optString("item_name").toLowerCase(Locale.ROOT).contains(words)
                    || item.optString("sku").toLowerCase(Locale.ROOT).contains(words);
            if (wordsMatch && inCategory(s, shopId, item, categoryId)) {
                rows.add(item);
            }
        }
        Collections.reverse(rows);
        return rows;
    }

    /** The shop's item rows, newest first, whose name or SKU holds the keywords and whose own category is categoryId ("-1": any). */
    static List<JSONObject> itemsInCategory(StandInServer s, String shopId, String keywords, String categoryId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : s.newestFirst(s.findAll("items", "shop_id", shopId))) {
            if ((categoryId.equals("-1") || categoryId.equals(item.optString("category_id")))
                    && (s.contains(item.optString("item_name"), keywords) || s.contains(item.optString("sku"), keywords))) {
                found.add(item);
            }
        }
        return found;
    }

    /** The shop's categories in their position order, as CategoryItem reads them. */
    static JSONArray categoriesJson(StandInServer s, String shopId) throws Exception {
        List<JSONObject> rows = new ArrayList<>(s.findAll("categories", "shop_id", shopId));
        rows.sort((a, b) -> Integer.compare(a.optInt("position"), b.optInt("position")));
        JSONArray list = new JSONArray();
        for (JSONObject row : rows) {
            list.put(categoryJson(row));
        }
        return list;
    }

    /** The categories an item can be put in, for SelectItemCategoryActivity: "0" (no category) first, then the shop's. */
    static JSONArray pickerCategories(StandInServer s, String shopId) throws Exception {
        JSONArray list = new JSONArray().put(new JSONObject()
                .put("category_id", "0")
                .put("category_name", "未分类")
                .put("parent_category_id", "0")
                .put("position", "0"));
        JSONArray stored = categoriesJson(s, shopId);
        for (int i = 0; i < stored.length(); i++) {
            list.put(stored.get(i));
        }
        return list;
    }

    /** The item that body's item_id names, in the shop that body's shop_id names, when this user may work in it. */
    static JSONObject itemOf(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        JSONObject item = s.find("items", "item_id", body.optString("item_id"));
        if (item == null || !item.getString("shop_id").equals(shopId)) {
            throw new StandInServer.Failure("no item " + body.optString("item_id"));
        }
        return item;
    }

    // ---- this section's own work ----

    private static Object createItem(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        String name = body.optString("name").trim();
        for (JSONObject other : s.findAll("items", "shop_id", shopId)) {
            if (other.getString("item_name").equalsIgnoreCase(name)) {
                return new JSONObject().put("item_id", "0");
            }
        }
        JSONObject item = s.insert("items", "item_id", new JSONObject()
                .put("shop_id", shopId)
                .put("item_name", name)
                .put("category_id", body.optString("category_id", "0"))
                .put("price", body.optDouble("price", 0))
                .put("pos_item_name", JSONObject.NULL)
                .put("pos_price", JSONObject.NULL)
                .put("on_sale_price", body.optDouble("onsale_price", 0))
                .put("on_sale_expiry_date", text(body, "onsale_expiry_date"))
                .put("pos_on_sale_price", JSONObject.NULL)
                .put("pos_on_sale_expiry_date", JSONObject.NULL)
                .put("postage", "0")
                .put("postage_template_id", body.optString("postage_template_id", "0"))
                .put("weight", body.optDouble("weight", 0))
                .put("stock", body.optDouble("stock", 0))
                .put("low_stock_threshold", "0")
                .put("sku", text(body, "sku").trim())
                .put("purchase_price", body.optDouble("purchase_price", 0))
                .put("supplier_id", body.optString("supplier_id", "0"))
                .put("shop_tax_id", body.optString("shop_tax_id", "0"))
                .put("thumbnail", "")
                .put("featured", body.optString("featured", "0"))
                .put("popular", "0")
                .put("sell_by_weight", body.optString("sell_by_weight", "0"))
                .put("suspended", "0")
                .put("freeshipping_excluded", "0")
                .put("item_description_supported", "1"));
        JSONArray values = body.optJSONArray("variation_value");
        for (int i = 0; values != null && i < values.length(); i++) {
            addVariation(s, item.getString("item_id"), text(values, i), "", number(body, "variation_price", i),
                    number(body, "variation_stock", i), text(body.optJSONArray("variation_postage_template_id"), i),
                    number(body, "variation_weight", i), text(body.optJSONArray("variation_sku"), i),
                    number(body, "variation_onsale_price", i), text(body.optJSONArray("variation_onsale_expiry_date"), i),
                    number(body, "variation_purchase_price", i));
        }
        return itemJson(s, item);
    }

    private static JSONObject addVariation(StandInServer s, String itemId, String value, String imageName, double price, double stock,
                                           String postageTemplateId, double weight, String sku, double onSalePrice,
                                           String onSaleExpiryDate, double purchasePrice) throws Exception {
        return s.insert("item_variations", "item_variation_id", new JSONObject()
                .put("item_id", itemId)
                .put("variation_value", value)
                .put("image_name", imageName)
                .put("price", price)
                .put("pos_price", JSONObject.NULL)
                .put("on_sale_price", onSalePrice)
                .put("pos_on_sale_price", JSONObject.NULL)
                .put("on_sale_expiry_date", onSaleExpiryDate)
                .put("pos_on_sale_expiry_date", JSONObject.NULL)
                .put("postage", "0")
                .put("postage_template_id", postageTemplateId.isEmpty() ? "0" : postageTemplateId)
                .put("weight", weight)
                .put("stock", stock)
                .put("low_stock_threshold", "0")
                .put("sku", sku.trim())
                .put("purchase_price", purchasePrice));
    }

    /** Stores a description section after the item's others; its id, or "LIMIT" when the item is full. */
    private static String addDescriptionItem(StandInServer s, JSONObject item, String type, String text, String imageName,
                                             String videoProvider, String videoUrl) throws Exception {
        if (s.findAll("item_description_items", "item_id", item.getString("item_id")).size() >= MAX_DESCRIPTION_ITEMS) {
            return "LIMIT";
        }
        return s.insert("item_description_items", "section_id", new JSONObject()
                .put("item_id", item.getString("item_id"))
                .put("content_type", type)
                .put("text_content", text)
                .put("image_name", imageName)
                .put("video_provider", videoProvider)
                .put("video_url", videoUrl)).getString("section_id");
    }

    /** The page of item rows that body's offset and count (20 unless given) ask for, as the item lists read it. */
    static JSONObject itemPage(StandInServer s, List<JSONObject> rows, JSONObject body) throws Exception {
        int offset = Math.max(0, body.optInt("offset", 0));
        int count = body.optInt("count", 20);
        JSONArray items = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + count; i++) {
            items.put(itemJson(s, rows.get(i)));
        }
        return new JSONObject().put("item_count", rows.size()).put("items", items);
    }

    private static boolean inCategory(StandInServer s, String shopId, JSONObject item, String categoryId) throws Exception {
        String own = item.optString("category_id", "0");
        if (categoryId == null || categoryId.equals("-1") || categoryId.equals(own)) {
            return true;
        }
        JSONObject category = categoryOf(s, shopId, own);
        return category != null && categoryId.equals(category.getString("parent_category_id"));
    }

    /** Whether the item or one of its variations has this SKU, letter case aside. */
    static boolean hasSku(StandInServer s, JSONObject item, String sku) {
        if (sku.isEmpty()) {
            return false;
        }
        if (item.optString("sku").equalsIgnoreCase(sku)) {
            return true;
        }
        for (JSONObject variation : s.findAll("item_variations", "item_id", item.optString("item_id"))) {
            if (variation.optString("sku").equalsIgnoreCase(sku)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject categoryOf(StandInServer s, String shopId, String categoryId) {
        JSONObject category = s.find("categories", "category_id", categoryId);
        return category != null && category.optString("shop_id").equals(shopId) ? category : null;
    }

    private static boolean nameTaken(StandInServer s, String shopId, String name, String exceptId) {
        for (JSONObject other : s.findAll("categories", "shop_id", shopId)) {
            if (other.optString("category_name").equalsIgnoreCase(name) && !other.optString("category_id").equals(exceptId)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject categoryJson(JSONObject row) throws Exception {
        return new JSONObject()
                .put("category_id", row.getString("category_id"))
                .put("category_name", row.getString("category_name"))
                .put("parent_category_id", row.getString("parent_category_id"))
                .put("position", row.optString("position", "0"));
    }

    /** A text field of the request; "" for a missing or null one. */
    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key);
    }

    private static String text(JSONArray list, int i) {
        return list == null || list.isNull(i) ? "" : list.optString(i);
    }

    private static double number(JSONObject body, String key, int i) {
        JSONArray list = body.optJSONArray(key);
        return list == null ? 0 : list.optDouble(i, 0);
    }
}
