/*
 * Stand-in for the company portal, which can't be had here: a small HTTP server on this machine
 * that does the portal's part of what the app sends. App API actions come as POST ?p=<action>
 * with the session token in X-RA-App-Token (app_fcm stores the push token of the session,
 * app_salir ends the session); a missing token answers 401. p=posicion takes batches of points
 * and events for a trip (POST {id, puntos, eventos}) and answers the trip's state, which a GET
 * ?p=posicion&id=N also returns; an unknown trip answers 404 and a closed one 409. Trips are
 * opened and closed by the caller (tests, the start), which may give the pickup position, the
 * undo window and the waiting time. The state is worked out from what the trip received: the
 * phase (en_camino, recogido after a recogido event, terminado after a terminado one, back to
 * recogido on a deshacer within the undo window); the arrival at the pickup (a llega_punto event,
 * or the first point within AUTO_ARRIVAL_M of the pickup position); the no-show hour (arrival
 * plus the waiting time, once it has come); and the finished trip's summary (its hour, the km of
 * the points from pickup to end, the waiting and travel minutes) with its undo deadline, after
 * which the trip is closed. Any other path answers a plain page.
 */
package stubs.portal;

import android.location.Location;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStandIn {
    /** A point this close to the pickup position marks the arrival by itself. */
    private static final double AUTO_ARRIVAL_M = 50;
    private static final long DEFAULT_UNDO_MS = 120000;
    private static final long DEFAULT_WAIT_MS = 600000;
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
        openTrip(id, null, DEFAULT_UNDO_MS, DEFAULT_WAIT_MS);
    }

    /** Opens a trip; recogida ({lat, lon}) may be null, the times are in milliseconds. */
    public synchronized void openTrip(int id, JSONObject recogida, long undoMs, long waitMs) {
        closed.remove(id);
        Map<String, Object> trip = new HashMap<>(Map.of("id", id, "puntos", new JSONArray(),
                "eventos", new JSONArray(), "deshacerMs", undoMs, "esperaMs", waitMs));
        if (recogida != null) {
            trip.put("recogida", recogida);
        }
        trips.put(id, new JSONObject(trip));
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
                        JSONObject state = state(trip, System.currentTimeMillis());
                        if (state == null) { // the undo window is over: the trip is closed
                            closed.add(id);
                            code = 409;
                            reply = "{\"error\":\"cerrado\"}";
                        } else {
                            code = 200;
                            reply = state.put("id", id).put("estado", "abierto")
                                    .put("puntos", trip.getJSONArray("puntos").length())
                                    .put("eventos", trip.getJSONArray("eventos").length())
                                    .put("seguir", true).toString();
                        }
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

    /** The trip's fields that driving mode reads, or null once a finished trip's undo window is over. */
    private static JSONObject state(JSONObject trip, long now) throws Exception {
        JSONArray puntos = trip.getJSONArray("puntos");
        JSONArray eventos = trip.getJSONArray("eventos");
        long undo = trip.getLong("deshacerMs");
        String fase = "en_camino";
        String origen = "";
        long enPunto = 0;
        long recogido = 0;
        long fin = 0;
        int metros = -1;
        for (int i = 0; i < eventos.length(); i++) {
            JSONObject e = eventos.getJSONObject(i);
            long t = e.optLong("t");
            String tipo = e.optString("tipo");
            if (tipo.equals("llega_punto") && fase.equals("en_camino") && enPunto == 0) {
                enPunto = t;
                origen = "conductor";
            } else if (tipo.equals("recogido") && fase.equals("en_camino")) {
                fase = "recogido";
                recogido = t;
            } else if (tipo.equals("terminado") && fase.equals("recogido")) {
                fase = "terminado";
                fin = t;
            } else if (tipo.equals("deshacer") && fase.equals("terminado") && t <= fin + undo) {
                fase = "recogido";
                fin = 0;
            }
        }
        JSONObject pickup = trip.optJSONObject("recogida");
        for (int i = 0; pickup != null && i < puntos.length(); i++) {
            JSONObject p = puntos.getJSONObject(i);
            double m = metres(pickup, p);
            if (m <= AUTO_ARRIVAL_M) { // the first point near the pickup, unless the driver or the pickup came first
                long t = p.optLong("t");
                if ((enPunto == 0 || t < enPunto) && (recogido == 0 || t < recogido)) {
                    enPunto = t;
                    origen = "automatico";
                    metros = (int) Math.round(m);
                }
                break;
            }
        }
        long noPresenta = enPunto + trip.getLong("esperaMs");
        JSONObject out = new JSONObject().put("fase", fase).put("enPunto", enPunto)
                .put("enPuntoOrigen", origen).put("enPuntoM", metros)
                .put("noPresentaDesde", fase.equals("en_camino") && enPunto > 0 && now >= noPresenta
                        ? hour(noPresenta) : JSONObject.NULL);
        if (fin == 0) {
            return out.put("terminado", JSONObject.NULL).put("deshacerHasta", 0);
        }
        if (now > fin + undo) {
            return null;
        }
        // On board from the last point at the pickup to the last one before the end.
        double km = 0;
        JSONObject prev = null;
        for (int i = 0; i < puntos.length(); i++) {
            JSONObject p = puntos.getJSONObject(i);
            if (p.optLong("t") > fin) {
                break;
            }
            if (prev != null && p.optLong("t") > recogido) {
                km += metres(prev, p) / 1000;
            }
            prev = p;
        }
        return out.put("deshacerHasta", fin + undo).put("terminado", new JSONObject()
                .put("hora", hour(fin)).put("km", km)
                .put("espera_min", enPunto > 0 ? Math.round((recogido - enPunto) / 60000.0) : JSONObject.NULL)
                .put("viaje_min", Math.round((fin - recogido) / 60000.0)));
    }

    private static String hour(long ms) {
        return new SimpleDateFormat("HH:mm").format(new Date(ms));
    }

    /** Distance between two {lat, lon} objects, as the app measures it. */
    private static double metres(JSONObject a, JSONObject b) {
        float[] m = new float[1];
        Location.distanceBetween(a.optDouble("lat"), a.optDouble("lon"), b.optDouble("lat"), b.optDouble("lon"), m);
        return m[0];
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
