/*
 * Koin definition for Migration12to13Impl. It takes Context and MultiServerProvider from the scope
 * and a class-tagged logger, and ignores the definition parameters.
 */
package com.lanberix.streamline.di

import android.content.Context
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration12to13Impl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration12to13Factory : (Scope, DefinitionParameters) -> Migration12to13Impl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration12to13Impl {
        val context = scope.get<Context>()
        val logger: Logger = LoggerFactory.getLogger(Migration12to13Impl::class.java)
        // If the scope has no MultiServerProvider definition, Koin throws here and the migration
        // is never built.
        val multiServerProvider = scope.get<MultiServerProvider>()
        return Migration12to13Impl(context, logger, multiServerProvider)
    }

}
