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
        on("settings", c -> obj("settings"));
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
                out.addProperty("settings_hash", hash(obj("settings")).get("hash").getAsString());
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
            records(coId).forEach(recs::add);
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
}
