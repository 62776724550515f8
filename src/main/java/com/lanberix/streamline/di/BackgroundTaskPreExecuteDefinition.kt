/*
 * Koin definition that builds BackgroundTaskPreExecuteUseCaseDefault from a logger for that class
 * and the running Android application.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.service.BackgroundTaskPreExecuteUseCaseDefault

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BackgroundTaskPreExecuteDefinition : (Scope, DefinitionParameters) -> BackgroundTaskPreExecuteUseCaseDefault {
    /**
     * The cast requires the application held by Koin to be a StreamlineApplication, and a
     * ClassCastException is thrown otherwise; androidApplication() needs Koin started with an
     * Android context.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BackgroundTaskPreExecuteUseCaseDefault =
        BackgroundTaskPreExecuteUseCaseDefault(LoggerFactory.getLogger(BackgroundTaskPreExecuteUseCaseDefault::class.java), scope.androidApplication() as StreamlineApplication)
}
