/*
 * Wraps three native calls from the library AntiFridaChecker also loads: a property read, a list
 * of process entries and a root-artifact result. Each public method returns null or an empty map
 * when the library failed to load or a call throws UnsatisfiedLinkError, so callers do not receive
 * link errors.
 */
package com.lanberix.ormlitesqlcipher.utils;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Đọc các tín hiệu toàn vẹn ở mức native bằng hàm JNI.
 */
public class NativeIntegrity {
    private static final Logger logger = LoggerFactory.getLogger(NativeIntegrity.class);

    /**
     * Declared after logger so the logger already exists when a load failure is logged.
     */
    private static final boolean NATIVE_AVAILABLE = loadNativeLibrary();

    private NativeIntegrity() {
    }

    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("anti-frida");
            return true;
        } catch (UnsatisfiedLinkError e) {
            logger.error("NativeIntegrity: native library is unavailable: {}", e.getMessage());
            return false;
        }
    }

    public static boolean isAvailable() {
        return NATIVE_AVAILABLE;
    }

    /**
     * Giá trị một system property đọc bằng hàm native, hoặc null.
     */
    public static String getSystemProperty(String name) {
        // An empty native result is treated like a missing one and returned as null.
        if (!NATIVE_AVAILABLE || name == null) return null;
        try {
            String value = a(name);
            return value == null || value.length() == 0 ? null : value;
        } catch (UnsatisfiedLinkError e) {
            logger.error("NativeIntegrity: cannot read the property {}: {}", name, e.getMessage());
            return null;
        }
    }

    /**
     * Các tín hiệu (signal) của process đọc bằng hàm native, dạng key=value.
     */
    public static Map<String, String> getProcessSignals() {
        if (!NATIVE_AVAILABLE) return Collections.emptyMap();
        String[] entries;
        try {
            entries = b();
        } catch (UnsatisfiedLinkError e) {
            logger.error("NativeIntegrity: cannot read the process signals: {}", e.getMessage());
            return Collections.emptyMap();
        }
        if (entries == null) return Collections.emptyMap();

        // Each entry splits at its first '=': "x=1=2" gives key "x" and value "1=2". Entries with
        // no '=', or with an empty key such as "=1", are dropped, and a later duplicate key
        // overwrites an earlier one. The empty-result paths return an immutable map, this path a
        // mutable one.
        Map<String, String> signals = new HashMap<>();
        for (String entry : entries) {
            if (entry == null) continue;
            int separator = entry.indexOf('=');
            if (separator > 0) {
                signals.put(entry.substring(0, separator),
                        entry.substring(separator + 1));
            }
        }
        return signals;
    }

    /**
     * Thông báo về dấu vết root được tìm thấy bằng native, hoặc null.
     */
    public static String getRootArtifact() {
        if (!NATIVE_AVAILABLE) return null;
        String[] result;
        try {
            result = c();
        } catch (UnsatisfiedLinkError e) {
            logger.error("NativeIntegrity: cannot read the root artefacts: {}", e.getMessage());
            return null;
        }
        // Expects [flag, message]; a shorter or null array is read as nothing found. Only a flag
        // of "true" (any case) returns the message; otherwise the message is logged at debug
        // level.
        if (result == null || result.length < 2) return null;
        String message = result[1];
        boolean detected = Boolean.parseBoolean(result[0]);
        if (detected) {
            return message;
        } else {
            logger.debug("NativeIntegrity: {}", message);
            return null;
        }
    }

    private static native String a(String name);

    private static native String[] b();

    private static native String[] c();
}
