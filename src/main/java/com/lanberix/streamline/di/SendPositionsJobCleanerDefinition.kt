/*
 * Turns the SendPositionsTaskRunner found in a Koin scope into a SendPositionsJobCleanerDefault,
 * serving as the definition function for that type.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.SendPositionsJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SendPositionsTaskRunner

import kotlin.jvm.functions.Function2

internal object SendPositionsJobCleanerDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, SendPositionsJobCleanerDefault> {
    /**
     * Only the scope is read; the definition parameters play no part in the result.
     */
    override fun invoke(_scope: org.koin.core.scope.Scope, _params: org.koin.core.parameter.DefinitionParameters): SendPositionsJobCleanerDefault = SendPositionsJobCleanerDefault(
        _scope.get<SendPositionsTaskRunner>()
    )
}
