/*
 * Detects whether ADB is switched on, using three checks tried in order: the USB ADB setting, the
 * wireless debugging setting on API 30 and up, and the service.adb.tcp.port system property.
 * collect returns the label of the first check that fires. findDebuggingReason passes that label
 * on only when EnforcementGate reports enforcement. The TCP result is read once through a child
 * process and cached; the two settings are re-read on every call.
 */
package com.lanberix.ormlitesqlcipher.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.ormlitesqlcipher.utils.integrity.EnforcementGate;
import com.lanberix.streamline.domain.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AdbChecker {
    /**
     * Callers match these labels by exact equality in isDebuggingReason, so changing the text
     * changes what they compare against.
     */
    public static final String USB_DEBUGGING = "USB debugging (developer mode)";
    public static final String WIRELESS_DEBUGGING = "Wireless debugging (developer mode)";
    public static final String ADB_OVER_TCP = "ADB over TCP";

    /**
     * Null means the TCP port has not been read yet; after the first read it holds the answer for
     * the life of the process.
     */
    private static volatile Boolean adbTcpEnabled;
    private static final String ADB_WIFI_ENABLED = "adb_wifi_enabled";
    private static final Logger logger = LoggerFactory.getLogger(AdbChecker.class);

    private AdbChecker() {
    }

    /**
     * Returns the reason why ADB is on, or null if it’s off. Also returns null when the
     * enforcement gate is not active for this build, even when ADB is on; the finding is
     * then only logged.
     */
    public static String findDebuggingReason(Context context) {
        String reason = collect(context);
        if (reason == null) {
            return null;
        }
        if (!EnforcementGate.isEnforced(context)) {
            logger.toDebug("AdbChecker: " + reason + " detected, not enforcing in this build");
            return null;
        }
        return reason;
    }

    /**
     * True only for an exact match with one of the three labels; null gives false. A joined string
     * such as "Rooted device + ADB over TCP" also gives false, which lets IntegrityGuard tell an
     * ADB-only finding apart.
     */
    public static boolean isDebuggingReason(String reason) {
        return USB_DEBUGGING.equals(reason)
                || WIRELESS_DEBUGGING.equals(reason)
                || ADB_OVER_TCP.equals(reason);
    }

    /**
     * The order sets priority: with USB and TCP both on, only USB_DEBUGGING is reported. Null
     * means none of the checks fired.
     */
    private static String collect(Context context) {
        if (isUsbDebuggingEnabled(context)) {
            return USB_DEBUGGING;
        }
        if (isWirelessDebuggingEnabled(context)) {
            return WIRELESS_DEBUGGING;
        }
        if (isAdbTcpEnabled()) {
            return ADB_OVER_TCP;
        }
        return null;
    }

    /**
     * Only a stored value of exactly 1 counts as on. A null context, a missing setting (default 0)
     * or any exception while reading gives false.
     */
    private static boolean isUsbDebuggingEnabled(Context context) {
        if (context == null) return false;
        try {
            int enabled;
            // From API 17 the ADB flag is read from Settings.Global; older releases keep it in
            // Settings.Secure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                enabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            } else {
                enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
            }
            logger.toDebug(enabled == 1 ? "USB debugging enabled" : "USB debugging disabled");
            return enabled == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isWirelessDebuggingEnabled(Context context) {
        if (context == null) return false;
        // Below API 30 this setting is not read, so the check reports off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                int enabled = Settings.Global.getInt(context.getContentResolver(), ADB_WIFI_ENABLED, 0);
                logger.toDebug( enabled == 1 ? "Wireless debugging enabled" : "Wireless debugging disabled");
                return enabled == 1;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the field once into a local so the null check and the return see the same value. Two
     * threads calling for the first time together may each run readAdbTcpPort and store its
     * result.
     */
    private static boolean isAdbTcpEnabled() {
        Boolean cached = adbTcpEnabled;
        if (cached == null) {
            cached = readAdbTcpPort();
            adbTcpEnabled = cached;
        }
        return cached;
    }

    /**
     * Runs getprop and reads only the first output line. "5555" gives true; "-1", an empty or
     * blank line, or no output gives false. Any exception is logged and leaves the result false.
     */
    private static boolean readAdbTcpPort() {
        boolean enabled = false;
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop service.adb.tcp.port");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String port = reader.readLine();
            // Waits for getprop to finish after its output line has been read.
            process.waitFor();
            enabled = port != null && !port.equals("-1") && !port.trim().isEmpty();
            logger.toDebug(enabled ? "ADB TCP enabled" : "ADB TCP disabled port: " + port);
        } catch (Exception e) {
            logger.toError("Error checking ADB TCP port: " + e.getMessage());
        } finally {
            // The reader is closed on every path, including when exec throws and the reader is
            // still null.
            close(reader);
        }
        return enabled;
    }

    /**
     * Close failures are swallowed so cleanup cannot replace the result of the check.
     */
    private static void close(BufferedReader r) {
        if (r == null) return;
        try {
            r.close();
        } catch (Exception ignore) {
        }
    }
}
