/*
 * STAND-IN (see StandInServer): the shop backend's actions for postage settings.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shop's delivery regions are rows of "delivery_regions" (DeliveryRegionItem's keys), its flat-rate
 * and weight postages rows of "flat_rate_postages" and "weight_postages" (FlatRatePostageItem's and
 * WeightPostageItem's keys; delivery_region_id "0" is the shop-wide default), its item postage
 * templates rows of "item_postage_templates" (ItemPostageTemplateItem's keys) with their lines in
 * "item_postage_template_items" (ItemPostageTemplateItemItem's keys plus shop_id; region "0" is the
 * template's default line), and its pickup locations rows of "pickup_locations" (PickupLocationItem's
 * keys plus shop_id). The calculation method and the pick-up switch are kept on the shop's row.
 * Items and their variations name a template by postage_template_id, "0" for none.
 */
final class PostageActions {
    private static final String[] METHODS = {"DISABLED", "ITEM", "FLAT", "WEIGHT"};
    private static final int REGION_LIMIT = 100;
    private static final int TEMPLATE_LIMIT = 100;
    private static final int PICKUP_LOCATION_LIMIT = 50;

    private PostageActions() {
    }

    static void register(StandInServer s) {
        s.actions.put("postage_setting/load", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            return new JSONObject()
                    .put("postage_calculation_method", shop.optString("postage_calculation_method", "DISABLED"))
                    .put("delivery_regions", regions(s, shop));
        });
        s.actions.put("postage_setting/update_enable_pick_up", (user, body) -> {
            s.shopOf(user, body.optString("shop_id")).put("enable_pick_up", body.optString("enable_pick_up").equals("1") ? "1" : "0");
            return "SUCCESS";
        });
        s.actions.put("postage_calculate/update_postage_calculation_method", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String method = body.optString("postage_calculation_method");
            if (!Arrays.asList(METHODS).contains(method)) {
                throw new StandInServer.Failure("unknown postage calculation method " + method);
            }
            shop.put("postage_calculation_method", method);
            return "SUCCESS";
        });
        registerRegions(s);
        registerFlatRatePostages(s);
        registerWeightPostages(s);
        registerTemplates(s);
        registerPickupLocations(s);
    }

    // ---- delivery regions ----

    private static void registerRegions(StandInServer s) {
        s.actions.put("create_delivery_region/add_delivery_region", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String name = body.optString("region_name").trim();
            List<JSONObject> regions = s.findAll("delivery_regions", "shop_id", shopId);
            if (named(regions, "region_name", name, null) != null) {
                return new JSONObject().put("delivery_region_id", "0");
            }
            if (regions.size() >= REGION_LIMIT) {
                return new JSONObject().put("delivery_region_id", "-2");
            }
            return s.insert("delivery_regions", "delivery_region_id", new JSONObject().put("shop_id", shopId).put("region_name", name));
        });
        s.actions.put("edit_delivery_region/update_delivery_region", (user, body) -> {
            JSONObject region = owned(s, user, body, "delivery_regions", "delivery_region_id", "delivery_region_id");
            String name = body.optString("region_name").trim();
            if (named(s.findAll("delivery_regions", "shop_id", region.getString("shop_id")), "region_name", name, region) != null) {
                return "EXIST";
            }
            region.put("region_name", name);
            return "SUCCESS";
        });
        s.actions.put("edit_delivery_region/delete_delivery_region", (user, body) -> {
            JSONObject region = owned(s, user, body, "delivery_regions", "delivery_region_id", "delivery_region_id");
            String regionId = region.getString("delivery_region_id");
            if (!s.findAll("item_postage_template_items", "delivery_region_id", regionId).isEmpty()) {
                return "EXIST";
            }
            // the region's own flat-rate and weight postages go with it
            s.table("flat_rate_postages").removeIf(row -> row.optString("delivery_region_id").equals(regionId));
            s.table("weight_postages").removeIf(row -> row.optString("delivery_region_id").equals(regionId));
            s.table("delivery_regions").remove(region);
            return "SUCCESS";
        });
    }

    private static JSONArray regions(StandInServer s, JSONObject shop) throws Exception {
        return new JSONArray(s.findAll("delivery_regions", "shop_id", shop.getString("shop_id")));
    }

    // ---- flat-rate postage ----

    private static void registerFlatRatePostages(StandInServer s) {
        s.actions.put("edit_flat_rate_postage/load", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            return new JSONObject()
                    .put("regions", regions(s, shop))
                    .put("flat_rate_postages", new JSONArray(s.findAll("flat_rate_postages", "shop_id", shop.getString("shop_id"))));
        });
        s.actions.put("edit_flat_rate_postage/create_default_postage", (user, body) ->
                addRegionPostage(s, user, body, "flat_rate_postages", "flat_rate_postage_id", "0"));
        StandInServer.Action update = (user, body) -> {
            owned(s, user, body, "flat_rate_postages", "flat_rate_postage_id", "flat_rate_postage_id").put("postage", body.optDouble("postage", 0));
            return "SUCCESS";
        };
        s.actions.put("edit_flat_rate_postage/update_postage", update);
        s.actions.put("create_flat_rate_postage_item/create_postage_item", (user, body) ->
                addRegionPostage(s, user, body, "flat_rate_postages", "flat_rate_postage_id", body.optString("region_id")));
        s.actions.put("edit_flat_rate_postage_item/update_postage_item", update);
        s.actions.put("edit_flat_rate_postage_item/delete_postage_item", (user, body) -> {
            s.table("flat_rate_postages").remove(owned(s, user, body, "flat_rate_postages", "flat_rate_postage_id", "flat_rate_postage_id"));
            return "SUCCESS";
        });
    }

    // ---- weight postage ----

    private static void registerWeightPostages(StandInServer s) {
        s.actions.put("edit_weight_postage/load", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            return new JSONObject()
                    .put("regions", regions(s, shop))
                    .put("weight_postages", new JSONArray(s.findAll("weight_postages", "shop_id", shop.getString("shop_id"))));
        });
        s.actions.put("edit_weight_postage/create_default_postage", (user, body) ->
                addRegionPostage(s, user, body, "weight_postages", "weight_postage_id", "0"));
        StandInServer.Action update = (user, body) -> {
            weightFigures(owned(s, user, body, "weight_postages", "weight_postage_id", "weight_postage_id"), body);
            return "SUCCESS";
        };
        s.actions.put("edit_weight_postage/update_postage", update);
        s.actions.put("create_weight_postage_item/create_postage_item", (user, body) ->
                addRegionPostage(s, user, body, "weight_postages", "weight_postage_id", body.optString("region_id")));
        s.actions.put("edit_weight_postage_item/update_postage_item", update);
        s.actions.put("edit_weight_postage_item/delete_postage_item", (user, body) -> {
            s.table("weight_postages").remove(owned(s, user, body, "weight_postages", "weight_postage_id", "weight_postage_id"));
            return "SUCCESS";
        });
    }

    private static JSONObject weightFigures(JSONObject row, JSONObject body) throws Exception {
        return row.put("base", body.optDouble("base", 1))
                .put("base_postage", body.optDouble("base_postage", 0))
                .put("additional", body.optDouble("additional", 0))
                .put("additional_postage", body.optDouble("additional_postage", 0));
    }

    /**
     * A flat-rate or weight postage of the shop for a region ("0": the shop-wide default). A region
     * that already has one gives id "0" (a default already stored is changed instead), and one that
     * is not the shop's gives "-1".
     */
    private static JSONObject addRegionPostage(StandInServer s, JSONObject user, JSONObject body, String table, String idKey, String regionId) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        JSONObject region = s.find("delivery_regions", "delivery_region_id", regionId);
        if (!regionId.equals("0") && (region == null || !region.getString("shop_id").equals(shopId))) {
            return new JSONObject().put(idKey, "-1");
        }
        JSONObject row = null;
        for (JSONObject stored : s.findAll(table, "shop_id", shopId)) {
            if (stored.getString("delivery_region_id").equals(regionId)) {
                row = stored;
            }
        }
        if (row != null && !regionId.equals("0")) {
            return new JSONObject().put(idKey, "0");
        }
        if (row == null) {
            row = s.insert(table, idKey, new JSONObject().put("shop_id", shopId).put("delivery_region_id", regionId));
        }
        return table.equals("weight_postages") ? weightFigures(row, body) : row.put("postage", body.optDouble("postage", 0));
    }

    // ---- item postage templates ----

    private static void registerTemplates(StandInServer s) {
        s.actions.put("item_postage_template/get_templates", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> templates = new ArrayList<>(s.findAll("item_postage_templates", "shop_id", shopId));
            Collections.reverse(templates);
            int offset = Math.max(0, body.optInt("offset", 0));
            int count = Math.max(0, body.optInt("count", 20));
            JSONArray page = new JSONArray();
            for (int i = offset; i < templates.size() && i < offset + count; i++) {
                page.put(templates.get(i));
            }
            return new JSONObject().put("postage_template_count", templates.size()).put("postage_templates", page);
        });
        s.actions.put("create_item_postage_template/load", (user, body) ->
                new JSONObject().put("regions", regions(s, s.shopOf(user, body.optString("shop_id")))));
        s.actions.put("create_item_postage_template/create_template", (user, body) -> createTemplate(s, user, body));
        s.actions.put("edit_item_postage_template/load", (user, body) -> {
            JSONObject template = template(s, user, body);
            return new JSONObject()
                    .put("regions", regions(s, s.find("shops", "shop_id", template.getString("shop_id"))))
                    .put("template_items", new JSONArray(s.findAll("item_postage_template_items", "item_postage_template_id", template.getString("item_postage_template_id"))));
        });
        s.actions.put("edit_item_postage_template/update_template", (user, body) -> {
            JSONObject template = template(s, user, body);
            String name = body.optString("template_name").trim();
            if (named(s.findAll("item_postage_templates", "shop_id", template.getString("shop_id")), "template_name", name, template) != null) {
                return "EXIST";
            }
            template.put("template_name", name);
            JSONObject defaultLine = null;
            for (JSONObject line : lines(s, template)) {
                if (line.getString("delivery_region_id").equals("0")) {
                    defaultLine = line;
                }
            }
            if (defaultLine == null) {
                defaultLine = s.insert("item_postage_template_items", "item_postage_template_item_id", new JSONObject()
                        .put("shop_id", template.getString("shop_id"))
                        .put("item_postage_template_id", template.getString("item_postage_template_id"))
                        .put("delivery_region_id", "0"));
            }
            lineFigures(defaultLine, body.optString("base"), body.optDouble("base_postage", 0),
                    body.optString("additional"), body.optDouble("additional_postage", 0));
            return "SUCCESS";
        });
        s.actions.put("edit_item_postage_template/delete_template", (user, body) -> {
            JSONObject template = template(s, user, body);
            String templateId = template.getString("item_postage_template_id");
            s.table("item_postage_template_items").removeIf(line -> line.optString("item_postage_template_id").equals(templateId));
            s.table("item_postage_templates").remove(template);
            // items and variations that used the template are left with none, as the item screens show it
            for (JSONObject item : s.findAll("items", "shop_id", template.getString("shop_id"))) {
                if (item.optString("postage_template_id").equals(templateId)) {
                    item.put("postage_template_id", "0");
                }
                for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                    if (variation.optString("postage_template_id").equals(templateId)) {
                        variation.put("postage_template_id", "0");
                    }
                }
            }
            return "SUCCESS";
        });
        s.actions.put("create_item_postage_template_item/create_template_item", (user, body) -> {
            JSONObject template = template(s, user, body);
            String regionId = body.optString("region_id");
            JSONObject region = s.find("delivery_regions", "delivery_region_id", regionId);
            if (region == null || !region.getString("shop_id").equals(template.getString("shop_id"))) {
                return new JSONObject().put("item_postage_template_item_id", "-1");
            }
            for (JSONObject line : lines(s, template)) {
                if (line.getString("delivery_region_id").equals(regionId)) {
                    return new JSONObject().put("item_postage_template_item_id", "0");
                }
            }
            return line(s, template, regionId, body.optString("base"), body.optDouble("base_postage", 0),
                    body.optString("additional"), body.optDouble("additional_postage", 0));
        });
        s.actions.put("edit_item_postage_template_item/update_template_item", (user, body) -> {
            lineFigures(templateLine(s, user, body), body.optString("base"), body.optDouble("base_postage", 0),
                    body.optString("additional"), body.optDouble("additional_postage", 0));
            return "SUCCESS";
        });
        s.actions.put("edit_item_postage_template_item/delete_template_item", (user, body) -> {
            s.table("item_postage_template_items").remove(templateLine(s, user, body));
            return "SUCCESS";
        });
    }

    /**
     * A template with its default line (region "0") and a line for each region given, all as the
     * arrays region_id, base, base_postage, additional and additional_postage hold them. A name that
     * the shop already has gives id "0"; past the shop's limit, "-2".
     */
    private static Object createTemplate(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        String name = body.optString("template_name").trim();
        List<JSONObject> templates = s.findAll("item_postage_templates", "shop_id", shopId);
        if (named(templates, "template_name", name, null) != null) {
            return new JSONObject().put("item_postage_template_id", "0");
        }
        if (templates.size() >= TEMPLATE_LIMIT) {
            return new JSONObject().put("item_postage_template_id", "-2");
        }
        JSONArray regionIds = body.optJSONArray("region_id");
        if (regionIds == null || regionIds.length() == 0 || !regionIds.getString(0).equals("0")) {
            throw new StandInServer.Failure("a template starts with its default line");
        }
        JSONObject template = s.insert("item_postage_templates", "item_postage_template_id",
                new JSONObject().put("shop_id", shopId).put("template_name", name));
        for (int i = 0; i < regionIds.length(); i++) {
            line(s, template, regionIds.getString(i), body.getJSONArray("base").getString(i),
                    body.getJSONArray("base_postage").optDouble(i, 0), body.getJSONArray("additional").getString(i),
                    body.getJSONArray("additional_postage").optDouble(i, 0));
        }
        return template;
    }

    private static JSONObject line(StandInServer s, JSONObject template, String regionId, String base, double basePostage,
                                   String additional, double additionalPostage) throws Exception {
        JSONObject line = new JSONObject()
                .put("shop_id", template.getString("shop_id"))
                .put("item_postage_template_id", template.getString("item_postage_template_id"))
                .put("delivery_region_id", regionId);
        lineFigures(line, base, basePostage, additional, additionalPostage);
        return s.insert("item_postage_template_items", "item_postage_template_item_id", line);
    }

    /** Item counts are kept as the text sent (empty: 1 item in the base, 0 added), postages as numbers. */
    private static void lineFigures(JSONObject line, String base, double basePostage, String additional, double additionalPostage) throws Exception {
        line.put("base", base.trim().isEmpty() ? "1" : base.trim())
                .put("base_postage", basePostage)
                .put("additional", additional.trim().isEmpty() ? "0" : additional.trim())
                .put("additional_postage", additionalPostage);
    }

    private static List<JSONObject> lines(StandInServer s, JSONObject template) throws Exception {
        return s.findAll("item_postage_template_items", "item_postage_template_id", template.getString("item_postage_template_id"));
    }

    /** The template that template_id names, in a shop that the user may work in. */
    private static JSONObject template(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        return owned(s, user, body, "item_postage_templates", "item_postage_template_id", "template_id");
    }

    /** The line that template_item_id names, of the template that template_id names. */
    private static JSONObject templateLine(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject template = template(s, user, body);
        JSONObject line = s.find("item_postage_template_items", "item_postage_template_item_id", body.optString("template_item_id"));
        if (line == null || !line.getString("item_postage_template_id").equals(template.getString("item_postage_template_id"))) {
            throw new StandInServer.Failure("no template line " + body.optString("template_item_id"));
        }
        return line;
    }

    // ---- pickup locations ----

    private static void registerPickupLocations(StandInServer s) {
        s.actions.put("pickup_location/get_pickup_location", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            List<JSONObject> locations = new ArrayList<>(s.findAll("pickup_locations", "shop_id", shopId));
            Collections.reverse(locations);
            return new JSONArray(locations);
        });
        s.actions.put("create_pickup_location/add_pickup_location", (user, body) -> {
            String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
            String name = body.optString("location_name").trim();
            List<JSONObject> locations = s.findAll("pickup_locations", "shop_id", shopId);
            if (named(locations, "location_name", name, null) != null) {
                return new JSONObject().put("pickup_location_id", "0");
            }
            if (locations.size() >= PICKUP_LOCATION_LIMIT) {
                return new JSONObject().put("pickup_location_id", "-2");
            }
            return s.insert("pickup_locations", "pickup_location_id", new JSONObject()
                    .put("shop_id", shopId)
                    .put("location_name", name)
                    .put("location_details", body.optString("location_details").trim()));
        });
        s.actions.put("edit_pickup_location/update_pickup_location", (user, body) -> {
            JSONObject location = owned(s, user, body, "pickup_locations", "pickup_location_id", "location_id");
            String name = body.optString("location_name").trim();
            if (named(s.findAll("pickup_locations", "shop_id", location.getString("shop_id")), "location_name", name, location) != null) {
                return "EXIST";
            }
            location.put("location_name", name).put("location_details", body.optString("location_details").trim());
            return "SUCCESS";
        });
        s.actions.put("edit_pickup_location/delete_pickup_location", (user, body) -> {
            s.table("pickup_locations").remove(owned(s, user, body, "pickup_locations", "pickup_location_id", "location_id"));
            return "SUCCESS";
        });
    }

    // ---- shared ----

    /** The row of the table whose idKey is the request's idField, when it belongs to the request's shop. */
    private static JSONObject owned(StandInServer s, JSONObject user, JSONObject body, String table, String idKey, String idField) throws Exception {
        String shopId = s.shopOf(user, body.optString("shop_id")).getString("shop_id");
        JSONObject row = s.find(table, idKey, body.optString(idField));
        if (row == null || !row.optString("shop_id").equals(shopId)) {
            throw new StandInServer.Failure("no " + idKey + " " + body.optString(idField) + " in shop " + shopId);
        }
        return row;
    }

    /** The row other than the given one whose key holds this name, letter case aside. */
    private static JSONObject named(List<JSONObject> rows, String key, String name, JSONObject other) {
        for (JSONObject row : rows) {
            if (row != other && row.optString(key).toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return row;
            }
        }
        return null;
    }
}
