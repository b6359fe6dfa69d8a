/*
 * STAND-IN (see StandInServer): the shop backend's actions for shop settings, shop pages, changing shops, subscription, domain and the shop's appearance.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShopActions {
    /** The site themes that the platform offers (reference data, as the currencies are). */
    private static final String[] SITE_THEMES = {"经典", "简约", "杂志"};
    static final List<String> LANGUAGES = Arrays.asList("ZH_CN", "ZH_TW", "EN", "DE", "IT", "ES", "JA", "FR");
    private static final List<String> PAGE_CODES = Arrays.asList("about_us", "contact_details", "faq");
    /** The most sections a shop page holds (the app's own limit). */
    private static final int PAGE_SECTION_LIMIT = 100;
    /** Uploads larger than this are refused, as the app's hints say (10M). */
    private static final int IMAGE_SIZE_LIMIT = 10 * 1024 * 1024;
    /** The item prices that follow the sale currency when it changes with update_item_price. */
    private static final String[] ITEM_PRICES = {"price", "on_sale_price", "pos_price", "pos_on_sale_price"};

    private ShopActions() {
    }

    static void register(StandInServer s) {
        try {
            for (String name : SITE_THEMES) {
                s.insert("site_themes", "site_theme_id", new JSONObject().put("theme_name", name));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        registerShopSettings(s);
        registerSecurityAndLocalization(s);
        registerChangeShop(s);
        registerShopPages(s);
        registerSubscriptionAndDomain(s);
        registerAppearance(s);
        registerSliders(s);
    }

    // ---- shop settings (ShopActivity and its editors) ----

    private static void registerShopSettings(StandInServer s) {
        setting(s, "shop/update_guest_checkout", "enable_guest_checkout", "enable_guest_checkout", Arrays.asList("0", "1"));
        setting(s, "shop/update_stock_mode", "stock_mode", "stock_mode", Arrays.asList("PLACE_ORDER", "DISABLED"));
        setting(s, "edit_shop_name/update_name", "name", "shop_name", null);
        setting(s, "edit_shop_password/update_password", "password", "passcode", null);
        s.actions.put("edit_shop_code/update_code", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String code = body.optString("code").trim();
            JSONObject holder = s.find("shops", "shop_code", code);
            if (holder != null && holder != shop) {
                return "SHOP_CODE_EXISTS";
            }
            shop.put("shop_code", code);
            return "SUCCESS";
        });
        s.actions.put("edit_shop_temporary_close/update_closed", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            shop.put("closed", body.optString("closed").equals("1") ? "1" : "0");
            shop.put("close_notes", body.optString("close_notes"));
            return "SUCCESS";
        });
        s.actions.put("shop/update_default_shop", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            user.put("default_shop_id", shop.getString("shop_id"));
            for (JSONObject own : s.findAll("shops", "user_id", user.getString("user_id"))) {
                own.put("default_shop", own == shop ? "1" : "0");
            }
            return "SUCCESS";
        });
        s.actions.put("shop/update_sale_currency", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String from = shop.getString("sale_currency");
            String to = body.optString("sale_currency");
            if (!s.isCurrency(to)) {
                throw new StandInServer.Failure("unknown currency " + to);
            }
            if (body.optString("update_item_price").equals("1") && !from.equals(to)) {
                convertItemPrices(s, shop, ExchangePaymentActions.exchangeRate(s, shop, from, to));
            }
            shop.put("sale_currency", to);
            return "SUCCESS";
        });
        s.actions.put("handlers/upload_shop_logo", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String refused = refusedImage(s, body);
            if (refused != null) {
                return new JSONObject().put("upload_state", refused);
            }
            shop.put("shop_logo", keepImage(s, body, "logo-" + shop.getString("shop_id")));
            return new JSONObject().put("upload_state", "SUCCESS").put("image_name", shop.getString("shop_logo"));
        });
    }

    /** An action that sets one of the shop's keys to the request's value (one of the allowed values, when given). */
    private static void setting(StandInServer s, String code, String requestKey, String shopKey, List<String> allowed) {
        s.actions.put(code, (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String value = body.optString(requestKey);
            if (allowed != null && !allowed.contains(value)) {
                throw new StandInServer.Failure("not a value of " + requestKey + ": " + value);
            }
            shop.put(shopKey, value);
            return "SUCCESS";
        });
    }

    private static void convertItemPrices(StandInServer s, JSONObject shop, double rate) throws Exception {
        for (JSONObject item : s.findAll("items", "shop_id", shop.getString("shop_id"))) {
            for (String key : ITEM_PRICES) {
                convert(item, key, rate);
            }
            for (JSONObject variation : s.findAll("item_variations", "item_id", item.getString("item_id"))) {
                convert(variation, "price", rate);
            }
        }
    }

    private static void convert(JSONObject row, String key, double rate) throws Exception {
        double value = row.optDouble(key, Double.NaN);
        if (!Double.isNaN(value)) {
            row.put(key, Math.round(value * rate * 100) / 100.0);
        }
    }

    // ---- security and localization ----

    private static void registerSecurityAndLocalization(StandInServer s) {
        s.actions.put("shop_security/load", (user, body) -> {
            JSONObject security = security(s, s.shopOf(user, body.optString("shop_id")));
            JSONObject out = new JSONObject(security.toString());
            out.remove("shop_id");
            return out;
        });
        s.actions.put("shop_security/update_customer_required_email_verified_before_place_order", (user, body) -> {
            security(s, s.shopOf(user, body.optString("shop_id")))
                    .put("customer_required_email_verified_before_place_order", body.optString("require_email_verified").equals("1") ? "1" : "0");
            return "SUCCESS";
        });
        orderLimit(s, "edit_shop_customer_order_limit/update_order_count_limit", "order_count_limit_per_customer_per_day");
        orderLimit(s, "edit_shop_ip_order_limit/update_order_count_limit", "order_count_limit_per_ip_per_day");
        configuration(s, "shop_localization/update_decimal_point", "decimal_point", Arrays.asList(".", ","));
        configuration(s, "shop_localization/update_currency_symbol_before_amount", "currency_symbol_before_amount", Arrays.asList("0", "1"));
    }

    /** The shop's security settings (shop_security_settings); none set yet means no limits and no email check. */
    private static JSONObject security(StandInServer s, JSONObject shop) throws Exception {
        JSONObject security = s.find("shop_security_settings", "shop_id", shop.getString("shop_id"));
        if (security == null) {
            security = new JSONObject()
                    .put("shop_id", shop.getString("shop_id"))
                    .put("customer_required_email_verified_before_place_order", "0")
                    .put("order_count_limit_per_customer_per_day", "")
                    .put("order_count_limit_per_ip_per_day", "");
            s.table("shop_security_settings").add(security);
        }
        return security;
    }

    /** An order count limit is a whole number of orders a day, or empty for the default. */
    private static void orderLimit(StandInServer s, String code, String key) {
        s.actions.put(code, (user, body) -> {
            String limit = body.optString("order_count_limit").trim();
            if (!limit.matches("[0-9]{0,6}")) {
                return "INVALID_LIMIT";
            }
            security(s, s.shopOf(user, body.optString("shop_id"))).put(key, limit.isEmpty() ? "" : String.valueOf(Integer.parseInt(limit)));
            return "SUCCESS";
        });
    }

    /** Sets one of the shop's money display settings (shop_configurations, read by StandInServer.configuration). */
    private static void configuration(StandInServer s, String code, String key, List<String> allowed) {
        s.actions.put(code, (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            if (!allowed.contains(body.optString(key))) {
                throw new StandInServer.Failure("not a value of " + key + ": " + body.optString(key));
            }
            JSONObject set = s.find("shop_configurations", "shop_id", shop.getString("shop_id"));
            if (set == null) {
                set = new JSONObject().put("shop_id", shop.getString("shop_id"));
                s.table("shop_configurations").add(set);
            }
            set.put(key, body.optString(key));
            return "SUCCESS";
        });
    }

    // ---- changing shops ----

    private static void registerChangeShop(StandInServer s) {
        s.actions.put("change_shop/get_manager_access_shops", (user, body) -> {
            JSONArray shops = new JSONArray(s.findAll("shops", "user_id", user.getString("user_id")));
            for (JSONObject access : s.findAll("user_shop_accesses", "user_id", user.getString("user_id"))) {
                if (access.optString("store_manager_role").equals("1")) {
                    shops.put(s.find("shops", "shop_id", access.getString("shop_id")));
                }
            }
            return shops;
        });
        s.actions.put("change_shop/load_shop_2", (user, body) ->
                s.homeData(user, s.shopOf(user, body.optString("shop_id"))));
        s.actions.put("change_shop/delete_shop", (user, body) -> {
            JSONObject shop = s.ownShop(user, body.optString("shop_id"));
            List<JSONObject> own = s.findAll("shops", "user_id", user.getString("user_id"));
            if (own.size() <= 1) {
                return "LAST";
            }
            String shopId = shop.getString("shop_id");
            s.table("shops").remove(shop);
            own.remove(shop);
            for (String table : new String[] {"subscriptions", "shop_security_settings", "shop_configurations", "shop_page_sections", "shop_sliders", "shop_domains"}) {
                s.table(table).removeAll(s.findAll(table, "shop_id", shopId));
            }
            if (user.getString("default_shop_id").equals(shopId)) {
                user.put("default_shop_id", own.get(0).getString("shop_id"));
                own.get(0).put("default_shop", "1");
            }
            return "SUCCESS";
        });
    }

    // ---- shop pages and their sections ----

    private static void registerShopPages(StandInServer s) {
        s.actions.put("edit_shop_page/load", (user, body) -> {
            JSONArray sections = new JSONArray();
            for (JSONObject section : sections(s, s.shopOf(user, body.optString("shop_id")), body.optString("page_code"))) {
                sections.put(sectionJson(section));
            }
            return new JSONObject().put("data", new JSONObject().put("version", "1").put("sections", sections));
        });
        s.actions.put("edit_shop_page/move_up_section", (user, body) -> moveSection(s, user, body, -1));
        s.actions.put("edit_shop_page/move_down_section", (user, body) -> moveSection(s, user, body, 1));
        s.actions.put("edit_shop_page/delete_section", (user, body) -> {
            s.table("shop_page_sections").remove(section(s, user, body));
            return "SUCCESS";
        });
        s.actions.put("create_shop_page_section/create", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            String type = body.optString("type").toLowerCase();
            if (!Arrays.asList("text", "link", "html").contains(type)) {
                throw new StandInServer.Failure("not a section type: " + type);
            }
            if (sections(s, shop, body.optString("page_code")).size() >= PAGE_SECTION_LIMIT) {
                return new JSONObject().put("create_state", "LIMIT");
            }
            JSONObject section = new JSONObject().put("shop_id", shop.getString("shop_id")).put("page_code", body.optString("page_code")).put("type", type);
            fill(section, body);
            s.insert("shop_page_sections", "section_id", section);
            return new JSONObject().put("create_state", "SUCCESS").put("page_section", sectionJson(section));
        });
        s.actions.put("handlers/upload_shop_page_section_image", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            List<JSONObject> sections = sections(s, shop, body.optString("page_code"));
            String refused = sections.size() >= PAGE_SECTION_LIMIT ? "LIMIT" : refusedImage(s, body);
            if (refused != null) {
                return new JSONObject().put("upload_state", refused);
            }
            JSONObject section = new JSONObject().put("shop_id", shop.getString("shop_id")).put("page_code", body.optString("page_code")).put("type", "image");
            fill(section, body.put("file_name", keepImage(s, body, "page-" + shop.getString("shop_id"))));
            s.insert("shop_page_sections", "section_id", section);
            return new JSONObject().put("upload_state", "SUCCESS").put("page_section", sectionJson(section));
        });
        s.actions.put("edit_shop_page_section/update", (user, body) -> {
            JSONObject section = section(s, user, body);
            if (!section.getString("type").equals(body.optString("type").toLowerCase())) {
                throw new StandInServer.Failure("section " + section.getString("section_id") + " is not of type " + body.optString("type"));
            }
            fill(section, body);
            return "SUCCESS";
        });
        s.actions.put("edit_shop_page_section/update_styles", (user, body) -> {
            section(s, user, body).put("styles", styles(body));
            return "SUCCESS";
        });
        s.actions.put("handlers/upload_updated_shop_page_section_image", (user, body) -> {
            JSONObject section = section(s, user, body);
            String refused = refusedImage(s, body);
            if (refused != null) {
                return new JSONObject().put("upload_state", refused);
            }
            body.put("file_name", keepImage(s, body, "page-" + section.getString("shop_id")));
            body.put("font_weight", section.getJSONObject("styles").getString("font_weight"));
            fill(section, body);
            return new JSONObject().put("upload_state", "SUCCESS").put("file_name", body.getString("file_name"));
        });
    }

    /** The sections of one of the shop's pages, in page order (the order of the table). */
    private static List<JSONObject> sections(StandInServer s, JSONObject shop, String pageCode) throws Exception {
        if (!PAGE_CODES.contains(pageCode)) {
            throw new StandInServer.Failure("no shop page " + pageCode);
        }
        List<JSONObject> sections = new ArrayList<>();
        for (JSONObject section : s.findAll("shop_page_sections", "shop_id", shop.getString("shop_id"))) {
            if (section.getString("page_code").equals(pageCode)) {
                sections.add(section);
            }
        }
        return sections;
    }

    /** The section that the request names on its page of the shop. */
    private static JSONObject section(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        for (JSONObject section : sections(s, s.shopOf(user, body.optString("shop_id")), body.optString("page_code"))) {
            if (section.getString("section_id").equals(body.optString("section_id"))) {
                return section;
            }
        }
        throw new StandInServer.Failure("no section " + body.optString("section_id"));
    }

    /** Swaps the section with its neighbour on the page (-1 above, 1 below). */
    private static Object moveSection(StandInServer s, JSONObject user, JSONObject body, int step) throws Exception {
        JSONObject section = section(s, user, body);
        List<JSONObject> sections = sections(s, s.shopOf(user, body.optString("shop_id")), body.optString("page_code"));
        int at = sections.indexOf(section);
        if (at + step < 0 || at + step >= sections.size()) {
            throw new StandInServer.Failure("section " + section.getString("section_id") + " can't move further");
        }
        List<JSONObject> table = s.table("shop_page_sections");
        Collections.swap(table, table.indexOf(section), table.indexOf(sections.get(at + step)));
        return "SUCCESS";
    }

    /** Sets a section's styles and content from the request, by the section's type. */
    private static void fill(JSONObject section, JSONObject body) throws Exception {
        section.put("styles", styles(body));
        switch (section.getString("type")) {
            case "link":
                section.put("content", new JSONObject().put("link_url", body.optString("link_url"))
                        .put("link_text", body.optString("link_text")).put("target", body.optString("target")));
                break;
            case "image":
                section.put("content", new JSONObject().put("file_name", body.getString("file_name")));
                break;
            default:
                section.put("content", body.optString("content"));
                break;
        }
    }

    private static JSONObject styles(JSONObject body) throws Exception {
        return new JSONObject().put("margin_top", body.optString("margin_top"))
                .put("margin_bottom", body.optString("margin_bottom")).put("font_weight", body.optString("font_weight"));
    }

    /** A section as ShopPageSectionItem reads it. */
    private static JSONObject sectionJson(JSONObject section) throws Exception {
        return new JSONObject().put("section_id", section.getString("section_id")).put("type", section.getString("type"))
                .put("styles", section.getJSONObject("styles")).put("content", section.get("content"));
    }

    // ---- subscription and domain ----

    private static void registerSubscriptionAndDomain(StandInServer s) {
        s.actions.put("shop_subscription/load", (user, body) -> s.subscription(s.shopOf(user, body.optString("shop_id"))));
        s.actions.put("domain/load", (user, body) -> {
            JSONObject shop = siteShop(s, user, body);
            JSONObject shopDomain = s.find("shop_domains", "shop_id", shop.getString("shop_id"));
            JSONObject data = new JSONObject().put("shop_domain", shopDomain == null ? new JSONObject().put("shop_domain_id", "-1") : shopDomain);
            if (shopDomain != null) {
                JSONObject userDomain = new JSONObject().put("user_domain_id", "-1");
                for (JSONObject owned : s.findAll("user_domains", "user_id", shop.getString("user_id"))) {
                    if (owned.getString("domain").equalsIgnoreCase(shopDomain.getString("domain"))) {
                        userDomain = owned;
                    }
                }
                data.put("user_domain", userDomain);
            }
            JSONArray completed = new JSONArray();
            for (JSONObject order : s.findAll("domain_register_orders", "shop_id", shop.getString("shop_id"))) {
                if (order.optString("order_status").equals("COMPLETED")) {
                    completed.put(order);
                }
            }
            return data.put("completed_domain_register_orders", completed);
        });
        s.actions.put("domain/search_domain", (user, body) -> {
            siteShop(s, user, body);
            String domain = body.optString("domain");
            boolean taken = s.find("shop_domains", "domain", domain) != null || s.find("user_domains", "domain", domain) != null;
            return new JSONObject().put("domain_available", taken ? "0" : "1");
        });
    }

    /**
     * The shop that the request names, when its site subscription or trial (or enterprise one) is
     * valid: the site features are refused otherwise, as the app's own check says.
     */
    private static JSONObject siteShop(StandInServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject shop = s.shopOf(user, body.optString("shop_id"));
        JSONObject subscription = s.subscription(shop);
        String today = StandInServer.format(StandInServer.DAY, System.currentTimeMillis());
        for (String key : new String[] {"site_expiry", "trial_expiry", "enterprise_expiry", "enterprise_trial_expiry"}) {
            if (!subscription.isNull(key) && subscription.getString(key).compareTo(today) > 0) {
                return shop;
            }
        }
        throw new StandInServer.Failure("shop " + shop.getString("shop_id") + " has no valid site subscription");
    }

    // ---- appearance ----

    private static void registerAppearance(StandInServer s) {
        s.actions.put("shop_appearance/load", (user, body) -> {
            siteShop(s, user, body);
            return new JSONObject().put("site_themes", new JSONArray(s.table("site_themes")));
        });
        s.actions.put("shop_appearance/update_site_theme_id", (user, body) -> {
            JSONObject shop = siteShop(s, user, body);
            if (s.find("site_themes", "site_theme_id", body.optString("site_theme_id")) == null) {
                throw new StandInServer.Failure("no site theme " + body.optString("site_theme_id"));
            }
            shop.put("site_theme_id", body.optString("site_theme_id"));
            return "SUCCESS";
        });
        s.actions.put("shop_appearance/update_shop_language", (user, body) -> {
            JSONObject shop = siteShop(s, user, body);
            if (!LANGUAGES.contains(body.optString("language"))) {
                throw new StandInServer.Failure("not a shop language: " + body.optString("language"));
            }
            shop.put("shop_language", body.optString("language"));
            return "SUCCESS";
        });
        s.actions.put("edit_shop_announcement/update_announcement", (user, body) -> {
            siteShop(s, user, body).put("site_announcement", body.optString("announcement"));
            return "SUCCESS";
        });
    }

    // ---- sliders (shop_sliders, one list for each slider key) ----

    private static void registerSliders(StandInServer s) {
        for (String[] kind : new String[][] {{"shop_slider_desktop", "SITE_DESKTOP_HOME", "enable_site_desktop_slider"},
                {"shop_slider_mobile", "SITE_MOBILE_HOME", "enable_site_mobile_slider"}}) {
            s.actions.put(kind[0] + "/get_sliders", (user, body) -> new JSONArray(sliders(s, siteShop(s, user, body), kind[1])));
            s.actions.put(kind[0] + "/update_enabled", (user, body) -> {
                siteShop(s, user, body).put(kind[2], body.optString("enable_slider").equals("1") ? "1" : "0");
                return "SUCCESS";
            });
            s.actions.put(kind[0] + "/move_up_slider", (user, body) -> {
                List<JSONObject> sliders = sliders(s, siteShop(s, user, body), kind[1]);
                int at = sliders.indexOf(s.find("shop_sliders", "shop_slider_id", body.optString("shop_slider_id")));
                if (at <= 0) {
                    throw new StandInServer.Failure("slider " + body.optString("shop_slider_id") + " can't move up");
                }
                Collections.swap(sliders, at, at - 1);
                number(sliders);
                return "SUCCESS";
            });
        }
        s.actions.put("edit_shop_slider/update_slider_link", (user, body) -> {
            JSONObject shop = siteShop(s, user, body);
            JSONObject slider = s.find("shop_sliders", "shop_slider_id", body.optString("shop_slider_id"));
            if (slider == null || !slider.getString("shop_id").equals(shop.getString("shop_id"))) {
                throw new StandInServer.Failure("no slider " + body.optString("shop_slider_id"));
            }
            slider.put("slider_link", body.optString("slider_link"));
            return "SUCCESS";
        });
        s.actions.put("edit_shop_slider/delete_slider", (user, body) -> {
            List<JSONObject> sliders = sliders(s, siteShop(s, user, body), body.optString("slider_key"));
            for (JSONObject slider : sliders) {
                if (slider.getString("image_name").equals(body.optString("image_name"))) {
                    s.table("shop_sliders").remove(slider);
                    sliders.remove(slider);
                    number(sliders);
                    return "SUCCESS";
                }
            }
            throw new StandInServer.Failure("no slider with image " + body.optString("image_name"));
        });
        s.actions.put("handlers/upload_shop_slider_image", (user, body) -> {
            JSONObject shop = siteShop(s, user, body);
            List<JSONObject> sliders = sliders(s, shop, body.optString("slider_key"));
            String refused = refusedImage(s, body);
            if (refused != null) {
                return new JSONObject().put("upload_state", refused);
            }
            JSONObject slider = new JSONObject()
                    .put("shop_id", shop.getString("shop_id"))
                    .put("slider_key", body.getString("slider_key"))
                    .put("image_name", keepImage(s, body, "slider-" + shop.getString("shop_id")))
                    .put("slider_link", body.optString("slider_link"));
            s.insert("shop_sliders", "shop_slider_id", slider);
            int position = Math.max(0, Math.min(sliders.size(), body.optInt("position", sliders.size()) - 1));
            sliders.add(position, slider);
            number(sliders);
            return new JSONObject().put("upload_state", "SUCCESS").put("shop_slider", slider);
        });
    }

    /** The shop's sliders under one key, by position. */
    private static List<JSONObject> sliders(StandInServer s, JSONObject shop, String sliderKey) throws Exception {
        if (!sliderKey.equals("SITE_DESKTOP_HOME") && !sliderKey.equals("SITE_MOBILE_HOME")) {
            throw new StandInServer.Failure("no slider key " + sliderKey);
        }
        List<JSONObject> sliders = new ArrayList<>();
        for (JSONObject slider : s.findAll("shop_sliders", "shop_id", shop.getString("shop_id"))) {
            if (slider.getString("slider_key").equals(sliderKey)) {
                sliders.add(slider);
            }
        }
        sliders.sort((a, b) -> Integer.compare(a.optInt("position"), b.optInt("position")));
        return sliders;
    }

    /** Positions 1, 2, ... in the list's order. */
    private static void number(List<JSONObject> sliders) throws Exception {
        for (int i = 0; i < sliders.size(); i++) {
            sliders.get(i).put("position", String.valueOf(i + 1));
        }
    }

    // ---- uploaded images ----

    /** Why an uploaded image is refused (the upload_state), or null when it is a JPEG or PNG of at most 10M. */
    private static String refusedImage(StandInServer s, JSONObject body) throws Exception {
        byte[] image = body.has("file_name") ? s.images.get(body.getString("file_name")) : null;
        if (image == null || ImageIO.read(new ByteArrayInputStream(image)) == null) {
            return "INVALID_FORMAT";
        }
        return image.length > IMAGE_SIZE_LIMIT ? "FILE_SIZE_EXCEED" : null;
    }

    /** Keeps the uploaded image under a name of the stand-in's own (what the resource URLs serve) and returns it. */
    private static String keepImage(StandInServer s, JSONObject body, String prefix) throws Exception {
        String name = prefix + "-" + body.getString("file_name");
        s.images.put(name, s.images.remove(body.getString("file_name")));
        return name;
    }
}
