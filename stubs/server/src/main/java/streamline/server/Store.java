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
        return new Store(JsonParser.parseString(text).getAsJsonObject());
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
        registerTeam();
        registerPush();
        registerEvents();
        registerChats();
        registerInventory();
        registerTools();
    }

    // ---------------------------------------------------------------- users

    private JsonElement login(Call c) throws Fail {
        JsonObject p = c.p();
        String login = text(p, "login");
        String password = text(p, "passwd");
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (login != null && login.equalsIgnoreCase(text(u, "login"))) {
                if (password == null || !password.equals(text(u, "password"))) {
                    break;
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, u.get("id").getAsInt());
                JsonObject out = publicUser(u);
                out.addProperty("session", session);
                out.addProperty("session_status", "approved");
                out.addProperty("jwt", UUID.randomUUID().toString());
                out.addProperty("time", format(new Date()));
                out.addProperty("settings_hash", hash(settingsFor(u)).get("hash").getAsString());
                return out;
            }
        }
        throw new Fail(CODE_INCORRECT_LOGIN, "Incorrect login or password");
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
        JsonObject p = c.p();
        JsonObject t = new JsonObject();
        int id = nextId++;
        t.addProperty("id", id);
        JsonObject site = p.has("site") && !p.get("site").isJsonNull() ? byId("sites", p.get("site").getAsInt()) : null;
        if (site != null) {
            t.add("site_id", site.get("name"));
            t.add("site_name", site.get("info"));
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
        t.addProperty("user_id", c.user.get("id").getAsInt());
        t.addProperty("created_at", format(new Date()));
        list("tickets").add(t);
        JsonObject r = new JsonObject();
        r.addProperty("ticket_id", id);
        return r;
    }

    private JsonElement events(Call c) {
        JsonObject p = c.p();
        Date from = date(p, "start_date");
        Date to = date(p, "end_date");
        JsonArray out = new JsonArray();
        for (JsonElement e : list("events")) {
            JsonObject ev = e.getAsJsonObject();
            Date start = date(ev, "start_date");
            boolean inRange = start == null || ((from == null || !start.before(from)) && (to == null || !start.after(to)));
            if (userMatches(ev, c.user) && inRange) {
                out.add(ev);
            }
        }
        return out;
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
                    out.addProperty("hash", md5(report.toString()));
                    return out;
                }
            }
            throw new Fail(CODE_INSTANCE_NOT_FOUND, "No report " + alias);
        });
        on("custom_instances/views/cache", c -> {
            // This server keeps no prepared view caches: the client builds the view itself.
            JsonObject r = new JsonObject();
            r.addProperty("no_cache", true);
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
                for (String key : new String[]{"start_date", "end_date"}) {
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
        // Raises a ticket on a ticket activity's template (tickets/activities), at a site if given.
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
            Call raise = new Call();
            raise.params = params;
            raise.user = c.user;
            raise.request = c.request;
            int id = createTicket(raise).getAsJsonObject().get("ticket_id").getAsInt();
            return need("tickets", id);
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
                if (userMatches(ev, c.user) && gps(ev.get("site")) != null) {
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
        // Objects in the site's stock that can go into the slot.
        on("inventory/list/for_connecting", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("inventory_stock")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("site_id").getAsInt() == c.p().get("site_id").getAsInt()) {
                    out.add(slot(o.get("object").getAsJsonObject(), text(o, "pn")));
                }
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
                    object = takeFromStock(c.p().get("site_id").getAsInt(), objId);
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

    private JsonObject takeFromStock(int siteId, String id) throws Fail {
        JsonArray stock = list("inventory_stock");
        for (JsonElement e : stock) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("site_id").getAsInt() == siteId && id.equals(text(o.getAsJsonObject("object"), "id"))) {
                stock.remove(e);
                return o.getAsJsonObject("object");
            }
        }
        throw new Fail(CODE_INSTANCE_NOT_FOUND, "No stock object " + id + " at site " + siteId);
    }

    private static JsonObject slot(JsonObject object, String pn) {
        JsonObject slot = new JsonObject();
        slot.add("id", object.get("id"));
        slot.add("name", object.get("n"));
        slot.addProperty("pn", pn);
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
