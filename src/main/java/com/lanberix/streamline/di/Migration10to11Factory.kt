/*
 * Koin definition for Migration10to11Impl. It resolves the Android Context and MultiServerProvider
 * from the calling scope, makes a logger tagged with the migration class, and passes all three to
 * the constructor.
 */
package com.lanberix.streamline.di

import android.content.Context
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration10to11Impl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration10to11Factory : (Scope, DefinitionParameters) -> Migration10to11Impl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration10to11Impl {
        val context = scope.get<Context>()
        // The logger is made by LoggerFactory, not resolved through Koin.
        val logger: Logger = LoggerFactory.getLogger(Migration10to11Impl::class.java)
        val multiServerProvider = scope.get<MultiServerProvider>()
        return Migration10to11Impl(context, logger, multiServerProvider)
    }

}
