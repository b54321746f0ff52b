// Stand-in for the app's API server, which can't be had here: a small HTTP server on 127.0.0.1 (the JDK's
// HttpServer) that answers what module.g.ApiService asks, computed from the data files beside it
// (stubs/server/data for the app's own): country content, deals in pages of 30 filtered by stores, categories and types,
// terms per country, and deal clicks, which raise the deal's views. A request whose signature is not
// md5 of "timestamp|package|timestamp" is refused with 403. Beside it, under /short, the URL shortener's
// service: a POSTed url gets a short link of its own (the same for the same url), which redirects
// (302) to it.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    public static final int PAGE_SIZE = 30;

    private final Path data;
    private final Map<String, JsonArray> deals = new HashMap<>();
    /** The shortened urls; a url's short link ends in its index. */
    private final List<String> shortened = new ArrayList<>();
    private final String packageName;
    private final HttpServer server;
    /** The paths of the requests answered so far. */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    /** Serves the data folder (stubs/server/data for the app's own) on the port, 0 for any free one. */
    public ApiServer(String packageName, int port, Path data) throws IOException {
        this.packageName = packageName;
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/short", this::shorten);
        server.start();
    }

    /** The url the app's Constants.apiUrl is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The url the URL shortener stand-in's serviceUrl is pointed at. */
    public String shortenerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/short";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            if (!signature(query.get("timestamp")).equals(query.get("signature"))) {
                send(exchange, 403, "{\"error\":\"bad signature\"}");
            } else if (path[0].equals("country") && Files.exists(data.resolve("country/" + path[1] + ".json"))) {
                send(exchange, 200, Files.readString(data.resolve("country/" + path[1] + ".json")));
            } else if (path[0].equals("terms") && Files.exists(data.resolve("terms/" + path[1] + ".html"))) {
                JsonObject terms = new JsonObject();
                terms.addProperty("content", Files.readString(data.resolve("terms/" + path[1] + ".html")));
                send(exchange, 200, terms.toString());
            } else if (path[0].equals("deals")) {
                send(exchange, 200, dealsPage(path[1], query));
            } else if (path[0].equals("deal") && path.length == 3 && path[2].equals("click")) {
                send(exchange, 200, click(path[1]));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private synchronized void shorten(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (exchange.getRequestMethod().equals("POST") && path.equals("/short")) {
            String url = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!shortened.contains(url)) {
                shortened.add(url);
            }
            send(exchange, 200, shortenerUrl() + "/" + shortened.indexOf(url));
        } else if (path.matches("/short/\\d{1,9}") && Integer.parseInt(path.substring(7)) < shortened.size()) {
            exchange.getResponseHeaders().set("Location", shortened.get(Integer.parseInt(path.substring(7))));
            send(exchange, 302, "");
        } else {
            send(exchange, 404, "not found");
        }
    }

    private synchronized JsonArray deals(String country) throws IOException {
        if (!deals.containsKey(country)) {
            Path file = data.resolve("deals/" + country + ".json");
            deals.put(country, Files.exists(file) ? new Gson().fromJson(Files.readString(file), JsonArray.class) : new JsonArray());
        }
        return deals.get(country);
    }

    private synchronized String dealsPage(String country, Map<String, String> query) throws IOException {
        JsonArray matching = new JsonArray();
        for (JsonElement deal : deals(country)) {
            JsonObject d = deal.getAsJsonObject();
            // a deal's data gives its age; the answer gives when it was made, in seconds
            d.addProperty("createdAt", System.currentTimeMillis() / 1000 - d.get("age").getAsLong());
            if (allowed(query.get("storeIds"), d.get("storeId")) && allowed(query.get("categoryIds"), d.get("categoryId"))
                    && allowed(query.get("types"), d.get("type"))) {
                matching.add(d);
            }
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, matching.size()); i++) {
            items.add(matching.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer.toString();
    }

    /** An empty or missing filter allows every value. */
    private static boolean allowed(String filter, JsonElement value) {
        return filter == null || filter.isEmpty() || (value != null && Arrays.asList(filter.split(",")).contains(value.getAsString()));
    }

    private synchronized String click(String dealId) throws IOException {
        for (JsonArray countryDeals : deals.values()) {
            for (JsonElement deal : countryDeals) {
                JsonObject d = deal.getAsJsonObject();
                if (d.get("id").getAsString().equals(dealId)) {
                    d.addProperty("views", d.get("views").getAsInt() + 1);
                    return d.toString();
                }
            }
        }
        throw new IllegalArgumentException("no deal " + dealId);
    }

    /** The views a deal of the country has now. */
    public int views(String country, String dealId) throws IOException {
        for (JsonElement deal : deals(country)) {
            if (deal.getAsJsonObject().get("id").getAsString().equals(dealId)) {
                return deal.getAsJsonObject().get("views").getAsInt();
            }
        }
        return -1;
    }

    String signature(String timestamp) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((timestamp + "|" + packageName + "|" + timestamp).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().putIfAbsent("Content-Type", List.of("application/json; charset=utf-8"));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        answered.add(exchange.getRequestURI().getPath());
    }
}
