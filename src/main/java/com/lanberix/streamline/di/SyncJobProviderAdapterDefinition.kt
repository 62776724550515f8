/*
 * Gives Koin a factory function, taking a scope and parameters, that produces a
 * SyncJobProviderAdapter.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.SyncJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SyncJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters,
    SyncJobProviderAdapter> {
  /**
   * The adapter is constructed with no arguments, so the scope is never consulted.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): SyncJobProviderAdapter =
      SyncJobProviderAdapter(
      )
}
