/*
 * Checks a server for a newer app build, downloads its APK into a fixed temporary file and builds
 * an intent that installs it. checkVersionAvailable first applies a once-per-day gate, then reuses
 * a stored download link or asks the server with a JSON POST. The link, the update message and the
 * last-notified date live in configProvider, where downloadVersionIfNotExist,
 * getUpdateDialogMessage and clearState read or reset them. A download sends a HEAD request for
 * the size, then a GET, writes the temp file and deletes it if the sizes differ.
 * prepareInstallIntent reads that same file, so it relies on a finished download.
 */
package com.lanberix.streamline.core.controller.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.exception.UserNotAuthenticatedException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.converter.CommandNameConverter;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;
import com.lanberix.streamline.core.model.NewAppVersionInfo;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.helper.ConnectionHelper;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.utils.SecureChars;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds injected collaborators plus one volatile flag that reports whether an APK download is in
 * progress.
 */
@Global
public class UpdateAppManager {

    protected static final Logger log = LoggerFactory.getLogger(UpdateAppManager.class);
    /**
     * This one file name is the only APK slot, used by the existence check, the write, the size
     * check, the install intent and clearState.
     */
    protected static final String TEMP_NAME_NEW_VERSION = "new_app_version.apk";
    /**
     * Dates are compared as formatted strings, so "today" ends at midnight in the device's default
     * time zone.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd";
    protected static final String KEY_LAST_NOTIFIED_DATE = "last_notified_date";
    protected static final String KEY_LINK_NEW_VERSION = "link_to_new_version";
    protected static final String KEY_NEW_VERSION_UPDATE_MESSAGE = "new_version_update_message";

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    /**
     * Volatile so other threads polling isNewAPKDownloading see the change;
     * downloadVersionIfNotExist sets it true and always resets it in finally.
     */
    protected volatile boolean isNewAPKDownloading = false;

    /**
     * Returns false with no network call when the daily gate blocks. A link already stored counts
     * as an available update without asking the server. Any positive result stores today's date,
     * which closes the gate until the next day.
     */
    public boolean checkVersionAvailable() {
        if (!canNotify()) {
            return false;
        }

        boolean isAvailableNewVersion = true;
        if (!hasNewVersionForUpdate()) {
            isAvailableNewVersion = checkNewVersionOnServer();
        }

        if (isAvailableNewVersion) {
            configProvider.putString(KEY_LAST_NOTIFIED_DATE, new SimpleDateFormat(DATE_FORMAT, Locale.UK).format(new Date()), false);
        }
        return isAvailableNewVersion;
    }
    private boolean canNotify() {
        float coEngine = getCoEngine();
        // && binds tighter than ||, so this is (coEngine in (-1, 2)) || not notified today. For
        // example, co_engine "1.5" always allows notifying, while "5" or an unparsable value falls
        // back to the date check.
        return coEngine > -1 && coEngine < 2 || !hasAlreadyNotifiedMeToday();
    }
    private float getCoEngine() {
        try {
            // Any failure, including a missing or non-numeric value, maps to -1, which the strict
            // > -1 test excludes.
            return Float.parseFloat(configProvider.getStringBy("co_engine"));
        } catch (Exception e) {
            return -1;
        }
    }
    private boolean hasAlreadyNotifiedMeToday() {
        String lastNotifiedDateString = configProvider.getStringBy(KEY_LAST_NOTIFIED_DATE, false);
        String todayDateString = new SimpleDateFormat(DATE_FORMAT, Locale.UK).format(new Date());
        // After clearState the stored date is "", which never equals a formatted date, so the
        // check passes again.
        boolean alreadyNotifiedToday = lastNotifiedDateString.equals(todayDateString);
        log.toTrace(String.format("User is already notified about new version today: %s", alreadyNotifiedToday));
        return alreadyNotifiedToday;
    }
    public boolean hasNewVersionForUpdate() {
        String url = configProvider.getStringBy(KEY_LINK_NEW_VERSION, false);
        // A non-empty link means an earlier check found an update that has not been cleared yet.
        return !TextUtils.isEmpty(url);
    }
    private boolean checkNewVersionOnServer() {
        boolean isAvailableNewVersion = false;
        try {
            NewAppVersionInfo lastVersionInfo = getNewAppVersionInfo();
            // The server's version must be strictly greater; an equal versionCode is not an
            // update, and a null result leaves the stored state untouched.
            if (lastVersionInfo != null && lastVersionInfo.versionCode > deviceManager.getApplicationVersionCode()) {
                configProvider.putString(KEY_LINK_NEW_VERSION, lastVersionInfo.url, false);
                // A missing message is stored as "", which makes getUpdateDialogMessage fall back
                // to its localized default question.
                String updateMessage = TextUtils.isEmpty(lastVersionInfo.updateMessage) ? "" : lastVersionInfo.updateMessage;
                configProvider.putString(KEY_NEW_VERSION_UPDATE_MESSAGE, updateMessage, false);
                isAvailableNewVersion = true;
            }
        } catch (StatusException e) {
            log.toError(e);
        }
        return isAvailableNewVersion;
    }
    private NewAppVersionInfo getNewAppVersionInfo() throws StatusException {
        HttpURLConnection urlConnection = null;

        String host = getHost();
        Request request = new Request(host);
        request.command = NetCommands.CHECK_NEW_VERSION;
        request.parameters = new RequestParams(deviceManager.getDeviceIdentifier());

        // Only @Expose fields are serialized, so RequestParams sends just device and device_type
        // alongside the command.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(NetCommands.class, new CommandNameConverter()).create();
        String requestContent = gson.toJson(request);
        try {
            String protocol = NetworkHelper.getProtocol(host);
            int port = multiServerProvider.getPort(host);
            String additionalPath = multiServerProvider.getAdditionalPath(host).replaceAll("/$", "");
            String uri = String.format(Locale.US, "%s://%s:%d%s/%s", protocol, host, port, additionalPath, NetCommands.CHECK_NEW_VERSION.getCommandName());
            log.toTrace(String.format("SEND post to %s, content: %s", uri, requestContent));

            urlConnection = new ConnectionHelper.Builder(log)
                    .toURL(uri)
                    .byHttpMethod("POST")
                    .withRequestContent(requestContent)
                    .withContentType("application/json; charset=UTF-8")
                    .addRequestProperty("App-Version", getApplicationVersion())
                    .connect();
            if (urlConnection == null) {
                throw new IOException("Cannot open connection");
            }
            // Only 200 and 201 count as success; any other code becomes a StatusException.
            if (!(urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED ||
                    urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                throw new StatusException("Error getting new version info");
            }

            String answer = convertStreamToString(urlConnection.getInputStream());
            if (answer == null) {
                throw new IOException("Cannot read new version info");
            }
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(answer).getAsJsonObject();
            // The "response" member is serialized back to text and parsed into NewAppVersionInfo.
            // If it is absent, get returns null and toString throws NullPointerException, which
            // the catch below turns into an invalid-info error.
            String response = json.get("response").toString();
            return gson.fromJson(response, NewAppVersionInfo.class);
        } catch (IOException e) {
            log.toError(e);
            throw new StatusException("Network error getting new version info");
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            log.toError(e);
            throw new StatusException("Invalid new version info");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    /**
     * Concatenates lines without their line breaks, which is harmless for JSON. It returns null on
     * a read error, which the caller turns into an IOException, and it closes the stream in every
     * case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    private String getApplicationVersion() {
        return deviceManager.getApplicationVersion();
    }
    private String getHost() {
        return multiServerProvider.getDefaultHost();
    }

    public boolean isNewAPKDownloading() {
        return isNewAPKDownloading;
    }
    /**
     * Needs a stored link from a prior check, or it throws an unchecked IllegalArgumentException.
     * An existing temp file is reused, because the size check deletes any file whose download did
     * not match.
     */
    public void downloadVersionIfNotExist(LastLoggedUserCredentials credentials)
            throws IOException, StorageManager.NotEnoughFreeSpaceException, UserNotAuthenticatedException {
        isNewAPKDownloading = true;
        try {
            String url = configProvider.getStringBy(KEY_LINK_NEW_VERSION, false);
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("Can not update app: url not found");
            }
            if (!storageManager.isFileExist(TEMP_NAME_NEW_VERSION)) {
                downloadNewVersion(url, credentials);
            } else {
                log.toTrace("Apk file with new version already exists");
            }
        } finally {
            isNewAPKDownloading = false;
        }
    }
    private void downloadNewVersion(String link, LastLoggedUserCredentials credentials)
            throws IOException, StorageManager.NotEnoughFreeSpaceException, UserNotAuthenticatedException {
        log.toDebug(String.format("Start download new version, path: %s", link));

        // Relative links from the server are resolved against the default host.
        link = NetworkHelper.isValidURL(link) ? link : NetworkHelper.makeUrl(getHost(), link);
        URL url = new URL(link);

        // The initial -2 can never equal a file length, so if the size was never learned, any
        // leftover file fails the check in finally and is deleted.
        int apkFileSize = -2;
        HttpURLConnection urlConnection = null;
        try {
            apkFileSize = calculateFileSize(url, credentials);
            log.toTrace(String.format(Locale.US, "New version apk file size: %d", apkFileSize));
            // getContentLength returns -1 when the header is missing, so an unknown size or an
            // empty file aborts before the GET.
            if (apkFileSize <= 0) {
                throw new IOException("APK download failed");
            }

            String requestMethod = "GET";
            urlConnection = makeConnectionToAPK(url, requestMethod, credentials);
            InputStream networkFileStream = urlConnection.getInputStream();

            // The whole APK is buffered in memory, one byte per read call, before anything touches
            // storage.
            ByteArrayOutputStream localFile = new ByteArrayOutputStream();
            int byteValue;
            while ((byteValue = networkFileStream.read()) != -1) {
                localFile.write(byteValue);
            }
            networkFileStream.close();
            localFile.close();

            // The file is deleted and recreated so the write starts from an empty file.
            storageManager.deleteFile(TEMP_NAME_NEW_VERSION);
            storageManager.createFile(TEMP_NAME_NEW_VERSION);
            storageManager.writeToFile(TEMP_NAME_NEW_VERSION, localFile.toByteArray());
        } catch (IOException | StorageManager.NotEnoughFreeSpaceException exception) {
            clearState();
            throw exception;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (storageManager.isFileExist(TEMP_NAME_NEW_VERSION)) {
                java.io.File file = storageManager.getFile(TEMP_NAME_NEW_VERSION);
                long downloadedFileSize = file.length();
                // Also runs after success. For example, a HEAD size of 1,000,000 with 999,500
                // bytes written deletes the file.
                if (apkFileSize != downloadedFileSize) {
                    log.toTrace("New version apk file is downloaded unsuccessfully, delete file");
                    storageManager.deleteFile(TEMP_NAME_NEW_VERSION);
                }
            }
        }
    }
    /**
     * Shared by the HEAD and GET steps. Both carry the default host's session and, when
     * credentials exist, a Params-Pass header. TLS setup errors are rethrown as IOException, and
     * any failure disconnects before it is thrown.
     */
    private HttpURLConnection makeConnectionToAPK(URL url, String httpMethod, LastLoggedUserCredentials credentials) throws IOException,
            UserNotAuthenticatedException {
        boolean isSecure = "https".equals(url.getProtocol());
        HttpURLConnection connection;
        ConnectionHelper.Builder builder = new ConnectionHelper.Builder(log)
                .toURL(url.toString())
                .byHttpMethod(httpMethod)
                .withSession(userProvider.getSession(multiServerProvider.getDefaultHost()));
        if (credentials != null) {
            builder.addRequestProperty("Params-Pass", makeEncodedPass(credentials));
        }
        log.toTrace(isSecure ? "Connect by HTTPS" : "Connect by HTTP");
        try {
            connection = isSecure ? builder.connectHttps() : builder.connectHttp();
        } catch (NoSuchAlgorithmException | KeyManagementException |
                KeyStoreException | CertificateException e) {
            log.toError(e);
            throw new IOException(e.getMessage());
        }

        try {
            checkIsAuthenticated(connection);
            // Any code from 300 up, redirects included, is treated as a failure.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IOException("Cannot open connection, get response code " + connection.getResponseCode());
            }
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        return connection;
    }
    /**
     * Joins login and password as "login::password", encodes it as UTF-8, then as Base64 without
     * line wraps. For example, "ab" and "cd" give "ab::cd", which encodes to "YWI6OmNk".
     */
    private String makeEncodedPass(LastLoggedUserCredentials credentials) {
        char[] login = SecureChars.copyOf(credentials.getLogin());
        char[] password = credentials.getPassword();
        char[] original = new char[login.length + 2/*:: characters*/ + password.length];

        byte[] originalBytes = null;
        try {
            System.arraycopy(login, 0, original, 0, login.length);
            original[login.length] = ':';
            original[login.length + 1] = ':';
            System.arraycopy(password, 0, original, login.length + 2, password.length);

            originalBytes = SecureChars.encodeUtf8(original);
            return Base64.encodeToString(originalBytes, Base64.NO_WRAP);
        } finally {
            // The joined char buffer and its encoded bytes are cleared on every path, including
            // when encoding fails.
            SecureChars.clear(original);
            SecureChars.clear(originalBytes);
        }
    }
    /**
     * 401 gets its own exception so callers can tell a login problem from other failures; the
     * connection is disconnected first.
     */
    private void checkIsAuthenticated(HttpURLConnection httpConnection) throws IOException {
        int responseCode = httpConnection.getResponseCode();
        log.toDebug(String.format(Locale.US, "Get response code %d", responseCode));
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            httpConnection.disconnect();
            throw new UserNotAuthenticatedException();
        }
    }
    private int calculateFileSize(URL url, LastLoggedUserCredentials credentials) throws IOException,
            UserNotAuthenticatedException {
        HttpURLConnection conn = null;
        try {
            String requestMethod = "HEAD";
            conn = makeConnectionToAPK(url, requestMethod, credentials);
            // The value is the Content-Length header of a HEAD request, or -1 if the server omits
            // it.
            return conn.getContentLength();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Does not check that the file exists. From Android N on, it exposes the file through the
     * app's FileProvider authority with a read grant. Older versions use a plain file URI with
     * ACTION_VIEW, the APK MIME type and the new-task flag.
     */
    public Intent prepareInstallIntent() {
        java.io.File downloadedFile = storageManager.getFile(TEMP_NAME_NEW_VERSION);
        Context context = DependencyInjector.getInstance(Context.class);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android 7.0 and above
            Uri apkURI = FileProvider.getUriForFile(context, String.format("%s.provider",
                    "com.lanberix.streamline"), downloadedFile);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkURI);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri apkUri = Uri.fromFile(downloadedFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Resets everything checkVersionAvailable and the download depend on, so the next check goes
     * to the server and the daily gate reopens.
     */
    public void clearState() {
        storageManager.deleteFile(TEMP_NAME_NEW_VERSION);
        configProvider.putString(KEY_LAST_NOTIFIED_DATE, "", false);
        configProvider.putString(KEY_LINK_NEW_VERSION, "", false);
        configProvider.putString(KEY_NEW_VERSION_UPDATE_MESSAGE, "", false);
    }
    public String getUpdateDialogMessage() {
        String message = configProvider.getStringBy(KEY_NEW_VERSION_UPDATE_MESSAGE, false);
        if (TextUtils.isEmpty(message)) {
            // The localized default applies when the server sent no message or the state was
            // cleared.
            message = DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.want_update_now_question);
        }
        return message;
    }
    public boolean forceCheckNewVersionAvailable() {
        // Skips both the daily gate and the stored-link shortcut, and does not record the
        // notification date.
        return checkNewVersionOnServer();
    }
    static final class RequestParams extends BaseRequestParameters {

        public static final String KEY_DEVICE = "device";
        public static final String KEY_DEVICE_TYPE = "device_type";

        @Expose
        @SerializedName(KEY_DEVICE_TYPE)
        public String deviceType = "android";

        @Expose
        @SerializedName(KEY_DEVICE)
        public String device;

        public RequestParams(String device) {
            this.device = device;
        }

        @Override
        public int hashCode() {
            // The hash depends only on the device identifier.
            return device.hashCode();
        }
    }
}
