/*
 * Runs a background custom-object sync over every available server, and a class-wide flag lets
 * only one run proceed at a time. For each host in turn, sync flushes pending requests, syncs
 * privileges, seeds an added server on first use, refreshes the user instance and metadata, posts
 * a change event and starts the global scripts, then flushes again. The run stops early when the
 * user goes offline or background sync is no longer allowed. The flag is always cleared afterwards
 * and the main menu's sync status is refreshed.
 */
package com.lanberix.streamline.jobs.cosync;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co_js.JSUserHelper;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptsSynchronizer;
import com.lanberix.streamline.events.CustomObjectListChanged;
import com.lanberix.streamline.net.NetworkManagerImpl;

public class COFullSyncJobImpl implements COFullSyncJob {
    private static final Logger log = LoggerFactory.getLogger(COFullSyncJobImpl.class);

    /**
     * Static, so every instance shares it. It is set only under the class lock, and volatile makes
     * the unlocked reset in the finally block visible to other threads.
     */
    private static volatile boolean syncInProgress = false;

    private COProvider coProvider;
    private CustomObjectPrivilegeProvider privilegeProvider;
    private UserProvider userProvider;
    private NetworkManager networkManager;
    private UpdateAppManager updateManager;
    private MultiServerProvider multiServerProvider;
    private GlobalScriptsSynchronizer globalScriptsSynchronizer;

    @Override
    public void execute() {
        // Must run first, because the canSyncCOInBackground check below dereferences coProvider,
        // which is null until init assigns it.
        init();
        if (coProvider.canSyncCOInBackground()) {
            // Check and set happen under the class lock, so two overlapping runs cannot both see
            // false and both sync. The loser returns before the try, so it neither clears the flag
            // nor refreshes the menu.
            synchronized (COFullSyncJobImpl.class) {
                if (syncInProgress) {
                    log.toDebug("Ignore CO sync iteration");
                    return;
                }

                syncInProgress = true;
            }
            // Any exception from sync other than StatusException ends the host loop here and is
            // only logged. The finally block still clears the flag, so later runs are not blocked
            // for good.
            try {
                sync();
            } catch (Exception e) {
                log.toError(e);
            } finally {
                syncInProgress = false;
                updateSyncStatusInMainMenu();
            }
            log.toDebug("End CO sync");
        } else {
            log.toDebug("Ignore CO sync iteration");
        }
    }

    private void init() {
        privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        updateManager = DependencyInjector.getInstance(UpdateAppManager.class);
        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
        globalScriptsSynchronizer = useCaseProvider.getGlobalScriptsSynchronizer();
    }

    private void sync() {
        final String defaultHost = multiServerProvider.getDefaultHost();
        // A break on any of the checks below abandons every remaining host for this run, including
        // the closing flush for the current host.
        for (String host : multiServerProvider.getAllAvailableHosts()) {
            log.toDebug(String.format("Start CO sync for %s", host));

            transmitCurrentRequests(host, true);
            // Stops the whole run if the user is logged out, is logging out, has no internet, or a
            // new APK is downloading.
            if (!isUserOnline()) {
                break;
            }

            // A StatusException from any step below is logged and skips only the rest of this
            // host. The loop then carries on with the closing flush and the next host.
            try {
                privilegeProvider.syncCustomObjectPrivileges(host);
                // Checked again after the privilege sync, so a logout or lost connection during it
                // stops the run before the later steps.
                if (!isUserOnline()) {
                    break;
                }

                if (!host.equals(defaultHost)) {
                    //an added server has no local custom objects until its first sync after login
                    if (coProvider.getLocalCOList(host).isEmpty()) {
                        coProvider.syncCOForFirstLogin(host);
                    }
                }

                JSUserHelper.syncUserInstance(host);

                coProvider.syncFullMetaData(host);
                // The bus is looked up on each host. The event carries the host, which tells
                // listeners which server's list changed.
                LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
                eventBus.post(new CustomObjectListChanged(this, host));
                // Reached only when every earlier step for this host succeeded.
                globalScriptsSynchronizer.syncAsync(host);
            } catch (StatusException e) {
                log.toError(e);
            }

            // Blocking flush scoped to this host, run whether or not the try block failed.
            transmitCurrentRequests(host, false);

            // Checked for each host, so if background sync is turned off mid-run the run stops
            // before the next host.
            if (!coProvider.canSyncCOInBackground()) {
                break;
            }
        }
    }

    private boolean isUserOnline() {
        return userProvider.hasLoggedUser() && !userProvider.isLogoutInProgress()
                && networkManager.isInternetAvailable() && !updateManager.isNewAPKDownloading();
    }

    /**
     * The async flush is not tied to a server, while the blocking flush targets the given one. Any
     * exception is discarded, so a failed flush never interrupts the sync.
     */
    private void transmitCurrentRequests(String server, boolean async) {
        try {
            if (async)
                networkManager.forceTransmitRequestsAsync();
            else
                networkManager.forceTransmitRequests(server);
        } catch (Exception ignore) {
            // Ignore
        }
    }

    /**
     * getInstance is called only when the presenter singleton already exists. A refresh failure is
     * logged rather than thrown out of the finally block.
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
