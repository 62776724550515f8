/*
 * Runs the device and app checks in findTamperReasons, joins every reason found with " + ", and
 * records each one in a process-wide ordered set. isTampered skips all checks when BuildConfig
 * disables the integrity check. Otherwise it stores the joined string in lastTamperReasons for
 * isDebuggingOnlyBlock. terminateIfTampered only logs a finding and returns false, while terminate
 * ends the process.
 */
package com.lanberix.ormlitesqlcipher.utils;

import android.content.Context;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.BuildConfig;
import com.lanberix.streamline.domain.Logger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class IntegrityGuard {
    private static final Logger logger = LoggerFactory.getLogger(IntegrityGuard.class);
    private volatile static Boolean appHashValid;

    public static final boolean REPORT_ONLY = true;

    private static final String REASON_SEPARATOR = " + ";

    /**
     * Insertion-ordered and free of duplicates. Entries are only ever added, so reasons from
     * earlier checks stay listed. Iteration must hold the set's lock, as getReportedReasons does.
     */
    private static final Set<String> reportedReasons =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Updated only when a check finds something, so after a later clean check it still holds the
     * previous finding.
     */
    private static volatile String lastTamperReasons;

    public static void addReason(String reason) {
        if (reason == null) return;
        reportedReasons.add(reason);
    }

    /**
     * Adding "Debugger", then "Frida", then "Debugger" again yields "Debugger + Frida"; with
     * nothing added it returns null.
     */
    public static String getReportedReasons() {
        StringBuilder sb = new StringBuilder();
        synchronized (reportedReasons) {
            for (String reason : reportedReasons) {
                if (sb.length() > 0) sb.append(REASON_SEPARATOR);
                sb.append(reason);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private IntegrityGuard() {
    }

    public static boolean terminateIfTampered(Context context) {
        if (!isTampered(context)) {
            return false;
        }
        logger.toError(getReportedReasons() + " detected, enforcement is off in this build, continuing");
        return false;
    }

    public static boolean isTampered(Context context) {
        if (!BuildConfig.isEnabledIntegrityCheck()) return false;
        String reasons = findTamperReasons(context);
        if (reasons == null) return false;
        lastTamperReasons= reasons;
        logger.toError(reasons + " detected, integrity check failed");
        return true;
    }

    /**
     * True only when the last finding was a single ADB label. "Debugger + USB debugging (developer
     * mode)" or a null value gives false.
     */
    public static boolean isDebuggingOnlyBlock() {
        return AdbChecker.isDebuggingReason(lastTamperReasons);
    }

    /**
     * Every check runs even after one fires, so all reasons are collected in this fixed order. ADB
     * counts only when AdbChecker's enforcement gate lets its reason through.
     */
    private static String findTamperReasons(Context context) {
        StringBuilder reasons = new StringBuilder();
        if (RootChecker.isDeviceRooted(context)) {
            append(reasons, "Rooted device");
        }
        if (RootChecker.isSignerNotPinned(context)) {
            append(reasons, "Signature mismatch");
        }
        if (DebuggerChecker.isDebuggerAttached()) {
            append(reasons, "Debugger");
        }
        String adb = AdbChecker.findDebuggingReason(context);
        if (adb != null) {
            append(reasons, adb);
        }
        if (AntiFridaChecker.isFridaDetected()) {
            append(reasons, "Frida");
        }
        if (isAppHashMismatched(context)) {
            append(reasons, "App hash mismatch");
        }
        return reasons.length() == 0 ? null : reasons.toString();
    }

    private static boolean isAppHashMismatched(Context context) {
        return false;
    }

    /**
     * Records the reason in the global set and appends it to this run's string, adding the
     * separator only between entries.
     */
    private static void append(StringBuilder reasons, String reason) {
        addReason(reason);
        if (reasons.length() > 0) {
            reasons.append(REASON_SEPARATOR);
        }
        reasons.append(reason);
    }

    public static void terminate() {
        logger.toInfo("Start terminating app");
        android.os.Process.killProcess(android.os.Process.myPid());
        // Runs only if killProcess returns, ending the process with status 1.
        System.exit(1);
    }
}
