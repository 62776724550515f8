/*
 * Syncs journal fields for each available server whose session can be used, then refreshes the
 * sync status shown in the main menu. Dependencies are looked up from the injector on each execute
 * call.
 */
package com.lanberix.streamline.jobs.journal;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.managers.JournalManager;
import com.lanberix.streamline.co.managers.JournalManagerImpl;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.domain.Logger;

public class JournalSyncJobImpl implements JournalSyncJob {
    private static final Logger log = LoggerFactory.getLogger(JournalSyncJobImpl.class);

    @Override
    public void execute() {
        JournalManager journalManager = DependencyInjector.getInstance(JournalManagerImpl.class);
        MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        // A server with no current user, or whose session status is not approved, is skipped with
        // an error log. The remaining servers are still synced.
        for (String server: multiServerProvider.getAllAvailableHosts()) {
            if (userProvider.getCurrentUser(server) == null || !userProvider.isSessionWithApprovedStatus(server)) {
                log.toError(String.format("Do not sync journals for %s", server));
                continue;
            }
            // An exception here is not caught, so it stops the loop and skips the menu refresh
            // below.
            journalManager.syncJournalFields(server);
        }
        updateSyncStatusInMainMenu();
    }

    /**
     * Calls the presenter only when its singleton already exists, and logs any failure instead of
     * throwing.
     */
    private void updateSyncStatusInMainMenu() {
        if (DependencyInjector.containsSingleton(MainMenuPresenterImpl.class)) {
            try {
                MainMenuPresenter presenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);

                presenter.refreshSyncResourcesStatus();
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).toError(e);
            }
        }
    }
}
