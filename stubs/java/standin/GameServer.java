/*
 * Stand-in for the game's server and its sound server (not reachable from here), on this machine.
 * It answers the requests the app makes from what it is sent: ad counts per user and ad, push
 * tokens, minigame challenges, coin purchase posts, and sound files from a folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer {

    private final HttpServer server;
    private final File soundDir;
    private final SecureRandom random = new SecureRandom();

    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, long[]> advCounts = new HashMap<String, long[]>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Set<String> creditedOrders = new HashSet<String>();
    private long lastMatchId;

    public GameServer(int port, File soundDir) throws IOException {
        this.soundDir = soundDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/r", this::page);
        server.createContext("/project/cmnsnds/", this::sound);
    }

    public void start() {
        server.start();
    }

    /** Stops once the requests under way are answered, waiting a second at most. */
    public void stop() {
        server.stop(1);
    }

    /** The parameters of every page request so far, "_r" included, oldest first. */
    public List<Map<String, String>> received() {
        return received;
    }

    private synchronized void page(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        received.add(params);

        String page = String.valueOf(params.get("_r"));
        String uuid = params.get("uuid");
        switch (page) {
            case "advs_init":
                reply(exchange, 200, counts("OK", advCounts.computeIfAbsent(uuid + "/" + params.get("id"), k -> new long[2])));
                break;
            case "advs_post": {
                long[] counts = advCounts.computeIfAbsent(uuid + "/" + params.get("id"), k -> new long[2]);
                counts[0] = Long.parseLong(params.get("imps"));
                counts[1] = Long.parseLong(params.get("clicks"));
                reply(exchange, 200, counts("SYNC", counts));
                break;
            }
            case "token_post_android":
                if (uuid == null || params.get("token") == null) {
                    reply(exchange, 400, "token and uuid needed");
                } else {
                    tokens.put(uuid, params.get("token"));
                    reply(exchange, 200, "OK");
                }
                break;
            case "minigame_start_android":
                reply(exchange, 200, "?id=" + (++lastMatchId) + "&c=" + challengeCode());
                break;
            case "coin_purchase_android":
                reply(exchange, 200, purchase(params.get("signed_data")).toString());
                break;
            default:
                reply(exchange, 404, "no such page: " + page);
        }
    }

    private String counts(String rc, long[] counts) {
        return "{\"rc\":\"" + rc + "\",\"imps\":" + counts[0] + ",\"clicks\":" + counts[1] + "}";
    }

    private String challengeCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(letters.charAt(random.nextInt(letters.length())));
        }
        return sb.toString();
    }

    /** Credits a purchase once per order; the reply names the page to show. */
    private JSONObject purchase(String signedData) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject data = new JSONObject(signedData == null ? "" : signedData);
            String sku = data.getString("productId");
            if (!creditedOrders.add(data.getString("orderId"))) {
                throw new JSONException("order already credited");
            }
            String coins = sku.replaceAll("[^0-9]", "");
            reply.put("rc", "OK");
            reply.put("_p", "views");
            reply.put("_r", "coin_purchase_complete");
            reply.put("tr", "1");
            reply.put("id", coins);
            reply.put("p", coins);
        } catch (JSONException e) {
            try {
                reply.put("rc", "ERROR");
                reply.put("_p", "actions");
                reply.put("_r", "coin_purchase_error");
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return reply;
    }

    private void sound(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/project/cmnsnds/".length());
        File file = new File(soundDir, name);
        if (!file.getCanonicalPath().startsWith(soundDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            reply(exchange, 404, "no such sound: " + name);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
