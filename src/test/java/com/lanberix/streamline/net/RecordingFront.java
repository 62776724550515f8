package com.lanberix.streamline.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.streamline.testing.LocalServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A pass-through in front of a LocalServer on 127.0.0.1: every POST goes on to the server
 * unchanged (headers and body) and comes back unchanged; the JSON bodies of the requests and
 * replies are kept, so a test can see what the client sent and what the server answered.
 */
public final class RecordingFront implements AutoCloseable {

    /** One exchange: the request's headers of interest, its JSON body (null for binary), the reply. */
    public static final class Exchange {
        public final String command;
        public final JsonElement request;
        public final JsonElement reply;

        Exchange(String command, JsonElement request, JsonElement reply) {
            this.command = command;
            this.request = request;
            this.reply = reply;
        }
    }

    public final List<Exchange> exchanges = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final LocalServer server;

    public RecordingFront(LocalServer server) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::forward);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return "127.0.0.1:" + port();
    }

    private volatile boolean offline;

    /** Off: every connection is dropped unanswered, as when the device has lost its network. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    // A request routed here as to a proxy (ServerSetup.routeDefaultPortTo) names the whole URL: only its path goes on.
    private void forward(HttpExchange ex) throws IOException {
        if (offline) {
            ex.close();
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        HttpURLConnection out = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()))
                .openConnection(Proxy.NO_PROXY);
        out.setRequestMethod(ex.getRequestMethod());
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getKey().equalsIgnoreCase("Content-Length") && !h.getKey().equalsIgnoreCase("Host")) {
                out.setRequestProperty(h.getKey(), String.join(",", h.getValue()));
            }
        }
        out.setDoOutput(true);
        try (OutputStream os = out.getOutputStream()) {
            os.write(body);
        }
        int code = out.getResponseCode();
        byte[] reply = readAll(code >= 400 ? out.getErrorStream() : out.getInputStream());
        exchanges.add(new Exchange(ex.getRequestHeaders().getFirst("Params-Cmd"), json(body), json(reply)));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    /** The params of the requests with this command that the server answered with success, in order. */
    public List<JsonObject> sent(String command) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject[] pair : pairs(command, false)) {
            out.add(pair[0].getAsJsonObject("params"));
        }
        return out;
    }

    /** The params of the last request with this command that the server answered with success. */
    public JsonObject lastSent(String command) {
        List<JsonObject> sent = sent(command);
        if (sent.isEmpty()) {
            throw new AssertionError("no " + command + " answered with success");
        }
        return sent.get(sent.size() - 1);
    }

    /** The server's successful replies to the requests with this command, in order. */
    public List<JsonObject> replies(String command) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject[] pair : pairs(command, false)) {
            out.add(pair[1]);
        }
        return out;
    }

    /** The params of every request with this command, in order, whatever the server answered (or if it did not). */
    public List<JsonObject> requested(String command) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject[] pair : pairs(command, true)) {
            out.add(pair[0].getAsJsonObject("params"));
        }
        return out;
    }

    /** Each JSON request with this command (a batch's too) with the server's successful reply to it; or, unanswered too, with none. */
    private List<JsonObject[]> pairs(String command, boolean unanswered) {
        List<JsonObject[]> out = new ArrayList<>();
        for (Exchange e : exchanges) {
            for (JsonElement r : e.request == null ? new JsonArray() : array(e.request)) {
                JsonObject request = r.getAsJsonObject();
                if (!command.equals(request.get("command").getAsString())) {
                    continue;
                }
                if (unanswered) {
                    out.add(new JsonObject[]{request, null});
                    continue;
                }
                for (JsonElement a : e.reply == null ? new JsonArray() : array(e.reply)) {
                    if (a.getAsJsonObject().get("id").equals(request.get("id")) && a.getAsJsonObject().get("status").getAsInt() == 0) {
                        out.add(new JsonObject[]{request, a.getAsJsonObject()});
                    }
                }
            }
        }
        return out;
    }

    private static JsonArray array(JsonElement e) {
        if (e.isJsonArray()) {
            return e.getAsJsonArray();
        }
        JsonArray one = new JsonArray();
        one.add(e);
        return one;
    }

    private static JsonElement json(byte[] bytes) {
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
