// Stands in for the app's server: the in-memory state (users, sessions, sites, statuses, templates,
// tickets, events, custom objects and their records, logs, files) of the local replacement server,
// and the commands that read and change it. Payload shapes follow the client's model classes.
package streamline.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

class Store {

    // Status codes as core.controller.ResponseStatusProvider reads them.
    static final int CODE_SUCCESS = 0;
    static final int CODE_UNDEFINED_ERROR = 1;
    static final int CODE_OLD_SESSION = 6;
    static final int CODE_INSTANCE_NOT_FOUND = 400;
    static final int CODE_INCORRECT_LOGIN = 600;

    /** The sub-resources of a custom object, by command suffix and by their key in "hashes". */
    private static final String[][] CO_RESOURCES = {
            {"fields", "fields"}, {"forms", "forms"}, {"views", "views"}, {"layouts", "layouts"},
            {"permissions", "permissions"}, {"ui_rules", "ui_rules"}, {"actions", "actions"},
            {"filters", "filters"}, {"appearances", "appearances"}, {"privileges", null}};

    private static final int PAGE = 500;

    interface Command {
        JsonElement run(Call call) throws Fail;
    }

    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request being answered. */
    static class Call {
        JsonObject request;
        JsonElement params;
        JsonObject user;
        String session;
        byte[] binary;

        JsonObject p() {
            return params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject();
        }
    }

    private final JsonObject db;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    /** Commands answered without a session. */
    private final Set<String> open = new HashSet<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    /** Sessions of a login that waits for its confirmation code (users/login/send_code), by user id. */
    private final Map<String, Integer> pending = new HashMap<>();
    /** Tokens handed out by an SSO sign-in (GET sso), and one-time-code tokens of a first login step, by user id. */
    private final Map<String, Integer> ssoTokens = new HashMap<>();
    private final Map<String, Integer> otpTokens = new HashMap<>();
    /** The folder of the data file: app_version.file is read from it. */
    private Path dataDir;
    private int nextId;

    private Store(JsonObject db) {
        this.db = db;
        nextId = 1000;
        for (Map.Entry<String, JsonElement> e : db.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    if (item.isJsonObject() && item.getAsJsonObject().has("id")
                            && item.getAsJsonObject().get("id").getAsJsonPrimitive().isNumber()) {
                        nextId = Math.max(nextId, item.getAsJsonObject().get("id").getAsInt() + 1);
                    }
                }
            }
        }
        register();
    }

    static Store load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Store store = new Store(JsonParser.parseString(text).getAsJsonObject());
        store.dataDir = file.toAbsolutePath().getParent();
        return store;
    }

    static JsonObject reply(int id, int status, String message, JsonElement response) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.add("response", response == null ? JsonNull.INSTANCE : response);
        return r;
    }

    /** Answers one envelope {id, session, command, gps, time, params}. */
    synchronized JsonObject answer(JsonObject request, String headerSession, String headerCmd, String path, byte[] binary) {
        int id = request.has("id") && !request.get("id").isJsonNull() ? request.get("id").getAsInt() : 0;
        String command = text(request, "command");
        if (command == null) {
            command = headerCmd != null && !headerCmd.contains(",") ? headerCmd : pathCommand(path);
        }
        Command handler = commands.get(command);
        if (handler == null) {
            return reply(id, CODE_UNDEFINED_ERROR, "Unknown command: " + command, null);
        }
        Call call = new Call();
        call.request = request;
        call.params = request.get("params");
        call.binary = binary;
        call.session = text(request, "session");
        if (call.session == null) {
            call.session = headerSession;
        }
        if (!open.contains(command)) {
            Integer userId = call.session == null ? null : sessions.get(call.session);
            call.user = userId == null ? null : byId("users", userId);
            if (call.user == null) {
                return reply(id, CODE_OLD_SESSION, "Session expired, please log in again", null);
            }
        }
        try {
            return reply(id, CODE_SUCCESS, "", handler.run(call));
        } catch (Fail f) {
            return reply(id, f.status, f.getMessage(), null);
        } catch (RuntimeException e) {
            return reply(id, CODE_UNDEFINED_ERROR, "Bad parameters for " + command + ": " + e, null);
        }
    }

    /** The command of a Retrofit call without a body command: the path after the known roots. */
    private String pathCommand(String path) {
        String p = path == null ? "" : path.replaceAll("^/+|/+$", "");
        for (String name : commands.keySet()) {
            if (p.equals(name) || p.endsWith("/" + name)) {
                return name;
            }
        }
        return p;
    }

    private void on(String name, Command c) {
        commands.put(name, c);
    }

    private void register() {
        open.add("users/login");
        open.add("mobile_clients/latest");
        open.add("crash_logs/create");
        open.add("users/login/send_code");
        open.add("users/login/request_code");
        open.add("users/login/forgot_password");
        open.add("users/change_passwd");

        on("users/login", this::login);
        on("users/logout", c -> {
            sessions.remove(c.session);
            return null;
        });
        on("settings", c -> settingsFor(c.user));
        on("statuses", c -> list("statuses"));
        on("statuses/hash", c -> hash(list("statuses")));
        on("users", c -> publicUsers());
        on("users/hash", c -> hash(publicUsers()));
        on("sites", c -> list("sites"));
        on("sites/hash", c -> hash(list("sites")));
        on("templates/show", this::template);
        // The rest of the first login's resource sync (StreamlineResourceProviderImpl).
        on("users/shifts", c -> list("shifts"));
        on("tickets/activities", c -> list("ticket_activities"));
        on("activities", c -> list("activities"));
        on("activities/hash", c -> hash(list("activities")));
        on("chats/groups", c -> list("chat_groups"));
        on("chats/groups/hash", c -> hash(list("chat_groups")));
        on("inventory/pns", c -> {
            JsonObject out = new JsonObject();
            out.add("body", list("inventory_pns"));
            return out;
        });
        on("inventory/pns/hash", c -> hash(list("inventory_pns")));
        on("push_notifications/setup", c -> {
            c.user.add("push", c.params);
            return null;
        });
        on("mobile_clients/latest", c -> obj("app_version"));

        on("tickets/list", c -> tickets(c, false));
        on("tickets/list/light", c -> tickets(c, false));
        on("tickets/acknowledge_list", c -> tickets(c, true));
        on("tickets/accept", c -> {
            JsonObject t = need("tickets", c.p().get("id").getAsInt());
            t.addProperty("ask_for_accept", false);
            t.addProperty("accepted_by", c.user.get("id").getAsInt());
            return null;
        });
        on("tickets/decline", c -> {
            JsonObject t = need("tickets", c.p().get("id").getAsInt());
            t.addProperty("declined", true);
            t.addProperty("decline_reason", text(c.p(), "reason"));
            return null;
        });
        on("tickets/create", this::createTicket);
        on("tickets/update", c -> {
            JsonObject p = c.p();
            JsonObject t = need("tickets", p.get("id").getAsInt());
            if (p.has("data")) {
                t.add("dinamic", p.get("data"));
            }
            if (p.has("cgi_comment")) {
                t.add("cgi_comment", p.get("cgi_comment"));
            }
            return null;
        });

        on("events", this::events);
        on("events/lite", this::events);
        on("events/create", c -> saveEvent(c, new JsonObject()));
        on("events/update", c -> saveEvent(c, need("events", c.p().get("id").getAsInt())));

        on("positions/create", c -> {
            JsonObject pos = new JsonObject();
            pos.addProperty("user_id", c.user.get("id").getAsInt());
            pos.add("gps", c.request.get("gps"));
            pos.add("time", c.request.get("time"));
            pos.add("params", c.params);
            list("positions").add(pos);
            return list("sites");
        });
        on("shift", c -> {
            c.user.add("shift", c.params);
            return null;
        });
        on("log_requests", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("log_requests")) {
                JsonObject r = e.getAsJsonObject();
                if (!r.has("status") && userMatches(r, c.user)) {
                    out.add(r);
                }
            }
            return out;
        });
        on("log_requests/update", c -> {
            JsonObject r = need("log_requests", c.p().get("log_request_id").getAsInt());
            r.add("status", c.p().get("status"));
            r.add("log_files", c.p().get("log_files"));
            return null;
        });
        on("stopwatch_report", c -> {
            list("stopwatch_reports").add(c.params == null ? JsonNull.INSTANCE : c.params);
            return null;
        });
        on("crash_logs/create", c -> {
            list("crash_logs").add(c.params == null ? JsonNull.INSTANCE : c.params);
            return null;
        });
        on("files/create", c -> {
            if (c.binary == null) {
                throw new Fail(CODE_UNDEFINED_ERROR, "No file content");
            }
            int id = nextId++;
            files.put(id, c.binary);
            JsonObject meta = c.p().deepCopy();
            meta.addProperty("id", id);
            meta.addProperty("size", c.binary.length);
            list("files").add(meta);
            JsonObject r = new JsonObject();
            r.addProperty("attachmentId", id);
            r.addProperty("isValidSize", true);
            return r;
        });

        registerCustomObjects();
        registerRecords();
        registerRetrofit();
        registerCoCalendar();
        registerCoMap();
        registerDashboard();
        registerField();
        registerCoScreens();
        registerReferenceLists();
        registerTeam();
        registerPush();
        registerEvents();
        registerChats();
        registerInventory();
        registerTools();
        registerAccount();
        // Seeded files (of ticket attachment links) hold their content as text.
        for (JsonElement e : list("files")) {
            if (e.getAsJsonObject().has("text")) {
                files.put(e.getAsJsonObject().get("id").getAsInt(), text(e.getAsJsonObject(), "text").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------- users

    private JsonElement login(Call c) throws Fail {
        JsonObject p = c.p();
        String login = text(p, "login");
        String password = text(p, "passwd");
        String ssoToken = text(p, "sso_token");
        JsonObject u = null;
        if (ssoToken != null && !ssoToken.isEmpty()) {
            // A token of an SSO sign-in stands for the user's login and password.
            u = ssoTokens.containsKey(ssoToken) ? byId("users", ssoTokens.get(ssoToken)) : null;
        } else {
            u = userByLogin(login);
            if (u != null && (password == null || !password.equals(text(u, "password")))) {
                u = null;
            }
        }
        if (u == null) {
            throw new Fail(CODE_INCORRECT_LOGIN, "Incorrect login or password");
        }
        if (u.has("password_expired") && u.get("password_expired").getAsBoolean()) {
            throw new Fail(14, "Your password has expired, please change it");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        JsonObject out = publicUser(u);
        out.addProperty("session", session);
        out.addProperty("session_status", "approved");
        out.addProperty("jwt", UUID.randomUUID().toString());
        out.addProperty("time", format(new Date()));
        out.addProperty("settings_hash", hash(settingsFor(u)).get("hash").getAsString());
        String otpToken = text(p, "otp_token");
        if (u.has("otp_code")) {
            // Two steps: the password answers a one-time-code token; the token with the right code logs in.
            boolean tokenOk = otpToken != null && otpTokens.getOrDefault(otpToken, -1) == u.get("id").getAsInt();
            if (tokenOk && !text(u, "otp_code").equals(text(p, "otp_code"))) {
                throw new Fail(602, "Wrong one-time code");
            }
            if (!tokenOk) {
                otpToken = UUID.randomUUID().toString().replace("-", "");
                otpTokens.put(otpToken, u.get("id").getAsInt());
                pending.put(session, u.get("id").getAsInt());
                out.addProperty("otp_token", otpToken);
                out.add("2fa_secret", u.get("otp_secret"));
                out.addProperty("2fa_activated", true);
                out.addProperty("session_status", "for_approval");
                return out;
            }
            otpTokens.remove(otpToken);
        } else if (u.has("login_code")) {
            // The session waits for the code sent to the user (users/login/send_code).
            pending.put(session, u.get("id").getAsInt());
            out.addProperty("session_status", "for_approval");
            out.addProperty("session_confirm_message", "Enter the code sent to " + text(u, "email"));
            return out;
        }
        sessions.put(session, u.get("id").getAsInt());
        return out;
    }

    private JsonObject userByLogin(String login) {
        for (JsonElement e : list("users")) {
            if (login != null && login.equalsIgnoreCase(text(e.getAsJsonObject(), "login"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- account (codes, passwords, SSO)

    private void registerAccount() {
        // The code of a login waiting for approval: the right one approves its session.
        on("users/login/send_code", c -> {
            JsonObject u = pendingUser(c);
            if (!text(u, "login_code").equals(text(c.p(), "code"))) {
                throw new Fail(22, "The confirmation code is wrong");
            }
            sessions.put(c.session, pending.remove(c.session));
            return null;
        });
        // The code is sent again (to the user's e-mail).
        on("users/login/request_code", c -> {
            JsonObject u = pendingUser(c);
            list("codes_sent").add(u.get("id"));
            JsonObject r = new JsonObject();
            r.addProperty("message", "The code was sent again to " + text(u, "email"));
            return r;
        });
        // A reset link for the user of this e-mail (or login), recorded as sent.
        on("users/login/forgot_password", c -> {
            String email = text(c.p(), "email");
            for (JsonElement e : list("users")) {
                JsonObject u = e.getAsJsonObject();
                if (email != null && (email.equalsIgnoreCase(text(u, "email")) || email.equalsIgnoreCase(text(u, "login")))) {
                    JsonObject reset = new JsonObject();
                    reset.add("user_id", u.get("id"));
                    reset.addProperty("time", format(new Date()));
                    list("password_resets").add(reset);
                    return null;
                }
            }
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No user with e-mail " + email);
        });
        // The old password must match; the new one is kept and the next login uses it.
        on("users/change_passwd", c -> {
            JsonObject p = c.p();
            JsonObject u = userByLogin(text(p, "login"));
            if (u == null || !text(u, "password").equals(text(p, "passwd"))) {
                throw new Fail(CODE_INCORRECT_LOGIN, "Incorrect login or password");
            }
            String fresh = text(p, "new_passwd");
            if (fresh == null || fresh.isEmpty() || !fresh.equals(text(p, "new_passwd_confirm"))) {
                throw new Fail(16, "The new password is empty or does not match its confirmation");
            }
            u.addProperty("password", fresh);
            u.remove("password_expired");
            return null;
        });
    }

    /** The answer to a GET or HEAD of a link. */
    static class Fetched {
        int status;
        byte[] body;
        String type = "text/plain; charset=UTF-8";
        String location;

        Fetched(int status, String text) {
            this.status = status;
            this.body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * A link opened by GET or HEAD: the SSO sign-in (sso?login=&passwd=&redirect_uri=), which sends
     * the browser back to the app's link with a token for users/login; the app's package at
     * app_version's link (Params-Pass = base64 of "login::password"); uploaded or seeded files at
     * files/ID[/name] (with a valid Params-Session).
     */
    synchronized Fetched fetch(String path, String query, String pass, String session) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (path.endsWith("/sso")) {
            java.net.URI back = java.net.URI.create(q.getOrDefault("redirect_uri", "https://sso.mobile.vendor.example/users"));
            JsonObject u = userByLogin(q.get("login"));
            Fetched f = new Fetched(302, "");
            if (u == null || !text(u, "password").equals(q.get("passwd"))) {
                f.location = back.getScheme() + "://" + back.getAuthority() + "/unauthorized?error=INCORRECT_LOGIN_OR_PASSWORD";
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                ssoTokens.put(token, u.get("id").getAsInt());
                f.location = back.toString().replaceAll("/+$", "") + "/" + token;
            }
            f.body = f.location.getBytes(StandardCharsets.UTF_8);
            return f;
        }
        String link = text(obj("app_version"), "link");
        if (link != null && !link.isEmpty() && path.equals(java.net.URI.create(link).getPath())) {
            String[] credentials = pass == null ? new String[0]
                    : new String(java.util.Base64.getDecoder().decode(pass.trim()), StandardCharsets.UTF_8).split("::", 2);
            JsonObject u = credentials.length == 2 ? userByLogin(credentials[0]) : null;
            if (u == null || !text(u, "password").equals(credentials[1])) {
                return new Fetched(401, "Unauthorized");
            }
            String file = text(obj("app_version"), "file");
            if (file == null || !Files.isRegularFile(dataDir.resolve(file))) {
                return new Fetched(404, "No package file");
            }
            Fetched f = new Fetched(200, "");
            f.body = Files.readAllBytes(dataDir.resolve(file));
            f.type = "application/vnd.android.package-archive";
            return f;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/files/(\\d+)(/.*)?$").matcher(path);
        if (m.matches()) {
            if (session == null || !sessions.containsKey(session)) {
                return new Fetched(401, "Unauthorized");
            }
            byte[] content = files.get(Integer.parseInt(m.group(1)));
            if (content == null) {
                return new Fetched(404, "No file " + m.group(1));
            }
            Fetched f = new Fetched(200, "");
            f.body = content;
            f.type = "application/octet-stream";
            return f;
        }
        return new Fetched(404, "Not found");
    }

    private JsonObject pendingUser(Call c) throws Fail {
        Integer id = c.session == null ? null : pending.get(c.session);
        if (id == null) {
            throw new Fail(CODE_OLD_SESSION, "Session expired, please log in again");
        }
        return byId("users", id);
    }

    private JsonArray publicUsers() {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("users")) {
            out.add(publicUser(e.getAsJsonObject()));
        }
        return out;
    }

    private JsonObject publicUser(JsonObject u) {
        JsonObject out = u.deepCopy();
        out.remove("password");
        out.remove("user_settings");
        out.remove("push");
        out.remove("shift");
        for (String secret : new String[]{"login_code", "otp_code", "otp_secret", "password_expired"}) {
            out.remove(secret);
        }
        return out;
    }

    private JsonElement template(Call c) throws Fail {
        String id = text(c.p(), "id");
        for (JsonElement e : list("templates")) {
            JsonObject t = e.getAsJsonObject();
            if (id != null && id.equals(text(t, "id"))) {
                JsonObject out = t.deepCopy();
                if (!out.has("hash")) {
                    out.addProperty("hash", md5(t.toString()));
                }
                return out;
            }
        }
        throw new Fail(CODE_INSTANCE_NOT_FOUND, "No template " + id);
    }

    // ---------------------------------------------------------------- tickets and events

    private JsonElement tickets(Call c, boolean toAcknowledge) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("tickets")) {
            JsonObject t = e.getAsJsonObject();
            boolean ask = t.has("ask_for_accept") && t.get("ask_for_accept").getAsBoolean();
            boolean declined = t.has("declined") && t.get("declined").getAsBoolean();
            if (!declined && userMatches(t, c.user) && (!toAcknowledge || ask)) {
                out.add(t);
            }
        }
        return out;
    }

    private JsonElement createTicket(Call c) throws Fail {
        JsonObject t = ticketOf(c.p(), c.user);
        int id = nextId++;
        t.addProperty("id", id);
        t.addProperty("created_at", format(new Date()));
        list("tickets").add(t);
        JsonObject r = new JsonObject();
        r.addProperty("ticket_id", id);
        return r;
    }

    /** A ticket of the caller on a template ({site, template_id, template_hash, data, cgi_comment}), not yet saved. */
    private JsonObject ticketOf(JsonObject p, JsonObject user) {
        JsonObject t = new JsonObject();
        JsonObject site = p.has("site") && !p.get("site").isJsonNull() ? byId("sites", p.get("site").getAsInt()) : null;
        if (site != null) {
            t.add("site_id", site.get("name"));
            t.add("site_name", site.get("info"));
            double[] at = gps(site);
            if (at != null) {
                t.addProperty("lat", at[0]);
                t.addProperty("long", at[1]);
            }
        }
        String templateId = text(p, "template_id");
        JsonObject template = new JsonObject();
        template.addProperty("id", templateId);
        template.add("hash", p.get("template_hash"));
        t.add("template", template);
        for (JsonElement e : list("templates")) {
            if (templateId != null && templateId.equals(text(e.getAsJsonObject(), "id"))) {
                t.add("title", e.getAsJsonObject().get("name"));
                template.add("type", e.getAsJsonObject().get("type"));
            }
        }
        t.add("dinamic", p.has("data") ? p.get("data") : new JsonArray());
        t.add("cgi_comment", p.get("cgi_comment"));
        t.addProperty("ask_for_accept", false);
        t.addProperty("user_id", user.get("id").getAsInt());
        return t;
    }

    /** True if the event starts within the request's start_date..end_date (either may be left out), or has no start. */
    private static boolean startsInPeriod(JsonObject ev, JsonObject p) {
        Date from = date(p, "start_date");
        Date to = date(p, "end_date");
        Date start = date(ev, "start_date");
        return start == null || ((from == null || !start.before(from)) && (to == null || !start.after(to)));
    }

    private JsonElement events(Call c) {
        JsonObject p = c.p();
        JsonArray out = new JsonArray();
        for (JsonElement e : list("events")) {
            JsonObject ev = e.getAsJsonObject();
            if (ownEvent(ev, c.user) && startsInPeriod(ev, p)) {
                out.add(ev);
            }
        }
        return out;
    }

    /**
     * One of the user's own events: an event without a user waits in the bucket, and a removed or
     * postponed one ("dropped") is no longer the user's.
     */
    private static boolean ownEvent(JsonObject ev, JsonObject user) {
        return ev.has("user_id") && !ev.get("user_id").isJsonNull()
                && ev.get("user_id").getAsInt() == user.get("id").getAsInt() && !ev.has("dropped");
    }

    private JsonElement saveEvent(Call c, JsonObject ev) throws Fail {
        JsonObject p = c.p();
        if (!ev.has("id")) {
            ev.addProperty("id", nextId++);
            ev.addProperty("user_id", p.has("user_id") && !p.get("user_id").isJsonNull()
                    ? p.get("user_id").getAsInt() : c.user.get("id").getAsInt());
            list("events").add(ev);
        }
        for (String key : new String[]{"start_date", "end_date", "due_date", "start_from_date", "description"}) {
            if (p.has(key)) {
                ev.add(key, p.get(key));
            }
        }
        if (p.has("site_id") && p.get("site_id").getAsInt() > 0) {
            ev.add("site", need("sites", p.get("site_id").getAsInt()));
        }
        if (p.has("activity_id") && !p.get("activity_id").isJsonNull()) {
            JsonObject activity = new JsonObject();
            activity.add("id", p.get("activity_id"));
            ev.add("activity", activity);
            // A new event is filled in on its activity's checklist (compilation).
            JsonElement compilation = need("activities", p.get("activity_id").getAsInt()).get("compilation");
            if (!ev.has("compilation") && compilation != null && !compilation.isJsonNull()) {
                ev.add("compilation", compilation.deepCopy());
            }
        }
        ev.addProperty("last_changed", System.currentTimeMillis());
        JsonObject copy = ev.deepCopy();
        copy.remove("hash");
        ev.addProperty("hash", md5(copy.toString()));
        return ev;
    }

    // ---------------------------------------------------------------- custom objects

    private void registerCustomObjects() {
        on("custom_objects", c -> models(null));
        on("custom_objects/show", c -> models(ids(c.p().get("ids"))));
        on("custom_objects/updates", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : models(null)) {
                JsonObject r = new JsonObject();
                r.add("id", e.getAsJsonObject().get("id"));
                r.add("hash", e.getAsJsonObject().getAsJsonObject("hashes").get("object"));
                out.add(r);
            }
            return out;
        });
        for (String[] res : CO_RESOURCES) {
            String name = res[0];
            on("custom_objects/" + name, c -> {
                JsonObject p = c.p();
                if (p.has("co_id")) {
                    return resource(p.get("co_id").getAsInt(), name);
                }
                JsonArray all = new JsonArray();
                for (JsonElement m : list("custom_objects")) {
                    all.addAll(resource(m.getAsJsonObject().get("id").getAsInt(), name));
                }
                return all;
            });
        }
        on("custom_objects/privileges/updates", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement m : list("custom_objects")) {
                int coId = m.getAsJsonObject().get("id").getAsInt();
                JsonObject r = new JsonObject();
                r.addProperty("co_id", coId);
                r.addProperty("hash", md5(resource(coId, "privileges").toString()));
                out.add(r);
            }
            return out;
        });
        on("global_actions", c -> {
            JsonObject r = new JsonObject();
            JsonArray rules = list("global_actions");
            r.addProperty("hash", md5(rules.toString()));
            r.add("rules", rules);
            return r;
        });
        on("global_actions/updates", c -> hash(list("global_actions")));
        on("custom_instances/actions", this::runAction);
    }

    /**
     * Runs a model's action (or a global rule when type is "global"): its "sets" (alias -> value)
     * go into the record asked for, or into every record of the model when none is; its
     * "creates" {co_id, sets} adds a record and leads to the model's first view.
     */
    private JsonElement runAction(Call c) throws Fail {
        JsonObject p = c.p();
        int actionId = p.get("action_id").getAsInt();
        boolean global = "global".equals(text(p, "type"));
        int coId = p.has("co_id") && !p.get("co_id").isJsonNull() ? p.get("co_id").getAsInt() : 0;
        JsonObject action = null;
        for (JsonElement e : global ? list("global_actions") : resource(coId, "actions")) {
            if (e.getAsJsonObject().get("id").getAsInt() == actionId) {
                action = e.getAsJsonObject();
            }
        }
        if (action == null) {
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No action " + actionId);
        }
        JsonObject out = new JsonObject();
        out.addProperty("saved", true);
        List<JsonObject> changed = new ArrayList<>();
        if (action.has("sets")) {
            Integer ciId = p.has("ci_id") && !p.get("ci_id").isJsonNull() ? p.get("ci_id").getAsInt() : null;
            for (JsonObject r : records(coId)) {
                if (ciId == null || r.get("id").getAsInt() == ciId) {
                    setValues(r, coId, action.getAsJsonObject("sets"));
                    changed.add(r);
                }
            }
            if (ciId != null && changed.size() == 1) {
                out.add("saved_instance", changed.get(0).deepCopy());
            }
            out.addProperty("target", "view");
            out.addProperty("co_id", coId);
            out.add("view_id", p.has("view_id") && !p.get("view_id").isJsonNull() ? p.get("view_id")
                    : resource(coId, "views").get(0).getAsJsonObject().get("id"));
        }
        if (action.has("creates")) {
            JsonObject creates = action.getAsJsonObject("creates");
            coId = creates.get("co_id").getAsInt();
            JsonObject r = new JsonObject();
            r.addProperty("id", nextId++);
            r.addProperty("co_id", coId);
            r.add("dynamic", new JsonArray());
            r.addProperty("inserted", true);
            setValues(r, coId, creates.getAsJsonObject("sets"));
            list("custom_instances").add(r);
            changed.add(r);
            out.addProperty("target", "view");
            out.addProperty("co_id", coId);
            out.add("view_id", resource(coId, "views").get(0).getAsJsonObject().get("id"));
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", "info");
        message.add("header", action.get("name"));
        message.addProperty("value", changed.size() + " record(s) changed");
        out.add("message", message);
        return out;
    }

    /**
     * A chart report's Highcharts options built from its model's records now: one category per
     * record (its "label" field), one series of their "value" field.
     */
    private JsonObject chart(JsonObject report) {
        JsonObject from = report.getAsJsonObject("from");
        JsonArray categories = new JsonArray();
        JsonArray data = new JsonArray();
        for (JsonObject r : records(from.get("co_id").getAsInt())) {
            String label = null;
            String value = null;
            for (JsonElement v : r.getAsJsonArray("dynamic")) {
                String alias = text(v.getAsJsonObject(), "alias");
                if (text(from, "label").equals(alias)) {
                    label = text(v.getAsJsonObject(), "value");
                } else if (text(from, "value").equals(alias)) {
                    value = text(v.getAsJsonObject(), "value");
                }
            }
            categories.add(label);
            try {
                data.add(Double.parseDouble(value));
            } catch (RuntimeException notANumber) {
                data.add(JsonNull.INSTANCE);
            }
        }
        JsonObject out = new JsonObject();
        JsonObject type = new JsonObject();
        type.add("type", report.get("chart"));
        out.add("chart", type);
        JsonObject title = new JsonObject();
        title.add("text", report.get("name"));
        out.add("title", title);
        JsonObject xAxis = new JsonObject();
        xAxis.add("categories", categories);
        out.add("xAxis", xAxis);
        JsonObject series = new JsonObject();
        series.add("name", report.get("name"));
        series.add("data", data);
        JsonArray all = new JsonArray();
        all.add(series);
        out.add("series", all);
        return out;
    }

    /** Puts values by field alias into a record and marks it changed now. */
    private void setValues(JsonObject record, int coId, JsonObject values) {
        JsonArray dynamic = record.getAsJsonArray("dynamic");
        for (Map.Entry<String, JsonElement> v : values.entrySet()) {
            JsonObject value = new JsonObject();
            for (JsonElement f : resource(coId, "fields")) {
                if (v.getKey().equals(text(f.getAsJsonObject(), "alias"))) {
                    value.add("id", f.getAsJsonObject().get("id"));
                }
            }
            value.addProperty("alias", v.getKey());
            value.add("value", v.getValue());
            for (int i = dynamic.size() - 1; i >= 0; i--) {
                if (sameField(dynamic.get(i).getAsJsonObject(), value)) {
                    dynamic.remove(i);
                }
            }
            dynamic.add(value);
        }
        record.addProperty("time", System.currentTimeMillis());
        record.addProperty("last_mod", format(new Date()));
    }

    /** The models with their hashes computed from their current content. */
    private JsonArray models(Set<Integer> only) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("custom_objects")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            int id = m.get("id").getAsInt();
            if (only != null && !only.contains(id)) {
                continue;
            }
            JsonObject hashes = new JsonObject();
            hashes.addProperty("object", md5(e.toString()));
            for (String[] res : CO_RESOURCES) {
                if (res[1] != null) {
                    hashes.addProperty(res[1], md5(resource(id, res[0]).toString()));
                }
            }
            m.add("hashes", hashes);
            out.add(m);
        }
        return out;
    }

    private JsonArray resource(int coId, String name) {
        JsonObject all = obj("co_resources");
        JsonObject forModel = all.has(String.valueOf(coId)) ? all.getAsJsonObject(String.valueOf(coId)) : new JsonObject();
        return forModel.has(name) ? forModel.getAsJsonArray(name) : new JsonArray();
    }

    // ---------------------------------------------------------------- records (custom instances)

    private void registerRecords() {
        on("custom_instances", c -> page(c.p()).get("records"));
        on("v2/custom_instances", c -> page(c.p()));
        on("custom_instances/updates", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement m : list("custom_objects")) {
                int coId = m.getAsJsonObject().get("id").getAsInt();
                long max = 0;
                int count = 0;
                for (JsonObject r : records(coId)) {
                    max = Math.max(max, r.get("time").getAsLong());
                    count++;
                }
                JsonObject u = new JsonObject();
                u.addProperty("co_id", coId);
                u.addProperty("time", max);
                u.addProperty("count", count);
                out.add(u);
            }
            return out;
        });
        on("custom_instances/hashes", c -> {
            JsonArray out = new JsonArray();
            JsonElement data = c.p().get("data");
            for (JsonElement s : data == null ? new JsonArray() : data.getAsJsonArray()) {
                JsonObject scope = s.getAsJsonObject();
                int coId = scope.get("co_id").getAsInt();
                Set<Integer> wanted = scope.has("ids") && !scope.get("ids").isJsonNull() ? ids(scope.get("ids")) : null;
                JsonArray items = new JsonArray();
                for (JsonObject r : records(coId)) {
                    if (wanted == null || wanted.isEmpty() || wanted.contains(r.get("id").getAsInt())) {
                        JsonObject item = new JsonObject();
                        item.add("id", r.get("id"));
                        item.add("time", r.get("time"));
                        items.add(item);
                    }
                }
                JsonObject full = new JsonObject();
                full.addProperty("co_id", coId);
                full.add("ids", items);
                out.add(full);
            }
            return out;
        });
        on("custom_instances/deleted", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            JsonArray out = new JsonArray();
            for (int id : ids(p.get("instances"))) {
                if (record(coId, id) == null) {
                    out.add(id);
                }
            }
            return out;
        });
        on("v2/custom_instances/deleted", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            long time = p.has("time") ? p.get("time").getAsLong() : 0;
            boolean up = !"down".equals(text(p, "direction"));
            List<Integer> deleted = new ArrayList<>();
            for (JsonElement e : list("deleted_instances")) {
                JsonObject d = e.getAsJsonObject();
                long t = d.get("time").getAsLong();
                if (d.get("co_id").getAsInt() == coId && (up ? t > time : t < time)) {
                    deleted.add(d.get("id").getAsInt());
                }
            }
            int offset = p.has("offset") ? p.get("offset").getAsInt() : 0;
            int limit = p.has("limit") ? p.get("limit").getAsInt() : deleted.size();
            JsonArray ids = new JsonArray();
            for (int i = offset; i < Math.min(deleted.size(), offset + limit); i++) {
                ids.add(deleted.get(i));
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", deleted.size());
            r.add("records", ids);
            return r;
        });
        on("custom_instances/show", c -> show(c.p()));
        // A reference field's picker: the referenced model's records whose values contain the
        // typed input (any case), one page of them, each named by its first field's value.
        on("custom_instances/fields/autocomplete", c -> {
            JsonObject p = c.p();
            int refCoId = p.get("reference_co_id").getAsInt();
            String input = p.has("input") && !p.get("input").isJsonNull() ? p.get("input").getAsString().toLowerCase() : "";
            int offset = p.has("offset") ? p.get("offset").getAsInt() : 0;
            int limit = p.has("limit") && p.get("limit").getAsInt() > 0 ? p.get("limit").getAsInt() : Integer.MAX_VALUE;
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject r : records(refCoId)) {
                for (JsonElement v : r.getAsJsonArray("dynamic")) {
                    String value = text(v.getAsJsonObject(), "value");
                    if (value != null && value.toLowerCase().contains(input)) {
                        found.add(r);
                        break;
                    }
                }
            }
            JsonArray out = new JsonArray();
            for (int i = offset; i < found.size() && i - offset < limit; i++) {
                out.add(referenceValue(found.get(i)));
            }
            return out;
        });
        on("custom_instances/fields/reference", c -> {
            JsonObject p = c.p();
            JsonObject r = record(p.get("resource_co_id").getAsInt(), p.get("resource_id").getAsInt());
            if (r == null) {
                throw new Fail(CODE_INSTANCE_NOT_FOUND, "No record " + p.get("resource_id"));
            }
            return referenceValue(r);
        });
        // A record's journal field: its entries as saved, JournalMessage[] {text, date, user}.
        on("custom_instances/fields/journal", c -> journal(c.p().get("co_id").getAsInt(),
                c.p().get("ci_id").getAsInt(), c.p().get("field_id").getAsInt()));
        on("custom_instances/fields/journal/list", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            JsonArray out = new JsonArray();
            for (int ciId : ids(p.get("ci_ids"))) {
                for (int fieldId : ids(p.get("field_ids"))) {
                    JsonObject history = new JsonObject();
                    history.addProperty("ci_id", ciId);
                    history.addProperty("field_id", fieldId);
                    history.add("journals", journal(coId, ciId, fieldId));
                    out.add(history);
                }
            }
            return out;
        });
        on("v2/custom_instances/show", c -> {
            JsonArray out = new JsonArray();
            JsonArray asked = c.params != null && c.params.isJsonArray() ? c.params.getAsJsonArray() : new JsonArray();
            if (c.params != null && c.params.isJsonObject()) {
                asked.add(c.params);
            }
            for (JsonElement e : asked) {
                JsonObject one = new JsonObject();
                one.add("co_id", e.getAsJsonObject().get("co_id"));
                one.add("records", show(e.getAsJsonObject()));
                out.add(one);
            }
            // The client reads this reply as a string of JSON (or of base64 gzip).
            return Server.str(out.toString());
        });
        on("custom_instances/create", c -> saveRecord(c, true));
        on("custom_instances/update", c -> saveRecord(c, false));
        on("custom_instances/delete", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            JsonObject r = record(coId, p.get("ci_id").getAsInt());
            if (r == null) {
                throw new Fail(CODE_INSTANCE_NOT_FOUND, "No record " + p.get("ci_id"));
            }
            list("custom_instances").remove(r);
            JsonObject d = new JsonObject();
            d.addProperty("co_id", coId);
            d.add("id", r.get("id"));
            d.addProperty("time", System.currentTimeMillis());
            list("deleted_instances").add(d);
            return null;
        });
    }

    private JsonArray show(JsonObject p) {
        int coId = p.get("co_id").getAsInt();
        JsonArray out = new JsonArray();
        for (int id : ids(p.get("ids"))) {
            JsonObject r = record(coId, id);
            if (r != null) {
                out.add(r);
            }
        }
        return out;
    }

    /** Records of a model changed after ("up") or before ("down") a time, a page at a time. */
    private JsonObject page(JsonObject p) {
        int coId = p.get("co_id").getAsInt();
        long time = p.has("time") && !p.get("time").isJsonNull() ? p.get("time").getAsLong() : -1;
        boolean up = !"down".equals(text(p, "direction"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : records(coId)) {
            long t = r.get("time").getAsLong();
            if (time < 0 || (up ? t > time : t < time)) {
                found.add(r);
            }
        }
        found.sort((a, b) -> up ? Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong())
                : Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        JsonArray records = new JsonArray();
        for (int i = 0; i < Math.min(PAGE, found.size()); i++) {
            records.add(found.get(i));
        }
        JsonObject r = new JsonObject();
        r.addProperty("count", found.size());
        r.add("records", records);
        return r;
    }

    private JsonElement saveRecord(Call c, boolean create) throws Fail {
        JsonObject p = c.p();
        int coId = p.get("co_id").getAsInt();
        if (byId("custom_objects", coId) == null) {
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No model " + coId);
        }
        int ciId = p.has("ci_id") ? p.get("ci_id").getAsInt() : 0;
        JsonObject r = ciId > 0 ? record(coId, ciId) : null;
        if (r == null) {
            if (!create) {
                throw new Fail(CODE_INSTANCE_NOT_FOUND, "No record " + ciId);
            }
            r = new JsonObject();
            r.addProperty("id", nextId++);
            r.addProperty("co_id", coId);
            r.add("dynamic", new JsonArray());
            r.addProperty("inserted", true);
            list("custom_instances").add(r);
        }
        if (p.has("dynamic") && p.get("dynamic").isJsonArray()) {
            JsonArray dynamic = r.getAsJsonArray("dynamic");
            for (JsonElement e : p.getAsJsonArray("dynamic")) {
                JsonObject value = e.getAsJsonObject().deepCopy();
                value.remove("old_value");
                for (int i = dynamic.size() - 1; i >= 0; i--) {
                    JsonObject old = dynamic.get(i).getAsJsonObject();
                    if (sameField(old, value)) {
                        dynamic.remove(i);
                    }
                }
                dynamic.add(value);
                // A journal field's saved value is a new entry of its journal, by the caller, now.
                for (JsonElement f : resource(coId, "fields")) {
                    if ("journal".equals(text(f.getAsJsonObject(), "type")) && sameField(f.getAsJsonObject(), value)
                            && text(value, "value") != null && !text(value, "value").isEmpty()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("co_id", coId);
                        entry.add("ci_id", r.get("id"));
                        entry.add("field_id", f.getAsJsonObject().get("id"));
                        entry.add("text", value.get("value"));
                        entry.addProperty("date", format(new Date()));
                        JsonObject user = new JsonObject();
                        user.add("id", c.user.get("id"));
                        entry.add("user", user);
                        list("journal").add(entry);
                    }
                }
            }
        }
        if (p.has("parent_co_id") && !p.get("parent_co_id").isJsonNull()) {
            r.add("parent_co_id", p.get("parent_co_id"));
            r.add("parent_ci_id", p.get("parent_ci_id"));
        }
        r.addProperty("time", System.currentTimeMillis());
        r.addProperty("last_mod", format(new Date()));
        return r;
    }

    private static boolean sameField(JsonObject a, JsonObject b) {
        String aliasA = text(a, "alias");
        String aliasB = text(b, "alias");
        if (aliasA != null && aliasB != null) {
            return aliasA.equals(aliasB);
        }
        return a.has("id") && b.has("id") && a.get("id").getAsInt() == b.get("id").getAsInt();
    }

    private List<JsonObject> records(int coId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("custom_instances")) {
            if (e.getAsJsonObject().get("co_id").getAsInt() == coId) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private JsonObject record(int coId, int id) {
        for (JsonObject r : records(coId)) {
            if (r.get("id").getAsInt() == id) {
                return r;
            }
        }
        return null;
    }

    private JsonArray journal(int coId, int ciId, int fieldId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("journal")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("co_id").getAsInt() == coId && entry.get("ci_id").getAsInt() == ciId
                    && entry.get("field_id").getAsInt() == fieldId) {
                JsonObject m = new JsonObject();
                m.add("text", entry.get("text"));
                m.add("date", entry.get("date"));
                m.add("user", entry.get("user"));
                out.add(m);
            }
        }
        return out;
    }

    /** A record as a reference value {id, co_id, name, dynamic}: named by its model's first field. */
    private JsonObject referenceValue(JsonObject r) {
        int coId = r.get("co_id").getAsInt();
        JsonArray fields = resource(coId, "fields");
        String first = fields.isEmpty() ? null : text(fields.get(0).getAsJsonObject(), "alias");
        JsonObject out = new JsonObject();
        out.add("id", r.get("id"));
        out.addProperty("co_id", coId);
        for (JsonElement v : r.getAsJsonArray("dynamic")) {
            if (first != null && first.equals(text(v.getAsJsonObject(), "alias"))) {
                out.add("name", v.getAsJsonObject().get("value"));
            }
        }
        out.add("dynamic", r.get("dynamic").deepCopy());
        return out;
    }

    // ---------------------------------------------------------------- Retrofit endpoints

    private void registerRetrofit() {
        on("custom_objects/translations", c -> {
            int coId = c.p().get("co_id").getAsInt();
            JsonArray items = resource(coId, "translations");
            JsonObject r = new JsonObject();
            r.addProperty("hash", md5(items.toString()));
            r.add("items", items);
            return r;
        });
        on("custom_objects/translations/updates", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement m : list("custom_objects")) {
                int coId = m.getAsJsonObject().get("id").getAsInt();
                JsonObject r = new JsonObject();
                r.addProperty("co_id", coId);
                r.addProperty("hash", md5(resource(coId, "translations").toString()));
                out.add(r);
            }
            return out;
        });
        on("global_scripts", c -> {
            JsonArray scripts = list("global_scripts");
            JsonObject r = new JsonObject();
            r.addProperty("hash", md5(scripts.toString()));
            r.add("scripts", scripts);
            return r;
        });
        on("global_scripts/updates", c -> hash(list("global_scripts")));
        on("custom_instances/co_report", c -> {
            String alias = text(c.p(), "alias");
            for (JsonElement e : list("co_reports")) {
                JsonObject report = e.getAsJsonObject();
                if (alias != null && alias.equals(text(report, "alias"))) {
                    JsonObject out = report.deepCopy();
                    if (report.has("from")) {
                        out.addProperty("data", chart(report).toString());
                    }
                    out.addProperty("hash", md5(report.has("from") ? out.toString() : report.toString()));
                    return out;
                }
            }
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No report " + alias);
        });
        on("custom_instances/views/cache", c -> {
            // Only a map view (engine 2) has a cache here: the GeoJSON of its model's records, one feature a record
            // whose geo_* field holds a geometry. Other views get none: the client builds them itself.
            JsonObject r = new JsonObject();
            JsonArray features = new JsonArray();
            int coId = c.p().has("co_id") ? c.p().get("co_id").getAsInt() : 0;
            for (JsonElement f : resource(coId, "fields")) {
                String type = text(f.getAsJsonObject(), "type");
                for (JsonObject rec : type != null && type.startsWith("geo_") ? records(coId) : List.<JsonObject>of()) {
                    String geometry = fieldValue(rec, f.getAsJsonObject().get("id").getAsInt());
                    if (geometry == null || geometry.isEmpty()) {
                        continue;
                    }
                    JsonObject properties = new JsonObject();
                    properties.addProperty("id", rec.get("id").getAsInt());
                    properties.addProperty("p-model", coId);
                    properties.addProperty("p-name", dynamicValue(rec, "name"));
                    JsonObject feature = new JsonObject();
                    feature.addProperty("type", "Feature");
                    feature.addProperty("id", String.valueOf(rec.get("id").getAsInt()));
                    feature.add("geometry", JsonParser.parseString(geometry));
                    feature.add("properties", properties);
                    features.add(feature);
                }
            }
            if (features.isEmpty()) {
                r.addProperty("no_cache", true);
                return r;
            }
            JsonObject collection = new JsonObject();
            collection.addProperty("type", "FeatureCollection");
            collection.add("features", features);
            r.addProperty("data", collection.toString());
            return r;
        });
        on("custom_instances/views/uscheduler", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            JsonObject model = byId("custom_objects", coId);
            JsonArray recs = new JsonArray();
            scheduledRecords(p, coId).forEach(recs::add);
            JsonObject task = new JsonObject();
            task.addProperty("co_id", coId);
            task.add("co_alias", model == null ? JsonNull.INSTANCE : model.get("alias"));
            task.add("records", recs);
            JsonArray out = new JsonArray();
            out.add(task);
            return out;
        });
        on("custom_instances/geo_json", c -> {
            JsonObject g = need("geo_json", c.p().get("geo_json_id").getAsInt());
            JsonObject r = new JsonObject();
            r.addProperty("geo_json", g.get("geo_json").toString());
            return r;
        });
    }

    // ---------------------------------------------------------------- helpers

    private JsonArray list(String name) {
        if (!db.has(name) || !db.get(name).isJsonArray()) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    private JsonObject obj(String name) {
        if (!db.has(name) || !db.get(name).isJsonObject()) {
            db.add(name, new JsonObject());
        }
        return db.getAsJsonObject(name);
    }

    private JsonObject byId(String name, int id) {
        for (JsonElement e : list(name)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsInt() == id) {
                return o;
            }
        }
        return null;
    }

    private JsonObject need(String name, int id) throws Fail {
        JsonObject o = byId(name, id);
        if (o == null) {
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No " + name + " " + id);
        }
        return o;
    }

    /** An item without user_id is everybody's. */
    private static boolean userMatches(JsonObject item, JsonObject user) {
        return !item.has("user_id") || item.get("user_id").isJsonNull()
                || item.get("user_id").getAsInt() == user.get("id").getAsInt();
    }

    private static Set<Integer> ids(JsonElement e) {
        Set<Integer> out = new java.util.LinkedHashSet<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement i : e.getAsJsonArray()) {
                out.add(i.getAsInt());
            }
        }
        return out;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject hash(JsonElement content) {
        JsonObject r = new JsonObject();
        r.addProperty("hash", md5(content.toString()));
        return r;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dates as the client's DateConverter writes and reads them. */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String format(Date d) {
        return dateFormat().format(d);
    }

    private static Date date(JsonObject o, String key) {
        String s = text(o, key);
        if (s == null) {
            return null;
        }
        try {
            return dateFormat().parse(s.replace("UTC", "+0000"));
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- chats (ChatProviderImpl)

    private void registerChats() {
        on("chats", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("chat_rooms")) {
                if (inRoom(e.getAsJsonObject(), c.user)) {
                    out.add(roomState(e.getAsJsonObject(), c.user));
                }
            }
            return out;
        });
        // A page of a room's messages: BACK = the newest `limit` up to last_msg_id, FORWARD = those after it.
        on("chats/show", c -> {
            JsonObject p = c.p();
            JsonObject room = room(p.get("id").getAsInt(), c.user);
            int last = p.has("last_msg_id") ? p.get("last_msg_id").getAsInt() : 0;
            boolean back = "BACK".equals(text(p, "direction"));
            Integer limit = p.has("limit") && !p.get("limit").isJsonNull() ? p.get("limit").getAsInt() : null;
            List<JsonObject> page = new ArrayList<>();
            for (JsonObject m : messages(room)) {
                if (back ? m.get("id").getAsInt() <= last : m.get("id").getAsInt() > last) {
                    page.add(m);
                }
            }
            if (limit != null && page.size() > limit) {
                page = back ? page.subList(page.size() - limit, page.size()) : page.subList(0, limit);
            }
            JsonObject out = roomState(room, c.user);
            JsonArray msgs = new JsonArray();
            for (JsonObject m : page) {
                JsonObject o = new JsonObject();
                o.add("id", m.get("id"));
                o.add("body", m.get("body"));
                o.add("date", m.get("date"));
                JsonObject user = new JsonObject();
                user.add("id", m.get("user_id"));
                o.add("user", user);
                o.addProperty("read", readBy(m, c.user));
                msgs.add(o);
            }
            out.add("messages", msgs);
            return out;
        });
        on("chats/msg", c -> {
            JsonObject p = c.p();
            room(p.get("id").getAsInt(), c.user);
            JsonObject m = new JsonObject();
            m.addProperty("id", nextId++);
            m.add("room_id", p.get("id"));
            m.add("user_id", c.user.get("id"));
            m.add("body", p.get("message"));
            m.add("date", p.has("date") ? p.get("date") : new com.google.gson.JsonPrimitive(format(new Date())));
            JsonArray readers = new JsonArray();
            readers.add(c.user.get("id"));
            m.add("read_by", readers);
            list("chat_messages").add(m);
            JsonObject r = new JsonObject();
            r.add("id", m.get("id"));
            return r;
        });
        // Marks the room's messages dated in (date_from, date_to] read by the caller.
        on("chats/mark_as_read", c -> {
            JsonObject p = c.p();
            JsonObject room = room(p.get("id").getAsInt(), c.user);
            Date to = date(p, "date_to");
            Date from = date(p, "date_from");
            for (JsonObject m : messages(room)) {
                Date d = date(m, "date");
                if (d != null && to != null && !d.after(to) && (from == null || d.after(from)) && !readBy(m, c.user)) {
                    if (!m.has("read_by")) {
                        m.add("read_by", new JsonArray());
                    }
                    m.getAsJsonArray("read_by").add(c.user.get("id"));
                }
            }
            return null;
        });
        on("chats/create", c -> {
            JsonObject p = c.p();
            JsonObject group = null;
            if (p.has("group_id")) {
                group = need("chat_groups", p.get("group_id").getAsInt());
            }
            JsonObject room = new JsonObject();
            room.addProperty("id", nextId++);
            room.add("name", p.get("title"));
            room.addProperty("type", "group");
            if (group != null) {
                room.add("user_group", group);
            }
            list("chat_rooms").add(room);
            JsonObject r = new JsonObject();
            r.add("id", room.get("id"));
            return r;
        });
    }

    /** A room without a user group is open to everybody; else the group's users only. */
    private static boolean inRoom(JsonObject room, JsonObject user) {
        if (!room.has("user_group") || !room.getAsJsonObject("user_group").has("users")) {
            return true;
        }
        return room.getAsJsonObject("user_group").getAsJsonArray("users").contains(user.get("id"));
    }

    private JsonObject room(int id, JsonObject user) throws Fail {
        JsonObject room = need("chat_rooms", id);
        if (!inRoom(room, user)) {
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No chat_rooms " + id);
        }
        return room;
    }

    private List<JsonObject> messages(JsonObject room) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("chat_messages")) {
            if (e.getAsJsonObject().get("room_id").getAsInt() == room.get("id").getAsInt()) {
                out.add(e.getAsJsonObject());
            }
        }
        out.sort((a, b) -> Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
        return out;
    }

    private static boolean readBy(JsonObject message, JsonObject user) {
        return message.get("user_id").getAsInt() == user.get("id").getAsInt()
                || (message.has("read_by") && message.getAsJsonArray("read_by").contains(user.get("id")));
    }

    /** The room as the caller sees it: count, unread and last_msg_id worked out from its messages. */
    private JsonObject roomState(JsonObject room, JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "name", "type", "user_group"}) {
            if (room.has(key)) {
                out.add(key, room.get(key));
            }
        }
        int unread = 0;
        int last = 0;
        List<JsonObject> messages = messages(room);
        for (JsonObject m : messages) {
            unread += readBy(m, user) ? 0 : 1;
            last = Math.max(last, m.get("id").getAsInt());
        }
        out.addProperty("count", messages.size());
        out.addProperty("unread", unread);
        out.addProperty("last_msg_id", last);
        return out;
    }

    // ---------------------------------------------------------------- events, compilations, reports (EventProviderImpl)

    private void registerEvents() {
        // Seed dates written "today HH:mm" are the day the server starts, as a dispatcher plans them.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
        for (String name : new String[]{"events", "custom_events"}) {
            for (JsonElement e : list(name)) {
                for (String key : new String[]{"start_date", "end_date", "due_date", "start_from_date"}) {
                    String s = text(e.getAsJsonObject(), key);
                    if (s != null && s.startsWith("today ")) {
                        try {
                            Date d = local.parse(day.format(new Date()) + s.substring(5));
                            e.getAsJsonObject().addProperty(key, format(d));
                        } catch (ParseException bad) {
                            throw new IllegalArgumentException("seed date " + s, bad);
                        }
                    }
                }
            }
        }
        on("events/show", c -> {
            JsonObject ev = need("events", c.p().get("id").getAsInt());
            if (!userMatches(ev, c.user)) {
                throw new Fail(CODE_INSTANCE_NOT_FOUND, "No events " + ev.get("id"));
            }
            return ev;
        });
        on("events/custom", c -> {
            Date from = date(c.p(), "start_date");
            Date to = date(c.p(), "end_date");
            JsonArray out = new JsonArray();
            for (JsonElement e : list("custom_events")) {
                Date start = date(e.getAsJsonObject(), "start_date");
                if (userMatches(e.getAsJsonObject(), c.user) && start != null
                        && (from == null || !start.before(from)) && (to == null || !start.after(to))) {
                    out.add(e);
                }
            }
            return out;
        });
        // A compilation order: its parent template (with the template's current hash) and actions.
        on("compilations/sync", c -> {
            JsonObject order = need("compilations", c.p().get("id").getAsInt()).deepCopy();
            JsonObject parent = order.getAsJsonObject("parent");
            for (JsonElement t : list("templates")) {
                if (parent != null && text(parent, "id").equals(text(t.getAsJsonObject(), "id"))) {
                    JsonElement hash = t.getAsJsonObject().get("hash");
                    parent.addProperty("hash", hash != null ? hash.getAsString() : md5(t.toString()));
                }
            }
            return order;
        });
        // The report of an event: refused with 303 when it was filled on an outdated compilation.
        on("reports/create", c -> {
            JsonObject p = c.p();
            JsonObject ev = need("events", p.get("event_id").getAsInt());
            JsonObject sent = p.has("compilation") ? p.getAsJsonObject("compilation") : null;
            JsonObject current = ev.getAsJsonObject("compilation");
            if (sent != null && current != null && text(sent, "hash") != null
                    && !text(sent, "hash").equals(text(current, "hash"))) {
                throw new Fail(303, "The checklist has changed, please fill it in again");
            }
            JsonObject report = new JsonObject();
            report.addProperty("id", nextId++);
            report.add("user_id", c.user.get("id"));
            report.add("event_id", ev.get("id"));
            report.add("activity_id", p.get("activity_id"));
            report.add("site_id", p.get("site_id"));
            report.add("compilation", current);
            report.addProperty("reported_at", format(new Date()));
            report.add("data", p.get("data"));
            report.add("wrong_location", p.get("wrong_location"));
            list("reports").add(report);
            JsonObject r = report.deepCopy();
            r.remove("data");
            r.remove("wrong_location");
            ev.addProperty("closed", true);
            ev.add("report", r);
            ev.remove("hash");
            ev.addProperty("hash", md5(ev.toString()));
            JsonObject out = new JsonObject();
            out.add("id", ev.get("id"));
            out.add("report", r);
            return out;
        });
        // The bucket: events without a user, by site, activity and period (of their start).
        on("events/bucket", c -> {
            JsonObject p = c.p();
            JsonArray out = new JsonArray();
            for (JsonElement e : list("events")) {
                JsonObject ev = e.getAsJsonObject();
                boolean inRange = startsInPeriod(ev, p);
                boolean atSite = !p.has("site_id") || p.get("site_id").isJsonNull()
                        || (ev.has("site") && ev.getAsJsonObject("site").get("id").getAsInt() == p.get("site_id").getAsInt());
                boolean ofActivity = !p.has("activity_id") || p.get("activity_id").isJsonNull()
                        || (ev.has("activity") && ev.getAsJsonObject("activity").get("id").getAsInt() == p.get("activity_id").getAsInt());
                if ((!ev.has("user_id") || ev.get("user_id").isJsonNull()) && !ev.has("dropped") && inRange && atSite && ofActivity) {
                    out.add(ev);
                }
            }
            return out;
        });
        // Custom events have no bucket here.
        on("events/custom/bucket", c -> new JsonArray());
        // Takes a bucket event: it becomes the caller's, starting now for its planned length.
        on("events/assign_to_me", c -> {
            JsonObject ev = need("events", c.p().get("id").getAsInt());
            if (ev.has("user_id") && !ev.get("user_id").isJsonNull() || ev.has("dropped")) {
                throw new Fail(CODE_INSTANCE_NOT_FOUND, "Event " + ev.get("id") + " is not in the bucket");
            }
            Date start = date(ev, "start_date");
            Date end = date(ev, "end_date");
            long length = start != null && end != null ? end.getTime() - start.getTime() : 3600000L;
            Date now = new Date();
            ev.addProperty("start_date", format(now));
            ev.addProperty("end_date", format(new Date(now.getTime() + length)));
            ev.add("user_id", c.user.get("id"));
            ev.addProperty("last_changed", System.currentTimeMillis());
            ev.remove("hash");
            ev.addProperty("hash", md5(ev.toString()));
            return ev;
        });
        // Removes (events/update/remove) or postpones (events/update/cancel) one of the caller's events,
        // with the reason given: it leaves the caller's events.
        for (String[] drop : new String[][]{{"events/update/remove", "removed"}, {"events/update/cancel", "postponed"}}) {
            on(drop[0], c -> {
                JsonObject ev = need("events", c.p().get("id").getAsInt());
                if (!ownEvent(ev, c.user)) {
                    throw new Fail(CODE_INSTANCE_NOT_FOUND, "No events " + ev.get("id"));
                }
                ev.addProperty("dropped", drop[1]);
                ev.add("drop_reason", c.p().get("reason"));
                ev.addProperty("last_changed", System.currentTimeMillis());
                return null;
            });
        }
        // The reports sent (reports/create), by site and activity; reports/show gives one with its data.
        on("reports", c -> {
            JsonObject p = c.p();
            JsonArray out = new JsonArray();
            for (JsonElement e : list("reports")) {
                JsonObject r = e.getAsJsonObject();
                boolean atSite = !p.has("site_id") || p.get("site_id").isJsonNull() || text(p, "site_id").equals(text(r, "site_id"));
                boolean ofActivity = !p.has("activity_id") || p.get("activity_id").isJsonNull() || text(p, "activity_id").equals(text(r, "activity_id"));
                if (atSite && ofActivity) {
                    JsonObject row = r.deepCopy();
                    row.remove("data");
                    row.remove("wrong_location");
                    out.add(row);
                }
            }
            return out;
        });
        on("reports/show", c -> {
            JsonObject r = need("reports", c.p().get("id").getAsInt());
            JsonObject out = r.deepCopy();
            out.remove("data");
            out.remove("wrong_location");
            out.add("dynamic", r.has("data") && r.get("data").isJsonArray() ? r.get("data") : new JsonArray());
            return out;
        });
        // A new ticket on a ticket activity's template (tickets/activities), at a site if given.
        on("tickets/new", c -> {
            JsonObject p = c.p();
            JsonObject params = new JsonObject();
            params.add("template_id", p.get("template_id"));
            params.add("site", p.get("site_id"));
            for (JsonElement t : list("templates")) {
                if (text(p, "template_id") != null && text(p, "template_id").equals(text(t.getAsJsonObject(), "id"))) {
                    JsonElement hash = t.getAsJsonObject().get("hash");
                    params.addProperty("template_hash", hash != null ? hash.getAsString() : md5(t.toString()));
                }
            }
            // A draft (id -1): the app's form fills it in and sends it by tickets/create.
            JsonObject draft = ticketOf(params, c.user);
            draft.addProperty("id", -1);
            return draft;
        });
        // Comments on a resource (a ticket): those of comments/create, by the caller's full name.
        on("comments/list", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("comments")) {
                JsonObject m = e.getAsJsonObject();
                if (text(c.p(), "resource_id").equals(text(m, "resource_id"))
                        && (text(c.p(), "resource_type") == null || text(c.p(), "resource_type").equalsIgnoreCase(text(m, "resource_type")))) {
                    out.add(m);
                }
            }
            return out;
        });
        on("comments/create", c -> {
            JsonObject p = c.p();
            SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
            stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject m = new JsonObject();
            m.addProperty("id", nextId++);
            m.addProperty("resource_id", Long.parseLong(text(p, "resource_id")));
            m.addProperty("resource_type", text(p, "resource_type") == null ? "Ticket" : text(p, "resource_type"));
            m.addProperty("user", text(c.user, "name") + " " + text(c.user, "surname"));
            m.add("group", c.user.getAsJsonObject("role").get("name"));
            m.addProperty("date", stamp.format(new Date()));
            m.add("text", p.get("body"));
            m.addProperty("read", false);
            m.add("site", p.get("site"));
            list("comments").add(m);
            JsonObject r = new JsonObject();
            r.add("id", m.get("id"));
            return r;
        });
    }

    // ---------------------------------------------------------------- push-driven syncs

    private void registerPush() {
        // The user's custom-object notifications not yet fetched, as CONotificationHeader[]
        // {co_id, view_id, messages}; each is handed out once.
        on("custom_instances/notifications", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("co_notifications")) {
                JsonObject n = e.getAsJsonObject();
                if (userMatches(n, c.user) && !(n.has("delivered") && n.get("delivered").getAsBoolean())) {
                    JsonObject header = new JsonObject();
                    header.add("co_id", n.get("co_id"));
                    header.add("view_id", n.get("view_id"));
                    header.add("messages", n.get("messages"));
                    out.add(header);
                    n.addProperty("delivered", true);
                }
            }
            return out;
        });
    }

    // ---------------------------------------------------------------- team (MngEventProvider, map of near events)

    private void registerTeam() {
        // The caller's team: the users naming the caller among their managers.
        on("team/events", c -> {
            JsonArray out = new JsonArray();
            for (JsonObject ev : teamEvents(c)) {
                JsonObject t = new JsonObject();
                t.add("event_id", ev.get("id"));
                t.add("user_id", ev.get("user_id"));
                if (ev.has("site") && ev.get("site").isJsonObject()) {
                    t.add("site_id", ev.getAsJsonObject("site").get("id"));
                }
                if (ev.has("activity") && ev.get("activity").isJsonObject()) {
                    t.add("activity_id", ev.getAsJsonObject("activity").get("id"));
                }
                for (String key : new String[]{"start_date", "end_date", "due_date", "start_from_date", "description"}) {
                    if (ev.has(key)) {
                        t.add(key, ev.get(key));
                    }
                }
                t.addProperty("bucket", false);
                out.add(t);
            }
            return out;
        });
        on("team/activities", c -> {
            JsonArray out = new JsonArray();
            for (JsonObject ev : teamEvents(c)) {
                // With its activity in full (name, compilation), as the member's list shows it.
                JsonObject full = ev.deepCopy();
                if (ev.has("activity") && ev.get("activity").isJsonObject() && ev.getAsJsonObject("activity").has("id")) {
                    JsonObject activity = byId("activities", ev.getAsJsonObject("activity").get("id").getAsInt());
                    if (activity != null) {
                        full.add("activity", activity);
                    }
                }
                out.add(full);
            }
            return out;
        });
        // Each team member's shift (as the member's "shift" command set it) and last reported
        // position: its time and the site nearest to it.
        on("team/users", c -> {
            JsonArray out = new JsonArray();
            for (JsonObject member : team(c.user)) {
                JsonObject s = new JsonObject();
                s.add("user_id", member.get("id"));
                JsonElement shift = member.get("shift");
                s.addProperty("shift_status", shift != null && shift.isJsonObject() && shift.getAsJsonObject().has("status")
                        && shift.getAsJsonObject().get("status").getAsBoolean());
                JsonObject last = null;
                for (JsonElement e : list("positions")) {
                    if (e.getAsJsonObject().has("user_id") && e.getAsJsonObject().get("user_id").getAsInt() == member.get("id").getAsInt()) {
                        last = e.getAsJsonObject();
                    }
                }
                if (last != null) {
                    JsonObject site = nearestSite(last.get("gps"));
                    if (site != null) {
                        s.add("site_id", site.get("id"));
                    }
                    s.add("reported_on", last.get("time"));
                }
                out.add(s);
            }
            return out;
        });
        // The caller's events at located sites, the nearest to the request's position first.
        on("events/near", c -> {
            List<JsonObject> near = new ArrayList<>();
            for (JsonElement e : list("events")) {
                JsonObject ev = e.getAsJsonObject();
                if (ownEvent(ev, c.user) && gps(ev.get("site")) != null) {
                    near.add(ev);
                }
            }
            double[] here = gps(c.request);
            if (here != null) {
                near.sort((a, b) -> Double.compare(distance(here, gps(a.get("site"))), distance(here, gps(b.get("site")))));
            }
            JsonArray out = new JsonArray();
            near.forEach(out::add);
            return out;
        });
    }

    private List<JsonObject> team(JsonObject manager) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("managers") && u.get("managers").isJsonArray()) {
                for (JsonElement m : u.getAsJsonArray("managers")) {
                    if (m.isJsonObject() && m.getAsJsonObject().has("id")
                            && m.getAsJsonObject().get("id").getAsInt() == manager.get("id").getAsInt()) {
                        out.add(u);
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** The team's events starting in the requested period. */
    private List<JsonObject> teamEvents(Call c) {
        Date from = date(c.p(), "start_date");
        Date to = date(c.p(), "end_date");
        Set<Integer> members = new HashSet<>();
        for (JsonObject u : team(c.user)) {
            members.add(u.get("id").getAsInt());
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("events")) {
            JsonObject ev = e.getAsJsonObject();
            Date start = date(ev, "start_date");
            boolean inRange = start != null && (from == null || !start.before(from)) && (to == null || !start.after(to));
            if (inRange && ev.has("user_id") && !ev.get("user_id").isJsonNull() && members.contains(ev.get("user_id").getAsInt())) {
                out.add(ev);
            }
        }
        return out;
    }

    /** {lat, long} of an object holding "gps", or null. */
    private static double[] gps(JsonElement holder) {
        if (holder == null || !holder.isJsonObject() || !holder.getAsJsonObject().has("gps")
                || !holder.getAsJsonObject().get("gps").isJsonObject()) {
            return null;
        }
        JsonObject g = holder.getAsJsonObject().getAsJsonObject("gps");
        if (!g.has("lat") || !g.has("long") || g.get("lat").isJsonNull() || g.get("long").isJsonNull()) {
            return null;
        }
        return new double[]{g.get("lat").getAsDouble(), g.get("long").getAsDouble()};
    }

    private static double distance(double[] a, double[] b) {
        double dLat = a[0] - b[0];
        double dLong = (a[1] - b[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        return dLat * dLat + dLong * dLong;
    }

    private JsonObject nearestSite(JsonElement position) {
        JsonObject holder = new JsonObject();
        holder.add("gps", position);
        double[] here = gps(holder);
        JsonObject best = null;
        for (JsonElement e : list("sites")) {
            double[] at = gps(e);
            if (here != null && at != null && (best == null || distance(here, at) < distance(here, gps(best)))) {
                best = e.getAsJsonObject();
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- custom-object screens

    /** The settings a user gets: the common ones, then the user's own (user_settings) over them. */
    private JsonObject settingsFor(JsonObject user) {
        JsonObject out = obj("settings").deepCopy();
        if (user != null && user.has("user_settings") && user.get("user_settings").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : user.getAsJsonObject("user_settings").entrySet()) {
                out.add(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private void registerCoScreens() {
        // A model's views listed with their records: one header per asked view, its records grouped
        // by the layout's group_by field (one group when the layout is not grouped), newest first.
        on("custom_instances/views", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            int offset = p.has("offset") && !p.get("offset").isJsonNull() ? p.get("offset").getAsInt() : 0;
            int limit = p.has("limit") && p.get("limit").getAsInt() > 0 ? p.get("limit").getAsInt() : PAGE;
            String search = text(p, "search");
            String group = text(p, "group");
            JsonArray out = new JsonArray();
            for (int viewId : ids(p.get("view_ids"))) {
                JsonObject view = resourceItem(coId, "views", viewId);
                if (view == null) {
                    throw new Fail(CODE_INSTANCE_NOT_FOUND, "No view " + viewId);
                }
                JsonObject layout = view.has("layout") && view.get("layout").isJsonObject()
                        ? resourceItem(coId, "layouts", view.getAsJsonObject("layout").get("id").getAsInt()) : null;
                Integer groupBy = layout != null && layout.has("is_grouped") && layout.get("is_grouped").getAsBoolean()
                        ? layout.get("group_by").getAsInt() : null;
                List<JsonObject> found = new ArrayList<>();
                long last = 0;
                for (JsonObject r : records(coId)) {
                    if (search == null || r.get("dynamic").toString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                        found.add(r);
                        last = Math.max(last, r.get("time").getAsLong());
                    }
                }
                found.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
                Map<String, List<JsonObject>> groups = new java.util.LinkedHashMap<>();
                for (JsonObject r : found) {
                    String key = groupBy == null ? "0" : String.valueOf(fieldValue(r, groupBy));
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
                }
                JsonArray groupsOut = new JsonArray();
                for (Map.Entry<String, List<JsonObject>> g : groups.entrySet()) {
                    if (group != null && !group.equals(g.getKey())) {
                        continue;
                    }
                    JsonArray page = new JsonArray();
                    for (int i = offset; i < Math.min(g.getValue().size(), offset + limit); i++) {
                        page.add(g.getValue().get(i));
                    }
                    JsonObject go = new JsonObject();
                    go.addProperty("id", g.getKey());
                    go.addProperty("count", g.getValue().size());
                    // Every group is named (the app matches groups by name); an ungrouped view's one group has an empty name.
                    go.addProperty("name", groupBy == null ? "" : g.getKey());
                    go.add("records", page);
                    groupsOut.add(go);
                }
                JsonObject header = new JsonObject();
                header.addProperty("id", viewId);
                header.addProperty("count", found.size());
                header.addProperty("time", last);
                header.add("groups", groupsOut);
                out.add(header);
            }
            return out;
        });
    }

    private JsonObject resourceItem(int coId, String name, int id) {
        for (JsonElement e : resource(coId, name)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A record's value of a field, by the field's id. */
    private static String fieldValue(JsonObject record, int fieldId) {
        for (JsonElement e : record.getAsJsonArray("dynamic")) {
            JsonObject v = e.getAsJsonObject();
            if (v.has("id") && v.get("id").getAsInt() == fieldId) {
                return text(v, "value");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- list-of-references fields, related lists

    private void registerReferenceLists() {
        // A list-of-references field {co_id, ci_id, field_id, dynamic, input, offset, limit}: without
        // an offset, the records its value in dynamic holds; with one (the field's picker), a page of
        // the records it can hold (its model's), those with a value containing the input (any case).
        on("custom_instances/fields/reference_to_list", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            JsonObject field = resourceItem(coId, "fields", p.get("field_id").getAsInt());
            if (field == null) {
                throw new Fail(CODE_INSTANCE_NOT_FOUND, "No field " + p.get("field_id"));
            }
            int refCoId = field.get("co_id").getAsInt();
            List<JsonObject> found = new ArrayList<>();
            if (!p.has("offset") || p.get("offset").isJsonNull()) {
                String held = null;
                for (JsonElement v : p.has("dynamic") && p.get("dynamic").isJsonArray() ? p.getAsJsonArray("dynamic") : new JsonArray()) {
                    if (sameField(v.getAsJsonObject(), field)) {
                        held = text(v.getAsJsonObject(), "value");
                    }
                }
                for (int id : listIds(held)) {
                    JsonObject r = record(refCoId, id);
                    if (r != null) {
                        found.add(r);
                    }
                }
            } else {
                String input = text(p, "input") == null ? "" : text(p, "input").toLowerCase(Locale.ROOT);
                for (JsonObject r : records(refCoId)) {
                    for (JsonElement v : r.getAsJsonArray("dynamic")) {
                        String value = text(v.getAsJsonObject(), "value");
                        if (value != null && value.toLowerCase(Locale.ROOT).contains(input)) {
                            found.add(r);
                            break;
                        }
                    }
                }
            }
            int offset = p.has("offset") && !p.get("offset").isJsonNull() ? p.get("offset").getAsInt() : 0;
            int limit = p.has("limit") && !p.get("limit").isJsonNull() && p.get("limit").getAsInt() > 0
                    ? p.get("limit").getAsInt() : Integer.MAX_VALUE;
            JsonArray out = new JsonArray();
            for (int i = offset; i < found.size() && i - offset < limit; i++) {
                JsonObject v = referenceValue(found.get(i));
                v.add("time", found.get(i).get("time"));
                out.add(v);
            }
            return out;
        });
        // A form's list of a record's related records {co_id, ci_id, id: the form's reference_to_list
        // or related item, group, offset, limit, search}: a reference_to_list item lists the records
        // the record's field_id holds; a related item, the records of its model whose field_id
        // refers to the record (a reference, a list of references or a global reference).
        on("custom_instances/views/related", c -> {
            JsonObject p = c.p();
            int coId = p.get("co_id").getAsInt();
            int ciId = p.get("ci_id").getAsInt();
            long itemId = p.get("id").getAsLong();
            JsonObject item = null;
            boolean holds = false;
            for (JsonElement f : resource(coId, "forms")) {
                for (String kind : new String[]{"reference_to_list", "related"}) {
                    JsonObject form = f.getAsJsonObject();
                    for (JsonElement i : form.has(kind) ? form.getAsJsonArray(kind) : new JsonArray()) {
                        if (i.getAsJsonObject().get("id").getAsLong() == itemId) {
                            item = i.getAsJsonObject();
                            holds = kind.equals("reference_to_list");
                        }
                    }
                }
            }
            if (item == null) {
                throw new Fail(CODE_INSTANCE_NOT_FOUND, "No related list " + itemId);
            }
            int relCoId = item.get("co_id").getAsInt();
            int fieldId = item.get("field_id").getAsInt();
            List<JsonObject> found = new ArrayList<>();
            if (holds) {
                JsonObject r = record(coId, ciId);
                for (int id : listIds(r == null ? null : fieldValue(r, fieldId))) {
                    if (record(relCoId, id) != null) {
                        found.add(record(relCoId, id));
                    }
                }
            } else {
                for (JsonObject r : records(relCoId)) {
                    String v = fieldValue(r, fieldId);
                    if (v != null && (v.equals(String.valueOf(ciId)) || listIds(v).contains(ciId)
                            || v.equals(coId + ":" + ciId))) {
                        found.add(r);
                    }
                }
            }
            String search = text(p, "search");
            if (search != null) {
                found.removeIf(r -> !r.get("dynamic").toString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)));
            }
            int offset = p.has("offset") ? p.get("offset").getAsInt() : 0;
            int limit = p.has("limit") && p.get("limit").getAsInt() > 0 ? p.get("limit").getAsInt() : PAGE;
            JsonArray page = new JsonArray();
            long last = 0;
            for (int i = 0; i < found.size(); i++) {
                last = Math.max(last, found.get(i).get("time").getAsLong());
                if (i >= offset && i < offset + limit) {
                    page.add(found.get(i));
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("id", "0");
            group.addProperty("count", found.size());
            group.addProperty("name", "");
            group.add("records", page);
            JsonArray groups = new JsonArray();
            groups.add(group);
            JsonObject header = new JsonObject();
            header.add("id", item.get("view_id"));
            header.addProperty("count", found.size());
            header.addProperty("time", last);
            header.add("groups", groups);
            return header;
        });
        // The global actions of a moment {type}, e.g. on_login: the first stored global action with
        // that trigger runs as custom_instances/actions of type global would run it; none: nothing
        // is run (saved false).
        on("custom_instances/global_actions", c -> {
            for (JsonElement e : list("global_actions")) {
                if (text(e.getAsJsonObject(), "trigger") != null && text(e.getAsJsonObject(), "trigger").equals(text(c.p(), "type"))) {
                    Call run = new Call();
                    run.user = c.user;
                    run.session = c.session;
                    JsonObject params = new JsonObject();
                    params.add("action_id", e.getAsJsonObject().get("id"));
                    params.addProperty("type", "global");
                    run.params = params;
                    return runAction(run);
                }
            }
            JsonObject none = new JsonObject();
            none.addProperty("saved", false);
            return none;
        });
    }

    /** The ids of a list-of-references value such as "[3, 5]" (none for null or other text). */
    private static List<Integer> listIds(String value) {
        List<Integer> out = new ArrayList<>();
        if (value != null && value.matches("\\[[0-9, ]*\\]")) {
            for (String id : value.replaceAll("[\\[\\] ]", "").split(",")) {
                if (!id.isEmpty()) {
                    out.add(Integer.parseInt(id));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- old inventory (InventoryOldProvider)

    private void registerInventory() {
        on("inventory/show/site", c -> {
            JsonObject inv = siteInventory(c.p().get("id").getAsInt());
            JsonObject out = new JsonObject();
            out.add("id", inv.get("id"));
            out.add("hash", hash(inv.get("objects")).get("hash"));
            out.addProperty("type", "inventory");
            out.add("objects", inv.get("objects"));
            return out;
        });
        // A new object of a part number, to be filled in before it is added.
        on("inventory/show/object", c -> inventoryModel(text(c.p(), "id")).deepCopy());
        // Objects of the site that can go into the slot {id, site_id}: those lying loose (in no slot)
        // inside the site's top-level objects, but not the slot's own branch.
        on("inventory/list/for_connecting", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement top : siteInventory(c.p().get("site_id").getAsInt()).getAsJsonArray("objects")) {
                looseObjects(top.getAsJsonObject(), text(c.p(), "id"), out);
            }
            return out;
        });
        // Part numbers that can be added into the slot.
        on("inventory/list/for_adding", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("inventory_models")) {
                JsonObject m = e.getAsJsonObject();
                out.add(slot(m.get("object").getAsJsonObject(), text(m, "pn")));
            }
            return out;
        });
        // Adds (new objects from part numbers), connects (from the site's stock) and deletes; the new
        // objects' ids go back against the client's temp ids.
        on("inventory/update/resource", c -> {
            JsonObject inv = siteInventory(c.p().get("site_id").getAsInt());
            JsonArray ids = new JsonArray();
            for (JsonElement e : c.p().getAsJsonArray("changes")) {
                JsonObject change = e.getAsJsonObject();
                String type = text(change, "type");
                String objId = text(change, "obj_id");
                if ("delete".equals(type)) {
                    JsonArray parent = parentOf(inv.getAsJsonArray("objects"), objId);
                    if (parent == null) {
                        throw new Fail(CODE_INSTANCE_NOT_FOUND, "No inventory object " + objId);
                    }
                    parent.remove(findNode(parent, objId));
                    continue;
                }
                JsonObject object;
                if ("add".equals(type)) {
                    object = inventoryModel(objId).deepCopy();
                    object.addProperty("id", "OBJ-" + nextId++);
                    JsonObject r = new JsonObject();
                    r.add("temp_id", change.get("temp_id"));
                    r.add("id", object.get("id"));
                    ids.add(r);
                } else if ("connect".equals(type)) {
                    // The object leaves its place in the site's tree for the new one.
                    JsonArray from = parentOf(inv.getAsJsonArray("objects"), objId);
                    if (from == null) {
                        throw new Fail(CODE_INSTANCE_NOT_FOUND, "No inventory object " + objId);
                    }
                    object = findNode(from, objId);
                    from.remove(object);
                } else {
                    throw new Fail(CODE_UNDEFINED_ERROR, "Unknown change " + type);
                }
                JsonObject place = findNode(inv.getAsJsonArray("objects"), text(change, "place_id"));
                contents(place == null ? inv : place).add(object);
            }
            return ids;
        });
        // Values (and names) of the site's objects: data = [{id, objects: [sub-entries or {id, v} or {id, n}]}].
        on("inventory/update/site", c -> {
            JsonObject inv = siteInventory(c.p().get("site_id").getAsInt());
            for (JsonElement e : c.p().getAsJsonArray("data")) {
                applyInventoryData(inv.getAsJsonArray("objects"), e.getAsJsonObject());
            }
            return null;
        });
        // Moves an object to the root of another site's inventory; without with_child its sub-objects stay.
        on("inventory/assets/move", c -> {
            String id = text(c.p(), "id");
            for (JsonElement e : list("inventory_sites")) {
                JsonArray parent = parentOf(e.getAsJsonObject().getAsJsonArray("objects"), id);
                if (parent != null) {
                    JsonObject object = findNode(parent, id);
                    parent.remove(object);
                    if (!c.p().has("with_child") || !c.p().get("with_child").getAsBoolean()) {
                        JsonArray kept = new JsonArray();
                        for (JsonElement child : contents(object)) {
                            if (child.getAsJsonObject().has("objects")) {
                                parent.add(child);
                            } else {
                                kept.add(child);
                            }
                        }
                        object.add("objects", kept);
                    }
                    contents(siteInventory(c.p().get("site_id").getAsInt())).add(object);
                    return null;
                }
            }
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No inventory object " + id);
        });
    }

    private JsonObject siteInventory(int siteId) throws Fail {
        need("sites", siteId);
        for (JsonElement e : list("inventory_sites")) {
            if (e.getAsJsonObject().get("site_id").getAsInt() == siteId) {
                return e.getAsJsonObject();
            }
        }
        JsonObject inv = new JsonObject();
        inv.addProperty("id", "INV-" + siteId);
        inv.addProperty("site_id", siteId);
        inv.add("objects", new JsonArray());
        list("inventory_sites").add(inv);
        return inv;
    }

    private JsonObject inventoryModel(String id) throws Fail {
        for (JsonElement e : list("inventory_models")) {
            JsonObject object = e.getAsJsonObject().get("object").getAsJsonObject();
            if (id != null && id.equals(text(object, "id"))) {
                return object;
            }
        }
        throw new Fail(CODE_INSTANCE_NOT_FOUND, "No inventory part number " + id);
    }

    /** The objects under this node that lie in no slot, as offers; the slot and the objects holding it left out. */
    private void looseObjects(JsonObject node, String slotId, JsonArray out) {
        if (!node.has("objects") || (slotId != null && slotId.equals(text(node, "id")))) {
            return;
        }
        for (JsonElement e : node.getAsJsonArray("objects")) {
            JsonObject child = e.getAsJsonObject();
            if (!"set".equals(text(child, "t"))) {
                continue;
            }
            boolean holdsSlot = slotId != null && (slotId.equals(text(child, "id"))
                    || (child.has("objects") && findNode(child.getAsJsonArray("objects"), slotId) != null));
            if ("object".equals(text(child, "k")) && !"connected".equals(text(node, "k")) && !holdsSlot) {
                out.add(slot(child, null));
            }
            looseObjects(child, slotId, out);
        }
    }

    private static JsonObject slot(JsonObject object, String pn) {
        JsonObject slot = new JsonObject();
        slot.add("id", object.get("id"));
        slot.add("name", object.get("n"));
        if (pn != null) {
            slot.addProperty("pn", pn);
        }
        for (JsonElement child : contents(object)) {
            if ("Serial Number".equalsIgnoreCase(text(child.getAsJsonObject(), "n"))) {
                slot.add("sn", child.getAsJsonObject().get("v"));
            }
        }
        return slot;
    }

    private static JsonArray contents(JsonObject node) {
        if (!node.has("objects") || !node.get("objects").isJsonArray()) {
            node.add("objects", new JsonArray());
        }
        return node.getAsJsonArray("objects");
    }

    /** The node with this id anywhere under these nodes. */
    private static JsonObject findNode(JsonArray nodes, String id) {
        for (JsonElement e : nodes) {
            JsonObject node = e.getAsJsonObject();
            if (id != null && id.equals(text(node, "id"))) {
                return node;
            }
            if (node.has("objects")) {
                JsonObject found = findNode(node.getAsJsonArray("objects"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list that holds the node with this id, anywhere under these nodes. */
    private static JsonArray parentOf(JsonArray nodes, String id) {
        for (JsonElement e : nodes) {
            JsonObject node = e.getAsJsonObject();
            if (id != null && id.equals(text(node, "id"))) {
                return nodes;
            }
            if (node.has("objects")) {
                JsonArray found = parentOf(node.getAsJsonArray("objects"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void applyInventoryData(JsonArray scope, JsonObject entry) throws Fail {
        String id = text(entry, "id");
        JsonObject node = findNode(scope, id);
        if (node == null) {
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No inventory object " + id);
        }
        if (!entry.has("objects")) {
            if (entry.has("v")) {
                node.add("v", entry.get("v"));
            }
            if (entry.has("n")) {
                node.add("n", entry.get("n"));
            }
            return;
        }
        for (JsonElement e : entry.getAsJsonArray("objects")) {
            applyInventoryData(contents(node), e.getAsJsonObject());
        }
    }

    // ---------------------------------------------------------------- field work (sites, safety)

    private void registerField() {
        // A check-in: the site must exist; the user's current site and an open visit are kept.
        on("sites/login", c -> {
            JsonObject site = need("sites", c.p().get("id").getAsInt());
            c.user.add("site_id", site.get("id"));
            JsonObject visit = new JsonObject();
            visit.add("user_id", c.user.get("id"));
            visit.add("site_id", site.get("id"));
            visit.addProperty("login", format(new Date()));
            list("site_visits").add(visit);
            return null;
        });
        // A check-out only from the site the user is checked in at; it closes the open visit.
        on("sites/logout", c -> {
            JsonObject site = need("sites", c.p().get("id").getAsInt());
            if (!site.get("id").equals(c.user.get("site_id"))) {
                throw new Fail(CODE_UNDEFINED_ERROR, "You are not checked in at site " + text(site, "name"));
            }
            c.user.remove("site_id");
            for (JsonElement e : list("site_visits")) {
                JsonObject visit = e.getAsJsonObject();
                if (visit.get("user_id").equals(c.user.get("id")) && visit.get("site_id").equals(site.get("id"))
                        && !visit.has("logout")) {
                    visit.addProperty("logout", format(new Date()));
                }
            }
            return null;
        });
        // Safety mode on or off for the user ({enter}), and the user's "I'm OK" answers ({status}).
        on("safety/toggle", c -> {
            c.user.add("safety", c.p().get("enter"));
            return null;
        });
        on("safety/notify", c -> {
            JsonObject check = new JsonObject();
            check.add("user_id", c.user.get("id"));
            check.add("status", c.p().get("status"));
            check.add("time", c.request.get("time"));
            list("safety_checks").add(check);
            return null;
        });
    }

    // ---------------------------------------------------------------- side menu's top panel (nearby jobs)

    private void registerDashboard() {
        // The jobs at the given sites (NearCustomJobHeader[]): per site, the models with records
        // placed there ("site_id"), each with its views and the count of those records.
        on("custom_instances/views/notify/info", c -> {
            JsonArray out = new JsonArray();
            for (int site : ids(c.p().get("site_ids"))) {
                JsonArray models = new JsonArray();
                for (JsonElement m : list("custom_objects")) {
                    int coId = m.getAsJsonObject().get("id").getAsInt();
                    int count = 0;
                    for (JsonObject r : records(coId)) {
                        if (r.has("site_id") && r.get("site_id").getAsInt() == site) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        continue;
                    }
                    JsonArray views = new JsonArray();
                    for (JsonElement v : resource(coId, "views")) {
                        JsonObject header = new JsonObject();
                        header.add("id", v.getAsJsonObject().get("id"));
                        header.addProperty("co_id", coId);
                        header.addProperty("count", count);
                        views.add(header);
                    }
                    JsonObject model = new JsonObject();
                    model.addProperty("co_id", coId);
                    model.add("views", views);
                    models.add(model);
                }
                if (models.size() > 0) {
                    JsonObject atSite = new JsonObject();
                    atSite.addProperty("site_id", site);
                    atSite.add("custom_objects", models);
                    out.add(atSite);
                }
            }
            return out;
        });
    }

    // ---------------------------------------------------------------- tools (equipment, knowledge db)

    private void registerTools() {
        // The user's equipment heads (an entry without user_id is everybody's), each with its items.
        on("equipment", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("equipment")) {
                if (userMatches(e.getAsJsonObject(), c.user)) {
                    out.add(e);
                }
            }
            return out;
        });
        // The user's check of the equipment: recorded with the reasons given for the items not at
        // hand ({list: [{id, reason}]}, none when everything is there); each id must be one of the
        // user's items.
        on("equipment/approve", c -> {
            Set<Integer> items = new HashSet<>();
            for (JsonElement e : list("equipment")) {
                if (userMatches(e.getAsJsonObject(), c.user) && e.getAsJsonObject().has("items")) {
                    for (JsonElement i : e.getAsJsonObject().getAsJsonArray("items")) {
                        items.add(i.getAsJsonObject().get("id").getAsInt());
                    }
                }
            }
            JsonArray reasons = c.p().has("list") ? c.p().getAsJsonArray("list") : new JsonArray();
            for (JsonElement r : reasons) {
                if (!items.contains(r.getAsJsonObject().get("id").getAsInt())) {
                    throw new Fail(CODE_INSTANCE_NOT_FOUND, "No equipment item " + r.getAsJsonObject().get("id"));
                }
            }
            JsonObject approval = new JsonObject();
            approval.add("user_id", c.user.get("id"));
            approval.add("time", c.request.get("time"));
            approval.add("unavailable", reasons);
            list("equipment_approvals").add(approval);
            return null;
        });
        // Articles whose name or key words hold the keyword (any case); "*" lists them all. The
        // list leaves the article's text out, which knowledge/show gives.
        on("knowledge", c -> {
            String keyword = text(c.p(), "keyword");
            String k = keyword == null ? "*" : keyword.trim().toLowerCase(Locale.ROOT);
            JsonArray out = new JsonArray();
            for (JsonElement e : list("knowledge_articles")) {
                JsonObject a = e.getAsJsonObject();
                String words = (text(a, "name") + " " + text(a, "key_words")).toLowerCase(Locale.ROOT);
                if ("*".equals(k) || words.contains(k)) {
                    JsonObject row = a.deepCopy();
                    row.remove("description");
                    out.add(row);
                }
            }
            return out;
        });
        on("knowledge/show", c -> need("knowledge_articles", c.p().get("id").getAsInt()));
    }

    // ---------------------------------------------------------------- CO map (a model's map view)

    /** The map states sent to clients, by their hash: a diff starts from the state its hash names. */
    private final Map<String, JsonArray> mapStates = new HashMap<>();

    private void registerCoMap() {
        // The records of a map view lying in the asked box (left_bottom .. right_top), as layer groups.
        on("custom_instances/views/map/sorted", c -> mapGroups(c.p(), true));
        on("custom_instances/views/map/sorted/full", c -> {
            JsonArray groups = mapGroups(c.p(), false);
            JsonObject r = new JsonObject();
            r.addProperty("hash", rememberMap(groups));
            r.add("data", groups);
            return r;
        });
        // What changed since the state the client holds: points gone (deleted) and points new or moved (updated).
        on("custom_instances/views/map/sorted/diff", c -> {
            JsonObject p = c.p();
            JsonArray before = mapStates.get(text(p, "hash"));
            if (before == null) {
                throw new Fail(1300, "The map must be synchronized in full");
            }
            JsonArray groups = mapGroups(p, false);
            Map<Integer, JsonElement> old = mapPoints(before);
            Map<Integer, JsonElement> now = mapPoints(groups);
            JsonArray gone = new JsonArray();
            for (int id : old.keySet()) {
                if (!now.containsKey(id)) {
                    gone.add(id);
                }
            }
            for (JsonElement g : groups) {
                for (JsonElement layer : g.getAsJsonObject().getAsJsonArray("items")) {
                    JsonArray changed = new JsonArray();
                    for (JsonElement pt : layer.getAsJsonObject().getAsJsonArray("points")) {
                        if (!pt.equals(old.get(pt.getAsJsonObject().get("id").getAsInt()))) {
                            changed.add(pt);
                        }
                    }
                    layer.getAsJsonObject().add("points", changed);
                }
            }
            JsonObject deleted = new JsonObject();
            deleted.addProperty("resource", "custom");
            deleted.add("points", gone);
            JsonArray deletedList = new JsonArray();
            deletedList.add(deleted);
            JsonObject r = new JsonObject();
            r.addProperty("hash", rememberMap(mapGroups(p, false)));
            r.add("deleted", deletedList);
            r.add("updated", groups);
            return r;
        });
    }

    private String rememberMap(JsonArray groups) {
        String hash = md5(groups.toString());
        mapStates.put(hash, groups.deepCopy());
        return hash;
    }

    private static Map<Integer, JsonElement> mapPoints(JsonArray groups) {
        Map<Integer, JsonElement> out = new HashMap<>();
        for (JsonElement g : groups) {
            for (JsonElement layer : g.getAsJsonObject().getAsJsonArray("items")) {
                for (JsonElement pt : layer.getAsJsonObject().getAsJsonArray("points")) {
                    out.put(pt.getAsJsonObject().get("id").getAsInt(), pt);
                }
            }
        }
        return out;
    }

    /** One group (the view) with one layer (the model) holding the records placed by sys_position_lat/long. */
    private JsonArray mapGroups(JsonObject p, boolean inBox) throws Fail {
        int coId = p.get("co_id").getAsInt();
        int viewId = p.get("id").getAsInt();
        JsonObject view = resourceItem(coId, "views", viewId);
        if (view == null || !"map".equals(text(view, "type"))) {
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No map view " + viewId);
        }
        JsonObject model = need("custom_objects", coId);
        JsonObject sw = inBox && p.has("left_bottom") && p.get("left_bottom").isJsonObject() ? p.getAsJsonObject("left_bottom") : null;
        JsonObject ne = inBox && p.has("right_top") && p.get("right_top").isJsonObject() ? p.getAsJsonObject("right_top") : null;
        JsonArray points = new JsonArray();
        for (JsonObject r : records(coId)) {
            String lat = dynamicValue(r, "sys_position_lat");
            String lng = dynamicValue(r, "sys_position_long");
            if (lat == null || lng == null) {
                continue;
            }
            double latitude = Double.parseDouble(lat.replace(",", "."));
            double longitude = Double.parseDouble(lng.replace(",", "."));
            if (sw != null && ne != null && (latitude < sw.get("latitude").getAsDouble() || latitude > ne.get("latitude").getAsDouble()
                    || longitude < sw.get("longitude").getAsDouble() || longitude > ne.get("longitude").getAsDouble())) {
                continue;
            }
            JsonObject point = new JsonObject();
            point.add("id", r.get("id"));
            String name = dynamicValue(r, "name");
            point.addProperty("name", name != null ? name : r.get("id").getAsString());
            point.addProperty("latitude", latitude);
            point.addProperty("longitude", longitude);
            points.add(point);
        }
        JsonObject layer = new JsonObject();
        layer.add("name", model.get("plural"));
        layer.add("alias", model.get("alias"));
        layer.addProperty("co_id", coId);
        layer.addProperty("appearance_id", view.has("appearance") ? view.get("appearance").getAsInt() : 0);
        layer.addProperty("resource", "custom");
        layer.addProperty("icon", "circle");
        layer.addProperty("checked", true);
        layer.add("points", points);
        JsonArray items = new JsonArray();
        items.add(layer);
        JsonObject group = new JsonObject();
        group.add("group", view.get("name"));
        group.addProperty("order", 0);
        group.add("items", items);
        JsonArray out = new JsonArray();
        out.add(group);
        return out;
    }

    private static String dynamicValue(JsonObject record, String alias) {
        for (JsonElement d : record.getAsJsonArray("dynamic")) {
            JsonObject f = d.getAsJsonObject();
            if (alias.equals(text(f, "alias"))) {
                String v = text(f, "value");
                return v == null || v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- CO calendar (a model's calendar view)

    private void registerCoCalendar() {
        // Seed date values of records written "today HH:mm" are the day the server starts, like the events' dates.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
        for (JsonElement r : list("custom_instances")) {
            JsonElement dynamic = r.getAsJsonObject().get("dynamic");
            for (JsonElement d : dynamic == null || !dynamic.isJsonArray() ? new JsonArray() : dynamic.getAsJsonArray()) {
                String s = text(d.getAsJsonObject(), "value");
                if (s != null && s.startsWith("today ")) {
                    try {
                        d.getAsJsonObject().addProperty("value", format(local.parse(day.format(new Date()) + s.substring(5))));
                    } catch (ParseException bad) {
                        throw new IllegalArgumentException("seed date " + s, bad);
                    }
                }
            }
        }
    }

    /**
     * The records a calendar view shows between start_date and end_date: those whose start or end (the fields of the
     * view's appearance) falls in the range. A view without such an appearance, or a call without dates, gets them all.
     */
    private List<JsonObject> scheduledRecords(JsonObject p, int coId) {
        Date from = date(p, "start_date");
        Date to = date(p, "end_date");
        JsonObject appearance = null;
        for (JsonElement v : resource(coId, "views")) {
            JsonObject view = v.getAsJsonObject();
            if (p.has("view_id") && view.get("id").getAsInt() == p.get("view_id").getAsInt() && view.has("appearance")) {
                for (JsonElement a : resource(coId, "appearances")) {
                    if (a.getAsJsonObject().get("id").getAsInt() == view.get("appearance").getAsInt()) {
                        appearance = a.getAsJsonObject();
                    }
                }
            }
        }
        if (from == null || to == null || appearance == null || !appearance.has("start_at_field")) {
            return records(coId);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records(coId)) {
            for (String key : new String[]{"start_at_field", "end_at_field"}) {
                Date at = appearance.has(key) ? fieldDate(r, appearance.getAsJsonObject(key).get("id").getAsInt()) : null;
                if (at != null && !at.before(from) && !at.after(to)) {
                    out.add(r);
                    break;
                }
            }
        }
        return out;
    }

    private static Date fieldDate(JsonObject record, int fieldId) {
        for (JsonElement d : record.has("dynamic") ? record.getAsJsonArray("dynamic") : new JsonArray()) {
            if (d.getAsJsonObject().get("id").getAsInt() == fieldId) {
                return date(d.getAsJsonObject(), "value");
            }
        }
        return null;
    }
}
