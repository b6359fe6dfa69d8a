/*
 * STAND-IN (see StandInServer): the shop backend's actions for support messages and the user's own account.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support threads are rows of "support_threads" (SupportThreadItem's keys plus shop_id; "unread" is
 * "1" while the shop has not read a message from support), their messages rows of "support_messages"
 * (SupportMessageItem's keys; user_id "0" is support's own). Messages from support come from outside
 * the app (a seed). Verification codes that the stand-in "sends" by mail or text are rows of
 * "verification_codes" (user_id, kind "email" or "phone", country_code, address, code, sent_time):
 * a test reads the code there; each also goes out on the stand-in's output (address and code), where a
 * person reads it off the mail or text.
 */
final class SupportActions {
    /** A new code for the same user and kind is refused this long after the last one (the app counts down as long). */
    private static final long RESEND_WAIT = 60_000;

    private static final String[][] COUNTRY_NUMBERS = {
            {"CN", "中国", "+86"}, {"HK", "香港", "+852"}, {"MO", "澳门", "+853"}, {"TW", "台湾", "+886"},
            {"US", "美国", "+1"}, {"CA", "加拿大", "+1"}, {"GB", "英国", "+44"}, {"AU", "澳大利亚", "+61"},
            {"NZ", "新西兰", "+64"}, {"SG", "新加坡", "+65"}, {"MY", "马来西亚", "+60"}, {"JP", "日本", "+81"},
    };

    private SupportActions() {
    }

    static void register(StandInServer s) {
        // The codes follow from a fixed start, so a new stand-in given the same inputs sends the same codes:
        // a code read off one run of the start command is the one to type in the next.
        Random random = new Random(32);
        // send_message names no shop: the thread goes to the shop whose support list the user last opened.
        Map<String, String> listedShops = new HashMap<>();

        s.actions.put("support/load_threads", (user, body) -> {
            JSONObject shop = s.shopOf(user, body.optString("shop_id"));
            listedShops.put(user.getString("user_id"), shop.getString("shop_id"));
            List<JSONObject> threads = new ArrayList<>(s.findAll("support_threads", "shop_id", shop.getString("shop_id")));
            threads.sort((a, b) -> {
                int byTime = b.optString("last_update_time").compareTo(a.optString("last_update_time"));
                return byTime != 0 ? byTime : Integer.compare(b.optInt("support_thread_id"), a.optInt("support_thread_id"));
            });
            JSONArray page = new JSONArray();
            int offset = Math.max(0, body.optInt("offset"));
            for (int i = offset; i < threads.size() && i < offset + body.optInt("count", 20); i++) {
                page.put(threads.get(i));
            }
            return new JSONObject().put("thread_count", threads.size()).put("threads", page);
        });
        s.actions.put("send_support_message/send_message", (user, body) -> {
            JSONObject shop = s.find("shops", "shop_id", listedShops.get(user.getString("user_id")));
            if (shop == null) {
                shop = s.defaultShop(user);
            }
            if (shop == null) {
                throw new StandInServer.Failure("no shop");
            }
            String now = StandInServer.format(StandInServer.TIME, System.currentTimeMillis());
            JSONObject thread = s.insert("support_threads", "support_thread_id", new JSONObject()
                    .put("shop_id", s.shopOf(user, shop.getString("shop_id")).getString("shop_id"))
                    .put("category", body.optString("category"))
                    .put("create_time", now)
                    .put("last_message", body.optString("message_content"))
                    .put("unread", "0")
                    .put("last_update_time", now));
            addMessage(s, user, thread, body.optString("message_content"), now);
            return thread;
        });
        s.actions.put("reply_support_message/send_message", (user, body) -> {
            JSONObject thread = threadOf(s, user, body.optString("thread_id"));
            String now = StandInServer.format(StandInServer.TIME, System.currentTimeMillis());
            thread.put("last_message", body.optString("message_content")).put("last_update_time", now);
            return addMessage(s, user, thread, body.optString("message_content"), now);
        });
        s.actions.put("support_message/get_messages", (user, body) -> {
            JSONObject thread = threadOf(s, user, body.optString("thread_id"));
            List<JSONObject> messages = new ArrayList<>(s.findAll("support_messages", "support_thread_id", thread.getString("support_thread_id")));
            messages.sort((a, b) -> {
                int byTime = b.optString("create_time").compareTo(a.optString("create_time"));
                return byTime != 0 ? byTime : Integer.compare(b.optInt("support_message_id"), a.optInt("support_message_id"));
            });
            thread.put("unread", "0");
            return new JSONArray(messages);
        });
        s.actions.put("support_message/delete_thread", (user, body) -> {
            JSONObject thread = threadOf(s, user, body.optString("thread_id"));
            s.table("support_messages").removeIf(message -> thread.optString("support_thread_id").equals(message.optString("support_thread_id")));
            s.table("support_threads").remove(thread);
            return "SUCCESS";
        });

        s.actions.put("delete_user/delete", (user, body) -> {
            if (!StandInServer.md5(body.optString("password")).equals(user.getString("password_md5"))) {
                return "INCORR_PASSWORD";
            }
            for (JSONObject shop : s.findAll("shops", "user_id", user.getString("user_id"))) {
                String shopId = shop.getString("shop_id");
                for (JSONObject thread : s.findAll("support_threads", "shop_id", shopId)) {
                    s.table("support_messages").removeIf(message -> thread.optString("support_thread_id").equals(message.optString("support_thread_id")));
                }
                s.table("support_threads").removeIf(thread -> shopId.equals(thread.optString("shop_id")));
                s.table("subscriptions").removeIf(subscription -> shopId.equals(subscription.optString("shop_id")));
                s.table("shops").remove(shop);
            }
            s.table("verification_codes").removeIf(code -> user.optString("user_id").equals(code.optString("user_id")));
            s.table("users").remove(user);
            return "SUCCESS";
        });

        s.actions.put("edit_user_email/send_verification_code", (user, body) -> {
            return sendCode(s, random, user, "email", "", body.optString("email").trim());
        });
        s.actions.put("edit_user_email/update_email", (user, body) -> {
            String email = body.optString("email").trim();
            JSONObject sent = sentCode(s, user, "email", "", email);
            if (sent == null || !sent.getString("code").equals(body.optString("code").trim())) {
                return "INVALID";
            }
            JSONObject holder = s.find("users", "email", email);
            if (holder != null && holder != user) {
                return "EXIST";
            }
            s.table("verification_codes").remove(sent);
            user.put("email", email).put("email_verified", "1");
            return "SUCCESS";
        });

        s.actions.put("edit_user_phone/load", (user, body) -> {
            JSONArray countries = new JSONArray();
            for (String[] country : COUNTRY_NUMBERS) {
                countries.put(new JSONObject().put("country_code", country[0]).put("country_name", country[1]).put("country_number", country[2]));
            }
            return new JSONObject().put("country_numbers", countries);
        });
        s.actions.put("edit_user_phone/send_verification_code_2", (user, body) -> {
            String countryCode = body.optString("country_code");
            String phone = body.optString("phone").trim();
            if (countryNumber(countryCode) == null || !phone.matches("[0-9]{5,15}")) {
                return "INVALID";
            }
            if (phoneHeldByAnother(s, user, countryCode, phone)) {
                return "BLOCKED";
            }
            return sendCode(s, random, user, "phone", countryCode, phone);
        });
        s.actions.put("edit_user_phone/update_phone_2", (user, body) -> {
            String countryCode = body.optString("country_code");
            String phone = body.optString("phone").trim();
            JSONObject sent = sentCode(s, user, "phone", countryCode, phone);
            if (sent == null || !sent.getString("code").equals(body.optString("code").trim())) {
                return "INVALID";
            }
            if (phoneHeldByAnother(s, user, countryCode, phone)) {
                return "BLOCKED";
            }
            s.table("verification_codes").remove(sent);
            user.put("country_code", countryCode).put("country_number", countryNumber(countryCode)).put("mobile_number", phone);
            return "SUCCESS";
        });
    }

    /** The thread that the request names, when it belongs to one of this user's shops. */
    private static JSONObject threadOf(StandInServer s, JSONObject user, String threadId) throws Exception {
        JSONObject thread = s.find("support_threads", "support_thread_id", threadId);
        if (thread == null) {
            throw new StandInServer.Failure("no support thread " + threadId);
        }
        s.shopOf(user, thread.getString("shop_id"));
        return thread;
    }

    private static JSONObject addMessage(StandInServer s, JSONObject user, JSONObject thread, String content, String time) throws Exception {
        return s.insert("support_messages", "support_message_id", new JSONObject()
                .put("support_thread_id", thread.getString("support_thread_id"))
                .put("create_time", time)
                .put("message_content", content)
                .put("user_id", user.getString("user_id")));
    }

    /**
     * Keeps a new six-digit code for the address (what the mail or text carries) and prints it on the
     * stand-in's output, as a mail or text service would deliver it, unless one went out a moment ago.
     */
    private static String sendCode(StandInServer s, Random random, JSONObject user, String kind, String countryCode, String address) throws Exception {
        long now = System.currentTimeMillis();
        for (JSONObject sent : s.findAll("verification_codes", "user_id", user.getString("user_id"))) {
            if (kind.equals(sent.optString("kind")) && now - sent.optLong("sent_time") < RESEND_WAIT) {
                return "WAIT";
            }
        }
        s.table("verification_codes").removeIf(sent -> user.optString("user_id").equals(sent.optString("user_id")) && kind.equals(sent.optString("kind")));
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        s.insert("verification_codes", "verification_code_id", new JSONObject()
                .put("user_id", user.getString("user_id"))
                .put("kind", kind)
                .put("country_code", countryCode)
                .put("address", address)
                .put("code", code)
                .put("sent_time", now));
        System.out.println("stand-in " + (kind.equals("email") ? "mail" : "text") + " to " + (countryNumber(countryCode) + " " + address).trim() + ": verification code " + code);
        return "SUCCESS";
    }

    /** The code last sent to this user for this address, or null. */
    private static JSONObject sentCode(StandInServer s, JSONObject user, String kind, String countryCode, String address) throws Exception {
        for (JSONObject sent : s.findAll("verification_codes", "user_id", user.getString("user_id"))) {
            if (kind.equals(sent.optString("kind")) && countryCode.equals(sent.optString("country_code")) && address.equalsIgnoreCase(sent.optString("address"))) {
                return sent;
            }
        }
        return null;
    }

    private static boolean phoneHeldByAnother(StandInServer s, JSONObject user, String countryCode, String phone) {
        for (JSONObject other : s.findAll("users", "mobile_number", phone)) {
            if (other != user && countryCode.equals(other.optString("country_code"))) {
                return true;
            }
        }
        return false;
    }

    private static String countryNumber(String countryCode) {
        for (String[] country : COUNTRY_NUMBERS) {
            if (country[0].equals(countryCode)) {
                return country[2];
            }
        }
        // A number without a country code (the oldest profile's mobile screen has no country field).
        return countryCode.isEmpty() ? "" : null;
    }
}
