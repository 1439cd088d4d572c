// Stand-in for the BradeMex ad server (not available here): serves /api/v2/adsdk_entry on a free
// loopback port, answering each db_action from adserver-data.json, keyed by ad unit id, and
// keeps every request body it got. Tests and the example start it and point the Droi stand-in's
// "droi.server.url" setting at it.
package standin;

import com.droi.sdk.core.DroiCloud;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    public static final String PATH = "/api/v2/adsdk_entry";

    /** db_action to ad unit id to results; tests may add units. */
    public final JSONObject data;
    /** Every request body, in the order they came. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private final HttpServer mServer;

    private AdServer(JSONObject data) throws IOException {
        this.data = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /** Starts the server on a free loopback port and points the Droi stand-in at it. */
    public static AdServer start() throws IOException, JSONException {
        try (InputStream in = AdServer.class.getResourceAsStream("/adserver-data.json")) {
            AdServer server = new AdServer(new JSONObject(read(in)));
            System.setProperty(DroiCloud.SERVER_URL_PROPERTY, server.url());
            return server;
        }
    }

    public String url() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            requests.add(request);
            reply = answer(request);
        } catch (JSONException e) {
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        String action = request.optString("db_action");
        JSONObject reply = new JSONObject().put("message", "OK").put("results", new JSONObject());
        if ("event_record".equals(action)) {
            return reply;
        }
        String unitKey = "recommend".equals(action) ? "rc_key" : "adunit_id";
        String unit = request.optString(unitKey);
        JSONObject units = data.optJSONObject(action);
        if (unit.isEmpty()) {
            return reply.put("message", "Must provide " + unitKey);
        }
        if (units == null || !units.has(unit)) {
            return reply.put("message", "adunit-not found");
        }
        JSONObject results = new JSONObject(units.getJSONObject(unit).toString());
        if ("recommend".equals(action)) {
            JSONArray list = results.getJSONArray("list");
            JSONArray first = new JSONArray();
            for (int i = 0; i < Math.min(request.optInt("n"), list.length()); i++) {
                first.put(list.get(i));
            }
            results.put("list", first);
        }
        return reply.put("results", results);
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
