/*
 * Carries the connection and language settings across an update in two steps. beforeUpdateMC reads
 * them from the provider's preferences (appPrefs) and copies them into the Android default
 * SharedPreferences (defaultPrefs). Later, onSetupDefaultSettings moves the old per-user
 * preference files and writes the saved values back through ConfigProvider. beforeUpdateMC must
 * run first; otherwise defaultPrefs lacks the keys and each restore step is skipped. All
 * collaborators come from DependencyInjector when the object is constructed.
 */
package com.lanberix.streamline.core.controller.delegate

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.PreferencesProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl
import com.lanberix.streamline.domain.Logger
import java.io.File
import java.util.Locale

class SettingsMigration {
    private val logger: Logger = LoggerFactory.getLogger(SettingsMigration::class.java)

    private val configProvider: ConfigProvider
    val preferencesProvider: PreferencesProvider

    val context: Context
    /**
     * Backup store: written by beforeUpdateMC, read by onSetupDefaultSettings and its restore
     * helpers.
     */
    private val defaultPrefs: SharedPreferences
    private val appPrefs: SharedPreferences
    /**
     * Marks old per-user preference files by name and is stripped again in getLoginAndHost.
     */
    private val OLD_USER_PREFERENCES_PREFIX = "default_preferences_"

    /**
     * Context must be assigned first, because PreferencesProviderImpl and
     * getDefaultSharedPreferences both take it, and appPrefs comes from preferencesProvider.
     */
    init {
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        context = DependencyInjector.getInstance(Context::class.java)
        preferencesProvider = PreferencesProviderImpl(context)
        defaultPrefs =
            PreferenceManager.getDefaultSharedPreferences(context)
        appPrefs = preferencesProvider.default
    }

    fun beforeUpdateMC() {
        logger.toTrace("Start backup settings")
        // A missing key is backed up as its default (false, "", 0, or true for HTTPS). The restore
        // helpers later skip "" and 0, but both booleans are restored whatever their value.
        val multiServers: Boolean = appPrefs.getBoolean("settingMultipleServers", false)
        logger.toTrace(String.format("multiServers =%s", multiServers))
        val defaultHost = appPrefs.getString("settingHost", "")
        logger.toTrace(String.format("defaultHost = %s", defaultHost))
        val defaultPort: Int = appPrefs.getInt("settingPort", 0)
        logger.toTrace(String.format(Locale.US, "defaultPort = %d", defaultPort))
        val hostSecond = appPrefs.getString("settingHostSecond", "")
        logger.toTrace(String.format("hostSecond = %s", hostSecond))
        val portSecond: Int = appPrefs.getInt("settingPortSecond", 0)
        logger.toTrace(String.format(Locale.US, "portSecond = %d", portSecond))
        val hostSecondDisplay = appPrefs.getString("settingHostSecondDisplayName", "")
        logger.toTrace(String.format("hostSecondDisplay = %s", hostSecondDisplay))
        val hostThird = appPrefs.getString("settingHostThird", "")
        logger.toTrace(String.format("hostThird = %s", hostThird))
        val portThird: Int = appPrefs.getInt("settingPortThird", 0)
        logger.toTrace(String.format(Locale.US, "portThird = %d", portThird))
        val hostThirdDisplay = appPrefs.getString("settingHostThirdDisplayName", "")
        logger.toTrace(String.format("hostThirdDisplay = %s", hostThirdDisplay))
        val sslOn: Boolean = appPrefs.getBoolean("settingUseHTTPS", true)
        logger.toTrace(String.format("sslOn =%s", sslOn))
        val language = appPrefs.getString("settingLanguage", "")
        logger.toTrace(String.format("language = %s", language))
        // All keys go in one edit; apply updates the in-memory values at once and writes them to
        // disk in the background.
        defaultPrefs.edit()
            .putBoolean("settingMultipleServers", multiServers)
            .putString("settingHost", defaultHost)
            .putInt("settingPort", defaultPort)
            .putString("settingHostSecond", hostSecond)
            .putInt("settingPortSecond", portSecond)
            .putString("settingHostSecondDisplayName", hostSecondDisplay)
            .putString("settingHostThird", hostThird)
            .putInt("settingPortThird", portThird)
            .putString("settingHostThirdDisplayName", hostThirdDisplay)
            .putBoolean("settingUseHTTPS", sslOn)
            .putString("settingLanguage", language)
            .apply()
    }

    fun onSetupDefaultSettings() {
        logger.toTrace("Restore settings")
        // Old per-user files are moved before any value is restored.
        renameUserPrefsFiles()
        // Booleans are restored whenever the key exists, even when false, unlike strings and ints.
        if (defaultPrefs.contains("settingMultipleServers")) {
            val multiServers: Boolean = defaultPrefs.getBoolean("settingMultipleServers", false)
            logger.toTrace(String.format("Restore multiServers, value = %s", multiServers))
            configProvider.putBoolean("settingMultipleServers", multiServers, false)
        }
        restoreString("settingHost")
        restoreInt("settingPort")
        restoreString("settingHostSecond")
        restoreInt("settingPortSecond")
        restoreString("settingHostSecondDisplayName")
        restoreString("settingHostThird")
        restoreInt("settingPortThird")
        restoreString("settingHostThirdDisplayName")
        if (defaultPrefs.contains("settingUseHTTPS")) {
            val sslOn: Boolean = defaultPrefs.getBoolean("settingUseHTTPS", true)
            logger.toTrace(String.format("Restore sslOn, value = %s", sslOn))
            configProvider.putBoolean("settingUseHTTPS", sslOn, false)
        }
        restoreString("settingLanguage")
    }

    private fun restoreString(key: String) {
        // Example: settingHost saved as "" is skipped, while a non-empty host is written to
        // ConfigProvider.
        if (defaultPrefs.contains(key) && defaultPrefs.getString(key, "")!!.length > 0) {
            val value = defaultPrefs.getString(key, "")
            logger.toTrace(String.format("Restore %s, value = %s", key, value))
            configProvider.putString(key, value, false)
        }
    }

    private fun restoreInt(key: String) {
        // Example: settingPort saved as 0 is skipped, while 8080 is written to ConfigProvider.
        if (defaultPrefs.contains(key) && defaultPrefs.getInt(key, 0) != 0) {
            val value: Int = defaultPrefs.getInt(key, 0)
            logger.toTrace(String.format("Restore %s, value = %s", key, value))
            configProvider.putInt(key, value, false)
        }
    }

    private fun renameUserPrefsFiles() {
        // Nothing happens if shared_prefs under the app data directory is missing, is not a
        // directory, or cannot be listed.
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        if (prefsDir.exists() && prefsDir.isDirectory) {
            val fileNames = prefsDir.list() ?: return
            for (fileName in fileNames) {
                if (isOldUserRelatedPrefsFile(fileName)) {
                    // "default_preferences_user1_srv.xml" becomes "default_preferences_user1_srv",
                    // the name handed to copyOldUserPrefs.
                    val baseFileName = fileName.removeSuffix(".xml")
                    val loginAndHost = getLoginAndHost(baseFileName)
                    val login = loginAndHost.first
                    val server = loginAndHost.second
                    preferencesProvider.copyOldUserPrefs(baseFileName, login, server)
                    // The old file is deleted only after copyOldUserPrefs returns; the result of
                    // delete is not checked.
                    File(prefsDir, fileName).delete()
                }
            }
        }
    }

    private fun isOldUserRelatedPrefsFile(fileName: String): Boolean =
        fileName.startsWith(OLD_USER_PREFERENCES_PREFIX)

    private fun getLoginAndHost(fileName: String): Pair<String, String> {
        // Example: "default_preferences_user1_srv" gives ("user1", "srv"). The last "_" separates
        // login and server. A name with no "_" after the prefix throws IndexOutOfBoundsException.
        val userData = fileName.removePrefix(OLD_USER_PREFERENCES_PREFIX)
        // Because the last "_" is used, a login may itself contain underscores: "a_b_srv" gives
        // ("a_b", "srv"), while a server name cannot.
        val splitAt = userData.lastIndexOf('_')
        return Pair(userData.substring(0, splitAt), userData.substring(splitAt + 1))
    }
}
