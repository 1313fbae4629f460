// Stand-in for the subscription API and the subscription login server (not served here): a plain
// HTTP server on this machine (port 0; API_Helper.API_URL / STAGE_API_URL = url("/api") and
// PS_LoginPoster.URL = url("/get_subs2.aspx") point the SDK at it). It holds in memory one
// publication, the products, login accounts and legacy devices it was started with, and the
// purchases registered with it, and answers:
//   GET  /api/{google|amazon}/products/bundleid/{bundle}   -> the products, [] for another bundle
//   POST /api/google/subscription/add                       -> registers the subscription
//   POST /api/{google|amazon}/singlepayment                 -> registers the single purchase
//   GET  /api/{google|amazon}/singlepayment/userid/{url-safe base64 user}/package/{bundle} -> that user's singles
//   POST /api/amazon/subscription                           -> the verified subscription
//   GET  /api/legacy/bundleid/{bundle}/deviceid/{udid}      -> the device's legacy subscription
//   POST /get_subs2.aspx (form uid_1, uid_2)                -> {status 200 + subscriptions | 403}
// Unknown bundles, products, devices and paths get 404 with an empty body.
package com.sollario.standin;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionServer {
    public static final String PUBLICATION_GUID = "5e1f0c3a-7b2d-4c59-9a1e-2f6d8b4c7a10";
    public static final String PUBLICATION_NAME = "The Daily Stand-in";

    private static final Pattern SINGLES = Pattern.compile("/api/(google|amazon)/singlepayment/userid/(.+)/package/([^/]+)");
    private static final Pattern PRODUCTS = Pattern.compile("/api/(google|amazon)/products/bundleid/([^/]+)");
    private static final Pattern LEGACY = Pattern.compile("/api/legacy/bundleid/([^/]+)/deviceid/([^/]+)");

    private final String bundleId;
    /** SKU to kind: subscription, consumable or entitlement. */
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String> prices = new HashMap<>();
    /** User to {password, end date, credited edition guids...}. */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final List<String> legacyDevices = new ArrayList<>();
    private final List<JSONObject> singles = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final HttpServer http;

    private SubscriptionServer(String bundleId) throws IOException {
        this.bundleId = bundleId;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** A new server, on a free port, for the app with this bundle id, knowing nothing yet. */
    public static SubscriptionServer start(String bundleId) throws IOException {
        return new SubscriptionServer(bundleId);
    }

    /** Lists a product of the publication; kind is subscription, consumable or entitlement. */
    public synchronized SubscriptionServer product(String sku, String kind, String price) {
        products.put(sku, kind);
        prices.put(sku, price);
        return this;
    }

    /** A login account subscribed to the publication until endDate (yyyy-mm-dd), with credited editions. */
    public synchronized SubscriptionServer account(String user, String password, String endDate, String... editionGuids) {
        String[] a = new String[editionGuids.length + 2];
        a[0] = password;
        a[1] = endDate;
        System.arraycopy(editionGuids, 0, a, 2, editionGuids.length);
        accounts.put(user, a);
        return this;
    }

    /** A device that holds a subscription to the publication from a legacy version of the app. */
    public synchronized SubscriptionServer legacy(String udid) {
        legacyDevices.add(udid);
        return this;
    }

    /** The Play and Amazon stand-ins sell this server's products (and own nothing). */
    public synchronized SubscriptionServer stockStores() {
        Map<String, String> google = new LinkedHashMap<>();
        Map<String, ProductType> amazon = new LinkedHashMap<>();
        for (Map.Entry<String, String> p : products.entrySet()) {
            boolean sub = p.getValue().equals("subscription");
            google.put(p.getKey(), sub ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            amazon.put(p.getKey(), sub ? ProductType.SUBSCRIPTION
                    : p.getValue().equals("entitlement") ? ProductType.ENTITLED : ProductType.CONSUMABLE);
        }
        BillingClient.standInSells(google);
        PurchasingService.standInSells(amazon);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The requests received so far ("METHOD path body"), in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        synchronized (this) {
            requests.add(method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            try {
                answer = answer(method, path, body);
            } catch (JSONException | IllegalArgumentException e) {
                answer = null;
            }
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }

    /** The answer to one request, or null for 404. */
    private Object answer(String method, String path, String body) throws JSONException {
        Matcher m;
        if (method.equals("GET") && (m = PRODUCTS.matcher(path)).matches()) {
            JSONArray list = new JSONArray();
            if (m.group(2).equals(bundleId)) {
                for (String sku : products.keySet()) {
                    list.put(product(sku, m.group(1)));
                }
            }
            return list;
        }
        if (method.equals("GET") && (m = SINGLES.matcher(path)).matches()) {
            String user = new String(Base64.getUrlDecoder().decode(m.group(2)), StandardCharsets.UTF_8);
            JSONArray list = new JSONArray();
            for (JSONObject s : singles) {
                if (s.getString("platform").equals(m.group(1)) && s.getString("user_id").equals(user)
                        && s.getString("bundle_id").equals(m.group(3))) {
                    list.put(new JSONObject().put("user_id", user).put("token", s.getString("purchase_token"))
                            .put("product_id", s.getString("product_id")).put("purchase_guid", s.getString("purchase_guid")));
                }
            }
            return list;
        }
        if (method.equals("GET") && (m = LEGACY.matcher(path)).matches()) {
            return m.group(1).equals(bundleId) && legacyDevices.contains(m.group(2))
                    ? subscription("legacy", m.group(2), "") : null;
        }
        if (method.equals("POST") && path.equals("/get_subs2.aspx")) {
            return login(form(body));
        }
        if (!method.equals("POST")) {
            return null;
        }
        JSONObject p = new JSONObject(body);
        String kind = products.get(p.optString("product_id"));
        if (kind == null || !p.optString("bundle_id").equals(bundleId) || p.optString("purchase_token").isEmpty()) {
            return null;
        }
        switch (path) {
            case "/api/google/subscription/add":
                return kind.equals("subscription") ? new JSONObject().put("status", "added") : null;
            case "/api/amazon/subscription":
                return kind.equals("subscription")
                        ? subscription(p.getString("product_id"), p.getString("purchase_token"), p.optString("user_id")) : null;
            case "/api/google/singlepayment":
            case "/api/amazon/singlepayment":
                if (kind.equals("subscription")) {
                    return null;
                }
                singles.add(p.put("platform", path.contains("google") ? "google" : "amazon"));
                return new JSONObject().put("status", "added");
            default:
                return null;
        }
    }

    private JSONObject product(String sku, String platform) throws JSONException {
        String kind = products.get(sku);
        return new JSONObject().put("BundleID", bundleId).put("Guid", PUBLICATION_GUID).put("Name", sku)
                .put("platform_name", platform).put("product_id", sku).put("publication_name", PUBLICATION_NAME)
                .put("display_price", prices.get(sku)).put("monthly", kind.equals("subscription"))
                .put("singleproduct", kind.equals("consumable")).put("one_off", kind.equals("entitlement"));
    }

    /** A subscription to the publication for a month from today. */
    private static JSONObject subscription(String productId, String token, String user) throws JSONException {
        return new JSONObject().put("product_id", productId).put("google_token", token)
                .put("expiry", LocalDate.now().plusMonths(1).toString()).put("publication_guid", PUBLICATION_GUID)
                .put("publication_name", PUBLICATION_NAME).put("user_id", user);
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        String[] a = accounts.get(form.get("uid_1"));
        if (a == null || !a[0].equals(form.get("uid_2")) || !bundleId.equals(form.get("bundle_id"))) {
            return new JSONObject().put("status", 403).put("message", "Invalid username or password");
        }
        JSONArray subs = new JSONArray();
        if (!LocalDate.parse(a[1]).isBefore(LocalDate.now())) {
            JSONArray credits = new JSONArray();
            for (int i = 2; i < a.length; i++) {
                credits.put(new JSONObject().put("editionGUID", a[i]));
            }
            subs.put(new JSONObject().put("publicationGUID", PUBLICATION_GUID).put("endDate", a[1])
                    .put("redeemedCredits", credits));
        }
        return new JSONObject().put("status", 200).put("message", "").put("subscriptions", subs);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
