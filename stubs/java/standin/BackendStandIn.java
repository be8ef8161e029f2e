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

import abbi.io.abbisdk.BroadcastBus;

public class BackendStandIn {

    /** One request the SDK sent: its path under the API root, query and body. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String appKey;
        /** The original URL the SDK addressed (WM-Origin-Url), or null when it came here directly. */
        public final String origin;

        Received(String method, String path, String query, String body, String appKey, String origin) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.appKey = appKey;
            this.origin = origin;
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
    private volatile Set<String> onlyCampaigns;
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
        // ${SDK_NAME}: the SDK's name as its resource keys hold it, its key prefix up to the first dot.
        value("SDK_NAME", BroadcastBus.SDK_KEY_PREFIX.substring(0, BroadcastBus.SDK_KEY_PREFIX.indexOf('.')));
    }

    /** Lists only the campaigns with these ids, as if the others were switched off; none: all. */
    public BackendStandIn onlyCampaigns(long... ids) {
        Set<String> only = new HashSet<>();
        for (long id : ids) {
            only.add(String.valueOf(id));
        }
        onlyCampaigns = ids.length == 0 ? null : only;
        return this;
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
            Received request = new Received(exchange.getRequestMethod(), path, uri.getRawQuery(), body, appKey, origin);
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
                if (admin == null) {
                    sendJson(exchange, 403, new JSONObject().put("error", "token expired"));
                } else {
                    capture(exchange, r);
                }
                return;
            case "integrate":
                synchronized (this) {
                    integrated.add(r.appKey);
                }
                sendJson(exchange, 200, new JSONObject().put("status", "ok"));
                return;
            case "apps":
                if (parts.length > 2 && parts[2].equals("logs")) {
                    // Power Mode's log upload goes to the app URL with the token in its "auth" header.
                    sendJson(exchange, admin == null ? 403 : 200, new JSONObject().put("status", admin == null ? "token expired" : "ok"));
                } else if (!known) {
                    sendJson(exchange, 200, new JSONObject().put("err", "090218").put("enabled", false));
                } else {
                    sendJson(exchange, 200, simulatedGoals(appDefinition(app), app, simulated(r)));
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
            case "promotionsSelfHosted":
                if (!known) {
                    sendJson(exchange, 404, new JSONObject().put("error", "unknown app"));
                } else if (parts.length == 1) {
                    sendJson(exchange, 200, simulatedCampaigns(campaignList(app), simulated(r)));
                } else {
                    sendPromotion(exchange, app, parts[1]);
                }
                return;
            case "protected":
                if (!known) {
                    sendJson(exchange, 404, new JSONObject().put("error", "unknown app"));
                } else if (parts[1].equals("promotions")) {
                    sendJson(exchange, 200, previewList(app, r.appKey, parts.length > 2 ? parts[2] : null));
                } else if (parts[1].equals("campaignlabels")) {
                    JSONArray labels = new JSONArray().put(readJson(new File(app, "labels.json")));
                    sendJson(exchange, 200, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("campaignLabels", labels))));
                } else if (parts[1].equals("languages")) {
                    sendJson(exchange, 200, new JSONObject().put("languages", languages(appDefinition(app))));
                } else {
                    sendJson(exchange, 404, new JSONObject().put("error", "unknown path " + r.path));
                }
                return;
            case "private":
                if (known && parts.length > 3 && parts[3].equals("segmentations")) {
                    sendJson(exchange, 200, segmentations(app, r));
                } else {
                    sendJson(exchange, 404, new JSONObject().put("error", "unknown path " + r.path));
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
            case "surveys":
                File page = new File(dataDir, r.path);
                if (page.isFile()) {
                    send(exchange, 200, "text/html", readText(page).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(exchange, 404, new JSONObject().put("error", "no survey"));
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
                promotions.put(entry.put("content", edit != null ? edit.getString("content") : encoded(content)));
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
        sendJson(exchange, 200, new JSONObject().put("content", encoded(content)).put("revision_id", revision));
    }

    /** A campaign's content file as the backend stores it: Base64 of its text. */
    private String encoded(File content) throws IOException {
        return Base64.getEncoder().encodeToString(readText(content).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ids a simulate start asks for: "x-abbi-pmode" in the body's data is Base64 of
     * {"promotion_ids": [...], "action_ids": [...], "mode": "simulate"}; null on a plain start.
     */
    static JSONObject simulated(Received r) throws Exception {
        Object data = r.data();
        String pmode = data instanceof JSONObject ? ((JSONObject) data).optString("x-abbi-pmode") : "";
        return pmode.isEmpty() ? null : new JSONObject(new String(Base64.getDecoder().decode(pmode), StandardCharsets.UTF_8));
    }

    /**
     * Simulate answers only the chosen campaigns, each enabled so the start loads it, with its
     * segment context ("__ctx__" promotions / id / filter; an empty filter when the data has none).
     */
    static JSONObject simulatedCampaigns(JSONObject list, JSONObject pmode) throws Exception {
        if (pmode == null) {
            return list;
        }
        JSONArray chosen = new JSONArray();
        JSONArray ids = pmode.optJSONArray("promotion_ids");
        JSONArray all = list.optJSONArray("*");
        JSONObject contexts = list.getJSONObject("__ctx__").optJSONObject("promotions");
        contexts = contexts != null ? contexts : new JSONObject();
        for (int i = 0; all != null && i < all.length(); i++) {
            for (int j = 0; ids != null && j < ids.length(); j++) {
                if (all.getJSONObject(i).optLong("_id") == ids.getLong(j)) {
                    chosen.put(all.getJSONObject(i).put("enabled", true));
                    String id = String.valueOf(ids.getLong(j));
                    JSONObject context = contexts.optJSONObject(id) != null ? contexts.getJSONObject(id) : new JSONObject();
                    contexts.put(id, context.put("filter", context.optJSONObject("filter") != null ? context.getJSONObject("filter") : new JSONObject()));
                }
            }
        }
        list.getJSONObject("__ctx__").put("promotions", contexts);
        return list.put("*", chosen);
    }

    /** Simulate's chosen goals count as reached: their names go to the user context's goals. */
    JSONObject simulatedGoals(JSONObject definition, File app, JSONObject pmode) throws Exception {
        JSONArray ids = pmode == null ? null : pmode.optJSONArray("action_ids");
        if (ids == null || ids.length() == 0) {
            return definition;
        }
        JSONArray goals = readJson(new File(app, "segmentations.json")).getJSONArray("goals");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < goals.length(); i++) {
            for (int j = 0; j < ids.length(); j++) {
                if (goals.getJSONObject(i).optLong("id") == ids.getLong(j)) {
                    names.add(goals.getJSONObject(i).getString("name"));
                }
            }
        }
        merge(definition, new JSONObject().put("__ctx__", new JSONObject().put("user", new JSONObject().put("goals", String.join("|", names)))));
        return definition;
    }


    /** The app's languages (its lang_name and locales), each with the URL of its translations. */
    private JSONArray languages(JSONObject definition) throws Exception {
        Map<String, String> ids = new java.util.TreeMap<>();
        JSONObject languages = definition.optJSONObject("languages");
        JSONObject names = languages == null ? null : languages.optJSONObject("lang_name");
        JSONObject locales = languages == null ? null : languages.optJSONObject("locales");
        for (java.util.Iterator<String> keys = names == null ? null : names.keys(); keys != null && keys.hasNext(); ) {
            String name = keys.next();
            ids.put(name, names.getString(name));
        }
        for (java.util.Iterator<String> keys = locales == null ? null : locales.keys(); keys != null && keys.hasNext(); ) {
            JSONObject locale = locales.getJSONObject(keys.next());
            ids.put(locale.getString("name"), locale.getString("id"));
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> language : ids.entrySet()) {
            list.put(new JSONObject().put("name", language.getKey()).put("url", baseUrl() + "api/translations/" + language.getValue()));
        }
        return list;
    }

    /**
     * Captured segmentations from segmentations.json: "elements" (by id), "views" and "goals",
     * each answered when the query's categories ask for it ("element", "view", "goal").
     */
    protected JSONObject segmentations(File app, Received r) throws Exception {
        String categories = java.net.URLDecoder.decode(r.query == null ? "" : r.query, "UTF-8");
        JSONObject stored = readJson(new File(app, "segmentations.json"));
        merge(stored, capturedSegmentations(r.appKey));
        JSONObject answer = new JSONObject();
        for (String category : new String[]{"element", "view", "goal"}) {
            if (categories.contains(category)) {
                answer.put(category + "s", stored.get(category + "s"));
            }
        }
        return new JSONObject().put("data", new JSONArray().put(answer));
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

    /**
     * The campaign list: promotions.json, with each campaigns/*.meta.json appended to "*" and each
     * campaigns/*.ctx.json put at __ctx__.promotions.<id>.
     */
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
                String id = meta.getName().replace(".meta.json", "");
                if (onlyCampaigns != null && !onlyCampaigns.contains(id)) {
                    continue;
                }
                campaigns.put(readJson(meta));
                File ctx = new File(meta.getParent(), meta.getName().replace(".meta.json", ".ctx.json"));
                if (ctx.isFile()) {
                    merge(list, new JSONObject().put("__ctx__", new JSONObject().put("promotions", new JSONObject().put(id, readJson(ctx)))));
                }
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
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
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
