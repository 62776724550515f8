package com.lanberix.streamline.utils.crashlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.utils.Generation;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends an ACRA crash report to the default server as a "crash_logs/create" request. The server
 * address is read straight from the default preferences (MultiServerProvider's crash-log host and
 * port), because the app may be dying before its providers are set up.
 */
public class CrashReportSender implements ReportSender {
    private static final int TIMEOUT_MILLIS = 15000;

    private final PreferencesProvider preferencesProvider;

    public CrashReportSender(PreferencesProvider preferencesProvider) {
        this.preferencesProvider = preferencesProvider;
    }

    /** ACRA 4.9's form of ReportSender.send. */
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        send(report);
    }

    /** ACRA 4.5's form of ReportSender.send. */
    public void send(CrashReportData report) throws ReportSenderException {
        // A plain instance (its crash-log methods read only the given preferences): getting the injected one
        // on ACRA's thread before start-up has put the preferences provider leaves a ConfigProviderImpl
        // without its preferences among the singletons.
        MultiServerProvider multiServerProvider = new MultiServerProviderImpl();
        String host = multiServerProvider.geHostForSendCrashLogs(preferencesProvider);
        if (TextUtils.isEmpty(host)) {
            throw new ReportSenderException("No server to send the crash report to");
        }
        int port = multiServerProvider.gePortForSendCrashLogs(preferencesProvider);
        SharedPreferences prefs = preferencesProvider.getDefault();
        String scheme = prefs.getBoolean("settingUseHTTPS", true) ? "https" : "http";
        String additionalPath = prefs.getString("settingHostAdditionalPath", "");

        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("id", (int) Generation.generateRequestID().getMostSignificantBits());
            request.put("command", NetCommands.CRASH_LOG.getCommandName());
            request.put("time", System.currentTimeMillis());
            request.put("params", report.toJSON());
            byte[] body = new JSONArray().put(request).toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL(scheme, host, port, additionalPath == null ? "" : additionalPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ReportSenderException("Crash report not accepted, HTTP " + code);
            }
        } catch (ReportSenderException e) {
            throw e;
        } catch (Exception e) {
            throw new ReportSenderException("Crash report not sent", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
