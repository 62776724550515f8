/*
 * Recomputes the stored headers of a custom object's grid views after its instances change, and
 * can save them and announce the result. Each public entry loads the object's views, runs their
 * visibility rules in a JavaScript environment, and keeps only grid views that are visible and
 * whose access condition holds in that environment. Each surviving view's stored header is then
 * rebuilt from the changed instances: by regrouping on the layout's group-by field, or by merging
 * into a single capped group. When no stored header exists, or the rebuild throws, the header is
 * fetched from the server and synced instead. A single-thread executor runs background view
 * updates, so they share the object's cached fields with the calling thread.
 */
package com.lanberix.streamline.co.delegates;

import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.ProviderProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFilterProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.providers.OfflineCORelationProvider;
import com.lanberix.streamline.co.providers.OfflineCORelationProviderImpl;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.visitors.FilteredInstancesSelector;
import com.lanberix.streamline.co.visitors.FilteredInstancesSelectorImpl;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.CustomViewHeaderSyncedEvent;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.JSEnvironmentMapper;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.manager.GridCacheManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

@Global
public class ViewHeadersUpdaterImpl implements ViewHeadersUpdater {
    private static final Logger log = LoggerFactory.getLogger(ViewHeadersUpdaterImpl.class);
    /**
     * Collaborators are resolved from the injector once, when this object is created, and are
     * reused by every call and by the background tasks.
     */
    private COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    private CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    private CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    private CustomResourceProvider<CustomLayout> layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
    private CustomFilterProvider filterProvider = DependencyInjector.getInstance(CustomFilterProvider.class);
    private OfflineCORelationProvider offlineCORelationProvider = DependencyInjector.getInstance(OfflineCORelationProviderImpl.class);
    private GridCacheManager gridCacheManager = DependencyInjector.getInstance(GridCacheManagerImpl.class);

    /**
     * With one thread, background view updates run one at a time, in the order they were
     * submitted.
     */
    private ExecutorService tasksExecutor = DependencyInjector
            .getInstance(ProviderProvider.class)
            .getExecutorsProvider()
            .newFixedThreadPool(1);

    @Override
    public void updateByNewInstancesAndSave(final String server, final CustomObject co, final List<CustomInstance> instances, int viewId, final boolean notify) {
        log.toDebug(String.format("Start update views for co '%d' with new instances, size: '%d;", co.getId(), instances.size()));
        List<CustomView> views = viewProvider.getResources(server, co.getId());
        // Visibility scripts run before the visibleViews filter, so that filter sees the result of
        // each view's rule.
        configureViewsVisibility(server, co.getId(), views);
        CollectionUtils.filter(views, COPredicates.gridViews());
        CollectionUtils.filter(views, COPredicates.visibleViews());
        JSEnvironment environment = getConfiguredEnvironment(server, co.getId());
        // Filtering is eager and happens in place, so the environment is needed only until this
        // line and can be released right after.
        CollectionUtils.filter(views, COPredicates.accessibleViewsByCondition(environment));
        environment.release();
        for (final CustomView view : views) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Each view gets its own new deleted-id list, so ids dropped by one view's
                    // filter never leak into another view's header.
                    CustomViewHeader viewHeader = updateByNewInstances(server, co, view, instances, new ArrayList<Integer>());
                    if (viewHeader != null) {
                        try {
                            instanceProvider.saveCustomViewGroups(server, co.getId(), viewHeader);
                            // The grid cache is cleared per view inside the task, so a view
                            // finished in the background also invalidates the cache.
                            gridCacheManager.clearCacheFor(co.getId());
                            if (notify) {
                                LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
                                // The event source is the outer updater, not the anonymous
                                // Runnable.
                                eventBus.post(new CustomViewHeaderSyncedEvent(server, co.getId(), viewHeader, ViewHeadersUpdaterImpl.this));
                            }
                        } catch (StatusException e) {
                            log.toError(e);
                        }
                    }
                }
            };
            if (view.getId() == viewId) { // the requested view is updated synchronously, the others in background
                runnable.run();
            } else {
                tasksExecutor.submit(runnable);
            }
        }
        // Called right after the background tasks are queued, so it can run before those views
        // have been saved.
        offlineCORelationProvider.onViewHeadersUpdatedByInstances(server, co, instances);
    }

    @Override
    public void updateByNewInstancesAndSave(String server, CustomObject co, List<CustomInstance> instances, List<Integer> deletedInstances, boolean notify) {
        log.toDebug(String.format("Start update views for co '%d' with new instances, size: '%d;", co.getId(), instances.size()));
        List<CustomView> views = viewProvider.getResources(server, co.getId());
        configureViewsVisibility(server, co.getId(), views);
        CollectionUtils.filter(views, COPredicates.gridViews());
        CollectionUtils.filter(views, COPredicates.visibleViews());
        JSEnvironment environment = getConfiguredEnvironment(server, co.getId());
        CollectionUtils.filter(views, COPredicates.accessibleViewsByCondition(environment));
        environment.release();
        for (CustomView view : views) {
            CustomViewHeader viewHeader = updateByNewInstances(server, co, view, instances, deletedInstances);
            if (viewHeader != null) {
                try {
                    instanceProvider.saveCustomViewGroups(server, co.getId(), viewHeader);
                    if (notify) {
                        LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
                        // Each saved header is posted separately, and only when notify is set. A
                        // StatusException while saving one view is logged, and the loop goes on
                        // with the next view.
                        eventBus.post(new CustomViewHeaderSyncedEvent(server, co.getId(), viewHeader, this));
                    }
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
        }
        // Unlike the executor variant, the cache is cleared once, after all views are done, and
        // even if every view returned null.
        gridCacheManager.clearCacheFor(co.getId());
        offlineCORelationProvider.onViewHeadersUpdatedByInstances(server, co, instances);
    }

    @Override
    public void updateByNewInstances(String server, CustomObject co, CustomViewHeader viewHeader, List<CustomInstance> instances, List<Integer> deletedInstances) throws StatusException {
        CustomView view = viewProvider.getResource(server, co.getId(), viewHeader.getId());
        updateByNewInstances(server, co, view, viewHeader, instances, deletedInstances);
    }

    /**
     * Rebuilds headers for the same filtered set of views as the public entries, but saves
     * nothing, clears no cache and posts no events. Views whose rebuild returns null are left out
     * of the result, so the list can be shorter than the number of views.
     */
    List<CustomViewHeader> updateByNewInstances(String server, CustomObject co, List<CustomInstance> instances, List<Integer> deletedInstances) {
        log.toDebug(String.format("Start update views for co '%d' with new instances, size: '%d;", co.getId(), instances.size()));
        List<CustomView> views = viewProvider.getResources(server, co.getId());
        List<CustomViewHeader> newViews = new ArrayList<>(views.size());
        configureViewsVisibility(server, co.getId(), views);
        CollectionUtils.filter(views, COPredicates.gridViews());
        CollectionUtils.filter(views, COPredicates.visibleViews());
        JSEnvironment environment = getConfiguredEnvironment(server, co.getId());
        CollectionUtils.filter(views, COPredicates.accessibleViewsByCondition(environment));
        environment.release();
        for (CustomView view : views) {
            CustomViewHeader viewHeader = updateByNewInstances(server, co, view, instances, deletedInstances);
            if (viewHeader != null) {
                newViews.add(viewHeader);
            }
        }

        return newViews;
    }

    /**
     * Reads the stored header for the view and rebuilds it. A read failure is logged and turns
     * into null, which every caller treats as "skip this view".
     */
    private CustomViewHeader updateByNewInstances(String server, CustomObject co, CustomView view, List<CustomInstance> instances, List<Integer> deletedInstances) {
        try {
            CustomViewHeader newView = instanceProvider.getCustomViewHeader(server, view.getId());
            return updateByNewInstances(server, co, view, newView, instances, deletedInstances);
        } catch (StatusException e) {
            log.toError(e);
            return null;
        }
    }

    /**
     * Returns null for a view without a layout, or when a server fallback fails. Otherwise it
     * returns the rebuilt header, or, after any exception during the rebuild, the header freshly
     * synced from the server. deletedInstances is both read and extended here.
     */
    private CustomViewHeader updateByNewInstances(String server, CustomObject co, CustomView view, CustomViewHeader newView, List<CustomInstance> instances, List<Integer> deletedInstances) {
        if (view.layout == null)
            return null;
        log.toTrace(String.format(Locale.US, "Update view '%s', id: '%d'", view.alias, view.getId()));
        // The layout is refreshed from the database before getResource below, so the grouping flag
        // and ordering used reflect stored data.
        layoutProvider.refreshFromDB(view.layout);
        if (newView != null) {
            try {
                try {
                    List<CustomInstance> filterdInstances = filterInstances(server, co, view, instances);
                    // For example, with 5 incoming instances of which 3 pass the view filter, the
                    // ids of the other 2 are appended. This is why callers must pass a mutable
                    // list.
                    if (filterdInstances.size() < instances.size()) {
                        // instances that no longer pass the view filter are treated as deleted
                        for (CustomInstance instance : instances) {
                            if (!filterdInstances.contains(instance))
                                deletedInstances.add(instance.getID());
                        }
                    }

                    CustomLayout layout = layoutProvider.getResource(server, co.getId(), view.layout.getId());
                    if (layout.isGrouped) {
                        // Both the unfiltered and the filtered lists are passed. Every incoming
                        // instance is first removed from all groups, and then only those that pass
                        // the filter are added back.
                        calculateView(server, co.getId(), newView, layout, instances, filterdInstances, deletedInstances);
                    } else {
                        log.toTrace(String.format("Add '%d' instances to default group, view '%d'", filterdInstances.size(), newView.getId()));
                        addInstancesToView(server, co, newView, layout, filterdInstances, deletedInstances);
                    }

                    return newView;
                } catch (Exception e) {
                    log.toError(e);
                    GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder().withCOID(co.getId()).withViewID(view.getId()).build();
                    List<CustomViewHeader> customViewHeaders = instanceProvider.getViewHeadersFromServer(server, parameters);
                    instanceProvider.syncForViewsHeader(server, customViewHeaders, co.getId());
                    return instanceProvider.getCustomViewHeader(server, view.getId());
                }
            } catch (StatusException e) {
                log.toError(e);
            }
        } else {
            try {
                GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder().withCOID(co.getId()).withViewID(view.getId()).build();
                List<CustomViewHeader> viewHeaders = instanceProvider.getViewHeadersFromServer(server, parameters);
                instanceProvider.syncForViewsHeader(server, viewHeaders, co.getId());
                return instanceProvider.getCustomViewHeader(server, view.getId());
            } catch (StatusException e) {
                log.toError(e);
            }
        }

        return null;
    }

    /**
     * Compiles each view's non-empty visibility rule in one shared environment, binding the
     * runtime "view" field to that view before compiling. A view with an empty rule is left as it
     * is. The environment is released once all views are done.
     */
    protected void configureViewsVisibility(String server, int coID, List<CustomView> customViews) {
        JSEnvironment environment = getConfiguredEnvironment(server, coID);

        // getConfiguredEnvironment has already started the global scripts on this environment.
        // This line starts them once more.
        loadGlobalScriptsTo(environment);

        for (CustomView customView : customViews) {
            if (!TextUtils.isEmpty(customView.visibilityRule)) {
                String bakedScript = COBakedJSScriptsFactory.getCustomViewVisibilityScript(environment, customView.visibilityRule);
                environment.changeFieldOnRuntime("view", customView);
                environment.compileScript(bakedScript);
            }
        }
        environment.release();
    }

    /**
     * Global scripts run asynchronously against a domain mapping of the environment, so they are
     * not known to have finished when this returns.
     */
    private void loadGlobalScriptsTo(JSEnvironment environment) {
        GlobalScriptExecutor globalScriptExecutor = GlobalScriptExecutorProvider.getExecutor();
        globalScriptExecutor.executeAsync(JSEnvironmentMapper.toDomain(environment));
    }

    /**
     * Builds a JavaScript environment whose "ctx" field exposes the current user of the server:
     * their location, their privilege level for this custom object, and the resource provider. The
     * caller owns the environment and must release it.
     */
    private JSEnvironment getConfiguredEnvironment(String server, int coID) {
        CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
        StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        PositionsRepository positionsRepository = DependencyInjector
                .getInstance(RepositoryProvider.class).getPositionsRepository();

        PrivilegeLevel level = privilegeProvider.getPrivilegeForCO(server, coID);

        JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server);

        JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
        userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
        userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(level));
        userWrapper.setResourceProvider(streamlineResourceProvider);

        JSCustomContext jsContext = new JSCustomContext(server);
        jsContext.currentUser = userWrapper;

        jsEnvironmentBuilder.insertJSField("ctx", jsContext);

        JSEnvironment environment = jsEnvironmentBuilder.buildEnvironment();

        loadGlobalScriptsTo(environment);
        return environment;
    }

    /**
     * Used for layouts without grouping. The header must already hold at least one group, because
     * only group 0 is read and replaced. Stored instances not superseded by an incoming one are
     * kept, then merged with the incoming ones, sorted and capped. The header is left untouched if
     * its view cannot be loaded.
     */
    private void addInstancesToView(String server, CustomObject co, CustomViewHeader viewHeader, final CustomLayout layout, List<CustomInstance> instances, List<Integer> deletedInstances) {
        List<CustomInstance> customInstances = viewHeader.groups.get(0).getInstances();
        List<CustomInstance> instancesList = new ArrayList<>(customInstances.size());
        CustomView view = getCustomView(server, co, viewHeader);
        if(view == null)
            return;
        CField primaryField = getPrimaryKeyField(co);


        for (CustomInstance instance : customInstances) {
            int ciID = getInstanceId(instance, primaryField);

            // Stored and incoming instances are matched by resolved id, so an incoming instance
            // replaces its stored copy instead of duplicating it.
            CustomInstance instFromGroup = CollectionUtils.find(instances, COPredicates.instancesById(ciID));
            if (instFromGroup == null) {
                if (deletedInstances.contains(ciID) == false) {
                    // An old entry is kept only if its id was not deleted and the instance can
                    // still be loaded from the database. Otherwise it quietly drops out of the
                    // group.
                    if (instanceProvider.isSavedToDB(server, co.getId(), ciID)) {
                        CustomInstance customInstance = instanceProvider.getInstance(server, co.getId(), ciID);
                        if (customInstance != null) {
                            instancesList.add(customInstance);
                        }
                    }
                }
            }
        }
        instancesList.addAll(instances);
        Collections.sort(instancesList, COComparators.instancesByOrder(co, layout));
        int offlineInstances = 0;
        // Counts only the leading run of offline-edited instances after sorting; the first
        // instance not edited offline stops the count.
        for (CustomInstance instance : instancesList) {
            if (instance.isEditedOffline() == true) {
                offlineInstances++;
            } else {
                break;
            }
        }

        // For example, with a sync limit of 50, 3 leading offline instances and 60 instances in
        // total, the limit is 53 and the first 53 are kept. With 40 instances in total, the limit
        // becomes 40 and the whole list is kept.
        int limit = instanceProvider.getInstancesSyncLimit() + offlineInstances;
        limit = instancesList.size() < limit ? instancesList.size() : limit;
        // subList is a view backed by instancesList, not a copy.
        List<CustomInstance> limitedList = instancesList.size() > limit ? instancesList.subList(0, limit) : instancesList;

        viewHeader.groups.get(0).setInstances(limitedList);
        viewHeader.groups.get(0).count = limitedList.size();
    }

    /**
     * Returns the object's first primary-key field, or null when it has none.
     */
    private CField getPrimaryKeyField(CustomObject co) {
        List<CField> fields = co.makeFieldsListByTypes(CFType.PRIMARY_KEY);
        if(fields.isEmpty())
            return null;
        return fields.get(0);
    }

    /**
     * A positive ciID is used as it is. Otherwise the instance is reloaded, and the value of its
     * primary-key field is parsed as an int. For example, ciID -7 with a primary-key value of
     * "1234" gives 1234. An empty or non-numeric value, a missing instance or no key field all
     * fall back to the ciID.
     */
    private int getInstanceId(CustomInstance instance, CField field) {
        if (instance.getCiID() > 0) {
            return instance.getCiID();
        }
        CustomInstance customInstance = instanceProvider.getInstance(instance.getServer(), instance.getCoID(), instance.getCiID());
        if (customInstance != null && field != null) {
            // The field belongs to the custom object and is overwritten by findAndApplyDynamic.
            // The lock keeps the calling thread and the background task from mixing up each
            // other's values while one of them applies and reads it.
            synchronized (field) {
                COFieldHelper.findAndApplyDynamic(field, customInstance);
                if (field.isEmpty())
                    return instance.getCiID();
                else {
                    try {
                        return Integer.parseInt(field.getValue());
                    } catch (NumberFormatException e) {
                        return instance.getCiID();
                    }
                }
            }
        }
        return instance.getCiID();
    }

    /**
     * Returns null on a StatusException, after logging it, so addInstancesToView can return early
     * instead of failing.
     */
    private CustomView getCustomView(String server, CustomObject co, CustomViewHeader viewHeader) {
        try {
            return viewProvider.getResource(server, co.getId(), viewHeader.getId());
        } catch (StatusException e) {
            log.toError(e);
            return null;
        }
    }

    /**
     * Removes every incoming instance and every deleted id from all groups, then adds each
     * filtered instance to the group matching its value of the layout's group-by field. Missing
     * groups are created and appended to the header.
     */
    private void calculateView(String server, int customObjectId, CustomViewHeader view, CustomLayout layout, List<CustomInstance> originalInstances, List<CustomInstance> instances, List<Integer> deletedInstances) {
        for (CustomViewGroup viewGroup : view.groups) {
            //can delete instances from groups...
            log.toTrace(String.format("Remove from group %s initial instance %s", viewGroup.name, originalInstances));
            viewGroup.removeFromGroup(originalInstances);
            log.toTrace(String.format("Remove from group %s deleted instances %s", viewGroup.name, deletedInstances));
            viewGroup.removeFromGroupById(deletedInstances);
        }

        int groupByFieldId = layout.groupBy;
        Predicate<CustomFillParameter> groupByFillParameterPredicate = COPredicates.dynamicById(groupByFieldId);
        // One predicate object is reused, and its value is reset for each instance before the
        // search.
        COPredicates.ViewGroupByValuePredicate viewGroupByValuePredicate = COPredicates.viewGroupsByValue("");

        CustomObject customObject = coProvider.getCustomBy(customObjectId, server);

        for (CustomInstance instance : instances) {
            CustomFillParameter groupByFillParameter = CollectionUtils.find(instance.getFillParameters(), groupByFillParameterPredicate);

            // Instances without a fill parameter for the group-by field go to a group whose value
            // is "No group".
            String groupByValue = groupByFillParameter == null ? "No group" : groupByFillParameter.getValue();
            viewGroupByValuePredicate.setValue(groupByValue);
            CustomViewGroup group = CollectionUtils.find(view.groups, viewGroupByValuePredicate);

            if (group == null) {
                group = new CustomViewGroup();
                group.id = groupByValue;
                group.name = groupByValue;
                if (customObject != null) {
                    CField field = customObject.getCopyCustomFieldBy(groupByFieldId);
                    if (field != null) {
                        // The group id stays the raw value, while the display name is replaced by
                        // the field's visual value. This happens only when both the object and a
                        // copy of the field can be found.
                        group.name = COFieldHelper.getVisualValueByAlias(instance, field, groupByValue);
                    }
                }
                // New groups are appended to the header at once, so a later instance with the same
                // value finds this group instead of creating a second one. For example, two
                // instances with value "A" create exactly one group "A".
                view.groups.add(group);
            }
            log.toTrace(String.format("Add to group %s instance %s", group.name, instance.getID()));
            group.addCustomInstance(instance);
        }
    }

    /**
     * Keeps, in their original order, the instances the view's selector reports as in the view.
     * The result is trimmed to its final size.
     */
    private List<CustomInstance> filterInstances(String server, CustomObject co, CustomView view, List<CustomInstance> instances) throws StatusException {
        FilteredInstancesSelector instancesSelector = makeInstancesSelector(server, co, view);
        ArrayList<CustomInstance> filteredInstances = new ArrayList<>(instances.size());

        for (CustomInstance instance : instances) {
            if (instancesSelector.isInView(instance)) {
                filteredInstances.add(instance);
            }
        }
        filteredInstances.trimToSize();
        return filteredInstances;
    }

    /**
     * A fresh selector is created for each view and call. It is protected so that subclasses can
     * supply another selection rule.
     */
    protected FilteredInstancesSelector makeInstancesSelector(String server, CustomObject co, CustomView view) {
        return new FilteredInstancesSelectorImpl(server, co, view, filterProvider);
    }
}
