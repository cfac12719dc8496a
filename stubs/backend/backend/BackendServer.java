/*
 * Stand-in for the shop's web service (AppHelper.baseUrl + "web_service/go.php"), the files it
 * serves under admin/files/ and admin/img/, and the directions service that RouteTask asks. It is
 * NOT the real server: it runs on 127.0.0.1 for tests and local runs, keeps its state in memory,
 * seeds it from stubs/backend/data.json and answers images from the placeholders in
 * stubs/backend/placeholders (one per folder). Uploaded files are kept in memory and served
 * under the name they were sent with.
 *
 * Protocol: POST /web_service/go.php with the request's JSON object as the body (or a form field
 * json=...). Its "method" picks the call; the answer is the text the app's caller parses.
 *
 *   setting                 {} -> {"settings":[{every setting}],"banners":[..],"menu":[..]}
 *   login                   {mail_phone,password,google_id,device_id} -> [user row] or "null"
 *   fake_account            {device_id,password,email,active,type,google_id} -> [user row] (made once per device)
 *   arrived                 {message_id,sender_id} -> "ok" ("0" when no such chat message)
 *   main_page               {post_active ("0" = posts, else products),limit} -> {"icons":[..],"items":[item rows]}
 *   items_and_random_items  {category_id,from} -> {"items":[20 item rows],"random":[{id,name_ar,name_en,image}]}
 *   items                   {category_id,from} -> {"items":[20 item rows]}
 *   event                   {id,type} -> {"event":[item row],"slider":[{id,image}],"random":[related item rows]}
 *   like                    {user_id,post_id} -> "done" (liked) / "liked_before done" (unliked) / "server_error"
 *   comment_item            {user_id,post_id,comment,name,active,comment_have_image[,image (Base64),image_name]} -> "done" / "error"
 *   add_name                {id,name,photo} -> "1" / "0"
 *   search                  {query,from} -> {"items":[20 item rows]}, or "null" when that page is empty
 *   items_comments          {post_id,from} -> [{id,name,comment,created,attach}] (20 a page, newest first)
 *   partners                {} -> [{id,name_ar,name_en,logo}]
 *   said_about_us           {} -> [{id,name_ar,name_en,note_ar,note_en,logo}]
 *   branches                {active} -> [{id,title,title_en,address,address_en,phone1,phone2,location_lat,location_lng,
 *                                         mail,fax,from_working,to_working,phone1_whats,phone2_whats}]
 *   chat                    {message,voice,image,location,message_id,sender_id,receiver_id,name,profile_image,
 *                            google_id,is_user,type[,file_data (Base64),file_name]} -> "ok" / "error"
 *   send_code               {mail_phone,code} -> "1" (mail; the server mails a code of its own) / "phone" / "wrong";
 *                           {mail,code} -> "1" / "wrong"
 *   update_password         {mail_phone,password,code} -> "1" / "wrong_code" / "0"
 *   register_items          {} -> [{id,type,title_ar,title_en,filed_name,required,select_value}]
 *   register                {name,phone,password,email,device_id,type,active,google_id,<filed_name>...
 *                            [,file_data (Base64),file_name,photo]} -> "ok" / "used" / "error"
 *   baskets                 {basket:"12,15,"} -> [item rows]
 *   buy_now                 {items,count,comments,total_price,user_id,quantity,last_notes,address,status}
 *                            -> "1" / "not_enough_quantity" / "0"
 *   favourites              {favourite:"12,15,"} -> [item rows]
 *   orders                  {user_id} -> [{id,total_price,created,current_case,status_name_ar,status_name_en,
 *                                          status_color,comments,items,count,quantity,address,last_notes}]
 *   notifications           {send_to (2 guest, 3 member),from} -> [{id,type,title,details,image,created,youtube,voice (URL)}]
 *   send_message            {email,message,subject,phone (one of email and phone may be empty)} -> "sent" / "wrong" (mail) / "error"
 *   faqs                    {} -> [{id,title_ar,title_en,details_ar,details_en}]
 *   register_form           {form_id} -> {"fields":[{id,type,title_ar,title_en,required,select_value}],
 *                                         "names":[{id,name_ar,name_en,details_ar,details_en}]}
 *   complete_form           {form_id,data ("a|b|"),web_app,have_file[,file (Base64),file_name]} -> "1" / "0"
 *   teams                   {type_id (0 or absent: every member)} -> [{id,name_ar,name_en,details_ar,details_en,
 *                                         image (under admin/files/teams/),job_ar,job_en}]
 *   social_media            {} -> [{id,name_ar,name_en,link,icon (under admin/img/)}]
 *   update_profile          {id, any of name,email,phone,password (empty = unchanged), register extra fields
 *                            by filed_name} -> [user row] / "null" (no such id) / "used" (another user's
 *                            mail or phone) / "wrong" (malformed mail)
 *
 * A user row: {id,name,email,phone,active,type,photo,image,created, and the register extra fields}.
 * An item row (product type 1, post type 2): id, category_id, type, kind (1 slides, 2 audio, 3 YouTube),
 * name_ar/en, details_ar/en, url_ar/en, image, price, price_after_disc (0 = no discount), product_quantity,
 * sold (1 = out of stock), created, comments_num, likes_num, comments_active, likes_active, post_url,
 * post_file, location_lat, location_lng, location_active, file_text_ar/en, url_text_ar/en,
 * location_text_ar/en, image_show, audio, youtube.
 *
 * Files: GET /admin/files/<folder>/<name> and GET /admin/img/<name>: an uploaded file of that name,
 * else the folder's placeholder (audio names get a short WAV, .pdf names a one-page PDF).
 *
 * Route: GET /maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG&mode=driving answers the
 * Google Directions shape with one leg of one step between the two points, its distance by the
 * haversine formula and its duration at 50 km/h (walking 5, bicycling 15, transit 30).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The HTTP side of the stand-in: go.php, the files and the directions service. */
public final class BackendServer {

    private static final Set<String> FOLDERS = new HashSet<>(Arrays.asList(
            "posts", "posts_mid", "sliders", "menu", "categories", "comments", "partners", "notifications",
            "chat", "users", "teams", "forms", "branches"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList("mp3", "wav", "m4a", "3gp", "aac", "ogg", "amr"));

    private final HttpServer http;
    private final ExecutorService pool;
    private final ShopService shop;
    private final Path placeholders;
    private final List<JSONObject> received = new ArrayList<>();

    private BackendServer(HttpServer http, ExecutorService pool, ShopService shop, Path placeholders) {
        this.http = http;
        this.pool = pool;
        this.shop = shop;
        this.placeholders = placeholders;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with fresh data from data.json. */
    public static BackendServer start(int port) throws IOException {
        Path dir = findDir();
        ShopService shop;
        try {
            shop = new ShopService(new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad data.json: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        BackendServer server = new BackendServer(http, pool, shop, dir.resolve("placeholders"));
        http.createContext("/web_service/go.php", server::service);
        http.createContext("/admin/", server::file);
        http.createContext("/maps/api/directions/json", server::directions);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** The go.php requests received so far for this method (all methods for null), oldest first. */
    public List<JSONObject> requests(String method) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (received) {
            for (JSONObject request : received) {
                if (method == null || method.equals(request.optString("method"))) found.add(request);
            }
        }
        return found;
    }

    /** The code send_code last sent to this mail or phone (as its owner would read it), or null. */
    public String codeSentTo(String mailOrPhone) {
        return shop.codeSentTo(mailOrPhone);
    }

    /** Sets one of the settings that `setting` answers, as the shop's admin would. */
    public void setSetting(String key, String value) throws JSONException {
        shop.settings().put(key, value);
    }

    /** Turns a branch on or off, as the shop's admin would. */
    public void setBranchActive(int id, boolean active) throws JSONException {
        shop.setBranchActive(id, active);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the value for AppHelper.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Deletes a banner, as the shop's admin would; the app sees it at its next start. */
    public void removeBanner(int id) {
        shop.removeBanner(id);
    }

    /** Runs the stand-in alone: java backend.BackendServer [port] (default 8080). */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + server.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---- go.php ----

    private void service(HttpExchange ex) throws IOException {
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            // The JSON text itself, else a form field json=... in the body or the query.
            String json = body;
            if (!body.startsWith("{")) {
                json = formField(body.isEmpty() ? ex.getRequestURI().getRawQuery() : body, "json");
            }
            JSONObject request;
            try {
                request = new JSONObject(json == null ? "" : json);
            } catch (JSONException e) {
                send(ex, 200, "text/plain; charset=utf-8", "error".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (received) {
                received.add(request);
            }
            String answer = shop.call(request, baseUrl());
            String type = answer.startsWith("{") || answer.startsWith("[") ? "application/json" : "text/plain";
            send(ex, 200, type + "; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "server_error".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- files ----

    private void file(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        // "/admin/files/<folder>/<name>" or "/admin/img/<name>"
        String folder = null;
        String name = null;
        if (parts.length == 5 && parts[2].equals("files") && FOLDERS.contains(parts[3])) {
            folder = parts[3];
            name = parts[4];
        } else if (parts.length == 4 && parts[2].equals("img")) {
            folder = "img";
            name = parts[3];
        }
        if (folder == null || name.isEmpty()) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = shop.upload(folder, name);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String type;
        if (data != null) {
            type = contentType(extension);
        } else if (AUDIO.contains(extension)) {
            data = Files.readAllBytes(placeholders.resolve("placeholder.wav"));
            type = "audio/wav";
        } else if (extension.equals("pdf")) {
            data = Files.readAllBytes(placeholders.resolve("placeholder.pdf"));
            type = "application/pdf";
        } else {
            data = Files.readAllBytes(placeholders.resolve((folder.equals("posts_mid") ? "posts" : folder) + ".png"));
            type = "image/png";
        }
        send(ex, 200, type, data);
    }

    private static String contentType(String extension) {
        switch (extension) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": case "aac": return "audio/mp4";
            case "3gp": return "audio/3gpp";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    // ---- directions ----

    private void directions(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        double[] origin = latLng(formField(query, "origin"));
        double[] destination = latLng(formField(query, "destination"));
        JSONObject answer = new JSONObject();
        try {
            if (origin == null || destination == null) {
                answer.put("status", "INVALID_REQUEST");
                answer.put("routes", new JSONArray());
            } else {
                String mode = formField(query, "mode");
                double kmh = "walking".equals(mode) ? 5 : "bicycling".equals(mode) ? 15 : "transit".equals(mode) ? 30 : 50;
                long meters = Math.round(haversine(origin, destination));
                long seconds = Math.round(meters / (kmh / 3.6));
                String polyline = encodePolyline(origin, destination);
                JSONObject step = new JSONObject();
                step.put("distance", distance(meters));
                step.put("duration", duration(seconds));
                step.put("start_location", location(origin));
                step.put("end_location", location(destination));
                step.put("polyline", new JSONObject().put("points", polyline));
                step.put("travel_mode", (mode == null ? "driving" : mode).toUpperCase(Locale.ROOT));
                JSONObject leg = new JSONObject();
                leg.put("distance", distance(meters));
                leg.put("duration", duration(seconds));
                leg.put("start_location", location(origin));
                leg.put("end_location", location(destination));
                leg.put("steps", new JSONArray().put(step));
                JSONObject route = new JSONObject();
                route.put("summary", "");
                route.put("legs", new JSONArray().put(leg));
                route.put("overview_polyline", new JSONObject().put("points", polyline));
                answer.put("status", "OK");
                answer.put("routes", new JSONArray().put(route));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static double[] latLng(String value) {
        if (value == null) return null;
        String[] p = value.split(",");
        if (p.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static JSONObject distance(long meters) throws JSONException {
        String text = meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
        return new JSONObject().put("text", text).put("value", meters);
    }

    private static JSONObject duration(long seconds) throws JSONException {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        minutes %= 60;
        String text;
        if (hours == 0) {
            text = minutes + (minutes == 1 ? " min" : " mins");
        } else {
            text = hours + (hours == 1 ? " hour" : " hours") + (minutes == 0 ? "" : " " + minutes + (minutes == 1 ? " min" : " mins"));
        }
        return new JSONObject().put("text", text).put("value", seconds);
    }

    private static JSONObject location(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** Google's encoded polyline of the given points. */
    private static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- HTTP helpers ----

    private static String formField(String encoded, String key) {
        if (encoded == null) return null;
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields.get(key);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) out.write(chunk, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** stubs/backend, found from the working directory or from where this class was loaded. */
    private static Path findDir() throws IOException {
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path candidate = d.resolve("stubs").resolve("backend");
            if (Files.isRegularFile(candidate.resolve("data.json"))) return candidate;
        }
        try {
            Path location = Paths.get(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path d = location; d != null; d = d.getParent()) {
                Path candidate = d.resolve("stubs").resolve("backend");
                if (Files.isRegularFile(candidate.resolve("data.json"))) return candidate;
            }
        } catch (Exception e) {
            // no code source (e.g. a class loader that hides it): only the working directory counts
        }
        throw new IOException("stubs/backend/data.json not found from " + Paths.get("").toAbsolutePath());
    }
}
