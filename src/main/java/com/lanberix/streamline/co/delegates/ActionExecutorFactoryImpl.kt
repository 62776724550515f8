/*
 * Chooses the action executor implementation from the co_engine configuration value.
 */
package com.lanberix.streamline.co.delegates

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.Global
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl

@Global
class ActionExecutorFactoryImpl : ActionExecutorFactory {

    private val configProvider: ConfigProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
    /**
     * Read from configuration on each access, so every create call sees the current setting.
     */
    private val coEngine: String
        get() = configProvider.getStringBy("co_engine")

    override fun create(server: String): CustomActionExecutor {
        // Only the exact string 1.0 selects CustomActionExecutor; any other value gives
        // PlasticineActionExecutor.
        return when(coEngine) {
            "1.0" -> CustomActionExecutor(server)
            else -> PlasticineActionExecutor(server)
        }
    }
}
