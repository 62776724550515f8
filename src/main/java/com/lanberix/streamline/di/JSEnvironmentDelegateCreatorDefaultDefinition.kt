/*
 * Gives Koin a factory function, taking a scope and parameters, that produces a
 * JSEnvironmentDelegateCreatorDefault.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.JSEnvironmentDelegateCreatorDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JSEnvironmentDelegateCreatorDefaultDefinition : Function2<Scope, DefinitionParameters,
    JSEnvironmentDelegateCreatorDefault> {
  /**
   * The constructor takes no arguments, so this definition depends on nothing else in the scope
   * and builds a new creator on each call.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): JSEnvironmentDelegateCreatorDefault =
      JSEnvironmentDelegateCreatorDefault(
      )
}
