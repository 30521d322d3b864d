/*
 * Stand-in for the shop and top-up server that the app is a client of (the real one cannot be had here).
 * Plain Java (com.sun.net.httpserver) on 127.0.0.1; its state lives in memory, seeded from data.json beside
 * this file. Every route is a form POST to /api/v2/<route> and answers from the request's own values and
 * the state, in the JSON shapes that the screens read.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StubServer {

    /** The app's setting that points it at this server (read by app.core.StringCodec.decode). */
    public static final String ADDRESS_PROPERTY = "mocipay.server";

    interface Route {
        JSONObject answer(Map<String, String> params, JSONObject user) throws JSONException;
    }

    interface Getter {
        Object answer(Map<String, String> sub, JSONObject user) throws JSONException;
    }

    /** The server's whole state, as seeded from data.json and changed by the requests. */
    public final JSONObject data;
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Getter> getters = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port) throws IOException, JSONException {
        data = new JSONObject(Files.readString(Path.of(System.getProperty("mocipay.server.data", "stubs/server/data.json"))));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        addRoutes();
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer start() throws IOException, JSONException {
        return new StubServer(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in on " + server.url());
    }

    /** Adds a route: a form POST to /api/v2/NAME. */
    void route(String name, Route route) {
        routes.put(name, route);
    }

    /** Adds a "get" request: requests[i]=NAME, or requests[NAME][key]=value. */
    void getter(String name, Getter getter) {
        getters.put(name, getter);
    }

    /** The state's array under that key, made empty where there is none. */
    JSONArray array(String key) throws JSONException {
        if (!(data.opt(key) instanceof JSONArray)) {
            data.put(key, new JSONArray());
        }
        return data.getJSONArray(key);
    }

    /** The id for a new row: one more than the highest id in the rows. */
    static int nextId(JSONArray rows) {
        int id = 0;
        for (int i = 0; i < rows.length(); i++) {
            id = Math.max(id, rows.optJSONObject(i).optInt("id"));
        }
        return id + 1;
    }

    /** The user of that name (or e-mail), or null. */
    public synchronized JSONObject user(String name) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u.optString("username").equalsIgnoreCase(name) || u.optString("email").equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            // the server's images (a splash screen's): the app's product pictures stand in for them
            byte[] image = Files.readAllBytes(Path.of("src/main/assets/products", Path.of(path).getFileName().toString()));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
            return;
        }
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            params.putAll(parseForm(query));
        }
        String route = path.startsWith("/api/v2/") ? path.substring("/api/v2/".length()) : path.substring(1);
        JSONObject answer;
        int status = 200;
        try {
            synchronized (this) {
                answer = dispatch(route, params);
            }
        } catch (Exception e) {
            answer = fail(String.valueOf(e.getMessage()));
        }
        if (answer == null) {
            status = 404;
            answer = fail("Not found: " + route);
        }
        if (answer.has("location")) {
            // a page's address: the browser is sent on to it
            exchange.getResponseHeaders().set("Location", answer.optString("location"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject dispatch(String route, Map<String, String> params) throws JSONException {
        Route r = routes.get(route);
        String[] segments = route.split("/");
        if (r == null && segments.length == 4) {
            // payment pages: /payment/<payment id>/<kind>/<id> answer as route "payment/<kind>"
            r = routes.get(segments[0] + "/" + segments[2]);
            params.put("payment", segments[1]);
            params.put("id", segments[3]);
        }
        if (r == null) {
            return null;
        }
        JSONObject user = null;
        String name = params.getOrDefault("auth_username", "");
        if (!name.isEmpty()) {
            user = user(name);
            if (user == null || user.optString("token").isEmpty()
                    || !user.optString("token").equals(params.get("auth_token"))) {
                return fail("Token tidak benar, silakan login kembali");
            }
            if (!params.getOrDefault("app_reg_id", "").isEmpty()) {
                user.put("app_reg_id", params.get("app_reg_id"));
            }
        }
        JSONObject answer = r.answer(params, user);
        if (user != null && user.optBoolean("rotate_token")) {
            // the server hands out a new token with an answer; the app keeps it
            user.remove("rotate_token");
            user.put("token", newToken());
            answer.put("new_token", user.getString("token"));
        }
        return answer;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    static JSONObject ok(String message) throws JSONException {
        return ok().put("message", message);
    }

    static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject results(Object results) throws JSONException {
        return ok().put("results", results);
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String code() {
        return String.format("%05d", random.nextInt(100000));
    }

    /** The "get" route: every requests[...] name is answered under its own name. */
    private JSONObject get(Map<String, String> params, JSONObject user) throws JSONException {
        Map<String, Map<String, String>> requests = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith("requests[")) {
                continue;
            }
            int close = key.indexOf(']');
            String first = key.substring("requests[".length(), close);
            String rest = key.substring(close + 1);
            if (rest.isEmpty() && first.matches("\\d+")) {
                requests.computeIfAbsent(e.getValue(), k -> new LinkedHashMap<>());
            } else {
                Map<String, String> sub = requests.computeIfAbsent(first, k -> new LinkedHashMap<>());
                if (rest.startsWith("[") && rest.endsWith("]")) {
                    sub.put(rest.substring(1, rest.length() - 1), e.getValue());
                }
            }
        }
        if (user != null && user.optBoolean("unverified")) {
            return fail("Akun belum diverifikasi").put("error_code", "unverified");
        }
        JSONObject answer = ok();
        for (Map.Entry<String, Map<String, String>> e : requests.entrySet()) {
            Getter g = getters.get(e.getKey());
            Object value;
            if (g != null) {
                value = g.answer(e.getValue(), user);
            } else if (data.has(e.getKey())) {
                value = results(data.get(e.getKey()));
            } else {
                value = fail("Unknown request: " + e.getKey());
            }
            answer.put(e.getKey(), value);
        }
        return answer;
    }

    static JSONObject needsLogin() {
        return fail("Silakan login terlebih dahulu");
    }

    JSONObject account(JSONObject user) throws JSONException {
        long balance = user.optLong("balance");
        return new JSONObject()
                .put("id", user.optInt("id"))
                .put("username", user.optString("username"))
                .put("name", user.optString("name"))
                .put("email", user.optString("email"))
                .put("phone", user.optString("phone"))
                .put("gender", user.optString("gender"))
                .put("address", user.optString("address"))
                .put("balance", balance)
                .put("balance_str", rupiah(balance))
                .put("status", "active")
                .put("type", user.optString("type", "member"))
                .put("photo", user.optString("photo"))
                .put("total_trx", user.optJSONArray("transactions") == null ? 0 : user.optJSONArray("transactions").length())
                .put("reg_date", user.optString("reg_date"))
                .put("data", new JSONObject()
                        .put("phone_verified", verification(user, "phone"))
                        .put("email_verified", verification(user, "email"))
                        .put("ktp_verified", verification(user, "ktp"))
                        .put("otp", user.optString("otp"))
                        .put("login_notify", false)
                        .put("order_verify_password", false));
    }

    static String rupiah(long amount) {
        StringBuilder s = new StringBuilder(Long.toString(Math.abs(amount)));
        for (int i = s.length() - 3; i > 0; i -= 3) {
            s.insert(i, '.');
        }
        return (amount < 0 ? "-Rp" : "Rp") + s;
    }

    static boolean verification(JSONObject user, String kind) {
        JSONObject v = user.optJSONObject("verified");
        return v != null && v.optBoolean(kind);
    }

    private void addRoutes() {
        routes.put("get", this::get);

        getters.put("account", (sub, user) -> user == null ? needsLogin() : results(account(user)));
        getters.put("account_details", (sub, user) -> user == null ? needsLogin() : results(account(user)));
        getters.put("product_layout", (sub, user) -> ok().put("result", data.optString("product_layout", "list")));
        getters.put("max_cart_item", (sub, user) -> ok().put("result", data.optInt("max_cart_item", 1)));
        getters.put("splash_screen", (sub, user) -> data.has("splash_screen")
                ? results(data.getJSONObject("splash_screen")) : fail("No splash screen"));

        AuthRoutes.register(this);
        HomeRoutes.register(this);
        OrderRoutes.register(this);
        TransactionRoutes.register(this);
        MoneyRoutes.register(this);
        AccountRoutes.register(this);
        InfoRoutes.register(this);
    }
}
