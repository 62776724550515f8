/*
 * Gives Koin a factory function, taking a scope and parameters, that produces a
 * TicketsSyncJobProviderAdapter.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.TicketsSyncJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TicketsSyncJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters,
    TicketsSyncJobProviderAdapter> {
  /**
   * Nothing is taken from the scope, and each call creates a new adapter.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): TicketsSyncJobProviderAdapter =
      TicketsSyncJobProviderAdapter()
}
