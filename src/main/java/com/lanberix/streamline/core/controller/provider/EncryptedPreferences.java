package com.lanberix.streamline.core.controller.provider;

import android.content.Context;

import com.lanberix.streamline.utils.SecureChars;
import com.securepreferences.SecurePreferences;

/**
 * The encrypted preference store of API 28 and above. Keys are stored hashed (hashPrefKey) and
 * values encrypted with a key derived from the given password, as in SecurePreferences; secrets
 * can also be read and written as char arrays.
 */
public class EncryptedPreferences extends SecurePreferences {

    private static final String EMPTY = "";

    public EncryptedPreferences(Context context, String password, String preferencesName) {
        super(context, password, preferencesName);
    }

    /**
     * The stored form of a preference key, which change listeners receive.
     */
    public static String hashPrefKey(String prefKey) {
        return SecurePreferences.hashPrefKey(prefKey);
    }

    /**
     * The decrypted value as chars; an empty array when the key is absent.
     */
    public char[] getChars(String key) {
        return SecureChars.copyOf(getString(key, EMPTY));
    }

    public void putChars(String key, char[] value) {
        edit().putString(key, SecureChars.toStringAtBoundary(value)).apply();
    }
}
