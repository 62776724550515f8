/*
 * Starts the core background sync through the login provider, then asks the main menu, if it
 * exists, to refresh its sync status.
 */
package com.lanberix.streamline.jobs.login;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;

public class LoginJobImpl implements LoginJob {

    @Override
    public void execute() {
        final LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);
        // If this throws, the exception leaves execute and the menu refresh is skipped.
        loginProvider.startCoreBackgroundSync();
        updateSyncStatusInMainMenu();

    }

    /**
     * Guarded by containsSingleton, so getInstance runs only for an existing presenter. Refresh
     * errors are logged and not rethrown.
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
