// Stand-in for the push service's servers (client API, ping API, configuration): runs on 127.0.0.1
// on a free port. Apps are known by their secret (addApp); a first registration (PUT
// api/sync/android with Basic auth "secret:<app secret>") gets a new device secret in the
// X-PNS-Device-Secret header; later PUT api/sync/<device secret> replace the stored registration
// (token, language, tags, properties, push and in-app flags), GET api/sync/<device secret> reads
// its tags back, DELETE api/sync/<device secret> removes it, GET api/ping/<device secret> counts
// pings, GET api/local-notifications/<device secret> lists the device's local notifications, POST
// api/delivery/<device secret> and api/local-notifications/delivery/<device secret> record delivery
// statistics, GET api/inbox/<device secret> lists its inbox items not yet reported received (addFile serves their zips),
// GET api/location/<device secret>/<lat>/<lon>/<tag>=<value>... stores its location (/clear forgets it);
// GET config/ answers the app's configuration with an ETag (304 for a matching
// If-None-Match) and Cache-Control: max-age. The library is pointed at it by its custom servers:
// clientUrl(), pingUrl(), configUrl().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public final class PushServer {

    /** What a device registered, as the last sync sent it. */
    public static final class Registration {
        public final String appSecret;
        public String token, language, publicKey;
        public boolean pushEnabled, inAppEnabled;
        public final TreeSet<String> tags = new TreeSet<>();
        public final Map<String, String> properties = new HashMap<>();
        /** Delivery statistics received: "<request> <event>", in order. */
        public final List<String> deliveries = new ArrayList<>();
        /** The device's local notifications: a JSON array of {id, title, subtitle, text}. */
        public String localNotifications = "[]";
        /** The device's last reported location, "<lat>/<lon>", with its geotags (cc, adm1, ...); null once cleared. */
        public String location;
        public final Map<String, String> geotags = new TreeMap<>();
        /** The device's inbox items, each a JSON object as the inbox API answers it. */
        public final List<String> inbox = new ArrayList<>();
        public int syncs, pings;

        Registration(String appSecret) {
            this.appSecret = appSecret;
        }
    }

    private final Map<String, JSONObject> apps = new HashMap<>(); // app secret -> configuration
    private final Map<String, Registration> devices = new HashMap<>(); // device secret -> registration
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int maxAgeSeconds = 60;
    private HttpServer http;

    public synchronized PushServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    /** Stops outside the monitor: stop(0) waits for a request that handle() runs under it. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = http;
            http = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String clientUrl() { return url() + "api/"; }
    public String pingUrl() { return url() + "api/"; }
    public String configUrl() { return url() + "config/"; }

    /** Makes an app known, with the configuration its devices get (a JSON object). */
    public synchronized void addApp(String appSecret, String configurationJson) throws JSONException {
        apps.put(appSecret, new JSONObject(configurationJson));
    }

    public synchronized void setMaxAgeSeconds(int seconds) {
        maxAgeSeconds = seconds;
    }

    /** A device registered earlier (say, by an older client): its new device secret. */
    public synchronized String addDevice(String appSecret) {
        String deviceSecret = UUID.randomUUID().toString();
        devices.put(deviceSecret, new Registration(appSecret));
        return deviceSecret;
    }

    /** Serves bytes (an inbox item's zip) at the returned URL. */
    public synchronized String addFile(String name, byte[] bytes) {
        files.put(name, bytes);
        return url() + "files/" + name;
    }

    public synchronized Registration registration(String deviceSecret) {
        return devices.get(deviceSecret);
    }

    /** "METHOD path status" of every request, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.substring(1).split("/");
        try {
            synchronized (this) {
                if (parts[0].equals("config")) {
                    configuration(exchange);
                } else if (parts.length == 2 && parts[0].equals("files") && files.containsKey(parts[1])) {
                    byte[] bytes = files.get(parts[1]);
                    requests.add(method + " " + path + " 200");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                } else if (parts.length == 3 && parts[0].equals("api")) {
                    api(exchange, method, parts[1], parts[2], body);
                } else if (parts.length >= 4 && parts[0].equals("api") && parts[1].equals("location")) {
                    location(exchange, parts);
                } else if (parts.length == 4 && parts[0].equals("api") && parts[2].equals("delivery")) {
                    api(exchange, method, parts[1] + "/delivery", parts[3], body);
                } else {
                    send(exchange, 404, null);
                }
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, e.toString());
        }
    }

    private void configuration(HttpExchange exchange) throws IOException {
        String appSecret = appSecret(exchange);
        if (appSecret == null) {
            send(exchange, 401, null);
            return;
        }
        String json = apps.get(appSecret).toString();
        String etag = "\"" + Integer.toHexString(json.hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAgeSeconds);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null);
        } else {
            send(exchange, 200, json);
        }
    }

    private void api(HttpExchange exchange, String method, String what, String id, String body)
            throws IOException, JSONException {
        if (what.equals("sync") && method.equals("PUT") && id.equals("android")) {
            String appSecret = appSecret(exchange);
            if (appSecret == null) {
                send(exchange, 401, null);
                return;
            }
            String deviceSecret = UUID.randomUUID().toString();
            Registration registration = new Registration(appSecret);
            devices.put(deviceSecret, registration);
            store(registration, new JSONObject(body));
            exchange.getResponseHeaders().set("X-PNS-Device-Secret", deviceSecret);
            send(exchange, 200, null);
            return;
        }
        Registration registration = devices.get(id);
        if (registration == null) {
            send(exchange, 404, null);
        } else if (what.equals("sync") && method.equals("PUT")) {
            store(registration, new JSONObject(body));
            send(exchange, 200, null);
        } else if (what.equals("sync") && method.equals("DELETE")) {
            devices.remove(id);
            send(exchange, 200, null);
        } else if (what.equals("sync") && method.equals("GET")) {
            send(exchange, 200, new JSONObject().put("tags", new JSONArray(registration.tags)).toString());
        } else if (what.equals("ping") && method.equals("GET")) {
            registration.pings++;
            send(exchange, 200, null);
        } else if ((what.equals("delivery") || what.equals("local-notifications/delivery")) && method.equals("POST")) {
            JSONArray statuses = new JSONArray(body);
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                registration.deliveries.add(status.getString("request") + " " + status.getString("event"));
            }
            send(exchange, 200, null);
        } else if (what.equals("inbox") && method.equals("GET")) {
            List<String> fresh = new ArrayList<>(); // issue 10: what the device reported received is not handed out again
            for (String item : registration.inbox) {
                if (!registration.deliveries.contains(new JSONObject(item).get("id") + " RECEIVED")) {
                    fresh.add(item);
                }
            }
            send(exchange, 200, "[" + String.join(",", fresh) + "]");
        } else if (what.equals("local-notifications") && method.equals("GET")) {
            send(exchange, 200, registration.localNotifications);
        } else {
            send(exchange, 404, null);
        }
    }

    // issue 7: GET api/location/<device secret>/<lat>/<lon>[/<tag>=<form-encoded value>...] stores the
    // device's location, GET api/location/<device secret>/clear forgets it.
    private void location(HttpExchange exchange, String[] parts) throws IOException {
        Registration registration = devices.get(parts[2]);
        if (registration == null || parts.length == 4 && !parts[3].equals("clear")) {
            send(exchange, 404, null);
            return;
        }
        registration.geotags.clear();
        registration.location = parts.length == 4 ? null : Double.parseDouble(parts[3]) + "/" + Double.parseDouble(parts[4]);
        for (int i = 5; i < parts.length; i++) {
            String[] tag = parts[i].split("=", 2);
            registration.geotags.put(tag[0], URLDecoder.decode(tag[1], StandardCharsets.UTF_8));
        }
        send(exchange, 200, null);
    }

    private static void store(Registration registration, JSONObject body) throws JSONException {
        registration.syncs++;
        registration.token = body.getString("token");
        registration.language = body.getString("language");
        registration.pushEnabled = body.getBoolean("push_enabled");
        registration.inAppEnabled = body.getBoolean("in_app_enabled");
        registration.publicKey = body.optString("public_key", null);
        registration.tags.clear();
        JSONArray tags = body.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            registration.tags.add(tags.getString(i));
        }
        registration.properties.clear();
        JSONObject properties = body.optJSONObject("properties");
        if (properties != null) {
            for (java.util.Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                registration.properties.put(key, properties.getString(key));
            }
        }
    }

    /** The secret of a known app from a Basic "secret:<app secret>" header, else null. */
    private String appSecret(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        String appSecret = credentials.startsWith("secret:") ? credentials.substring(7) : null;
        return apps.containsKey(appSecret) ? appSecret : null;
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 304 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
