/*
 * Koin definition function that returns a new ModelViewActionsRetrieverDefault.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.ModelViewActionsRetrieverDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ModelViewActionsRetrieverDefinition :
    Function2<Scope, DefinitionParameters, ModelViewActionsRetrieverDefault> {
    /**
     * Neither the scope nor the parameters are read, because the retriever takes no constructor
     * arguments.
     */
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ModelViewActionsRetrieverDefault = ModelViewActionsRetrieverDefault()
}
