/*
 * Builds a ConnectToDatabaseUseCaseDefault for Koin by resolving its database service and its two
 * repositories from the scope doing the resolving.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.db.DatabaseService
import com.lanberix.streamline.domain.repository.COReportsRepository
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository
import com.lanberix.streamline.domain.usecase.ConnectToDatabaseUseCaseDefault

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConnectToDatabaseUseCaseDefinition :
  (Scope, DefinitionParameters) -> ConnectToDatabaseUseCaseDefault
{
  override fun invoke(scope: Scope, it: DefinitionParameters): ConnectToDatabaseUseCaseDefault {
    // Each dependency is looked up by type alone, with no qualifier and no parameters, and the
    // passed DefinitionParameters are ignored, so Koin throws if any of the three types is
    // unregistered.
    return ConnectToDatabaseUseCaseDefault(
      scope.get<DatabaseService>(null, null),
      scope.get<COReportsRepository>(null, null),
      scope.get<GlobalScriptsRepository>(null, null),
    )
  }
}
