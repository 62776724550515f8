/*
 * Runs a background auto-save by giving the work to the event provider that the injector supplies.
 */
package com.lanberix.streamline.jobs.autosave;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;

public class AutoSaveJobImpl implements AutoSaveJob {

    @Override
    public void execute() {
        // The provider is looked up again on each execute call, not stored, so whatever instance
        // the injector holds at that moment is used.
        EventProvider eventProvider = DependencyInjector.getInstance(EventProviderImpl.class);
        eventProvider.backgroundAutoSave();
    }
}
