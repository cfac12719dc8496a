/*
 * Stand-in for the shop's web service (web_service/go.php on the shop's server) and its uploaded
 * files, for running the app on machines that cannot reach that server. It is NOT the real server:
 * it keeps its state in memory, seeded from stubs/backend/data.json, and loses it when it stops.
 * The methods and their request and answer shapes are listed in BackendServer.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The shop's data and the go.php methods that read and change it. Every method answers the text
 * its caller in the app parses. One instance per server; calls are serialised.
 */
final class ShopService {

    /** Page size of items, search, comments and notifications (the app stops paging below it). */
    static final int PAGE = 20;
    private static final String[] LANGS = {"ar", "en"};
    /** A mail address whose parts around the dots are never empty, as a mail filter checks ("a..b@x.com" fails). */
    private static final Pattern MAIL = Pattern.compile("^[^@\\s.]+(\\.[^@\\s.]+)*@[^@\\s.]+(\\.[^@\\s.]+)+$");
    /** User fields that never leave the server. */
    private static final Set<String> PRIVATE_USER_KEYS = new HashSet<>(Arrays.asList(
            "password", "device_id", "google_id", "fake"));
    /** Request keys of register and update_profile that are not extra register fields. */
    private static final Set<String> USER_REQUEST_KEYS = new HashSet<>(Arrays.asList(
            "method", "id", "name", "phone", "password", "email", "device_id", "type", "active", "google_id",
            "file_data", "file_name", "photo", "image", "created", "fake"));

    private final JSONObject settings;
    private final List<JSONObject> banners, menu, icons, categories, items, users, comments, likes,
            statuses, orders, notifications, partners, said, branches, faqs, forms, registerFields,
            teams, social, chat, messages, submissions;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Verification codes by mail or phone, as last sent by send_code. */
    private final Map<String, String> codes = new HashMap<>();
    /** The code last sent to this mail or phone by send_code, or null. */
    String codeSentTo(String mailOrPhone) {
        return codes.get(mailOrPhone.toLowerCase(Locale.ROOT));
    }

    /** Uploaded files by "folder/name". */
    private final Map<String, byte[]> uploads = new HashMap<>();

    ShopService(JSONObject data) throws JSONException {
        settings = data.getJSONObject("settings");
        banners = list(data, "banners");
        menu = list(data, "menu");
        icons = list(data, "icons");
        categories = list(data, "categories");
        items = list(data, "items");
        users = list(data, "users");
        comments = list(data, "comments");
        likes = list(data, "likes");
        statuses = list(data, "order_statuses");
        orders = list(data, "orders");
        notifications = list(data, "notifications");
        partners = list(data, "partners");
        said = list(data, "said_about_us");
        branches = list(data, "branches");
        faqs = list(data, "faqs");
        forms = list(data, "forms");
        registerFields = list(data, "register_fields");
        teams = list(data, "teams");
        social = list(data, "social_media");
        chat = list(data, "chat");
        messages = list(data, "messages");
        submissions = list(data, "form_submissions");
    }

    /** The live settings object that `setting` answers; a caller may change a setting. */
    synchronized JSONObject settings() {
        return settings;
    }

    /** Turns a branch on or off, as the shop's admin would; `branches` with active 1 lists only those on. */
    synchronized void setBranchActive(int id, boolean active) throws JSONException {
        byId(branches, id).put("active", active ? 1 : 0);
    }

    synchronized void removeBanner(int id) {
        banners.removeIf(banner -> banner.optInt("id") == id);
    }

    /** An uploaded file, or null. */
    synchronized byte[] upload(String folder, String name) {
        return uploads.get(folder + "/" + name);
    }

    /**
     * Runs one go.php request. selfUrl is this server's base URL ("http://host:port/"), used where
     * the app expects an absolute file URL.
     */
    synchronized String call(JSONObject req, String selfUrl) throws JSONException {
        String method = req.optString("method", "");
        switch (method) {
            case "setting": return setting();
            case "login": return login(req);
            case "fake_account": return fakeAccount(req);
            case "arrived": return arrived(req);
            case "main_page": return mainPage(req);
            case "items_and_random_items": return items(req, true);
            case "items": return items(req, false);
            case "event": return event(req);
            case "like": return like(req);
            case "comment_item": return commentItem(req);
            case "add_name": return addName(req);
            case "search": return search(req);
            case "items_comments": return itemsComments(req);
            case "partners": return rows(partners, "id", "name_ar", "name_en", "logo");
            case "said_about_us": return rows(said, "id", "name_ar", "name_en", "note_ar", "note_en", "logo");
            case "branches": return branches(req);
            case "chat": return chat(req);
            case "send_code": return sendCode(req);
            case "update_password": return updatePassword(req);
            case "register_items": return rows(registerFields, "id", "type", "title_ar", "title_en", "filed_name",
                    "required", "select_value");
            case "register": return register(req);
            case "baskets": return itemRows(req.optString("basket", ""));
            case "buy_now": return buyNow(req);
            case "favourites": return itemRows(req.optString("favourite", ""));
            case "orders": return orders(req);
            case "notifications": return notifications(req, selfUrl);
            case "send_message": return sendMessage(req);
            case "faqs": return rows(faqs, "id", "title_ar", "title_en", "details_ar", "details_en");
            case "register_form": return registerForm(req);
            case "complete_form": return completeForm(req);
            case "teams": return teams(req);
            case "social_media": return rows(social, "id", "name_ar", "name_en", "link", "icon");
            case "update_profile": return updateProfile(req);
            default: return "unknown_method";
        }
    }

    // ---- settings and home ----

    private String setting() throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("settings", new JSONArray().put(settings));
        answer.put("banners", toArray(banners));
        answer.put("menu", toArray(menu));
        return answer.toString();
    }

    /** post_active "0" asks for the latest posts (the setting post_active is on), anything else for the latest products. */
    private String mainPage(JSONObject req) throws JSONException {
        boolean posts = "0".equals(req.optString("post_active", "1"));
        int limit = req.optInt("limit", 10);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject it : newestFirst(items)) {
            if ((it.optInt("type", 1) == 2) == posts && found.size() < limit) found.add(it);
        }
        JSONObject answer = new JSONObject();
        answer.put("icons", toArray(icons));
        answer.put("items", itemArray(found));
        return answer.toString();
    }

    // ---- items ----

    private String items(JSONObject req, boolean withRandom) throws JSONException {
        int categoryId = req.optInt("category_id", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject it : newestFirst(items)) {
            if (it.optInt("category_id") == categoryId) found.add(it);
        }
        JSONObject answer = new JSONObject();
        answer.put("items", itemArray(page(found, req.optInt("from", 0))));
        if (withRandom) {
            JSONArray random = new JSONArray();
            for (JSONObject c : categories) {
                if (c.getInt("id") != categoryId) random.put(pick(c, "id", "name_ar", "name_en", "image"));
            }
            answer.put("random", random);
        }
        return answer.toString();
    }

    private String event(JSONObject req) throws JSONException {
        JSONObject it = byId(items, req.optInt("id", 0));
        JSONObject answer = new JSONObject();
        JSONArray event = new JSONArray();
        JSONArray slider = new JSONArray();
        JSONArray random = new JSONArray();
        if (it != null) {
            event.put(itemRow(it));
            JSONArray images = it.optJSONArray("slider");
            if (images == null || images.length() == 0) images = new JSONArray().put(it.optString("image"));
            for (int i = 0; i < images.length(); i++) {
                slider.put(new JSONObject().put("id", i + 1).put("image", images.getString(i)));
            }
            for (JSONObject other : newestFirst(items)) {
                if (other != it && other.optInt("category_id") == it.optInt("category_id") && random.length() < 6) {
                    random.put(itemRow(other));
                }
            }
        }
        answer.put("event", event);
        answer.put("slider", slider);
        answer.put("random", random);
        return answer.toString();
    }

    /** Answers "null" when the page is empty, so the app shows its "no result" alert. */
    private String search(JSONObject req) throws JSONException {
        String query = req.optString("query", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject it : newestFirst(items)) {
            String text = (it.optString("name_ar") + "\n" + it.optString("name_en") + "\n"
                    + it.optString("details_ar") + "\n" + it.optString("details_en")).toLowerCase(Locale.ROOT);
            if (text.contains(query)) found.add(it);
        }
        List<JSONObject> page = page(found, req.optInt("from", 0));
        if (page.isEmpty()) return "null";
        return new JSONObject().put("items", itemArray(page)).toString();
    }

    /** The rows of the ids in a comma list such as "12,15,", in that order, each id once. */
    private String itemRows(String idList) throws JSONException {
        JSONArray answer = new JSONArray();
        for (String id : new LinkedHashSet<>(splitList(idList))) {
            JSONObject it = byId(items, toInt(id));
            if (it != null) answer.put(itemRow(it));
        }
        return answer.toString();
    }

    private String like(JSONObject req) {
        int userId = req.optInt("user_id", 0);
        int postId = req.optInt("post_id", 0);
        if (byId(items, postId) == null) return "server_error";
        for (Iterator<JSONObject> i = likes.iterator(); i.hasNext(); ) {
            JSONObject like = i.next();
            if (like.optInt("user_id") == userId && like.optInt("post_id") == postId) {
                i.remove();
                return "liked_before done";
            }
        }
        try {
            likes.add(new JSONObject().put("user_id", userId).put("post_id", postId));
        } catch (JSONException e) {
            return "server_error";
        }
        return "done";
    }

    // ---- comments ----

    private String commentItem(JSONObject req) throws JSONException {
        int postId = req.optInt("post_id", 0);
        String text = req.optString("comment", "").trim();
        if (byId(items, postId) == null || text.isEmpty()) return "error";
        String attach = "";
        if (req.optInt("comment_have_image", 0) == 1 && req.has("image")) {
            attach = fileName(req.optString("image_name", ""), postId + "_" + System.currentTimeMillis() + ".jpg");
            if (!store("comments", attach, req.optString("image"))) return "error";
        }
        JSONObject user = byId(users, req.optInt("user_id", 0));
        String name = req.optString("name", "");
        if (name.isEmpty() && user != null) name = user.optString("name");
        JSONObject comment = new JSONObject();
        comment.put("id", nextId(comments));
        comment.put("post_id", postId);
        comment.put("user_id", req.optInt("user_id", 0));
        comment.put("name", name);
        comment.put("comment", text);
        comment.put("created", now());
        comment.put("attach", attach);
        comment.put("active", req.optInt("active", 1) == 1 ? 1 : 0);
        comments.add(comment);
        return "done";
    }

    private String itemsComments(JSONObject req) throws JSONException {
        int postId = req.optInt("post_id", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : newestFirst(comments)) {
            if (c.optInt("post_id") == postId && c.optInt("active", 1) == 1) found.add(c);
        }
        JSONArray answer = new JSONArray();
        for (JSONObject c : page(found, req.optInt("from", 0))) {
            answer.put(pick(c, "id", "name", "comment", "created", "attach"));
        }
        return answer.toString();
    }

    private String addName(JSONObject req) throws JSONException {
        JSONObject user = byId(users, req.optInt("id", 0));
        String name = req.optString("name", "").trim();
        if (user == null || name.isEmpty()) return "0";
        user.put("name", name);
        user.put("photo", req.optString("photo", user.optString("photo")));
        return "1";
    }

    // ---- accounts ----

    private String login(JSONObject req) throws JSONException {
        JSONObject user = userByMailOrPhone(req.optString("mail_phone", ""));
        if (user == null || !user.optString("password").equals(req.optString("password", ""))) return "null";
        if (req.has("google_id")) user.put("google_id", req.optString("google_id"));
        if (req.has("device_id")) user.put("device_id", req.optString("device_id"));
        return new JSONArray().put(userRow(user)).toString();
    }

    /** Makes the device's account on first call and gives back the same one afterwards. */
    private String fakeAccount(JSONObject req) throws JSONException {
        String deviceId = req.optString("device_id", "");
        String email = req.optString("email", "");
        if (deviceId.isEmpty() && email.isEmpty()) return "null";
        JSONObject found = null;
        for (JSONObject u : users) {
            if (u.optBoolean("fake") && ((!deviceId.isEmpty() && deviceId.equals(u.optString("device_id")))
                    || (!email.isEmpty() && email.equalsIgnoreCase(u.optString("email"))))) {
                found = u;
                break;
            }
        }
        if (found == null) {
            found = new JSONObject();
            found.put("id", nextId(users));
            found.put("name", "");
            found.put("email", email.isEmpty() ? deviceId + "@mail.com" : email);
            found.put("phone", "");
            found.put("password", req.optString("password", deviceId));
            found.put("active", req.optInt("active", 1));
            found.put("type", req.optInt("type", 1));
            found.put("photo", "");
            found.put("created", now());
            found.put("device_id", deviceId);
            found.put("fake", true);
            users.add(found);
        }
        if (req.has("google_id")) found.put("google_id", req.optString("google_id"));
        return new JSONArray().put(userRow(found)).toString();
    }

    private String register(JSONObject req) throws JSONException {
        String email = req.optString("email", "").trim();
        String phone = req.optString("phone", "").trim();
        String password = req.optString("password", "");
        if (!MAIL.matcher(email).matches() || password.isEmpty()) return "error";
        if (userByMailOrPhone(email) != null || (!phone.isEmpty() && userByMailOrPhone(phone) != null)) return "used";
        JSONObject user = new JSONObject();
        user.put("id", nextId(users));
        user.put("name", req.optString("name", "").trim());
        user.put("email", email);
        user.put("phone", phone);
        user.put("password", password);
        boolean approval = "1".equals(settings.optString("admin_approval"));
        user.put("active", approval ? 0 : req.optInt("active", 1));
        user.put("type", req.optInt("type", 1));
        String photo = "";
        if (req.has("file_data")) {
            photo = fileName(req.optString("file_name", ""), user.getInt("id") + ".jpg");
            if (!store("users", photo, req.optString("file_data"))) photo = "";
        }
        user.put("photo", photo);
        user.put("created", now());
        user.put("device_id", req.optString("device_id", ""));
        user.put("google_id", req.optString("google_id", ""));
        copyExtraFields(req, user);
        users.add(user);
        codes.remove(email.toLowerCase(Locale.ROOT));
        return "ok";
    }

    /**
     * Reset code for a known mail ("1": the server makes its own code and mails it, the request's
     * code is not used) or phone ("phone": the app texts the request's code itself, kept here);
     * "wrong" for neither. With "mail" instead of "mail_phone" (registration) the code is
     * kept for that valid mail: "1", or "wrong" for a malformed one.
     */
    private String sendCode(JSONObject req) {
        String code = req.optString("code", "");
        if (req.has("mail_phone")) {
            String key = req.optString("mail_phone", "").trim();
            JSONObject user = userByMailOrPhone(key);
            if (user == null) return "wrong";
            boolean mail = key.equalsIgnoreCase(user.optString("email"));
            if (mail) code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
            codes.put(key.toLowerCase(Locale.ROOT), code);
            return mail ? "1" : "phone";
        }
        String mail = req.optString("mail", "").trim();
        if (!MAIL.matcher(mail).matches()) return "wrong";
        codes.put(mail.toLowerCase(Locale.ROOT), code);
        return "1";
    }

    /** A new password for the account whose reset code (from send_code) comes with it: "1", "wrong_code" or "0". */
    private String updatePassword(JSONObject req) throws JSONException {
        String key = req.optString("mail_phone", "").trim();
        JSONObject user = userByMailOrPhone(key);
        String password = req.optString("password", "");
        if (user == null || password.isEmpty()) return "0";
        String code = codes.get(key.toLowerCase(Locale.ROOT));
        if (code == null || code.isEmpty() || !code.equals(req.optString("code"))) return "wrong_code";
        codes.remove(key.toLowerCase(Locale.ROOT));
        user.put("password", password);
        return "1";
    }

    private String updateProfile(JSONObject req) throws JSONException {
        JSONObject user = byId(users, req.optInt("id", 0));
        if (user == null) return "null";
        String email = req.optString("email", "").trim();
        String phone = req.optString("phone", "").trim();
        if (!email.isEmpty()) {
            if (!MAIL.matcher(email).matches()) return "wrong";
            JSONObject other = userByMailOrPhone(email);
            if (other != null && other != user) return "used";
        }
        if (!phone.isEmpty()) {
            JSONObject other = userByMailOrPhone(phone);
            if (other != null && other != user) return "used";
        }
        if (req.has("name")) user.put("name", req.optString("name", "").trim());
        if (!email.isEmpty()) user.put("email", email);
        if (req.has("phone")) user.put("phone", phone);
        if (!req.optString("password", "").isEmpty()) user.put("password", req.optString("password"));
        copyExtraFields(req, user);
        return new JSONArray().put(userRow(user)).toString();
    }

    // ---- basket and orders ----

    /** "1" after storing the order and lowering the stock; "not_enough_quantity" or "0" otherwise. */
    private String buyNow(JSONObject req) throws JSONException {
        List<String> ids = splitList(req.optString("items", ""));
        List<String> counts = splitList(req.optString("count", ""));
        if (ids.isEmpty() || counts.size() < ids.size()) return "0";
        Map<JSONObject, Integer> wanted = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject it = byId(items, toInt(ids.get(i)));
            int count = (int) Math.round(toDouble(counts.get(i)));
            if (it == null || it.optInt("type", 1) != 1) return "0";
            if (count <= 0) continue;
            wanted.merge(it, count, Integer::sum);
        }
        if (wanted.isEmpty()) return "0";
        double subtotal = 0;
        int quantity = 0;
        for (Map.Entry<JSONObject, Integer> e : wanted.entrySet()) {
            if (e.getKey().optInt("product_quantity", 0) < e.getValue()) return "not_enough_quantity";
            subtotal += unitPrice(e.getKey()) * e.getValue();
            quantity += e.getValue();
        }
        for (Map.Entry<JSONObject, Integer> e : wanted.entrySet()) {
            JSONObject it = e.getKey();
            it.put("product_quantity", it.optInt("product_quantity", 0) - e.getValue());
        }
        double vat = toDouble(settings.optString("vat", "0"));
        int status = req.optInt("status", 2);
        JSONObject order = new JSONObject();
        order.put("id", nextId(orders));
        order.put("user_id", req.optInt("user_id", 0));
        order.put("items", req.optString("items", ""));
        order.put("count", req.optString("count", ""));
        order.put("comments", req.optString("comments", ""));
        order.put("quantity", quantity);
        order.put("total_price", money(subtotal * (1 + vat / 100)));
        order.put("address", req.optString("address", ""));
        order.put("last_notes", req.optString("last_notes", ""));
        order.put("current_case", byId(statuses, status) != null ? status : 2);
        order.put("created", now());
        orders.add(order);
        return "1";
    }

    private String orders(JSONObject req) throws JSONException {
        int userId = req.optInt("user_id", 0);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : orders) {
            if (o.optInt("user_id") == userId) mine.add(o);
        }
        mine.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("id")).reversed());
        JSONArray answer = new JSONArray();
        for (JSONObject o : mine) {
            JSONObject status = byId(statuses, o.optInt("current_case"));
            JSONObject row = pick(o, "id", "created", "comments", "items", "count", "quantity", "address", "last_notes");
            row.put("total_price", o.optString("total_price"));
            row.put("current_case", o.optString("current_case"));
            for (String l : LANGS) row.put("status_name_" + l, status == null ? "" : status.optString("name_" + l));
            row.put("status_color", status == null ? "#000000" : status.optString("color"));
            answer.put(row);
        }
        return answer.toString();
    }

    // ---- chat, notifications, contact ----

    private String chat(JSONObject req) throws JSONException {
        if (!req.has("sender_id")) return "error";
        String fileName = "";
        if (req.has("file_data")) {
            fileName = fileName(req.optString("file_name", ""), "chat_" + System.currentTimeMillis());
            if (!store("chat", fileName, req.optString("file_data"))) return "error";
        }
        JSONObject message = new JSONObject();
        message.put("id", nextId(chat));
        for (String key : new String[]{"message_id", "sender_id", "receiver_id", "is_user", "type"}) {
            message.put(key, req.optInt(key, 0));
        }
        for (String key : new String[]{"message", "voice", "image", "location", "name", "profile_image", "google_id"}) {
            message.put(key, req.optString(key, ""));
        }
        message.put("file_name", fileName);
        message.put("arrived", 0);
        message.put("created", now());
        chat.add(message);
        return "ok";
    }

    /** A push message reached the device: marks the stored chat message it carried. */
    private String arrived(JSONObject req) throws JSONException {
        int messageId = req.optInt("message_id", 0);
        int senderId = req.optInt("sender_id", 0);
        boolean marked = false;
        for (JSONObject m : chat) {
            if (m.optInt("message_id") == messageId && m.optInt("sender_id") == senderId) {
                m.put("arrived", 1);
                marked = true;
            }
        }
        return marked ? "ok" : "0";
    }

    /** send_to 2 (no account) or 3 (member): the notifications sent to everyone (1) or to that group, newest first. */
    private String notifications(JSONObject req, String selfUrl) throws JSONException {
        int sendTo = req.optInt("send_to", 2);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject n : notifications) {
            if (n.optInt("send_to", 1) == 1 || n.optInt("send_to", 1) == sendTo) found.add(n);
        }
        found.sort(Comparator.comparingInt((JSONObject n) -> n.optInt("id")).reversed());
        JSONArray answer = new JSONArray();
        for (JSONObject n : page(found, req.optInt("from", 0))) {
            JSONObject row = pick(n, "id", "type", "title", "details", "image", "created", "youtube");
            String voice = n.optString("voice", "");
            if (!voice.isEmpty() && !voice.startsWith("http")) voice = selfUrl + "admin/files/notifications/" + voice;
            row.put("voice", voice);
            answer.put(row);
        }
        return answer.toString();
    }

    private String sendMessage(JSONObject req) throws JSONException {
        String email = req.optString("email", "").trim();
        if (!email.isEmpty() && !MAIL.matcher(email).matches()) return "wrong";
        if (req.optString("message", "").trim().isEmpty()) return "error";
        if (email.isEmpty() && req.optString("phone", "").trim().isEmpty()) return "error";
        JSONObject message = pick(req, "email", "message", "subject", "phone");
        message.put("id", nextId(messages));
        message.put("created", now());
        messages.add(message);
        return "sent";
    }

    // ---- forms, branches, teams ----

    private String registerForm(JSONObject req) throws JSONException {
        JSONObject form = byId(forms, req.optInt("form_id", 0));
        JSONObject answer = new JSONObject();
        JSONArray fields = new JSONArray();
        JSONArray names = new JSONArray();
        if (form != null) {
            JSONArray stored = form.optJSONArray("fields");
            for (int i = 0; stored != null && i < stored.length(); i++) {
                fields.put(pick(stored.getJSONObject(i), "id", "type", "title_ar", "title_en", "required", "select_value"));
            }
            names.put(pick(form, "id", "name_ar", "name_en", "details_ar", "details_en"));
        }
        answer.put("fields", fields);
        answer.put("names", names);
        return answer.toString();
    }

    /** data is the form's values, each followed by "|"; a file comes as Base64 in "file" with "file_name". */
    private String completeForm(JSONObject req) throws JSONException {
        JSONObject form = byId(forms, req.optInt("form_id", 0));
        String data = req.optString("data", "");
        if (form == null || data.isEmpty() || data.equals("error")) return "0";
        String file = "";
        if (req.optInt("have_file", 0) == 1 && req.has("file")) {
            file = fileName(req.optString("file_name", ""), "form_" + System.currentTimeMillis());
            if (!store("forms", file, req.optString("file"))) return "0";
        }
        JSONObject submission = new JSONObject();
        submission.put("id", nextId(submissions));
        submission.put("form_id", form.getInt("id"));
        submission.put("data", data);
        submission.put("values", new JSONArray(splitValues(data)));
        submission.put("file", file);
        submission.put("created", now());
        submissions.add(submission);
        return "1";
    }

    private String branches(JSONObject req) throws JSONException {
        boolean activeOnly = req.optInt("active", 0) == 1;
        JSONArray answer = new JSONArray();
        for (JSONObject b : branches) {
            if (activeOnly && b.optInt("active", 1) != 1) continue;
            answer.put(pick(b, "id", "title", "title_en", "address", "address_en", "phone1", "phone2", "location_lat",
                    "location_lng", "mail", "fax", "from_working", "to_working", "phone1_whats", "phone2_whats"));
        }
        return answer.toString();
    }

    private String teams(JSONObject req) throws JSONException {
        int typeId = req.optInt("type_id", 0);
        JSONArray answer = new JSONArray();
        for (JSONObject t : teams) {
            if (typeId == 0 || t.optInt("type_id") == typeId) {
                answer.put(pick(t, "id", "name_ar", "name_en", "details_ar", "details_en", "image", "job_ar", "job_en"));
            }
        }
        return answer.toString();
    }

    // ---- rows ----

    /** A product or post as every list and detail page of the app reads it. */
    private JSONObject itemRow(JSONObject it) throws JSONException {
        int id = it.getInt("id");
        int type = it.optInt("type", 1);
        int quantity = it.optInt("product_quantity", 0);
        boolean hasLocation = it.has("location_lat") && it.has("location_lng");
        JSONObject r = new JSONObject();
        r.put("id", id);
        r.put("category_id", it.optInt("category_id"));
        r.put("type", type);
        r.put("kind", it.optInt("kind", 1));
        for (String l : LANGS) {
            r.put("name_" + l, it.optString("name_" + l));
            r.put("details_" + l, it.optString("details_" + l));
            r.put("url_" + l, it.optString("url"));
        }
        r.put("image", it.optString("image"));
        r.put("price", it.optDouble("price", 0));
        r.put("price_after_disc", it.optDouble("price_after_disc", 0));
        r.put("product_quantity", quantity);
        r.put("sold", type == 1 && quantity <= 0 ? 1 : 0);
        r.put("created", it.optString("created"));
        r.put("comments_num", countComments(id));
        r.put("likes_num", countLikes(id));
        r.put("comments_active", it.optString("comments_active", "1"));
        r.put("likes_active", it.optString("likes_active", "1"));
        r.put("post_url", it.optString("post_url", ""));
        r.put("post_file", it.optString("post_file", ""));
        r.put("location_lat", it.optDouble("location_lat", 0));
        r.put("location_lng", it.optDouble("location_lng", 0));
        r.put("location_active", it.optString("location_active", hasLocation ? "1" : "0"));
        for (String l : LANGS) {
            r.put("file_text_" + l, it.optString("file_text_" + l, ""));
            r.put("url_text_" + l, it.optString("url_text_" + l, ""));
            r.put("location_text_" + l, it.optString("location_text_" + l, ""));
        }
        r.put("image_show", it.optInt("image_show", 0));
        r.put("audio", it.optString("audio", ""));
        r.put("youtube", it.optString("youtube", ""));
        return r;
    }

    private JSONArray itemArray(List<JSONObject> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject it : list) a.put(itemRow(it));
        return a;
    }

    /** The user's row as login answers it: every stored field but the private ones, plus image = photo. */
    private JSONObject userRow(JSONObject user) throws JSONException {
        JSONObject r = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!PRIVATE_USER_KEYS.contains(key)) r.put(key, user.get(key));
        }
        r.put("image", user.optString("photo", ""));
        return r;
    }

    private void copyExtraFields(JSONObject req, JSONObject user) throws JSONException {
        for (Iterator<String> keys = req.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!USER_REQUEST_KEYS.contains(key)) user.put(key, req.get(key));
        }
    }

    private int countComments(int postId) {
        int n = 0;
        for (JSONObject c : comments) {
            if (c.optInt("post_id") == postId && c.optInt("active", 1) == 1) n++;
        }
        return n;
    }

    private int countLikes(int postId) {
        int n = 0;
        for (JSONObject l : likes) {
            if (l.optInt("post_id") == postId) n++;
        }
        return n;
    }

    private static double unitPrice(JSONObject it) {
        double after = it.optDouble("price_after_disc", 0);
        return after != 0 ? after : it.optDouble("price", 0);
    }

    // ---- helpers ----

    private JSONObject userByMailOrPhone(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        key = key.trim();
        for (JSONObject u : users) {
            if (key.equalsIgnoreCase(u.optString("email")) || key.equals(u.optString("phone"))) return u;
        }
        return null;
    }

    /** Decodes Base64 (with or without line breaks) and keeps it as folder/name. */
    private boolean store(String folder, String name, String base64) {
        try {
            uploads.put(folder + "/" + name, Base64.getMimeDecoder().decode(base64));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The last path segment of the given name, or the fallback when there is none. */
    private static String fileName(String given, String fallback) {
        String name = given == null ? "" : given.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).trim();
        return name.isEmpty() || name.equals(".") || name.equals("..") ? fallback : name;
    }

    private String rows(List<JSONObject> list, String... keys) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject o : list) answer.put(pick(o, keys));
        return answer.toString();
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys) {
            if (from.has(k)) r.put(k, from.get(k));
        }
        return r;
    }

    private static List<JSONObject> list(JSONObject data, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static JSONArray toArray(List<JSONObject> list) {
        return new JSONArray(list);
    }

    private static JSONObject byId(List<JSONObject> list, int id) {
        for (JSONObject o : list) {
            if (o.optInt("id") == id) return o;
        }
        return null;
    }

    private static int nextId(List<JSONObject> list) {
        int max = 0;
        for (JSONObject o : list) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    /** Newest first by "created", then by id. */
    private static List<JSONObject> newestFirst(List<JSONObject> list) {
        List<JSONObject> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((JSONObject o) -> o.optString("created"))
                .thenComparingInt(o -> o.optInt("id")));
        Collections.reverse(sorted);
        return sorted;
    }

    private static List<JSONObject> page(List<JSONObject> list, int from) {
        from = Math.max(0, from);
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE)));
    }

    /** The non-empty entries of a comma list such as "12,15,". */
    private static List<String> splitList(String s) {
        List<String> out = new ArrayList<>();
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    /** The values of a form's data, each of which the app ends with "|". */
    private static List<String> splitValues(String data) {
        List<String> out = new ArrayList<>(Arrays.asList(data.split("\\|", -1)));
        if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    private static int toInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double value) {
        String s = String.format(Locale.US, "%.2f", value);
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
