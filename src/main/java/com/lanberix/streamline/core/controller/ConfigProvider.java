package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.User;

import java.util.List;
import java.util.Set;

public interface ConfigProvider {

    /**
     * onConfigChanged receives no value, so a listener reads the current value through the getters
     * itself.
     */
    interface UserConfigChangedListener {

        String getKey();

        void onConfigChanged();
    }

    interface ServerConfigsSavedListener {

        void onServerConfigsSaved();
    }

    /**
     * This interface offers no way to remove a listener once it has been added.
     */
    void addUserConfigChangedListener(UserConfigChangedListener userConfigChangedListener);

    void addServerConfigsSavedListener(ServerConfigsSavedListener serverConfigsSavedListener);

    void syncStateFromServer() throws StatusException;

    boolean getBoolBy(String key);

    boolean getBoolBy(String key, boolean defaultValue);

    boolean getBoolBy(String key, boolean defaultValue, boolean isDefault);

    boolean getBoolBy(String key, boolean defaultValue, User user);

    /**
     * Unlike the async variants, the documented putBoolean notifies even when the value is
     * unchanged.
     */
    void putBoolean(String key, boolean value);

    /**
     * Saves into config and notifies about config change
     * @param key Key
     * @param value Boolean
     * @param isDefault boolean
     */
    @Deprecated
    void putBoolean(String key, boolean value, boolean isDefault);

    /**
     * Saves into config and notifies about config change only when the value is changed
     * @param key Key
     * @param value Boolean
     * @param isDefault boolean
     */
    void putBooleanAsync(String key, boolean value, boolean isDefault);

    /**
     * Applies the same value and isDefault flag to every key in the list.
     */
    void putBooleanAsync(List<String> key, boolean value, boolean isDefault);

    int getIntBy(String key);

    int getIntBy(String key, int defaultValue);

    int getIntBy(String key, int defaultValue, boolean isDefault);

    void putInt(String key, int value);

    void putInt(String key, int value, boolean isDefault);

    void putIntAsync(String key, int value);

    void putIntAsync(String key, int value, boolean userRelated);

    long getLongBy(String key, long defaultValue);

    long getLongBy(String key, long defaultValue, boolean isDefault);

    long getLongBy(String key);

    void putLong(String key, long value);

    void putLong(String key, long value, boolean isDefault);

    void putLongAsync(String key, long value);

    void putLongAsync(String key, long value, boolean userRelated);

    String getStringBy(String key);

    String getStringBy(String key, boolean isDefault);

    String getStringBy(String key, User user);

    void putString(String key, String value);

    void putString(String key, String value, boolean isDefault);

    /**
     * Saves into config and notifies about config change only when the value is changed
     * @param key Key
     * @param value String
     */
    void putStringAsync(String key, String value);

    /**
     * Saves into config and notifies about config change only when the value is changed
     * @param key Key
     * @param value String
     * @param isDefault boolean
     */
    void putStringAsync(String key, String value, boolean isDefault);

    /**
     * char[] rather than String lets a caller overwrite the contents after use.
     */
    char[] getCharsBy(String key, boolean isDefault);

    void putChars(String key, char[] value, boolean isDefault);

    Set<String> getStringSetBy(String key, boolean isDefault);

    void putStringSet(String key, Set<String> value, boolean isDefault);

    /**
     * Sets up default values into configs
     */
    void setUpDefaultSettings();

    /**
     * Deletes all-users default values from configs
     */
    void deleteAllDefaultSettings();

    /**
     * Sets up all-users default user-related values into configs
     */
    void setUpUserDefaultSettings();

    /**
     * Deletes all non-all-users user-related values from configs
     */
    void deleteAllUsersSettings();

    /**
     * Removal is scoped by isDefault, the same flag the getters and putters take.
     */
    void remove(String key, boolean isDefault);

    void clear();

    boolean containsBy(String key);

    boolean containsBy(String key, User user);

    boolean containsBy(String key, boolean isDefault);
}
