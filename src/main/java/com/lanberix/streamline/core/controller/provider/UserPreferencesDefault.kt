/*
 * Implements UserPreferences by forwarding each read and write to the ConfigProviderImpl instance
 * that DependencyInjector returns, looked up again on every call. The class keeps no state of its
 * own, so all behaviour, including when the Async writes complete, comes from ConfigProviderImpl.
 */
package com.lanberix.streamline.core.controller.provider

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.domain.common.UserPreferences

class UserPreferencesDefault : UserPreferences {
    override fun putStringAsync(key: String, value: String) {
        DependencyInjector.getInstance(ConfigProviderImpl::class.java).putStringAsync(key, value)
    }

    /**
     * Unlike getInt and getLong, this getter takes only a key and passes no second argument to the
     * provider.
     */
    override fun getString(key: String): String = DependencyInjector.getInstance(ConfigProviderImpl::class.java).getStringBy(key)

    override fun putIntAsync(key: String, value: Int) {
        DependencyInjector.getInstance(ConfigProviderImpl::class.java).putIntAsync(key, value)
    }

    /**
     * The second argument is handed unchanged to getIntBy, and getLongBy below does the same.
     */
    override fun getInt(key: String, value: Int): Int = DependencyInjector.getInstance(ConfigProviderImpl::class.java).getIntBy(key, value)

    override fun putLongAsync(key: String, value: Long) {
        DependencyInjector.getInstance(ConfigProviderImpl::class.java).putLongAsync(key, value)
    }

    override fun getLong(key: String, value: Long): Long =
        DependencyInjector.getInstance(ConfigProviderImpl::class.java).getLongBy(key, value)

    override fun getBoolean(key: String): Boolean = DependencyInjector.getInstance(ConfigProviderImpl::class.java).getBoolBy(key)


}
