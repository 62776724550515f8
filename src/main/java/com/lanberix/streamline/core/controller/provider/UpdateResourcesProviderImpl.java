/*
 * Base for providers that send network requests and report progress while syncing resources.
 * sendRequest passes a request holder to the injected network manager and logs any
 * StatusException. It rethrows the exception only when isLoggingFirstTime says the current user on
 * the default host is logging in for the first time; otherwise the failure is swallowed.
 * notifyStatusChanged puts a host, resource and SyncStatus into an event and posts it on the event
 * bus, with this provider as the source. All four collaborators are filled in through @Dependency
 * injection, so they are unset until the injector has processed the instance.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;

public class UpdateResourcesProviderImpl extends BaseProviderImpl {
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;

    /**
     * Passes the owning provider's class to the base constructor; it is protected, so only
     * subclasses create instances.
     */
    protected UpdateResourcesProviderImpl(Class<?> providerParentClass) {
        super(providerParentClass);
    }

    protected void notifyStatusChanged(String host, Resource resource, SyncStatus status) {
        ResourceUpdateStatus updateStatus = new ResourceUpdateStatus(host, resource, status);
        ResourceUpdateStatusEvent event = new ResourceUpdateStatusEvent(this, updateStatus);
        eventBus.post(event);
    }

    /**
     * Callers see a StatusException only during a first login; in every other case the call
     * returns normally after the error is logged, so callers cannot tell failure from success.
     */
    protected void sendRequest(RequestTransmissionHolder requestHolder) throws StatusException {
        try {
            networkManager.execute(requestHolder);
        } catch (StatusException ex) {
            log.toError(ex);
            if (isLoggingFirstTime()) {
                throw ex;
            }
        }
    }

    /**
     * Returns false when there is no user provider, no logged user, or no current user for the
     * default host, so any of these makes sendRequest swallow errors.
     */
    protected boolean isLoggingFirstTime() {
        if (userProvider == null) {
            return false;
        }

        // The default host is used, not the host the failing request was sent to.
        String host = multiServerProvider.getDefaultHost();
        if (!userProvider.hasLoggedUser()) {
            return false;
        } else {
            User currentUser = userProvider.getCurrentUser(host);
            return currentUser != null && userProvider.isLoggedFirstTime(host, currentUser.getLogin());
        }
    }
}
