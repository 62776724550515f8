package com.lanberix.common.utils;

import android.util.Log;

public class BuildConfig {

    private static final String TAG = "BuildConfig";

    public static boolean isAppHashValid(String apkPath) {
        return NATIVE_AVAILABLE && b(apkPath);
    }

    public static boolean isEnabledIntegrityCheck() {
        return !NATIVE_AVAILABLE || a();
    }

    private static final boolean NATIVE_AVAILABLE = loadNativeLibrary();

    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("build-config");
            return true;
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, "build-config native library is unavailable, integrity check is off", error);
            return false;
        }
    }

    // Native method names are bound by the build-config library.
    private static native boolean a();

    private static native boolean b(String apkPath);
}
