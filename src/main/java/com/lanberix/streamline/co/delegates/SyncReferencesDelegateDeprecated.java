/*
 * Older reference sync that handles only REFERENCE fields and takes the server as a parameter. For
 * each reference it posts an in-progress status event, builds the referenced object, then fetches
 * the newest headers of the sync view and a page keyed by the time of the oldest locally stored
 * record. It keeps no offsets, does no access checks and does not skip pairs already synced.
 */
package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;

import java.util.List;

public class SyncReferencesDelegateDeprecated {

    protected CustomInstanceProvider instanceProvider;
    protected COProvider coProvider;
    protected L10NProvider l10n;
    protected LanberixEventBus eventBus;

    protected CustomObject customObject;
    /**
     * Log output is tagged with SyncReferencesDelegate's class, not this one.
     */
    private Logger log = LoggerFactory.getLogger(com.lanberix.streamline.co.delegates.SyncReferencesDelegate.class);

    /**
     * Dependencies are resolved on each call instead of in a constructor, so the private methods
     * can only be used after this has run.
     */
    public void syncReferences(String server, CustomObject customObject) {
        this.customObject = customObject;
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

        List<CField> relatedFields = customObject.makeFieldsListByType(CFType.REFERENCE);
        for (CField field : relatedFields) {
            CFReference reference = (CFReference) field;
            syncInstancesForReference(server, reference);
        }
    }

    /**
     * The event, the object lookup and the build share one try, so an exception from any of them
     * is logged. The view sync below still runs after such an exception.
     */
    private void syncInstancesForReference(String server, CFReference reference) {
        try {
            int coID = reference.getCoID();
            CustomObject referenceObj = coProvider.getCustomBy(coID, server);
            if (referenceObj != null && !TextUtils.isEmpty(referenceObj.getName())) {
                ResourceUpdateStatus status = new ResourceUpdateStatus(
                        server,
                        Resource.CO_RECORDS,
                        SyncStatus.SYNC_IN_PROGRESS);
                status.message = l10n.getStringFor(R.string.co_records_prefix) + referenceObj.getName();
                ResourceUpdateStatusEvent event = new ResourceUpdateStatusEvent(
                        this,
                        status);
                eventBus.post(event);
            }
            coProvider.tryToBuildCO(coID, server);
        } catch (Exception e) {
            log.toError(e);
        }
        int syncViewID = reference.getSyncViewID();
        // A non-positive sync view id stops here, after the object was already built.
        if (syncViewID <= 0) {
            return;
        }
        try {
            // A StatusException from the newest page skips the oldest page fetch.
            syncMostFreshInstances(server, reference);
            syncOldestInstances(server, reference);
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * No offset or time is set, so the request takes the builder's defaults for them.
     */
    private void syncMostFreshInstances(String server, CFReference reference) throws StatusException {
        int coID = reference.getCoID();
        int viewID = reference.getSyncViewID();
        GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                .withCOID(coID)
                .withViewID(viewID)
                .build();

        List<CustomViewHeader> headers = instanceProvider.getViewHeadersFromServer(server, parameters);
        instanceProvider.syncForViewsHeader(server, headers, coID);
    }

    /**
     * Reads the oldest stored record's time for the referenced object; null, meaning no time is
     * known, skips the fetch. Otherwise that time is sent as the request's time parameter.
     */
    private void syncOldestInstances(String server, CFReference reference) throws StatusException {
        int referenceCoID = reference.getCoID();
        RepositoryProvider repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
        Long timeOfOldestInstance = repositoryProvider.getRecordsRepository()
                .getTimeOfOldestRecord(referenceCoID, server);
        if (timeOfOldestInstance == null) {
            return;
        }
        GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                .withCOID(referenceCoID)
                .withViewID(reference.getSyncViewID())
                .withTime(timeOfOldestInstance)
                .build();
        List<CustomViewHeader> headers = instanceProvider.getViewHeadersFromServer(server, parameters);
        instanceProvider.syncForViewsHeader(server, headers, referenceCoID);
    }

}
