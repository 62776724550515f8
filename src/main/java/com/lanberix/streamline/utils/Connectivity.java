/*
 * Decides on each call whether the active network may carry file transfers: it maps the network to
 * one code and looks that code up in the configured list. No connection, an empty setting, a
 * network type other than Wi-Fi, Ethernet or mobile, or a list without that code all give false.
 */
package com.lanberix.streamline.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;

/**
 * Whether files may be sent or fetched over the current connection. The setting
 * "settingFileTransferNetwork" holds the allowed network types as "|"-separated codes: -1 for
 * Wi-Fi, otherwise a mobile network type (TelephonyManager.NETWORK_TYPE_*).
 */
public final class Connectivity {

    private static final String KEY_FILE_TRANSFER_NETWORK = "settingFileTransferNetwork";
    private static final int WI_FI_CODE = -1;

    private Connectivity() {
    }

    public static boolean isCurrentConnectionAllowedForFileTransfer(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        String allowed = DependencyInjector.getInstance(ConfigProviderImpl.class)
                .getStringBy(KEY_FILE_TRANSFER_NETWORK);
        if (TextUtils.isEmpty(allowed)) {
            return false;
        }
        int current;
        // Wi-Fi and Ethernet share the Wi-Fi code and a mobile network uses its subtype, so a
        // setting of "-1|13" accepts Wi-Fi, Ethernet and mobile subtype 13.
        if (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            current = WI_FI_CODE;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            current = info.getSubtype();
        } else {
            return false;
        }
        // Each entry is trimmed before parsing, so " -1 " still matches; entries that are not
        // integers are skipped and the loop goes on.
        for (String code : allowed.split("\\|")) {
            try {
                if (Integer.parseInt(code.trim()) == current) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not a network type code
            }
        }
        return false;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service or an active network is missing, which the caller treats as not
        // allowed.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
