/*
 * Gives Koin a JSEnvironmentBuilderCreatorDefault, built around the JSEnvironmentDelegateCreator
 * that the current scope resolves.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.js.JSEnvironmentBuilderCreatorDefault
import com.lanberix.streamline.domain.js.JSEnvironmentDelegateCreator
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JSEnvironmentBuilderCreatorDefaultDefinition : Function2<Scope, DefinitionParameters,
    JSEnvironmentBuilderCreatorDefault> {
  /**
   * The delegate creator must be registered in the scope. If it is not, Koin's get fails and no
   * builder creator is returned.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): JSEnvironmentBuilderCreatorDefault =
      JSEnvironmentBuilderCreatorDefault(p1.get<JSEnvironmentDelegateCreator>(),)
}
