/*
 * Stand-in for the company portal, which can't be had here: a small HTTP server on this machine
 * that does the portal's part of what the app sends. App API actions come as POST ?p=<action>
 * with the session token in X-RA-App-Token (app_fcm stores the push token of the session,
 * app_salir ends the session); a missing token answers 401. p=posicion takes batches of points
 * and events for a trip (POST {id, puntos, eventos}) and answers the trip's state, which a GET
 * ?p=posicion&id=N also returns; an unknown trip answers 404 and a closed one 409. Trips are
 * opened and closed by the caller (tests, the start). Any other path answers a plain page.
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStandIn {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private final Map<Integer, JSONObject> trips = new HashMap<>();
    private final HashSet<Integer> closed = new HashSet<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    private PortalStandIn(HttpServer server) {
        this.server = server;
    }

    public static PortalStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PortalStandIn portal = new PortalStandIn(server);
        server.createContext("/", portal::handle);
        server.start();
        return portal;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void openTrip(int id) {
        closed.remove(id);
        trips.put(id, new JSONObject(Map.of("id", id, "puntos", new JSONArray(), "eventos", new JSONArray())));
    }

    public synchronized void closeTrip(int id) {
        closed.add(id);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized JSONObject trip(int id) {
        return trips.get(id);
    }

    public synchronized String pushToken(String session) {
        return pushTokens.get(session);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String body = read(exchange.getRequestBody());
        String token = exchange.getRequestHeaders().getFirst("X-RA-App-Token");
        String p = params.get("p");
        int code;
        String reply;
        synchronized (this) {
            received.add((p == null ? "-" : p) + " " + body);
            try {
                if (p == null) {
                    code = 200;
                    reply = "<html><body>Portal</body></html>";
                } else if (p.equals("posicion")) {
                    JSONObject in = body.isEmpty() ? null : new JSONObject(body);
                    int id = in != null ? in.optInt("id") : Integer.parseInt(params.getOrDefault("id", "0"));
                    JSONObject trip = trips.get(id);
                    if (trip == null) {
                        code = 404;
                        reply = "{\"error\":\"viaje\"}";
                    } else if (closed.contains(id)) {
                        code = 409;
                        reply = "{\"error\":\"cerrado\"}";
                    } else {
                        if (in != null) {
                            append(trip.getJSONArray("puntos"), in.optJSONArray("puntos"));
                            append(trip.getJSONArray("eventos"), in.optJSONArray("eventos"));
                        }
                        code = 200;
                        reply = new JSONObject().put("id", id).put("estado", "abierto")
                                .put("puntos", trip.getJSONArray("puntos").length())
                                .put("eventos", trip.getJSONArray("eventos").length())
                                .put("seguir", true).toString();
                    }
                } else if (token == null || token.isEmpty()) {
                    code = 401;
                    reply = "{\"ok\":false,\"error\":\"token\"}";
                } else if (p.equals("app_fcm")) {
                    pushTokens.put(token, new JSONObject(body).optString("fcm", null));
                    code = 200;
                    reply = "{\"ok\":true}";
                } else if (p.equals("app_salir")) {
                    pushTokens.remove(token);
                    code = 200;
                    reply = "{\"ok\":true}";
                } else {
                    code = 404;
                    reply = "{\"ok\":false}";
                }
            } catch (Exception malformed) {
                code = 400;
                reply = "{\"ok\":false}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void append(JSONArray into, JSONArray from) throws Exception {
        for (int i = 0; from != null && i < from.length(); i++) into.put(from.get(i));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }
}
