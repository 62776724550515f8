/*
 * Gives Koin a factory function, taking a scope and parameters, that produces a
 * ResourceSyncJobProviderAdapter.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.ResourceSyncJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ResourceSyncJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters,
    ResourceSyncJobProviderAdapter> {
  /**
   * The adapter takes no constructor arguments, so each call yields a new instance without
   * touching the scope.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): ResourceSyncJobProviderAdapter =
      ResourceSyncJobProviderAdapter(
      )
}
