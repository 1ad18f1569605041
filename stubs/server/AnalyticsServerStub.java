package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the SDK's analytics server, which can't be had here: a small HTTP server on
 * loopback, written from the SDK's own calls. It serves the configs it is given per app and keeps
 * the chunks and exception logs that are posted to it, for its caller to read back.
 *
 * POST /v2/api/config?appId=ID  answers {"details": config}, or 404 when it holds none for ID.
 * POST /v2/api/chunks?appId=ID  and  POST /v1/api/apps/ID/logs  keep the JSON body and answer
 * 200. A body that is not JSON gets 400; while refusing, every other request gets 500.
 */
public class AnalyticsServerStub {

    /** The request kinds, by the path that each is posted to; group 1 is the app id. */
    private static final Map<String, Pattern> ROUTES = Map.of(
            "config", Pattern.compile("/v2/api/config\\?appId=(.+)"),
            "chunks", Pattern.compile("/v2/api/chunks\\?appId=(.+)"),
            "logs", Pattern.compile("/v1/api/apps/([^/]+)/logs"));

    /** One request as received: its kind (config, chunks or logs), app id, body and answer. */
    public static class Request {
        public final String kind;
        public final String appId;
        public final JSONObject body;
        public final int status;

        Request(String kind, String appId, JSONObject body, int status) {
            this.kind = kind;
            this.appId = appId;
            this.body = body;
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private volatile boolean refusing;

    /** Starts on a free loopback port. */
    public AnalyticsServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void setConfig(String appId, JSONObject config) {
        configs.put(appId, config);
    }

    /** While true, every request with a JSON body is answered with 500 (and still recorded). */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    public List<Request> getReceived() {
        return received;
    }

    /** The bodies of the requests of one kind that were answered with the given status. */
    public List<JSONObject> getBodies(String kind, int status) {
        List<JSONObject> bodies = new ArrayList<>();
        for (Request request : received) {
            if (request.kind.equals(kind) && request.status == status) {
                bodies.add(request.body);
            }
        }
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestURI().toString();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String kind = null;
        String appId = null;
        for (Map.Entry<String, Pattern> route : ROUTES.entrySet()) {
            Matcher matcher = route.getValue().matcher(target);
            if (matcher.matches()) {
                kind = route.getKey();
                appId = matcher.group(1);
            }
        }
        JSONObject body = null;
        int status;
        String answer = "{}";
        try {
            body = new JSONObject(text);
            if (!"POST".equals(exchange.getRequestMethod()) || kind == null) {
                status = 404;
            } else if (refusing) {
                status = 500;
            } else if (kind.equals("config")) {
                JSONObject config = configs.get(appId);
                status = config == null ? 404 : 200;
                if (config != null) {
                    answer = new JSONObject().put("details", config).toString();
                }
            } else {
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
        }
        received.add(new Request(kind, appId, body, status));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
