/*
 * Collects device facts (identifiers, app version, screen size, network type, IP address) and
 * handles the keyboard and clipboard, and also runs network checks: ping, hop-by-hop route tracing
 * and a download speed test. Android system services are looked up through the injected context on
 * each call. Stored values such as the device identifier, a time correction and the version-change
 * timestamp go through the injected config provider. Ping tries TCP connects first and runs an
 * external ping process only when those fail. Route tracing runs one TTL-limited ping per hop
 * through the inner task class and parses the replying address out of each output.
 */
package com.lanberix.streamline.core.controller.manager;

import android.content.ClipData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.IOUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.entity.PingCommand;
import com.lanberix.streamline.core.entity.PingContainer;
import com.lanberix.streamline.core.entity.TraceRouteContainer;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.helper.ConnectionHelper;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Global
public class DeviceManagerImpl implements DeviceManager {

    /**
     * Route tracer command: one echo request (-c 1) with the given TTL as the first argument and
     * the host as the second, so ttl 3 and host "h" give "ping -c 1 -t 3 h".
     */
    private static final String commandPattern = "ping -c 1 -t %d %s";
    /**
     * Tokens searched for in ping output: both cases of the reply prefix, and the parentheses that
     * wrap a numeric address after a host name.
     */
    private static final String FROM_PING = "From";
    private static final String SMALL_FROM_PING = "from";
    private static final String PARENTHESE_OPEN_PING = "(";
    private static final String PARENTHESE_CLOSE_PING = ")";
    /**
     * Config keys for the current and previous device identifiers; this class only reads them.
     */
    public static final String UNIQUE_ID = "unique_id";
    public static final String UNIQUE_ID_OLDEST = "unique_id_old";
    /**
     * Config key for the timestamp written by onClientFirstStart and read by getVersionChangedOn.
     */
    private static final String KEY_VERSION_UPDATED_ON = "version_updated_on";

    /**
     * Filled in by the dependency injector; the type attribute picks the implementation behind
     * each interface-typed field.
     */
    @Dependency
    protected Context context;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    final Logger log = LoggerFactory.getLogger(DeviceManagerImpl.class);

    @Override
    public void vibrate(long duration) {
        log.toTrace(String.format("Start vibrate, duration: %d", duration));
        Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(duration);
        log.toTrace(String.format("End vibrate", duration));
    }

    @Override
    public void showKeyboard(View view) {
        // Focus is requested first because the input method attaches to the focused view;
        // SHOW_IMPLICIT marks the request as not explicitly made by the user.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs only the view's window token, and flag 0 adds no extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public String getAndroidVersion() {
        // Locale.US makes the formatting the same whatever the device locale is.
        return String.format(Locale.US, "Android %s", android.os.Build.VERSION.RELEASE);
    }

    @Override
    public String getDeviceIdentifier() {
        return getDeviceIdentifier(false);
    }

    @Override
    public String getDeviceIdentifier(boolean forceGetFromDevice) {
        String stored = configProvider.getStringBy(UNIQUE_ID, false);
        if (!TextUtils.isEmpty(stored) && !forceGetFromDevice) {
            return stored;
        }

        String imei = getIMEI();
        if (imei == null) {
            log.toTrace(String.format("IMEI is unavailable, so use Android ID as identifier: %s", imei));
            imei = getAndroidID();
        } else {
            log.toTrace(String.format("IMEI: %s", imei));
        }
        return imei;
    }

    @Override
    public String getOldDeviceIdentifier() {
        return configProvider.getStringBy(UNIQUE_ID_OLDEST, false);
    }

    @Override
    public String getPhoneNumber() throws Throwable {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();
        if (TextUtils.isEmpty(phoneNumber)) {
            throw new NullPointerException();
        }
        return phoneNumber;
    }

    @Override
    public long getRealTime(long time) {
        long timeCheat = configProvider.getLongBy("time_cheat", 0L, false);
        return time - timeCheat;
    }

    @Override
    public Date getCurrentRealDate() {
        // The current wall-clock time with the same correction applied.
        long realTime = getRealTime(System.currentTimeMillis());
        return new Date(realTime);
    }

    @Override
    public boolean is24HourFormat() {
        return DateUtils.is24HourFormat(context);
    }

    @Override
    public String getIPAddress() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> networkInterfaces = Collections.list(interfaces);
        for (NetworkInterface networkInterface : networkInterfaces) {

            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            List<InetAddress> inetAddresses = Collections.list(addresses);
            for (InetAddress address : inetAddresses) {
                if (!address.isLoopbackAddress()) {
                    String ip = address.getHostAddress().toUpperCase();
                    log.toTrace(String.format("IP: %s", ip));
                    return ip;
                }
            }
        }
        // There must be at least one IP
        throw new IllegalStateException("Network interfaces not found");
    }

    /**
     * Avoids repeating the maker when the model already starts with it. Manufacturer "Acme" with
     * model "Acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1". The check is
     * case-sensitive.
     */
    @Override
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceModel;
        if (model.startsWith(manufacturer)) {
            deviceModel = model;
        } else {
            deviceModel = manufacturer + " " + model;
        }
        return deviceModel;
    }

    @Override
    public int getNetworkTypeCode() {
        TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the raw TelephonyManager network type constant; getNetworkType turns it into a
        // name through Converter.
        return manager.getNetworkType();
    }

    @Override
    public String getNetworkType() {
        return Converter.getNetworkTypeName(this.getNetworkTypeCode());
    }

    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // From Android 10 (Q) onward it returns null without calling getDeviceId, which sends
        // getDeviceIdentifier to the Android ID.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        return telephonyManager
                .getDeviceId();
    }

    private String getAndroidID() {
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getMacAddress() {
        WifiManager wimanager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddress = wimanager.getConnectionInfo().getMacAddress();
        return macAddress;
    }

    @Override
    public String getApplicationVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.toError(e);
            // On lookup failure it returns a localized fallback text, so callers always get
            // something to display.
            return l10n.getStringFor(R.string.connection_checker_version_not_found);
        }
    }

    @Override
    public String getReleaseCode() {
        return "210101";
    }

    @Override
    public int getApplicationVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log.toError(e);
            // Integer.MAX_VALUE is the fallback, so a failed lookup compares higher than any real
            // version code.
            return Integer.MAX_VALUE;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getScreenWidth() {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Size in pixels of the default display, read through the deprecated Display getters.
        int width = display.getWidth();
        log.toTrace(String.format("Screen width: %d", width));
        return width;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getScreenHeight() {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int height = display.getHeight();
        log.toTrace(String.format("Screen height: %d", height));
        return height;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void copyToClipboard(String string) {
        // Gets a handle to the clipboard service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(string);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("", string);
            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public boolean isDebugMode() {
        // True when the app's FLAG_DEBUGGABLE bit is set, i.e. a debuggable build.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public boolean playServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS (missing, outdated, disabled) counts as unavailable.
        return resultCode == ConnectionResult.SUCCESS;
    }

    @Override
    public PingContainer makePing(String host, int port) {
        // Default probe: four requests with a response timeout value of 5, as the builder
        // interprets it.
        PingCommand pingCommand = new PingCommand.Builder()
                .setHost(host)
                .setTcpPingPort(port)
                .setRequestCount(4)
                .setResponseTimeOut(5)
                .build();
        return makePing(pingCommand);
    }

    @Override
    public PingContainer makePing(PingCommand pingCommand) {
        // The TCP result is kept unless it is marked failed. In that case the external ping runs,
        // and its parsed output fully replaces the result. The request count is passed on so that
        // loss can be worked out against it.
        PingContainer pingContainer = makeTcpPing(pingCommand);
        if (pingContainer.isFailed()) {
            String result = startPing(pingCommand);
            pingContainer = parseStringFromPing(result, pingCommand.getRequestCount());
        }

        return pingContainer;
    }

    /**
     * Each iteration opens a fresh socket and times only the connect. A timeout adds no count or
     * time and leaves the result unfailed, so it only counts as loss. Any other IOException, such
     * as refused or unknown host, marks the result failed, and the loop keeps going. Example: 4
     * requests, 3 connects and 1 timeout give 3 received, 3 times and no failure flag.
     */
    protected PingContainer makeTcpPing(PingCommand pingCommand) {
        log.toTrace(String.format("Start tcp ping for: %s", pingCommand));
        int requestCount = pingCommand.getRequestCount();
        PingContainer pingContainer = new PingContainer();
        pingContainer.setCountPackets(requestCount);
        for (int i = 0; i < requestCount; i++) {
            try {
                Socket socket = new Socket();
                String host = pingCommand.getHost();
                int port = pingCommand.getTcpPingPort();
                SocketAddress socketAddress = new InetSocketAddress(host, port);

                long startTime = System.currentTimeMillis();
                socket.connect(socketAddress, pingCommand.getTimeout());
                long timeSpent = System.currentTimeMillis() - startTime;

                // connect returns normally only once connected, so this check passes whenever it
                // is reached.
                if (socket.isConnected()) {
                    pingContainer.addCountReceived();
                }

                socket.close();
                // Elapsed milliseconds are recorded only for connects that succeeded.
                pingContainer.addExecuteTimeResults(timeSpent);
            } catch (SocketTimeoutException e) {
                log.toTrace(String.format("Socket timeout %s", e.getMessage()));
            } catch (IOException e) {
                log.toTrace(String.format("TCP ping failed: %s", e.getMessage()));
                pingContainer.setIsFailed(true);
            }
        }
        pingContainer.calculateLostPercent();
        log.toTrace(String.format("End tcp ping for: %s", pingCommand));
        return pingContainer;
    }

    /**
     * Runs the command with stderr merged into stdout, so error text such as permission messages
     * reaches the parser. Output is read byte by byte to end of stream and decoded with the
     * platform charset. On any exception the exception message becomes the result text.
     */
    protected String startPing(PingCommand pingCommand) {
        log.toTrace(String.format("Start icmp ping for: %s", pingCommand));
        String result;
        ByteArrayOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            Process process = new ProcessBuilder()
                    .command(pingCommand.getCommand())
                    .redirectErrorStream(true)
                    .start();
            inputStream = process.getInputStream();
            int k;
            while ((k = inputStream.read()) != -1) {
                outputStream.write(k);
            }
            result = new String(outputStream.toByteArray());
        } catch (Exception e) {
            log.toError(e);
            //we got exception, so instead of all set error text
            result = e.getMessage();
        } finally {
            try {
                IOUtils.closeQuietly(outputStream);
                // Closing errors are swallowed so that they cannot replace the result already
                // computed.
                if (inputStream != null) inputStream.close();
            } catch (Exception ex) {
            }
        }
        log.toTrace(String.format("Ping result: %s", result));
        return result;
    }

    /**
     * Each line containing "time=N ms" adds N as a time sample. For "icmp_seq=1 ttl=57 time=12.3
     * ms" group 1 is "12.3", giving 12.3, and "time=7 ms" gives 7.0 because the dotted prefix is
     * optional. Lines in other forms, such as "time<1 ms", add nothing.
     */
    protected PingContainer parseStringFromPing(String pingResultString, int packetsCount) {
        log.toTrace("Make ping container from ping output");
        PingContainer pingContainer = new PingContainer();
        pingContainer.setCountPackets(packetsCount);

        BufferedReader reader = new BufferedReader(new StringReader(pingResultString));

        //use regex to take the number after 'time=' in the line.
        // example: "time=0.044 ms"
        Pattern pattern = Pattern.compile("time=((\\d*[.])?\\d+) ms");

        // \d* - search zero or more digits
        // [.] - search dot
        // \d+ - search one or more digits
        // group(1) from ((\d*[.])?\d+) - get content between 'time=' and ' ms'

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    String group = m.group(1);
                    double ms = Double.parseDouble(group);
                    pingContainer.addExecuteTimeResults(ms);
                }
                // The result is marked failed when the output reports that the process was not
                // allowed to send, even if time samples were found.
                if (line.contains("Operation not permitted")) {
                    pingContainer.setIsFailed(true);
                }
            }
        } catch (IOException e) {
            log.toError(e);
            pingContainer.setIsFailed(true);
        }
        pingContainer.calculateLostPercent();
        return pingContainer;
    }

    @Override
    public List<TraceRouteContainer> makeTraceRoute(String host) throws Exception {
        ArrayList<TraceRouteContainer> traces = new ArrayList<>();
        TraceRouteContainer tracerouteContainer;
        int i = 1;

        while (true) {
            tracerouteContainer = makeNewTraceRoute(host, i++);
            if (!traces.isEmpty()) {
                TraceRouteContainer lastContainer = traces.get(traces.size() - 1);
                if (lastContainer.getIp().equals(tracerouteContainer.getIp())) {
                    return traces;
                }
            }
            traces.add(tracerouteContainer);
        }
    }

    /**
     * Runs one TTL-limited ping, parses the replying address, and builds a container with an empty
     * host name. The host name is then filled in by reverse lookup; getHostName may query DNS and
     * returns the address text if the lookup fails.
     */
    private TraceRouteContainer makeNewTraceRoute(String host, int ttl) throws Exception {
        RouteTask task = new RouteTask();
        task.executeTrace(host, ttl);
        String resultPing = task.getResultExecute();
        TraceRouteContainer trace = new TraceRouteContainer("", parseIpFromPing(resultPing), task.getElapsedTime(), true);

        InetAddress inetAddr = InetAddress.getByName(trace.getIp());
        String hostname = inetAddr.getHostName();
        trace.setHostname(hostname);

        return trace;
    }

    @Override
    public String getConnectionBandwidth() {
        // Storage and server provider are fetched from the injector here instead of coming from
        // injected fields.
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        MultiServerProvider serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String host = serverProvider.getDefaultHost();

        try {
            HttpURLConnection connection = new ConnectionHelper.Builder(log)
                    .to(host)
                    .withFile("/1MB_bandwidth_test_file")
                    .setChunkedStreamingMode(0)
                    .connect();

            // delete existing file if file allocated
            storageManager.deleteFile("1MB_bandwidth_test_file");
            // Deleting and then creating gives a fresh empty temporary file. A space shortage
            // shows up as NotEnoughFreeSpaceException and the "Problem with Local storage" reply.
            storageManager.createFile("1MB_bandwidth_test_file", StorageManager.FileType.TEMPORARY);

            File f = storageManager.getFile("1MB_bandwidth_test_file", StorageManager.FileType.TEMPORARY);

            /*
             * The input stream is available for reading. So it is about the right time to get a start measurement
             * and then start reading all data in chunks. After that, get an end measurement.
             */
            long mStart = new Date().getTime();

            InputStream input = null;
            FileOutputStream fo = null;
            try {
                input = connection.getInputStream();
                fo = new FileOutputStream(f);
                byte data[] = new byte[1024];
                int read_len;
                // Copies in 1 KB chunks until read returns 0 or -1.
                while ((read_len = input.read(data)) > 0) {
                    fo.write(data, 0, read_len);
                }
                fo.close();
            } catch (IOException e) {
                IOUtils.closeQuietly(fo);
                IOUtils.closeQuietly(input);
                connection.disconnect();
                throw e;
            }

            long mEnd = new Date().getTime();

            connection.disconnect();

            float sec = (mEnd - mStart) / 1000f; // millisecond to second.
            // Speed assumes exactly one megabyte was downloaded; the bytes actually read are not
            // counted. For example, 2500 ms gives sec = 2.5 and "0.40 MB/s".
            float mBytesPerSec = 1f / sec;

            // No locale is given, so the decimal separator follows the device default and may be a
            // comma.
            return String.format("%.2f MB/s", mBytesPerSec);
        } catch (IOException e) {
            log.toError(e);
            return String.format("Cannot check bandwidth with %s", host);
        } catch (StorageManager.NotEnoughFreeSpaceException e) {
            log.toError(e);
            return "Problem with Local storage";
        }
    }

    @Override
    public void onClientFirstStart() {
        // Stores the corrected current time. getVersionChangedOn returns it, or the current
        // corrected time if nothing was ever stored.
        configProvider.putLong(KEY_VERSION_UPDATED_ON, getCurrentRealDate().getTime(), false);
    }

    @Override
    public Date getVersionChangedOn() {
        long time = configProvider.getLongBy(KEY_VERSION_UPDATED_ON, getCurrentRealDate().getTime(), false);
        return new Date(time);
    }

    /**
     * Handles two output shapes. With "From", the +5 skips "From" and the space after it. If a
     * parenthesis follows, the text between the first "(" and ")" is taken, so "From gw (hop1)
     * icmp_seq=1" gives "hop1". Otherwise the text is cut at the line end and then at the first
     * colon, or at the first space if there is no colon, so "From hop1: icmp_seq=1" gives "hop1".
     * Without "From", the first parenthesised text in the whole output is used, which is the
     * target address in ping's header line.
     */
    private String parseIpFromPing(String ping) {
        log.toTrace(String.format("Parse ip from %s", ping));

        String ip;
        int index;
        if (ping.contains(FROM_PING)) {
            index = ping.indexOf(FROM_PING);
            ip = ping.substring(index + 5);
            if (ip.contains(PARENTHESE_OPEN_PING)) {
                int indexOpen = ip.indexOf(PARENTHESE_OPEN_PING);
                int indexClose = ip.indexOf(PARENTHESE_CLOSE_PING);
                ip = ip.substring(indexOpen + 1, indexClose);
            } else {
                ip = ip.substring(0, ip.indexOf("\n"));
                if (ip.contains(":")) {
                    index = ip.indexOf(":");
                } else {
                    index = ip.indexOf(" ");
                }
                ip = ip.substring(0, index);
            }
        } else {
            int indexOpen = ping.indexOf(PARENTHESE_OPEN_PING);
            int indexClose = ping.indexOf(PARENTHESE_CLOSE_PING);
            ip = ping.substring(indexOpen + 1, indexClose);
        }
        log.toTrace(String.format("Parsed IP: %s", ip));
        return ip;
    }

    /**
     * Holds the output and elapsed time of a single run; the getters are read after executeTrace
     * returns. It uses the outer logger and command constants.
     */
    private class RouteTask {
        protected String resultExecute;
        protected float elapsedTime;

        void executeTrace(String url, int ttl) throws Exception {
            String command = String.format(commandPattern, ttl, url);
            long startTime = System.nanoTime();
            log.toTrace(String.format("Start TraceRoute command: %s", command));
            // exec splits the command on whitespace and runs it without a shell.
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String s;
            String res = "";

            while ((s = stdInput.readLine()) != null) {
                // Lines are joined with "\n" so parseIpFromPing can cut at the end of a line.
                res += s + "\n";
                // Elapsed milliseconds are updated on each reply line, so the last reply line
                // wins; if no such line appears, the value stays 0.
                if (s.contains(FROM_PING) || s.contains(SMALL_FROM_PING)) {
                    this.elapsedTime = ((float) (System.nanoTime() - startTime) / 1000000);
                }
            }
            process.destroy();
            // Empty output throws, which ends makeTraceRoute with an exception.
            if (res.equals("")) {
                throw new IllegalArgumentException();
            }

            log.toTrace(String.format("Result of TraceRoute command: %s", res));
            this.resultExecute = res;
        }

        public String getResultExecute() {
            return resultExecute;
        }

        public float getElapsedTime() {
            return this.elapsedTime;
        }
    }
}
