package com.evrelor.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's REST server, which is not rebuilt here: a small in-memory server on
 * 127.0.0.1 that takes the app's form-encoded POSTs to {@code <urlBase><action>} and does the work
 * of each action, answering JSON as the app's response classes read it ({@code success}, and
 * {@code error} with {@code "success":false} on a refusal). It listens where the system property
 * {@code evrelor.urlBase} points (the same setting EvrelorRestServices.URL_BASE reads). Tests
 * and the start command run it; its state is public so that they can read what it holds.
 */
public class RestStandIn {

    /** One action's work: the form parameters in, the reply out; throws Refusal to refuse. */
    public interface Action {
        JsonObject run(Map<String, String> params);
    }

    /** Answered as {"success":false,"error":message}. */
    public static class Refusal extends RuntimeException {
        public Refusal(String message) {
            super(message);
        }
    }

    /** A request as the server received it. */
    public static class Received {
        public final String action;
        public final Map<String, String> params;

        Received(String action, Map<String, String> params) {
            this.action = action;
            this.params = params;
        }
    }

    public static class User {
        public String userID;
        public String accessToken;
        public String firstName;
        public String lastName;
        public String email;
        public String zipcode;
        public String photo;
        public String mobile;
        public String password;
        /** The latest position this villager's phone reported, or null. */
        public Position last;
    }

    /** A child of a parent user, tracked by a phone activated with the child's secret. */
    public static class Child {
        /** The child's id (the app's evrelorID and lassyid). */
        public String evrelorID;
        public User parent;
        public String name;
        public String photo;
        /** What the child's phone is activated with. */
        public String secret;
        /** The activated phone's token and device id, or null before activation. */
        public String accessToken;
        public String deviceID;
        /** The latest position the child's phone reported, or null. */
        public Position last;
        /** The code sent to the parent by a power-down request, until it is used. */
        public String powerdownCode;
    }

    /** A reported position, with the battery percentage and when it arrived. */
    public static class Position {
        public double lat;
        public double lng;
        public int battery;
        public long time;
    }

    private final HttpServer server;
    private final String basePath;
    private final Map<String, Action> actions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** Users by userID. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Sign-up details kept by signup/init, by email, then by signup/sendauth, by mobile. */
    public final Map<String, Map<String, String>> signups = new HashMap<>();
    /** The SMS code issued to each mobile by signup/sendauth. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Children by evrelorID. */
    public final Map<String, Child> children = new LinkedHashMap<>();

    public RestStandIn(String urlBase) throws IOException {
        URI uri = URI.create(urlBase);
        basePath = uri.getPath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(basePath, this::exchange);

        actions.put("signup/init", this::signupInit);
        actions.put("signup/sendauth", this::signupSendAuth);
        actions.put("confirmsignupcodevillager2", this::confirmCode);
        actions.put("confirmsignupvillager2", this::confirmSignup);
        actions.put("login", this::login);
        actions.put("zipcount", this::zipcount);
        actions.put("activate", this::activate);
        actions.put("current", this::current);
        actions.put("currentvillager", this::currentVillager);
        actions.put("powerdownlassyrequest", this::powerdownRequest);
        actions.put("powerdownlassyconfirm", this::powerdownConfirm);
    }

    /** Starts a new, empty server where evrelor.urlBase points. */
    public static RestStandIn start() throws IOException {
        RestStandIn standIn = new RestStandIn(System.getProperty("evrelor.urlBase"));
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The last request received for the action, or null. */
    public Map<String, String> last(String action) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).action.equals(action)) {
                    return received.get(i).params;
                }
            }
        }
        return null;
    }

    /** Adds a user as a completed sign-up would, and returns it. */
    public synchronized User addUser(String firstName, String lastName, String email, String zipcode,
            String mobile, String password) {
        User u = new User();
        u.userID = String.valueOf(nextId++);
        u.accessToken = token();
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        u.zipcode = zipcode;
        u.mobile = mobile;
        u.password = password;
        users.put(u.userID, u);
        return u;
    }

    /** Adds a child to a parent, with a new activation secret, and returns it. */
    public synchronized Child addChild(User parent, String name) {
        Child c = new Child();
        c.evrelorID = String.valueOf(nextId++);
        c.parent = parent;
        c.name = name;
        c.secret = token().substring(0, 8);
        children.put(c.evrelorID, c);
        return c;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring(basePath.length());
        Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(new Received(action, params));
        JsonObject reply;
        int status = 200;
        Action a = actions.get(action);
        try {
            if (a == null) {
                status = 404;
                throw new Refusal("unknown action " + action);
            }
            synchronized (this) {
                reply = a.run(params);
            }
            reply.addProperty("success", true);
        } catch (Refusal r) {
            reply = new JsonObject();
            reply.addProperty("success", false);
            reply.addProperty("error", r.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile != null && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    /** The villager whose userID and accessToken the request carries; refuses any other. */
    public User villager(Map<String, String> p) {
        User u = users.get(p.get("userID"));
        if (u == null || !u.accessToken.equals(p.get("accessToken"))) {
            throw new Refusal("invalid access token");
        }
        return u;
    }

    /** The activated child whose evrelorID and accessToken the request carries; refuses any other. */
    public Child child(Map<String, String> p) {
        Child c = children.get(p.get("evrelorID"));
        if (c == null || c.accessToken == null || !c.accessToken.equals(p.get("accessToken"))) {
            throw new Refusal("invalid access token");
        }
        return c;
    }

    private static Position position(Map<String, String> p) {
        Position pos = new Position();
        pos.lat = Double.parseDouble(p.get("lat"));
        pos.lng = Double.parseDouble(p.get("lng"));
        pos.battery = Integer.parseInt(p.get("batteryLife"));
        pos.time = System.currentTimeMillis();
        return pos;
    }

    private static JsonObject ok() {
        return new JsonObject();
    }

    private static JsonObject loginReply(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userID", u.userID);
        o.addProperty("accessToken", u.accessToken);
        o.addProperty("userZip", u.zipcode);
        return o;
    }

    private JsonObject signupInit(Map<String, String> p) {
        if (blank(p.get("firstName")) || blank(p.get("lastName")) || blank(p.get("email")) || blank(p.get("zipcode"))) {
            throw new Refusal("Nay.");
        }
        for (User u : users.values()) {
            if (p.get("email").equalsIgnoreCase(u.email)) {
                throw new Refusal("This email is already registered");
            }
        }
        signups.put(p.get("email"), p);
        return ok();
    }

    private JsonObject signupSendAuth(Map<String, String> p) {
        if (blank(p.get("mobile")) || !signups.containsKey(p.get("email"))) {
            throw new Refusal("Nay.");
        }
        if (byMobile(p.get("mobile")) != null) {
            throw new Refusal("Mobile number already registered");
        }
        Map<String, String> details = new HashMap<>(signups.get(p.get("email")));
        details.put("mobile", p.get("mobile"));
        signups.put(p.get("mobile"), details);
        smsCodes.put(p.get("mobile"), String.format("%04d", random.nextInt(10000)));
        return ok();
    }

    private void checkCode(Map<String, String> p) {
        String code = smsCodes.get(p.get("mobile"));
        if (code == null || !code.equals(p.get("code"))) {
            throw new Refusal("The code is not valid for this mobile number");
        }
    }

    private JsonObject confirmCode(Map<String, String> p) {
        checkCode(p);
        return ok();
    }

    private JsonObject confirmSignup(Map<String, String> p) {
        checkCode(p);
        if (blank(p.get("password"))) {
            throw new Refusal("Nay.");
        }
        if (byMobile(p.get("mobile")) != null) {
            throw new Refusal("Mobile number already registered");
        }
        Map<String, String> d = signups.get(p.get("mobile"));
        User u = addUser(d.get("firstName"), d.get("lastName"), d.get("email"), d.get("zipcode"), p.get("mobile"),
                p.get("password"));
        u.photo = d.get("photo");
        smsCodes.remove(p.get("mobile"));
        return loginReply(u);
    }

    private JsonObject login(Map<String, String> p) {
        User u = byMobile(p.get("mobile"));
        if (u == null || !u.password.equals(p.get("pwd"))) {
            throw new Refusal("Invalid mobile number or password");
        }
        return loginReply(u);
    }

    private JsonObject zipcount(Map<String, String> p) {
        String zip = villager(p).zipcode;
        int count = 0;
        for (User u : users.values()) {
            if (zip != null && zip.equals(u.zipcode)) {
                count++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("zipcount", String.valueOf(count));
        return o;
    }

    private JsonObject activate(Map<String, String> p) {
        for (Child c : children.values()) {
            if (c.secret.equals(p.get("secret"))) {
                c.accessToken = token();
                c.deviceID = p.get("deviceID");
                JsonObject o = new JsonObject();
                o.addProperty("accessToken", c.accessToken);
                o.addProperty("evrelorID", c.evrelorID);
                return o;
            }
        }
        throw new Refusal("Invalid activation code");
    }

    private JsonObject current(Map<String, String> p) {
        child(p).last = position(p);
        return ok();
    }

    private JsonObject currentVillager(Map<String, String> p) {
        villager(p).last = position(p);
        return ok();
    }

    private JsonObject powerdownRequest(Map<String, String> p) {
        child(p).powerdownCode = String.format("%04d", random.nextInt(10000));
        return ok();
    }

    private JsonObject powerdownConfirm(Map<String, String> p) {
        Child c = child(p);
        if (c.powerdownCode == null || !c.powerdownCode.equals(p.get("powerdowncode"))
                || !c.parent.password.equals(p.get("userpassword"))) {
            throw new Refusal("Invalid code or password");
        }
        c.powerdownCode = null;
        return ok();
    }
}
