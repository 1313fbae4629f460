// Stand-in for the aMember membership server (not served here): a plain HTTP server on this
// machine, holding in memory the store product to aMember product map it was started with and
// the receipt registrations it received (each printed with its answer). It answers
// AmemberProService's two requests:
//   GET  /products?key=KEY  -> 200 {"storeProductId": "amemberProductId", ...}; 403 on a wrong key
//   POST /receipts          JSON {key, access_token, product_id, store_product_id, token, package_name}
//                           -> 200 {"registered": product_id}; 403 wrong key,
//                              401 no access token, 404 product_id not an aMember product of the map
package com.sollario.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AmemberServer {
    /** The port of the server the start runs (examples/amember.txt names it). */
    public static final int PORT = 8792;
    public static final String KEY = "standin-key";

    private static AmemberServer running;

    private final Map<String, String> products;
    private final List<JSONObject> registrations = new ArrayList<>();
    private HttpServer http;

    private AmemberServer(Map<String, String> products) {
        this.products = new LinkedHashMap<>(products);
    }

    /** Starts the start's server on PORT with two mapped store products, or returns the one running. */
    public static synchronized AmemberServer start() throws IOException {
        if (running == null) {
            Map<String, String> products = new LinkedHashMap<>();
            products.put("com.example.sub.monthly", "11");
            products.put("com.example.sub.annual", "12");
            running = start(PORT, products);
        }
        return running;
    }

    /** A new server on port (0: any free port) with that store product to aMember product map. */
    public static AmemberServer start(int port, Map<String, String> products) throws IOException {
        AmemberServer server = new AmemberServer(products);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The registration requests received so far (refused ones too), in order. */
    public synchronized List<JSONObject> registrations() {
        return new ArrayList<>(registrations);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String shown = exchange.getRequestMethod() + " " + path;
        int code;
        String body;
        try {
            if (exchange.getRequestMethod().equals("GET") && path.equals("/products")) {
                boolean ok = ("key=" + KEY).equals(query);
                code = ok ? 200 : 403;
                body = ok ? new JSONObject(products).toString() : "{\"error\":\"bad key\"}";
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/receipts")) {
                JSONObject receipt = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    registrations.add(receipt);
                }
                shown += " " + receipt;
                String productId = receipt.optString("product_id");
                if (!KEY.equals(receipt.optString("key"))) {
                    code = 403;
                    body = "{\"error\":\"bad key\"}";
                } else if (receipt.optString("access_token").isEmpty()) {
                    code = 401;
                    body = "{\"error\":\"no access token\"}";
                } else if (!products.containsValue(productId)) {
                    code = 404;
                    body = "{\"error\":\"no product " + productId + "\"}";
                } else {
                    code = 200;
                    body = new JSONObject().put("registered", productId).toString();
                }
            } else {
                code = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":\"bad request\"}";
        }
        System.out.println("  aMember server: " + shown + " -> " + code + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
