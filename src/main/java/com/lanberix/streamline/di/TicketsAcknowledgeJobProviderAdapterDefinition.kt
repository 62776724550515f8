/*
 * Gives Koin a factory function, taking a scope and parameters, that produces a
 * TicketsAcknowledgeJobProviderAdapter.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.TicketsAcknowledgeJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TicketsAcknowledgeJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters,
    TicketsAcknowledgeJobProviderAdapter> {
  /**
   * No dependencies are resolved here. Each invocation returns a freshly constructed adapter
   * instance.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): TicketsAcknowledgeJobProviderAdapter =
      TicketsAcknowledgeJobProviderAdapter()
}
