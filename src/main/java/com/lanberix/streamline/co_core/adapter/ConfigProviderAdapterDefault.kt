/*
 * Maps the domain ConfigProvider onto the core ConfigProvider from the injector. Each getX call
 * becomes getXBy, with the key and any default passed on unchanged.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.domain.providers.ConfigProvider

/**
 * <h3>Class: ConfigProviderAdapterDefault</h3>
 */
internal class ConfigProviderAdapterDefault: ConfigProvider {
    /**
     * Two interfaces are named ConfigProvider, so the core one is written out in full here.
     */
    private val configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java) as com.lanberix.streamline.core.controller.ConfigProvider

    override fun getInt(key: String, defaultValue: Int): Int {
        return configProvider.getIntBy(key, defaultValue)
    }

    /**
     * Without a default argument, the result for an unknown key is left to the core provider.
     */
    override fun getBool(key: String): Boolean {
        return configProvider.getBoolBy(key)
    }

    override fun getBool(key: String, defaultValue: Boolean): Boolean {
        return configProvider.getBoolBy(key, defaultValue)
    }

    override fun getString(key: String): String {
        return configProvider.getStringBy(key)
    }
}
