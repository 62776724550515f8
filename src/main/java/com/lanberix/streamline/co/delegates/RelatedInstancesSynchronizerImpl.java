/*
 * Keeps the related-item lists shown on a custom form in step with their data, and reports
 * progress as SyncRelatedInstancesEvent posts on the event bus. A form sync first posts a
 * provisional status for each of the instance's related parameters. It then runs a Task on a
 * two-thread pool that, for every visible related item, checks access, picks a view header from
 * the instance's cached parameters, the server or locally stored instances, and posts the final
 * status and count. Create and delete callbacks instead run RefreshRelatedViewHeadersTask, which
 * patches and saves the parent instance's cached headers. The pool is built lazily and rebuilt
 * after stopWork shuts it down.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.ProviderProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItem;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItemProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.providers.OfflineCORelationProvider;
import com.lanberix.streamline.co.providers.OfflineCORelationProviderImpl;
import com.lanberix.streamline.co.providers.entities.OfflineCORelation;
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co.ui.fragments.form.FormListRelatedItem;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.events.SyncRelatedInstancesEvent;
import com.lanberix.streamline.net.NetworkManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

@Global
public class RelatedInstancesSynchronizerImpl implements RelatedInstancesSynchronizer {
    /**
     * Related view alias that hasAccess treats as no access, before any condition script is
     * evaluated.
     */
    private static final String INACCESSIBLE_CUSTOM_VIEW_ALIAS = "__first";

    static final Logger log = LoggerFactory.getLogger(RelatedInstancesSynchronizerImpl.class);
    @Dependency(type = NetworkManagerImpl.class)
    private NetworkManager networkManager;
    @Dependency(type = GreenRobotEventBus.class)
    private LanberixEventBus eventBus;
    @Dependency(type = ProviderProvider.class)
    private ProviderProvider providerProvider;
    /**
     * Created by initExecutor on first use and again after stopWork has shut it down; both task
     * kinds share it.
     */
    private ExecutorService executorService;
    /**
     * Checked by syncRelatedInstances: a new Task is not submitted when an equal one, by form id
     * and instance id, is already in this set.
     */
    private final Set<Runnable> tasks = Collections.synchronizedSet(new HashSet<>());

    @Override
    public void syncRelatedInstances(CustomFormView formView) {
        updateInitialRelatedItemsStatus(formView.getServer(), formView.getInstance());
        initExecutor();
        Task task = new Task(formView);
        if (tasks.contains(task)) {
            return;
        }
        executorService.submit(task);
    }

    /**
     * Picks one status per related parameter by checking in a fixed order: a new instance is
     * SYNCHRONIZED, then no internet gives OFFLINE, then a negative count gives LOADING, and
     * otherwise UPDATING. For example, an existing instance while online posts LOADING with count
     * -1, or UPDATING with count 4. The internet check is repeated for each parameter.
     */
    private void updateInitialRelatedItemsStatus(String server, CustomInstance instance) {
        CustomRelatedItem.SyncStatus status;
        for (CustomRelatedDynamicCount dynamicRelated : instance.getRelatedParameters()) {
            if (instance.isNew()) {
                status = CustomRelatedItem.SyncStatus.SYNCHRONIZED;
            } else if (!networkManager.isInternetAvailable()) {
                status = CustomRelatedItem.SyncStatus.OFFLINE;
            } else if (dynamicRelated.count < 0) {
                status = CustomRelatedItem.SyncStatus.LOADING;
            } else {
                status = CustomRelatedItem.SyncStatus.UPDATING;
            }
            // The cached count is posted as is, so for LOADING a negative value reaches listeners.
            SyncRelatedInstancesEvent event = new SyncRelatedInstancesEvent(
                this,
                server,
                dynamicRelated.id,
                status,
                dynamicRelated.count);
            eventBus.post(event);
        }
    }

    /**
     * Acts only when ConfigHelper.isCo1() is true; the refresh, which adds the created instance to
     * matching cached headers of the parent, runs asynchronously on the shared pool.
     */
    @Override
    public void onRelatedInstanceCreateCompleted(CustomInstance relatedInstance,
                                                 CustomInstance parentInstance) {
        if (ConfigHelper.isCo1()) {
            log.toTrace(String.format("Handle create related instance %s", relatedInstance.toFullString()));
            initExecutor();
            executorService.submit(new RefreshRelatedViewHeadersTask(relatedInstance, parentInstance, false));
        }
    }

    /**
     * Same gate as the create callback; the refresh passes the deleted instance's ID so that it is
     * taken out of matching cached headers.
     */
    @Override
    public void onRelatedInstanceDeleteCompleted(CustomInstance relatedInstance,
                                                 CustomInstance parentInstance) {
        if (ConfigHelper.isCo1()) {
            log.toTrace(String.format("Handle delete related instance %s", relatedInstance.toFullString()));
            initExecutor();
            executorService.submit(new RefreshRelatedViewHeadersTask(relatedInstance, parentInstance, true));
        }
    }

    /**
     * A null or shut-down pool is replaced by a new fixed pool of two threads from the executors
     * provider, so submissions made after stopWork still run.
     */
    private void initExecutor() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = providerProvider.getExecutorsProvider().newFixedThreadPool(2);
        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; the next sync or callback
     * rebuilds the pool through initExecutor.
     */
    @Override
    public void stopWork() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }

    /**
     * Updates in place the parent instance's cached view headers that list the related instance's
     * CO, after that instance was created or deleted, then persists the parent's related
     * parameters.
     */
    private static class RefreshRelatedViewHeadersTask implements Runnable {
        private CustomInstanceProvider instanceProvider;
        private COProvider coProvider;
        private ViewHeadersUpdater viewHeadersUpdater;
        private final CustomInstance relatedInstance;
        private final CustomInstance parentInstance;
        private final boolean isRelatedInstanceDeleted;

        public RefreshRelatedViewHeadersTask(CustomInstance relatedInstance,
                                             CustomInstance parentInstance,
                                             boolean isRelatedInstanceDeleted) {
            this.relatedInstance = relatedInstance;
            this.parentInstance = parentInstance;
            this.isRelatedInstanceDeleted = isRelatedInstanceDeleted;
        }

        @Override
        public void run() {
            // Providers are looked up each time run starts, so the task holds none of them until
            // it executes on the pool.
            instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            viewHeadersUpdater = DependencyInjector.getInstance(ViewHeadersUpdaterImpl.class);
            // Any exception, including a StatusException from refresh, is logged and ends the
            // whole run, so later parameters are not refreshed and saveRelatedParameters is not
            // reached.
            try {
                for (CustomRelatedDynamicCount parameter : parentInstance.getRelatedParameters()) {
                    if (!needRefresh(parameter)) {
                        continue;
                    }
                    refresh(parameter);
                }
                // Saved once after the loop, even when no parameter matched.
                instanceProvider.saveRelatedParameters(parentInstance);
            } catch (Exception e) {
                log.toError(e);
            }
        }

        /**
         * Only parameters whose cached header has the same CO ID as the related instance are
         * touched, and a parameter without a cached header is skipped. getViewHeaderFromServer
         * stamps this CO ID onto the headers it fetches.
         */
        private boolean needRefresh(CustomRelatedDynamicCount parameter) {
            return parameter.relatedViewHeader != null
                   && parameter.relatedViewHeader.getCoID() == relatedInstance.getCoID();
        }

        /**
         * Builds a one-element change set, either the deleted instance's ID or the created
         * instance but never both, and lets ViewHeadersUpdater apply it to the header. Afterwards
         * the header count and the parameter count are both reset to the header's getCountByGroups
         * value.
         */
        private void refresh(CustomRelatedDynamicCount parameter) throws StatusException {
            String server = relatedInstance.getServer();
            CustomObject object = coProvider.getCustomBy(relatedInstance.getCoID(), server);
            List<CustomInstance> instances = new ArrayList<>(1);
            List<Integer> deleted = new ArrayList<>(1);
            if (isRelatedInstanceDeleted) {
                deleted.add(relatedInstance.getID());
            } else {
                instances.add(relatedInstance);
            }
            viewHeadersUpdater.updateByNewInstances(server,
                                                    object,
                                                    parameter.relatedViewHeader,
                                                    instances,
                                                    deleted);
            int countByGroups = parameter.relatedViewHeader.getCountByGroups();
            parameter.relatedViewHeader.count = countByGroups;
            parameter.count = countByGroups;
        }
    }

    /**
     * Full sync of the related items visible on one form view for its instance: reloads the stored
     * instance, then handles each visible related item in order and posts one or more status
     * events per item.
     */
    private static class Task implements Runnable {
        private final CustomFormView formView;
        private COProvider coProvider;
        private CustomInstanceProvider instanceProvider;
        private OfflineCORelationProvider relationProvider;
        private NetworkManager networkManager;
        private CustomResourceProvider<CustomView> viewProvider;
        private RepositoryProvider repositoryProvider;
        private final CustomForm form;
        private CustomInstance instance;
        LanberixEventBus eventBus;

        public Task(CustomFormView formView) {
            this.form = formView.getForm();
            this.instance = formView.getInstance();
            this.formView = formView;
        }

        /**
         * Equal when form id and instance id match, which is how syncRelatedInstances recognises a
         * repeat request for the same form and record.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            Task task = (Task) obj;
            return form.getId() == task.form.getId() && instance.getID() == task.instance.getID();

        }

        /**
         * Consistent with equals: form id 2 and instance id 5 give 2*31+5 = 67.
         */
        @Override
        public int hashCode() {
            return form.getId() * 31 + instance.getID();
        }

        @Override
        public void run() {
            networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
            coProvider = DependencyInjector.getInstance(COProviderImpl.class);
            instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
            repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
            relationProvider = DependencyInjector.getInstance(OfflineCORelationProviderImpl.class);
            eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
            String server = formView.getServer();
            int coID = instance.getCoID();
            int ciID = instance.getCiID();
            // Loads the stored copy, so cached related parameters and headers come from storage
            // rather than from the form's in-memory instance.
            CustomInstance savedInstance = instanceProvider.getInstance(server, coID, ciID);

            instance = savedInstance;
            // Without a stored copy the form's own instance object is used. A stored copy gets the
            // server and IDs taken from the form's instance.
            if (instance == null) {
                instance = formView.getInstance();
            } else {
                instance.setIDs(server, ciID, coID);
            }
            List<FormListRelatedItem> relatedList = formView.getVisibleRelatedItems();
            // With no visible related items no final status event is posted, so the provisional
            // statuses from updateInitialRelatedItemsStatus stay as they were.
            if (relatedList == null || relatedList.isEmpty()) {
                return;
            }
            // Items are processed one after another on this worker thread; for each one,
            // getViewHeader may block on repository queries and a server call.
            for (FormListRelatedItem item : relatedList) {
                if (hasAccess(item)) {
                    syncByRelatedItem(formView.getServer(), item);
                } else {
                    SyncRelatedInstancesEvent event = new SyncRelatedInstancesEvent(
                        this,
                        formView.getServer(),
                        item.id,
                        CustomRelatedItem.SyncStatus.NO_ACCESS);
                    eventBus.post(event);
                }
            }
        }

        /**
         * Access needs a non-null related view whose alias is not the reserved one, plus a
         * non-empty condition script that compileScriptSafe accepts, so a null or empty script
         * means no access. The JS environment built for the item is released before returning.
         */
        private boolean hasAccess(FormListRelatedItem relatedItem) {
            CustomView relatedView = relatedItem.relatedView;
            if (relatedView == null || INACCESSIBLE_CUSTOM_VIEW_ALIAS.equals(relatedView.alias)) {
                return false;
            }
            JSEnvironmentBuilderForFormRelatedItem jsEnvironmentBuilder = JSEnvironmentBuilderForFormRelatedItemProvider.getBuilder();
            JSEnvironment jsEnvironment = jsEnvironmentBuilder.build(relatedItem);
            boolean hasAccess = false;
            if (relatedView.conditionScript != null
                && !relatedView.conditionScript.isEmpty()
                && JSEnvironmentHelper.compileScriptSafe(jsEnvironment, relatedView.conditionScript)) {
                hasAccess = true;
            }
            jsEnvironment.release();
            return hasAccess;
        }

        /**
         * Combines the view header with locally stored offline relations. A new instance reports
         * only the relation count, as SYNCHRONIZED. Otherwise a header from getViewHeader or
         * tryMakeOfflineViewHeader supplies the base count, and with no header at all the relation
         * count is posted with an online or offline status.
         */
        private void syncByRelatedItem(String server, FormListRelatedItem item) {
            // A missing parent field is passed as -1, both to the relation lookup and to the
            // offline filter.
            int parentFieldId = item.parentFieldId == null ? -1 : item.parentFieldId;
            List<OfflineCORelation> relations = relationProvider.getRelationsFor(
                server,
                instance,
                item.relatedCO.getId(),
                item.relatedView.getId(),
                parentFieldId);

            // A new instance returns here, before any server or repository access.
            if (instance.isNew()) {
                SyncRelatedInstancesEvent event = new SyncRelatedInstancesEvent(
                    this,
                    server,
                    item.id,
                    CustomRelatedItem.SyncStatus.SYNCHRONIZED,
                    relations.size());
                eventBus.post(event);
                return;
            }

            CustomViewHeader viewHeader = getViewHeader(server, item, relations.size());
            // This also runs after getViewHeader has already posted an error or OFFLINE event, so
            // such an item can receive a second event below.
            if (viewHeader == null) { // fall back to locally stored instances
                viewHeader = tryMakeOfflineViewHeader(item.server, item.relatedCO.getId(), item.relatedView.getId(), parentFieldId);
            }
            // The status reflects connectivity at this moment, not where the header came from, so
            // while online a header built from local instances is reported as SYNCHRONIZED.
            CustomRelatedItem.SyncStatus status = networkManager.isInternetAvailable()
                    ? CustomRelatedItem.SyncStatus.SYNCHRONIZED
                    : CustomRelatedItem.SyncStatus.OFFLINE;
            if (viewHeader == null) {
                SyncRelatedInstancesEvent event = new SyncRelatedInstancesEvent(
                    this,
                    server,
                    item.id,
                    status,
                    relations.size());
                eventBus.post(event);
                return;
            }
            // Adds each offline relation that the header does not already list. Example: a header
            // count of 3 and two relations, one already in the header, gives 4. The header is
            // changed in place and may be the object cached in the instance's related parameters.
            for (OfflineCORelation relation : relations) {
                if (!viewHeader.containsInstanceById(relation.getRelatedRec())) {
                    viewHeader.count++;
                }
            }

            SyncRelatedInstancesEvent event = new SyncRelatedInstancesEvent(
                this,
                server,
                item.id,
                status,
                viewHeader.count);
            eventBus.post(event);
        }

        /**
         * Uses the cached header only when the related-attributes repository marks it reliable for
         * this source CO, source instance, item and related CO. Otherwise it fetches from the
         * server, caches the result on the instance and marks it reliable. After a server failure
         * a cached header is still returned if present; without one, the method posts an event
         * itself and returns null.
         */
        private CustomViewHeader getViewHeader(String server, FormListRelatedItem item, int relationsCount) {
            CustomRelatedDynamicCount dynamicCount = CollectionUtils.find(
                instance.getRelatedParameters(),
                COPredicates.customRelatedDynamicCountById(item.id));
            // Source IDs come from the form view's CO and instance, not from the reloaded instance
            // field.
            int sourceCoID = formView.getCO().getId();
            int sourceCiID = formView.getInstance().getID();
            boolean isReliable = repositoryProvider.getRelatedAttrsRepository()
                    .isReliableBlocking(server,
                                        sourceCoID,
                                        sourceCiID,
                                        item.id,
                                        item.relatedCO.getId());
            if (dynamicCount != null && dynamicCount.relatedViewHeader != null && isReliable) {
                return dynamicCount.relatedViewHeader;
            }

            try {
                CustomViewHeader viewHeader = getViewHeaderFromServer(server, item);
                saveRelatedDataToInstance(item.id, viewHeader);
                repositoryProvider.getRelatedAttrsRepository().createOrUpdateBlocking(server,
                                                              sourceCoID,
                                                              sourceCiID,
                                                                                      item.id,
                                                              item.relatedCO.getId(),
                                                              true);
                return viewHeader;
            } catch (StatusException e) {
                log.toError(e);
                if (dynamicCount != null && dynamicCount.relatedViewHeader != null) {
                    return dynamicCount.relatedViewHeader;
                } else {
                    if (relationsCount > 0) {
                        SyncRelatedInstancesEvent event = new SyncRelatedInstancesEvent(
                            this,
                            server,
                            item.id,
                            CustomRelatedItem.SyncStatus.SYNCHRONIZED,
                            relationsCount);
                        eventBus.post(event);
                    } else {
                        if (NetworkHelper.isNetworkError(e)) {
                            // The item's own syncStatus field is set only in this network-error
                            // case.
                            item.syncStatus = CustomRelatedItem.SyncStatus.OFFLINE;
                            eventBus.post(new SyncRelatedInstancesEvent(
                                    this,
                                    server,
                                    item.id,
                                    CustomRelatedItem.SyncStatus.OFFLINE));
                        } else {
                            eventBus.post(new SyncRelatedInstancesEvent(
                                this,
                                server,
                                item.id,
                                    e));
                        }
                    }
                }
            }
            return null;
        }

        /**
         * The returned header is stamped with the server and the related CO ID, which needRefresh
         * later compares against the CO ID of a created or deleted instance.
         */
        private CustomViewHeader getViewHeaderFromServer(String server, FormListRelatedItem item) throws StatusException {
            CustomViewHeader viewHeader = instanceProvider.syncRelatedInstancesFromServer(
                server,
                item.id,
                instance.getCoID(),
                item.relatedCO.getId(),
                instance.getID(),
                null,
                0);
            viewHeader.setServer(server);
            viewHeader.setCoID(item.relatedCO.getId());
            return viewHeader;
        }

        /**
         * Finds the related parameter by item id or appends a new one, stores the count and header
         * on it and persists the instance's related parameters. It then gives the form view's
         * instance the same list, so both see the fresh header even when instance is the reloaded
         * stored copy.
         */
        private void saveRelatedDataToInstance(final long id, CustomViewHeader customViewHeader) {
            CustomRelatedDynamicCount
                dynamicCount = CollectionUtils.find(
                    instance.getRelatedParameters(),
                    COPredicates.customRelatedDynamicCountById(id));
            if (dynamicCount == null) {
                dynamicCount = new CustomRelatedDynamicCount(id, customViewHeader.count);
                instance.getRelatedParameters().add(dynamicCount);
            }

            dynamicCount.count = customViewHeader.count;
            dynamicCount.relatedViewHeader = customViewHeader;
            instanceProvider.saveRelatedParameters(instance);
            formView.getInstance().setRelatedParameters(instance.getRelatedParameters());
        }

        /**
         * Builds a header with a single group named Offline that holds every local instance
         * passing the filter, with counts equal to their number; for example, 3 matching instances
         * give count 3 in both header and group. No matches or a StatusException give null.
         */
        private CustomViewHeader tryMakeOfflineViewHeader(String server, int coId, int viewId, int parentFieldId) {
            try {
                List<CustomInstance> instances = getFilteredLocalInstances(server, coId, viewId, parentFieldId);
                if (instances.isEmpty()) {
                    return null;
                }
                CustomViewHeader viewHeader = new CustomViewHeader();
                viewHeader.setId(viewId);
                viewHeader.setCoID(coId);
                viewHeader.groups = new ArrayList<>(1);
                viewHeader.count = instances.size();
                CustomViewGroup group = new CustomViewGroup();
                group.name = "Offline";
                group.count = instances.size();
                group.addListCustomInstance(instances);
                viewHeader.groups.add(group);
                return viewHeader;
            } catch (StatusException e) {
                return null;
            }
        }

        /**
         * Loads all local instances of the related CO with dynamic record parts; an empty list, an
         * unknown CO or an unknown view returns an empty list before any filtering.
         */
        private List<CustomInstance> getFilteredLocalInstances(String server, int coId, int viewId, int parentFieldId) throws StatusException {
            List<CustomInstance> localInstances = instanceProvider.getAllInstances(server, coId, RecordParts.getDYNAMICS());
            if (localInstances.isEmpty()) {
                return Collections.emptyList();
            }
            CustomObject customObject = coProvider.getCustomBy(coId, server);
            if (customObject == null) {
                return Collections.emptyList();
            }
            CustomView localView = viewProvider.getResource(server, coId, viewId);
            if (localView == null) {
                return Collections.emptyList();
            }
            return filterInstances(server, customObject, localView.filter, localInstances, parentFieldId);
        }

        /**
         * Removes non-matching instances from the given list in place and returns that same list.
         * An instance is kept only when it relates to the instance being synced through
         * parentFieldId and passes the view filter. If either check throws, the error is logged
         * and the instance stays in the list.
         */
        private List<CustomInstance> filterInstances(String server, CustomObject customObject,
                CustomFilter filter, List<CustomInstance> instances, int parentFieldId) {
            for (Iterator<CustomInstance> iterator = instances.iterator(); iterator.hasNext(); ) {
                try {
                    CustomInstance customInstance = iterator.next();
                    boolean match = COFieldHelper.hasRelation(customObject, customInstance, instance.getCiID(), instance.getCoID(), parentFieldId)
                        && CustomFilterHelper.matchesFilter(server, customObject, filter, customInstance);
                    if (!match) {
                        iterator.remove();
                    }
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
            return instances;
        }
    }
}
