/*
 * Restarts every started media transfer, but only when the current connection is one the
 * connectivity rules allow for file transfer. Otherwise it does nothing.
 */
package com.lanberix.streamline.jobs.media;

import android.content.Context;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.utils.Connectivity;

public class RestartMediaJobImpl implements RestartMediaJob {

    @Override
    public void execute() {
        NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        Context context = DependencyInjector.getInstance(Context.class);
        // Checked again on every run, so a run on a connection that is not allowed simply returns.
        boolean allowedConnection = Connectivity.isCurrentConnectionAllowedForFileTransfer(context);
        if (allowedConnection)
            networkManager.restartAllStartedMedia();
    }
}
