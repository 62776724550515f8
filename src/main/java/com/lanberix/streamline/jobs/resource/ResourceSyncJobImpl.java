/*
 * Pulls resource state from the server through the injected resource provider with the false flag.
 * A StatusException from the sync is caught and logged, so execute returns normally and the caller
 * never sees the failure.
 */
package com.lanberix.streamline.jobs.resource;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;

public class ResourceSyncJobImpl implements ResourceSyncJob {
    @Override
    public void execute() {
        StreamlineResourceProvider provider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        try {
            provider.syncStateFromServer(false);
        } catch (StatusException e) {
            // The logger is looked up only on the failure path.
            Logger log = LoggerFactory.getLogger(ResourceSyncJobImpl.class);
            log.toError(e);
        }
    }

}
