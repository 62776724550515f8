/*
 * Gives Koin a factory function, taking a scope and parameters, that produces a
 * SettingsSyncFailedJobProviderAdapter.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.SettingsSyncFailedJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingsSyncFailedJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters,
    SettingsSyncFailedJobProviderAdapter> {
  /**
   * The no-argument constructor means this definition has no dependencies to resolve, and each
   * call creates a new adapter.
   */
  override fun invoke(p1: Scope, p2: DefinitionParameters): SettingsSyncFailedJobProviderAdapter =
      SettingsSyncFailedJobProviderAdapter()
}
