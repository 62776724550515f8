/*
 * Builds Migration9to10Impl for Koin from the scope's Context, MultiServerProvider and
 * DeviceService and a logger named after the migration class; the definition parameters are not
 * read.
 */
package com.lanberix.streamline.di

import android.content.Context
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration9to10Impl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.providers.MultiServerProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration9to10Factory : (Scope, DefinitionParameters) -> Migration9to10Impl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration9to10Impl {
        val context = scope.get<Context>()
        val logger: Logger = LoggerFactory.getLogger(Migration9to10Impl::class.java)
        val multiServerProvider = scope.get<MultiServerProvider>()
        val deviceService = scope.get<DeviceService>()
        // The four arguments follow the constructor order: context, logger, provider, device
        // service.
        return Migration9to10Impl(context, logger, multiServerProvider, deviceService)
    }

}
