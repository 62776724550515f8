/*
 * Hands each run to the event provider singleton, resolved from the injector on every execute,
 * which performs the background sync.
 */
package com.lanberix.streamline.jobs.sync;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;

public class SyncJobImpl implements SyncJob{

    @Override
    public void execute() {
        EventProvider eventProvider=DependencyInjector.getInstance(EventProviderImpl.class);
        eventProvider.backgroundSync();
    }
}
