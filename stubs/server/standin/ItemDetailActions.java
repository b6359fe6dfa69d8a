/*
 * STAND-IN (see StandInServer): the shop backend's actions for item details and the item edit screens.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works on the rows that ItemActions keeps (items, item_variations, item_description_items,
 * item_images). An edit of one field names the item by item_id and, where it may be a variation,
 * the variation by its value in item_variation ("" for the item itself). Every change of stock is
 * logged in "item_stock_logs" (ItemStockLogItem's keys plus shop_id), newest last.
 */
final class ItemDetailActions {
    private ItemDetailActions() {
    }

    static void register(StandInServer s) {
        registerDetails(s);
        registerFieldEdits(s);
        registerVariations(s);
        registerDescription(s);
    }

    // ---- the details screen ----

    private static void registerDetails(StandInServer s) {
        s.actions.put("item_details/load", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String shopId = item.getString("shop_id");
            return new JSONObject()
                    .put("item_images", ItemActions.imagesJson(s, item.getString("item_id")))
                    .put("suppliers", body.optInt("load_suppliers") == 1 ? new JSONArray(s.findAll("suppliers", "shop_id", shopId)) : new JSONArray())
                    .put("categories", ItemActions.pickerCategories(s, shopId))
                    .put("postage_templates", new JSONArray(s.findAll("item_postage_templates", "shop_id", shopId)))
                    .put("shop_taxes", new JSONArray(s.findAll("shop_taxes", "shop_id", shopId)));
        });
        s.actions.put("item_details/update_item_category_id", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String categoryId = body.optString("category_id", "0");
            if (!categoryId.equals("0")) {
                s.shopRow("categories", "category_id", categoryId, item.getString("shop_id"));
            }
            item.put("category_id", categoryId);
            return "SUCCESS";
        });
        s.actions.put("item_details/update_item_postage_template_id", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            item.put("postage_template_id", templateId(s, item, body.optString("postage_template_id", "0")));
            return "SUCCESS";
        });
        s.actions.put("item_details/update_item_shop_tax_id", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String taxId = body.optString("shop_tax_id", "0");
            if (!taxId.equals("0")) {
                s.shopRow("shop_taxes", "shop_tax_id", taxId, item.getString("shop_id"));
            }
            item.put("shop_tax_id", taxId);
            return "SUCCESS";
        });
        s.actions.put("item_details/update_item_supplier_id", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String supplierId = body.optString("supplier_id", "0");
            if (!supplierId.equals("0")) {
                s.shopRow("suppliers", "supplier_id", supplierId, s.ownShop(user, item.getString("shop_id")).getString("shop_id"));
            }
            item.put("supplier_id", supplierId);
            return "SUCCESS";
        });
        s.actions.put("item_details/update_item_featured", (user, body) -> setFlag(s, user, body, "featured"));
        s.actions.put("item_details/update_item_sell_by_weight", (user, body) -> setFlag(s, user, body, "sell_by_weight"));
        s.actions.put("item_details/update_item_suspended", (user, body) -> setFlag(s, user, body, "suspended"));

        s.actions.put("item_details/update_item_thumbnail", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String thumbnail = body.optString("thumbnail");
            if (imageNamed(s, item, thumbnail) == null) {
                return "NOT_FOUND";
            }
            item.put("thumbnail", thumbnail);
            return "SUCCESS";
        });
        s.actions.put("item_details/update_item_images_position", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            JSONArray ids = body.optJSONArray("image_ids");
            List<JSONObject> images = s.findAll("item_images", "item_id", item.getString("item_id"));
            List<JSONObject> ordered = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                for (JSONObject image : images) {
                    if (image.getString("item_image_id").equals(ids.optString(i)) && !ordered.contains(image)) {
                        ordered.add(image);
                    }
                }
            }
            for (JSONObject image : images) {
                if (!ordered.contains(image)) {
                    ordered.add(image);
                }
            }
            // The item's images are read back in their order in the table.
            s.table("item_images").removeAll(images);
            s.table("item_images").addAll(ordered);
            return "SUCCESS";
        });
        s.actions.put("item_details/delete_item_image", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String name = body.optString("image_name");
            JSONObject image = imageNamed(s, item, name);
            if (image == null) {
                return "NOT_FOUND";
            }
            s.table("item_images").remove(image);
            if (item.optString("thumbnail").equals(name)) {
                item.put("thumbnail", "");
            }
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                if (variation.optString("image_name").equals(name)) {
                    variation.put("image_name", "");
                }
            }
            return "SUCCESS";
        });
        s.actions.put("item_details/delete_item", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String itemId = item.getString("item_id");
            for (String table : new String[]{"item_variations", "item_description_items", "item_images", "expiring_items"}) {
                s.table(table).removeAll(s.findAll(table, "item_id", itemId));
            }
            s.table("items").remove(item);
            return "SUCCESS";
        });
    }

    // ---- one field of the item or of one variation, or of all variations at once ----

    private static void registerFieldEdits(StandInServer s) {
        s.actions.put("edit_item_name/update_name", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String name = body.optString("item_name").trim();
            if (name.isEmpty()) {
                return "ERROR";
            }
            for (JSONObject other : s.findAll("items", "shop_id", item.getString("shop_id"))) {
                if (other != item && other.optString("item_name").equalsIgnoreCase(name)) {
                    return "EXIST";
                }
            }
            item.put("item_name", name);
            return "SUCCESS";
        });
        s.actions.put("edit_item_popular/update_popular", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            if (!body.optString("popular").trim().matches("-?\\d+")) {
                return "ERROR";
            }
            item.put("popular", String.valueOf(Integer.parseInt(body.optString("popular").trim())));
            return "SUCCESS";
        });

        s.actions.put("edit_item_price/update_price", (user, body) ->
                setField(s, user, body, "price", money(body.optDouble("price"))));
        s.actions.put("edit_item_price/bulk_update_price", (user, body) ->
                setAll(s, user, body, "price", money(body.optDouble("price"))));
        s.actions.put("edit_item_price/bulk_update_price_by_rate", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            double rate = body.optDouble("price_rate");
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                variation.put("price", money(variation.optDouble("price", 0) * rate));
            }
            return "SUCCESS";
        });
        s.actions.put("edit_item_purchase_price/update_purchase_price", (user, body) ->
                setField(s, user, body, "purchase_price", money(body.optDouble("purchase_price"))));
        s.actions.put("edit_item_purchase_price/bulk_update_purchase_price", (user, body) ->
                setAll(s, user, body, "purchase_price", money(body.optDouble("purchase_price"))));
        s.actions.put("edit_item_weight/update_weight", (user, body) ->
                setField(s, user, body, "weight", body.optDouble("weight")));
        s.actions.put("edit_item_weight/bulk_update_weight", (user, body) ->
                setAll(s, user, body, "weight", body.optDouble("weight")));
        s.actions.put("edit_item_sku/update_sku", (user, body) ->
                setField(s, user, body, "sku", body.optString("sku").trim()));
        s.actions.put("edit_item_sku/bulk_update_sku", (user, body) ->
                setAll(s, user, body, "sku", body.optString("sku").trim()));
        // The item's own postage (the older versions' EditItemPostageActivity), kept as text with two decimals.
        s.actions.put("edit_item_on_sale/update_on_sale", (user, body) -> {
            JSONObject row = rowOf(s, ItemActions.itemOf(s, user, body), body.optString("item_variation"));
            row.put("on_sale_price", money(body.optDouble("price"))).put("on_sale_expiry_date", body.optString("expiry_date"));
            return "SUCCESS";
        });
        s.actions.put("edit_item_on_sale/bulk_update_on_sale", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                variation.put("on_sale_price", money(body.optDouble("price"))).put("on_sale_expiry_date", body.optString("expiry_date"));
            }
            return "SUCCESS";
        });

        s.actions.put("item_postage_template_id/update_postage_template_id", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            rowOf(s, item, body.optString("item_variation")).put("postage_template_id", templateId(s, item, body.optString("postage_template_id", "0")));
            return "SUCCESS";
        });
        s.actions.put("item_postage_template_id/bulk_update_postage_template_id", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            return setAll(s, user, body, "postage_template_id", templateId(s, item, body.optString("postage_template_id", "0")));
        });

        s.actions.put("edit_item_stock/update_stock", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            String value = body.optString("item_variation");
            setStock(s, item, rowOf(s, item, value), value, body.optDouble("stock"));
            return "SUCCESS";
        });
        s.actions.put("edit_item_stock/bulk_update_stock", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                setStock(s, item, variation, variation.getString("variation_value"), body.optDouble("stock"));
            }
            return "SUCCESS";
        });
        s.actions.put("item_stock_log/get_stock_log", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            List<JSONObject> logs = new ArrayList<>(s.findAll("item_stock_logs", "item_id", item.getString("item_id")));
            Collections.reverse(logs);
            int offset = Math.max(0, body.optInt("offset", 0));
            JSONArray page = new JSONArray();
            for (int i = offset; i < logs.size() && i < offset + body.optInt("count", 20); i++) {
                JSONObject log = new JSONObject(logs.get(i).toString());
                log.remove("shop_id");
                page.put(log);
            }
            return new JSONObject().put("stock_log_count", logs.size()).put("stock_log", page);
        });
    }

    // ---- variations ----

    private static void registerVariations(StandInServer s) {
        s.actions.put("edit_item_variation/update_variation_2", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            JSONObject variation = variationById(s, item, body.optString("variation_id"));
            String value = body.optString("value").trim();
            for (JSONObject other : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                if (other != variation && other.getString("variation_value").equals(value)) {
                    return "EXIST";
                }
            }
            String imageName = body.optString("image_name");
            if (!imageName.isEmpty() && imageNamed(s, item, imageName) == null) {
                return "ERROR";
            }
            variation.put("variation_value", value)
                    .put("image_name", imageName)
                    .put("price", money(body.optDouble("price", 0)))
                    .put("postage_template_id", templateId(s, item, body.optString("postage_template_id", "0")))
                    .put("weight", body.optDouble("weight", 0))
                    .put("sku", body.optString("sku").trim())
                    .put("on_sale_price", money(body.optDouble("on_sale_price", 0)))
                    .put("on_sale_expiry_date", body.optString("on_sale_expiry_date"))
                    .put("purchase_price", money(body.optDouble("purchase_price", 0)));
            setStock(s, item, variation, value, body.optDouble("stock", 0));
            return "SUCCESS";
        });
        s.actions.put("edit_item_variation/delete_variation", (user, body) -> {
            JSONObject item = ItemActions.itemOf(s, user, body);
            s.table("item_variations").remove(variationById(s, item, body.optString("variation_id")));
            return "SUCCESS";
        });
    }

    // ---- description sections ----

    private static void registerDescription(StandInServer s) {
        s.actions.put("edit_item_description_text/update_text", (user, body) -> {
            JSONObject section = sectionOf(s, ItemActions.itemOf(s, user, body), body.optString("section_id"));
            if (section == null || body.optString("text_content").isEmpty()) {
                return "ERROR";
            }
            section.put("text_content", body.optString("text_content"));
            return "SUCCESS";
        });
        s.actions.put("edit_item_description_video/update_video", (user, body) -> {
            JSONObject section = sectionOf(s, ItemActions.itemOf(s, user, body), body.optString("section_id"));
            if (section == null || body.optString("video_url").isEmpty()) {
                return "ERROR";
            }
            section.put("video_provider", body.optString("video_provider")).put("video_url", body.optString("video_url"));
            return "SUCCESS";
        });
        s.actions.put("item_description/move_up_section", (user, body) -> moveSection(s, user, body, -1));
        s.actions.put("item_description/move_down_section", (user, body) -> moveSection(s, user, body, 1));
        s.actions.put("item_description/delete_section", (user, body) -> {
            JSONObject section = sectionOf(s, ItemActions.itemOf(s, user, body), body.optString("section_id"));
            if (section == null) {
                return "NOT_FOUND";
            }
            s.table("item_description_items").remove(section);
            return "SUCCESS";
        });
        // Image upload: the new image is already kept under "file_name", which the item resource URL serves.
        s.actions.put("handlers/upload_updated_item_description_image", (user, body) -> {
            JSONObject section = sectionOf(s, ItemActions.itemOf(s, user, body), body.optString("section_id"));
            if (section == null) {
                return new JSONObject().put("upload_state", "NOT_FOUND");
            }
            section.put("image_name", body.getString("file_name"));
            return new JSONObject().put("upload_state", "SUCCESS").put("image_name", body.getString("file_name"));
        });
    }

    // ---- helpers ----

    /** "0" (no template) or one of the shop's postage templates. */
    private static String templateId(StandInServer s, JSONObject item, String templateId) throws Exception {
        if (!templateId.equals("0")) {
            s.shopRow("item_postage_templates", "item_postage_template_id", templateId, item.getString("shop_id"));
        }
        return templateId;
    }

    /** Sets a "0"/"1" flag of the item (any value but "1" is "0"). */
    private static Object setFlag(StandInServer s, JSONObject user, JSONObject body, String key) throws Exception {
        ItemActions.itemOf(s, user, body).put(key, body.optString(key).equals("1") ? "1" : "0");
        return "SUCCESS";
    }

    /** The item itself for "", else its variation of that value. */
    private static JSONObject rowOf(StandInServer s, JSONObject item, String variationValue) throws Exception {
        if (variationValue.isEmpty()) {
            return item;
        }
        for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
            if (variation.getString("variation_value").equals(variationValue)) {
                return variation;
            }
        }
        throw new StandInServer.Failure("no variation " + variationValue);
    }

    private static JSONObject variationById(StandInServer s, JSONObject item, String variationId) throws Exception {
        JSONObject variation = s.find("item_variations", "item_variation_id", variationId);
        if (variation == null || !variation.optString("item_id").equals(item.getString("item_id"))) {
            throw new StandInServer.Failure("no variation " + variationId);
        }
        return variation;
    }

    private static Object setField(StandInServer s, JSONObject user, JSONObject body, String key, Object value) throws Exception {
        rowOf(s, ItemActions.itemOf(s, user, body), body.optString("item_variation")).put(key, value);
        return "SUCCESS";
    }

    /** Sets the field of every variation of the item (the item's own field is left). */
    private static Object setAll(StandInServer s, JSONObject user, JSONObject body, String key, Object value) throws Exception {
        JSONObject item = ItemActions.itemOf(s, user, body);
        for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
            variation.put(key, value);
        }
        return "SUCCESS";
    }

    /** Sets the stock of the item or a variation and logs the change by hand, when there is one. */
    private static void setStock(StandInServer s, JSONObject item, JSONObject row, String variationValue, double stock) throws Exception {
        double before = row.optDouble("stock", 0);
        row.put("stock", stock);
        if (stock != before) {
            s.insert("item_stock_logs", "item_stock_log_id", new JSONObject()
                    .put("shop_id", item.getString("shop_id"))
                    .put("item_id", item.getString("item_id"))
                    .put("item_variation", variationValue)
                    .put("stock_change", Math.round((stock - before) * 1000) / 1000.0)
                    .put("stock", stock)
                    .put("type", "MANUAL_UPDATE")
                    .put("associate_id", "")
                    .put("log_time", StandInServer.format(StandInServer.TIME, System.currentTimeMillis())));
        }
    }

    private static JSONObject imageNamed(StandInServer s, JSONObject item, String imageName) {
        for (JSONObject image : s.findAll("item_images", "item_id", item.optString("item_id"))) {
            if (image.optString("image_name").equals(imageName)) {
                return image;
            }
        }
        return null;
    }

    private static JSONObject sectionOf(StandInServer s, JSONObject item, String sectionId) {
        JSONObject section = s.find("item_description_items", "section_id", sectionId);
        return section != null && section.optString("item_id").equals(item.optString("item_id")) ? section : null;
    }

    /** Swaps the section with the item's one before (-1) or after (1) it; the sections are read back in table order. */
    private static Object moveSection(StandInServer s, JSONObject user, JSONObject body, int step) throws Exception {
        JSONObject item = ItemActions.itemOf(s, user, body);
        JSONObject section = sectionOf(s, item, body.optString("section_id"));
        List<JSONObject> sections = s.findAll("item_description_items", "item_id", item.getString("item_id"));
        int index = sections.indexOf(section);
        if (section == null || index + step < 0 || index + step >= sections.size()) {
            return "ERROR";
        }
        List<JSONObject> table = s.table("item_description_items");
        Collections.swap(table, table.indexOf(section), table.indexOf(sections.get(index + step)));
        return "SUCCESS";
    }

    private static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
