package com.lanberix.streamline.testing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the local replacement of the app's server (stubs/server, built by .ci/run) on a free
 * port of this machine, as the README's command does, and stops it after the test.
 */
public final class LocalServer implements AutoCloseable {

    public final int port;
    private final Process process;

    public LocalServer() throws IOException, InterruptedException {
        this("stubs/server/data.json");
    }

    /** As LocalServer(), seeded from another data file (e.g. a test's changed copy of data.json). */
    public LocalServer(String dataFile) throws IOException, InterruptedException {
        File jar = new File("stubs/server/target/streamline-server.jar");
        if (!jar.isFile()) {
            throw new IllegalStateException("build the server first: mvn -f stubs/server/pom.xml package");
        }
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        process = new ProcessBuilder("java", "-jar", jar.getPath(), String.valueOf(port), dataFile)
                .redirectErrorStream(true)
                .redirectOutput(new File("target/local-server-" + port + ".log"))
                .start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("the local server did not start on port " + port);
    }

    /** The value of settingHost that points the app at this server. */
    public String host() {
        return "127.0.0.1:" + port;
    }

    /** Sends one command as another user's client does (no proxy); returns its response, failing on a non-zero status. */
    public JsonElement call(String session, String command, String params) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + host() + "/").openConnection(Proxy.NO_PROXY);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        String body = "{\"id\":1,\"command\":\"" + command + "\",\"session\":" + (session == null ? "null" : "\"" + session + "\"")
                + ",\"params\":" + params + "}";
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (reply.get("status").getAsInt() != 0) {
            throw new AssertionError(command + " refused: " + reply);
        }
        return reply.get("response");
    }

    @Override
    public void close() {
        process.destroy();
    }
}
