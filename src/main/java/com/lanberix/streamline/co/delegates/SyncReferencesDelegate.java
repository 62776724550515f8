/*
 * Pulls the instances of the custom objects that the current object references. syncReferences
 * walks the object's reference, reference-to-list and global reference fields and passes each
 * referenced object id and view id to syncInstancesForReference. That method skips ids that are
 * not positive and pairs already handled, builds the referenced object and checks its access
 * script and the view's condition script. It then posts an in-progress status event and fetches
 * the newest page of view headers plus one older page. Paging progress is stored in the config
 * provider as an offset per field alias and object id, and syncedViews remembers the object/view
 * pairs fetched by this instance.
 */
package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;
import android.util.SparseArray;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ext.CustomInstancesUpdate;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.listener.entity.ResourceUpdateStatus;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.events.ResourceUpdateStatusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class SyncReferencesDelegate {

    /**
     * Sentinel offset stored once a fetched page held fewer instances than the sync limit;
     * syncOldestInstances stops paging when it reads it.
     */
    protected static final int LAST_PAGE_IS_SYNCED_OFFSET_VALUE = Integer.MAX_VALUE;

    protected CustomInstanceProvider instanceProvider;
    protected CustomResourceProvider<CustomView> viewProvider;
    protected COProvider coProvider;
    protected L10NProvider l10n;
    protected LanberixEventBus eventBus;
    protected ConfigProvider configProvider;

    /**
     * Maps a referenced object id to the view ids whose newest page this instance has fetched;
     * alreadySynced reads it so a pair shared by several fields is fetched once per instance.
     */
    protected SparseArray<List<Integer>> syncedViews;

    /**
     * Set by syncReferences; the other methods read its server, so syncReferences must run first.
     */
    protected CustomObject customObject;
    private Logger log;
    /**
     * Update info kept as given to the constructor and searched by object id in
     * syncMostFreshInstances to decide whether the newest page must be fetched again.
     */
    protected List<CustomInstancesUpdate> updates;


    public SyncReferencesDelegate(List<CustomInstancesUpdate> updates) {
        log = LoggerFactory.getLogger(SyncReferencesDelegate.class);
        this.instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        this.viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        this.coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        this.l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        this.eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        this.configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        this.syncedViews = new SparseArray<>();
        this.updates = updates;
    }

    /**
     * Fields are handled in the order makeFieldsListByTypes returns them, and each one dispatches
     * on its type to the matching cast.
     */
    public void syncReferences(CustomObject customObject) {
        this.customObject = customObject;
        // Capacity 3 matches the three field types requested below.
        List<CFType> types = new ArrayList<>(3);
        types.add(CFType.REFERENCE_TO_LIST);
        types.add(CFType.REFERENCE);
        types.add(CFType.GLOBAL_REFERENCE);
        List<CField> relatedFields = customObject.makeFieldsListByTypes(types);
        for (CField field : relatedFields) {
            if (field.getType() == CFType.REFERENCE) {
                CFReference reference = (CFReference) field;
                // A plain reference syncs through its sync view id, while a reference-to-list
                // below uses its view id.
                syncInstancesForReference(reference.getCoID(), reference.getSyncViewID(), reference.getAlias());
            } else if (field.getType() == CFType.REFERENCE_TO_LIST) {
                CFReferenceToList rtl = (CFReferenceToList) field;
                syncInstancesForReference(rtl.getCoID(), rtl.getViewID(), rtl.getAlias());
            } else if (field.getType() == CFType.GLOBAL_REFERENCE) {
                CFGlobalReference gr = (CFGlobalReference) field;
                syncInstancesForGlobalReference(gr);
            }
        }
    }

    /**
     * Steps run in order: skip checks, build the referenced object, access checks, status event,
     * newest page, then one older page.
     */
    private void syncInstancesForReference(int refCoId, int refViewId, String refFieldAlias) {
        String server = customObject.getServer();

        // Non-positive ids are skipped, as are pairs already recorded in syncedViews.
        if (refCoId <= 0 || refViewId <= 0 || alreadySynced(refCoId, refViewId)) {
            return;
        }

        CustomObject referenceObj = getCustomBySafe(server, refCoId);
        if (referenceObj == null) {
            return;
        }

        // A failed build is only logged, so the sync still goes on to the access checks.
        try {
            coProvider.tryToBuildCO(refCoId, server);
        } catch (Exception e) {
            log.toError(e);
        }

        if (!canSyncView(refCoId, refViewId)) {
            return;
        }

        // The object is read again after the build step, so the event below shows the name as it
        // is after building.
        referenceObj = getCustomBySafe(server, refCoId);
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
        // If syncMostFreshInstances throws, syncOldestInstances is not reached for this reference.
        try {
            syncMostFreshInstances(refCoId, refViewId, refFieldAlias);
            syncOldestInstances(refCoId, refViewId, refFieldAlias);
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * Turns the NoSuchElementException for an unknown object or server into null, so callers only
     * need a null check.
     */
    private CustomObject getCustomBySafe(String server, int coID) {
        try {
            return coProvider.getCustomBy(coID, server);
        } catch (NoSuchElementException e) {
            //ignore
        }
        return null;
    }

    /**
     * Example: with syncedViews holding 12 -> [5], the pair (12, 5) returns true and (12, 6)
     * returns false.
     */
    protected boolean alreadySynced(int coID, int viewID) {
        boolean alreadySynced = syncedViews.get(coID) != null && syncedViews.get(coID).contains(viewID);
        if (alreadySynced) {
            log.toTrace(String.format("References for object %d, view %d already synced ", coID, viewID));
        }
        return alreadySynced;
    }

    /**
     * A view with this alias is never granted access by hasAccess(CustomView, JSEnvironment).
     */
    private static final String INACCESSIBLE_CUSTOM_VIEW_ALIAS = "__first";

    /**
     * Returns true only when the object exists, its access script passes, and the view passes
     * hasAccess; the JS environment is released on every path after it is created.
     */
    private boolean canSyncView(int coID, int viewID) {
        String server = customObject.getServer();
        CustomObject object = getCustomBySafe(server, coID);
        if (object == null) {
            return false;
        }

        JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForCO(server, object);
        if (!hasAccess(object, jsEnvironment)) {
            jsEnvironment.release();
            return false;
        }

        // The fetched views are read again here, so only a view still missing after the fetch
        // makes this call return false.
        CustomView view = getCustomView(server, coID, viewID);
        if (view == null) {
            //view not found. Trying to make request to the server
            viewProvider.syncResource(server, coID);
            view = getCustomView(server, coID, viewID);
        }

        boolean hasAccess = hasAccess(view, jsEnvironment);
        jsEnvironment.release();
        if (!hasAccess) {
            log.toTrace(String.format("Reference view for object %d, view %d not accessible", coID, viewID));
        }
        return hasAccess;
    }

    /**
     * A StatusException is logged and turned into null, so callers treat a failed lookup as a
     * missing view.
     */
    private CustomView getCustomView(String server, int coID, int viewID) {
        try {
            return viewProvider.getResource(server, coID, viewID);
        } catch (StatusException e) {
            log.toError(e);
        }
        return null;
    }

    /**
     * Object access is whatever JSEnvironmentHelper.compileScriptSafe returns for the object's
     * access script in the given environment.
     */
    private boolean hasAccess(CustomObject object, JSEnvironment environment) {
        return JSEnvironmentHelper.compileScriptSafe(environment, object.getAccessScript());
    }

    /**
     * A null view, one with the reserved alias, or one with a null or empty condition script is
     * denied before any script runs.
     */
    private boolean hasAccess(CustomView view, JSEnvironment jsEnvironment) {
        return view != null
                && !INACCESSIBLE_CUSTOM_VIEW_ALIAS.equals(view.alias)
                && view.conditionScript != null
                && !view.conditionScript.isEmpty()
                && JSEnvironmentHelper.compileScriptSafe(jsEnvironment, view.conditionScript);
    }

    /**
     * Fetches the first page when there is no update entry for the object, when the stored time or
     * count differs from it, or when no offset was stored yet. The view must exist and be of
     * CLIENT type. The pair is recorded in syncedViews only when this fetch runs.
     */
    protected void syncMostFreshInstances(int refCoID, int refViewID, String refFieldAlias) throws StatusException {
        String server = customObject.getServer();

        CustomObject object = getCustomBySafe(server, refCoID);
        if (object == null) {
            return;
        }

        CustomInstancesUpdate update = CollectionUtils.find(updates, COPredicates.instanceUpdateByCOId(refCoID));
        // The default -1 marks a key that was never written, which forces the first-page fetch.
        int offset = configProvider.getIntBy(getOffsetConfigKey(refCoID, refFieldAlias), -1);

        if (update == null || needSyncMostFreshInstances(object, update) || offset < 0) {
            CustomView view = getCustomView(server, refCoID, refViewID);
            if (view == null) {
                log.toTrace(String.format("Reference view for object %d, view %d not found", refCoID, refViewID));
                return;
            } else if (view.type != CustomViewType.CLIENT) {
                log.toTrace(String.format("Reference view for object %d, view %d is not client", refCoID, refViewID));
                return;
            }

            GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                    .withCOID(refCoID)
                    .withViewID(refViewID)
                    .build();
            List<CustomViewHeader> headers = instanceProvider.getViewHeadersFromServer(server, parameters);
            instanceProvider.syncForViewsHeader(server, headers, refCoID);

            // Base 0 because this is the first page, so the stored offset equals the number of
            // instances received.
            saveOffset(refCoID, refFieldAlias, headers, 0);

            // get returns a new list when the id is absent; append then stores it, or puts back
            // the existing list for an id already present.
            List<Integer> views = syncedViews.get(refCoID, new ArrayList<>(3));
            views.add(refViewID);
            syncedViews.append(refCoID, views);

            // Storing the server's time and count makes needSyncMostFreshInstances return false on
            // the next run until those values change.
            if (update != null) {
                coProvider.saveUpdateStatus(object, update.time, update.count, server);
            }
        }
    }

    /**
     * Example: stored time equal but stored count 40 against an update count of 41 gives true.
     */
    protected boolean needSyncMostFreshInstances(CustomObject object, CustomInstancesUpdate update) {
        String server = object.getServer();
        return coProvider.getInstancesUpdateTime(object, server) != update.time
                || coProvider.getInstancesCount(object, server) != update.count;
    }

    /**
     * Fetches one older page per call, starting at the stored offset, then advances the stored
     * offset through saveOffset. Zero, negative and sentinel offsets stop it.
     */
    protected void syncOldestInstances(int refCoID, int refViewID, String refFieldAlias) throws StatusException {
        String server = customObject.getServer();

        int offset = configProvider.getIntBy(getOffsetConfigKey(refCoID, refFieldAlias));
        if (offset <= 0 || offset == LAST_PAGE_IS_SYNCED_OFFSET_VALUE) {
            return;
        }

        GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                .withCOID(refCoID)
                .withViewID(refViewID)
                .withOffset(offset)
                .build();
        List<CustomViewHeader> headers = instanceProvider.getViewHeadersFromServer(server, parameters);
        instanceProvider.syncForViewsHeader(server, headers, refCoID);

        saveOffset(refCoID, refFieldAlias, headers, offset);
    }

    /**
     * Example: alias "client" and object id 7 give "sync_oldest_references_offset_client_7".
     */
    protected String getOffsetConfigKey(int refCoID, String refFieldAlias) {
        return String.format("sync_oldest_references_offset_%s_%d", refFieldAlias, refCoID);
    }

    /**
     * Counts the instances in all groups of all headers. Fewer than the sync limit stores the
     * sentinel; otherwise the count is added to currentOffset. Example with limit 50 and
     * currentOffset 100: 50 instances store 150, while 20 instances store Integer.MAX_VALUE. Null
     * or empty headers leave the stored value unchanged.
     */
    protected void saveOffset(int refCoID, String refFieldAlias, List<CustomViewHeader> headers, int currentOffset) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        int offset = 0;
        for (CustomViewHeader header : headers) {
            for (CustomViewGroup group : header.groups) {
                List<CustomInstance> instances = group.getInstances();
                if (instances != null) {
                    offset = offset + instances.size();
                }
            }
        }
        offset = offset < instanceProvider.getInstancesSyncLimit() ?
                LAST_PAGE_IS_SYNCED_OFFSET_VALUE :
                offset + currentOffset;
        configProvider.putInt(getOffsetConfigKey(refCoID, refFieldAlias), offset);
    }

    /**
     * Every item is synced under the field's own alias, so each item's offset key differs only by
     * its object id.
     */
    private void syncInstancesForGlobalReference(CFGlobalReference field) {
        for (CFGlobalReferenceItem reference : field.getReferences()) {
            syncInstancesForReference(reference.getCoID(), reference.getViewID(), field.getAlias());
        }
    }

}
