/*
 * Fetches onto the device each compilation an activity can create that is not yet saved locally,
 * then calls the network manager's forced transmit. The whole pass is gated on the user having the
 * scheduler feature; without it nothing is fetched or sent. Providers come from the dependency
 * injector on each call, so no state is kept between runs.
 */
package com.lanberix.streamline.core.controller.delegate

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.entity.Feature
import com.lanberix.streamline.core.model.ActivityEvent
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.net.NetworkManagerImpl

class SyncCompilationsForOffline {

    companion object {
        val log: Logger = LoggerFactory.getLogger(SyncCompilationsForOffline::class.java)
    }

    fun sync() {

        val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)

        if (!userProvider.isFeatureAllowed(Feature.SCHEDULER)) {
            log.toTrace("Do not sync offline compilations, scheduler feature is turned off")
            return
        }

        log.toTrace("Start sync offline compilations")

        val compilationProvider = DependencyInjector.getInstance(CompilationProviderImpl::class.java)
        val streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl::class.java)
        val networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java)

        for(activity : ActivityEvent in streamlineResourceProvider.activities) {
            // Activities without a compilation or without create rights are skipped, and a failing
            // compilation is only logged so the loop goes on to the next.
            if (activity.compilation != null && activity.isCanCreate) {
                if (!compilationProvider.isSavedLocally(activity.compilation.id)) {
                    try {
                        compilationProvider.forceSyncCompilation(activity.compilation.id)
                    } catch (e : Exception) {
                        log.toError(e)
                    }
                }
            }
        }

        // Runs after the loop even when some compilation syncs threw.
        networkManager.forceTransmitRequestsAsync()
    }
}
