package com.lanberix.streamline.core.helper;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.co_core.field.CFIntegerType;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigHelper {

    private static final String KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL = "settingSchedulerTrackingInterval";
    private static final String KEY_SCHEDULER_UPDATE_INTERVAL_SERVER = "scheduler_update_interval";

    private static final String KEY_ALLOW_CHANGE_SETTINGS = "allow_to_change_search_settings";

    private static final String KEY_PACKET_KILOBYTES_LIMIT_LOCAL = "settingPacketSize";
    private static final String KEY_PACKET_KILOBYTES_LIMIT_SERVER = "packet_size";

    private static final String KEY_CUSTOM_RECORD_UPDATE_INTERVAL = "custom_record_update_interval";
    private static final String KEY_ATTACHMENT_MAX_SIZE_LOCAL = "settingAttachmentMaxSize";
    private static final String KEY_ATTACHMENT_MAX_SIZE_SERVER = "max_file_size_upload";

    private static final String KEY_DEFAULT_IMEI_LOCAL = "settingDefaultIMEI";
    private static final String KEY_DEFAULT_IMEI_SERVER = "default_imei_value";

    private static final String KEY_USE_DEFAULT_IMEI_LOCAL = "settingUseDefaultIMEI";
    private static final String KEY_USE_DEFAULT_IMEI_SERVER = "default_imei_activation";

    private static final String KEY_DEBUG_MODE = "settingDebugMode";

    private static final String KEY_VAR_TYPES = "var_types";
    private static final String KEY_INTEGER = "integer";
    private static final String KEY_TYPE = "type";
    private static final String KEY_RANGE = "range";

    /**
     * Determines scheduler update interval value. Time is in minutes.
     * @param configProvider config provider to retrieve value
     * @return scheduler update interval. Time is in minutes.
     */
    public static int getSchedulerUpdateIntervalInMinutes(ConfigProvider configProvider) {
        // A positive server value wins. -1 marks it missing, and zero or a negative value also
        // falls back to the local setting, which defaults to 15 minutes.
        int updateInterval = configProvider.getIntBy(KEY_SCHEDULER_UPDATE_INTERVAL_SERVER,
                -1);
        if (updateInterval <= 0) {
            updateInterval = configProvider.getIntBy(KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL, 15);
        }

        return updateInterval;
    }

    /**
     * Checks debug mode status.
     * @return {@code true} if debug mode is enabled, otherwise {@code false}.
     */
    public static boolean isDebugModeTurnedOn() {
        return DependencyInjector.getInstance(ConfigProviderImpl.class).getBoolBy(KEY_DEBUG_MODE, false, false);
    }

    /**
     * Checks whether current QuickSearchSettings can be changed by user or not.
     * @return {@code true} if user is able to change quick search settings, otherwise {@code false}
     */
    public static boolean isAllowedToChangeQuickSearchSettings() {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        return isAllowedToChangeQuickSearchSettings(configProvider);
    }

    /**
     * Checks whether current QuickSearchSettings can be changed by user or not.
     * If configuration key can not be obtained {@code true} will be returned.
     * @param configProvider used to obtain {@link #KEY_ALLOW_CHANGE_SETTINGS} value.
     * @return {@code true} if user is able to change quick search settings, otherwise {@code false}
     */
    public static boolean isAllowedToChangeQuickSearchSettings(ConfigProvider configProvider) {
        // A missing key yields true, so users may change quick search settings unless the key says
        // false.
        return configProvider.getBoolBy(KEY_ALLOW_CHANGE_SETTINGS, true);
    }

    /**
     * Retrieves maximum data packet size.
     * @param configProvider provides packet size value
     * @return value of {@code packet_size}. Value is in Bytes.
     */
    public static int getPacketSizeInBytes(ConfigProvider configProvider) {
        // Same server-then-local fallback as the scheduler interval. Values are kilobytes, so the
        // local default 100 gives 102400 bytes.
        int packetSizeLimitInKiloBytes = configProvider.getIntBy(KEY_PACKET_KILOBYTES_LIMIT_SERVER, -1);
        if(packetSizeLimitInKiloBytes <= 0) {
            packetSizeLimitInKiloBytes = configProvider.getIntBy(KEY_PACKET_KILOBYTES_LIMIT_LOCAL, 100);
        }

        return packetSizeLimitInKiloBytes * 1024;
    }

    /**
     * Determines custom record update interval for which custom records should be synced with server.
     * @return update interval in minutes
     */
    public static int getCustomInstancesSyncIntervalInMinutes() {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        return getCustomInstancesSyncIntervalInMinutes(configProvider);
    }

    /**
     * Determines custom record update interval for which custom records should be synced with server.
     * @param configProvider provider to determine interval value
     * @return update interval in minutes
     */
    public static int getCustomInstancesSyncIntervalInMinutes(ConfigProvider configProvider) {
        // A positive server value wins; otherwise the local setting is used, defaulting to 5
        // minutes.
        int syncIntervalInMinutes = configProvider.getIntBy(KEY_CUSTOM_RECORD_UPDATE_INTERVAL, -1);

        if (syncIntervalInMinutes <= 0) {
            syncIntervalInMinutes = configProvider.getIntBy("settingCOUpdateInterval", 5);
        }

        return syncIntervalInMinutes;
    }

    /**
     * Determines limit of attachment size.
     * @param configProvider provides limit value
     * @return returns attachment size limit for single attachment in megabytes
     */
    public static int getAttachmentSizeLimitInMegabytes(ConfigProvider configProvider) {
        // A positive server value wins; otherwise the local setting is used, defaulting to 20
        // megabytes.
        int fileSizeLimit = configProvider.getIntBy(KEY_ATTACHMENT_MAX_SIZE_SERVER, -1);

        if (fileSizeLimit <= 0) {
            fileSizeLimit = configProvider.getIntBy(KEY_ATTACHMENT_MAX_SIZE_LOCAL,
                    20);
        }

        return fileSizeLimit;
    }

    /**
     * Determines whether default IMEI is used or not
     * @param configProvider provider that will be used to retrieve keys value
     * @param user user instance to specify config value for user only
     * @return {@code true} if default IMEI should be used, {@code false} otherwise
     */
    public static boolean useDefaultIMEI(ConfigProvider configProvider, User user) {
        // The per-user server key wins whenever it exists, even when it holds false. The local
        // setting is read only when that key is absent.
        if (configProvider.containsBy(KEY_USE_DEFAULT_IMEI_SERVER, user)) {
            return configProvider.getBoolBy(KEY_USE_DEFAULT_IMEI_SERVER, false, user);
        } else {
            return configProvider.getBoolBy(KEY_USE_DEFAULT_IMEI_LOCAL);
        }
    }

    /**
     * Obtains default IMEI
     * @param configProvider provider that will be used to retrieve keys value
     * @param user user instance to specify config value for user only
     * @return value of default IMEI
     */
    public static String getDefaultIMEI(ConfigProvider configProvider, User user) {
        // Same precedence as useDefaultIMEI: if the per-user server key is present, its value is
        // returned as is.
        if (configProvider.containsBy(KEY_DEFAULT_IMEI_SERVER, user)) {
            return configProvider.getStringBy(KEY_DEFAULT_IMEI_SERVER, user);
        } else {
            return configProvider.getStringBy(KEY_DEFAULT_IMEI_LOCAL);
        }
    }

    /**
     * Determines version of CO Engine
     * @param configProvider config provider that will be used for engine determination
     * @return value of engine
     */
    public static float getCoEngine(ConfigProvider configProvider) {
        // Any failure to read or parse co_engine, including a missing value, yields engine 1. For
        // example, "2" gives 2.0 and "abc" gives 1.
        try {
            return Float.parseFloat(configProvider.getStringBy("co_engine"));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Determines version of CO Engine
     * @return value of engine
     */
    public static float getCoEngine() {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        return getCoEngine(configProvider);
    }

    /**
     * Checks is CO Engine 1 is used or not.
     * @return {@code true} if engine1 is used, otherwise {@code false}
     */
    public static boolean isCo1() {
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

        return isCo1(configProvider);
    }

    /**
     * Checks is CO Engine 1 is used or not.
     * @param configProvider config provider that will be used for engine determination
     * @return {@code true} if engine1 is used, otherwise {@code false}
     */
    public static boolean isCo1(ConfigProvider configProvider) {
        // Below 2 counts as engine 1, so the fallback value 1 from getCoEngine selects engine 1.
        return getCoEngine(configProvider) < 2;
    }

    /**
     * Checks is CO Engine 2 is used or not.
     * @param configProvider config provider that will be used for engine determination
     * @return {@code true} if engine2 is used, otherwise {@code false}
     */
    public static boolean isCo2(ConfigProvider configProvider) {
        // Strictly greater than 1, so the fallback value 1 never selects engine 2.
        return getCoEngine(configProvider) > 1;
    }

    /**
     * Reads the integer range from the var_types JSON, expected as an "integer" object with "type"
     * and a two-element "range". Returns defaultValue when the stored type differs from
     * integerType's lower-cased name, and also on any missing key, cast failure or short range,
     * since every exception is swallowed.
     */
    public static long getIntBorder(CFIntegerType integerType, BorderType borderType, long defaultValue) {
        try {
            String jsonString = DependencyInjector.getInstance(ConfigProviderImpl.class).getStringBy(KEY_VAR_TYPES);

            Map<String, Object> varTypes = Converter.mapFromJSON(jsonString, String.class, Object.class);
            Map<String, Object> integers = (Map<String, Object>) varTypes.get(KEY_INTEGER);

            if (integers.get(KEY_TYPE).toString().equals(integerType.name().toLowerCase())) {
                // Range elements are used as Double, and any other element type throws on access,
                // which also yields defaultValue. longValue truncates fractions, so 10.9 becomes
                // 10.
                List<Double> limits = (ArrayList<Double>) integers.get(KEY_RANGE);

                return (borderType.equals(BorderType.MIN)) ? limits.get(0).longValue() : limits.get(1).longValue();
            }
        } catch (Exception ignored) { }

        return defaultValue;
    }

    /**
     * Return app locale name
     * @return app locale name
     */
    public static String getLocaleName(){
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        return getLocaleName(configProvider);
    }

    /**
     * Return app locale name
     * @param configProvider Instance of ConfigProvider
     * @return app locale name
     */
    public static String getLocaleName(ConfigProvider configProvider){
        String lang = configProvider.getStringBy("settingLanguage", false);
        return Converter.getLocaleNameByLanguage(lang);
    }
}
