/*
 * Gathers string keys for settings and stored state so every reader and writer of a value uses one
 * shared spelling. At runtime the stored value matters, not the constant name, and several differ:
 * CONFIG_KEY_FRAGMENTS_LIMIT holds "settingHistoryAmount" and
 * CONFIG_KEY_QUICK_SEARCH_MIN_QUERY_LENGTH_LOCAL holds "settingQuickSearchCharsNumber", so search
 * by value when tracing a setting.
 */
package com.lanberix.common.constants;

/**
 * Because these values serve as lookup keys, changing one makes anything saved under the old
 * string unreachable through the new key, so keep the values stable.
 */
public class ConfigKeys {
    public static final String CONFIG_KEY_SETTINGS_HASH = "settings_hash";
    public static final String CONFIG_KEY_LOGOUT_CONTROL = "logout_control";
    public static final String CONFIG_KEY_LANGUAGE = "settingLanguage";
    public static final String CONFIG_KEY_DATA_CACHING_TEST = "settingDataCachingTest";
    public static final String CONFIG_PASSWORD_RECOVERY = "password_recovery";

    public static final String CONFIG_KEY_MODEL_SYNC_EXCLUDE = "model_sync_exclude";
    public static final String CONFIG_KEY_LAST_CO_INSTANCES_SYNC_START = "last_co_instances_sync_start_time";
    public static final String CONFIG_KEY_QUICK_SEARCH_DELAY_LOCAL = "settingQuickSearchInputDelay";
    public static final String CONFIG_KEY_QUICK_SEARCH_MIN_QUERY_LENGTH_LOCAL = "settingQuickSearchCharsNumber";
    public static final String CONFIG_KEY_ROUTE_INSTALL_PARAMS = "route_application_install_params";
    public static final String CONFIG_KEY_SHOW_ROUTE = "show_route";
    public static final String CONFIG_KEY_SHOW_ROUTE_PARAMS = "show_route_params";
    public static final String CONFIG_KEY_FRAGMENTS_LIMIT = "settingHistoryAmount";
    public static final String CONFIG_PINNED_CERTIFICATES = "settingPinnedCertificates";
    public static final String KEY_SAVE_PHOTO_ORIG_SIZE = "save_photo_orig_size";
    public static final String CONFIG_OLD_DATABASE_VERSION = "config_database_version_code";
    public static final String CONFIG_VERSION_CODE = "config_current_version_code";
    public static final String FIRST_ALREADY_START_APP_VERSION = "first_already_start_app_version";
    public static final String CONFIG_CO_ENGINE = "co_engine";

    public static final String KEY_TIME_CO_NOTIFICATIONS_CHECK = "time_co_notifications_check";

    public static final String KEY_TOKEN = "device_token";

    /**
     * The three overtime keys share the overtime_ prefix and name a form id, a co id and a sent
     * time.
     */
    public static final String CONFIG_KEY_OVERTIME_FORM_ID = "overtime_form_id";
    public static final String CONFIG_KEY_OVERTIME_CO_ID = "overtime_co_id";
    public static final String CONFIG_KEY_OVERTIME_FORM_SENT_TIME = "overtime_form_sent_time";
}
