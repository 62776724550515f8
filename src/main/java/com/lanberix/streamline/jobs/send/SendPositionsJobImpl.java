/*
 * Runs a periodic position upload: each execute resolves the site provider singleton from the
 * injector and asks it to send positions in the background, tagged as periodic points.
 */
package com.lanberix.streamline.jobs.send;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.model.DeviceLocationPointType;

public class SendPositionsJobImpl implements SendPositionsJob{
    @Override
    public void execute() {
        SiteProvider siteProvider=DependencyInjector.getInstance(SiteProviderImpl.class);
        siteProvider.backgroundSendPositions(DeviceLocationPointType.PERIODIC);
    }
}
