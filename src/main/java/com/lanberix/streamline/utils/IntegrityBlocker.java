package com.lanberix.streamline.utils;

import android.content.Context;

import com.lanberix.ormlitesqlcipher.utils.IntegrityGuard;

/**
 * The gate the application start and the login pass through: true when the integrity guard finds
 * the app tampered with (root, foreign signer, debugger, ADB, Frida), so the caller blocks.
 */
public final class IntegrityBlocker {

    private IntegrityBlocker() {
    }

    public static boolean blockIfTampered(Context context) {
        return IntegrityGuard.isTampered(context);
    }
}
