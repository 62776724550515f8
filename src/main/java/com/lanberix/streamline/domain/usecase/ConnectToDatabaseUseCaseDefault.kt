/*
 * Connects the database service to the given server, then initialises the CO reports repository
 * and then the global scripts repository. Both repositories are initialised only after connect
 * returns, so an exception from connect skips both inits and reaches the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.db.DatabaseService
import com.lanberix.streamline.domain.repository.COReportsRepository
import com.lanberix.streamline.domain.repository.GlobalScriptsRepository

class ConnectToDatabaseUseCaseDefault(
    private val databaseService: DatabaseService,
    private val coReportsRepository: COReportsRepository,
    private val globalScriptsRepository: GlobalScriptsRepository
) : ConnectToDatabaseUseCase {

    override fun onConnectToMainDatabase(server: String) {
        databaseService.connect(server)
        coReportsRepository.init()
        globalScriptsRepository.init()
    }
}
