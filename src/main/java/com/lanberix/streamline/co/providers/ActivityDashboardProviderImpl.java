/*
 * Turns two server-defined custom objects into an activity dashboard: a tracker object that
 * defines the activities, and a logs object that records each time the current user works on one.
 * syncTrackerActivities pages the tracker view from the server and caches every instance as JSON
 * in config. getTrackerActivities rebuilds a two-level list of ActivityTrackerItem from that
 * cache, grouping children under their parent id and filtering by the user's work groups. start,
 * stop and onNewDescriptionSend create or update a log instance and save it as an offline edit
 * when the network is unavailable. Scheduler and grid availability are read from the user's
 * feature settings.
 */
package com.lanberix.streamline.co.providers;

import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co.providers.entities.SentInstanceData;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityTrackerItem;
import com.lanberix.streamline.co.utils.COAttachmentHelper;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.WorkGroup;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.DownloadRequest;
import com.lanberix.streamline.domain.entity.Equality;
import com.lanberix.streamline.domain.entity.Nullable;
import com.lanberix.streamline.domain.entity.Order;
import com.lanberix.streamline.domain.entity.Range;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.Generation;
import com.lanberix.streamline.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Provider for work with "Activity dashboard".
 */

@Global
public class ActivityDashboardProviderImpl implements ActivityDashboardProvider {

    private static final Logger log = LoggerFactory.getLogger(ActivityDashboardProviderImpl.class);

    /**
     * Config key for the JSON array of tracker view instances. syncTrackerActivities writes it and
     * getTrackerInstances reads it, so the tracker list stays empty until a sync has stored
     * something.
     */
    private static final String KEY_ALL_INSTANCES_IN_TRACKER_VIEW = "all_instances_in_tracker_view";
    /**
     * Custom objects are found by alias on the default host; getTrackerObject and getLogsObject
     * turn a missing object into a StatusException.
     */
    private static final String CO_ALIAS_ACTIVITY_TRACKER = "sys_activity_tracker";
    private static final String CO_ALIAS_ACTIVITY_LOGS = "sys_activity_logs";
    /**
     * View aliases are matched only within one object's own view list, so the same alias string
     * can select a different view on each object.
     */
    private static final String VIEW_ALIAS_ACTIVITY_TRACKER = "sys_default_client";
    private static final String VIEW_ALIAS_ACTIVITY_LOGS = "sys_default_client";
    private static final String ACTION_ALIAS_STOP_ACTIVITY_LOG = "sys_activity_stop";

    /**
     * Field aliases looked up on the tracker object; each is optional, and a missing field only
     * disables the part of the item it feeds.
     */
    private static final String FIELD_ALIAS_SYSTEM_ACTIVITY = "system_activity";
    private static final String FIELD_ALIAS_WORK_GROUPS = "workgroups";
    private static final String FIELD_ALIAS_ACTIVITY_NAME = "activity_name";
    private static final String FIELD_ALIAS_PARENT_ACTIVITY = "parent_activity";
    private static final String FIELD_ALIAS_ORDER = "order";

    /**
     * Field aliases looked up on the logs object when a log instance is started, stopped,
     * described or searched for.
     */
    private static final String FIELD_ALIAS_START_DATE_TIME = "start_date_time";
    private static final String FIELD_ALIAS_END_DATE_TIME = "end_date_time";
    private static final String FIELD_ALIAS_CREATED_FROM = "created_from";
    private static final String FIELD_ALIAS_USER = "user";
    private static final String FIELD_ALIAS_LATITUDE_START = "latitude_start";
    private static final String FIELD_ALIAS_LATITUDE_END = "latitude_end";
    private static final String FIELD_ALIAS_LONGITUDE_START = "longitude_start";
    private static final String FIELD_ALIAS_LONGITUDE_END = "longitude_end";
    private static final String FIELD_ALIAS_COMMENTS = "activity_comments";
    private static final String FIELD_ALIAS_SPENT_TIME = "spent_time";

    /**
     * Keys in the user's feature settings; their values are parsed with Integer.parseInt by the id
     * getters below.
     */
    private static final String SETTING_SCHEDULER_CO_ID = "co_model_name";
    private static final String SETTING_SCHEDULER_VIEW_ID = "scheduler_name";
    private static final String SETTING_GRID_CO_ID = "co_grid_view_model";
    private static final String SETTING_GRID_VIEW_ID = "co_grid_view_name";

    /**
     * Collaborators are resolved once, when the instance is built, through DependencyInjector.
     */
    private MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    private COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    private CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    private CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    private ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    private UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
    private PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
    private DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    private StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
    private L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
    private CustomPermissionProvider permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
    private PresaveManager presaveManager = DependencyInjector.getInstance(PresaveManagerImpl.class);
    private CustomActionProvider actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);

    /**
     * Builds the dashboard list from cached instances only, with no network call. Top-level items
     * are those without a parent; children are attached one level deep, and items are then dropped
     * by work-group rules.
     */
    @Override
    public List<ActivityTrackerItem> getTrackerActivities() throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject trackerCO = getTrackerObject();
        // Access to the tracker object is checked before any data is read; without it the call
        // fails instead of returning an empty list.
        if (!permissionProvider.hasAccessPermission(hostName, trackerCO)) {
            throw new StatusException("No access permission for Activity tracker custom object");
        }

        // Cached instances come from config, so this list is empty until syncTrackerActivities has
        // run.
        List<CustomInstance> instances = getTrackerInstances(trackerCO);

        // These field objects are reused for every instance in the loop, so each helper clears a
        // field before applying an instance's dynamic value. A missing field is only logged, and
        // every helper that receives null skips that part.
        CField activityNameField = trackerCO.getCopyCustomFieldBy(FIELD_ALIAS_ACTIVITY_NAME);
        if (activityNameField == null) {
            log.toError("Activity name field not found for tracker CO");
        }

        CField parentActivityNameField = trackerCO.getCopyCustomFieldBy(FIELD_ALIAS_PARENT_ACTIVITY);
        if (parentActivityNameField == null) {
            log.toError("Parent activity name field not found for tracker CO");
        }

        CField orderField = trackerCO.getCopyCustomFieldBy(FIELD_ALIAS_ORDER);
        if (orderField == null) {
            log.toError("Order field not found for tracker CO");
        }

        CField wgField = trackerCO.getCopyCustomFieldBy(FIELD_ALIAS_WORK_GROUPS);
        if (wgField == null) {
            log.toError("WG field not found for tracker CO");
        }

        // The system-activity field is optional and is not logged; when it is absent, no instance
        // counts as a system activity.
        CField systemActivityField = trackerCO.getCopyCustomFieldBy(FIELD_ALIAS_SYSTEM_ACTIVITY);

        List<ActivityTrackerItem> result = new ArrayList<>(instances.size());
        // subInstances maps a parent id to its visible children, and wgFilter maps every
        // non-system instance id to its work-group availability.
        SparseArrayCompat<List<CustomInstance>> subInstances = new SparseArrayCompat<>();
        SparseArrayCompat<Boolean> wgFilter = new SparseArrayCompat<>();
        User user = userProvider.getCurrentUser(hostName);
        for (CustomInstance instance : instances) {
            // System activities are left out completely, both as top-level items and as children.
            if (isSystemActivity(systemActivityField, instance)) {
                continue;
            }

            // Availability is recorded for children too, but only top-level items are checked
            // against wgFilter later.
            boolean availableForUserByWG = isAvailableForUserByWG(instance, wgField, user);
            wgFilter.put(instance.getID(), availableForUserByWG);

            int parentId = getParentId(parentActivityNameField, instance);

            // A parent id of 0 means no parent. Top-level items are added whatever their
            // availability, so a parent the user cannot see can still appear if it has visible
            // children.
            if (parentId == 0) {
                ActivityTrackerItem item = toActivityTrackerItem(instance, activityNameField, parentActivityNameField, orderField, null);
                result.add(item);
            } else if (availableForUserByWG) {
                // The default empty list is not stored in the map by get, so the put is what
                // registers the list for a parent's first child.
                List<CustomInstance> instancesList = subInstances.get(parentId, new ArrayList<>());
                instancesList.add(instance);
                subInstances.put(parentId, instancesList);
            }
        }

        // An effectively final copy that the anonymous predicate below can capture.
        final SparseArrayCompat<Boolean> finalFilter = wgFilter;
        if (subInstances.size() > 0) {
            // Children are attached only to items already in the top-level list. A child whose
            // parent is itself a child, or whose parent id matches no top-level instance, is left
            // out.
            for (ActivityTrackerItem item : result) {
                if (subInstances.indexOfKey(item.id) >= 0) {
                    List<CustomInstance> list = subInstances.get(item.id);
                    item.subItems = new ArrayList<>(list.size());
                    for (CustomInstance instance : list) {
                        ActivityTrackerItem subItem = toActivityTrackerItem(instance, activityNameField, parentActivityNameField, orderField, null);
                        item.subItems.add(subItem);
                    }
                }
            }
        }

        // Filters the list in place: an item stays if its work-group flag is true (true also when
        // no flag was recorded) or if it has at least one child. Example: an unavailable parent
        // with two available children stays; an unavailable parent with none is removed.
        CollectionUtils.filter(result, new Predicate<ActivityTrackerItem>() {
            @Override
            public boolean evaluate(ActivityTrackerItem item) {
                return finalFilter.get(item.id, true) || (item.subItems != null && item.subItems.size() > 0);
            }
        });

        return result;
    }

    /**
     * Returns false only when every condition holds: the field is a reference-to-list, the user
     * has work groups, the instance has a dynamic value for the field, that value is non-empty
     * JSON, and none of the listed groups matches the user. In every other case the instance
     * counts as available.
     */
    private boolean isAvailableForUserByWG(CustomInstance instance, CField wgField, User user) {
        if (wgField != null && wgField.getType() == CFType.REFERENCE_TO_LIST && user != null) {
            ArrayList<WorkGroup> workGroups = user.getWorkGroups();
            if (workGroups != null && !workGroups.isEmpty()) {
                CustomFillParameter dynamicFP = CollectionUtils.find(instance.getFillParameters(), COPredicates.dynamicById(wgField.getId()));
                if (dynamicFP == null) {
                    return true;
                }

                // applyDynamic writes the instance's value into the shared field object, and the
                // allowed list is then read back from its default value.
                COFieldHelper.applyDynamic(wgField, dynamicFP);
                String jsonValue = wgField.getDefaultValue();
                if (!TextUtils.isEmpty(jsonValue)) {
                    // Groups are matched by visual value through the user's name check, not by id.
                    // Example: allowed groups A and B with the user in B gives true; with the user
                    // in C only, it gives false.
                    ReferenceToListValue[] allowedWgs = Converter.fromJSON(ReferenceToListValue[].class, jsonValue);
                    boolean result = false;
                    for (ReferenceToListValue allowedWg : allowedWgs) {
                        if (user.isBelongsToWorkgroupByName(allowedWg.visualValue)) {
                            result = true;
                            break;
                        }
                    }

                    return result;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Counts as a system activity only when the field is boolean and the instance holds a
     * non-empty true value. The clear stops a value from the previous instance carrying over.
     */
    private boolean isSystemActivity(CField systemActivityField, CustomInstance instance) {
        if (systemActivityField != null && systemActivityField.getType() == CFType.BOOLEAN) {
            systemActivityField.clear();
            COFieldHelper.findAndApplyDynamic(systemActivityField, instance);
            return !systemActivityField.isEmpty() && (Boolean) systemActivityField.getValueBySpecifyType();
        } else {
            return false;
        }
    }

    /**
     * Returns the parent tracker instance id, or 0 when the field is absent or empty for this
     * instance. The clear matters because the same field object is reused across the whole loop.
     */
    private int getParentId(CField parentActivityField, CustomInstance instance) {
        if (parentActivityField != null) {
            parentActivityField.clear();
            COFieldHelper.findAndApplyDynamic(parentActivityField, instance);
            if (!parentActivityField.isEmpty()) {
                return (Integer) parentActivityField.getValueBySpecifyType();
            }
        }

        return 0;
    }

    /**
     * Fills an item from one tracker instance. Each optional field is cleared and then given this
     * instance's dynamic value before it is read. startTime is null for tracker listings and is
     * set only when the item is rebuilt from a running log.
     */
    private ActivityTrackerItem toActivityTrackerItem(CustomInstance instance,
                                                      CField activityNameField,
                                                      CField parentActivityNameField,
                                                      CField orderField,
                                                      Date startTime)
    {
        ActivityTrackerItem item = new ActivityTrackerItem();
        item.id = instance.getID();

        if (activityNameField != null) {
            activityNameField.clear();
            COFieldHelper.findAndApplyDynamic(activityNameField, instance);
            item.title = COFieldHelper.getVisualValue(activityNameField);
        }

        if (orderField != null) {
            orderField.clear();
            COFieldHelper.findAndApplyDynamic(orderField, instance);
            // Order is the raw field value parsed as an int; an empty value gives 0, and a
            // non-numeric value throws NumberFormatException.
            item.order = orderField.isEmpty() ? 0 : Integer.parseInt(orderField.getValue());
        }

        if (parentActivityNameField != null) {
            parentActivityNameField.clear();
            COFieldHelper.findAndApplyDynamic(parentActivityNameField, instance);
            // The raw parent value is kept as a string and later copied into the parent field of
            // the log created by start.
            item.parentActivity = parentActivityNameField.getValue();
        }

        item.startTime = startTime;

        // Every attachment is checked, so when several photos exist the last one in the list sets
        // the icon path.
        if (!instance.getAttachments().isEmpty()) {
            for (CustomAttachment attachment : instance.getAttachments()) {
                if (FileHelper.isPhoto(attachment.getFileName())) {
                    item.iconServerRelativePath = COAttachmentHelper.makeRelativeUrlToFile(attachment.serverRelativePath);
                }
            }
        }

        return item;
    }

    /**
     * Any exception from the lookup and a null result both produce the same StatusException, so
     * callers cannot tell the two apart.
     */
    @Override
    public CustomObject getTrackerObject() throws StatusException {
        CustomObject trackerCO;
        String error = "Activity tracker custom object not defined";
        try {
            trackerCO = coProvider.getCustomBy(CO_ALIAS_ACTIVITY_TRACKER, multiServerProvider.getDefaultHost());
        } catch (Exception e) {
            throw new StatusException(error);
        }

        if (trackerCO == null) {
            throw new StatusException(error);
        }

        return trackerCO;
    }

    /**
     * Null-safe check by alias only; it does not consult the server.
     */
    @Override
    public boolean isActivityLogsObject(CustomObject object) {
        if (object == null) {
            return false;
        } else {
            return CO_ALIAS_ACTIVITY_LOGS.equals(object.getAlias());
        }
    }

    /**
     * Reads the cached tracker instances and returns an empty list when nothing has been cached.
     * Otherwise the deserialized instances are passed to the instance provider for the tracker
     * object, and its result is returned.
     */
    private List<CustomInstance> getTrackerInstances(CustomObject coActivityTracker) throws StatusException {
        String json = configProvider.getStringBy(KEY_ALL_INSTANCES_IN_TRACKER_VIEW);
        if (TextUtils.isEmpty(json)) {
            return Collections.emptyList();
        }

        String hostName = multiServerProvider.getDefaultHost();
        CustomInstance[] instances = Converter.fromJSON(CustomInstance[].class, json);
        List<CustomInstance> list = Arrays.asList(instances);
        return instanceProvider.getSpecifiedInstances(hostName, list, coActivityTracker.getId());
    }

    /**
     * Picks the tracker object's view with the client alias and throws when none exists, which
     * stops syncTrackerActivities before any request.
     */
    private CustomView getTrackerView(CustomObject coActivityTracker) throws StatusException {
        int coId = coActivityTracker.getId();
        String hostName = multiServerProvider.getDefaultHost();
        List<CustomView> views = viewProvider.getResources(hostName, coId);
        CustomView view = CollectionUtils.find(views, COPredicates.viewByAlias(VIEW_ALIAS_ACTIVITY_TRACKER));
        if (view == null) {
            throw new StatusException("Activity tracker client view not defined");
        } else {
            return view;
        }
    }

    /**
     * Downloads every instance of the tracker view, caches them, rebuilds the item list from that
     * cache and fetches icons that are missing locally. The returned list therefore matches what
     * later offline calls to getTrackerActivities produce.
     */
    @Override
    public List<ActivityTrackerItem> syncTrackerActivities() throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject trackerCO = getTrackerObject();
        CustomView trackerView = getTrackerView(trackerCO);

        GetViewHeaderParameters params = new GetViewHeaderParameters.Builder()
                .withCOID(trackerCO.getId())
                .withViewID(trackerView.getId())
                .build();

        List<CustomInstance> allInstancesInView = new ArrayList<>(30);
        List<CustomInstance> instancesInView;
        // Paging relies on this limit: a page shorter than the limit is taken as the last one.
        int limit = instanceProvider.getInstancesSyncLimit();

        List<CustomViewHeader> viewHeaders = instanceProvider.getViewHeadersFromServer(hostName, params);
        instanceProvider.syncForViewsHeader(hostName, viewHeaders, trackerCO.getId());
        // Only the first header is read, so the server response must contain at least one header
        // or get(0) throws.
        instancesInView = viewHeaders.get(0).getAllInstances();
        allInstancesInView.addAll(instancesInView);
        // The next offset is the number collected so far. Example: with a limit of 50 and pages of
        // 50, 50 and 20, the requests use offsets 0, 50 and 100 and stop after the 20-item page,
        // giving 120. If the total is an exact multiple of the limit, the loop ends on an empty
        // page.
        while (instancesInView.size() >= limit) {
            params.offset = allInstancesInView.size();
            viewHeaders = instanceProvider.getViewHeadersFromServer(hostName, params);
            instanceProvider.syncForViewsHeader(hostName, viewHeaders, trackerCO.getId());
            instancesInView = viewHeaders.get(0).getAllInstances();
            allInstancesInView.addAll(instancesInView);
        }

        // Replaces the whole cache, so instances that are no longer in the view disappear from the
        // next list.
        String json = Converter.toJSON(allInstancesInView);
        configProvider.putString(KEY_ALL_INSTANCES_IN_TRACKER_VIEW, json);
        List<ActivityTrackerItem> result = getTrackerActivities();

        // Icons are checked for top-level items and their children, the same two levels
        // getTrackerActivities builds.
        for (ActivityTrackerItem item : result) {
            syncIcon(item);
            if (item.subItems != null && !item.subItems.isEmpty()) {
                for (ActivityTrackerItem subItem : item.subItems) {
                    syncIcon(subItem);
                }
            }
        }

        return result;
    }

    /**
     * Queues a download only when the item has an icon path and no file with that name is stored
     * yet. Existence is checked by file name alone, so a changed image with the same name is not
     * fetched again.
     */
    private void syncIcon(ActivityTrackerItem item) {
        String iconName = getIconFileName(item);
        if (!TextUtils.isEmpty(iconName) && !storageManager.isFileExist(iconName)) {
            downloadIcon(item);
        }
    }

    /**
     * Starts an activity by creating a new log instance with a locally generated id and status
     * CREATING. item.startTime must be set, because it is read without a null check.
     */
    @Override
    public void start(ActivityTrackerItem item) throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject logsCO = getLogsObject();
        if (!permissionProvider.hasAccessPermission(hostName, logsCO)) {
            throw new StatusException("No access permission for Activity logs custom object");
        }
        int ciId = Generation.newCustomInstanceID(configProvider);
        ArrayList<CustomFillParameter> params = makeStartedActivityFillParameters(logsCO, item);

        CustomInstance instance = new CustomInstance(hostName, logsCO.getId(), ciId, item.startTime.getTime(), params, InstanceStatuses.CREATING);
        SentInstanceData data = SentInstanceData.from(hostName, instance).syncViews(false);
        try {
            instanceProvider.createInstanceOnServer(data);
        } catch (StatusException e) {
            // On a network error the instance is kept as an offline edit to be sent later. Any
            // other failure removes the local instance with the generated id and rethrows.
            if (NetworkHelper.isNetworkError(e)) {
                saveOfflineEdit(instance);
            } else {
                instanceProvider.deleteInstanceLocally(hostName, logsCO.getId(), ciId);
                throw e;
            }
        }
    }

    /**
     * A new instance is marked as an offline create and an existing one as an offline update; the
     * instance is then stored locally with that mark.
     */
    private void saveOfflineEdit(CustomInstance instance) {
        OfflineEdit.Type type = instance.isNew() ? OfflineEdit.Type.CREATE : OfflineEdit.Type.UPDATE;
        OfflineEdit offlineEdit = new OfflineEdit(type);
        instance.setOfflineEdit(offlineEdit);
        instanceProvider.createOrUpdateInstanceLocally(instance);
    }

    /**
     * Builds the fill parameters for a new log, one for each recognised field alias. Other fields
     * are left out, and the parent activity is added only when it is non-empty.
     */
    private ArrayList<CustomFillParameter> makeStartedActivityFillParameters(CustomObject logsCO, ActivityTrackerItem item) {
        ArrayList<CustomFillParameter> result = new ArrayList<>(7);
        for (CField field : logsCO.makeFieldsList()) {
            if (field.getAlias().equals(FIELD_ALIAS_ACTIVITY_NAME)) {
                // The value holds the tracker instance id, while the default value holds a small
                // JSON object with that id and the item title.
                field.setValue(String.valueOf(item.id));
                field.setDefaultValue(String.format("{\"id\": %d, \"name\": \"%s\"}", item.id, item.title));
                CustomFillParameter fp = new CustomFillParameter(field);
                result.add(fp);
            } else if (field.getAlias().equals(FIELD_ALIAS_CREATED_FROM)) {
                field.setValue("2");
                CustomFillParameter fp = new CustomFillParameter(field);
                result.add(fp);
            } else if (field.getAlias().equals(FIELD_ALIAS_USER)) {
                field.setValue(String.valueOf(userProvider.getCurrentDefaultHostUser().getId()));
                CustomFillParameter fp = new CustomFillParameter(field);
                result.add(fp);
            } else if (field.getAlias().equals(FIELD_ALIAS_PARENT_ACTIVITY)) {
                field.setValue(item.parentActivity);
                if (!field.isEmpty()) {
                    CustomFillParameter fp = new CustomFillParameter(field);
                    result.add(fp);
                }
            } else if (field.getAlias().equals(FIELD_ALIAS_START_DATE_TIME)) {
                // Start time uses the pattern year-month-day hours:minutes:seconds plus a numeric
                // zone offset, formatted with the UK locale so the digits and layout do not depend
                // on the device.
                field.setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(item.startTime));
                CustomFillParameter fp = new CustomFillParameter(field);
                result.add(fp);
            } else if (field.getAlias().equals(FIELD_ALIAS_END_DATE_TIME)) {
                // End time is left empty. getLastStartedLogsInstance searches for logs with a
                // Nullable condition on this field.
                field.setValue("");
                CustomFillParameter fp = new CustomFillParameter(field);
                result.add(fp);
            } else {
                // The current position is fetched for every field not matched above, but it is
                // used only for the start latitude and longitude fields, after toValidCoordinate
                // has been applied.
                Position position = positionsRepository.getActualPosition();
                if (field.getAlias().equals(FIELD_ALIAS_LATITUDE_START)) {
                    double value = Converter.toValidCoordinate(position.getLatitude());
                    field.setValue(String.valueOf(value));
                    CustomFillParameter fp = new CustomFillParameter(field);
                    result.add(fp);
                } else if (field.getAlias().equals(FIELD_ALIAS_LONGITUDE_START)) {
                    double value = Converter.toValidCoordinate(position.getLongitude());
                    field.setValue(String.valueOf(value));
                    CustomFillParameter fp = new CustomFillParameter(field);
                    result.add(fp);
                }
            }
        }

        return result;
    }

    /**
     * Checks only that both keys exist; a present but empty or non-numeric value still returns
     * true and makes the id getters throw.
     */
    @Override
    public boolean hasSchedulerSettings() {
        HashMap<String, String> settings = userProvider.getFeatureSettings(Feature.ACTIVITY_DASHBOARD);
        return settings.containsKey(SETTING_SCHEDULER_CO_ID) && settings.containsKey(SETTING_SCHEDULER_VIEW_ID);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the key is missing (null) or not numeric,
     * so callers check hasSchedulerSettings first.
     */
    @Override
    public int getSchedulerObjectId() {
        return Integer.parseInt(userProvider.getFeatureSettings(Feature.ACTIVITY_DASHBOARD).get(SETTING_SCHEDULER_CO_ID));
    }

    @Override
    public int getSchedulerViewId() {
        return Integer.parseInt(userProvider.getFeatureSettings(Feature.ACTIVITY_DASHBOARD).get(SETTING_SCHEDULER_VIEW_ID));
    }

    /**
     * The grid is available when both settings are non-empty, the configured view's rules pass and
     * the user has access to the grid object. One JS environment serves both checks and is
     * released only after both results are taken.
     */
    @Override
    public boolean gridAvailable() {
        HashMap<String, String> settings = userProvider.getFeatureSettings(Feature.ACTIVITY_DASHBOARD_GRID);
        boolean settingsAvailable = settings.containsKey(SETTING_GRID_CO_ID) && !TextUtils.isEmpty(settings.get(SETTING_GRID_CO_ID))
                && settings.containsKey(SETTING_GRID_VIEW_ID) && !TextUtils.isEmpty(settings.get(SETTING_GRID_VIEW_ID));
        if (!settingsAvailable) {
            return false;
        }

        String hostName = multiServerProvider.getDefaultHost();
        int gridCOId = getGridObjectId();
        int gridViewId = getGridViewId();
        JSEnvironment environment = JSEnvironmentHelper.makeForCO(hostName, gridCOId);

        boolean visibleByRule = gridIsVisibleByRule(hostName, gridCOId, gridViewId, environment);
        boolean hasAccess = hasAccessPermission(hostName, gridCOId, environment);

        environment.release();

        return visibleByRule && hasAccess;
    }

    /**
     * Returns true only if a view with the configured id exists, its condition script is non-empty
     * and passes, and its visibility rule then passes as well. A view without a condition script
     * counts as hidden.
     */
    private boolean gridIsVisibleByRule(String hostName, int gridCOId, int gridViewId, JSEnvironment environment) {
        List<CustomView> gridViews = viewProvider.getResources(hostName, gridCOId);
        for (CustomView view : gridViews) {
            try {
                if (view.getId() == gridViewId) {
                    if (view.conditionScript != null && !view.conditionScript.isEmpty()) {
                        if (JSEnvironmentHelper.compileScriptSafe(environment, view.conditionScript)) {
                            return JSEnvironmentHelper.compileScriptSafe(environment, view.visibilityRule);
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                // An exception on one view is logged and the loop goes on, so a failing rule ends
                // in false rather than an exception.
                log.toError(e);
            }
        }
        return false;
    }

    /**
     * Any exception while loading the object or checking access gives false.
     */
    private boolean hasAccessPermission(String hostName, int coId, JSEnvironment environment) {
        try {
            CustomObject gridCO = coProvider.getCustomBy(coId, hostName);
            return permissionProvider.hasAccessPermission(environment, hostName, gridCO);
        } catch (Exception e) {
            log.toError(e);
            return false;
        }
    }

    /**
     * Same parsing rule as the scheduler getters; gridAvailable checks that both grid values are
     * non-empty before calling these.
     */
    @Override
    public int getGridObjectId() {
        return Integer.parseInt(userProvider.getFeatureSettings(Feature.ACTIVITY_DASHBOARD_GRID).get(SETTING_GRID_CO_ID));
    }

    @Override
    public int getGridViewId() {
        return Integer.parseInt(userProvider.getFeatureSettings(Feature.ACTIVITY_DASHBOARD_GRID).get(SETTING_GRID_VIEW_ID));
    }

    /**
     * Stops the user's running log for this activity: end fields are written into the instance,
     * which is then created or updated on the server. It returns quietly when no running log is
     * found.
     */
    @Override
    public void stop(ActivityTrackerItem item) throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject logsObject = getLogsObject();
        CustomInstance lastStartedInstance = getLastStartedLogsInstance(item);
        if (lastStartedInstance == null) {
            log.toError("Last started instance = null");
            return;
        }

        // Dynamics are refreshed before the end parameters are added, so the new values replace
        // current ones rather than stale ones.
        COFieldHelper.refreshDynamics(logsObject, lastStartedInstance);
        addEndParameters(logsObject, lastStartedInstance, item);

        SentInstanceData data = SentInstanceData.from(hostName, lastStartedInstance).syncViews(false);
        // This check runs after the instance was changed in memory but before anything is sent or
        // saved. A stop during offline sync therefore fails with a localized message and leaves
        // the stored log unchanged.
        if (instanceProvider.isOfflineEditedInstancesSyncRunning()) {
            throw new StatusException(l10n.getStringFor(R.string.forbid_stop_before_sync_completed_error));
        }
        try {
            // A log that never reached the server is created with all its parameters. An existing
            // one is updated and then removed locally.
            if (lastStartedInstance.isNew()) {
                instanceProvider.createInstanceOnServer(data);
            } else {
                instanceProvider.updateInstanceOnServer(data);
                instanceProvider.deleteInstanceLocally(hostName, logsObject.getId(), lastStartedInstance.getID());
            }
        } catch (StatusException e) {
            // Only the internet-not-available status leads to an offline save; start uses the
            // broader network-error check.
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                saveOfflineEdit(lastStartedInstance);
            } else {
                throw e;
            }
        }
    }

    /**
     * For each end field (end time, end latitude, end longitude, spent time), a new parameter is
     * built, any old parameter with the same field id is removed, and the new one is kept. The old
     * parameters come first, followed by the updated ones. item.startTime and item.endTime must
     * both be set.
     */
    private void addEndParameters(CustomObject logsCO, CustomInstance instance, ActivityTrackerItem item) {
        // Works on a copy, so the instance's parameters change only when setFillParameters runs at
        // the end.
        ArrayList<CustomFillParameter> oldFillParameters = new ArrayList<>(instance.getFillParameters());
        ArrayList<CustomFillParameter> updatedParams = new ArrayList<>(4);
        DynamicWithoutIdPredicate predicate = new DynamicWithoutIdPredicate();

        for (CField field : logsCO.makeFieldsList()) {
            if (field.getAlias().equals(FIELD_ALIAS_END_DATE_TIME)) {
                field.setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(item.endTime));
                CustomFillParameter fp = new CustomFillParameter(field);
                updatedParams.add(fp);
                // The shared predicate keeps only the parameters whose id differs from the one set
                // here.
                predicate.id = field.getId();
                CollectionUtils.filter(oldFillParameters, predicate);
            } else {
                Position position = positionsRepository.getActualPosition();
                if (field.getAlias().equals(FIELD_ALIAS_LATITUDE_END)) {
                    double value = Converter.toValidCoordinate(position.getLatitude());
                    field.setValue(String.valueOf(value));
                    CustomFillParameter fp = new CustomFillParameter(field);
                    updatedParams.add(fp);
                    predicate.id = field.getId();
                    CollectionUtils.filter(oldFillParameters, predicate);
                } else if (field.getAlias().equals(FIELD_ALIAS_LONGITUDE_END)) {
                    double value = Converter.toValidCoordinate(position.getLongitude());
                    field.setValue(String.valueOf(value));
                    CustomFillParameter fp = new CustomFillParameter(field);
                    updatedParams.add(fp);
                    predicate.id = field.getId();
                    CollectionUtils.filter(oldFillParameters, predicate);
                } else if (field.getAlias().equals(FIELD_ALIAS_SPENT_TIME)) {
                    long endTime = item.endTime.getTime();
                    long startTime = item.startTime.getTime();
                    // Spent time is whole minutes, rounded down by toMinutes. Example: 5,399,000
                    // ms between start and end gives 89, not 90.
                    int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(endTime - startTime);
                    String value = String.valueOf(minutes);
                    field.setValue(value);
                    CustomFillParameter fp = new CustomFillParameter(field);
                    updatedParams.add(fp);
                    predicate.id = field.getId();
                    CollectionUtils.filter(oldFillParameters, predicate);
                }
            }
        }

        oldFillParameters.addAll(updatedParams);
        instance.setFillParameters(oldFillParameters);
    }

    /**
     * Finds the user's most recent running log for any activity, loads the tracker instance it
     * points to and returns it as an item whose start time comes from the log. It returns null
     * when there is no such log, its activity field is empty, or the tracker instance is not
     * found.
     */
    @Override
    public ActivityTrackerItem getLastStartedActivity() throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject logsCO = getLogsObject();
        CustomObject coActivityTracker = getTrackerObject();
        CustomInstance logInstance = getLastStartedLogsInstance(null);
        if (logInstance != null) {
            COFieldHelper.refreshDynamics(logsCO, logInstance);
            CField activityField = logsCO.getCopyCustomFieldBy(FIELD_ALIAS_ACTIVITY_NAME);
            CField startTimeField = logsCO.getCopyCustomFieldBy(FIELD_ALIAS_START_DATE_TIME);
            COFieldHelper.findAndApplyDynamic(activityField, logInstance);
            COFieldHelper.findAndApplyDynamic(startTimeField, logInstance);
            int coId = coActivityTracker.getId();
            if (activityField.isEmpty()) {
                return null;
            }

            // The log's activity value holds the tracker instance id, as written by
            // makeStartedActivityFillParameters, and is parsed as an int.
            int ciId = Integer.parseInt(activityField.getValue());
            Date startTime = startTimeField.isEmpty() ? null : (Date) startTimeField.getValueBySpecifyType();
            CustomInstance trackerInstance = instanceProvider.getInstance(hostName, coId, ciId);
            if (trackerInstance != null) {
                CField trackerActivityField = coActivityTracker.getCopyCustomFieldBy(FIELD_ALIAS_ACTIVITY_NAME);
                CField parentActivityNameField = coActivityTracker.getCopyCustomFieldBy(FIELD_ALIAS_PARENT_ACTIVITY);
                CField orderField = coActivityTracker.getCopyCustomFieldBy(FIELD_ALIAS_ORDER);
                COFieldHelper.findAndApplyDynamic(trackerActivityField, trackerInstance);
                COFieldHelper.findAndApplyDynamic(parentActivityNameField, trackerInstance);
                COFieldHelper.findAndApplyDynamic(orderField, trackerInstance);
                return toActivityTrackerItem(trackerInstance, trackerActivityField, parentActivityNameField, orderField, startTime);
            }
        } else {
            log.toTrace("No last started instance found");
        }

        return null;
    }

    /**
     * Writes a new comment into the running log for this item and sends it: created if the log is
     * new, updated otherwise. An unavailable network saves it as an offline edit instead.
     */
    @Override
    public void onNewDescriptionSend(ActivityTrackerItem item, String desc) throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject logsObject = getLogsObject();
        CustomInstance lastStartedInstance = getLastStartedLogsInstance(item);
        if (lastStartedInstance == null) {
            log.toError("Last started instance = null");
            return;
        }

        COFieldHelper.refreshDynamics(logsObject, lastStartedInstance);
        updateDescriptionParameter(logsObject, lastStartedInstance, desc);

        SentInstanceData data = SentInstanceData.from(hostName, lastStartedInstance).syncViews(false);
        try {
            if (lastStartedInstance.isNew()) {
                instanceProvider.createInstanceOnServer(data);
            } else {
                instanceProvider.updateInstanceOnServer(data);
            }
        } catch (StatusException e) {
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                saveOfflineEdit(lastStartedInstance);
            } else {
                throw e;
            }
        }
    }

    /**
     * Does nothing when the logs object has no comments field. Otherwise it sets the existing
     * parameter for that field, or appends a new one to the list returned by getFillParameters.
     */
    private void updateDescriptionParameter(CustomObject logsObject, CustomInstance lastStartedInstance, String desc) {
        CField descField = logsObject.getCopyCustomFieldBy(FIELD_ALIAS_COMMENTS);
        if (descField == null) {
            return;
        }

        CustomFillParameter descDynamic = CollectionUtils.find(lastStartedInstance.getFillParameters(), COPredicates.dynamicById(descField.getId()));
        if (descDynamic != null) {
            descDynamic.setValue(desc);
        } else {
            descField.setValue(desc);
            lastStartedInstance.getFillParameters().add(new CustomFillParameter(descField));
        }
    }

    /**
     * Returns the comment of the running log for this item, or null when the log, the field or the
     * logs object is missing. A StatusException is logged and gives null.
     */
    @Override
    public String getLastStartedActivityDescription(ActivityTrackerItem item) {
        try {
            CustomObject logsObject = getLogsObject();
            CustomInstance lastStartedInstance = getLastStartedLogsInstance(item);
            if (lastStartedInstance == null) {
                return null;
            }

            CField descField = logsObject.getCopyCustomFieldBy(FIELD_ALIAS_COMMENTS);
            if (descField == null) {
                return null;
            }
            COFieldHelper.findAndApplyDynamic(descField, lastStartedInstance);
            return descField.getValue();
        } catch (StatusException e) {
            log.toError(e);
            return null;
        }
    }

    /**
     * The icon file name is the last segment of the server path; syncIcon and downloadIcon use the
     * same name to look up and store the file.
     */
    @Override
    public String getIconFileName(ActivityTrackerItem item) {
        if (!TextUtils.isEmpty(item.iconServerRelativePath)) {
            return StringUtils.getFileNameFromPath(item.iconServerRelativePath);
        } else {
            return null;
        }
    }

    /**
     * Queues an asynchronous download of the icon into the ORIGINAL storage area, under the name
     * given by getIconFileName.
     */
    @Override
    public void downloadIcon(ActivityTrackerItem item) {
        String hostName = multiServerProvider.getDefaultHost();
        String link = NetworkHelper.makeUrl(hostName, item.iconServerRelativePath);
        UseCaseProvider provider = DependencyInjector.getInstance(UseCaseProvider.class);
        String fileName = StringUtils.getFileNameFromPath(item.iconServerRelativePath);
        provider.getDownloader().enqueue(new DownloadRequest(hostName,
                link,
                fileName,
                "Activity dashboard icon",
                storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL),
                false,
                true));
    }

    /**
     * A reusable filter predicate: evaluate keeps parameters whose id differs from the id field,
     * which is set before each filter call.
     */
    private final class DynamicWithoutIdPredicate implements Predicate<CustomFillParameter> {

        int id;

        @Override
        public boolean evaluate(CustomFillParameter object) {
            return object.id != id;
        }
    }

    /**
     * Syncs one page of headers for the logs view. It returns quietly when the logs object or its
     * view is missing, and unlike the tracker sync it does not loop over offsets.
     */
    @Override
    public void syncActivityLogs() throws StatusException {
        CustomObject logsObject = null;
        try {
            logsObject = getLogsObject();
        } catch (StatusException e) {
            // ignore
        }

        if (logsObject == null) {
            return;
        }

        CustomView logsView = getLogsView(logsObject);

        if (logsView == null) {
            return;
        }

        String hostName = multiServerProvider.getDefaultHost();
        GetViewHeaderParameters params = new GetViewHeaderParameters.Builder()
                .withCOID(logsObject.getId())
                .withViewID(logsView.getId())
                .build();

        List<CustomViewHeader> viewHeaders = instanceProvider.getViewHeadersFromServer(hostName, params);
        instanceProvider.syncForViewsHeader(hostName, viewHeaders, logsObject.getId());
    }

    /**
     * Finds the view with the tracker alias among the given object's views, returning null when
     * none matches.
     */
    private CustomView getLogsView(CustomObject trackerCO) {
        int coId = trackerCO.getId();
        String hostName = multiServerProvider.getDefaultHost();
        List<CustomView> views = viewProvider.getResources(hostName, coId);
        return CollectionUtils.find(views, COPredicates.viewByAlias(VIEW_ALIAS_ACTIVITY_TRACKER));
    }

    /**
     * Skipped when scheduler settings are missing. Otherwise it syncs today's calendar items of
     * the scheduler view, from start of day to end of day on the device's real date. Instances
     * that already have a saved form snapshot are not added to the sync list.
     */
    @Override
    public void syncScheduler() throws StatusException {
        if (!hasSchedulerSettings()) {
            return;
        }

        int coId = getSchedulerObjectId();
        int viewId = getSchedulerViewId();
        String hostUrl = multiServerProvider.getDefaultHost();
        Date now = deviceManager.getCurrentRealDate();
        Date startDate = DateUtils.startOfDay(now);
        Date endDate = DateUtils.endOfDay(now);
        List<CustomCalendarViewItem> items = instanceProvider.syncCalendarViewItems(hostUrl, coId, viewId, startDate, endDate);
        ArrayList<Integer> instancesToSync = new ArrayList<>();
        for (CustomCalendarViewItem item : items) {
            int ciId = item.getId();
            if (!presaveManager.isFormSnapshotExist(hostUrl, coId, ciId)) {
                instancesToSync.add(ciId);
            }
            instanceProvider.syncInstancesFor(hostUrl, instancesToSync, coId);
        }
    }

    /**
     * Finds the current user's log that has no end date and started within the last 24 hours,
     * optionally limited to one activity. Example: at time T, the start range runs from T minus
     * 86,400,000 ms to T as millisecond strings, so a log started 25 hours ago is not found. It
     * returns null if a required field is missing or nothing matches, and otherwise returns the
     * first result of the query ordered by the start field.
     */
    @Override
    public CustomInstance getLastStartedLogsInstance(ActivityTrackerItem activityTrackerItem) throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject logsObject = getLogsObject();
        CField startDateField = logsObject.getCopyCustomFieldBy(FIELD_ALIAS_START_DATE_TIME);
        CField endDateField = logsObject.getCopyCustomFieldBy(FIELD_ALIAS_END_DATE_TIME);
        CField activityNameField = logsObject.getCopyCustomFieldBy(FIELD_ALIAS_ACTIVITY_NAME);
        CField userField = logsObject.getCopyCustomFieldBy(FIELD_ALIAS_USER);
        if (startDateField == null || endDateField == null || activityNameField == null || userField == null) {
            log.toError("Start or end date field or activity name field or user field not defined");
            return null;
        }

        Date date = deviceManager.getCurrentRealDate();
        List<ValueCondition> params = new ArrayList<>(2);
        params.add(new Nullable(endDateField.getId(), true));
        Date dayBefore = new Date(date.getTime() - TimeUnit.HOURS.toMillis(24));
        String min = String.valueOf(dayBefore.getTime());
        String max = String.valueOf(date.getTime());
        params.add(new Range(startDateField.getId(), min, max, true));
        // With a null item the activity condition is left out, which is how getLastStartedActivity
        // finds a running log for any activity.
        if (activityTrackerItem != null) {
            params.add(new Equality(activityNameField.getId(), String.valueOf(activityTrackerItem.id), false));
        }

        params.add(new Equality(userField.getId(), String.valueOf(userProvider.getCurrentDefaultHostUser().getId()), true));
        params.add(new Order(startDateField.getId(), false, false));
        log.toTrace(String.format("Find last started log instance, obj %s, by conditions: %s", logsObject.getId(), params));
        List<CustomInstance> list = instanceProvider.getAllInstancesByConditions(hostName, logsObject.getId(), params, new RecordParts());
        CustomInstance res = list.isEmpty() ? null : list.get(0);
        log.toTrace(String.format("Found: %s", res == null ? "null" : res.toFullString()));
        return res;
    }

    /**
     * The list from actionProvider is filtered in place to form-button actions, and then the first
     * action with the stop alias is returned, or null if none has it.
     */
    @Override
    public CustomAction getLogStopAction() throws StatusException {
        String hostName = multiServerProvider.getDefaultHost();
        CustomObject coActivityLogs = getLogsObject();
        List<CustomAction> actions = actionProvider.getResources(hostName, coActivityLogs.getId());
        CollectionUtils.filter(actions, COPredicates.byActionType(CustomActionType.FORM_BUTTON));
        return CollectionUtils.find(actions, COPredicates.actionsWithAlias(ACTION_ALIAS_STOP_ACTIVITY_LOG));
    }

    /**
     * Mirrors getTrackerObject: an exception and a missing object both become the same
     * StatusException.
     */
    @Override
    public CustomObject getLogsObject() throws StatusException {
        CustomObject logsCO;
        String error = "Activity logs custom object not defined";
        try {
            logsCO = coProvider.getCustomBy(CO_ALIAS_ACTIVITY_LOGS, multiServerProvider.getDefaultHost());
        } catch (Exception e) {
            throw new StatusException(error);
        }

        if (logsCO == null) {
            throw new StatusException(error);
        }

        return logsCO;
    }
}
