/*
 * Backend stand-in: a small replacement for the SDK's backend, which can't be had here.
 * It listens on 127.0.0.1 on a given port and answers the SDK's requests from the data files of
 * stubs/data (one folder per app key), and records what the SDK sends so a run can read it back.
 * The SDK reaches it through its proxy gateway setting: every request comes to this one address,
 * with the original URL in the "WM-Origin-Url" header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class BackendStandIn {

    /** One request the SDK sent: its path under the API root, query and body. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String appKey;

        Received(String method, String path, String query, String body, String appKey) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.appKey = appKey;
        }

        /** The request body's "data" value, or null when the body is no JSON object. */
        public Object data() {
            try {
                return new JSONObject(body).opt("data");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final File dataDir;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private HttpServer server;
    private boolean verbose;
    /** Power Mode sign-in: issued tokens (token -> [expiry ms, admin]), pending MFA logins, integrated apps. */
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<String, JSONObject> pendingMfa = new HashMap<>();
    private final Set<String> integrated = new HashSet<>();
    /**
     * What Power Mode saved through the capture URL, per app key: "elements" (by id), "views",
     * "walkthroughs" and edited "promotions" (by id); and the ids of the uploaded images.
     */
    private final Map<String, JSONObject> captured = new HashMap<>();
    private final Set<String> images = new HashSet<>();
    private int nextCaptureId = 1150;

    public BackendStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    public BackendStandIn verbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /** A value for "${name}" in the data files, besides ${BASE}. */
    public BackendStandIn value(String name, String value) {
        values.put("${" + name + "}", value);
        return this;
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    public BackendStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Everything received so far whose path starts with the given prefix ("" for all). */
    public synchronized List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) {
                result.add(r);
            }
        }
        return result;
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String origin = exchange.getRequestHeaders().getFirst("WM-Origin-Url");
            URI uri = origin != null ? URI.create(origin.replace(" ", "%20").replace("\"", "%22").replace("[", "%5B").replace("]", "%5D")) : exchange.getRequestURI();
            String path = uri.getRawPath();
            int api = path.indexOf("/api/");
            path = api >= 0 ? path.substring(api + 5) : path.replaceFirst("^/", "");
            String body = readAll(exchange.getRequestBody());
            String appKey = appKey(exchange.getRequestHeaders().getFirst("X-ABBI-KEY"));
            Received request = new Received(exchange.getRequestMethod(), path, uri.getRawQuery(), body, appKey);
            synchronized (this) {
                received.add(request);
            }
            if (verbose) {
                System.out.println("[stand-in] received " + request);
            }
            route(exchange, request);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", JSONObject.quote(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** X-ABBI-KEY is Base64 of "appKey;userId". */
    private static String appKey(String header) {
        if (header == null) {
            return null;
        }
        try {
            String ids = new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8);
            return ids.split(";")[0];
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    protected void route(HttpExchange exchange, Received r) throws Exception {
        String[] parts = r.path.split("/");
        File app = r.appKey == null ? null : new File(dataDir, "apps/" + r.appKey);
        boolean known = app != null && app.isDirectory();

        if (r.path.contains("sdk/") && r.path.endsWith(".png")) {
            send(exchange, 200, "image/png", placeholderPng(r.path));
            return;
        }
        // Power Mode's private/protected routes need a token issued by auth and not expired yet.
        boolean whoAmI = parts.length > 2 && parts[1].equals("whoAmI");
        JSONObject admin = liveAdmin(whoAmI ? parts[2] : exchange.getRequestHeaders().getFirst("auth"));
        if ((parts[0].equals("private") || parts[0].equals("protected")) && admin == null) {
            sendJson(exchange, 403, new JSONObject().put("error", "token expired"));
            return;
        }
        if (whoAmI) {
            sendJson(exchange, 200, new JSONObject().put("user", admin.optString("username")));
            return;
        }
        switch (parts[0]) {
            case "auth":
                if (!known) {
                    sendJson(exchange, 404, new JSONObject().put("error", "unknown app"));
                } else {
                    signIn(exchange, app, r, parts.length > 2 ? parts[2] : null);
                }
                return;
            case "capture":
                if (liveAdmin(exchange.getRequestHeaders().getFirst("auth")) == null) {
                    sendJson(exchange, 403, new JSONObject().put("error", "token expired"));
                } else {
                    capture(exchange, r);
                }
                return;
            case "private":
                // Segmentations: the elements and views captured so far.
                sendJson(exchange, 200, new JSONObject().put("data", new JSONArray().put(capturedSegmentations(r.appKey))));
                return;
            case "protected":
                if (known && parts.length > 1 && parts[1].equals("promotions")) {
                    sendJson(exchange, 200, previewList(app, r.appKey, parts.length > 2 ? parts[2] : null));
                } else {
                    sendJson(exchange, 404, new JSONObject().put("error", "unknown path " + r.path));
                }
                return;
            case "integrate":
                synchronized (this) {
                    integrated.add(r.appKey);
                }
                sendJson(exchange, 200, new JSONObject().put("status", "ok"));
                return;
            case "apps":
                if (!known) {
                    sendJson(exchange, 200, new JSONObject().put("err", "090218").put("enabled", false));
                } else {
                    sendJson(exchange, 200, appDefinition(app));
                }
                return;
            case "translations":
                File translation = known && parts.length > 1 ? new File(app, "translations/" + parts[1] + ".json") : null;
                if (translation != null && translation.isFile()) {
                    sendJson(exchange, 200, readJson(translation));
                } else {
                    sendJson(exchange, 404, new JSONObject().put("error", "no translations"));
                }
                return;
            case "promotions":
                if (!known) {
                    sendJson(exchange, 404, new JSONObject().put("error", "unknown app"));
                } else if (parts.length == 1) {
                    sendJson(exchange, 200, campaignList(app));
                } else {
                    sendPromotion(exchange, app, parts[1]);
                }
                return;
            case "resources":
                File resource = new File(dataDir, r.path);
                if (resource.isFile()) {
                    send(exchange, 200, "text/plain", Files.readAllBytes(resource.toPath()));
                } else {
                    sendJson(exchange, 404, new JSONObject().put("error", "no resource"));
                }
                return;
            case "events":
            case "users":
            case "logs":
            case "pm_events":
                sendJson(exchange, 200, new JSONObject().put("status", "ok"));
                return;
            default:
                sendJson(exchange, 404, new JSONObject().put("error", "unknown path " + r.path));
        }
    }

    /**
     * POST auth: user name and password (SHA-512 hex when password_version is "2") against
     * admins.json. An admin with "mfa_code" first gets "MFA=" + Base64 of the URL the code goes
     * to (auth/mfa/<id>); the code is checked there. Success answers a new token and the user.
     */
    private void signIn(HttpExchange exchange, File app, Received r, String mfaId) throws Exception {
        JSONObject data = (JSONObject) r.data();
        JSONObject admin;
        if (mfaId != null) {
            synchronized (this) {
                admin = pendingMfa.get(mfaId);
            }
            if (admin == null || !admin.optString("mfa_code").equals(String.valueOf(data.opt("code")))) {
                sendJson(exchange, 401, new JSONObject().put("data", new JSONObject().put("msg", "Wrong MFA code")));
                return;
            }
        } else {
            admin = admin(app, data.optString("username"));
            String password = data.optString("password");
            String hash = "2".equals(data.optString("password_version")) ? password : sha512(password);
            if (admin == null || !admin.optString("password_sha512").equals(hash)) {
                sendJson(exchange, 401, new JSONObject().put("data", new JSONObject().put("msg", "Wrong user name or password")));
                return;
            }
            if (admin.has("mfa_code")) {
                String id = UUID.randomUUID().toString();
                synchronized (this) {
                    pendingMfa.put(id, admin);
                }
                String url = baseUrl() + "api/auth/mfa/" + id;
                send(exchange, 200, "text/plain", ("MFA=" + Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        JSONObject sdk = readJson(new File(app, "admins.json")).getJSONObject("sdk");
        merge(sdk, admin.optJSONObject("sdk") == null ? new JSONObject() : admin.getJSONObject("sdk"));
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            sdk.put("is_integrated", sdk.optBoolean("is_integrated", true) || integrated.contains(r.appKey));
            tokens.put(token, new Object[]{System.currentTimeMillis() + admin.optLong("token_ttl_s", 3600) * 1000, admin});
        }
        JSONObject user = new JSONObject().put("username", admin.getString("username"))
                .put("account_id", admin.optString("account_id")).put("role", admin.optString("role")).put("sdk", sdk);
        sendJson(exchange, 200, new JSONObject().put("token", token).put("user", user));
    }

    private JSONObject admin(File app, String username) throws Exception {
        File file = new File(app, "admins.json");
        JSONArray admins = file.isFile() ? readJson(file).getJSONArray("admins") : new JSONArray();
        for (int i = 0; i < admins.length(); i++) {
            if (admins.getJSONObject(i).getString("username").equals(username)) {
                return admins.getJSONObject(i);
            }
        }
        return null;
    }

    /** The admin a token was issued to, or null when it was not issued here or has expired. */
    private synchronized JSONObject liveAdmin(String token) {
        Object[] issued = token == null ? null : tokens.get(token);
        return issued != null && (Long) issued[0] > System.currentTimeMillis() ? (JSONObject) issued[1] : null;
    }

    static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * POST capture: a multipart upload is an image, kept under its file name; a JSON post is an
     * element, a view (screen) or a walk-through, kept with a new id or under the id it carries
     * (a recapture), or an edited promotion ("_id" and Base64 "content"), kept by its id.
     */
    private void capture(HttpExchange exchange, Received r) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\".]+)").matcher(r.body);
            synchronized (this) {
                images.add(file.find() ? file.group(1) : "");
            }
            sendJson(exchange, 200, new JSONObject().put("status", "ok"));
            return;
        }
        JSONObject item = new JSONObject(((JSONObject) r.data()).toString());
        String id;
        synchronized (this) {
            JSONObject app = captured.get(String.valueOf(r.appKey));
            if (app == null) {
                app = new JSONObject().put("elements", new JSONObject()).put("views", new JSONArray())
                        .put("walkthroughs", new JSONArray()).put("promotions", new JSONObject());
                captured.put(String.valueOf(r.appKey), app);
            }
            if (item.has("_id")) {
                id = item.get("_id").toString();
                app.getJSONObject("promotions").put(id, item);
            } else {
                id = item.optString("id").isEmpty() ? String.valueOf(nextCaptureId++) : item.optString("id");
                item.put("id", id);
                String category = item.optString("category");
                if (category.equals("element")) {
                    app.getJSONObject("elements").put(id, item);
                } else {
                    JSONArray list = app.getJSONArray(category.equals("view") ? "views" : "walkthroughs");
                    for (int i = list.length() - 1; i >= 0; i--) {
                        if (list.getJSONObject(i).optString("id").equals(id)) {
                            list.remove(i);
                        }
                    }
                    list.put(item);
                }
            }
        }
        sendJson(exchange, 200, new JSONObject().put("status", "ok").put("id", id));
    }

    /** The captured elements and views of an app, in the shape of one segmentations "data" item. */
    public synchronized JSONObject capturedSegmentations(String appKey) throws Exception {
        JSONObject app = captured.get(String.valueOf(appKey));
        return new JSONObject().put("elements", app == null ? new JSONObject() : new JSONObject(app.getJSONObject("elements").toString()))
                .put("views", app == null ? new JSONArray() : new JSONArray(app.getJSONArray("views").toString()));
    }

    /** What was captured for an app: elements, views, walk-throughs and edited promotions. */
    public synchronized JSONObject captured(String appKey) throws Exception {
        JSONObject app = captured.get(String.valueOf(appKey));
        return app == null ? null : new JSONObject(app.toString());
    }

    public synchronized boolean hasImage(String id) {
        return images.contains(id);
    }

    /** The last saved edit of a promotion (its "_id", "revision_id", Base64 "content"), or null. */
    public synchronized JSONObject editedPromotion(String appKey, String id) throws Exception {
        JSONObject app = captured.get(String.valueOf(appKey));
        return app == null ? null : app.getJSONObject("promotions").optJSONObject(id);
    }

    /**
     * protected/promotions[/<id>]: each campaign of the list (or the one asked for) with its
     * content Base64-encoded, an edited promotion's saved content in place of its file.
     */
    private JSONObject previewList(File app, String appKey, String only) throws Exception {
        JSONArray promotions = new JSONArray();
        JSONArray list = campaignList(app).optJSONArray("*");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String id = String.valueOf(entry.optLong("_id"));
            File content = new File(app, "campaigns/" + id + ".json");
            JSONObject edit = editedPromotion(appKey, id);
            if ((only == null || only.equals(id)) && (content.isFile() || edit != null)) {
                promotions.put(entry.put("content", edit != null ? edit.getString("content")
                        : Base64.getEncoder().encodeToString(readText(content).getBytes(StandardCharsets.UTF_8))));
            }
        }
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("promotions", promotions)));
    }

    /** One stored campaign: its content file, Base64-encoded, with the list's revision id. */
    private void sendPromotion(HttpExchange exchange, File app, String id) throws Exception {
        File content = new File(app, "campaigns/" + id + ".json");
        if (!content.isFile()) {
            sendJson(exchange, 404, new JSONObject().put("error", "no campaign " + id));
            return;
        }
        String revision = "1";
        JSONArray list = campaignList(app).optJSONArray("*");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject campaign = list.getJSONObject(i);
            if (String.valueOf(campaign.optLong("_id")).equals(id)) {
                revision = campaign.optString("revision_id", revision);
            }
        }
        String encoded = Base64.getEncoder().encodeToString(readText(content).getBytes(StandardCharsets.UTF_8));
        sendJson(exchange, 200, new JSONObject().put("content", encoded).put("revision_id", revision));
    }

    /** The app definition: app.json with every app-*.json part merged into it. */
    protected JSONObject appDefinition(File app) throws Exception {
        JSONObject definition = readJson(new File(app, "app.json"));
        File[] parts = app.listFiles((dir, name) -> name.startsWith("app-") && name.endsWith(".json"));
        if (parts != null) {
            java.util.Arrays.sort(parts);
            for (File part : parts) {
                merge(definition, readJson(part));
            }
        }
        return definition;
    }

    /** The campaign list: promotions.json, with each campaigns/*.meta.json appended to "*". */
    protected JSONObject campaignList(File app) throws Exception {
        JSONObject list = readJson(new File(app, "promotions.json"));
        JSONArray campaigns = list.optJSONArray("*");
        if (campaigns == null) {
            campaigns = new JSONArray();
            list.put("*", campaigns);
        }
        File[] metas = new File(app, "campaigns").listFiles((dir, name) -> name.endsWith(".meta.json"));
        if (metas != null) {
            java.util.Arrays.sort(metas);
            for (File meta : metas) {
                campaigns.put(readJson(meta));
            }
        }
        return list;
    }

    /** Merges objects key by key; arrays are appended; any other value replaces the target's. */
    static void merge(JSONObject target, JSONObject part) throws Exception {
        java.util.Iterator<String> keys = part.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = part.get(key);
            Object current = target.opt(key);
            if (value instanceof JSONObject && current instanceof JSONObject) {
                merge((JSONObject) current, (JSONObject) value);
            } else if (value instanceof JSONArray && current instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    ((JSONArray) current).put(((JSONArray) value).get(i));
                }
            } else {
                target.put(key, value);
            }
        }
    }

    protected JSONObject readJson(File file) throws Exception {
        return new JSONObject(readText(file));
    }

    /** A data file's text, with ${BASE} standing for this stand-in's own address and the given values. */
    protected String readText(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${BASE}", baseUrl());
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace(value.getKey(), value.getValue());
        }
        return text;
    }

    /** A plain placeholder image: one solid disc whose colour comes from the asset's name. */
    static byte[] placeholderPng(String name) throws IOException {
        Color[] palette = {new Color(0x1565C0), new Color(0x2E7D32), new Color(0xC62828),
                new Color(0x6A1B9A), new Color(0xEF6C00), new Color(0x00838F)};
        Color color = palette[Math.abs(name.hashCode()) % palette.length];
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(4, 4, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    protected void sendJson(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json", json(body));
    }

    private static byte[] json(JSONObject body) {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Runs on its own: java ... standin.BackendStandIn <port> [data folder]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        BackendStandIn standIn = new BackendStandIn(data).verbose(true).start(port);
        System.out.println("Backend stand-in listening on " + standIn.baseUrl() + " serving " + data);
    }
}
