/*
 * Gives Koin a factory function, taking a scope and parameters, that produces an
 * AutoSaveJobProviderAdapter.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.AutoSaveJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AutoSaveJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, AutoSaveJobProviderAdapter> {
  /**
   * Each call builds a new adapter with no arguments, so nothing is read from the scope.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): AutoSaveJobProviderAdapter = AutoSaveJobProviderAdapter(
      )
}
