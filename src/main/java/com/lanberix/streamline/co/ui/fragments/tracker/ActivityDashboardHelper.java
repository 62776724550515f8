/*
 * Pulls the dashboard data sets from the server in a fixed order: tracker activities, activity
 * logs, scheduler, notifications from the default host, and then grid view headers when a grid is
 * configured. Each step runs in its own try block. withoutException chooses between logging a
 * StatusException and going on, or logging it and rethrowing it, which skips all later steps.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.ActivityDashboardProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;

import java.util.List;

public class ActivityDashboardHelper {

    final static private Logger log = LoggerFactory.getLogger(ActivityDashboardHelper.class);

    public static void syncAllRelatedData(ActivityDashboardProvider dashboardProvider, boolean withoutException) throws StatusException {
        try {
            dashboardProvider.syncTrackerActivities();
        } catch (StatusException ex) {
            log.toError(ex);
            if (!withoutException) throw ex;
        }
        try {
            dashboardProvider.syncActivityLogs();
        } catch (StatusException ex) {
            log.toError(ex);
            if (!withoutException) throw ex;
        }
        try {
            dashboardProvider.syncScheduler();
        } catch (StatusException ex) {
            log.toError(ex);
            if (!withoutException) throw ex;
        }
        // Providers are resolved on each call; the same default host serves both notifications and
        // grid headers.
        MultiServerProvider msp = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        String host = msp.getDefaultHost();
        try {
            instanceProvider.getNotificationsFromServer(host);
        } catch (StatusException ex) {
            log.toError(ex);
            if (!withoutException) throw ex;
        }

        // Headers are fetched only when the dashboard provider reports a grid; its object id and
        // view id select which headers.
        if (dashboardProvider.gridAvailable()) {
            int coId = dashboardProvider.getGridObjectId();
            int viewId = dashboardProvider.getGridViewId();
            GetViewHeaderParameters parameters = new GetViewHeaderParameters
                    .Builder().withCOID(coId).withViewID(viewId).build();
            try {
                // Fetch and sync share one try block, so a failed fetch also skips
                // syncForViewsHeader.
                List<CustomViewHeader> viewHeaders = instanceProvider.getViewHeadersFromServer(host, parameters);
                instanceProvider.syncForViewsHeader(host, viewHeaders, coId);
            } catch (StatusException ex) {
                log.toError(ex);
                if (!withoutException) throw ex;
            }
        }
    }

}
