/*
 * Re-pulls configuration state from the server. Execute returns at once when no internet is
 * available; otherwise it syncs state first and then forces request transmission asynchronously
 * through the network manager.
 */
package com.lanberix.streamline.jobs.settings;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetworkManagerImpl;

public class SettingsSyncFailedJobImpl implements SettingsSyncFailedJob{
    @Override
    public void execute() {
        ConfigProvider configProvider=DependencyInjector.getInstance(ConfigProviderImpl.class);
        NetworkManager networkManager=DependencyInjector.getInstance(NetworkManagerImpl.class);

        if(!networkManager.isInternetAvailable()){
            return;
        }

        // An exception from either call is logged, not thrown, so a failed sync ends the job
        // quietly, and the transmit step is skipped when the sync throws.
        try {
            configProvider.syncStateFromServer();
            networkManager.forceTransmitRequestsAsync();
        } catch (Exception e) {
            Logger log= LoggerFactory.getLogger(SettingsSyncFailedJobImpl.class);
            log.toError(e);
        }

    }
}
