/*
 * Opens HTTP and HTTPS connections in two ways: as OkHttp clients from an injected factory, or by
 * hand through the fluent Builder, which sets headers, writes an optional body and connects.
 * Builder either takes a full URL string or puts the address together from domain, ports, path and
 * file. A full URL string, when set, wins over the domain fields. connect() picks the scheme,
 * opens the connection, reads the response code and returns the connection only for codes below
 * 300. printResponse then reads a body from such a connection into a Logger at trace level.
 */
package com.lanberix.streamline.net.helper;

import android.text.TextUtils;
import android.util.Log;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.NetProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactory;
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.TlsBundle;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetworkConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

/**
 * Is responsible for connection creation.
 */
public class ConnectionHelper {

    /**
     * Android log tag, used whenever a Builder has no Logger.
     */
    static final String LOG_TAG = ConnectionHelper.class.getSimpleName();

    /**
     * The factory comes from the injector on each call, and the host and
     * socketTimeoutForConnection are passed through to it. Any failure, including the injector
     * lookup, is rethrown unchecked with the original exception as its cause.
     */
    public static OkHttpClient makeNewHttpClient(String host, NetworkConfig configuration) {
        try {
            NetProvider netProvider = DependencyInjector.getInstance(NetProvider.class);
            OkHttpClientFactory okHttpClientFactory = netProvider.getOkHttpClientFactory();
            return okHttpClientFactory.create(host, configuration.socketTimeoutForConnection);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create HttpClient", e);
        }
    }

    /**
     * Mutable and single-use: call a to() or toURL() overload and any with*() setters, then
     * connect(). The fields are only read when the connection is built.
     */
    public static class Builder {

        /**
         * May be null; toDebug and toError then fall back to android.util.Log.
         */
        private Logger log;

        private String domain;

        private String contentType;

        /**
         * Appended after path when the resource path is built; null adds nothing.
         */
        private String file;

        /**
         * Set by each to() overload, to "" for the shorter ones. If domain mode is used without
         * any to() call, it stays null and getResourcePath formats it as the text "null".
         */
        private String path;

        private int port;

        /**
         * Same rule as port, for the https URL only.
         */
        private int sslPort;

        /**
         * Sent as the Params-Session header when non-null, even if empty.
         */
        private String session;

        /**
         * Sent verbatim as the Authorization header value, so the caller supplies any scheme
         * prefix.
         */
        private String jwt;

        /**
         * In milliseconds; it is applied only when greater than 0, otherwise the connection's own
         * default stays.
         */
        private int connectTimeout;

        private String httpMethod = "GET";

        /**
         * Integer.MAX_VALUE is a sentinel for "not set". Any other value is passed to
         * setChunkedStreamingMode.
         */
        private int chunkedStreamingMode = Integer.MAX_VALUE;

        private String requestContent;

        /**
         * Created lazily. A repeated key replaces the earlier value, but each entry is added with
         * addRequestProperty after the built-in headers, so a built-in header name gains a second
         * value.
         */
        private Map<String, String> requestProperties;

        /**
         * When non-null, it decides the scheme and the URL and replaces domain, port, path and
         * file in log text.
         */
        private String urlStr;

        public Builder(Logger log) {
            this.log = log;
        }

        /**
         * Ports of 0 and an empty path, so both schemes use their default ports.
         */
        public Builder to(String host) {
            return to(host, 0, 0);
        }

        public Builder to(String endpoint, int port, int sslPort) {
            return to(endpoint, port, sslPort, "");
        }

        public Builder to(String domain, int port, int sslPort, String path) {
            this.domain = domain;
            this.port = port;
            this.sslPort = sslPort;
            this.path = path;
            return this;
        }

        public Builder toURL(String urlStr) {
            this.urlStr = urlStr;
            return this;
        }

        public Builder withTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder withFile(String file) {
            this.file = file;
            return this;
        }

        public Builder byHttpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder withSession(String session) {
            this.session = session;
            return this;
        }

        public Builder withJwt(String jwt) {
            this.jwt = jwt;
            return this;
        }

        public Builder withRequestContent(String requestContent) {
            this.requestContent = requestContent;
            return this;
        }

        public Builder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Entries accumulate across calls until the Builder is dropped.
         */
        public Builder addRequestProperty(String key, String value) {
            if (requestProperties == null) {
                requestProperties = new HashMap<>(5);
            }
            requestProperties.put(key, value);
            return this;
        }

        /**
         * Both helpers return null after logging either an exception or a status of 300 or above.
         * Here that null becomes a generic IOException. A returned connection is already connected
         * and its response code already read.
         */
        public HttpURLConnection connect() throws IOException {
            HttpURLConnection result;
            if (isSecureScheme()) {
                result = getHttpsConnection();
            } else {
                result = getHttpConnection();
            }
            if (result == null) {
                throw new IOException("Cannot open connection");
            } else {
                return result;
            }
        }

        /**
         * In domain mode the MultiServerProvider decides, per domain, whether HTTPS is on.
         */
        private boolean isSecureScheme() {
            if (urlStr != null) {
                return urlStr.startsWith("https:");
            } else {
                MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
                return multiServerProvider.isSecureConnectionOn(domain);
            }
        }

        /**
         * Public, so a caller can skip connect() and get null instead of an IOException on
         * failure.
         */
        public HttpURLConnection getHttpConnection() {
            HttpURLConnection result;
            // portData only feeds the log line; the URL itself is built in connectHttp.
            String portData = port == 0 ? "'not specified, use default http port'"
                    : String.valueOf(port);
            String data;
            if (urlStr == null) {
                data = String.format(Locale.US, "Make http connection, host: %s%s:%s, file: %s ", domain, path, portData, file);
            } else {
                data = String.format(Locale.US, "Make http connection, url: %s", urlStr);
            }
            toDebug(data);

            boolean isHttps = false;
            result = getHttpConnectionByType(isHttps);
            return result;
        }

        public HttpURLConnection getHttpsConnection() {
            HttpURLConnection result;
            String portData = sslPort == 0 ? "'not specified, use default https port'"
                    : String.valueOf(sslPort);
            String data;
            if (urlStr == null) {
                data = String.format(Locale.US, "Make https connection, host: %s%s:%s, file: %s ", domain, path, portData, file);
            } else {
                data = String.format(Locale.US, "Make https connection, url: %s", urlStr);
            }
            toDebug(data);

            boolean isHttps = true;
            result = getHttpConnectionByType(isHttps);
            return result;

        }

        /**
         * Reading the response code sends the request. A code below 300 returns the live
         * connection; 300 or higher is logged as an error, disconnected and yields null. For
         * example, 204 returns con, while 404 returns null.
         */
        private HttpURLConnection getHttpConnectionByType(boolean isHttps) {
            HttpURLConnection result = null;
            HttpURLConnection con = null;
            try {
                if (isHttps) {
                    con = connectHttps();
                } else {
                    con = connectHttp();
                }
                int responseCode = con.getResponseCode();

                String data;

                if (urlStr == null) {
                    data = String.format(Locale.US, "Get response code %s for host: %s%s, file: %s ", responseCode, domain, path, file);
                } else {
                    data = String.format(Locale.US, "Get response code %s for %s", responseCode, urlStr);
                }

                // Two separate checks on the same threshold: one chooses the log level and
                // disconnects, the other picks the result.
                if (responseCode >= 300) {
                    toError(data);
                    con.disconnect();
                } else {
                    toDebug(data);
                }

                if (responseCode < 300) {
                    result = con;
                }

            } catch (Exception e) {
                if (con != null) {
                    con.disconnect();
                }
                if (log != null) {
                    log.toError(e);
                } else {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }

            }
            return result;
        }

        /**
         * Connects via HTTP protocol.
         *
         * @return HttpURLConnection
         * @throws IOException
         */
        public HttpURLConnection connectHttp() throws IOException {
            // Builds the URL, adds headers, sets the method, writes any body and connects, without
            // checking the status; getHttpConnectionByType does that.
            URL url;
            if (urlStr != null) {
                url = new URL(urlStr);
            } else {
                String resourcePath = getResourcePath();
                if (port > 0) {
                    url = new URL("http", domain, port, resourcePath);
                } else {
                    url = new URL("http", domain, resourcePath);
                }
            }
            // The cast also holds for an https urlStr, since HttpsURLConnection extends
            // HttpURLConnection, but no custom socket factory is set on this path.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            if (!TextUtils.isEmpty(contentType)) {
                toDebug(String.format("Add header 'Content-Type': %s", contentType));
                con.addRequestProperty("Content-Type", contentType);
            }
            if (session != null) {
                toDebug("Add header 'Params-Session'");
                con.addRequestProperty("Params-Session", session);
            }
            if (jwt != null) {
                toDebug("Add header 'Authorization'");
                con.addRequestProperty("Authorization", jwt);
            }
            // Added on every request, unlike Params-Lang.
            con.addRequestProperty("app-os", "android");

            // The locale is sent only while hasFullyLoggedUser holds.
            if (hasFullyLoggedUser()) {
                con.addRequestProperty("Params-Lang", ConfigHelper.getLocaleName());
            }

            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    toDebug(String.format("Add header '%s': %s", requestProperty.getKey(), requestProperty.getValue()));
                    con.addRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }
            if (connectTimeout > 0) {
                con.setConnectTimeout(connectTimeout);
            }
            if (chunkedStreamingMode != Integer.MAX_VALUE) {
                con.setChunkedStreamingMode(chunkedStreamingMode);
            }

            // The connection: close and empty Accept-Encoding values below use setRequestProperty,
            // which replaces any values added earlier under those names, including ones from
            // requestProperties. Only this HTTP path sets them.
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("connection", "close");
            con.setRequestProperty("Accept-Encoding", "");

            toDebug(String.format("Set request method %s", httpMethod));
            // Must come before addRequestContent, because getOutputStream opens the connection and
            // the method can no longer change after that.
            con.setRequestMethod(httpMethod);
            if (!TextUtils.isEmpty(requestContent)) {
                toDebug(String.format("Add request content: %s", requestContent));
                // Writing the body already connects, so the connect() call after it has no further
                // effect in that case.
                addRequestContent(con);
            }
            con.connect();

            return con;
        }

        /**
         * Connects via HTTPS protocol.
         *
         * @return HttpURLConnection
         * @throws KeyManagementException
         * @throws NoSuchAlgorithmException
         * @throws IOException
         * @throws CertificateException
         * @throws KeyStoreException
         */
        public HttpURLConnection connectHttps() throws NoSuchAlgorithmException,
                KeyManagementException, IOException, KeyStoreException, CertificateException {

            // Same steps as connectHttp, plus a per-host SSL socket factory, minus the connection
            // and Accept-Encoding overrides.
            URL url;
            if (urlStr != null) {
                url = new URL(urlStr);
            } else {
                String resourcePath = getResourcePath();
                if (sslPort > 0) {
                    url = new URL("https", domain, sslPort, resourcePath);
                } else {
                    url = new URL("https", domain, resourcePath);
                }
            }
            // Needs an https URL. An http urlStr makes this cast throw ClassCastException, which
            // getHttpConnectionByType catches and turns into null.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            // The host is taken from the parsed URL, so in urlStr mode it is the URL's host, not
            // domain.
            SSLSocketFactory socketFactory = getSocketFactory(url.getHost());
            con.setSSLSocketFactory(socketFactory);

            if (!TextUtils.isEmpty(contentType)) {
                toDebug(String.format("Add header 'Content-Type': %s", contentType));
                con.addRequestProperty("Content-Type", contentType);
            }
            if (connectTimeout > 0) {
                con.setConnectTimeout(connectTimeout);
            }
            if (chunkedStreamingMode != Integer.MAX_VALUE) {
                con.setChunkedStreamingMode(chunkedStreamingMode);
            }

            con.setInstanceFollowRedirects(true);

            if (session != null) {
                toDebug("Add header 'Params-Session'");
                con.addRequestProperty("Params-Session", session);
            }

            if (jwt != null) {
                toDebug("Add header 'Authorization'");
                con.addRequestProperty("Authorization", jwt);
            }
            con.addRequestProperty("app-os", "android");

            if (hasFullyLoggedUser()) {
                con.addRequestProperty("Params-Lang", ConfigHelper.getLocaleName());
            }

            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    toDebug(String.format("Add header '%s': %s", requestProperty.getKey(), requestProperty.getValue()));
                    con.addRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }
            toDebug(String.format("Set request method %s", httpMethod));
            con.setRequestMethod(httpMethod);
            if (!TextUtils.isEmpty(requestContent)) {
                toDebug(String.format("Add request content: %s", requestContent));
                addRequestContent(con);
            }
            con.connect();

            return con;
        }

        /**
         * Looked up through the injector on every connection; the TlsBundle for the host supplies
         * the factory.
         */
        private SSLSocketFactory getSocketFactory(String host) {
            NetProvider netProvider = DependencyInjector.getInstance(NetProvider.class);
            TlsBundle tls = netProvider.getTrustManagerCreator().createSocketFactory(host);
            return tls.getSocketFactory();
        }

        /**
         * Example: path "/api" and file "/list.json" give "/api/list.json"; a null file gives
         * "/api".
         */
        private String getResourcePath() {
            return String.format("%s%s", path, file == null ? "" : file);
        }

        /**
         * All three must hold: a user is logged in, that user is approved or logged in offline,
         * and no logout is in progress.
         */
        private boolean hasFullyLoggedUser() {
            UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
            return userProvider.hasLoggedUser() && (userProvider.hasApprovedLoggedUser() || userProvider.isUserLoggedInOffline())
                    && !userProvider.isLogoutInProgress();
        }

        /**
         * writeBytes writes only the low 8 bits of each char, so characters above U+00FF lose
         * their high byte. The stream is closed here, before the response is read.
         */
        private void addRequestContent(HttpURLConnection con) throws IOException {
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(requestContent);
            wr.flush();
            wr.close();
        }

        /**
         * Debug text goes to the Logger's trace level.
         */
        private void toDebug(String data) {
            if (log != null) {
                log.toTrace(data);
            } else {
                Log.d(LOG_TAG, data);
            }
        }

        private void toError(String data) {
            if (log != null) {
                log.toError(data);
            } else {
                Log.e(LOG_TAG, data);
            }
        }

        /**
         * Passing Integer.MAX_VALUE restores the "not set" state.
         */
        public Builder setChunkedStreamingMode(int chunkedStreamingMode) {
            this.chunkedStreamingMode = chunkedStreamingMode;
            return this;
        }
    }

    /**
     * log must be non-null. Codes 100–399 read the input stream, and anything else reads the error
     * stream. For example, 404 logs the error body line by line. getErrorStream can return null,
     * and the resulting exception is logged like any other.
     */
    public static void printResponse(HttpURLConnection con, Logger log) {
        BufferedReader rd = null;
        try {
            int responseCode = con.getResponseCode();
            boolean success = 100 <= responseCode && responseCode <= 399;
            InputStream inputStream;
            if (success) {
                inputStream = con.getInputStream();
            } else {
                inputStream = con.getErrorStream();
            }
            rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = rd.readLine()) != null) {
                log.toTrace(line);
            }
        } catch (Exception e) {
            log.toError(e);
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
