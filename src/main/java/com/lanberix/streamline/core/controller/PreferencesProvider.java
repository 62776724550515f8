/*
 * Hands out Android SharedPreferences stores: a default store, a global store, two backup stores,
 * and stores scoped by a preferences name plus a user id. copyOldUserPrefs takes an old name and a
 * new name for one user id.
 */
package com.lanberix.streamline.core.controller;

import android.content.Context;
import android.content.SharedPreferences;

public interface PreferencesProvider {

    Context getContext();

    boolean isUserPreferencesFile(String name);

    SharedPreferences getDefault();

    SharedPreferences getGlobal();

    SharedPreferences getCORecordsBackup();

    SharedPreferences getCOMetaBackup();

    SharedPreferences getUserRelated(String preferencesName, String userId);

    void copyOldUserPrefs(String oldPreferencesName, String newPreferencesName, String userId);
}
