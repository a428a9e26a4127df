/*
 * Stands in for the two servers the app talks to, which cannot be had here: the login server
 * (MainActivity.loginServerURL: company lookup, date check, company status, payments, lead
 * registration) and a company instance (<url>/api/...: login, token refresh, OTP, record download
 * with LoopBack "where" filters, bulksync upload, custom methods). One process on 127.0.0.1 serves
 * both: the login server under /login, the instance at the root (the lookup answers that URL).
 *
 * The company lookup never reports a licence (license is always false), so token refresh and OTP
 * login stay behind it. Company status and payments answer unpaid. Disable, balance-low and
 * duplicate-login texts are sent only when a test sets them with setReply. Data comes from
 * seed.json beside this file; uploads are kept in memory.
 *
 * Services that the company server reaches outside itself (GSTIN and PAN lookups, e-invoice, meeting URL and
 * invitation) answer as not available.
 *
 * It speaks plain HTTP/1.1 on a ServerSocket: the JDK's HttpServer refuses the app's raw filter
 * queries ("{" and "}" are not allowed in a java.net.URI) with 400 before any handler runs.
 */
package com.renroza.salesdiary.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {

    /** Seed file, relative to the project root (tests run there). */
    public static final String SEED = "stubs/server/com/renroza/salesdiary/standin/seed.json";
    /** write_date / create_date format, UTC; compared as text like the app's filter dates. */
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Empty answers in the shape each report caller reads; methods not named here answer []. */
    private static final JsonObject EMPTY = JsonParser.parseString("{"
            + "\"get_beatplan_data\":{\"sales_data\":[],\"schedule_data\":[],\"sales_data_thr_mnth\":[]},"
            + "\"get_summary\":{\"class\":[],\"type\":[],\"category\":[],\"total\":[{\"total_value\":0,\"order_avg\":0,\"sku_count\":0,"
            + "\"avg_sku_order\":0,\"productive_retailers\":0}]},"
            + "\"get_attendance_data\":{\"userdata\":[]},\"get_beat_analysis_data\":{\"userdata\":[]},"
            + "\"get_collection_analysis_data\":{\"userdata\":[]},\"get_salesman_analysis_data\":{\"userdata\":[]},"
            + "\"get_teams_user_data\":{\"userdata\":[]},"
            + "\"get_mobile_dsr\":{\"dsrdata\":[]},\"get_product_category_report\":{\"productcategdata\":[]},"
            + "\"get_product_report\":{\"productdata\":[]},\"kpiResultLeaderBoard\":{\"data\":[]},"
            + "\"get_program_type_report\":{\"data\":[]},\"get_product_category_mrp_report\":{\"data\":[]},"
            + "\"get_sales_retailer_data\":{\"status\":200,\"data\":[]},\"get_no_sale_retailer_data\":{\"status\":200,\"data\":[]},"
            + "\"get_mdm_retailer_data_v2\":{\"status\":200,\"data\":[]},\"getretailerSmileVolume\":{\"results\":{\"success\":[]}},"
            + "\"get_users_dashboard_data\":{\"beat_data\":[],\"focus_data\":[],\"category_data\":[],\"class_data\":[],"
            + "\"tetailertype_data\":[],\"monthlysummary_data\":[]},"
            + "\"getPartnerSaleSummary\":{\"results\":{\"data\":[],\"total_amt\":0}},"
            + "\"attendance_analysis\":{\"success\":[]},\"sales_analysis\":{\"success\":[]},\"custom_analysis_v3\":{\"custom_analysis\":[]},"
            + "\"get_analysis_v3\":{\"results\":{\"master\":{},\"market_visit\":{},\"class\":[],\"outlet_type\":[],\"audit\":[]}},"
            + "\"getDistributionRollup\":{\"results\":{\"success\":[]}},\"get_kpi_detailsV2\":{\"records\":[]},"
            + "\"get_kpi_leaderboard\":{\"records\":[]},\"kpiReportV2\":{\"data\":[]},\"get_beat_history_by_day\":[],"
            + "\"get_beat_history_by_visit\":[],\"get_beat_history_by_visit_v2\":[],\"start_audit\":{\"results\":{\"stockdata\":[]}}}").getAsJsonObject();

    private final JsonObject seed;
    private final Map<String, List<JsonObject>> store = new HashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonElement> replies = new ConcurrentHashMap<>();
    private final Map<String, JsonElement> lastBodies = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final long started = System.currentTimeMillis();
    private final ServerSocket socket;
    private volatile List<String> modules;

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        return start(port, null);
    }

    /** seedFile null: the shipped seed.json (class path first, then {@link #SEED}). */
    public static StandInServer start(int port, String seedFile) throws IOException {
        InputStream in = seedFile == null ? StandInServer.class.getResourceAsStream("seed.json") : null;
        if (in == null) in = Files.newInputStream(new File(seedFile == null ? SEED : seedFile).toPath());
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new StandInServer(port, JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    private StandInServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("records").entrySet())
            for (JsonElement r : e.getValue().getAsJsonArray()) put(e.getKey(), r.getAsJsonObject().deepCopy());
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject rec = u.getAsJsonObject().deepCopy();
            rec.remove("password");
            rec.remove("modules");
            rec.remove("role");
            rec.addProperty("company_id", company().get("id").getAsInt());
            put("res_users", rec);
        }
        // Calendar periods (jc.periods) the reports and targets look up by date: this year, month and week.
        if (list("jc_periods").isEmpty()) {
            java.time.LocalDate d = java.time.LocalDate.now(ZoneOffset.UTC), w = d.minusDays(d.getDayOfWeek().getValue() - 1);
            period(1, "year", String.valueOf(d.getYear()), d.withDayOfYear(1), d.withDayOfYear(d.lengthOfYear()), 0, 0);
            period(2, "month", d.getMonth() + " " + d.getYear(), d.withDayOfMonth(1), d.withDayOfMonth(d.lengthOfMonth()), 1, 0);
            period(3, "week", "Week of " + w, w, w.plusDays(6), 1, 2);
            // The months either side of this one, linked by prev_id and next_id (the period arrows follow them).
            java.time.LocalDate prev = d.minusMonths(1).withDayOfMonth(1), next = d.plusMonths(1).withDayOfMonth(1);
            period(4, "month", prev.getMonth() + " " + prev.getYear(), prev, prev.withDayOfMonth(prev.lengthOfMonth()), prev.getYear() == d.getYear() ? 1 : 0, 0);
            period(5, "month", next.getMonth() + " " + next.getYear(), next, next.withDayOfMonth(next.lengthOfMonth()), next.getYear() == d.getYear() ? 1 : 0, 0);
            for (int[] link : new int[][]{{4, 2}, {2, 5}}) {
                where("jc_periods", "id", link[0]).get(0).addProperty("next_id", link[1]);
                where("jc_periods", "id", link[1]).get(0).addProperty("prev_id", link[0]);
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "stand-in server");
        t.setDaemon(true);
        t.start();
    }

    private void period(int id, String type, String name, java.time.LocalDate start, java.time.LocalDate end, int year, int month) {
        JsonObject p = obj("id", id);
        p.addProperty("type", type);
        p.addProperty("name", name);
        p.addProperty("code", name);
        p.addProperty("start_date", start.toString());
        p.addProperty("end_date", end.toString());
        if (year > 0) p.addProperty("year_id", year);
        if (month > 0) p.addProperty("month_id", month);
        put("jc_periods", p);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("Stand-in server on " + s.getBaseUrl() + "  (login server URL: " + s.getLoginUrl()
                + ", company key: " + s.company().get("key").getAsString() + ")");
        Thread.currentThread().join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The company instance; the company lookup answers this as "url". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** What MainActivity.loginServerURL (or the login screen's custom server field) must hold. */
    public String getLoginUrl() {
        return getBaseUrl() + "/login";
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A test's own reply for one call, by its path after /login/ or /api/, e.g.
     * "res_users/instance_mobile_login" with {"error":{"message":"sd_user_disabled"}}, or
     * "sd_companies/getCompanyStatus". null removes it.
     */
    public void setReply(String path, JsonElement reply) {
        if (reply == null) replies.remove(path);
        else replies.put(path, reply);
    }

    /** The application sent at every login (e.g. its config_json), to change before loginToHome(). */
    public JsonObject application() {
        return seed.getAsJsonObject("application");
    }

    /** Role modules (feature switches) sent at the next login instead of the seed user's. */
    public void setModules(String... names) {
        modules = names == null ? null : java.util.Arrays.asList(names);
    }

    /** Body of the last call to a path such as "res_users/logout_user" (JsonNull for a GET). */
    public JsonElement lastBody(String path) {
        return lastBodies.get(path);
    }

    /** The stored records of a model path such as "res_partners" (a copy). */
    public synchronized List<JsonObject> records(String path) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : list(path)) out.add(r.deepCopy());
        return out;
    }

    /**
     * Stores a record, or with the id of a stored one, changes that one (e.g. "authentication":
     * false on a tracking_devices record). A new record gets an id and dates when it has none.
     */
    public synchronized JsonObject put(String path, JsonObject rec) {
        int id = intOf(rec.get("id"));
        for (JsonObject r : list(path))
            if (id > 0 && intOf(r.get("id")) == id) {
                for (Map.Entry<String, JsonElement> e : rec.entrySet()) r.add(e.getKey(), e.getValue());
                if (!rec.has("write_date")) r.addProperty("write_date", now());
                return filled(path, r);
            }
        if (id <= 0) id = nextIds.getOrDefault(path, 1);
        nextIds.put(path, Math.max(nextIds.getOrDefault(path, 1), id + 1));
        rec.addProperty("id", id);
        // A record made on the server has no mobile id (the ORM then matches it by id alone).
        if (!rec.has("mid")) rec.add("mid", JsonNull.INSTANCE);
        if (!rec.has("create_date")) rec.addProperty("create_date", now());
        if (!rec.has("write_date")) rec.addProperty("write_date", now());
        list(path).add(rec);
        return filled(path, rec);
    }

    /**
     * The fields the server keeps on an asset: a JSON object as config_json ({} when none is given), and a received
     * salesman asset's next activity day, its received day plus its master's next_activity_days.
     */
    private JsonObject filled(String path, JsonObject rec) {
        JsonElement config = rec.get("config_json");
        if ((path.equals("partner_assets") || path.equals("sale_assets")) && (config == null || !config.isJsonObject()))
            rec.add("config_json", config != null && config.isJsonPrimitive() && config.getAsString().startsWith("{") ? JsonParser.parseString(config.getAsString()) : new JsonObject());
        if (path.equals("salesman_asset_master_lines") && "Received".equalsIgnoreCase(str(rec, "status")) && isNull(rec.get("next_activity_date"))) {
            String received = str(rec, "received_date");
            int days = 0;
            for (JsonObject master : where("salesman_asset_masters", "id", rec.get("asset_master_id"))) days = intOf(master.get("next_activity_days"));
            rec.addProperty("next_activity_date", (received == null ? java.time.LocalDate.now() : java.time.LocalDate.parse(received.substring(0, 10))).plusDays(days).toString());
        }
        // An uploaded issue file or complaint image is kept under a server file name, by which fetch_image returns it.
        if (path.equals("issue_reports") && rec.has("encoded_string") && isNull(rec.get("provider_paths")))
            rec.addProperty("provider_paths", "issue_reports/" + rec.get("id").getAsInt() + "/" + str(rec, "file_name"));
        if (path.equals("product_complaints") && rec.has("datas") && isNull(rec.get("store_fname")))
            rec.addProperty("store_fname", "product_complaints/" + rec.get("id").getAsInt());
        return rec;
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) continue;
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int c = h.indexOf(':');
                    if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                for (int n = 0, r; n < body.length; n += r)
                    if ((r = in.read(body, n, body.length - n)) < 0) return;
                JsonElement reply;
                try {
                    reply = handle(request[1], headers.get("authorization"), new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    reply = error("Stand-in error: " + e);
                }
                byte[] b = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
                boolean close = "close".equalsIgnoreCase(headers.get("connection"));
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                        + b.length + "\r\n" + (close ? "Connection: close\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(b);
                out.flush();
                if (close) return;
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(s);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return b.size() == 0 ? null : b.toString("ISO-8859-1");
            if (c != '\r') b.write(c);
        }
        return b.toString("ISO-8859-1");
    }

    /** Plain percent-decoding: "+" stays "+", as OkHttp leaves the filter text raw. */
    private static String decode(String raw) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && Character.digit(raw.charAt(i + 1), 16) >= 0
                    && Character.digit(raw.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write(c);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- routing ----

    private JsonElement handle(String target, String auth, String body) {
        int q = target.indexOf('?');
        String path = decode(q < 0 ? target : target.substring(0, q));
        JsonObject b = body.trim().isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject();
        if (path.startsWith("/login/")) {
            String call = path.substring(7);
            return replies.containsKey(call) ? replies.get(call) : login(call, b == null ? new JsonObject() : b);
        }
        if (!path.startsWith("/api/")) {
            JsonObject root = new JsonObject();
            root.addProperty("started", java.time.Instant.ofEpochMilli(started).toString());
            root.addProperty("uptime", (System.currentTimeMillis() - started) / 1000);
            return root;
        }
        String[] parts = path.substring(5).split("/");
        String model = parts[0], method = parts.length > 1 ? parts[1] : null;
        String call = method == null ? model : model + "/" + method;
        lastBodies.put(call, b == null ? JsonNull.INSTANCE : b);
        if (replies.containsKey(call)) return replies.get(call);
        if (b == null) b = new JsonObject();
        if ("instance_mobile_login".equals(method)) return mobileLogin(b);
        if ("authenticateUser".equals(method)) return authenticateUser(b);
        if ("checkuserandsendotp".equals(method)) return checkUser(b);
        Integer uid = auth == null ? null : tokens.get(auth);
        if (uid == null) {
            JsonObject e = error("Invalid User Token");
            e.addProperty("message", "Invalid User Token");
            return e;
        }
        if (method == null) {
            String filter = q < 0 ? "" : target.substring(q + 1);
            int f = filter.indexOf("filter=");
            return search(model, f < 0 ? new JsonObject() : JsonParser.parseString(decode(filter.substring(f + 7))).getAsJsonObject());
        }
        if ("bulksync".equals(method)) {
            JsonArray out = new JsonArray();
            for (JsonElement r : b.getAsJsonArray("data")) out.add(sync(model, r.getAsJsonObject()));
            return out;
        }
        return custom(model, method, b, uid);
    }

    // ---- login server ----

    private JsonElement login(String call, JsonObject b) {
        String key = company().get("key").getAsString();
        JsonObject success = new JsonObject();
        switch (call) {
            case "sd_companies/findcompanyinstancewithlogo":
                if (!key.equals(str(b, "companyKey"))) return obj("failed", "Company not found");
                success.addProperty("url", getBaseUrl());
                success.addProperty("license", false);
                success.add("config", JsonParser.parseString(
                        "{\"login\":{\"user\":true,\"otp\":true,\"sso_android\":false},\"sso\":[]}"));
                return obj("success", success);
            case "sd_connects/checkdatetime":
                return obj("result", obj("datetime", System.currentTimeMillis() / 1000));
            case "sd_companies/getCompanyStatus": {
                if (!key.equals(str(b, "companyKey"))) return obj("failed", "Company not found");
                // Unpaid: no credits, no transactions, no subscriptions; the counts are the stored data.
                for (String k : new String[]{"credits", "unit_price"}) success.addProperty(k, 0);
                success.addProperty("company_key", key);
                for (String k : new String[]{"contact_person", "phone", "email"}) success.addProperty(k, "");
                success.add("transactions", new JsonArray());
                success.add("subscriptions", new JsonArray());
                JsonObject count = new JsonObject();
                synchronized (this) {
                    count.addProperty("productcount", list("product_products").size());
                    count.addProperty("territorycount", list("res_territories").size());
                    count.addProperty("retailercount", where("res_partners", "partner_type", "retailer").size());
                    count.addProperty("beatplancount", list("beat_plans").size());
                    count.addProperty("ucount", list("res_users").size());
                }
                JsonArray counts = new JsonArray();
                counts.add(count);
                success.add("count", counts);
                return obj("success", success);
            }
            case "sd_transactions/refreshJuspayOrderStatus":
                return obj("success", obj("status", "NOT_FOUND"));
            case "sd_transactions/paysubscription":
                return obj("failed", "Payment not completed");
            case "crm_leads/lead_registration":
                return obj("success", obj("id", put("crm_leads", b.deepCopy()).get("id").getAsInt()));
            default:
                return obj("failed", "Unknown call " + call);
        }
    }

    // ---- instance: login ----

    private JsonObject findUser(String login, String password, String phone, String otp) {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (login != null && !login.isEmpty() && login.equalsIgnoreCase(str(u, "login")) && str(u, "password").equals(password))
                return u;
            if (phone != null && !phone.isEmpty() && phone.equals(str(u, "mobilenumber")) && seed.get("otp").getAsString().equals(otp))
                return u;
        }
        return null;
    }

    private JsonElement mobileLogin(JsonObject b) {
        JsonObject company = company();
        if (!company.get("key").getAsString().equals(str(b, "instance"))) return error("Company not found");
        boolean otp = "otp".equals(str(b, "login_type"));
        JsonObject seedUser = findUser(otp ? null : str(b, "user_name"), str(b, "password"), otp ? str(b, "phone") : null, str(b, "otp"));
        // SSO: the identity provider has signed the user in (its token and name come along); the user it names logs in.
        String ssoToken = str(b, "token"), ssoName = str(b, "sso_name"), ssoUser = str(b, "user_name");
        if ("sso_android".equals(str(b, "login_type")) && ssoToken != null && !ssoToken.isEmpty() && ssoName != null && !ssoName.isEmpty())
            for (JsonElement e : seed.getAsJsonArray("users"))
                if (ssoUser != null && ssoUser.equalsIgnoreCase(str(e.getAsJsonObject(), "login"))) seedUser = e.getAsJsonObject();
        // An unknown user or a wrong password: the code reads "invalid_user" in the message
        // (Login: "Login Failed : Invalid Username"); the spaced texts would mean a disabled user.
        if (seedUser == null) return error("invalid_user");
        JsonObject u;
        int uid = seedUser.get("id").getAsInt(), cid = company.get("id").getAsInt();
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        JsonObject app = seed.getAsJsonObject("application").deepCopy();
        app.addProperty("cid", cid);

        JsonObject device;
        synchronized (this) {
            String name = str(b, "device_name");
            List<JsonObject> found = where("tracking_devices", "name", name);
            JsonObject info = b.has("device_info") && b.get("device_info").isJsonObject()
                    ? b.getAsJsonObject("device_info").deepCopy() : new JsonObject();
            // Authorisation and offline limit are the server's to set (a test may change them with put).
            for (String k : new String[]{"id", "authentication", "max_offline_days"}) info.remove(k);
            info.addProperty("name", name);
            info.addProperty("cid", cid);
            // The user last logged in on the phone (getUserDevices lists a user's devices by it).
            info.addProperty("user_id", uid);
            info.addProperty("write_date", now());
            if (found.isEmpty()) {
                info.addProperty("authentication", true);
                info.add("max_offline_days", app.get("max_offline_days"));
                // The seed's switches for a new device (enable_track_log: track logs are uploaded).
                for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("device").entrySet()) info.add(e.getKey(), e.getValue());
                device = put("tracking_devices", info);
            } else {
                device = found.get(0);
                for (Map.Entry<String, JsonElement> e : info.entrySet())
                    if (!e.getKey().equals("mid") || validMid(str(info, "mid"))) device.add(e.getKey(), e.getValue());
            }
            device = device.deepCopy();
            device.remove("installed_date");
            List<JsonObject> users = where("res_users", "id", uid);
            if (users.isEmpty()) {
                JsonObject rec = seedUser.deepCopy();
                rec.remove("password");
                rec.remove("modules");
                rec.remove("role");
                users.add(put("res_users", rec));
            }
            users.get(0).addProperty("write_date", now());
            u = users.get(0).deepCopy();
        }
        u.addProperty("access_token", token);
        u.addProperty("cid", cid);
        u.addProperty("company_id", cid);
        JsonObject comp = company.deepCopy();
        comp.remove("key");
        u.add("company", comp);
        JsonArray moduleIds = new JsonArray();
        List<String> names = new ArrayList<>();
        if (modules != null) names.addAll(modules);
        else for (JsonElement m : seedUser.getAsJsonArray("modules")) names.add(m.getAsString());
        for (String m : names) {
            JsonObject mod = new JsonObject();
            mod.addProperty("id", moduleIds.size() + 1);
            mod.addProperty("name", m);
            mod.addProperty("sequence", moduleIds.size() + 1);
            mod.addProperty("is_feature", m.startsWith("feature_"));
            mod.addProperty("display", true);
            mod.addProperty("parent_module_id", 0);
            moduleIds.add(mod);
        }
        JsonObject role = new JsonObject();
        role.addProperty("name", str(seedUser, "role"));
        role.add("module_ids", moduleIds);
        u.add("role", role);
        JsonObject reply = new JsonObject();
        reply.add("user", u);
        reply.add("device", device);
        reply.add("application", app);
        return reply;
    }

    private JsonElement authenticateUser(JsonObject b) {
        JsonObject u = findUser(str(b, "username"), str(b, "password"), str(b, "phone"), str(b, "otp"));
        if (u == null || !company().get("key").getAsString().equals(str(b, "instance")))
            return error("Wrong user name or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.get("id").getAsInt());
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("login", str(u, "login"));
        reply.addProperty("id", u.get("id").getAsInt());
        return reply;
    }

    private synchronized JsonElement checkUser(JsonObject b) {
        if (!company().get("key").getAsString().equals(str(b, "ckey"))) return obj("failed", "failed to verify user!");
        List<JsonObject> users = where("res_users", "mobilenumber", str(b, "phone"));
        int user = intOf(b.get("user"));
        JsonObject reply = new JsonObject();
        if (user > 0) {
            reply.addProperty("success", users.isEmpty() ? "USERMOBILECHANGE" : "Mobile Exist");
            reply.addProperty("user_id", user);
            return reply;
        }
        if (users.isEmpty()) return obj("failed", "Mobile Not Found");
        reply.addProperty("success", "USERFOUND");
        reply.addProperty("user_id", users.get(0).get("id").getAsInt());
        return reply;
    }

    // ---- instance: records ----

    private synchronized JsonArray search(String path, JsonObject filter) {
        JsonObject where = filter.has("where") ? filter.getAsJsonObject("where") : new JsonObject();
        JsonObject fields = filter.has("fields") ? filter.getAsJsonObject("fields") : null;
        JsonArray include = filter.has("include") ? filter.getAsJsonArray("include") : new JsonArray();
        JsonArray out = new JsonArray();
        for (JsonObject r : list(path)) {
            if (!matches(r, where)) continue;
            JsonObject o = r.deepCopy();
            if (fields != null) {
                o = new JsonObject();
                // A requested field the record lacks comes as null, as a database column would.
                for (Map.Entry<String, JsonElement> f : fields.entrySet())
                    if (f.getValue().getAsBoolean()) o.add(f.getKey(), r.has(f.getKey()) ? r.get(f.getKey()).deepCopy() : JsonNull.INSTANCE);
                o.add("id", r.get("id"));
                o.add("mid", r.get("mid"));
            }
            // many2many columns come as the stored list (ids as uploaded), [] when none.
            for (JsonElement i : include)
                o.add(i.getAsString(), r.has(i.getAsString()) ? r.get(i.getAsString()).deepCopy() : new JsonArray());
            out.add(o);
        }
        return out;
    }

    private static boolean matches(JsonObject r, JsonObject where) {
        for (Map.Entry<String, JsonElement> c : where.entrySet()) {
            String k = c.getKey();
            if (k.equals("and") || k.equals("or")) {
                boolean any = false, all = true;
                for (JsonElement w : c.getValue().getAsJsonArray()) {
                    boolean m = matches(r, w.getAsJsonObject());
                    any |= m;
                    all &= m;
                }
                if (k.equals("and") ? !all : !any) return false;
            } else if (!test(r.get(k), c.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JsonElement v, JsonElement cond) {
        if (!cond.isJsonObject()) return eq(v, cond);
        for (Map.Entry<String, JsonElement> op : cond.getAsJsonObject().entrySet()) {
            JsonElement x = op.getValue();
            Integer c = x.isJsonPrimitive() ? compare(v, x) : null;
            boolean ok;
            switch (op.getKey()) {
                case "neq": ok = !eq(v, x); break;
                case "lt": ok = c != null && c < 0; break;
                case "gt": ok = c != null && c > 0; break;
                case "lte": ok = c != null && c <= 0; break;
                case "gte": ok = c != null && c >= 0; break;
                case "inq":
                case "nin": {
                    boolean in = false;
                    for (JsonElement e : x.getAsJsonArray()) in |= eq(v, e);
                    ok = op.getKey().equals("inq") == in;
                    break;
                }
                default: ok = false;
            }
            if (!ok) return false;
        }
        return true;
    }

    /** Loose equality: numbers by value, "true"/true alike; a missing value equals null, "" and false. */
    private static boolean eq(JsonElement a, JsonElement b) {
        if (a != null && a.isJsonArray()) {
            for (JsonElement e : a.getAsJsonArray()) if (eq(e, b)) return true;
            return false;
        }
        if (isNull(a)) return isNull(b) || b.isJsonPrimitive() && (b.getAsString().isEmpty() || b.getAsString().equals("false"));
        if (isNull(b)) return a.isJsonPrimitive() && a.getAsString().isEmpty();
        BigDecimal x = num(a), y = num(b);
        if (x != null && y != null) return x.compareTo(y) == 0;
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) return a.getAsString().equals(b.getAsString());
        return a.equals(b);
    }

    private static Integer compare(JsonElement a, JsonElement b) {
        if (isNull(a) || isNull(b) || !a.isJsonPrimitive() || !b.isJsonPrimitive()) return null;
        BigDecimal x = num(a), y = num(b);
        return x != null && y != null ? x.compareTo(y) : a.getAsString().compareTo(b.getAsString());
    }

    private static BigDecimal num(JsonElement e) {
        if (!e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) return null;
        try {
            return new BigDecimal(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** One bulksync entry: update by mid or positive id, else insert; children likewise. */
    private synchronized JsonObject sync(String path, JsonObject in) {
        JsonObject rec = in.deepCopy();
        int oldId = intOf(rec.remove("id"));
        JsonObject result = obj("old_id", oldId);
        try {
            JsonElement children = rec.remove("childdata");
            String mid = str(rec, "mid");
            JsonObject found = null;
            for (JsonObject r : list(path))
                if (validMid(mid) && mid.equals(str(r, "mid")) || oldId > 0 && intOf(r.get("id")) == oldId) found = r;
            if ("unlink".equals(mid) || rec.has("remove") && "true".equals(rec.get("remove").toString())) {
                if (found != null) list(path).remove(found);
                result.addProperty("new_id", oldId);
                return result;
            }
            if (found != null) {
                for (Map.Entry<String, JsonElement> e : rec.entrySet())
                    if (!e.getKey().equals("mid") || validMid(mid)) found.add(e.getKey(), e.getValue());
                found.addProperty("write_date", now());
                filled(path, found);
            } else {
                rec.addProperty("id", Math.max(oldId, 0));
                rec.remove("create_date");
                rec.remove("write_date");
                found = put(path, rec);
                // A new order is numbered by the server; a stock log changes its territory product's total.
                if (path.equals("sale_orders") && isNull(found.get("name"))) found.addProperty("name", "SO" + found.get("id").getAsInt());
                if (path.equals("territory_product_stocks"))
                    for (JsonObject tp : where("territory_products", "product_id", found.get("product_id")))
                        if (eq(tp.get("territory_id"), found.get("territory_id")) && eq(tp.get("distributor_id"), found.get("distributor_id"))) {
                            tp.addProperty("total_quantity", intOf(tp.get("total_quantity")) + intOf(found.get("quantity")));
                            tp.addProperty("write_date", now());
                        }
                // A line of a delivered van-sale order leaves the van (the phone sends no stock log for it): its delivered
                // quantity times its unit's factor_inv, as VanSaleEOD counts it, comes off the van's stock, the territory
                // product of the order's territory whose distributor is the salesman's own partner. Returned and damaged
                // lines are goods taken back, not sold.
                if (path.equals("sale_order_lines") && !"return".equals(str(found, "type")) && !"damaged".equals(str(found, "type")))
                    for (JsonObject o : where("sale_orders", "id", found.get("order_id")))
                        if (intOf(o.get("vansale_id")) > 0 && "delivered".equals(str(o, "d_status")))
                            for (JsonObject u : where("res_users", "id", o.get("user_id")))
                                for (JsonObject uom : where("product_uoms", "id", found.get("product_uom")))
                                    for (JsonObject tp : where("territory_products", "product_id", found.get("product_id")))
                                        if (eq(tp.get("territory_id"), o.get("territory_id")) && eq(tp.get("distributor_id"), u.get("partner_id"))) {
                                            BigDecimal sold = isNull(found.get("qty_delivered")) ? BigDecimal.ZERO : num(found.get("qty_delivered")).multiply(num(uom.get("factor_inv")));
                                            tp.addProperty("total_quantity", intOf(tp.get("total_quantity")) - sold.intValue());
                                            tp.addProperty("write_date", now());
                                        }
            }
            // A primary order is stored with its supplier's territory, the territory of its distributor_id partner.
            if (path.equals("sale_orders") && "P".equals(str(found, "type")))
                for (JsonObject supplier : where("res_partners", "id", found.get("distributor_id")))
                    found.add("supplier_territory_id", supplier.get("territory_id"));
            int newId = found.get("id").getAsInt();
            if (children != null && children.isJsonObject()) {
                JsonObject childResult = new JsonObject();
                JsonObject map = seed.getAsJsonObject("children");
                for (Map.Entry<String, JsonElement> col : children.getAsJsonObject().entrySet()) {
                    if (!col.getValue().isJsonArray()) continue;
                    JsonArray target = map.has(col.getKey()) ? map.getAsJsonArray(col.getKey()) : null;
                    JsonArray res = new JsonArray();
                    for (JsonElement c : col.getValue().getAsJsonArray()) {
                        if (!c.isJsonObject()) continue;
                        JsonObject child = c.getAsJsonObject().deepCopy();
                        if (target != null) child.addProperty(target.get(1).getAsString(), newId);
                        res.add(sync(target != null ? target.get(0).getAsString() : col.getKey(), child));
                    }
                    childResult.add(col.getKey(), res);
                }
                result.add("child_result", childResult);
            }
            result.addProperty("new_id", newId);
        } catch (RuntimeException e) {
            result.addProperty("new_id", "error: " + e.getMessage());
        }
        return result;
    }

    // ---- instance: custom methods ----

    /** Methods whose answer follows from the stored records, and the plain answers of the sync path; else []. */
    private synchronized JsonElement custom(String path, String method, JsonObject b, int uid) {
        JsonArray out = new JsonArray();
        switch (method) {
            case "fetchTerritoryStatesFromUser": {
                Set<String> seen = new HashSet<>();
                for (JsonObject u : where("res_users", "id", b.get("user")))
                    if (u.has("territory_ids") && u.get("territory_ids").isJsonArray())
                        for (JsonElement t : u.getAsJsonArray("territory_ids"))
                            for (JsonObject terr : where("res_territories", "id", t))
                                for (JsonObject st : where("res_country_states", "id", terr.get("state_id")))
                                    if (seen.add(st.get("id").getAsString())) out.add(pick(st, "id", "name", "code"));
                return obj("success", out);
            }
            case "fetchDistributorTerritories": {
                Set<String> seen = new HashSet<>();
                for (JsonObject d : whereIn("res_partners", "id", b.get("distributor_ids")))
                    if (intOf(d.get("territory_id")) > 0 && seen.add(d.get("territory_id").getAsString()))
                        out.add(obj("territory_id", intOf(d.get("territory_id"))));
                return obj("success", out);
            }
            case "getRetailerAuditSessions":
                for (JsonObject s : whereIn("retail_audit_sessions", "retailer_id", b.get("retailer_ids")))
                    out.add(obj("session_id", s.get("id").getAsInt()));
                return obj("results", obj("success", out));
            case "getRetailerStockIds":
                for (JsonObject s : whereIn("retailer_product_stocks", "retailer_id", b.get("retailer_ids"))) out.add(s.deepCopy());
                return obj("success", out);
            case "getCustomers":
                for (JsonObject r : where("res_partners", "partner_type", "customer")) out.add(pick(r, "id", "name", "phone"));
                return obj("success", out);
            case "getDistributor":
                for (JsonObject r : where("res_partners", "partner_type", "distributor")) out.add(pick(r, "id", "name"));
                return obj("success", out);
            case "fetch_profiles":
                for (JsonObject r : list("res_profiles")) out.add(pick(r, "id", "name"));
                return obj("success", out);
            case "get_beat_history":
                // BeatScheduleDB.SyncWeeklyIndicator: one indicator text per retailer line of the asked plans.
                for (JsonObject l : whereIn("beat_plan_retailers", "beat_plan_id", b.get("beat_plan_ids"))) {
                    JsonObject line = obj("id", l.get("id").getAsInt());
                    line.addProperty("val", "");
                    out.add(line);
                }
                return out;
            case "upload_referrer":
                // ReferrerCreate: a referrer is made once per mobile number; a second one is refused.
                if (!where(path, "mobile", b.get("mobile")).isEmpty()) return error("Referrer already exists");
                put(path, pick(b, "name", "email", "mobile", "type_id"));
                return obj("success", true);
            case "getRetailerRecommendation":
                for (JsonObject s : where(path, "retailer_id", b.get("retailer_id"))) out.add(s.deepCopy());
                return out;
            case "get_updated_salesman_focus": {
                // BeatProductTargetDB.PerformBeatSyncData: the salesmen's targets, then what each has achieved in the range
                // and from how many retailers, which the app writes over the target of that id.
                JsonArray targets = new JsonArray(), achieved = new JsonArray();
                for (JsonObject s : whereIn(path, "salesman_id", idList(b.get("salesman_ids")))) {
                    targets.add(s.deepCopy());
                    Set<String> bought = new HashSet<>();
                    JsonObject a = obj("id", intOf(s.get("id")));
                    a.addProperty("achieved", achieved(s, str(b, "start_date"), str(b, "end_date"), bought));
                    a.addProperty("retailer_count", bought.size());
                    achieved.add(a);
                }
                out.add(targets);
                out.add(achieved);
                return out;
            }
            case "start_vansale_v2":
            case "complete_vansale_v2":
                return where(path, "id", b.get("vansale_id")).isEmpty() ? error("Van sale not found") : obj("results", "success");
            case "generateCustomOTP":
                return obj("otp", seed.get("otp").getAsString());
            case "updateScheduleAchievement":
            case "updateScheduleDependencies":
            case "updateDailyGoal":
            case "logout_user":
                tokens.values().removeIf(id -> id == uid);
                return obj("success", true);
            case "create_roles":
                // The setup wizard's last step: the company's roles exist, so it counts as set up.
                company().addProperty("registration_state", "complete");
                return obj("success", true);
            case "fetch_child_packages":
                // PackageSelect: the packages the IT admin chooses from at the company's first login.
                for (JsonObject p : list("device_packages")) out.add(pick(p, "id", "name", "description", "price"));
                return obj("success", out);
            case "fetch_module_package": {
                // FeatureSelect: the modules grouped by package (a tab each), with role_id on those the asked role holds.
                JsonElement held = new JsonArray();
                for (JsonObject r : where("res_roles", "id", b.get("role_id"))) if (r.has("module_ids")) held = r.get("module_ids");
                List<JsonObject> grouped = new ArrayList<>(list("device_modules"));
                grouped.sort(java.util.Comparator.comparingInt(m -> intOf(m.get("package_id"))));
                for (JsonObject m : grouped) {
                    JsonObject row = pick(m, "id", "name", "display", "description", "parent_module_id", "is_feature", "package_id");
                    row.add("package_name", JsonNull.INSTANCE);
                    for (JsonObject p : where("device_packages", "id", m.get("package_id"))) row.add("package_name", p.get("name"));
                    row.add("role_id", eq(held, m.get("id")) ? b.get("role_id") : JsonNull.INSTANCE);
                    out.add(row);
                }
                return obj("success", out);
            }
            case "edit_role": {
                // FeatureSelect: the role's new name, pulled again with the roles.
                if (where(path, "id", b.get("roleid")).isEmpty()) return error("Role not found");
                JsonObject role = obj("id", intOf(b.get("roleid")));
                role.add("name", b.get("name"));
                put(path, role);
                return obj("success", true);
            }
            case "update_modules": {
                // FeatureSelect: the role now holds the modules listed as "(1,2)".
                if (where(path, "id", b.get("role_id")).isEmpty()) return error("Role not found");
                JsonArray ids = new JsonArray();
                for (String id : str(b, "moduleids").replaceAll("[()\\s]", "").split(","))
                    if (!id.isEmpty()) ids.add(Integer.parseInt(id));
                JsonObject role = obj("id", intOf(b.get("role_id")));
                role.add("module_ids", ids);
                put(path, role);
                return obj("success", true);
            }
            case "getOutBalanceNew": {
                // A partner's outstanding and total credit balance, 0 when the record holds none.
                JsonObject rec = obj("id", intOf(b.get("partnerid")));
                for (JsonObject p : where("res_partners", "id", b.get("partnerid"))) {
                    rec.addProperty("out_balance", intOf(p.get("out_balance")));
                    rec.addProperty("tcb", intOf(p.get("tcb")));
                }
                if (!rec.has("out_balance")) {
                    rec.addProperty("out_balance", 0);
                    rec.addProperty("tcb", 0);
                }
                out.add(rec);
                return obj("records", out);
            }
            case "activate_inactivate_user": {
                // ManageUserView, TeamManagement: the user is inactivated or activated again.
                if (where(path, "id", b.get("user_id")).isEmpty()) return error("User not found");
                JsonObject user = obj("id", intOf(b.get("user_id")));
                user.add("active", b.get("active"));
                put(path, user);
                return obj("success", true);
            }
            case "update_password": {
                // ManageUserView: the member's new password, which the member logs in with.
                if (where(path, "id", b.get("user_id")).isEmpty()) return error("User not found");
                for (JsonElement e : seed.getAsJsonArray("users"))
                    if (intOf(e.getAsJsonObject().get("id")) == intOf(b.get("user_id"))) e.getAsJsonObject().add("password", b.get("new_password"));
                return obj("success", true);
            }
            case "addterritory":
            case "removeterritory": {
                // ManageUserView, UserTerritoryListAdapter, TerritoryUsersListAdapter: the territory joins or leaves the
                // user's territory_ids; count is 1 when they changed.
                List<JsonObject> users = where(path, "id", b.get("user_id"));
                if (users.isEmpty() || where("res_territories", "id", b.get("territory_id")).isEmpty()) return obj("count", 0);
                boolean held = eq(users.get(0).get("territory_ids"), b.get("territory_id"));
                territory(users.get(0), b.get("territory_id"), method.equals("addterritory"));
                return obj("count", held == method.equals("removeterritory") ? 1 : 0);
            }
            case "removeteam": {
                // UserTeamsListAdapter: the member leaves the team; count is 1 when the member was in it.
                List<JsonObject> users = where(path, "id", b.get("member_id"));
                if (users.isEmpty() || !eq(users.get(0).get("sale_team_id"), b.get("team_id"))) return obj("count", 0);
                JsonObject user = obj("id", intOf(b.get("member_id")));
                user.add("sale_team_id", JsonNull.INSTANCE);
                put(path, user);
                return obj("count", 1);
            }
            case "change_team": {
                // ManageUserView: the member moves to another team.
                if (where("res_users", "id", b.get("user_id")).isEmpty() || where(path, "id", b.get("team_id")).isEmpty())
                    return error("User or team not found");
                JsonObject user = obj("id", intOf(b.get("user_id")));
                user.add("sale_team_id", b.get("team_id"));
                put("res_users", user);
                return obj("success", true);
            }
            case "move_team": {
                // TeamManagement: the team moves under another team.
                if (where(path, "id", b.get("team_id")).isEmpty() || where(path, "id", b.get("changed_team_id")).isEmpty())
                    return error("Team not found");
                JsonObject team = obj("id", intOf(b.get("team_id")));
                team.add("parent_id", b.get("changed_team_id"));
                put(path, team);
                return obj("success", true);
            }
            case "change_team_lead": {
                // TeamManagement: the team's new lead.
                if (where(path, "id", b.get("team_id")).isEmpty() || where("res_users", "id", b.get("user_id")).isEmpty())
                    return error("Team or user not found");
                JsonObject team = obj("id", intOf(b.get("team_id")));
                team.add("user_id", b.get("user_id"));
                put(path, team);
                return obj("success", true);
            }
            case "edit_team_name": {
                // TeamManagement: the team's new name.
                if (where(path, "id", b.get("team_id")).isEmpty()) return error("Team not found");
                JsonObject team = obj("id", intOf(b.get("team_id")));
                team.add("name", b.get("name"));
                put(path, team);
                return obj("success", true);
            }
            case "custom_role_create": {
                // RoleManagement: a role of the chosen profile under the admin's name for it, pulled again with the roles.
                if (where("res_profiles", "id", b.get("profileid")).isEmpty()) return error("Profile not found");
                JsonObject role = obj("name", b.get("name"));
                role.add("profile_id", b.get("profileid"));
                role.add("config_json", new JsonObject());
                put(path, role);
                return obj("success", true);
            }
            case "changephone": {
                // VerficationPage: with the OTP, the user's new number, on the user, the user's partner and the OTP login.
                if (!seed.get("otp").getAsString().equals(str(b, "otp"))) return obj("failed", "Wrong OTP");
                List<JsonObject> users = where(path, "id", b.get("user"));
                if (users.isEmpty()) return obj("success", "user_not_found");
                JsonObject user = obj("id", intOf(b.get("user")));
                user.add("mobilenumber", b.get("phone"));
                put(path, user);
                for (JsonObject partner : where("res_partners", "id", users.get(0).get("partner_id"))) {
                    partner.add("mobile", b.get("phone"));
                    partner.add("phone", b.get("phone"));
                    partner.addProperty("write_date", now());
                }
                for (JsonElement e : seed.getAsJsonArray("users"))
                    if (intOf(e.getAsJsonObject().get("id")) == intOf(b.get("user"))) e.getAsJsonObject().add("mobilenumber", b.get("phone"));
                return obj("success", "phone_updated");
            }
            case "update_user_attendance_location": {
                // MemberAdapter: the member's attendance place and how near to it (metres) attendance counts.
                if (where(path, "id", b.get("userId")).isEmpty()) return error("User not found");
                JsonObject user = obj("id", intOf(b.get("userId")));
                user.add("attendace_lat", b.get("latitude"));
                user.add("attendace_long", b.get("longitude"));
                user.add("attendace_proximity", b.get("proximity"));
                put(path, user);
                return obj("success", true);
            }
            case "get_app_for_user":
                // MemberAdapter: the application a user of the role logs in with (the same for every role here).
                if (!where("res_roles", "id", b.get("role_id")).isEmpty()) out.add(application().deepCopy());
                return out;
            case "mark_attendance": {
                // NotificationPopup: a user without attendance today gets the reminder, kept as the user's notification.
                if (where(path, "id", b.get("user_id")).isEmpty()) return error("User not found");
                JsonObject reminder = obj("user_id", intOf(b.get("user_id")));
                reminder.addProperty("message", "Attendance not marked today");
                reminder.addProperty("category", "Attendance Not Marked");
                reminder.addProperty("date", now());
                reminder.add("config_json", obj("action", "Attendance"));
                put("firebase_notifications", reminder);
                return obj("success", true);
            }
            case "add_member": {
                JsonObject user = pick(b, "name", "mobilenumber", "email", "role_id");
                user.add("user_name", b.get("name"));
                user.add("sale_team_id", b.get("team_id"));
                user.addProperty("active", true);
                JsonObject reply = obj("success", true);
                reply.addProperty("user_id", put("res_users", user).get("id").getAsInt());
                return reply;
            }
            case "user_update": {
                List<JsonObject> users = where("res_users", "id", b.get("user_id"));
                if (users.isEmpty()) return error("User not found");
                JsonObject change = pick(b, "mobilenumber", "role_id");
                change.add("user_name", b.get("user_name"));
                change.add("email", b.get("user_email"));
                for (Map.Entry<String, JsonElement> e : change.entrySet()) users.get(0).add(e.getKey(), e.getValue());
                return obj("result", "success");
            }
            case "get_teams_user_data": {
                // TeamReportDB.downloadUserData: each asked member's figures for the range, from the
                // stored records (orders for sales and calls, the member's retailers and beats).
                String from = str(b, "start_date"), to = str(b, "end_date");
                for (JsonObject u : whereIn("res_users", "id", idList(b.get("member_ids")))) {
                    JsonObject r = obj("member_id", intOf(u.get("id")));
                    r.addProperty("sale_team_id", intOf(u.get("sale_team_id")));
                    double sales = 0;
                    Set<String> productive = new HashSet<>();
                    for (JsonObject o : where("sale_orders", "user_id", u.get("id"))) {
                        String day = str(o, "date_order");
                        if (day == null || day.length() < 10 || day.substring(0, 10).compareTo(from) < 0 || day.substring(0, 10).compareTo(to) > 0) continue;
                        sales += isNull(o.get("amount_total")) ? 0 : num(o.get("amount_total")).doubleValue();
                        productive.add(String.valueOf(intOf(o.get("partner_id"))));
                    }
                    int retailers = 0, distributors = 0;
                    for (JsonObject p : where("res_partners", "user_id", u.get("id"))) {
                        if ("retailer".equals(str(p, "partner_type"))) retailers++;
                        if ("distributor".equals(str(p, "partner_type"))) distributors++;
                    }
                    r.addProperty("sec_ach", sales);
                    r.addProperty("retailer_count", retailers);
                    r.addProperty("total_count", retailers);
                    r.addProperty("distributor_count", distributors);
                    r.addProperty("beat_count", where("beat_plans", "salesman_id", u.get("id")).size());
                    r.addProperty("visited_count", productive.size());
                    r.addProperty("productive_call", productive.size());
                    r.addProperty("not_visited", retailers - productive.size());
                    for (String k : new String[]{"target_sec", "primary_ach", "target_pri", "schedule_days", "new_retailer_count",
                            "green_call_count", "total_working_days", "present", "leave", "weekly_off", "absent", "sheduled_qty",
                            "un_sheduled_order", "un_sheduled_qty", "focus_target", "focus_value_achieved", "focus_qty_achieved",
                            "reporting_qty", "focus_ru_ach_qty", "focus_ru_target_qty", "unscheduled_reporting_qty", "monthly_target",
                            "tertiary_target", "tertiary_ach", "secondary_target"})
                        r.addProperty(k, 0);
                    r.addProperty("secondary_ach", sales);
                    out.add(r);
                }
                return obj("userdata", out);
            }
            case "get_teams_data": {
                // TeamReportDB.FetchTeamReportData: the asked teams' own figures (the app adds up its
                // members' and child teams'); no targets, primary sales or green calls are stored here.
                for (JsonObject t : whereIn("crm_teams", "id", idList(b.get("team_ids")))) {
                    JsonObject r = obj("team_id", intOf(t.get("id")));
                    for (String k : new String[]{"sec_target", "primary_ach", "pri_target", "new_retailer_count", "green_call_count"})
                        r.addProperty(k, 0);
                    out.add(r);
                }
                return obj("teamdata", out);
            }
            case "addUsers": {
                // ManageTerritoryView: the territory joins the user's territory_ids.
                List<JsonObject> users = where("res_users", "id", b.get("user_id"));
                if (users.isEmpty() || where(path, "id", b.get("territory_id")).isEmpty()) return obj("error", "User or territory not found");
                territory(users.get(0), b.get("territory_id"), true);
                return obj("success", true);
            }
            case "addProducts": {
                // ManageTerritoryView: each product becomes an active territory product of the distributor.
                JsonElement ids = idList(b.get("product_ids"));
                if (where("res_territories", "id", b.get("territory_id")).isEmpty() || whereIn("product_products", "id", ids).size() < ids.getAsJsonArray().size())
                    return obj("error", "Territory or product not found");
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject mapping = pick(b, "territory_id");
                    mapping.add("distributor_id", b.get("dist_id"));
                    mapping.add("product_id", id);
                    mapping.addProperty("active", true);
                    put(path, mapping);
                }
                return obj("success", true);
            }
            case "remove_distributor": {
                // TerritoryDistributorsListAdapter: the distributor's products leave the territory.
                List<JsonObject> products = where("territory_products", "distributor_id", b.get("distributor_id"));
                products.retainAll(where("territory_products", "territory_id", b.get("territory_id")));
                if (products.isEmpty()) return obj("error", "Distributor not in territory");
                list("territory_products").removeAll(products);
                return obj("success", true);
            }
            case "remove_territory_product": {
                // TerritoryProductsListAdapter: the territory product is deleted, as the app deletes its row.
                List<JsonObject> product = where(path, "id", b.get("id"));
                if (product.isEmpty()) return obj("error", "Territory product not found");
                list(path).removeAll(product);
                return obj("success", true);
            }
            case "update_registration_state": {
                // ResTerritoryList: the company's setup is complete.
                List<JsonObject> company = where(path, "id", b.get("companyid"));
                if (company.isEmpty()) return obj("error", "Company not found");
                company().addProperty("registration_state", "complete");
                company.get(0).addProperty("registration_state", "complete");
                company.get(0).addProperty("write_date", now());
                return obj("success", true);
            }
            case "cancel_draft_order":
            case "cancel_dispatched_order": {
                // QuotationOrderDetails, ProductionOrderDetails, OrderDetails, InvoiceDetails: the order is cancelled.
                List<JsonObject> order = where(path, "id", b.get("order_id"));
                if (order.isEmpty()) return error("Order not found");
                order.get(0).addProperty("state", "cancel");
                order.get(0).addProperty("write_date", now());
                return obj("result", "order_cancelled");
            }
            case "create_stock_transfer": {
                // StockTransferList, VanSaleEOD: a draft transfer request between two stored partners.
                JsonObject transfer = b.getAsJsonObject("data").deepCopy();
                if (where("res_partners", "id", transfer.get("from_id")).isEmpty() || where("res_partners", "id", transfer.get("to_id")).isEmpty()) {
                    JsonObject results = obj("status", 203);
                    results.addProperty("errmsg", "Distributor not found");
                    return obj("results", results);
                }
                transfer.addProperty("status", "draft");
                put(path, transfer);
                return obj("results", obj("status", 200));
            }
            case "create_edit_product_catalog": {
                // ProductsDetails: the catalog's new file, pulled again by the app.
                JsonObject data = b.getAsJsonObject("data");
                if (where(path, "id", data.get("id")).isEmpty()) return error("Catalog not found");
                put(path, pick(data, "id", "type", "datas", "product_id"));
                return obj("success", true);
            }
            case "getEinvoiceForOrder":
                // The e-invoice service behind the company server is not available here.
                return error("E-invoice service not available");
            case "create_product": {
                // CreateProductMain: a product code is taken once; the product and its territory product.
                if (!where(path, "default_code", b.get("default_code")).isEmpty()) return obj("exists", "Product code exists");
                JsonObject product = b.deepCopy();
                for (String k : new String[]{"distributor_id", "territory_id"}) product.remove(k);
                for (String k : new String[]{"categ_id", "brand_id", "group_id", "uom_id"}) product.addProperty(k, intOf(b.get(k)));
                // The product's primary and report units are the unit it is made in, as the seed's products have them.
                for (String k : new String[]{"primary_uom_id", "report_uom_id"}) product.addProperty(k, intOf(b.get("uom_id")));
                product = put(path, product);
                product.addProperty("product_tmpl_id", product.get("id").getAsInt());
                JsonObject mapping = pick(b, "territory_id", "distributor_id");
                mapping.addProperty("product_id", product.get("id").getAsInt());
                mapping.addProperty("active", true);
                JsonObject reply = obj("success", product.deepCopy());
                reply.add("map_success", put("territory_products", mapping).deepCopy());
                return reply;
            }
            case "add_team": {
                JsonObject team = pick(b, "name", "user_id", "parent_id", "level_id");
                team.addProperty("active", true);
                JsonObject reply = obj("success", true);
                reply.addProperty("team_id", put("crm_teams", team).get("id").getAsInt());
                return reply;
            }
            case "create_beat_plan": {
                // BeatPlanDetails: id 0 makes a beat plan, another id changes that one.
                JsonObject beat = b.deepCopy();
                if (intOf(b.get("id")) <= 0) beat.addProperty("beat_plan_active", true);
                JsonObject reply = obj("success", true);
                reply.addProperty("beat_id", put(path, beat).get("id").getAsInt());
                return reply;
            }
            case "create_beat_plan_type":
            case "create_product_categ":
            case "create_product_complaint_type":
            case "create_product_brand":
            case "create_beat_activity_type":
            case "create_retailer_type":
            case "create_hr_action_reason":
            case "create_expense_categ":
            case "create_merchandise":
                // MasterData: the record in the model's own table (id 0 makes one), pulled again by the app; a blank name is refused.
                if (str(b, "name") == null || str(b, "name").trim().isEmpty()) return obj("error", "Validation error: name is required");
                return obj("success", put(path, b.deepCopy()).get("id").getAsInt());
            case "approve_survey": {
                // ProfilingService.ApproveSurvey: the results sent are approved; an unknown one is refused with 203.
                List<JsonObject> results = whereIn(path, "id", b.getAsJsonObject("data").get("result_ids"));
                if (results.size() < b.getAsJsonObject("data").getAsJsonArray("result_ids").size()) return status(203, "Survey result not found");
                for (JsonObject r : results) put(path, pick(r, "id")).addProperty("status", "approved");
                return status(200, "Survey approved");
            }
            case "updateBeatRetailer": {
                // The retailer visit's sync: the retailer's beat lines get its last order day, average bill value and
                // average lines per order from its stored orders; the app then pulls the lines.
                if (where("res_partners", "id", b.get("retailer_id")).isEmpty()) return error("Retailer not found");
                List<JsonObject> orders = where("sale_orders", "partner_id", b.get("retailer_id"));
                String last = null;
                double value = 0, lines = 0;
                for (JsonObject o : orders) {
                    if (str(o, "date_order") != null && (last == null || str(o, "date_order").compareTo(last) > 0)) last = str(o, "date_order");
                    value += isNull(o.get("amount_total")) ? 0 : num(o.get("amount_total")).doubleValue();
                    lines += where("sale_order_lines", "order_id", o.get("id")).size();
                }
                for (JsonObject l : where(path, "retailer_id", b.get("retailer_id"))) {
                    JsonObject change = obj("id", intOf(l.get("id")));
                    change.addProperty("last_order_date", last == null ? null : last.substring(0, 10));
                    change.addProperty("abv", orders.isEmpty() ? 0 : value / orders.size());
                    change.addProperty("als", orders.isEmpty() ? 0 : lines / orders.size());
                    put(path, change);
                }
                return obj("success", "success");
            }
            case "upsertVisitImage": {
                // A multi check-in interval's photo: one image per visit and interval name, replaced when sent again.
                if (where("partner_visits", "id", b.get("visit_id")).isEmpty()) return error("Visit not found");
                JsonObject image = pick(b, "visit_id", "name", "datas");
                for (JsonObject g : where(path, "visit_id", b.get("visit_id"))) if (eq(g.get("name"), b.get("name"))) image.add("id", g.get("id"));
                return obj("success", put(path, image).get("id").getAsInt());
            }
            case "markTraxError": {
                // StartRetailerAvailabilityAudit: the TRAX session is cancelled with the reason and comments in its config.
                List<JsonObject> sessions = where(path, "id", b.get("session_id"));
                if (sessions.isEmpty()) return error("Audit session not found");
                JsonObject config = sessions.get(0).has("custom_config") && sessions.get(0).get("custom_config").isJsonObject()
                        ? sessions.get(0).getAsJsonObject("custom_config").deepCopy() : new JsonObject();
                config.add("trax_error", b.get("error"));
                config.add("comments", b.get("comments"));
                JsonObject change = obj("id", intOf(b.get("session_id")));
                change.addProperty("status", "cancelled");
                change.add("custom_config", config);
                out.add(pick(put(path, change), "id", "status", "custom_config"));
                return obj("results", obj("success", out));
            }
            case "check_barcode_unique":
                // Asset deploy and verification: a serial number is taken when a stored asset of the same master holds it.
                for (JsonObject a : where(path, "barcode", b.get("barcode")))
                    if (eq(a.get("asset_id"), b.get("asset_master_id"))) return status(203, "Serial No " + str(b, "barcode") + " is already in use");
                return status(200, "Serial No is unique");
            case "fetchDistributorData": {
                // DistributorView: the stored partner's distributor details, which the app copies into its row.
                List<JsonObject> found = where(path, "id", b.get("partner_id"));
                if (found.isEmpty()) return error("Distributor not found");
                return obj("success", pick(found.get(0), "id", "smart_phone", "printer", "internet", "license", "reasons_for_joining",
                        "experience", "investment_capacity", "self_investment", "borrowed_investment", "expected_roi", "no_of_smartphones",
                        "no_of_computers", "marriage_date", "no_of_male_children", "no_of_female_children", "name_of_spouse", "main_business"));
            }
            case "fetchRetailerData": {
                // RetailersOnMap: the retailers of the team members sent (all with none) within zoom_level metres of the map's
                // centre (anywhere with none), with their outstanding and total credit balances, 0 when they hold none.
                JsonElement members = idList(b.get("member_ids"));
                for (JsonObject r : where(path, "partner_type", "retailer")) {
                    if (members != null && members.getAsJsonArray().size() > 0 && !eq(members, r.get("user_id"))) continue;
                    // The distance in metres (111195 a degree of latitude), a degree of longitude shrinking with the latitude.
                    double lat = b.has("latitude") ? b.get("latitude").getAsDouble() : 0;
                    if (b.has("latitude") && (isNull(r.get("partner_latitude")) || 111195 * Math.hypot(num(r.get("partner_latitude")).doubleValue() - lat,
                            (num(r.get("partner_longitude")).doubleValue() - b.get("longitude").getAsDouble()) * Math.cos(Math.toRadians(lat)))
                            > b.get("zoom_level").getAsDouble())) continue;
                    JsonObject row = obj("id", intOf(r.get("id")));
                    row.addProperty("out_balance", intOf(r.get("out_balance")));
                    row.addProperty("tcb", intOf(r.get("tcb")));
                    out.add(row);
                }
                return out;
            }
            case "fetch_image": {
                // An issue report's file (by provider_paths, as encoded_buffer) or a complaint's image (by store_fname, as
                // datas): the upload the server keeps under that name.
                JsonObject asked = b.getAsJsonArray("data").get(0).getAsJsonObject();
                String key = asked.has("store_fname") ? "store_fname" : "provider_paths";
                List<JsonObject> found = where(path, key, asked.get(key));
                if (found.isEmpty()) return error("File not found");
                JsonObject reply = obj("encoded_buffer", found.get(0).get("encoded_string"));
                reply.add("datas", found.get(0).get("datas"));
                return reply;
            }
            case "find_partner": {
                // AddressBookPopup's search: the stored partners of the type asked (a supplier by its flag) whose name holds the
                // text and whose mobile, code, GST and PAN are those given, as JSON text in "data"; none gives a message.
                for (JsonObject p : "supplier".equals(str(b, "type")) ? where(path, "supplier", true) : where(path, "partner_type", b.get("type"))) {
                    boolean match = str(p, "name") != null && str(p, "name").toLowerCase().contains(String.valueOf(str(b, "name")).toLowerCase());
                    for (String k : new String[]{"mobile", "code", "gst_id", "pan"})
                        match &= str(b, k) == null || str(b, k).isEmpty() || str(b, k).equals(str(p, k));
                    if (!match) continue;
                    JsonObject row = pick(p, "name", "partner_type", "email", "code", "mobile");
                    row.add("partner_id", p.get("id"));
                    out.add(row);
                }
                return out.size() == 0 ? obj("message", "No matching partner found") : obj("data", GSON.toJson(out));
            }
            case "get_asset_master":
                // AssetService: the sale assets of the user's business groups (an asset's bg_id).
                for (JsonObject a : whereIn(path, "bg_id", idList(b.get("bg_ids")))) out.add(obj("asset_id", intOf(a.get("id"))));
                return out;
            case "partner_duplicate_check_v2": {
                // Lead and change-request forms: 301 with the stored partners of the type that have the mobile, GST or PAN
                // sent (or are the partner_id sent), else 201, no duplicate.
                for (JsonObject p : where(path, "partner_type", b.get("type"))) {
                    boolean same = eq(p.get("id"), b.get("partner_id"));
                    for (String k : new String[]{"mobile", "gst_id", "pan"})
                        same |= str(b, k) != null && !str(b, k).isEmpty() && str(b, k).equals(str(p, k));
                    if (!same) continue;
                    JsonObject row = obj("partner_id", intOf(p.get("id")));
                    row.add("name", p.get("name"));
                    out.add(row);
                }
                JsonObject reply = obj("code", out.size() == 0 ? 201 : 301);
                reply.addProperty("message", out.size() == 0 ? "No duplicate found" : str(out.get(0).getAsJsonObject(), "name") + " already exists");
                reply.add("data", out);
                return reply;
            }
            case "get_gstin_details":
                // An outside GSTIN service behind the company server: not available here.
                return error("GSTIN lookup not available");
            case "get_pan_details":
                // An outside PAN service behind the company server: not available here.
                return error("PAN lookup not available");
            case "updateChangeRequest":
                // RequestAdapter (a retailer's Requests): as ChangeRequestList's updateChangeRequestV2 below.
            case "updateChangeRequestV2": {
                // ChangeRequestList: the approver's state becomes the stored request's status.
                if (where(path, "id", b.get("id")).isEmpty()) return error("Change request not found");
                JsonObject change = pick(b, "id", "comments", "approver_comments");
                change.add("status", b.get("state"));
                put(path, change);
                return "approved".equals(str(b, "state")) ? obj("success", "Update Success") : obj("results", "success");
            }
            case "get_customer_outstandings": {
                // NewCollectPayment: the customer's orders from the supplier with an amount still outstanding,
                // which sale_invoice_mark_paid_mobile lowers; no credit notes are stored here.
                JsonArray invoices = new JsonArray();
                for (JsonObject o : where("sale_orders", "partner_id", b.get("customer_id"))) {
                    if (!eq(o.get("distributor_id"), b.get("supplier_id")) || isNull(o.get("outstanding_amount")) || num(o.get("outstanding_amount")).signum() <= 0) continue;
                    JsonObject invoice = pick(o, "id", "name", "date_invoice", "amount_total", "outstanding_amount", "date_due");
                    if (isNull(invoice.get("date_invoice"))) invoice.addProperty("date_invoice", str(o, "date_order").substring(0, 10));
                    if (isNull(invoice.get("date_due"))) invoice.add("date_due", invoice.get("date_invoice"));
                    invoices.add(invoice);
                }
                JsonObject data = obj("invoices", invoices);
                data.add("cr_notes", new JsonArray());
                JsonObject results = obj("status", 200);
                results.add("data", data);
                return obj("results", results);
            }
            case "sale_invoice_mark_paid_mobile": {
                // NewCollectPayment: each invoice's allocated amount comes off its outstanding amount.
                JsonObject data = b.getAsJsonObject("data");
                for (JsonElement e : data.getAsJsonArray("invoices")) {
                    JsonObject invoice = e.getAsJsonObject();
                    for (JsonObject o : where("sale_orders", "id", invoice.get("id"))) {
                        BigDecimal left = num(isNull(o.get("outstanding_amount")) ? invoice.get("outstanding_amount") : o.get("outstanding_amount"));
                        o.addProperty("outstanding_amount", left.subtract(num(invoice.get("amt"))));
                        o.addProperty("write_date", now());
                    }
                }
                return obj("results", obj("status", 200));
            }
            case "CreateRequestMaster": {
                // RequestMasterList: a batch of the caller's draft partner assets named in config_json goes for
                // approval; the batch is Requested and each of its assets pending.
                JsonObject data = b.getAsJsonObject("data");
                JsonObject request = obj("config_json", data.get("config_json"));
                request.addProperty("create_uid", uid);
                request.addProperty("status", "Requested");
                request = put(path, request);
                request.addProperty("name", "RM/" + request.get("id").getAsInt());
                for (JsonElement id : data.getAsJsonObject("config_json").getAsJsonArray("asset_ids"))
                    for (JsonObject asset : where("partner_assets", "id", id)) {
                        asset.addProperty("status", "pending");
                        asset.addProperty("write_date", now());
                    }
                return obj("results", obj("status", 200));
            }
            case "ApproveRequestMaster":
            case "RejectRequestMaster": {
                // RequestMasterDetails: the batch is approved (its unchecked assets rejected) or rejected whole;
                // it keeps the config_json sent, and each asset in approved_ids / rejected_ids takes that state.
                JsonObject data = b.getAsJsonObject("data");
                if (where(path, "id", data.get("id")).isEmpty()) return status(203, "Request not found");
                JsonObject request = pick(data, "id", "config_json");
                request.addProperty("status", method.equals("ApproveRequestMaster") ? "approved" : "rejected");
                request.addProperty("approved_by", uid);
                request.addProperty("approved_on", now());
                put(path, request);
                for (String state : new String[]{"approved", "rejected"})
                    if (data.getAsJsonObject("config_json").has(state + "_ids"))
                        for (JsonElement id : data.getAsJsonObject("config_json").getAsJsonArray(state + "_ids"))
                            for (JsonObject asset : where("partner_assets", "id", id)) {
                                asset.addProperty("status", state);
                                asset.addProperty("write_date", now());
                            }
                return obj("results", obj("status", 200));
            }
            case "approve_sales_expense":
            case "reject_sales_expense": {
                // ExpenseMastersListView: the selected new lines take the first approver's answer, as a day's own approve
                // or reject writes them (ExpenseMasterListAdapter): the claimed amount approved, or 0 with the reason.
                List<JsonObject> lines = whereIn(path, "id", b.get("expense_ids"));
                if (lines.isEmpty() || lines.size() < b.getAsJsonArray("expense_ids").size()) return status(203, "Expense not found");
                for (JsonObject line : lines) answer(line, method.startsWith("approve"), line.get("amount"), b);
                return obj("results", obj("status", 200));
            }
            case "sales_expense_approve":
            case "reject_sales_expense_v2": {
                // ExpenseDayListAdapter: one line, approved with the amount sent or rejected with the reason.
                List<JsonObject> line = where(path, "id", b.get("expense_id"));
                if (line.isEmpty()) return error("Expense not found");
                answer(line.get(0), method.equals("sales_expense_approve"), b.get("app_amount"), b);
                return obj("results", "success");
            }
            case "cancel_expense": {
                // ExpenseDayListAdapter: the user's own line is cancelled.
                List<JsonObject> line = where(path, "id", b.get("expense_id"));
                if (line.isEmpty()) return status(203, "Expense not found");
                line.get(0).addProperty("state", "cancelled");
                touch(line.get(0));
                return status(200, "Expense cancelled");
            }
            case "change_password":
                for (JsonElement e : seed.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (intOf(u.get("id")) != intOf(b.get("id"))) continue;
                    if (!str(u, "password").equals(str(b, "old_password"))) return error("Old password does not match");
                    u.add("password", b.get("new_password"));
                    return obj("newpassword", true);
                }
                return error("User not found");
            case "cancel_meet": {
                // MeetsDetails: the meet is cancelled with the config sent (it holds the cancel_reason).
                List<JsonObject> meet = where(path, "id", b.get("meet_id"));
                if (meet.isEmpty()) return status(203, "Meet not found");
                meet.get(0).addProperty("status", "cancelled");
                meet.get(0).add("config_json", b.get("config"));
                meet.get(0).addProperty("write_date", now());
                return status(200, "Meet Cancelled");
            }
            case "update_status": {
                // ProjectDetails: the project takes the status chosen.
                List<JsonObject> project = where(path, "id", b.get("id"));
                if (project.isEmpty()) return error("Project not found");
                project.get(0).add("project_status", b.get("status"));
                project.get(0).addProperty("write_date", now());
                return obj("result", "success");
            }
            case "mark_weekly_off": {
                // HrLeavePlanPopUp.RequestWeeklyOff: the employee's day ("dd MMM yyyy ..." or "yyyy-MM-dd") becomes an
                // approved leave of the weekly-off type, shaped as the app's own day leaves; the app then pulls it.
                if (where("hr_employees", "id", b.get("employee_id")).isEmpty()) return error("Employee not found");
                String day = str(b, "leave_date");
                if (!day.matches("\\d{4}-.*"))
                    day = java.time.LocalDate.parse(day.substring(0, 11), DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH)).toString();
                JsonObject leave = pick(b, "employee_id");
                leave.addProperty("name", "Weekly Off");
                for (JsonObject t : list("hr_holidays_states"))
                    if (String.valueOf(str(t, "name")).toLowerCase().contains("weekly off")) leave.add("holiday_status_id", t.get("id"));
                leave.addProperty("state", "validate");
                leave.addProperty("date_from", day.substring(0, 10) + " 03:00:00");
                leave.addProperty("date_to", day.substring(0, 10) + " 15:00:00");
                leave.addProperty("number_of_days", -1);
                leave.addProperty("number_of_days_temp", 1);
                leave.addProperty("type", "remove");
                leave.addProperty("holiday_type", "employee");
                put(path, leave);
                return obj("success", true);
            }
            case "get_leave_count": {
                // HrLeavePlanPopUp.fetch_leaves_count: the asked salesmen's leave days (a leave row each) dated in the
                // range, per leave type; cancelled and refused ones do not count.
                Map<Integer, Integer> counts = new java.util.TreeMap<>();
                for (JsonObject e : whereIn("hr_employees", "user_id", idList(b.get("salesman_ids"))))
                    for (JsonObject l : where(path, "employee_id", e.get("id")))
                        if (within(str(l, "date_from"), str(b, "start_date"), str(b, "end_date")) && !"cancel".equals(str(l, "state")) && !"refuse".equals(str(l, "state")))
                            counts.merge(intOf(l.get("holiday_status_id")), 1, Integer::sum);
                for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
                    JsonObject r = obj("holiday_status_id", c.getKey());
                    r.addProperty("leave_count", c.getValue());
                    out.add(r);
                }
                return out;
            }
            case "generateMeetingURL":
            case "sendMeetingInvitation":
                // MeetsDetails: the meeting link and the attendee's verification message are made by services behind the
                // company server, not available here; the app reads any msg but "success" as not done.
                return status(503, "Meeting service not available");
            case "get_dashboard_data_v2":
            case "get_dashboard_data_mdm_v2": {
                // AnalyticsFragment: the members' period from the stored records: their retailers and
                // beats, the orders dated in it (bills, lines, sales), each week of it from its first day.
                JsonElement members = idList(b.get("member_ids"));
                String from = str(b, "start_date"), to = str(b, "end_date");
                List<JsonObject> retailers = new ArrayList<>(), orders = new ArrayList<>();
                for (JsonObject p : whereIn("res_partners", "user_id", members)) if ("retailer".equals(str(p, "partner_type"))) retailers.add(p);
                for (JsonObject o : whereIn("sale_orders", "user_id", members)) if (within(str(o, "date_order"), from, to)) orders.add(o);
                double sales = 0;
                int lines = 0;
                Set<String> productive = new HashSet<>(), beatsOrdered = new HashSet<>();
                for (JsonObject o : orders) {
                    sales += isNull(o.get("amount_total")) ? 0 : num(o.get("amount_total")).doubleValue();
                    lines += where("sale_order_lines", "order_id", o.get("id")).size();
                    productive.add(String.valueOf(intOf(o.get("partner_id"))));
                    if (intOf(o.get("beat_plan_id")) > 0) beatsOrdered.add(String.valueOf(intOf(o.get("beat_plan_id"))));
                }
                int beats = whereIn("beat_plans", "salesman_id", members).size(), bills = orders.size();
                JsonObject beat = obj("total_beat", beats);
                beat.addProperty("scheduled_beat", beats);
                beat.addProperty("unplanned_beat", 0);
                beat.addProperty("order_per_beat", beats == 0 ? 0 : (double) bills / beats);
                beat.addProperty("revenue_per_beat", beats == 0 ? 0 : sales / beats);
                beat.addProperty("not_visited_beat", beats - beatsOrdered.size());
                JsonObject outlet = obj("tc", retailers.size());
                outlet.addProperty("nv", retailers.size() - productive.size());
                outlet.addProperty("zo", retailers.size() - productive.size());
                outlet.addProperty("revenue_per_bill", bills == 0 ? 0 : sales / bills);
                outlet.addProperty("lines_per_bil", bills == 0 ? 0 : (double) lines / bills);
                outlet.addProperty("pc", productive.size());
                outlet.addProperty("vc", productive.size());
                JsonObject weeks = new JsonObject();
                for (int w = 1; from != null && w <= 4; w++) {
                    java.time.LocalDate start = java.time.LocalDate.parse(from.substring(0, 10)).plusDays(7 * (w - 1));
                    Set<String> visited = new HashSet<>();
                    for (JsonObject o : orders)
                        if (within(str(o, "date_order"), start.toString(), w == 4 ? to : start.plusDays(6).toString())) visited.add(String.valueOf(intOf(o.get("partner_id"))));
                    JsonObject week = obj("tc", retailers.size());
                    week.addProperty("vc", visited.size());
                    week.addProperty("pc", visited.size());
                    week.addProperty("nv", retailers.size() - visited.size());
                    weeks.add("week" + w, new JsonArray());
                    weeks.getAsJsonArray("week" + w).add(week);
                }
                // Per retailer type: its retailers, those with orders, their sales, orders and lines.
                JsonArray outletTypes = new JsonArray();
                Set<Integer> typeIds = new java.util.TreeSet<>();
                for (JsonObject r : retailers) if (intOf(r.get("retailer_type")) > 0) typeIds.add(intOf(r.get("retailer_type")));
                for (int type : typeIds) {
                    int total = 0, productiveCount = 0, count = 0, skus = 0;
                    double value = 0;
                    for (JsonObject r : retailers) {
                        if (intOf(r.get("retailer_type")) != type) continue;
                        total++;
                        int before = count;
                        for (JsonObject o : orders)
                            if (intOf(o.get("partner_id")) == intOf(r.get("id"))) {
                                value += isNull(o.get("amount_total")) ? 0 : num(o.get("amount_total")).doubleValue();
                                skus += where("sale_order_lines", "order_id", o.get("id")).size();
                                count++;
                            }
                        if (count > before) productiveCount++;
                    }
                    JsonObject t = obj("retailer_type", type);
                    t.addProperty("total_retailers", total);
                    t.addProperty("productive_retailers", productiveCount);
                    t.addProperty("unique_productive_retailers", productiveCount);
                    // Sales, average order and sales per outlet in whole numbers (OutletTypeAdapter reads them as longs).
                    t.addProperty("sales_value", Math.round(value));
                    t.addProperty("order_avg", count == 0 ? 0 : Math.round(value / count));
                    t.addProperty("avg_sku_order", count == 0 ? 0 : (double) skus / count);
                    t.addProperty("sales_per_outlet", Math.round(value / total));
                    outletTypes.add(t);
                }
                JsonObject reply = new JsonObject();
                reply.add("beat_summary", new JsonArray());
                reply.getAsJsonArray("beat_summary").add(beat);
                reply.add("outlet_summary", new JsonArray());
                reply.getAsJsonArray("outlet_summary").add(outlet);
                reply.add("team_weekly_coverage", weeks);
                reply.add("oulet_type_summary", outletTypes);
                // The month's secondary sales: revenue of the period's orders, the members' monthly targets in it,
                // and the orders taken outside a beat.
                JsonObject monthly = obj("monthly_revenue", sales);
                double monthTarget = 0;
                int unscheduled = 0;
                for (JsonObject t : whereIn("monthly_targets", "salesman_id", members))
                    if (within(str(t, "month"), from, to)) monthTarget += num(t.get("target")).doubleValue();
                for (JsonObject o : orders) if (intOf(o.get("beat_plan_id")) <= 0) unscheduled++;
                monthly.addProperty("monthly_target", monthTarget);
                monthly.addProperty("unscheduled_order", unscheduled);
                reply.add("monthly_secondary", new JsonArray());
                reply.getAsJsonArray("monthly_secondary").add(monthly);
                return reply;
            }
            case "get_focus_analysis_data_new": {
                // FocusCategoryReportDB.FetchFocusReportData: the members' focus products (their beat product targets of
                // the asked t_type in the range) summed per member and per product category: target, reach, products,
                // and what the member's orders of the range in the target's beat sold of the product (quantity, or value
                // for a value target) and to how many retailers; under the keys of both branches the app reads.
                String from = str(b, "start_date"), to = str(b, "end_date");
                Map<String, JsonObject> lines = new java.util.TreeMap<>();
                Map<String, Set<String>> buyers = new HashMap<>(), products = new HashMap<>();
                for (JsonObject t : whereIn("beat_product_targets", "salesman_id", idList(b.get("member_ids")))) {
                    if (!eq(t.get("t_type"), b.get("t_type")) || "false".equals(str(t, "active"))
                            || !within(str(t, "start_date"), from, to) && !within(from, str(t, "start_date"), str(t, "end_date"))) continue;
                    Set<String> bought = new HashSet<>();
                    double achieved = achieved(t, from, to, bought);
                    int categ = 0;
                    for (JsonObject p : where("product_products", "id", t.get("product_id"))) categ = intOf(p.get("categ_id"));
                    for (String[] owner : new String[][]{{"userdata", "res_users", String.valueOf(intOf(t.get("salesman_id")))},
                            {"categorydata", "product_categories", String.valueOf(categ)}})
                        for (JsonObject named : where(owner[1], "id", owner[2])) {
                            String key = owner[0] + ":" + owner[2];
                            JsonObject line = lines.get(key);
                            if (line == null) {
                                line = obj("id", intOf(named.get("id")));
                                line.add("name", named.get("name"));
                                line.addProperty("target", 0);
                                line.addProperty("achieved", 0);
                                line.addProperty("reach", 0);
                                lines.put(key, line);
                            }
                            line.addProperty("target", line.get("target").getAsDouble() + (isNull(t.get("target")) ? 0 : num(t.get("target")).doubleValue()));
                            line.addProperty("achieved", line.get("achieved").getAsDouble() + achieved);
                            line.addProperty("reach", line.get("reach").getAsInt() + intOf(t.get("reach")));
                            buyers.computeIfAbsent(key, k -> new HashSet<>()).addAll(bought);
                            products.computeIfAbsent(key, k -> new HashSet<>()).add(String.valueOf(intOf(t.get("product_id"))));
                        }
                }
                JsonObject reply = obj("userdata", new JsonArray());
                reply.add("categorydata", new JsonArray());
                for (Map.Entry<String, JsonObject> e : lines.entrySet()) {
                    e.getValue().addProperty("retailer_count", buyers.get(e.getKey()).size());
                    e.getValue().addProperty("product_count", products.get(e.getKey()).size());
                    reply.getAsJsonArray(e.getKey().substring(0, e.getKey().indexOf(':'))).add(e.getValue());
                }
                // With feature_display_report_uom the app reads the same lines as userreportdata and categreportdata.
                reply.add("userreportdata", reply.get("userdata"));
                reply.add("categreportdata", reply.get("categorydata"));
                return reply;
            }
            case "update_firebase_token":
                return obj("success", true);
            case "getUserDevices":
                // SalespersonDashboard: the devices the user logged in on, with the fields its device list shows.
                for (JsonObject d : where("tracking_devices", "user_id", b.get("user_id")))
                    out.add(pick(d, "id", "name", "model_name", "write_date", "phone_num", "carrier", "os_version", "version"));
                return obj("success", out);
            case "getDeviceLocation": {
                // DeviceLocator: the device's last uploaded fix. A track log uploads a batch of fixes, its own position the
                // batch's first and the later ones in its log (lat, lng, t in milliseconds): the latest by device time of its
                // tracks' logs with a position, then the latest of that log's own fixes by t.
                JsonObject last = null;
                for (JsonObject t : where("retail_so_tracks", "device_id", b.get("device_id")))
                    for (JsonObject l : where("retail_so_track_logs", "track_id", t.get("id")))
                        if (!isNull(l.get("latitude")) && (last == null || str(l, "device_time").compareTo(str(last, "device_time")) >= 0)) last = l;
                if (last == null) return obj("success", out);
                JsonObject fix = pick(last, "latitude", "longitude", "device_time", "provider", "battery");
                long latest = Long.MIN_VALUE;
                for (JsonElement e : last.has("log") && last.get("log").isJsonArray() ? last.getAsJsonArray("log") : new JsonArray()) {
                    JsonObject f = e.getAsJsonObject();
                    if (isNull(f.get("lat")) || num(f.get("t")).longValue() < latest) continue;
                    latest = num(f.get("t")).longValue();
                    fix.add("latitude", f.get("lat"));
                    fix.add("longitude", f.get("lng"));
                    fix.addProperty("device_time", LocalDateTime.ofEpochSecond(latest / 1000, 0, ZoneOffset.UTC).format(DATE));
                    fix.add("battery", f.get("b"));
                }
                out.add(fix);
                return obj("success", out);
            }
            default:
                return EMPTY.has(method) ? EMPTY.get(method).deepCopy() : out;
        }
    }

    /**
     * The first approver's answer on an expense line, as the app writes its own copy: processing, approved with an
     * amount or rejected with 0 and the reason, with the note sent.
     */
    private void answer(JsonObject line, boolean approved, JsonElement amount, JsonObject b) {
        line.addProperty("app1_state", approved ? "approved" : "rejected");
        line.addProperty("state", "processing");
        line.addProperty("apr1_date", java.time.LocalDate.now(ZoneOffset.UTC).toString());
        line.add("app_amount", approved ? amount : GSON.toJsonTree(0));
        if (!approved) line.add("reason_id", b.get("reason_id"));
        if (b.has("note")) line.add("note", b.get("note"));
        touch(line);
    }

    /** A changed expense line and its master are written now: the app pulls lines with the masters written since its last sync. */
    private void touch(JsonObject line) {
        line.addProperty("write_date", now());
        for (JsonObject master : where("expense_masters", "id", line.get("master_id"))) master.addProperty("write_date", now());
    }

    /**
     * A focus target's achievement: what the salesman's orders of from..to in the target's beat sold of its product
     * (quantity, or value for a value target); the retailers who bought it go to bought. Only the orders whose type is
     * the target's t_type count ("P" primary, "S" secondary; an order or target without one is secondary).
     */
    private double achieved(JsonObject t, String from, String to, Set<String> bought) {
        double achieved = 0;
        String measure = "value".equals(str(t, "type")) ? "price_subtotal" : "product_uom_qty";
        String type = str(t, "t_type") == null ? "S" : str(t, "t_type");
        for (JsonObject o : where("sale_orders", "user_id", t.get("salesman_id")))
            if (within(str(o, "date_order"), from, to) && eq(o.get("beat_plan_id"), t.get("beat_id"))
                    && type.equals(str(o, "type") == null ? "S" : str(o, "type")))
                for (JsonObject l : where("sale_order_lines", "order_id", o.get("id")))
                    if (eq(l.get("product_id"), t.get("product_id"))) {
                        achieved += isNull(l.get(measure)) ? 0 : num(l.get(measure)).doubleValue();
                        bought.add(String.valueOf(intOf(o.get("partner_id"))));
                    }
        return achieved;
    }

    /** The user's territory_ids with the territory added (once) or taken out; the user is written now. */
    private void territory(JsonObject user, JsonElement territory, boolean add) {
        JsonArray ids = new JsonArray();
        if (user.has("territory_ids") && user.get("territory_ids").isJsonArray())
            for (JsonElement t : user.getAsJsonArray("territory_ids")) if (!eq(t, territory)) ids.add(t);
        if (add) ids.add(territory);
        user.add("territory_ids", ids);
        user.addProperty("write_date", now());
    }

    // ---- helpers ----

    private JsonObject company() {
        return seed.getAsJsonObject("company");
    }

    private List<JsonObject> list(String path) {
        return store.computeIfAbsent(path, k -> new ArrayList<>());
    }

    private List<JsonObject> where(String path, String field, Object value) {
        JsonElement v = value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : list(path)) if (eq(r.get(field), v == null ? JsonNull.INSTANCE : v)) out.add(r);
        return out;
    }

    private List<JsonObject> whereIn(String path, String field, JsonElement values) {
        List<JsonObject> out = new ArrayList<>();
        if (values != null && values.isJsonArray())
            for (JsonObject r : list(path))
                for (JsonElement v : values.getAsJsonArray())
                    if (eq(r.get(field), v)) {
                        out.add(r);
                        break;
                    }
        return out;
    }

    /** An id list as the app sends it: a JSON array, or a Java list put in as its text "[7, 8]". */
    private static JsonElement idList(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsString().startsWith("[") ? JsonParser.parseString(e.getAsString()) : e;
    }

    private static JsonObject pick(JsonObject r, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, r.has(k) ? r.get(k) : JsonNull.INSTANCE);
        return o;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    /** A custom method's answer that the app reads as results.status and results.msg. */
    private static JsonObject status(int code, String msg) {
        JsonObject results = obj("status", code);
        results.addProperty("msg", msg);
        return obj("results", results);
    }

    private static JsonObject error(String message) {
        return obj("error", obj("message", message));
    }

    private static boolean isNull(JsonElement e) {
        return e == null || e.isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return o == null || isNull(o.get(key)) ? null : o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : o.get(key).toString();
    }

    private static int intOf(JsonElement e) {
        BigDecimal n = isNull(e) ? null : num(e);
        return n == null ? 0 : n.intValue();
    }

    /** A date or date-time text whose day lies from..to (days as yyyy-MM-dd). */
    private static boolean within(String day, String from, String to) {
        return day != null && day.length() >= 10 && from != null && to != null
                && day.substring(0, 10).compareTo(from.substring(0, 10)) >= 0 && day.substring(0, 10).compareTo(to.substring(0, 10)) <= 0;
    }

    private static boolean validMid(String mid) {
        return mid != null && !mid.isEmpty() && !mid.equals("null") && !mid.equals("false") && !mid.equals("unlink");
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE);
    }
}
