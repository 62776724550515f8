/*
 * Builds a SyncRecordUseCaseDefault for Koin. It takes nothing from the scope and only needs a
 * logger named after the use-case class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.SyncRecordUseCaseDefault

import kotlin.jvm.functions.Function2

internal object SyncRecordUseCaseDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, SyncRecordUseCaseDefault> {
    /**
     * Neither the scope nor the parameters are read, so construction depends only on the logger
     * factory.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): SyncRecordUseCaseDefault = SyncRecordUseCaseDefault(
        LoggerFactory.getLogger(SyncRecordUseCaseDefault::class.java)
    )
}
