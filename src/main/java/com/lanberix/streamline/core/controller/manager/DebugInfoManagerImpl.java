/*
 * Sends a stopwatch timing, tagged by the caller, to a given host as an asynchronous network
 * request, but only while an approved user is logged in.
 */
package com.lanberix.streamline.core.controller.manager;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.DebugInfoManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.json.parameters.StopwatchParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;

public class DebugInfoManagerImpl implements DebugInfoManager {
    protected final Logger log = LoggerFactory.getLogger(DebugInfoManagerImpl.class);

    /**
     * Both collaborators are fetched from the injector when this object is constructed, so they
     * must already be registered at that point.
     */
    protected NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
    protected UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);

    @Override
    public void postStopwatch(String host, String tag, long stopwatchTime) {
        // Without an approved logged-in user, the report is dropped silently rather than queued
        // for later.
        if (!userProvider.hasApprovedLoggedUser()) {
            return;
        }

        StopwatchParameters params = new StopwatchParameters(tag, stopwatchTime);
        RequestTransmissionHolder request = networkManager.getRequestBuilder(host)
                .setCommand(NetCommands.STOPWATCH_REPORT)
                .setRequestParameters(params)
                .build();
        // The method returns without waiting for the request. Nothing from the send reaches the
        // caller.
        networkManager.executeAsync(request);
    }
}
