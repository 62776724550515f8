/*
 * Koin definition for Migration8to9Impl. Besides Context, MultiServerProvider and a class-tagged
 * logger, it also resolves a DeviceService from the scope, so that service must be defined
 * wherever this migration is created.
 */
package com.lanberix.streamline.di

import android.content.Context
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration8to9Impl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.providers.MultiServerProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration8to9Factory : (Scope, DefinitionParameters) -> Migration8to9Impl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration8to9Impl {
        val context = scope.get<Context>()
        val logger: Logger = LoggerFactory.getLogger(Migration8to9Impl::class.java)
        val multiServerProvider = scope.get<MultiServerProvider>()
        // If no DeviceService is registered, Koin fails here and no migration instance is
        // returned.
        val deviceService = scope.get<DeviceService>()
        return Migration8to9Impl(context, logger, multiServerProvider, deviceService)
    }

}
