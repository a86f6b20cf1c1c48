package com.evrelor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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

    private final HttpServer server;
    private final String basePath;
    private final Map<String, Action> actions = new HashMap<>();
    /** The work of getdatastuff, by the request's own "action" field (its payload is JSON). */
    private final Map<String, Action> dataStuff = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** Users by userID. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Sign-up details kept by signup/init, by email, then by signup/sendauth, by mobile. */
    public final Map<String, Map<String, String>> signups = new HashMap<>();
    /** The SMS code issued to each mobile by signup/sendauth. */
    public final Map<String, String> smsCodes = new HashMap<>();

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
        // activating a child's phone, location reports, power-down
        actions.put("activate", this::activate);
        actions.put("current", this::current);
        actions.put("currentvillager", this::currentVillager);
        actions.put("powerdownlassyrequest", this::powerdownRequest);
        actions.put("powerdownlassyconfirm", this::powerdownConfirm);
        actions.put("getdatastuff", this::getDataStuff);
        // children and raising alerts
        actions.put("createlassy", this::createLassy);
        actions.put("updatelassy", this::updateLassy);
        actions.put("getlassys", this::getLassys);
        dataStuff.put("getchildren", this::getChildren);
        dataStuff.put("createalert", this::createAlert);
        // villages and contacts
        actions.put("getvillagehood", this::getVillageHood);
        actions.put("updatevillagehood", this::updateVillageHood);
        actions.put("userscontactssync", this::contactsSync);
        actions.put("userscontacts", this::usersContacts);
        actions.put("userscontactsinvite", this::contactsInvite);
        actions.put("userscontactsuninvite", this::contactsUninvite);
        dataStuff.put("addfriendtopersonalvillage", this::addFriendToVillage);
        dataStuff.put("getfacebookfriendsnotinvillage", this::facebookFriendsNotInVillage);
        dataStuff.put("getvillagesize", this::villageSize);
        // the home tab's alerts
        dataStuff.put("getalertsforuser", this::alertsForUser);
        dataStuff.put("closealert", this::closeAlert);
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

    /** Replaces the work of an action, or of a getdatastuff action, so that a test can answer otherwise. */
    public void replace(String action, Action work) {
        (dataStuff.containsKey(action) ? dataStuff : actions).put(action, work);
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
        // not all digits: the app takes an id of digits only for a phone's contact id
        u.userID = "u" + (nextId++);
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

    private JsonObject getDataStuff(Map<String, String> p) {
        villager(p);
        Action a = dataStuff.get(p.get("action"));
        if (a == null) {
            throw new Refusal("unknown action " + p.get("action"));
        }
        return a.run(p);
    }

    /** The payload of a getdatastuff request, parsed; empty when there is none. */
    public static JsonObject payload(Map<String, String> p) {
        String s = p.get("payload");
        return blank(s) ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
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

    // ---- children (createlassy, updatelassy, getlassys, getchildren) and alerts
    // (getdatastuff "createalert"; getalertsforuser and closealert list and close them) ----

    /** A child of a parent user, tracked by a phone activated with the child's secret. */
    public static class Child {
        /** The child's id (the app's evrelorID and lassyid). */
        public String evrelorID;
        public User parent;
        public String name;
        public String photo;
        /** Medical conditions, shown on the child's screen. */
        public String info;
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

    /** A missing-child alert raised by the parent at a place. */
    public static class Alert {
        public String alertID;
        public Child child;
        public double lat;
        public double lng;
        /** When it was raised, as the app reads it: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
        public String posted;
        public boolean open = true;
    }

    /** Children by evrelorID. */
    public final Map<String, Child> children = new LinkedHashMap<>();
    /** Alerts by alertID, oldest first. */
    public final Map<String, Alert> alerts = new LinkedHashMap<>();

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

    /** Opens an alert for the child at the place, posted now, and returns it. */
    public synchronized Alert raiseAlert(Child child, double lat, double lng) {
        Alert a = new Alert();
        a.alertID = String.valueOf(nextId++);
        a.child = child;
        a.lat = lat;
        a.lng = lng;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        a.posted = iso.format(new Date());
        alerts.put(a.alertID, a);
        return a;
    }

    /** The user's child with this id; refuses any other. */
    private Child childOf(User u, String evrelorID) {
        Child c = children.get(evrelorID);
        if (c == null || c.parent != u) {
            throw new Refusal("No such child");
        }
        return c;
    }

    private static String childName(Map<String, String> p) {
        if (blank(p.get("name"))) {
            throw new Refusal("Please enter the child's name");
        }
        return p.get("name").trim();
    }

    private JsonObject createLassy(Map<String, String> p) {
        User u = villager(p);
        Child c = addChild(u, childName(p));
        c.photo = p.get("photoUrl");
        JsonObject o = new JsonObject();
        o.addProperty("lassyid", c.evrelorID);
        return o;
    }

    private JsonObject updateLassy(Map<String, String> p) {
        Child c = childOf(villager(p), p.get("evrelorID"));
        c.name = childName(p);
        if (!blank(p.get("photoUrl"))) {
            c.photo = p.get("photoUrl");
        }
        return ok();
    }

    private JsonObject getLassys(Map<String, String> p) {
        User u = villager(p);
        JsonArray list = new JsonArray();
        for (Child c : children.values()) {
            if (c.parent == u) {
                JsonObject o = new JsonObject();
                o.addProperty("lid", c.evrelorID);
                o.addProperty("name", c.name);
                o.addProperty("photo", c.photo);
                o.addProperty("info", c.info);
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("lassys", list);
        return o;
    }

    /** The user's children, or with {"lid":...} that one child, each with its last location. */
    private JsonObject getChildren(Map<String, String> p) {
        User u = villager(p);
        JsonObject payload = payload(p);
        List<Child> list = new ArrayList<>();
        if (payload.has("lid")) {
            list.add(childOf(u, payload.get("lid").getAsString()));
        } else {
            for (Child c : children.values()) {
                if (c.parent == u) {
                    list.add(c);
                }
            }
        }
        JsonArray data = new JsonArray();
        for (Child c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", c.evrelorID);
            o.addProperty("name", c.name);
            o.addProperty("photo", c.photo);
            JsonObject stats = new JsonObject();
            stats.addProperty("medical_conditions", c.info);
            o.add("stats", stats);
            JsonObject loc = new JsonObject();
            if (c.last == null) {
                loc.addProperty("battery_msg", "No battery report yet");
                loc.addProperty("elapsed_time", "No location reported yet");
            } else {
                JsonArray coordinates = new JsonArray();
                coordinates.add(c.last.lng);
                coordinates.add(c.last.lat);
                loc.add("coordinates", coordinates);
                loc.addProperty("battery", String.valueOf(c.last.battery));
                loc.addProperty("battery_msg", "Battery " + c.last.battery + "%");
                long minutes = (System.currentTimeMillis() - c.last.time) / 60000;
                loc.addProperty("elapsed_time", minutes < 1 ? "Just now"
                        : minutes < 60 ? minutes + " min ago" : (minutes / 60) + " h " + (minutes % 60) + " min ago");
            }
            o.add("last_location", loc);
            data.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("datastuff", data);
        return o;
    }

    /** Payload {"lat":..,"lng":..,"lid":..}: opens an alert for the user's child at that place. */
    private JsonObject createAlert(Map<String, String> p) {
        JsonObject payload = payload(p);
        Child c = childOf(villager(p), payload.has("lid") ? payload.get("lid").getAsString() : null);
        if (!payload.has("lat") || !payload.has("lng")) {
            throw new Refusal("Please choose the place the child was last seen");
        }
        raiseAlert(c, payload.get("lat").getAsDouble(), payload.get("lng").getAsDouble());
        return ok();
    }

    // ---- villages and contacts. A user's village is the users they added; the
    // villages they joined are those of the users who added them; invites wait by mobile number
    // until the invited user is added. ----

    /** The place of a member in an owner's village: "active" or "inactive". */
    public static class Membership {
        public String vid;
        public User owner;
        public User member;
        public String status = "active";
    }

    /** A phone contact a user synced (userscontactssync), by the phone's contact id. */
    public static class SyncedContact {
        public String id;
        public String name;
        public String phone;
        /** Set when an invite to this contact's number was refused. */
        public boolean hasError;
    }

    /** Memberships by vid. */
    public final Map<String, Membership> memberships = new LinkedHashMap<>();
    /** Each user's synced contacts (by userID, then by contact id). */
    public final Map<String, Map<String, SyncedContact>> contacts = new HashMap<>();
    /** Each user's pending invites (by userID, then by mobile as sent), with the day invited. */
    public final Map<String, Map<String, String>> invites = new HashMap<>();
    /** Each user's Facebook id, by userID (the Facebook sign-in is not rebuilt: tests set it). */
    public final Map<String, String> facebookIds = new HashMap<>();

    /** Adds member to owner's village and returns the membership (the existing one if any). */
    public synchronized Membership addToVillage(User owner, User member) {
        Membership m = membership(owner, member);
        if (m == null) {
            m = new Membership();
            m.vid = "v" + (nextId++);
            m.owner = owner;
            m.member = member;
            memberships.put(m.vid, m);
        }
        Map<String, String> mine = invites.get(owner.userID);
        if (mine != null) {
            mine.keySet().removeIf(mobile -> samePhone(mobile, member.mobile));
        }
        return m;
    }

    public Membership membership(User owner, User member) {
        for (Membership m : memberships.values()) {
            if (m.owner == owner && m.member == member) {
                return m;
            }
        }
        return null;
    }

    /** The digits of a number, the last ten of them at most. */
    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private static boolean samePhone(String a, String b) {
        return !digits(a).isEmpty() && digits(a).equals(digits(b));
    }

    private User userWithPhone(String phone) {
        for (User u : users.values()) {
            if (samePhone(u.mobile, phone)) {
                return u;
            }
        }
        return null;
    }

    private static String fullName(User u) {
        return u.firstName + " " + u.lastName;
    }

    private Map<String, SyncedContact> contactsOf(User u) {
        return contacts.computeIfAbsent(u.userID, k -> new LinkedHashMap<>());
    }

    private Map<String, String> invitesOf(User u) {
        return invites.computeIfAbsent(u.userID, k -> new LinkedHashMap<>());
    }

    /** contacts: a JSON array of the phone's contacts ({"id","name","phoneNumber"}), new or changed. */
    private JsonObject contactsSync(Map<String, String> p) {
        User u = villager(p);
        if (blank(p.get("contacts"))) {
            throw new Refusal("No contacts sent");
        }
        for (JsonElement e : JsonParser.parseString(p.get("contacts")).getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            SyncedContact sc = contactsOf(u).computeIfAbsent(c.get("id").getAsString(), k -> new SyncedContact());
            sc.id = c.get("id").getAsString();
            sc.name = c.get("name").getAsString();
            String phone = c.has("phoneNumber") ? c.get("phoneNumber").getAsString() : null;
            if (!samePhone(phone, sc.phone)) {
                sc.hasError = false;
            }
            sc.phone = phone;
        }
        return ok();
    }

    /** The user's synced contacts, each with its status: on my network, invited, recommended (a user). */
    private JsonObject usersContacts(Map<String, String> p) {
        User me = villager(p);
        JsonArray data = new JsonArray();
        for (SyncedContact sc : contactsOf(me).values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", sc.name);
            o.addProperty("phone", sc.phone);
            User other = userWithPhone(sc.phone);
            if (other != null && other != me) {
                o.addProperty("contactUserId", other.userID);
                o.addProperty("isRecommendedContactName", fullName(other));
                if (membership(me, other) != null) {
                    o.addProperty("isOnPersonalNetwork", "true");
                }
            }
            for (Map.Entry<String, String> i : invitesOf(me).entrySet()) {
                if (samePhone(i.getKey(), sc.phone)) {
                    o.addProperty("invitedOn", i.getValue());
                }
            }
            o.addProperty("hasError", String.valueOf(sc.hasError));
            data.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    /** Invites a mobile number (the server texts it); a number that can't be texted is refused. */
    private JsonObject contactsInvite(Map<String, String> p) {
        User me = villager(p);
        String mobile = p.get("mobile_number");
        int n = mobile == null ? 0 : mobile.replaceAll("[^0-9]", "").length();
        if (n < 7 || n > 15) {
            for (SyncedContact sc : contactsOf(me).values()) {
                if (sc.phone != null && sc.phone.equals(mobile)) {
                    sc.hasError = true;
                }
            }
            throw new Refusal("This number can't receive an invite");
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        invitesOf(me).put(mobile, day.format(new Date()));
        return ok();
    }

    private JsonObject contactsUninvite(Map<String, String> p) {
        if (invitesOf(villager(p)).remove(p.get("mobile_number")) == null) {
            throw new Refusal("No pending invite to this number");
        }
        return ok();
    }

    /** villagers: the user's village and pending invites (no vid, the mobile as status); villages: joined. */
    private JsonObject getVillageHood(Map<String, String> p) {
        User me = villager(p);
        JsonArray villagers = new JsonArray();
        JsonArray villages = new JsonArray();
        for (Membership m : memberships.values()) {
            if (m.owner == me) {
                JsonObject o = new JsonObject();
                o.addProperty("name", fullName(m.member));
                o.addProperty("vid", m.vid);
                o.addProperty("status", m.status);
                villagers.add(o);
            }
            if (m.member == me) {
                JsonObject o = new JsonObject();
                o.addProperty("name", fullName(m.owner));
                o.addProperty("vid", m.vid);
                o.addProperty("Status", m.status);
                villages.add(o);
            }
        }
        for (String mobile : invitesOf(me).keySet()) {
            String name = mobile;
            for (SyncedContact sc : contactsOf(me).values()) {
                if (samePhone(sc.phone, mobile)) {
                    name = sc.name;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("status", mobile);
            villagers.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("villagers", villagers);
        o.add("villages", villages);
        return o;
    }

    /** action "active" or "inactive" for the village membership vid, by its owner or member. */
    private JsonObject updateVillageHood(Map<String, String> p) {
        User me = villager(p);
        Membership m = memberships.get(p.get("vid"));
        if (m == null || (m.owner != me && m.member != me)) {
            throw new Refusal("This village no longer exists");
        }
        if (!"active".equals(p.get("action")) && !"inactive".equals(p.get("action"))) {
            throw new Refusal("Nay.");
        }
        m.status = p.get("action");
        return ok();
    }

    /** Payload {"uids":"id,id"}: adds those users to the user's village; answers the new counts. */
    private JsonObject addFriendToVillage(Map<String, String> p) {
        User me = villager(p);
        JsonObject payload = payload(p);
        for (String id : (payload.has("uids") ? payload.get("uids").getAsString() : "").split(",")) {
            User u = users.get(id.trim());
            if (u == null || u == me) {
                throw new Refusal("No such member");
            }
            addToVillage(me, u);
        }
        return villageSize(p);
    }

    /** Payload {"fbids":"id,id"}: the users with those Facebook ids who are not in the user's village. */
    private JsonObject facebookFriendsNotInVillage(Map<String, String> p) {
        User me = villager(p);
        List<String> fbids = new ArrayList<>();
        JsonObject payload = payload(p);
        for (String id : (payload.has("fbids") ? payload.get("fbids").getAsString() : "").split(",")) {
            fbids.add(id.trim());
        }
        JsonArray data = new JsonArray();
        for (User u : users.values()) {
            if (u != me && fbids.contains(facebookIds.get(u.userID)) && membership(me, u) == null) {
                JsonObject o = new JsonObject();
                o.addProperty("_id", u.userID);
                o.addProperty("name", fullName(u));
                o.addProperty("photo", u.photo);
                o.addProperty("facebook_id", facebookIds.get(u.userID));
                data.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("datastuff", data);
        return o;
    }

    /** The size of the user's village, the number of villages they joined, the average village size. */
    private JsonObject villageSize(Map<String, String> p) {
        User me = villager(p);
        int mine = 0;
        int other = 0;
        for (Membership m : memberships.values()) {
            mine += m.owner == me ? 1 : 0;
            other += m.member == me ? 1 : 0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("myvillagesize", String.valueOf(mine));
        o.addProperty("myothervillagesize", String.valueOf(other));
        o.addProperty("avgvillagesize", String.valueOf(Math.round((float) memberships.size() / users.size())));
        JsonArray data = new JsonArray();
        data.add(o);
        JsonObject reply = new JsonObject();
        reply.add("datastuff", data);
        return reply;
    }

    // ---- the alerts a user sees (getalertsforuser) and closing one (closealert) ----

    /** The open alerts of the user's children and of the villages the user is an active member of. */
    private JsonObject alertsForUser(Map<String, String> p) {
        User me = villager(p);
        JsonArray data = new JsonArray();
        for (Alert a : alerts.values()) {
            Membership m = membership(a.child.parent, me);
            if (a.open && (a.child.parent == me || m != null && "active".equals(m.status))) {
                JsonObject child = new JsonObject();
                child.addProperty("_id", a.child.evrelorID);
                child.addProperty("photo", a.child.photo);
                JsonObject o = new JsonObject();
                o.addProperty("_id", a.alertID);
                o.addProperty("posted", a.posted);
                o.addProperty("name", a.child.name);
                o.add("evrelorID", child);
                data.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("datastuff", data);
        return o;
    }

    /** Payload {"aid":...}: the child's parent closes the open alert. */
    private JsonObject closeAlert(Map<String, String> p) {
        User me = villager(p);
        JsonObject payload = payload(p);
        Alert a = payload.has("aid") ? alerts.get(payload.get("aid").getAsString()) : null;
        if (a == null || !a.open) {
            throw new Refusal("No such open alert");
        }
        if (a.child.parent != me) {
            throw new Refusal("Only the child's parent can close this alert");
        }
        a.open = false;
        JsonObject o = new JsonObject();
        o.add("datastuff", new JsonArray());
        return o;
    }

    // ---- activating a child's phone, location reports, power-down ----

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
