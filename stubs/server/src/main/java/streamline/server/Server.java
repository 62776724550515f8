// Stands in for the app's server: a small local replacement of the Streamline back end for
// development and tests. It speaks the JSON envelope protocol of net.json.Request/Response (legacy
// queue, chunked Streamline-* uploads) and of data.net.BaseRequest/BaseResponse (Retrofit), keeping
// all state in memory, seeded from a JSON data file.
package streamline.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * HTTP front: one POST endpoint under any path. Chunked packets (Streamline-Request-Id,
 * Streamline-Already-Read, Streamline-Total-Size, Streamline-Is-Last) are put back together, a
 * binary body is split at the END_OF_TEXT byte (0x03) into its JSON request and its file bytes,
 * and each envelope of a single request or a batch array is answered by {@link Store}.
 */
public class Server {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final byte END_OF_TEXT = 0x03;

    private final Store store;
    /** Packets received so far per Streamline-Request-Id. */
    private final Map<String, byte[]> partial = new HashMap<>();

    Server(Store store) {
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar streamline-server.jar PORT [data.json]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path data = args.length > 1 ? Paths.get(args[1]) : defaultData();
        Store store = Store.load(data);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Server server = new Server(store);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("Streamline local server on " + http.getAddress() + ", data " + data.toAbsolutePath());
    }

    private static Path defaultData() {
        Path here = Paths.get("data.json");
        return Files.exists(here) ? here : Paths.get("stubs", "server", "data.json");
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            if ("GET".equalsIgnoreCase(ex.getRequestMethod()) || "HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
                Store.Fetched f = store.fetch(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Params-Pass"), ex.getRequestHeaders().getFirst("Params-Session"));
                if (f.location != null) {
                    ex.getResponseHeaders().set("Location", f.location);
                }
                ex.getResponseHeaders().set("Content-Type", f.type);
                if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(f.body.length));
                    ex.sendResponseHeaders(f.status, -1);
                    ex.close();
                } else {
                    ex.sendResponseHeaders(f.status, f.body.length == 0 ? -1 : f.body.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(f.body);
                    }
                }
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "{}");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String requestId = ex.getRequestHeaders().getFirst("Streamline-Request-Id");
            if (requestId != null && ex.getRequestHeaders().getFirst("Streamline-Total-Size") != null) {
                body = collect(requestId, body, ex);
                if (body == null) {
                    // An inner packet: taken, the reply comes with the last one.
                    send(ex, 200, "{}");
                    return;
                }
            }
            byte[] binary = null;
            int split = indexOf(body, END_OF_TEXT);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (split >= 0 && (contentType == null || contentType.startsWith("application/octet-stream"))) {
                binary = Arrays.copyOfRange(body, split + 1, body.length);
                body = Arrays.copyOf(body, split);
            }
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 200, GSON.toJson(Store.reply(0, Store.CODE_UNDEFINED_ERROR, "Malformed JSON", null)));
                return;
            }
            String headerSession = ex.getRequestHeaders().getFirst("Params-Session");
            String headerCmd = ex.getRequestHeaders().getFirst("Params-Cmd");
            String path = ex.getRequestURI().getPath();
            JsonElement answer;
            if (parsed.isJsonArray()) {
                JsonArray replies = new JsonArray();
                for (JsonElement one : parsed.getAsJsonArray()) {
                    replies.add(store.answer(one.getAsJsonObject(), headerSession, null, path, binary));
                }
                answer = replies;
            } else if (parsed.isJsonObject()) {
                answer = store.answer(parsed.getAsJsonObject(), headerSession, headerCmd, path, binary);
            } else {
                answer = Store.reply(0, Store.CODE_UNDEFINED_ERROR, "Request must be a JSON object or array", null);
            }
            send(ex, 200, GSON.toJson(answer));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{}");
        }
    }

    /**
     * Puts the packet at its place in the whole body (Already-Read counts the bytes up to the end of
     * this packet, so a resent packet overwrites itself). Returns the whole body after the last
     * packet, null before.
     */
    private byte[] collect(String id, byte[] packet, HttpExchange ex) {
        int total = Integer.parseInt(ex.getRequestHeaders().getFirst("Streamline-Total-Size"));
        String readHeader = ex.getRequestHeaders().getFirst("Streamline-Already-Read");
        int end = readHeader == null ? packet.length : Integer.parseInt(readHeader);
        boolean last = Boolean.parseBoolean(ex.getRequestHeaders().getFirst("Streamline-Is-Last"));
        synchronized (partial) {
            byte[] whole = partial.computeIfAbsent(id, k -> new byte[Math.max(total, 0)]);
            int start = Math.max(0, end - packet.length);
            System.arraycopy(packet, 0, whole, start, Math.min(packet.length, whole.length - start));
            if (!last) {
                return null;
            }
            partial.remove(id);
            return whole;
        }
    }

    private static int indexOf(byte[] data, byte b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static JsonElement orNull(JsonElement e) {
        return e == null ? JsonNull.INSTANCE : e;
    }

    static JsonPrimitive str(String s) {
        return new JsonPrimitive(s);
    }
}
