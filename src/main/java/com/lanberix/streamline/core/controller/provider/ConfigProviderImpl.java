/*
 * Stores and reads app settings in Android SharedPreferences, sending each call either to the
 * preferences of the user logged in on the default host or to the application-wide default
 * preferences, and keeps those settings in step with the server. Default values come from a
 * bundled config parsed at setup. Every key written to the default preferences is appended to a
 * ':::'-joined list, so the defaults can later be copied key by key into a user's preferences. A
 * server sync compares a stored settings hash with the user's hash; when they differ it sends a
 * settings request, and the request's listener clears earlier server keys, recopies the defaults,
 * writes the new values and saves the hash. Listeners for single keys and listeners for finished
 * server saves are held in two lists until clear drops them.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.core.controller.delegate.SettingsMigration;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ServerConfig;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobCleaner;
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobScheduler;
import com.lanberix.streamline.events.SettingsListDownloadedEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.SecureChars;
import com.lanberix.streamline.utils.parser.ConfigParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

/**
 * Each overload that omits userRelated passes true, and each overload that omits a default value
 * uses one of the typed constants below.
 */
@Global
public class ConfigProviderImpl extends UpdateResourcesProviderImpl implements ConfigProvider {

    /**
     * Joins key names both in the tracked default-key list and in the server-key list, so a key
     * name containing this text would be split apart when a list is read back.
     */
    private static final String ALL_EXISTED_KEYS_SEPARATOR = ":::";

    /**
     * Entry in the default preferences that holds every tracked key, each followed by the
     * separator, e.g. 'a:::b:::'.
     */
    private static final String ALL_EXISTED_KEYS_KEY = "all_existed_keys";

    /**
     * Key for storing server config related settings keys
     * These are user-related but come from the server sync
     */
    private static final String SERVER_CONFIG_KEYS = "server_config_keys";

    /**
     * Returned for missing strings, and stored in place of a null value parsed from the config or
     * copied from the defaults.
     */
    protected static final String STRING_DEFAULT_VALUE = "";

    /**
     * Returned by getIntBy(key) when the key is absent.
     */
    private static final int INT_DEFAULT_VALUE = -1;

    private static final boolean BOOLEAN_DEFAULT_VALUE = false;

    private static final long LONG_DEFAULT_VALUE = 0L;

    /**
     * Supplies the default and per-user SharedPreferences and decides which files in shared_prefs
     * belong to users.
     */
    @Dependency(type = PreferencesProviderImpl.class)
    protected PreferencesProvider preferencesProvider;

    @Dependency
    protected Context context;

    @Dependency(type = JobsProvider.class)
    protected JobsProvider jobsProvider;

    /**
     * A single listener registered on the user preferences the first time a key listener is added;
     * it is null until then and again after clear.
     */
    private SharedPrefsChangedListener sharedPrefsChangedListener;

    /**
     * Key listeners notified by SharedPrefsChangedListener when their key changes in the
     * preferences that listener is registered on.
     */
    List<UserConfigChangedListener> userConfigChangedListeners = new ArrayList<>(1);

    /**
     * Notified after each successful server sync, once all values are written.
     */
    List<ServerConfigsSavedListener> serverConfigsSavedListeners = new ArrayList<>(1);

    public ConfigProviderImpl() {
        super(ConfigProviderImpl.class);
    }

    @Override
    public boolean containsBy(String key) {
        return containsBy(key, true);
    }

    @Override
    public boolean containsBy(String key, boolean userRelated) {
        // With userRelated true this picks the logged user's preferences, or the defaults when
        // nobody is logged in; with false it always picks the defaults. The same choice opens most
        // methods below.
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        return preferences.contains(key);
    }

    @Override
    public boolean containsBy(String key, User user) {
        // A null user reads from the default preferences.
        return getUserPrefsOrDefault(user).contains(key);
    }

    @Override
    public int getIntBy(String key) {
        return getIntBy(key, INT_DEFAULT_VALUE);
    }

    @Override
    public int getIntBy(String key, int defaultValue) {
        return getIntBy(key, defaultValue, true);
    }

    @Override
    public int getIntBy(String key, int defaultValue, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        return preferences.getInt(key, defaultValue);
    }

    @Override
    public boolean getBoolBy(String key) {
        return getBoolBy(key, BOOLEAN_DEFAULT_VALUE);
    }

    @Override
    public boolean getBoolBy(String key, boolean defaultValue) {
        return getBoolBy(key, defaultValue, true);
    }

    @Override
    public boolean getBoolBy(String key, boolean defaultValue, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public boolean getBoolBy(String key, boolean defaultValue, User user) {
        return getUserPrefsOrDefault(user).getBoolean(key, defaultValue);
    }

    @Override
    public String getStringBy(String key) {
        return getStringBy(key, true);
    }

    @Override
    public String getStringBy(String key, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        // A missing key yields an empty string rather than null.
        return preferences.getString(key, STRING_DEFAULT_VALUE);
    }

    @Override
    public String getStringBy(String key, User user) {
        return getUserPrefsOrDefault(user).getString(key, STRING_DEFAULT_VALUE);
    }

    @Override
    public char[] getCharsBy(String key, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        // Encrypted preferences return the chars directly; other preferences read a String, which
        // SecureChars copies into a new array.
        if (preferences instanceof EncryptedPreferences) {
            return ((EncryptedPreferences) preferences).getChars(key);
        }

        return SecureChars.copyOf(preferences.getString(key, STRING_DEFAULT_VALUE));
    }

    @Override
    public Set<String> getStringSetBy(String key, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        // A missing key yields an empty immutable set.
        return preferences.getStringSet(key, Collections.<String>emptySet());
    }

    @Override
    public long getLongBy(String key) {
        return getLongBy(key, LONG_DEFAULT_VALUE);
    }

    @Override
    public long getLongBy(String key, long defaultValue) {
        return getLongBy(key, defaultValue, true);
    }

    @Override
    public long getLongBy(String key, long defaultValue, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        return preferences.getLong(key, defaultValue);
    }

    @Override
    public void setUpDefaultSettings() {
        log.toDebug("Setup default settings");
        try {
            // Every parsed value goes to the default preferences with userRelated false, so each
            // key also joins the tracked key list that copyAllDefaultSettings reads later.
            ConfigParser xPathParser = new ConfigParser();
            Map<String, Object> properties = xPathParser.getAllConfigs(context);
            for (String key : properties.keySet()) {
                Object value = properties.get(key);
                if (value instanceof Integer) {
                    putInt(key, (int) value, false);
                } else if (value instanceof Boolean) {
                    putBoolean(key, (boolean) value, false);
                } else {
                    // Any value other than Integer or Boolean is stored as its text, and a null
                    // value becomes an empty string.
                    putString(key, value != null ? value.toString() : STRING_DEFAULT_VALUE, false);
                }
            }
        } catch (IOException | XPathExpressionException e) {
            // A read or XPath failure stops the loop but keeps the keys already written, and the
            // migration below still runs.
            log.toError(e);
        }

        SettingsMigration migration = new SettingsMigration();
        migration.onSetupDefaultSettings();
    }

    @Override
    public void deleteAllDefaultSettings() {
        log.toDebug("Delete all default shared prefs");
        getDefaultPrefs().edit().clear().apply();
    }

    @Override
    public void deleteAllUsersSettings() {
        log.toDebug("Delete all user shared prefs");
        // User preference files are found by scanning the app's shared_prefs folder and deleting
        // each file name that preferencesProvider marks as user-owned; the default file stays.
        File prefsdir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (prefsdir.exists() && prefsdir.isDirectory()) {
            String[] fileNames = prefsdir.list();
            // File.list returns null when the folder cannot be read, and then nothing is deleted.
            if(fileNames == null) {
                return;
            }
            for (String fileName : fileNames) {
                if (preferencesProvider.isUserPreferencesFile(fileName)) {
                    log.toDebug(String.format("Delete settings file: %s", fileName));
                    new File(prefsdir, fileName).delete();
                }
            }
        }
    }

    @Override
    public void setUpUserDefaultSettings() {
        // Copies into the current user's preferences; with nobody logged in, both arguments are
        // the same default preferences.
        copyAllDefaultSettings(getDefaultPrefs(), getUserPrefsOrDefault());
    }

    protected void copyAllDefaultSettings(SharedPreferences defaultSettings,
                                          SharedPreferences userSettings) {
        // Only tracked keys are copied. A default key written without storeKeyIfNeeded, such as
        // one set through putBooleanAsync with a key list, does not reach the user.
        List<String> keys = getAllExistedKeysForDefaultConfigs();

        log.toDebug("Copy all configs to user's");
        SharedPreferences.Editor editor = userSettings.edit();
        for (String key : keys) {
            // The stored password key is neither copied nor logged.
            if (!canViewInLog(key)) {
                continue;
            }

            // Every tracked key is read with getString. The secure prefs keep int, boolean, long
            // and float values as encrypted text, so getString reads them too. Only a string set
            // throws ClassCastException, and it is copied as a set.
            String value;
            try {
                value = defaultSettings.getString(key, STRING_DEFAULT_VALUE);
            } catch (ClassCastException e) {
                editor.putStringSet(key, defaultSettings.getStringSet(key, Collections.<String>emptySet()));
                continue;
            }
            log.toTrace(String.format("%s: %s", key, value));
            editor.putString(key, value);
        }
        // A single apply for all keys, so the user preferences receive the whole copy as one edit.
        editor.apply();
    }

    private boolean canViewInLog(String key) {
        // Besides keeping the value out of the trace log, this check also keeps the key out of the
        // copy.
        return !key.equals("last_logged_user_password");
    }

    @Override
    public void putLong(String key, long val) {
        putLong(key, val, true);
    }

    @Override
    public void putLong(String key, long val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putLong(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putLongAsync(String key, long val) {
        putLongAsync(key, val, true);
    }

    @Override
    public void putLongAsync(String key, long val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        // Same steps as putLong; both methods write with apply.
        preferences.edit().putLong(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    protected void storeKeyIfNeeded(String key, boolean userRelated) {
        // Keys written to a logged user's preferences are not tracked. User-related writes made
        // while nobody is logged in land in the default preferences and are tracked like other
        // default keys.
        if (userRelated && userProvider != null && userProvider.hasLoggedUser()) {
            return;
        }
        // Trace with stored 'a:::b:::': key 'a' matches the first check, 'b' matches the middle
        // check, and 'c' matches none, so the entry becomes 'a:::b:::c:::'.
        String storedKeys = getDefaultPrefs().getString(ALL_EXISTED_KEYS_KEY, "");

        /* key is at the beginning */
        if (storedKeys.startsWith(key + ALL_EXISTED_KEYS_SEPARATOR)) {
            return;
        }

        if (storedKeys.startsWith(ALL_EXISTED_KEYS_SEPARATOR + key)) {
            return;
        }

        /* key is somewhere in the middle */
        if (storedKeys.contains(ALL_EXISTED_KEYS_SEPARATOR + key + ALL_EXISTED_KEYS_SEPARATOR)) {
            return;
        }

        // Each new key is appended with a trailing separator, which keeps the middle check valid
        // for keys added after it.
        getDefaultPrefs().edit()
                .putString(ALL_EXISTED_KEYS_KEY, storedKeys + key + ALL_EXISTED_KEYS_SEPARATOR)
                .apply();
    }

    @Override
    public void putInt(String key, int val) {
        putInt(key, val, true);
    }

    @Override
    public void putIntAsync(String key, int val) {
        putIntAsync(key, val, true);
    }

    @Override
    public void putInt(String key, int val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        preferences.edit().putInt(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putIntAsync(String key, int val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        preferences.edit().putInt(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putBoolean(String key, boolean val) {
        putBoolean(key, val, true);
    }

    @Deprecated
    @Override
    public void putBoolean(String key, boolean val, boolean userRelated) {
        final SharedPreferences prefs;
        if (userRelated) {
            prefs = getUserPrefsOrDefault();
        } else {
            prefs = getDefaultPrefs();
        }

        prefs.edit().putBoolean(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putBooleanAsync(String key, boolean val, boolean userRelated) {
        final SharedPreferences prefs;
        if (userRelated) {
            prefs = getUserPrefsOrDefault();
        } else {
            prefs = getDefaultPrefs();
        }

        prefs.edit().putBoolean(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putBooleanAsync(List<String> keys, boolean val, boolean userRelated) {
        final SharedPreferences prefs;
        if (userRelated) {
            prefs = getUserPrefsOrDefault();
        } else {
            prefs = getDefaultPrefs();
        }

        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            // These keys are not passed to storeKeyIfNeeded, so they stay out of the tracked key
            // list.
            editor.putBoolean(key, val);
        }
        editor.apply();
    }

    @Override
    public void putString(String key, String val) {
        putString(key, val, true);
    }

    @Override
    public void putString(String key, String val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        preferences.edit().putString(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putChars(String key, char[] val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        if (preferences instanceof EncryptedPreferences) {
            ((EncryptedPreferences) preferences).putChars(key, val);
        } else {
            // Without encryption the chars are turned into a String by SecureChars and stored as a
            // plain string entry.
            preferences.edit().putString(key, SecureChars.toStringAtBoundary(val)).apply();
        }

        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putStringAsync(String key, String val) {
        putStringAsync(key, val, true);
    }

    @Override
    public void putStringAsync(String key, String val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        preferences.edit().putString(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    @Override
    public void putStringSet(String key, Set<String> val, boolean userRelated) {
        final SharedPreferences preferences;
        if (userRelated) {
            preferences = getUserPrefsOrDefault();
        } else {
            preferences = getDefaultPrefs();
        }

        preferences.edit().putStringSet(key, val).apply();
        storeKeyIfNeeded(key, userRelated);
    }

    protected List<String> getAllExistedKeysForDefaultConfigs() {
        String storedKeys = getStringBy(ALL_EXISTED_KEYS_KEY, false);
        // String.split drops trailing empty strings, so 'a:::b:::' yields [a, b]; an empty entry
        // yields an empty immutable list.
        return TextUtils.isEmpty(storedKeys)
                ? Collections.<String>emptyList()
                : Arrays.asList(storedKeys.split(ALL_EXISTED_KEYS_SEPARATOR));
    }

    protected SharedPreferences getUserPrefsOrDefault() {
        if (userProvider != null && userProvider.hasLoggedUser()) {
            // The current user is looked up for the default host given by multiServerProvider.
            final String host = multiServerProvider.getDefaultHost();
            return getUserPrefsOrDefault(userProvider.getCurrentUser(host));
        }

        return getDefaultPrefs();
    }

    protected SharedPreferences getUserPrefsOrDefault(User user) {
        if (user != null) {
            // User preferences are keyed by both login and server.
            return preferencesProvider.getUserRelated(user.getLogin(), user.getServer());
        }

        return getDefaultPrefs();
    }

    protected SharedPreferences getDefaultPrefs() {
        return preferencesProvider.getDefault();
    }

    @Override
    public void syncStateFromServer() throws StatusException {
        CustomFilterHelper.reset();

        // The stored hash is read from the current user's preferences, where the last successful
        // sync saved it. The expected hash comes from the default-host user and is empty when
        // there is no such user.
        final String currentHash = getStringBy("settings_hash");
        final String userHash;
        if (userProvider != null && userProvider.getCurrentDefaultHostUser() != null) {
            userHash = userProvider.getCurrentDefaultHostUser().getSettingsHash();
        } else {
            userHash = "";
        }

        log.toDebug(String.format("Settings current hash: '%s', user hash: '%s'",
                currentHash, userHash));

        // An empty stored hash always forces a request, even when the user hash is empty too; a
        // match reports SYNC_COMPLETED without any network call.
        if (!TextUtils.isEmpty(currentHash) && currentHash.equals(userHash)) {
            final String server = multiServerProvider.getDefaultHost();
            notifyStatusChanged(server, Resource.SETTINGS, SyncStatus.SYNC_COMPLETED);
        } else {
            final String server = multiServerProvider.getDefaultHost();
            RequestTransmissionHolder request = networkManager
                    .getRequestBuilder(server)
                    .setCommand(NetCommands.SETTINGS_SYNC)
                    .setResponseType(ServerConfig.class)
                    .build();

            // The listener keeps the userHash captured now and saves it as settings_hash only
            // after the response is applied, so a failed sync leaves the old hash in place and the
            // next call sends the request again.
            SyncServerSettingsStateListener listener = new SyncServerSettingsStateListener(userHash);
            request.addStateChangedListener(listener);
            request.addTransmissionFinishedListener(listener);

            sendRequest(request);
        }
    }

    @Override
    public void addUserConfigChangedListener(UserConfigChangedListener listener) {
        // Only one shared listener is registered, on the preferences current at the first add;
        // later adds only join the list. clear unregisters it from the preferences current at that
        // later time.
        if (sharedPrefsChangedListener == null) {
            sharedPrefsChangedListener = new SharedPrefsChangedListener();
            getUserPrefsOrDefault().registerOnSharedPreferenceChangeListener(sharedPrefsChangedListener);
        }

        userConfigChangedListeners.add(listener);
    }

    @Override
    public void addServerConfigsSavedListener(ServerConfigsSavedListener listener) {
        serverConfigsSavedListeners.add(listener);
    }

    @Override
    public void remove(String key, boolean userRelated) {
        final SharedPreferences prefs;
        if (userRelated) {
            prefs = getUserPrefsOrDefault();
        } else {
            prefs = getDefaultPrefs();
        }

        // The key is not removed from the tracked key list, so copyAllDefaultSettings still copies
        // an empty string for a removed default key.
        prefs.edit().remove(key).apply();
    }

    @Override
    public void clear() {
        // After this, the next addUserConfigChangedListener call registers a fresh shared
        // listener.
        if (sharedPrefsChangedListener != null) {
            getUserPrefsOrDefault().unregisterOnSharedPreferenceChangeListener(sharedPrefsChangedListener);
            sharedPrefsChangedListener = null;
        }

        serverConfigsSavedListeners.clear();
        userConfigChangedListeners.clear();
    }

    class SharedPrefsChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A key listener fires only on an exact key match; several listeners may share a key,
            // and each of them is called.
            for (UserConfigChangedListener listener : userConfigChangedListeners) {
                if (listener.getKey().equals(key)) {
                    listener.onConfigChanged();
                }
            }
        }
    }

    class SyncServerSettingsStateListener implements Transmission.TransmissionStateListener,
            Transmission.TransmissionFinishedListener {

        /**
         * The user settings hash captured when the request was built, saved as settings_hash once
         * the sync succeeds.
         */
        private String hash;

        public SyncServerSettingsStateListener(String hash) {
            this.hash = hash;
        }

        @Override
        public void stateChanged(Transmission.State state) {
            // Only RUNNING is reported; other states change nothing here.
            if (state == Transmission.State.RUNNING) {
                final String host = multiServerProvider.getDefaultHost();
                notifyStatusChanged(host, Resource.SETTINGS, SyncStatus.SYNC_IN_PROGRESS);
            }
        }

        @Override
        public void percentCompletedChanged(int p) {
        }

        @Override
        public void completed(Object result) {
            // Success cancels any retry job scheduled by an earlier interrupted sync.
            SettingsSyncFailedJobCleaner settingsSyncFailedJobCleaner = jobsProvider.getSettingsSyncFailedJobCleaner();
            settingsSyncFailedJobCleaner.cancel();

            ServerConfig data = (ServerConfig) result;
            Map<String, Object> serverConfig = data.getServerConfig();
            
            // Get existing server config keys from previous syncs
            Set<String> allServerKeys = getStoredServerConfigKeys();
            Set<String> newServerKeys = new HashSet<>();
            
            // Add all new keys from this sync
            for (Object key : serverConfig.keySet()) {
                newServerKeys.add(key.toString());
            }
            
            // Update the stored list of all server keys (cumulative)
            allServerKeys.addAll(newServerKeys);
            
            // Save the updated list-> for next sync session
            saveServerConfigKeys(allServerKeys);
            
            // The old count is the union minus this sync's keys: previous {a, b} and new {b, c}
            // give total 3, new 2 and old 1, the old one being a.
            log.toDebug(String.format("#105829::Server config sync - old keys: %d, new keys: %d, total: %d", 
                allServerKeys.size() - newServerKeys.size(), 
                newServerKeys.size(), 
                allServerKeys.size()));
            
            // Remove ALL server-synced user settings at the START of sync
            removeUserRelatedServerSettings(allServerKeys);
            
            // Copy all default settings to user specific preferences
            setUpUserDefaultSettings();
            
            // Set default values for overtime settings
            putInt("overtime_threshold", -1);
            putInt("overtime_co_id", -1);
            putInt("overtime_form_id", -1);
            
            // Process and save all server config keys and values
            for (Object key : serverConfig.keySet()) {
                Object value = serverConfig.get(key);
                // A null or empty value leaves the key absent from the user preferences, and no
                // type-specific write follows.
                if (value == null || value.toString().isEmpty()) {
                    // Remove settings that are not set (user-related)
                    remove(key.toString(), true);
                }

                if (value == null || value.toString().isEmpty()) {
                    continue;
                }

                final boolean isUserRelated = true;
                
                // Integer and Boolean keep their types, arrays and collections become a string
                // set, and anything else, Long included, is saved as text.
                if (value instanceof Integer) {
                    putInt(key.toString(), (int) value);
                } else if (value instanceof Boolean) {
                    putBoolean(key.toString(), (boolean) value);
                } else if (isCollection(value)) {
                    // A set drops duplicate elements and their order, e.g. [1, 1, 2] is saved as
                    // {'1', '2'}.
                    Set<String> stringSet = new HashSet<>(castToStringList(convertToList(value)));
                    log.toDebug(String.format("#74067::Saving collection key '%s' with %d items: %s",
                            key.toString(), stringSet.size(), stringSet));
                    putStringSet(key.toString(), stringSet, isUserRelated);
                } else {
                    putString(key.toString(), value.toString());
                }
                
                // Store some settings to default (application-wide) too
                storeToDefaultSettingsIfNeeded(key, value);
            }
            
            // Save server settings hash for future checks
            putString("settings_hash", hash);
            
            // Notify listeners about server config changes
            for (ServerConfigsSavedListener listener : serverConfigsSavedListeners) {
                listener.onServerConfigsSaved();
            }
            
            // Notify that sync is complete
            final String host = multiServerProvider.getDefaultHost();
            notifyStatusChanged(host, Resource.SETTINGS, SyncStatus.SYNC_COMPLETED);
            // Posted after the SYNC_COMPLETED status, carrying this listener as its source.
            eventBus.post(new SettingsListDownloadedEvent(this));
        }

        /**
         * Clear ALL server-synced user settings at the START of a sync session
         * This removes all settings from the previous sync (using the persistent list)
         */
        private void removeUserRelatedServerSettings(Set<String> serverKeys) {
            // Each key is removed only from the user preferences; with nobody logged in, those are
            // the default preferences.
            log.toDebug(String.format("#105829::Removing %d server settings keys", serverKeys.size()));
            
            // Clear all server settings using the full list of keys from previous syncs
            for (String key : serverKeys) {
                if (containsBy(key, true)) {
                    log.toDebug(String.format("#105829::Removing server key: %s", key));
                    remove(key, true);
                } else {
                    log.toDebug(String.format("#105829::Server key not found: %s", key));
                }
            }
        }
        
        /**
         * Get the stored list of server config keys from previous syncs
         */
        private Set<String> getStoredServerConfigKeys() {
            // The list is read from the user preferences, so each login and server pair keeps its
            // own key history.
            String savedKeys = getStringBy(SERVER_CONFIG_KEYS, true);
            Set<String> keys = new HashSet<>();
            if (!TextUtils.isEmpty(savedKeys)) {
                try {
                    // Empty pieces are skipped, e.g. 'a::::::b' splits into ['a', '', 'b'] and
                    // yields {a, b}.
                    String[] keyArray = savedKeys.split(ALL_EXISTED_KEYS_SEPARATOR);
                    for (String key : keyArray) {
                        if (!TextUtils.isEmpty(key)) {
                            keys.add(key);
                        }
                    }
                    log.toDebug(String.format("#105829::Loaded %d saved server keys", keys.size()));
                } catch (Exception e) {
                    log.toError(String.format("#105829::Error loading server keys: %s", e.getMessage()));
                }
            }
            return keys;
        }
        
        /**
         * Save the complete list of server config keys for next sync
         */
        private void saveServerConfigKeys(Set<String> keys) {
            // Joins without a trailing separator, e.g. {a, b} gives 'a:::b' or 'b:::a', in HashSet
            // order.
            StringBuilder sb = new StringBuilder();
            for (String key : keys) {
                if (sb.length() > 0) {
                    sb.append(ALL_EXISTED_KEYS_SEPARATOR);
                }
                sb.append(key);
            }

            // Written to the user preferences; with nobody logged in it lands in the defaults and
            // is tracked there as well.
            putString(SERVER_CONFIG_KEYS, sb.toString());
            log.toDebug(String.format("#105829::Saved %d server keys for next sync", keys.size()));
        }
        
        /**
         * Check if an object is a collection (array or collection type)
         */
        private boolean isCollection(Object obj) {
            // Primitive arrays count too, because isArray is true for them.
            boolean result = obj.getClass().isArray() || obj instanceof Collection;
            if (result) {
                log.toDebug(String.format("#105829::isCollection=true for type: %s", obj.getClass().getName()));
            }
            return result;
        }
        
        /**
         * Convert an array or collection to a List
         */
        private List<?> convertToList(Object obj) {
            List<?> list = new ArrayList<>();
            if (obj.getClass().isArray()) {
                // Arrays.asList gives a fixed-size view over the array, while collections are
                // copied into a new list.
                list = Arrays.asList((Object[]) obj);
            } else if (obj instanceof Collection) {
                list = new ArrayList<>((Collection<?>) obj);
            }
            return list;
        }

        /**
         * Safely cast a List<?> to List<String>
         * Converts each element to string if it's not null
         */
        private List<String> castToStringList(List<?> objects) {
            List<String> strings = new ArrayList<>(objects.size());
            for (Object obj : objects) {
                // Null elements stay null, e.g. [1, 'x', null] becomes ['1', 'x', null].
                strings.add(obj != null ? obj.toString() : null);
            }
            return strings;
        }

        /**
         * Store specific server settings to default (application-wide) settings too
         */
        private void storeToDefaultSettingsIfNeeded(Object key, Object value) {
            // The casts require an Integer for number_of_attempts and packet_size and a Boolean
            // for password_security; any other type throws ClassCastException out of completed
            // after the user-level value has been saved.
            if (key.toString().equals("number_of_attempts")) {
                // Written with userRelated false, so the value also goes to the default
                // preferences and joins the tracked key list.
                putInt(key.toString(), (int) value, false);
            }

            if (key.toString().equals("password_security")) {
                putBoolean(key.toString(), (boolean) value, false);
            }

            if (key.toString().equals("packet_size")) {
                putInt(key.toString(), (int) value, false);
            }
        }

        @Override
        public void interrupted(StatusException ex) {
            // The failure is always logged, whatever happens to the status below.
            log.toError(ex);
            final String host = multiServerProvider.getDefaultHost();

            // A retry job and WAITING_FOR_SYNC happen only when a user is logged in and this is
            // not that user's first login on the default host; otherwise no status is sent.
            if (userProvider != null && userProvider.hasLoggedUser()
                    && !userProvider.isLoggedFirstTime(host, userProvider.getCurrentUser(host).getLogin())) {

                SettingsSyncFailedJobScheduler settingsSyncFailedJobScheduler = jobsProvider.getSettingsSyncFailedJobScheduler();
                settingsSyncFailedJobScheduler.execute();

                notifyStatusChanged(host, Resource.SETTINGS, SyncStatus.WAITING_FOR_SYNC);
            }
        }
    }
}
