/*
 * Implements SyncRecordUseCase by handing the server, model and record ids to
 * CustomInstanceProviderImpl, and logs any exception instead of letting it reach the caller.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.usecase.SyncRecordUseCase

class SyncRecordUseCaseDefault(private val log: Logger) : SyncRecordUseCase {
    override suspend fun syncRecords(ids: List<Int>, model: Int, server: String) {
        try {
            // The provider is looked up on every call, and ids is passed as a new mutable copy
            // rather than the caller's list.
            DependencyInjector
                .getInstance(CustomInstanceProviderImpl::class.java)
                .syncInstancesFor(server, ids.toMutableList(), model)
        } catch (e: Exception) {
            log.toError(e)
        }
    }
}
