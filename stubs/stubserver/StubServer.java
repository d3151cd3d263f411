/*
 * Stand-in for the app's own servers (see shared/server-api.md): the main version's
 * /app/<name>.php, the other version's /a/config/api_url_.php and /a/<key>.php, the ad service's
 * /api/*.php, the zips under /res/, and a TCP port where every stub line answers "ping<digits>" with
 * "pong". Answers are computed from the request and the server's own state.
 * Usage (from the project root): java -cp <classes>:<gson.jar> stubserver.StubServer [port] [stub.version]
 * then run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    private static final String RES = "src/main/res/";
    private static final String DATA = "stubs/stubserver/data.json";
    private static final String AD_REQUEST_KEY = "YOUR_AD_PARAMS_KEY";
    private static final String AD_RESPONSE_KEY = "AD_RESPONSE_KEY_PLACEHOLDER";
    private static final String SIGN_IN_KEY = "YOUR_DECRYPT_KEY";
    private static final String[] OTHER_KEYS = {"lang_package", "ip_info", "update_app", "free_login", "line", "fee_line"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String mainKey;
    private final String otherKey;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket ping;
    private final HttpServer http;

    private final List<String[]> requests = new ArrayList<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, User> byDevice = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Set<String> confirmed = new HashSet<>();
    private final Set<String> usedPurchases = new HashSet<>();
    private final Map<String, long[]> signs = new HashMap<>(); // equipmentid -> {days in a row, score, last day}
    private int nextId = 10001;

    private static class User {
        String id, name, email, password;
        String token = UUID.randomUUID().toString().replace("-", "");
        String uuid = UUID.randomUUID().toString();
        long vipUntil; // epoch seconds
        boolean received, recharged;
    }

    private static class Order {
        User user;
        JsonObject pack;
        boolean paid;
    }

    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) System.setProperty("stub.version", args[1]);
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 0));
        System.out.println("stub server on port " + server.port());
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        String strings = new String(Files.readAllBytes(new File(RES + "values/strings.xml").toPath()), StandardCharsets.UTF_8);
        mainKey = stringRes(strings, "test_key");
        otherKey = stringRes(strings, "key");
        ping = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(this::acceptPings);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int pingPort() {
        return ping.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            ping.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** Marks a store purchase token as confirmed (the billing stand-in never confirms one). */
    public synchronized void confirmPurchase(String token) {
        confirmed.add(token);
    }

    /** Every request so far: {path, decrypted parameters as JSON (or the query of a GET)}. */
    public synchronized List<String[]> requests() {
        return new ArrayList<>(requests);
    }

    private static String stringRes(String xml, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
        if (!m.find()) throw new IllegalStateException("no string " + name + " in strings.xml");
        return m.group(1);
    }

    private void acceptPings() {
        while (!ping.isClosed()) {
            try {
                Socket s = ping.accept();
                pool.execute(() -> pong(s));
            } catch (IOException ignored) {
            }
        }
    }

    private static void pong(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(5000);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line != null && line.matches("ping\\d+")) s.getOutputStream().write("pong\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String asked = ex.getRequestURI().getHost();
        // a name that never resolves (as a proxy), or the path -Dstub.down names (a server that is down): 502
        if (asked != null && asked.endsWith(".invalid") || ex.getRequestURI().getPath().equals(System.getProperty("stub.down"))) {
            ex.sendResponseHeaders(502, -1);
            ex.close();
            return;
        }
        byte[] out;
        try {
            out = answer(ex, new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            out = null;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().endsWith(".zip")
                    ? "application/zip" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private synchronized byte[] answer(HttpExchange ex, String body) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost() : ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "api.service-host.example");
        if ("GET".equals(ex.getRequestMethod())) {
            String query = ex.getRequestURI().getQuery();
            requests.add(new String[]{path, query == null ? "" : query});
            return get(path, query);
        }
        String key = path.startsWith("/app/") ? mainKey : path.startsWith("/api/") ? AD_REQUEST_KEY : otherKey;
        JsonObject p = decrypt(body, key);
        requests.add(new String[]{path, p.toString()});
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        if (path.startsWith("/app/")) {
            try {
                return enc(map("code", "0", "message", "ok", "data", mainAnswer(name, p, base)), mainKey);
            } catch (Fail f) {
                return enc(map("code", f.code, "message", f.getMessage()), mainKey);
            }
        }
        if (path.startsWith("/api/")) {
            if (name.equals("signin")) return enc(signIn(p), SIGN_IN_KEY);
            Object data = name.equals("signlist") ? signList(p) : name.equals("getuserline") ? userLines(p) : null;
            return data == null ? null : enc(map("code", "200", "message", "ok", "data", data), AD_RESPONSE_KEY);
        }
        if (!path.startsWith("/a/")) return null;
        try {
            return enc(map("code", 0, "message", "ok", "data", otherAnswer(path.equals("/a/config/api_url_.php") ? "config" : name, p, base, ex)), otherKey);
        } catch (Fail f) {
            return enc(map("code", Integer.parseInt(f.code), "message", f.getMessage()), otherKey);
        }
    }

    private byte[] get(String path, String query) throws IOException {
        if (path.equals("/res/lang.zip")) return langZip();
        if (path.matches("/res/line_[a-z]+\\.zip")) return lineZip(true);
        if (path.matches("/res/xianlu_[a-z]+\\.zip")) return lineZip(false);
        if (path.equals("/chat.php")) {
            User u = byToken.get(query != null && query.startsWith("token=") ? query.substring(6) : "");
            return ("<html><body><h3>Customer service</h3><p>" + (u == null ? "guest" : u.name) + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private Object mainAnswer(String name, JsonObject p, String base) throws IOException {
        switch (name) {
            case "domain":
                return map("api", Arrays.asList(map("grade", "1", "url", base, "id", "1", "timeout", "8")),
                        "chat", Arrays.asList(map("grade", "1", "url", base + "/chat.php", "id", "1", "timeout", "8")));
            case "report":
                return new ArrayList<>();
            case "lang_package":
                return map("zip", "/res/lang.zip", "md5", md5(langZip()));
            case "adv_list":
                return data().get("ads");
            case "login":
                if (!str(p, "free_id").isEmpty()) return info(device(str(p, "free_id")));
                User u = byEmail.get(str(p, "username").toLowerCase());
                if (u == null) throw new Fail("1001", "User does not exist");
                if (!u.password.equals(str(p, "password"))) throw new Fail("1002", "Wrong password");
                return info(u);
            case "register":
                return info(register(str(p, "username"), str(p, "password")));
            case "user_info":
                return info(user(p));
            case "check_vip":
                return info(freeReward(user(p)));
            case "line_list":
                String lang = lang(str(p, "lang"));
                return map("app_lang", lang, "line_zip_md5", md5(lineZip(true)), "line_zip_url", "/res/line_" + lang + ".zip");
            case "upgrade":
                boolean up = newerThan(str(p, "version"));
                return map("up", up ? "1" : "0", "force", up && Boolean.getBoolean("stub.force") ? "1" : "0",
                        "down_load_url", "market://details?id=com.free.vpn.proxy.vpnunion.sky",
                        "summary", map("us", up ? "Version " + System.getProperty("stub.version") + " is available" : ""));
            case "pay_package":
                return data().get("packages");
            case "create_order":
                return createOrder(user(p), str(p, "package_id"));
            case "check_order":
                return map("userInfo", info(checkOrder(p)));
            default:
                throw new Fail("1000", "Unknown request " + name);
        }
    }

    private Object otherAnswer(String name, JsonObject p, String base, HttpExchange ex) throws IOException {
        String lang = lang(str(p, "LANG"));
        switch (name) {
            case "config":
                Map<String, Object> urls = new LinkedHashMap<>();
                for (String k : OTHER_KEYS) urls.put(k, map("url", base + "/a/" + k + ".php", "timeout", "8"));
                return map("data", gson.toJson(urls));
            case "lang_package":
                return map("lang_package_info", map("lang_package_log_md5", md5(langZip()), "lang_package_log_url", base + "/res/lang.zip"));
            case "ip_info":
                return map("ip_info", Arrays.asList(ex.getRemoteAddress().getAddress().getHostAddress(), lang.toUpperCase(), "", ""));
            case "update_app":
                boolean up = newerThan(str(p, "appversion"));
                return map("update_info", !up ? 0 : Boolean.getBoolean("stub.force") ? 1 : 2, "app_update_info",
                        map("app_update_memo", up ? "Version " + System.getProperty("stub.version") + " is available" : ""));
            case "free_login":
                if (str(p, "free_id").isEmpty()) throw new Fail("1005", "free_id missing");
                User u = device(str(p, "free_id"));
                long left = left(u);
                return map("token", u.token, "user_info", map("user_email", u.email != null ? u.email : u.name,
                        "user_day", (left + 86399) / 86400));
            case "line":
                return map("line_zip_info", map("line_zip_md5", md5(lineZip(false)), "line_zip_url", base + "/res/xianlu_" + lang + ".zip"));
            case "fee_line":
                List<Object> vip = new ArrayList<>();
                for (JsonElement r : data().getAsJsonArray("regions")) {
                    if (r.getAsJsonObject().get("free").getAsInt() == 1) continue;
                    for (JsonElement s : r.getAsJsonObject().getAsJsonArray("servers")) vip.add(map("line_group_id", str(s, "id")));
                }
                return map("line_zip_info", vip);
            default:
                throw new Fail("1000", "Unknown request " + name);
        }
    }

    // ---- accounts, VIP time, orders

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextId++);
        byToken.put(u.token, u);
        return u;
    }

    private User device(String freeId) {
        User u = byDevice.get(freeId);
        if (u == null) {
            u = newUser();
            u.name = "guest" + u.id;
            byDevice.put(freeId, u);
        }
        return u;
    }

    private User register(String email, String password) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}") || password.isEmpty()) throw new Fail("1005", "E-mail and password required");
        if (byEmail.containsKey(email.toLowerCase())) throw new Fail("1003", "This e-mail is already registered");
        User u = newUser();
        u.name = u.email = email;
        u.password = password;
        byEmail.put(email.toLowerCase(), u);
        return u;
    }

    private User user(JsonObject p) {
        User u = byToken.get(str(p, "token"));
        if (u == null) throw new Fail("1004", "Please log in again");
        return u;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long left(User u) {
        return Math.max(0, u.vipUntil - now());
    }

    private static void addVip(User u, long seconds) {
        u.vipUntil = Math.max(u.vipUntil, now()) + seconds;
    }

    private Map<String, Object> info(User u) {
        long left = left(u);
        return map("left_time", String.valueOf(left),
                "vip_time", left > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(u.vipUntil * 1000)) : "0",
                "need_bind", u.email == null ? "1" : "0", "token", u.token, "usertype", u.email == null ? "0" : "1",
                "user", u.id, "username", u.name, "name", u.name, "uuid", u.uuid,
                "is_received", u.received ? "1" : "0", "is_recharge_user", u.recharged ? "1" : "0");
    }

    private User freeReward(User u) throws IOException {
        if (u.received) throw new Fail("1006", "The free reward was already received");
        u.received = true;
        addVip(u, data().get("free_reward_seconds").getAsLong());
        return u;
    }

    private Object createOrder(User u, String packId) throws IOException {
        Order o = new Order();
        for (JsonElement e : data().getAsJsonArray("packages")) {
            if (str(e, "id").equals(packId)) o.pack = e.getAsJsonObject();
        }
        if (o.pack == null) throw new Fail("1007", "Unknown package");
        o.user = u;
        String no = "SO" + now() + orders.size();
        orders.put(no, o);
        return map("order_no", no);
    }

    private User checkOrder(JsonObject p) {
        Order o = orders.get(str(p, "order_no"));
        String purchase = str(p, "purchaseToken");
        if (o == null || !str(o.pack, "package_id").equals(str(p, "productId"))) throw new Fail("1007", "Unknown order");
        if (!o.paid) {
            if (!confirmed.contains(purchase) || usedPurchases.contains(purchase)) throw new Fail("1008", "Payment not confirmed");
            usedPurchases.add(purchase);
            o.paid = true;
            o.user.recharged = true;
            addVip(o.user, o.pack.get("duration").getAsLong() * 86400);
        }
        return o.user;
    }

    // ---- ad service: sign-in streak and points per device

    private Object signList(JsonObject p) throws IOException {
        long[] s = signState(str(p, "equipmentid"));
        List<Object> list = new ArrayList<>();
        JsonArray rewards = data().getAsJsonArray("rewards");
        for (int i = 0; i < rewards.size(); i++) {
            JsonElement r = rewards.get(i);
            list.add(map("id", str(r, "id"), "scroe", str(r, "scroe"), "type", str(r, "type"), "setnum", String.valueOf(s[0]), "isok", i < s[0] ? 1 : 0));
        }
        return map("userscore", String.valueOf(s[1]), "rewardlist", list);
    }

    private Object signIn(JsonObject p) throws IOException {
        long[] s = signState(str(p, "equipmentid"));
        long today = LocalDate.now().toEpochDay();
        if (s[2] == today) return map("code", "201", "message", "Already signed in today");
        JsonArray rewards = data().getAsJsonArray("rewards");
        if (s[2] != today - 1 || s[0] >= rewards.size()) s[0] = 0;
        long score = rewards.get((int) s[0]).getAsJsonObject().get("scroe").getAsLong();
        s[0]++;
        s[1] += score;
        s[2] = today;
        return map("code", "200", "message", "Signed in: +" + score);
    }

    private long[] signState(String device) {
        long[] s = signs.get(device);
        if (s == null) signs.put(device, s = new long[]{0, 0, 0});
        if (s[2] < LocalDate.now().toEpochDay() - 1) s[0] = 0;
        return s;
    }

    private Object userLines(JsonObject p) throws IOException {
        User u = byToken.get(str(p, "token"));
        boolean vip = u != null && left(u) > 0;
        List<Object> list = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("regions")) { // the VIP groups, unlocked while VIP time is left
            if (e.getAsJsonObject().get("free").getAsInt() == 1) continue;
            if (!str(p, "linegroupid").isEmpty() && !str(p, "linegroupid").equals(str(e, "id"))) continue;
            list.add(map("line_group_id", str(e, "id"), "line_group_status", "1", "unlock_time", "0",
                    "line_group_type", "1", "line_group_score", str(e, "score"), "isunlock", vip ? 1 : 0));
        }
        return list;
    }

    // ---- data, zips

    private JsonObject data() throws IOException {
        try (Reader r = Files.newBufferedReader(new File(DATA).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private byte[] langZip() throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        File[] raw = new File(RES + "raw").listFiles((d, n) -> n.matches("lang_\\w+\\.txt"));
        for (File f : raw == null ? new File[0] : raw) files.put(f.getName(), Files.readAllBytes(f.toPath()));
        return zip(files);
    }

    /** Main version: one entry {lines, ip_pools}; other version: one xianlu.txt with the regions. */
    private byte[] lineZip(boolean main) throws IOException {
        String port = String.valueOf(pingPort());
        List<Object> lines = new ArrayList<>();
        Map<String, Object> pools = new LinkedHashMap<>();
        for (JsonElement e : data().getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            List<Object> servers = new ArrayList<>();
            for (JsonElement s : r.getAsJsonArray("servers")) {
                servers.add(main ? map("id", str(s, "id"), "ip", str(s, "ip"), "host", str(s, "host"), "path", str(s, "path"),
                        "servername", str(s, "host"), "port_2", port, "line_pool_id", str(r, "id"), "weight", str(s, "weight"))
                        : map("line_group_region_id", str(r, "id"), "line_group_ip", str(s, "ip"), "line_group_port", port,
                        "line_group_name", str(s, "name"), "line_group_id", str(s, "id")));
            }
            if (main) {
                pools.put("pool_" + str(r, "id"), servers);
                lines.add(map("id", str(r, "id"), "title", str(r, "title"), "icon", str(r, "icon"),
                        "ip_pool", "pool_" + str(r, "id"), "is_free", r.get("free").getAsInt()));
            } else {
                lines.add(map("line_region_id", str(r, "id"), "line_region_name", str(r, "title"),
                        "line_region_icon", str(r, "icon"), "line_group_list", servers));
            }
        }
        Object json = main ? map("lines", lines, "ip_pools", pools) : lines;
        return zip(map(main ? "line.txt" : "xianlu.txt", gson.toJson(json).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] zip(Map<String, ?> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, ?> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1577836800000L); // fixed, so the MD5 changes only with the content
                zip.putNextEntry(entry);
                zip.write((byte[]) e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- helpers

    private static boolean newerThan(String version) {
        String latest = System.getProperty("stub.version", "");
        try {
            return !latest.isEmpty() && Integer.parseInt(latest) > Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String lang(String lang) {
        return lang.matches("[a-z]+") ? lang : "us";
    }

    private static String str(JsonElement o, String name) {
        JsonElement e = o.getAsJsonObject().get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** base64(RC4(base64(json))), as Tools/Utils.decryptParams read it. */
    private byte[] enc(Object answer, String key) {
        String inner = Base64.getEncoder().encodeToString(gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encode(rc4(inner.getBytes(StandardCharsets.UTF_8), key));
    }

    private static JsonObject decrypt(String body, String key) {
        try {
            String s = body.trim();
            if (s.contains("%")) s = URLDecoder.decode(s, "UTF-8");
            byte[] inner = rc4(Base64.getMimeDecoder().decode(s.replace(' ', '+')), key);
            return JsonParser.parseString(new String(Base64.getMimeDecoder().decode(inner), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static byte[] rc4(byte[] in, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[in.length];
        for (int n = 0, i = 0, j = 0; n < in.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (in[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
