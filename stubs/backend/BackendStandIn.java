/*
 * Stand-in for the app's remote servers, run on this machine (127.0.0.1, a free port):
 * - the cloud backend that commands the devices (hosts service.example, cloud.devicetools.example,
 *   cloud.app-vendor.example, cloud.service-backend.example; the Retrofit endpoints in
 *   app.net.ApiService and the full URLs the app builds), with its state in memory: device
 *   registration/login, existing profiles, the uploaded app inventory and its lock states, profile
 *   settings and PIN, subscription detail, FCM token, logout, forgot password;
 * - the licence backend (the Volley hosts api.vendor.example and license.vendor.example:
 *   authenticate, register, report), which always refuses.
 * With the setting app.net.LocalBackend pointed at start()'s URL, a request to
 * "https://host/path" arrives here as "/host/path", so the first path segment names the host.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendStandIn {

    static final Set<String> CLOUD_HOSTS = new HashSet<>(Arrays.asList("service.example",
            "cloud.devicetools.example", "cloud.app-vendor.example", "cloud.service-backend.example"));
    static final Set<String> LICENCE_HOSTS = new HashSet<>(Arrays.asList("api.vendor.example",
            "license.vendor.example"));
    /** Devices one Google account may register. */
    static final int MAX_DEVICES = 3;

    /** One registered device (a profile of an account). */
    static final class Device {
        int id;
        String profileId;
        String profileName;
        String serial;
        String account;
        String authToken;
        String fcmToken;
        String expirationDate;
        String pin;
        final Map<String, Integer> settings = new LinkedHashMap<>();
        final Map<String, JsonObject> apps = new LinkedHashMap<>();
    }

    private final Map<String, List<Device>> accounts = new HashMap<>();
    private final Map<String, Device> sessions = new HashMap<>();
    private int nextId = 1;
    private HttpServer server;

    /** Starts the server on 127.0.0.1 and a free port; returns the base URL for app.localBackend. */
    public synchronized String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Runs the stand-in until the process ends: java ... backend.BackendStandIn [port]. */
    public static void main(String[] args) throws IOException {
        String base = new BackendStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + base + " (use -Dapp.localBackend=" + base + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JsonObject reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.substring(1).split("/", 2);
            String host = parts[0];
            String rest = parts.length > 1 ? parts[1] : "";
            if (LICENCE_HOSTS.contains(host)) {
                code = 403;
                reply = message(0, "Licence refused.");
            } else if (!CLOUD_HOSTS.contains(host) || !rest.matches("api/v[12]/.*")) {
                code = 404;
                reply = message(0, "Not found.");
            } else {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                JsonObject body = "POST".equals(exchange.getRequestMethod()) ? body(exchange) : new JsonObject();
                Object[] result;
                synchronized (this) {
                    result = cloud(exchange.getRequestMethod(), rest.substring("api/v1/".length()), query, body);
                }
                code = (Integer) result[0];
                reply = (JsonObject) result[1];
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = message(0, "Bad request: " + e.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one cloud endpoint; returns {HTTP status, JSON reply}. */
    private Object[] cloud(String method, String endpoint, Map<String, String> query, JsonObject body) {
        boolean post = "POST".equals(method);
        String[] seg = endpoint.split("/");
        if (post && endpoint.equals("user/google-login")) return googleLogin(body);
        if (post && endpoint.equals("user/exist-profiles")) return existProfiles(body);
        if (post && endpoint.equals("forgotPassword")) return forgotPassword(body);
        if (!post && seg.length == 3 && seg[0].equals("setdevicefcmcode")) {
            Device device = sessions.get(decode(seg[2]));
            if (device == null) return invalidToken();
            device.fcmToken = decode(seg[1]);
            return ok(message(1, "Device token saved."));
        }
        if (!post && seg.length == 2 && seg[0].equals("userAuthLogout")) {
            if (sessions.remove(decode(seg[1])) == null) return invalidToken();
            return ok(message(1, "Logged out."));
        }
        if (!post && seg.length == 2 && seg[0].equals("getProfileList")) {
            Device device = sessions.get(decode(seg[1]));
            if (device == null) return invalidToken();
            String profileId = query.get("profile_id");
            if (profileId != null && !profileId.isEmpty() && !profileId.equals(device.profileId)) {
                return new Object[]{404, message(0, "Profile not found.")};
            }
            JsonObject data = new JsonObject();
            data.addProperty("profile_id", device.profileId);
            data.addProperty("profile_name", device.profileName);
            if (device.pin != null) data.addProperty("pin", device.pin);
            for (Map.Entry<String, Integer> e : device.settings.entrySet()) {
                data.addProperty(e.getKey(), e.getValue());
            }
            return ok(withData(data));
        }
        String token = post ? string(body, "token") : query.get("token");
        Device device = token == null ? null : sessions.get(token);
        switch ((post ? "POST " : "GET ") + endpoint) {
            case "POST saveDeviceApplication":
            case "POST updateDeviceApplicationStatus":
            case "POST update-profile-pin":
            case "POST update-kids-profile-setting":
            case "GET getProfileApplicationList/":
            case "GET getProfileApplicationList":
            case "GET user/subscription/detail":
            case "GET device/get-fcm-token":
                if (device == null) return invalidToken();
                break;
            default:
                return new Object[]{404, message(0, "Not found.")};
        }
        switch (endpoint) {
            case "saveDeviceApplication": {
                JsonArray apps = body.getAsJsonArray("applications");
                for (JsonElement app : apps) {
                    JsonObject a = app.getAsJsonObject();
                    device.apps.put(string(a, "package_name"), a.deepCopy());
                }
                return ok(message(1, "Applications saved."));
            }
            case "updateDeviceApplicationStatus": {
                int locked = body.get("status").getAsInt() == 0 ? 0 : 2;
                for (JsonObject a : device.apps.values()) {
                    a.addProperty("is_app_locked", locked);
                }
                return ok(message(1, "Application status updated."));
            }
            case "update-profile-pin":
                if (!sameProfile(device, body)) return new Object[]{404, message(0, "Profile not found.")};
                device.pin = string(body, "pin");
                return ok(message(1, "PIN updated."));
            case "update-kids-profile-setting":
                if (!sameProfile(device, body)) return new Object[]{404, message(0, "Profile not found.")};
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    if (e.getKey().endsWith("_status")) device.settings.put(e.getKey(), e.getValue().getAsInt());
                }
                return ok(message(1, "Profile settings updated."));
            case "getProfileApplicationList/":
            case "getProfileApplicationList": {
                String filter = query.get("is_app_locked");
                JsonArray list = new JsonArray();
                for (JsonObject a : device.apps.values()) {
                    int locked = a.has("is_app_locked") ? a.get("is_app_locked").getAsInt() : 0;
                    if (filter != null && !filter.isEmpty() && Integer.parseInt(filter) != locked) continue;
                    JsonObject row = new JsonObject();
                    row.addProperty("device_application_package_name", string(a, "package_name"));
                    row.addProperty("device_application_name", string(a, "application_name"));
                    row.addProperty("device_application_additional_info", string(a, "additional_info"));
                    row.addProperty("device_application_sdk_version", string(a, "sdk_version"));
                    row.addProperty("device_application_version", string(a, "version_number"));
                    row.addProperty("device_application_date_installed", string(a, "device_application_installed_dates"));
                    row.addProperty("application_icon", string(a, "application_icon"));
                    row.addProperty("is_app_locked", locked);
                    list.add(row);
                }
                JsonObject reply = message(1, "Application list.");
                reply.add("data", list);
                return ok(reply);
            }
            case "user/subscription/detail": {
                JsonObject data = new JsonObject();
                data.addProperty("expiration_date", device.expirationDate);
                data.addProperty("is_plan_expired", expired(device.expirationDate) ? 1 : 0);
                return ok(withData(data));
            }
            default: { // device/get-fcm-token
                JsonObject data = new JsonObject();
                if (device.fcmToken != null) data.addProperty("device_gcm_token", device.fcmToken);
                return ok(withData(data));
            }
        }
    }

    /** Registers the device (or logs it in again) for the Google account and opens a session. */
    private Object[] googleLogin(JsonObject body) {
        String account = string(body, "google_access_token");
        if (account.isEmpty()) return new Object[]{401, message(0, "Invalid password or Google account.")};
        if (string(body, "purchase_token").isEmpty()) {
            return new Object[]{402, message(0, "Please purchase plan to continue.")};
        }
        List<Device> devices = accounts.computeIfAbsent(account, k -> new ArrayList<>());
        String serial = string(body, "device_serial_number");
        Device device = null;
        // The device dialog of the login screen sends the chosen profile's profile_id as the serial.
        for (Device d : devices) {
            if (d.serial.equals(serial) || d.profileId.equals(serial)) device = d;
        }
        if (device == null) {
            if (devices.size() >= MAX_DEVICES) {
                return new Object[]{403, message(0, "You can not add more device on this plan.")};
            }
            device = new Device();
            device.id = nextId++;
            device.profileId = String.valueOf(1000 + device.id);
            device.profileName = "Device " + serial;
            device.serial = serial;
            device.account = account;
            devices.add(device);
        } else if (device.authToken != null) {
            sessions.remove(device.authToken);
        }
        device.authToken = UUID.randomUUID().toString().replace("-", "");
        device.fcmToken = string(body, "device_gcm_token");
        device.expirationDate = string(body, "expiration_date");
        sessions.put(device.authToken, device);

        JsonObject data = new JsonObject();
        data.addProperty("id", device.id);
        data.addProperty("profile_id", device.profileId);
        data.addProperty("device_user_name", device.profileName);
        data.addProperty("api_auth_token", device.authToken);
        data.addProperty("active_access_token", device.authToken);
        data.addProperty("expiration_date", device.expirationDate);
        return ok(withData(data));
    }

    private Object[] existProfiles(JsonObject body) {
        List<Device> devices = accounts.get(string(body, "google_access_token"));
        if (devices == null || devices.isEmpty()) return new Object[]{404, message(0, "User not found.")};
        JsonArray profiles = new JsonArray();
        for (Device d : devices) {
            JsonObject p = new JsonObject();
            p.addProperty("id", d.id);
            p.addProperty("profile_name", d.profileName);
            p.addProperty("profile_id", d.profileId);
            profiles.add(p);
        }
        JsonObject data = new JsonObject();
        data.addProperty("max_device", String.valueOf(MAX_DEVICES));
        data.add("active_user_profiles", profiles);
        return ok(withData(data));
    }

    /** Answers alike for known and unknown addresses, so the reply reveals no account. */
    private Object[] forgotPassword(JsonObject body) {
        String email = string(body, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new Object[]{422, message(0, "Please enter a valid email address.")};
        }
        return ok(message(1, "If an account exists for " + email + ", a reset link has been sent."));
    }

    private static boolean sameProfile(Device device, JsonObject body) {
        String profileId = string(body, "profile_id");
        return profileId.isEmpty() || profileId.equals(device.profileId);
    }

    /** A plan without a readable expiry date counts as expired. */
    private static boolean expired(String expirationDate) {
        try {
            Date expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expirationDate);
            Date today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .parse(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            return expiry.before(today);
        } catch (ParseException | NullPointerException e) {
            return true;
        }
    }

    /** The install date as stored: sent as java.util.Date text, kept as "yyyy-MM-dd HH:mm:ss". */
    private static Object[] ok(JsonObject reply) {
        return new Object[]{200, reply};
    }

    private static Object[] invalidToken() {
        return new Object[]{401, message(0, "Invalid token.")};
    }

    private static JsonObject message(int status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("responseMessage", text);
        return o;
    }

    private static JsonObject withData(JsonObject data) {
        JsonObject o = message(1, "Success.");
        o.add("data", data);
        return o;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buf);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }
}
