package com.elnotec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the engine's vendor server, which is not rebuilt here: HTTPS on 127.0.0.1:443 for
 * app.sdkvendor.example and api.sdkvendor.example (tests resolve both names here through
 * jdk.net.hosts.file), with a certificate chaining to the test CA in res/raw/roxstore, plus a
 * plain-http webhook receiver on a free port. It keeps, per application, what the vendor's console
 * would set up (push options, beacon region uuids, the campaign's actions, beacons and geofences),
 * and per device its details and alias. Device registration answers the alias, the options and
 * the regions; nearby answers the application's campaign; logs and webhook posts are kept for the
 * test to read. Its state is public.
 */
public class VendorStandIn {

    /** What the vendor's console holds for one application. */
    public static class App {
        public int options;
        public final List<String> beaconRegions = new ArrayList<>();
        public final JSONArray actions = new JSONArray();
        public final JSONArray beacons = new JSONArray();
        public final JSONArray geofences = new JSONArray();
    }

    public static class Device {
        public JSONObject info;
        public String alias;
    }

    private final HttpsServer https;
    private final HttpServer hooks;

    public final Map<String, App> apps = Collections.synchronizedMap(new HashMap<>());
    /** Devices by application id, then device id. */
    public final Map<String, Map<String, Device>> devices = Collections.synchronizedMap(new HashMap<>());
    public final List<JSONObject> nearbyRequests = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> webhooks = Collections.synchronizedList(new ArrayList<>());
    /** Webhook names the receiver answers with an error. */
    public final Set<String> failingHooks = Collections.synchronizedSet(new HashSet<>());
    /** While set, the logs endpoint answers 503. */
    public volatile boolean logsDown;

    public VendorStandIn() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = VendorStandIn.class.getResourceAsStream("/sdkvendor-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/v3/applications/", ex -> answer(ex, this::device));
        https.createContext("/api/v4/beacons/nearby", ex -> answer(ex, this::nearby));
        https.createContext("/api/v4/beacons/logs", ex -> answer(ex, this::logs));
        hooks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hooks.createContext("/hooks/", ex -> answer(ex, this::hook));
    }

    public static VendorStandIn start() throws Exception {
        VendorStandIn s = new VendorStandIn();
        s.https.start();
        s.hooks.start();
        return s;
    }

    public void stop() {
        https.stop(0);
        hooks.stop(0);
    }

    public App app(String applicationId) {
        synchronized (apps) {
            return apps.computeIfAbsent(applicationId, id -> new App());
        }
    }

    public String hookUrl(String name) {
        return "http://127.0.0.1:" + hooks.getAddress().getPort() + "/hooks/" + name;
    }

    /** A reply: HTTP status and JSON body. */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Work {
        Reply run(String method, String path, JSONObject body) throws Exception;
    }

    private void answer(HttpExchange ex, Work work) throws IOException {
        Reply reply;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(buf);
            String text = buf.toString(StandardCharsets.UTF_8);
            synchronized (this) {
                reply = work.run(ex.getRequestMethod(), ex.getRequestURI().getPath(), text.isEmpty() ? new JSONObject() : new JSONObject(text));
            }
        } catch (Exception e) {
            reply = error(400, String.valueOf(e));
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("error", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** /api/v3/applications/{app}/devices/{device}: POST registers, .../alias PUT sets the alias. */
    private Reply device(String method, String path, JSONObject body) throws Exception {
        String[] parts = path.split("/");
        if (parts.length < 7 || !parts[5].equals("devices")) {
            return error(404, "no such endpoint");
        }
        String appId = URLDecoder.decode(parts[4], "UTF-8");
        String deviceId = URLDecoder.decode(parts[6], "UTF-8");
        App app = apps.get(appId);
        if (app == null) {
            return error(404, "unknown application " + appId);
        }
        Map<String, Device> appDevices = devices.computeIfAbsent(appId, id -> new HashMap<>());
        if (parts.length == 7 && method.equals("POST")) {
            Device device = appDevices.computeIfAbsent(deviceId, id -> new Device());
            device.info = body;
            JSONObject regions = new JSONObject();
            for (String uuid : app.beaconRegions) {
                regions.put(uuid, new JSONObject().put("uuid", uuid));
            }
            return new Reply(200, new JSONObject().putOpt("alias", device.alias)
                    .put("config_payload", new JSONObject().put("o", app.options)).put("beacons", regions));
        }
        if (parts.length == 8 && parts[7].equals("alias") && method.equals("PUT")) {
            Device device = appDevices.get(deviceId);
            String alias = body.optString("alias");
            if (device == null) {
                return error(404, "device not registered");
            }
            if (alias.isEmpty()) {
                return error(422, "alias is empty");
            }
            for (Map.Entry<String, Device> other : appDevices.entrySet()) {
                if (!other.getKey().equals(deviceId) && alias.equals(other.getValue().alias)) {
                    return error(409, "alias " + alias + " is taken");
                }
            }
            device.alias = alias;
            return new Reply(200, new JSONObject().put("alias", alias));
        }
        return error(405, method + " not allowed");
    }

    /** PUT: the campaign of the requesting application. */
    private Reply nearby(String method, String path, JSONObject body) throws Exception {
        App app = apps.get(body.optString("application_id"));
        if (!method.equals("PUT") || app == null) {
            return error(app == null ? 404 : 405, "no campaign");
        }
        nearbyRequests.add(body);
        return new Reply(200, new JSONObject().put("actions", app.actions).put("beacons", app.beacons)
                .put("geofences", app.geofences));
    }

    private Reply logs(String method, String path, JSONObject body) throws Exception {
        if (logsDown) {
            return error(503, "logs unavailable");
        }
        logs.add(body);
        return new Reply(200, new JSONObject().put("received", true));
    }

    private Reply hook(String method, String path, JSONObject body) throws Exception {
        String name = path.substring("/hooks/".length());
        webhooks.add(new JSONObject().put("hook", name).put("body", body));
        return failingHooks.contains(name) ? error(500, "hook " + name + " failed") : new Reply(200, new JSONObject().put("ok", true));
    }
}
