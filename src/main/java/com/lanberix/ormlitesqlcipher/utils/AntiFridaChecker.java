/*
 * Reports a detection result from a native library, logging its message at error level on
 * detection and at debug level otherwise; without the library the check reports false.
 */
package com.lanberix.ormlitesqlcipher.utils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

public class AntiFridaChecker {
    private static final Logger logger = LoggerFactory.getLogger(AntiFridaChecker.class);
    /**
     * Static fields initialise in textual order, so logger is already set when loadNativeLibrary
     * logs a load failure.
     */
    private static final boolean NATIVE_AVAILABLE = loadNativeLibrary();

    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("anti-frida");
            return true;
        } catch (UnsatisfiedLinkError e) {
            logger.toError("AntiFridaChecker: native library is unavailable: " + e.getMessage());
            return false;
        }
    }

    public static boolean isFridaDetected() {
        if (!NATIVE_AVAILABLE) return false;

        String[] result = a();
        // The native result is read as [flag, message]; Boolean.parseBoolean treats only "true"
        // (any case) as detected.
        boolean isFridaDetected = Boolean.parseBoolean(result[0]);
        String message = result[1];
        if (isFridaDetected) {
            logger.toError("AntiFridaChecker: " + message);
        } else {
            logger.toDebug("AntiFridaChecker: " + message);
        }
        return isFridaDetected;
    }

    private static native String[] a();
}
