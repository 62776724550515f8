/*
 * Builds a Context whose resources use the language the user picked, rather than the device
 * locale. makeLocalizedContext gets the locale from getLocaleName, which reads the stored language
 * once through getStoredLanguage and then keeps the result. It also keeps the preferences provider
 * it creates on the first read. Both are cached per instance.
 */
package com.lanberix.streamline.ui.activity

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.lanberix.streamline.core.controller.PreferencesProvider
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.parser.ConfigParser
import java.util.Locale

class ContextModifier {

    /**
     * Filled on the first getLocaleName call and never cleared, so later changes to the stored
     * language do not reach this instance.
     */
    private var localeName: String? = null
    private var preferencesProvider: PreferencesProvider? = null

    @Suppress("DEPRECATION")
    fun makeLocalizedContext(context: Context): ContextWrapper {
        val resources = context.resources
        // This is the resources' own Configuration object, so the steps below change it in place
        // as well as using it to build the new context.
        val configuration: Configuration = resources.configuration

        val localeToSwitchTo = makeOverriddenLocale(context)

        val localizedContext: Context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val localeList = LocaleList(localeToSwitchTo)
            // Also changes the process-wide default locale list, not just this context.
            LocaleList.setDefault(localeList)
            configuration.setLocales(localeList)
        } else {
            configuration.locale = localeToSwitchTo
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            localizedContext = context.createConfigurationContext(configuration)
        } else {
            // Before N_MR1 the existing resources are updated directly, and the same context is
            // wrapped.
            resources.updateConfiguration(configuration, resources.displayMetrics)
            localizedContext = context
        }

        return ContextWrapper(localizedContext)
    }

    fun getLocaleName(context: Context): String {
        var name = localeName
        if (name == null) {
            name = makeLocaleName(context)
            localeName = name
        }
        return name
    }

    private fun makeLocaleName(context: Context): String {
        val language: String = getStoredLanguage(context)
        return Converter.getLocaleNameByLanguage(language)
    }

    fun getStoredLanguage(context: Context): String {
        // Lookup order is the "settingLanguage" preference, then the same key from ConfigParser if
        // it is a String, then an empty string.
        return getPreferenceProvider(context).default.getString("settingLanguage", null)
            ?: (ConfigParser().getConfig(context, "settingLanguage") as? String)
            ?: ""
    }

    private fun getPreferenceProvider(context: Context): PreferencesProvider {
        var provider = preferencesProvider
        if (provider == null) {
            provider = PreferencesProviderImpl(context)
            preferencesProvider = provider
        }
        return provider
    }

    private fun makeOverriddenLocale(context: Context): Locale {
        return Locale(getLocaleName(context))
    }
}
