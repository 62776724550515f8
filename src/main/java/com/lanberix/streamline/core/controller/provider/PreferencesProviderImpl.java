/*
 * Hands out SharedPreferences stores. Four fixed stores are built once in the constructor, and one
 * store per login and server host pair is created on first request and kept in userPrefs. Each
 * store is an EncryptedPreferences on API 28 and above and a SecurePreferences below that.
 * getUserRelated, copyOldUserPrefs and isUserPreferencesFile all depend on the "user_preferences"
 * file names that getUserRelatedPrefsFileName builds. The fixed getters lock on this object and
 * the per-user map is guarded by prefsLock, so the two never block each other.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.data.utils.EncryptionUtils;
import com.securepreferences.SecurePreferences;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesProviderImpl extends BaseProviderImpl implements PreferencesProvider {
    private static final String PREFERENCES_NAME = "default_preferences";
    private static final String PREFERENCES_USER_PREFIX = "user_preferences";
    private static final String PREFERENCES_GLOBAL_NAME = "global_preferences";
    private static final String PREFERENCES_CO_RECORDS_BACKUP_NAME = "co_records_backup_preferences";
    private static final String PREFERENCES_CO_META_BACKUP_NAME = "co_meta_backup_preferences";

    /**
     * Guards the check-then-put on userPrefs, which a ConcurrentHashMap alone would not make
     * atomic. Java monitors are reentrant, so copyOldUserPrefs can call getUserRelated while
     * already holding this lock.
     */
    private final Object prefsLock = new Object();
    protected final Context context;
    protected final SharedPreferences globalPrefs;
    protected final SharedPreferences defaultPrefs;
    protected final SharedPreferences coRecordsBackupPrefs;
    protected final SharedPreferences coMetaBackupPrefs;
    protected Map<String, SharedPreferences> userPrefs;

    public PreferencesProviderImpl(Context context) {
        super(PreferencesProviderImpl.class);
        this.context = context;

        this.globalPrefs = makeEncryptedPreferences(context, "gl", PREFERENCES_GLOBAL_NAME);
        this.defaultPrefs = makeEncryptedPreferences(context, "p", PREFERENCES_NAME);
        this.coRecordsBackupPrefs = makeEncryptedPreferences(context, "br", PREFERENCES_CO_RECORDS_BACKUP_NAME);
        this.coMetaBackupPrefs = makeEncryptedPreferences(context, "bm", PREFERENCES_CO_META_BACKUP_NAME);

        this.userPrefs = new ConcurrentHashMap<>(3);
    }

    /**
     * The second argument is passed unchanged to whichever constructor is chosen. Each fixed store
     * gets its own value here, while per-user stores always get "p".
     */
    private SharedPreferences makeEncryptedPreferences(Context context, String p, String preferencesName) {
        // Check build.version for >= 28
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new EncryptedPreferences(context, p, preferencesName);
        } else {
            return new SecurePreferences(context, p, preferencesName);
        }
    }

    @Override
    public synchronized SharedPreferences getGlobal() {
        return globalPrefs;
    }

    @Override
    public synchronized SharedPreferences getDefault() {
        return defaultPrefs;
    }

    @Override
    public synchronized SharedPreferences getCORecordsBackup() {
        return coRecordsBackupPrefs;
    }

    @Override
    public synchronized SharedPreferences getCOMetaBackup() {
        return coMetaBackupPrefs;
    }

    @Override
    public SharedPreferences getUserRelated(String userLogin, String serverHost) {
        // The name is computed outside the lock because it only hashes its inputs. A null login or
        // host fails here in getShortSHA1.
        String prefName = getUserRelatedPrefsFileName(userLogin, serverHost);

        synchronized (prefsLock) {
            putNewUserPrefIfNeed(prefName);

            return userPrefs.get(prefName);
        }
    }

    private void putNewUserPrefIfNeed(String prefName) {
        SharedPreferences preferences = userPrefs.get(prefName);

        // A store is created only for a missing entry, so repeated calls for the same pair return
        // the same instance.
        if(preferences == null){
            String name = "Secure";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                preferences = new EncryptedPreferences(context, "p", prefName);
                name = "Encrypted";
            } else {
                preferences = new SecurePreferences(context, "p", prefName);
            }

            log.toDebug(String.format("Put to user prefs a new '%s' with name '%s'", name, prefName));
            userPrefs.put(prefName, preferences);
        }
    }

    private String getShortSHA1(String input, int shortSize) {
        // The cut length is bounded by the input's length, not the hash's. For example, a login of
        // "ab" gives min(7, 2) = 2, so only two hash characters go into the name.
        int size = Math.min(shortSize, input.length());
        return EncryptionUtils.getSHA1(input).substring(0, size);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isUserPreferencesFile(String fileName) {
        // Returns false for null. Any name that begins with the prefix counts.
        return fileName != null && fileName.startsWith(PREFERENCES_USER_PREFIX);
    }

    @Override
    public void copyOldUserPrefs(String fileName, String userLogin, String serverHost) {
        synchronized (prefsLock) {
            // Called for its side effect of creating and caching the wrapped store for this pair
            // before the file is written.
            getUserRelated(userLogin, serverHost);
            String preferencesFileName = getUserRelatedPrefsFileName(userLogin, serverHost);

            // The file is opened through the Context under the same name rather than through the
            // cached wrapper, so values are written exactly as they are read from the old file.
            SharedPreferences userRelatedPrefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor newEditor = userRelatedPrefs.edit();
            SharedPreferences oldPrefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

            // Values of types not listed below are skipped, and a key already present in the
            // target is overwritten.
            for (Map.Entry<String, ?> entry : oldPrefs.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof String) {
                    newEditor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    newEditor.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    newEditor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    newEditor.putFloat(key, (Float) value);
                } else if (value instanceof Long) {
                    newEditor.putLong(key, (Long) value);
                } else if (value instanceof Set<?>) {
                    @SuppressWarnings("unchecked")
                    Set<String> stringSet = (Set<String>) value;
                    newEditor.putStringSet(key, stringSet);
                }
            }

            // apply() commits in the background, so the copy may not be on disk when this method
            // returns.
            newEditor.apply();
        }
    }

    private String getUserRelatedPrefsFileName(String userLogin, String serverHost) {
        String login = getShortSHA1(userLogin, 7);
        String host = getShortSHA1(serverHost, 7);

        // Example: hashes cut to "abc1234" and "def5678" give "user_preferences_abc1234_def5678".
        return String.format("%s_%s_%s", PREFERENCES_USER_PREFIX, login, host);
    }
}
