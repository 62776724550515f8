/*
 * Gives Koin a factory function, taking a scope and parameters, that produces a
 * SendPositionsJobProviderAdapter.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.SendPositionsJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SendPositionsJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters,
    SendPositionsJobProviderAdapter> {
  /**
   * This needs nothing from the scope, and each call returns a newly constructed adapter.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): SendPositionsJobProviderAdapter =
      SendPositionsJobProviderAdapter()
}
