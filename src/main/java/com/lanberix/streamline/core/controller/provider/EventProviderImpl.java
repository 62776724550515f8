/*
 * Keeps the signed-in user's day schedule of events and custom events in memory, keyed by a day
 * string, and syncs it with the server and a local database. Server lists pass through one
 * pipeline: drop broken entries, remove adjacent duplicates, merge server dynamics, swap in
 * locally stored activities and sites, merge with stored events, then put the result in the day
 * map and notify when the day is today. Moves, updates, removals and report sending change the map
 * and the database together. Bucket lists, team templates and recent activities are kept in their
 * own fields, and each sync replaces them whole. Background jobs call backgroundSync and
 * backgroundAutoSave, and saveState writes today's events that are new or were changed since the
 * previous save.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MngEventProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.OfflineRequestWatcher;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.delegate.EventMediaSender;
import com.lanberix.streamline.core.controller.delegate.EventMediaSenderImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.db.UserDependencyDao;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;
import com.lanberix.streamline.core.json.parameters.DatePeriodParameters;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.json.parameters.event.BucketSyncParameters;
import com.lanberix.streamline.core.json.parameters.event.CompilationParameters;
import com.lanberix.streamline.core.json.parameters.event.CreateReportParameters;
import com.lanberix.streamline.core.json.parameters.event.CreateUpdateEventParameters;
import com.lanberix.streamline.core.json.parameters.event.EventUpdateParameters;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.ActivitySiteTemplate;
import com.lanberix.streamline.core.model.CompilationHead;
import com.lanberix.streamline.core.model.CompilationOrder;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.EventTemplate;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.UserShiftStatus;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.core.model.flex.attrib.WrongLocation;
import com.lanberix.streamline.domain.usecase.AutoSaveJobCleaner;
import com.lanberix.streamline.domain.usecase.AutoSaveJobScheduler;
import com.lanberix.streamline.domain.usecase.SyncJobCleaner;
import com.lanberix.streamline.domain.usecase.SyncJobScheduler;
import com.lanberix.streamline.events.SchedulerEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.fragments.SchedulerFragment;
import com.lanberix.streamline.utils.DateUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Serves both the EventProvider and MngEventProvider interfaces from one instance, so the
 * scheduler map, bucket lists and team list below are shared by both. The logger, configProvider,
 * dbManager and the last-update helpers used throughout are inherited from SyncStateProviderImpl.
 */
@Global
public  class EventProviderImpl extends SyncStateProviderImpl implements EventProvider, MngEventProvider {
    // parameter that sets auto save interval in scheduler
    private static final String KEY_SCHEDULER_AUTO_SAVE_INTERVAL = "settingSchedulerAutoSaveInterval";

    /**
     * Orders events by ascending ID and is used to sort each day's list before it goes into the
     * scheduler. It compares with > and == instead of subtracting, so the result is correct for
     * the negative IDs given to offline events and cannot overflow: comparing an offline event
     * with ID -2 against a server event with ID 15 returns -1, so the offline event sorts first.
     */
    private static final Comparator<Event> BY_ID = new Comparator<Event>() {
        @Override
        public String toString() {
            return "Comparator, that compares by ID";
        }

        @Override
        public int compare(Event event1, Event event2) {
            if (event1.getID() > event2.getID()) {
                return 1;
            } else if (event1.getID() == event2.getID()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Produces four-digit year, two-digit month and two-digit day joined by dashes. It builds the
     * scheduler map keys and the dates in log output, so any two Date values on the same calendar
     * day map to the same key, whatever their time of day.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);

    @Dependency(type = JobsProvider.class)
    protected JobsProvider jobsProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    @Dependency
    protected Context context;

    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;

    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    @Dependency(type = EventMediaSenderImpl.class)
    private EventMediaSender eventMediaSender;

    @Dependency(type = MultiServerProviderImpl.class)
    private MultiServerProvider multiServerProvider;

    @Dependency
    protected NotificationManager notificationManager;

    @Dependency(type = CompilationProviderImpl.class)
    CompilationProvider compilationProvider;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    private int backgroundSyncPeriod;

    /**
     * Time in milliseconds of the last saveState call. saveEvents writes an event only if it is
     * new or its lastChanged is later than this value. The field starts at zero, so the first save
     * writes every event in today's group that carries a positive lastChanged.
     */
    private long lastSavedTime;

    /**
     * A single event held outside the scheduler map. updateEvent falls back to it when the event
     * cannot be found in any day group, and clear() resets it to null.
     */
    private Event linkToCoreEvent;

    /**
     * CollectionUtils.filter keeps only the elements for which the predicate is true, so this
     * predicate removes every event that isEventBroken rejects.
     */
    private final Predicate<Event> PREDICATE_CORRECT_EVENTS = new Predicate<Event>() {
        @Override
        public boolean evaluate(Event event) {
            return !isEventBroken(event);
        }
    };

    /**
     * Does the same job as the predicate above for custom events, using the CustomEvent overload
     * of isEventBroken.
     */
    private final Predicate<CustomEvent> PREDICATE_CORRECT_CUSTOM_EVENTS = new Predicate<CustomEvent>() {
        @Override
        public boolean evaluate(CustomEvent event) {
            return !isEventBroken(event);
        }
    };

    /**
     * Team event templates from the last team sync or local team edits. The field starts as the
     * immutable empty list, which is why addToMngScheduler swaps in an ArrayList before its first
     * add.
     */
    private List<EventTemplate> mngScheduler = Collections.emptyList();

    /**
     * Result of the last syncRecentActivitiesFor call. getRecentActivityBy searches only this
     * list.
     */
    private List<Event> recentActivities = Collections.emptyList();

    /**
     * Maps a day key from generateKeyForDate to that day's events. An event lives under the key of
     * its start time. A key that is present but holds an empty list still stops getEventsBy from
     * reading the database.
     */
    private HashMap<String, List<Event>> scheduler;

    /**
     * Maps a day key to that day's custom events. Unlike the event map, getCustomEventsBy never
     * falls back to the database when a key is absent.
     */
    private HashMap<String, List<CustomEvent>> customEvents;


    /**
     * Bucket lists are replaced whole by syncEventsBucket and syncCustomEventsBucket, and the
     * getters hand out these live lists. A null server response leaves the previous contents in
     * place.
     */
    private List<Event> eventsBucket = Collections.emptyList();
    private List<CustomEvent> customEventsBucket = Collections.emptyList();

    @Override
    public List<Event> getEventsBucket() {
        return eventsBucket;
    }

    @Override
    public List<CustomEvent> getCustomEventsBucket() {
        return customEventsBucket;
    }

    /**
     * Passes its own class to the superclass and sizes the two day maps: the event map has
     * capacity 8 with load factor 0.95, the custom map capacity 2.
     */
    public EventProviderImpl() {
        super(EventProviderImpl.class);
        scheduler = new HashMap<String, List<Event>>(8, 0.95f);
        customEvents = new HashMap<String, List<CustomEvent>>(2);
    }

    @Override
    public void syncBucket(Site site) throws StatusException {
        syncBucket(null, site, null);
    }

    @Override
    public void syncBucket(Date date) throws StatusException {
        syncBucket(date, null, null);
    }

    @Override
    public void syncBucket() throws StatusException {
        syncBucket(null, null, null);
    }

    /**
     * A null argument leaves its filter unset, so the no-argument overload asks the server for the
     * whole bucket. With a date, the range covers that date's full calendar month, from the start
     * of its first day to the end of its last. Events are synced before custom events, and
     * saveState at the end writes only today's scheduler groups, not the bucket lists.
     */
    protected void syncBucket(Date date, Site site, final ActivityEvent activityEvent) throws StatusException {
        final BucketSyncParameters bucketParams = new BucketSyncParameters();
        if (date != null) {
            bucketParams.endDate = endOfMonth(date);
            bucketParams.startDate = startOfMonth(date);
        }
        if (site != null) {
            bucketParams.siteID = site.getId();
        }
        if (activityEvent != null) {
            bucketParams.activityID = activityEvent.getID();
        }

        syncEventsBucket(bucketParams);
        syncCustomEventsBucket(bucketParams);
        saveState();
    }

    /**
     * Arrays.asList gives a fixed-size list, so the response is copied into an ArrayList before
     * filtering removes elements. checkUpNewActivity runs before removeBrokenEvents because an
     * event whose activity is missing from the database counts as broken. Syncing activities first
     * lets such events survive. completeEventsWithLocalData runs last because it dereferences
     * event.activity, which the broken-event filter guarantees is non-null.
     */
    protected void syncEventsBucket(BaseRequestParameters params) throws StatusException {
        final RequestTransmissionHolder eventList = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_LIST_BUCKET)
                .setRequestParameters(params)
                .setResponseType(Event[].class)
                .build();
        final Event[] bucket = (Event[]) networkManager.execute(eventList);
        if (null != bucket) {
            eventsBucket = new ArrayList<Event>(Arrays.asList(bucket));
            checkUpNewActivity(eventsBucket);
            removeBrokenEvents(eventsBucket);
            completeEventsWithLocalData(eventsBucket);
        }
    }

    protected void syncCustomEventsBucket(BaseRequestParameters params) throws StatusException {
        final RequestTransmissionHolder eventList = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_CUSTOM_LIST_BUCKET)
                .setRequestParameters(params)
                .setResponseType(CustomEvent[].class)
                .build();
        // Broken custom events are removed first. Each remaining event that has a site then gets
        // the site stored locally for the default host, looked up by the ID the server sent.
        final CustomEvent[] events = (CustomEvent[]) networkManager.execute(eventList);
        if (null != events) {
            customEventsBucket = new ArrayList<CustomEvent>(Arrays.asList(events));
            removeBrokenCustomEvents(customEventsBucket);
            for (CustomEvent customEvent: customEventsBucket) {
                if (customEvent.hasSite()) {
                    customEvent.site = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), customEvent.site.getId());
                }
            }
        }
    }

    /**
     * Asks the server to take the event out of the bucket and works on the event object the server
     * returns, not the caller's. That copy has its compilation checked, is marked new, merges its
     * server dynamics, gets local activity and site, and is moved into today's group and saved.
     * When the internet is unavailable the error is logged and swallowed, and nothing local
     * changes, because the failure happens before any move. Every other status is rethrown.
     */
    @Override
    public void doItNow(Event event) throws StatusException {
        final IDParameters params = new IDParameters();
        params.id = event.getID();

        final RequestTransmissionHolder takeOutFromBucket = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_TAKE_OUT_FROM_BUCKET)
                .setResponseType(Event.class)
                .setRequestParameters(params)
                .build();
        try {
            event = (Event) networkManager.execute(takeOutFromBucket);
            CompilationHead compilation = event.getCompilationHead();
            compilationProvider.checkForUpdate(compilation);

            event.setIsNew(true);
            event.mergeServerDynamics();
            completeEventWithLocalData(event);

            moveEventToToday(event);
        } catch (StatusException e) {
            log.toError(e);
            if (e.getStatus() != ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                throw e;
            }
        }
    }

    /**
     * Sends a custom-event update with bucket set to false. The response is not read. Only after
     * the request succeeds is the caller's own object moved into today's custom events. An
     * unavailable internet connection is logged and swallowed without moving anything, and any
     * other status is rethrown.
     */
    @Override
    public void doItNow(CustomEvent event) throws StatusException {
        final CreateUpdateEventParameters params = new CreateUpdateEventParameters();
        params.eventID = event.getID();
        params.bucket = false;

        final RequestTransmissionHolder takeOutFromBucket = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_CUSTOM_UPDATE)
                .setRequestParameters(params)
                .build();
        try {
            networkManager.execute(takeOutFromBucket);
            moveEventToToday(event);
        } catch (StatusException e) {
            log.toError(e);
            if (e.getStatus() != ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE)  {
                throw e;
            }
        }
    }

    /**
     * Keeps the event's duration and restarts it at the device's current real time. For example, a
     * 09:00 to 10:30 event moved at 14:12 becomes 14:12 to 15:42.
     */
    protected void moveEventToToday(Event event) {
        log.toTrace(String.format("Move event to today's scheduler: %s", event));
        long duration = event.endTime.getTime() - event.startTime.getTime();
        Date startTime = deviceManager.getCurrentRealDate();
        Date endTime = new Date(startTime.getTime() + duration);

        moveEvent(event, startTime, endTime);
    }

    /**
     * Removes the event from every day group, matching by equals and removing one occurrence per
     * group, then adds it to the group for its new start day, creating that group if needed.
     * lastChanged is set so that saveEvents treats it as changed. saveEvents writes only today's
     * group, so the database write happens in this call only when the new start falls on today.
     */
    @Override
    public void moveEvent(Event event, Date startTime, Date endTime) {
        log.toTrace(String.format("Move event by time, start: %s", startTime));
        event.startTime = startTime;
        event.endTime = endTime;

        // Only the lists are changed while the key set is iterated, never the map itself, so
        // walking keySet here does not invalidate the iteration.
        Set<String> keys = scheduler.keySet();
        for (String key: keys) {
            List<Event> eventGroup = scheduler.get(key);
            if (eventGroup.contains(event)) {
                eventGroup.remove(event);
            }
        }

        String key = generateKeyForDate(startTime);
        if (scheduler.get(key) == null) {
            scheduler.put(key, new ArrayList<Event>());
        }
        List<Event> eventGroup = scheduler.get(key);
        eventGroup.add(event);

        event.lastChanged = System.currentTimeMillis();
        saveEvents();
    }

    /**
     * Custom-event version of the move to today. It keeps the duration and starts the event at the
     * current real time.
     */
    protected void moveEventToToday(CustomEvent event) {
        log.toTrace(String.format("Move event to today's custom events: %d", event.id));
        long duration = event.endTime.getTime() - event.startTime.getTime();
        Date startTime = deviceManager.getCurrentRealDate();
        Date endTime = new Date(startTime.getTime() + duration);

        moveEvent(event, startTime, endTime);
    }

    /**
     * Removes the event from every custom day group by equals and appends it to the group for its
     * new start day. It then calls saveState, which writes all of today's custom events whether or
     * not they changed. No lastChanged is set here because saveCustomEvents does not check it.
     */
    protected void moveEvent(CustomEvent event, Date startTime, Date endTime) {
        log.toTrace(String.format("Move custom event by time, start: %s", startTime));
        event.startTime = startTime;
        event.endTime = endTime;

        Set<String> keys = customEvents.keySet();
        for (String key: keys) {
            List<CustomEvent> eventGroup = customEvents.get(key);
            if (eventGroup.contains(event)) {
                eventGroup.remove(event);
            }
        }

        String key = generateKeyForDate(startTime);
        if (customEvents.get(key) == null) {
            customEvents.put(key, new ArrayList<CustomEvent>());
        }
        List<CustomEvent> eventGroup = customEvents.get(key);
        eventGroup.add(event);

        saveState();
    }

    /**
     * Returns a fresh list and stores nothing in fields. A null response gives the immutable empty
     * list. Otherwise broken events are filtered out and the rest get local activities and sites.
     */
    @Override
    public List<Event> syncNear() throws StatusException {
        final RequestTransmissionHolder eventList = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_LIST_NEAR)
                .setResponseType(Event[].class)
                .build();

        List<Event> nearEvents = Collections.emptyList();
        Event[] events = (Event[]) networkManager.execute(eventList);
        if (null != events) {
            nearEvents = new ArrayList<Event>(Arrays.asList(events));
            removeBrokenEvents(nearEvents);
            completeEventsWithLocalData(nearEvents);
        }

        return nearEvents;
    }

    /**
     * Postponing and cancelling send the same parameters and differ only in the network command.
     */
    @Override
    public void postponeEvent(Event event, String postponeReason) throws StatusException {
        cancelEvent(event, NetCommands.EVENT_POSTPONE, postponeReason);
    }

    @Override
    public void cancelEvent(Event event, String cancelReason) throws StatusException {
        cancelEvent(event, NetCommands.EVENT_CANCEL, cancelReason);
    }

    /**
     * Sends only the request. Neither the scheduler map nor the database is changed here, so
     * callers must update local state themselves.
     */
    protected void cancelEvent(Event event, NetCommands type, String reason) throws StatusException {
        final EventUpdateParameters params = new EventUpdateParameters();
        params.reason = reason;
        params.id = event.getID();
        final RequestTransmissionHolder cancelEvent = networkManager.getDefaultHostRequestBuilder()
                .setCommand(type)
                .setRequestParameters(params)
                .build();
        networkManager.execute(cancelEvent);

    }

    /**
     * Takes the event out of memory first, then deletes its database row. The in-memory removal
     * stops at the first group holding a matching ID.
     */
    @Override
    public void removeEvent(Event event) throws StatusException {
        removeFromSchedulerBy(event.getID());
        removeFromDB(event);
    }

    /**
     * Deletes every row whose id column equals the event's ID. A SQLException is logged and
     * rethrown as a StatusException with CODE_LOCAL_ERROR, so callers see one exception type for
     * network and local failures.
     */
    protected void removeFromDB(Event event) throws StatusException {
        final DeleteBuilder<Event, Integer> eventDeleteBuilder = getEventsDao().deleteBuilder();
        try {
            eventDeleteBuilder.where()
                    .eq("id", event.id);
            eventDeleteBuilder.delete();
        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
        }

        log.toTrace(String.format(Locale.US, "Event by id '%d' was removed from DB", event.getID()));
    }

    /**
     * Custom-event version of removal. It first removes the event from the in-memory groups by ID,
     * then deletes it from the database by primary key.
     */
    protected void removeEvent(CustomEvent event) throws StatusException {
        removeCustomEventBy(event.id);
        removeFromDB(event);
    }

    /**
     * Deletes the custom event by its ID through the DAO. A SQLException becomes CODE_LOCAL_ERROR,
     * as with regular events.
     */
    protected void removeFromDB(CustomEvent event) throws StatusException {
        try {
            getCustomEventsDao().deleteById(event.id);
            log.toTrace(String.format("Custom event by id '%d' was removed", event.id));

        } catch (SQLException e) {
            log.toError(e);
            throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
        }
    }

    /**
     * Creates the event on the server. On success the returned event's activity, site and
     * compilation are recorded, its compilation is checked, its dynamics are merged and it is
     * completed with local data. With no internet, an event is built locally instead, but only for
     * activities that carry an offline compilation. Every other failure is rethrown.
     */
    @Override
    public void createEvent(EventTemplate eventTemplate) throws StatusException {
        final CreateUpdateEventParameters params = convertToParameters(eventTemplate);
        final RequestTransmissionHolder createEvent = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_CREATE)
                .setRequestParameters(params)
                .setResponseType(Event.class)
                .build();
        Event sentEvent;
        try {
            sentEvent = (Event) networkManager.execute(createEvent);
            // A created event that fails isEventBroken is rejected with a localized message. The
            // StatusException thrown here is caught just below and rethrown, unless its status
            // equals CODE_INTERNET_NOT_AVAILABLE.
            if (isEventBroken(sentEvent)) {
                throw new StatusException(l10n.getStringFor(R.string.event_create_broken_error));
            }
            // Records which compilation the server picked for this user, activity and site, so
            // that getActivityOfflineCompilation can reuse it when an event for the same pair is
            // later created offline.
            saveActivitySiteTemplate(sentEvent);
            CompilationHead compilationHead = sentEvent.getCompilationHead();
            compilationProvider.checkForUpdate(compilationHead);
            sentEvent.mergeServerDynamics();
            completeEventWithLocalData(sentEvent);
        } catch (StatusException e) {
            log.toError(e);
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                ActivityEvent activityEvent = resourceProvider.getActivityBy(eventTemplate.getActivityID());
                if (!isActivityAvailableOffline(activityEvent)) {
                    throw new StatusException("Not available offline");
                }
                sentEvent = createEventOffline(eventTemplate);
            } else {
                throw e;
            }
        }

        // An event created into the bucket is not kept locally. Any other event is marked new,
        // added to the day group of its start time and written to the database.
        if (eventTemplate.isInBucket()) {
            log.toTrace("Event was put to bucket on server");
        } else {
            sentEvent.setIsNew(true);
            log.toTrace(String.format("Event was created with next state: %s", String.valueOf(sentEvent)));
            saveEventToStorage(sentEvent);
        }
    }

    /**
     * An activity counts as usable offline exactly when it carries a compilation, since
     * createEventOffline takes the event's compilation from the activity or from a stored mapping.
     */
    @Override
    public boolean isActivityAvailableOffline(ActivityEvent activityEvent) {
        return activityEvent.getCompilation() != null;
    }

    /**
     * Stores one ActivitySiteTemplate per user, activity and site with the event's compilation
     * order, using createOrUpdate. It does nothing if any of the four is missing. Database errors
     * are only logged, because this mapping only supports later offline creation.
     */
    private void saveActivitySiteTemplate(Event event) {
        User user = userProvider.getCurrentDefaultHostUser();
        Site site = event.site;
        ActivityEvent activityEvent = event.activity;
        CompilationOrder compilationOrder = event.getCompilationOrder();

        if (user == null || site == null || activityEvent == null || compilationOrder == null) return;

        int activityId = activityEvent.getID();
        int siteId = site.getId();

        ActivitySiteTemplate template = new ActivitySiteTemplate(user, activityId, siteId, compilationOrder);

        try {
            dbManager.getDao(ActivitySiteTemplate.class)
                    .createOrUpdate(template);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    /**
     * Puts the event in the group for its start day and writes it to the database. A missing or
     * empty group is replaced by a new ArrayList first, which loses nothing and makes sure the add
     * goes to a modifiable list. The add does not check for duplicates.
     */
    void saveEventToStorage(Event event) {
        log.toTrace(String.format("Save event with id '%d' to DB: ", event.getID()));

        String keyDate = generateKeyForDate(event.getStartTime());

        if (null == scheduler.get(keyDate) || scheduler.get(keyDate).isEmpty()) {
            scheduler.put(keyDate, new ArrayList<Event>());
        }
        List<Event> groupForSave = scheduler.get(keyDate);
        groupForSave.add(event);

        saveEventToDB(event);
    }

    /**
     * Registers the listener so that queued REPORTS_CREATE requests reach
     * OfflineReportSentListener when they complete or are interrupted.
     */
    @Override
    public void subscribeListenerForOffline(OfflineRequestWatcher watcher) {
        watcher.listen(NetCommands.REPORTS_CREATE, new OfflineReportSentListener());
    }

    /**
     * Resets all in-memory state: media sender, both day maps, team list, recent activities, the
     * core-event link and the last-update mark. It also cancels the auto-save and sync jobs.
     * Database rows are not deleted.
     */
    @Override
    public void clear() {
        eventMediaSender.clear();
        scheduler.clear();
        customEvents.clear();
        mngScheduler.clear();
        recentActivities.clear();
        putLinkToCoreEvent(null);
        markLastUpdateEmpty();

        AutoSaveJobCleaner autoSaveJobCleaner = jobsProvider.getAutoSaveJobCleaner();
        autoSaveJobCleaner.cancel();

        SyncJobCleaner syncJobCleaner = jobsProvider.getSyncJobCleaner();
        syncJobCleaner.cancel();
    }

    /**
     * Keeps the event's duration and shifts its times to the new start before sending. The
     * caller's object therefore already holds the new times even if the server call then fails.
     */
    @Override
    public void updateEvent(Event event, Date newStartTime) throws StatusException {
        long duration = event.endTime.getTime() - event.startTime.getTime();
        event.startTime = newStartTime;
        Date newEndTime = new Date(newStartTime.getTime() + duration);
        event.endTime = newEndTime;

        updateEvent(event);
    }

    /**
     * Sends the new start and end times, then checks the compilation of the server's copy. It then
     * finds the local copy, either in the scheduler or in the core-event link, gives it the
     * server's compilation head and moves it to the new times, which updates the map and marks it
     * changed.
     */
    @Override
    public void updateEvent(final Event event) throws StatusException {
        CreateUpdateEventParameters params = new CreateUpdateEventParameters();
        params.eventID = event.getID();
        params.startTime = event.startTime;
        params.endTime = event.endTime;

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_UPDATE)
                .setRequestParameters(params)
                .setResponseType(Event.class)
                .build();
        Event sendedEvent = (Event) networkManager.execute(request);
        List<Event> forCheckEvents = new ArrayList<Event>(1);
        forCheckEvents.add(sendedEvent);
        checkCompilationIDs(forCheckEvents);
        Event localEvent;
        // getEventBy throws NoSuchElementException when the event is not in any day group. The
        // single linked core event is tried next, and the original exception is rethrown only when
        // that does not match either.
        try {
            localEvent = getEventBy(event.getID());
        } catch (Exception e) {
            log.toError(e);
            localEvent = getLinkToCoreEvent(event.getID());
            if (localEvent == null) {
                throw e;
            }
        }
        localEvent.setCompilationHead(sendedEvent.getCompilationHead());
        moveEvent(localEvent, event.startTime, event.endTime);
    }

    @Override
    public void updateCustomEvent(CustomEvent event) throws SQLException, StatusException {
        updateCustomEvent(event, false);
    }

    @Override
    public void postponeCustomEvent(CustomEvent event) throws SQLException, StatusException {
        updateCustomEvent(event, true);
    }

    /**
     * A custom-event update carries both times and the bucket flag. After the server accepts it,
     * the local copy is looked up in memory, where getCustomEventBy throws if it is absent. With
     * bucket set, that copy is removed from memory and the database. Otherwise it is moved to the
     * new times.
     */
    protected void updateCustomEvent(CustomEvent event, boolean bucket) throws SQLException, StatusException {
        CreateUpdateEventParameters params = new CreateUpdateEventParameters();
        params.eventID = event.getID();
        params.startTime = event.startTime;
        params.endTime = event.endTime;
        params.bucket = bucket;

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_CUSTOM_UPDATE)
                .setRequestParameters(params)
                .build();
        networkManager.execute(request);

        CustomEvent localEvent = getCustomEventBy(event.id);

        if (bucket) {
            removeEvent(localEvent);
        } else {
            moveEvent(localEvent, event.startTime, event.endTime);
        }
    }

    /**
     * Copies template fields one by one into request parameters. eventID is set only when the
     * template's ID is not -1, so a template with ID -1 is sent without an event ID.
     */
    protected CreateUpdateEventParameters convertToParameters(EventTemplate eventTemplate) {
        CreateUpdateEventParameters parameters = new CreateUpdateEventParameters();
        parameters.description = eventTemplate.getDescription();
        parameters.activityID = eventTemplate.getActivityID();
        if (eventTemplate.getID() != -1) {
            parameters.eventID = eventTemplate.getID();
        }
        parameters.bucket = eventTemplate.isInBucket();
        parameters.siteID = eventTemplate.getSiteID();
        parameters.startTime = eventTemplate.getStartTime();
        parameters.endTime = eventTemplate.getEndTime();
        parameters.dueDate = eventTemplate.getDueDate();
        parameters.startFromDate = eventTemplate.getStartFromDate();
        parameters.userID = eventTemplate.getUserID();
        return parameters;
    }

    /**
     * Builds an event locally with a negative ID from generateNewOfflineID and priority 50.
     * Activity and site come from local resources, and the site is looked up only when the
     * template's site ID is not -1. The compilation comes from getActivityOfflineCompilation. The
     * event is marked as created offline and stamped with the current real date, and the times and
     * dates are copied from the template.
     */
    protected Event createEventOffline(EventTemplate eventTemplate) {
        log.toTrace("Try to create new event in offline mode");
        Event event = new Event();
        event.id = generateNewOfflineID();
        event.priority = 50;
        event.activity = resourceProvider.getActivityBy(eventTemplate.getActivityID());
        int siteID = eventTemplate.getSiteID();
        if (siteID != -1) {
            event.site = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), siteID);
        }
        event.setCompilationHead(getActivityOfflineCompilation(event));
        event.description = eventTemplate.getDescription();
        event.markCreatedInOffline();
        event.dateCreated = deviceManager.getCurrentRealDate();

        event.setStartTime(eventTemplate.getStartTime());
        event.setEndTime(eventTemplate.getEndTime());
        event.setDueDate(eventTemplate.getDueDate());
        event.setStartFromDate(eventTemplate.getStartFromDate());
        return event;
    }

    /**
     * Returns the compilation order stored by saveActivitySiteTemplate for the current user,
     * activity and site when one exists. It falls back to the activity's own compilation when the
     * user or site is missing, the lookup finds nothing, or the query fails. It returns null only
     * when the event has no activity.
     */
    private CompilationHead getActivityOfflineCompilation(Event event) {
        log.toTrace(String.format("Get activity offline compilation for %s", event));
        User user = userProvider.getCurrentDefaultHostUser();
        Site site = event.site;
        ActivityEvent activityEvent = event.activity;

        if (activityEvent == null) {
            log.toTrace("Activity null return null as compilation");
            return null;
        }

        if (user == null) {
            log.toTrace("User null return default offline compilation");
            return activityEvent.getCompilation();
        }

        if (site == null) {
            log.toTrace("Site null return default offline compilation");
            return activityEvent.getCompilation();
        }

        int activityId = activityEvent.getID();
        int siteId = site.getId();

        try {
            // Queries on all three columns together, so a mapping saved for another user or site
            // is never reused. Only the first matching row is read.
            List<ActivitySiteTemplate> resultList = dbManager.getDao(ActivitySiteTemplate.class)
                    .queryBuilder()
                    .where()
                    .eq("user", user)
                    .and()
                    .eq("activity_id", activityId)
                    .and()
                    .eq("site_id", siteId)
                    .query();

            if (!resultList.isEmpty()) {
                CompilationOrder order = resultList.get(0).getCompilation();
                if (order != null) {
                    log.toTrace("Found compilation in stored state");
                    return order;
                }
            }
        } catch (SQLException e) {
            log.toError(e);
        }

        log.toTrace("Return default offline compilation");
        return event.activity.getCompilation();
    }

    /**
     * Keeps a running counter in the config under a fixed key. The counter defaults to -1 and is
     * decremented before it is stored, so the first call returns -2, the next -3, and so on.
     * Offline IDs are therefore always below -1 and never repeat while the stored counter is kept.
     */
    protected int generateNewOfflineID() {
        String key = "last_offline_event_id";
        int lastOfflineID = configProvider.getIntBy(key, -1, false);
        lastOfflineID -= 1;
        configProvider.putInt(key, lastOfflineID, false);

        log.toTrace(String.format("Generate new offline ID for event: %d", lastOfflineID));
        return lastOfflineID;
    }

    /**
     * Sends the create request and ignores the response body. The submitted template itself is
     * appended to the local team list.
     */
    @Override
    public void createEventForTeam(EventTemplate eventTemplate) throws StatusException {
        CreateUpdateEventParameters params = convertToParameters(eventTemplate);
        RequestTransmissionHolder createRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_CREATE)
                .setRequestParameters(params)
                .setResponseType(Event.class)
                .build();
        networkManager.execute(createRequest);
        addToMngScheduler(eventTemplate);
    }

    /**
     * When the team list is empty it is replaced by a new ArrayList before the add. This covers
     * the immutable empty list it starts as and also the list left after clear().
     */
    protected void addToMngScheduler(EventTemplate eventTemplate)
    {
        log.toTrace(String.format("Put to mng scheduler %s", eventTemplate));
        if (mngScheduler.isEmpty()) {
            mngScheduler = new ArrayList<EventTemplate>(1);
        }
        mngScheduler.add(eventTemplate);
    }

    /**
     * An unavailable internet connection is tolerated here. The local team list is then updated
     * even though the server has not received the change. Every other failure is rethrown before
     * the list is touched.
     */
    @Override
    public void updateEventForTeam(EventTemplate eventTemplate) throws StatusException {
        CreateUpdateEventParameters params = convertToParameters(eventTemplate);
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_UPDATE)
                .setRequestParameters(params)
                .build();

        try {
            networkManager.execute(request);
        } catch (StatusException e) {
            if (e.getStatus() != ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                throw e;
            }
        }

        // If an entry with the same ID is already present, it is replaced by the template. Only an
        // absent ID leads to an add.
        for (int i = 0; i < mngScheduler.size(); i++) {
            if (mngScheduler.get(i).getID() == eventTemplate.getID()) {
                mngScheduler.set(i, eventTemplate);
                return;
            }
        }

        addToMngScheduler(eventTemplate);
    }

    /**
     * Marks the event REPORT_SENDING before the request. A null response sets UNKNOWN and saves
     * it. A response marks it REPORT_SENT and rewrites its database row under the server's ID.
     * Failures rethrow after possibly recording an error state. In every case the finally block
     * tells the media sender that the report was created, so media handling follows both success
     * and failure.
     */
    @Override
    public void createReport(final Event event) throws StatusException {
        log.toDebug("Try to create report");
        CreateReportParameters params = convertEventToParameters(event);
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.REPORTS_CREATE)
                .setRequestParameters(params)
                .setResponseType(Event.class)
                .build();

        try {
            event.setState(Event.State.REPORT_SENDING);

            final Event resultEventData = (Event) networkManager.execute(request);

            if (resultEventData == null) {
                event.setState(Event.State.UNKNOWN);
                saveEventToDB(event);
            } else {
                event.setState(Event.State.REPORT_SENT);
                eventApplySendChanges(event, resultEventData);
            }

            // Dropping every day group makes later getEventsBy calls read the database, which now
            // holds the event under its server ID and with its sent state.
            scheduler.clear();
        } catch (StatusException e) {
            // Network, old-session, forbidden and template-changed statuses leave the event's
            // state alone. For any other status the error message is stored on the event and
            // saved. The exception is rethrown in both cases.
            if (e.getStatus() != ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE && e.getStatus() != ResponseStatusProvider.CODE_OLD_SESSION
                    && e.getStatus() != ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK && e.getStatus() != ResponseStatusProvider.CODE_REQUEST_FORBIDDEN
                    && e.getStatus() != ResponseStatusProvider.CODE_TEMPLATE_WAS_CHANGED) {
                onReportSentWithError(event, e.getMessage());
            }
            throw e;
        } finally {
            eventMediaSender.onReportCreated(event);
        }
    }

    /**
     * Records the failed state and message on the event and writes it to the database, so the
     * error survives a restart.
     */
    protected void onReportSentWithError(Event event, String message) {
        event.setState(Event.State.REPORT_SENT_ERROR);
        event.sendReportError = message;
        saveEventToDB(event);
    }

    /**
     * The old row is deleted first because the event's ID is about to change to the server's. For
     * example, an offline event with ID -2 becomes the server's ID, and the row keyed by -2 would
     * otherwise remain. The describer state is then recalculated. A partial event whose describer
     * is incomplete is removed from memory and the database instead of being saved again.
     */
    public void eventApplySendChanges(Event storedEvent, Event resultEventData) {
        try {
            removeFromDB(storedEvent);

            storedEvent.id = resultEventData.getID();
            storedEvent.report = resultEventData.report;
            storedEvent.getTemplate().calculateDescriberState();

            boolean isDescribeCompleted = storedEvent.getDescriber().isComplete();
            if (storedEvent.isPartial() && !isDescribeCompleted) {
                removeEvent(storedEvent);
            } else {
                getEventsDao().createOrUpdate(storedEvent);
                log.toTrace(String.format("Created new event in DB: %s", storedEvent));
            }
        } catch (SQLException e) {
            log.toError(e);
            // A SQLException can only come from createOrUpdate here and is turned into an
            // unchecked exception. A StatusException from the removals is only logged, and it
            // skips the remaining steps.
            throw new IllegalStateException("Event was not removed, some bugs can be happened");
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * startedAt is sent only for started events. siteID is sent only for a real site, meaning one
     * whose ID is not -1. A wrong-location note is attached only when a reason text exists. The
     * dynamics go through a HashSet, so two FlexDynamic values that are equal are sent once.
     */
    private CreateReportParameters convertEventToParameters(Event event) {
        CreateReportParameters parameters = new CreateReportParameters();
        parameters.activityID = event.activity.getID();
        parameters.compilation = makeCompilationParameters(event.getCompilationHead());
        parameters.completeEventFillPoint = event.completeEventFillPoint;
        parameters.startedAt = event.isStarted() ? event.startedAt : null;

        Set<FlexDynamic> mergedDynamicParameters = new HashSet<FlexDynamic>();
        Template template = event.getTemplate();
        // The defaults for hidden mandatory empty items are added before the event's own dynamics.
        // HashSet.addAll keeps an element already present, so when a default and an event value
        // are equal the default is the one sent.
        if (template != null) {
           mergedDynamicParameters.addAll(makeMandatoryEmptyItemsDynamics(template, template.getContent()));
        } else {
            log.toError(String.format("Try to send event without template %d", event.getID()));
        }

        mergedDynamicParameters.addAll(event.getMergedDynamicParameters());
        parameters.dynamics = new ArrayList<FlexDynamic>(mergedDynamicParameters);
        parameters.eventID = event.getID();
        if (event.site != null && event.site.getId() != -1) {
            parameters.siteID = event.site.getId();
        }
        if (!TextUtils.isEmpty(event.wrongLocationReason)) {
            parameters.wrongLocation = new WrongLocation(event.wrongLocationReason);
        }

        return parameters;
    }

    /**
     * The compilation parameters take their hash from the head. When that hash is empty, the hash
     * of the compilation order stored under the head's ID is used instead. A database error is
     * printed and ignored, which leaves the hash empty.
     */
    private CompilationParameters makeCompilationParameters(CompilationHead compilation) {
        CompilationParameters compilationParameters = new CompilationParameters(compilation);
        if (TextUtils.isEmpty(compilationParameters.hash)) {
            try {
                CompilationOrder order = compilationProvider.getCompilationById(compilation.getId());
                if (order != null) {
                    compilationParameters.hash = order.getHash();
                }
            } catch (SQLException e) {
                // it's database error, just ignore it!
                e.printStackTrace();
            }
        }

        return compilationParameters;
    }

    // builds default dynamics for hidden mandatory items that have no value
    private List<FlexDynamic> makeMandatoryEmptyItemsDynamics(Template template, List<FlexBase> content) {
        // Walks the template tree depth-first, descending into SET folders. For each hidden,
        // mandatory, empty value it creates a placeholder: false for CHECK, 0 for NUMERIC, the
        // first option's ID for ENUM, the start of today for DATE and TIME, "no_media" for MEDIA,
        // and "No data" for any other type. The result stays the immutable empty list until
        // something is added, so callers must not add to it.
        List<FlexDynamic> flexDynamics = Collections.emptyList();

        for (FlexBase flexBase: content) {
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder flexFolder = (FlexFolder) flexBase;
                if (flexDynamics.isEmpty()) {
                    flexDynamics = new ArrayList<FlexDynamic>();
                }

                flexDynamics.addAll(makeMandatoryEmptyItemsDynamics(template, flexFolder.getContent()));
            } else if (flexBase.isHidden() && flexBase.isMandatory() && flexBase.isEmpty()) {
                FlexValue flexValue = (FlexValue) flexBase;
                Object value = "No data";

                switch (flexValue.getType()) {
                    case CHECK: value = false; break;
                    case NUMERIC: value = 0; break;
                    // An ENUM with no options keeps the "No data" default and only logs an error.
                    case ENUM:
                        FlexVariant variant = (FlexVariant) flexValue;
                        if (variant.getVariants() != null && !variant.getVariants().isEmpty()) {
                            FlexVariant.VariantItemValue firstOption = (FlexVariant.VariantItemValue) variant.getVariants().get(0);
                            value = firstOption.getId();
                        } else {
                            log.toError(String.format("FlexVariant doesn't have an option %s", variant.getId()));
                        }
                        break;
                    case DATE:
                    case TIME: value = DateUtils.startOfDay(deviceManager.getCurrentRealDate()); break;
                    case MEDIA: value = "no_media"; break;
                    default: break;
                }

                if (flexDynamics.isEmpty()) {
                    flexDynamics = new ArrayList<FlexDynamic>();
                }

                // The placeholder is set on the template item only long enough for
                // FlexBase.morphing to copy it into a dynamic. Resetting it to null afterwards
                // leaves the template's item empty, as it was.
                flexValue.setValue(value);
                FlexDynamic dynamic = FlexBase.morphing(flexValue);
                // The dynamic's ID is the item's full dotted path, searched from the template
                // root. For example, item "q1" inside folder "f" gets the ID "f.q1".
                dynamic.setId(getFlexObjectFullId(flexValue.getId(), template.getContent(), ""));
                flexDynamics.add(dynamic);
                flexValue.setValue(null);
            }
        }

        return flexDynamics;
    }

    /**
     * Searches depth-first and builds the path by appending each folder ID and a dot. An item "x"
     * in folder "b" inside folder "a" yields "a.b.x". The first match in traversal order wins, and
     * null is returned when no item has the ID. A folder result is tested with TextUtils.isEmpty,
     * so both null and empty strings count as not found.
     */
    protected String getFlexObjectFullId(String searchId, List<FlexBase> fromContent, String currentPath) {
        for (FlexBase flexBase: fromContent) {
            if (flexBase.getType() == FlexType.SET) {
                FlexFolder flexFolder = (FlexFolder) flexBase;
                String fullId = getFlexObjectFullId(searchId, flexFolder.getContent(), currentPath + flexFolder.getId() + ".");
                if (!TextUtils.isEmpty(fullId)) {
                    return fullId;
                }
            } else {
                if (flexBase.getId().equals(searchId)) {
                    return currentPath + flexBase.getId();
                }
            }
        }

        return null;
    }

    /**
     * Returns as soon as the first match is removed. That limits removal to one event, and it
     * stops the for-each loop before it would step past a modified list and throw
     * ConcurrentModificationException.
     */
    public void removeFromSchedulerBy(int eventID) {
        log.toDebug(String.format("Remove event by id %d", eventID));
        Set<String> keys = scheduler.keySet();
        for (String key: keys) {
            List<Event> eventsGroup = scheduler.get(key);
            for (Event event: eventsGroup) {
                if (event.getID() == eventID) {
                    eventsGroup.remove(event);
                    return;
                }
            }
        }
    }

    /**
     * Custom-event counterpart. It also removes only the first match and returns at once for the
     * same iteration reason.
     */
    public void removeCustomEventBy(int eventID) {
        log.toDebug(String.format("Remove custom event by id %d", eventID));
        Set<String> keys = customEvents.keySet();
        for (String key: keys) {
            List<CustomEvent> eventsGroup = customEvents.get(key);
            for (CustomEvent event: eventsGroup) {
                if (event.getID() == eventID) {
                    eventsGroup.remove(event);
                    return;
                }
            }
        }
    }

    /**
     * Searches only the in-memory day groups and never the database. When the event is absent it
     * throws NoSuchElementException, which updateEvent, onInterrupted and syncSchedulerBackground
     * each catch.
     */
    @Override
    public Event getEventBy(int eventID) {
        Set<String> keys = scheduler.keySet();
        for (String key: keys) {
            List<Event> eventsGroup = scheduler.get(key);
            for (Event event: eventsGroup) {
                if (event.getID() == eventID) {
                    log.toTrace(String.format("Found event: %s", event));

                    return event;
                }
            }
        }

        String message = String.format("Event with id '%d' not found", eventID);
        throw new NoSuchElementException(message);
    }

    /**
     * Searches only the in-memory custom groups and throws NoSuchElementException when the ID is
     * absent.
     */
    @Override
    public CustomEvent getCustomEventBy(int eventID) {
        Set<String> keys = customEvents.keySet();
        for (String key: keys) {
            List<CustomEvent> eventsGroup = customEvents.get(key);
            for (CustomEvent event: eventsGroup) {
                if (event.getID() == eventID) {
                    return event;
                }
            }
        }

        String message = String.format("Custom event with id '%d' not found", eventID);
        throw new NoSuchElementException(message);
    }

    @Override
    public List<Event> getEventsToday() {
        return getEventsBy(deviceManager.getCurrentRealDate());
    }

    /**
     * Returns the live in-memory group when the day key exists, even if that group is empty.
     * Otherwise it reads the database, but the list read there is not put into the map, so later
     * calls read the database again until something fills that key.
     */
    @Override
    public List<Event> getEventsBy(Date date) {
        log.toDebug(String.format("Get events for date : %s", convertDate(date)));
        List<Event> events;
        String key = generateKeyForDate(date);
        if (scheduler.containsKey(key)) {
            events = scheduler.get(key);
        } else {
            events = getEventsFromDB(date);
        }
        log.toDebug(String.format("found events %d", events.size()));
        return events;
    }

    /**
     * Reads memory only. A day with no key gives the immutable empty list, and a day with a key
     * gives the live group.
     */
    @Override
    public List<CustomEvent> getCustomEventsBy(Date date) {
        List<CustomEvent> events = Collections.emptyList();
        String key = generateKeyForDate(date);
        if (customEvents.containsKey(key)) {
            events = customEvents.get(key);
        }

        return events;
    }

    /**
     * Scans every day group in memory. A null site becomes -1, which matches events with no site
     * and events whose site ID is -1. The result is the immutable empty list when nothing matches
     * and a new ArrayList otherwise. Every event in memory must have a non-null activity.
     */
    @Override
    public List<Event> getEventsBy(ActivityEvent activity, Site site) {
        int siteID = site == null ? -1 : site.getId();
        int activityID = activity.getID();

        List<Event> events = Collections.emptyList();

        Set<String> keys = scheduler.keySet();
        for (String key: keys) {
            List<Event> eventGroup = scheduler.get(key);
            for (Event event: eventGroup) {
                boolean isSameSites = (null == event.site)
                        ? siteID == -1
                        : event.site.getId() == siteID;

                boolean isSameActivities = activityID == event.activity.getID();

                if (isSameSites && isSameActivities) {
                    if (events.isEmpty()) {
                        events = new ArrayList<Event>();
                    }
                    events.add(event);
                }
            }
        }

        return events;
    }

    /**
     * Unlike the other sync lists, top-list events are not filtered for broken entries. They are
     * only completed with local data and copied into a modifiable list. A null response gives the
     * immutable empty list.
     */
    @Override
    public List<Event> syncEventsTopList() throws StatusException {
        List<Event> events = Collections.emptyList();
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_LIST_TOP)
                .setResponseType(Event[].class)
                .build();

        Event[] result = (Event[]) networkManager.execute(request);
        if (null != result) {
            List<Event> resultList = Arrays.asList(result);
            completeEventsWithLocalData(resultList);
            events = new ArrayList<Event>(resultList);
        }

        return events;
    }

    /**
     * Sync scheduler for today's date when a sync is due or unlimited sync is enabled
     */
    @Override
    public void syncStateFromServer() throws StatusException {
        // The unlimited-sync setting defaults to false and bypasses the due check. The last-update
        // mark moves only after syncSchedulerFrom returns without throwing, so a failed request
        // leaves the mark where it was.
        boolean unlimitedSyncSetting = configProvider.getBoolBy("settingSchedulerUnlimitedSync", false, false);
        if (!needToSync() && !unlimitedSyncSetting) {
            return;
        }

        syncSchedulerFrom(deviceManager.getCurrentRealDate());
        markLastUpdateNow();
    }

    /**
     * A null event list means the server gave no array. In that case nothing is changed: custom
     * events are not synced and nothing is saved. Otherwise the day's events are merged and
     * stored, then custom events are synced, then today's state is written.
     */
    @Override
    public void syncSchedulerFrom(Date date) throws StatusException {
        List<Event> serverEvents = syncSchedulerFor(date, NetCommands.EVENT_LIST);
        if (serverEvents == null) {
            return;
        }

        checkAndSaveEvents(serverEvents, date);
        syncCustomEvents(date);
        saveState();
    }

    /**
     * Asks for bucket events of one activity and optional site and returns only the first. It
     * returns null when the bucket is empty, the response is null or the request fails, and
     * failures are only logged. The returned event is neither checked for broken data nor
     * completed with local data.
     */
    @Override
    public Event checkEventFromBucket(ActivityEvent activityEvent, Site site) {

        final BucketSyncParameters params = new BucketSyncParameters();
        if (site != null) {
            params.siteID = site.getId();
        }
        params.activityID = activityEvent.getID();
        final RequestTransmissionHolder eventList = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_LIST_BUCKET)
                .setRequestParameters(params)
                .setResponseType(Event[].class)
                .build();
        try {
            final Event[] bucket = (Event[]) networkManager.execute(eventList);
            if (bucket != null && bucket.length > 0) {
                return bucket[0];
            }
        } catch (StatusException e) {
            log.toError(e);
        }

        return null;
    }

    /**
     * Replaces the custom group for the day with the server's list, minus broken entries. Previous
     * custom events that the server no longer returns are deleted from the database. A null
     * response keeps the previous group and changes nothing.
     */
    protected void syncCustomEvents(Date date) throws StatusException {
        DatePeriodParameters params = new DatePeriodParameters();
        params.endDate = DateUtils.endOfDay(date);
        params.startDate = DateUtils.startOfDay(date);
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_CUSTOM_LIST)
                .setRequestParameters(params)
                .setResponseType(CustomEvent[].class)
                .build();

        CustomEvent[] result = (CustomEvent[]) networkManager.execute(request);
        if (result == null) {
            return;
        }
        List<CustomEvent> originCustomEvents = new ArrayList<CustomEvent>(Arrays.asList(result));

        removeBrokenCustomEvents(originCustomEvents);

        List<CustomEvent> neoCustomEvents = new ArrayList<CustomEvent>(originCustomEvents.size());

        String key = generateKeyForDate(date);
        List<CustomEvent> prevCustomEvents = customEvents.get(key);

        for (CustomEvent customEvent: originCustomEvents) {
            // The local flag is true when the event was already in the previous group, compared by
            // equals, and the stored isNew is its negation. Known events are marked notified so
            // that getNewEventsCountForCurrentDate skips them. For example, previous {A, B} and
            // server {B, C} give B new=false and notified=true, C new=true and notified=false, and
            // A is deleted.
            boolean isNew = prevCustomEvents != null && prevCustomEvents.contains(customEvent);
            customEvent.isNew = !isNew;
            customEvent.setNotified(!customEvent.isNew);
            neoCustomEvents.add(customEvent);
        }

        if (prevCustomEvents != null) {
            for (CustomEvent prevCustEvent: prevCustomEvents) {
                if (!neoCustomEvents.contains(prevCustEvent)) {
                    removeFromDB(prevCustEvent);
                }
            }
        }

        // Site objects from the server are replaced by the sites stored for the default host, as
        // in the custom bucket sync.
        for (CustomEvent custEvent: neoCustomEvents) {
            if (custEvent.hasSite()) {
                custEvent.site = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), custEvent.site.getId());
            }
        }
        customEvents.put(key, neoCustomEvents);
    }

    /**
     * Removes, in place, custom events that are null or whose CO is not stored locally.
     */
    protected void removeBrokenCustomEvents(List<CustomEvent> events) {
        CollectionUtils.filter(events, PREDICATE_CORRECT_CUSTOM_EVENTS);
    }

    /**
     * A custom event counts as broken when it is null or when its coId is not stored locally for
     * the default host.
     */
    protected boolean isEventBroken(CustomEvent event) {
        if (event == null) {
            log.toTrace("Custom event is broken - null");
            return true;
        }
        String host = multiServerProvider.getDefaultHost();
        if (!coProvider.containsCOLocally(event.coId, host)) {
            log.toTrace(String.format("Custom event is broken - wrong co id"));
            return true;
        }
        return false;
    }

    /**
     * The result replaces recentActivities whole. It is not filtered for broken events or
     * completed with local data, unlike the day scheduler path.
     */
    @Override
    public List<Event> syncRecentActivitiesFor(Date date) throws StatusException {
        // Empty when the server returns nothing. The caller gets an empty list too.
        List<Event> syncedActivities = syncSchedulerFor(date, NetCommands.TEAM_RECENT_ACTIVITIES);
        recentActivities = syncedActivities == null ? Collections.<Event>emptyList() : syncedActivities;
        return recentActivities;
    }

    /**
     * Searches only the list from the last recent-activities sync and throws
     * NoSuchElementException when the ID is absent.
     */
    @Override
    public Event getRecentActivityBy(int eventID) {
        for (Event event: recentActivities) {
            if (event.getID() == eventID) {
                return event;
            }
        }

        throw new NoSuchElementException("Recent activity not found");
    }

    /**
     * Requests the team's templates for the whole given day. A null response keeps and returns the
     * previous team list. Any response replaces the list with a modifiable copy.
     */
    @Override
    public List<EventTemplate> syncTeamSchedulerFor(Date date) throws StatusException {
        DatePeriodParameters params = new DatePeriodParameters();
        params.endDate = DateUtils.endOfDay(date);
        params.startDate = DateUtils.startOfDay(date);

        final RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TEAM_EVENT_LIST)
                .setRequestParameters(params)
                .setResponseType(EventTemplate[].class)
                .build();

        EventTemplate[] result = (EventTemplate[]) networkManager.execute(request);

        if (result != null) {
            mngScheduler = new ArrayList<EventTemplate>(Arrays.asList(result));
        }

        return mngScheduler;
    }

    /**
     * Searches only the local team list and throws NoSuchElementException when the ID is absent.
     */
    @Override
    public EventTemplate getTeemEventBy(int eventID) {
        for (EventTemplate event: mngScheduler) {
            if (event.getID() == eventID) {
                return event;
            }
        }

        throw new NoSuchElementException("Teem event not found");
    }

    /**
     * sync events for certain date
     * @param date for which day to sync
     * @param command for sync EVENT_LIST or TEAM_RECENT_ACTIVITIES
     */
    protected List<Event> syncSchedulerFor(Date date, NetCommands command) throws StatusException {
        // Covers the given day from its start to its end. A null response returns null, and
        // callers treat that differently from an empty list. Broken events are not filtered here,
        // so callers must do it.
        DatePeriodParameters params = new DatePeriodParameters();
        params.endDate = DateUtils.endOfDay(date);
        params.startDate = DateUtils.startOfDay(date);

        final RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(command)
                .setRequestParameters(params)
                .setResponseType(Event[].class)
                .build();

        Event[] result = (Event[]) networkManager.execute(request);
        List<Event> syncedEvents = null;

        if (result != null) {
            syncedEvents = new ArrayList<Event>(Arrays.asList(result));
        }

        // The activity check runs only for a non-empty list, so an empty response triggers no
        // activity sync.
        if (syncedEvents != null && !syncedEvents.isEmpty()) {
            checkUpNewActivity(syncedEvents);
        }

        return syncedEvents;
    }

    /**
     * checking that all synced events has activities that stored in database
     * otherwise start sync activities
     *
     * @param syncedEvents for check list
     */
    protected void checkUpNewActivity(List<Event> syncedEvents) throws StatusException {
        // Events without an activity are skipped. The first event whose activity is not in the
        // database starts one activity sync.
        for (Event event: syncedEvents) {
            if (event.activity == null) {
                continue;
            }

            ActivityEvent activityEvent = resourceProvider.getActivityBy(event.activity.getID());
            if (activityEvent == null) {
                String message = "Activity '%d' not found in DB, start sync activities";
                log.toTrace(String.format(message, event.activity.getID()));

                resourceProvider.syncActivitiesNow();
                // A single sync fetches all activities, so the loop stops at the first missing
                // one. That gives at most one sync per call.
                break;
            }
        }
    }

    /**
     * Used only for log text. It returns "absent" for null and "today" when the day of month and
     * month match the current real date. Otherwise it returns the formatted day.
     */
    protected String convertDate(Date date) {
        if (date == null) {
            return "absent";
        }

        Date realDate = deviceManager.getCurrentRealDate();
        if (date.getDate() == realDate.getDate() && date.getMonth() == realDate.getMonth()) {
            return "today";
        }

        return DATE_FORMAT.format(date);
    }

    /**
     * The result is the fixed-size list from Arrays.asList, so callers cannot add or remove
     * entries. A null response gives the immutable empty list.
     */
    @Override
    public List<UserShiftStatus> syncUsersShiftStatus() throws StatusException {
            List<UserShiftStatus> list = Collections.emptyList();
            final RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                    .setCommand(NetCommands.TEAM_USERS_SHIFT_STATUS)
                    .setResponseType(UserShiftStatus[].class)
                    .build();
            UserShiftStatus[] users = (UserShiftStatus[]) networkManager.execute(request);
            if (null != users) {
                list = Arrays.asList(users);
            }

            return list;
    }

    /**
     * Broken events are removed first because every later step, and completeEventWithLocalData in
     * particular, needs a non-null activity. The day's stored events are read from the database
     * before the merged list replaces the day's group. Stored events that are no longer in the
     * merged list are deleted, and failures are only logged. The merged list is then dated, marked
     * changed, sorted by ID and checked for compilations.
     */
    protected void checkAndSaveEvents(List<Event> serverEvents, Date date) {
        log.toTrace("Check and save events");
        removeBrokenEvents(serverEvents);
        removeDuplicates(serverEvents);
        mergeServerDymamics(serverEvents);
        completeEventsWithLocalData(serverEvents);

        String key = generateKeyForDate(date);
        List<Event> storedEvents = getEventsFromDB(date);

        if (scheduler.containsKey(key)) {
            scheduler.remove(key);
        }

        List<Event> eventsForSave = mergeEvents(storedEvents, serverEvents);
        // Membership is tested with equals, the same test getSameEvents uses to pair server and
        // stored events.
        for (Event event: storedEvents) {
            if (!eventsForSave.contains(event)) {
                try {
                    removeFromDB(event);
                } catch (StatusException ex) {
                    log.toError(ex);
                }
            }
        }

        // Every kept event, including one carried over from the database, gets today's real date
        // as dateCreated. That date is what isEventOlderThanToday reads on later syncs.
        setDefaultDate(eventsForSave);
        setLastChangedNow(eventsForSave);
        Collections.sort(eventsForSave, BY_ID);

        checkCompilationIDs(eventsForSave);

        log.toTrace(String.format(Locale.US, "Put to scheduler '%s' %d events", key, eventsForSave.size()));
        // This put is the only place a synced server list enters the scheduler. It replaces
        // whatever the key held.
        scheduler.put(key, eventsForSave);

        // notify only when the synced date is today
        if (DateUtils.isDayAndYearSame(date, deviceManager.getCurrentRealDate())) {
            notifyAboutNewEvents();
        }
    }

    protected void removeBrokenEvents(List<Event> events) {
        CollectionUtils.filter(events, PREDICATE_CORRECT_EVENTS);
    }

    /**
     * Checks run in a fixed order and the first failure returns true. An event is broken if it is
     * null, lacks a hash, lacks a compilation head or its hash, has no activity, has an activity
     * missing from the database, or lacks a start or end time. Equal start and end times also
     * count as broken: for example, a start and end of 10:00 fails.
     */
    protected boolean isEventBroken(Event event) {
        if (event == null) {
            log.toTrace("Event is broken - null");
            return true;
        }

        if (TextUtils.isEmpty(event.hash)) {
            log.toTrace(String.format("Event is broken - missed hash, id: %d", event.id));
            return true;
        }

        CompilationHead compilationHead = event.getCompilationHead();
        if (compilationHead == null) {
            log.toTrace(String.format("Event is broken - missed compilation head, id: %d", event.id));
            return true;
        }

        if (TextUtils.isEmpty(compilationHead.getHash())) {
            log.toTrace(String.format("Event is broken - missed compilation head hash, id: %d", event.id));
            return true;
        }

        if (event.activity == null) {
            log.toTrace(String.format("Event is broken - missed activity, id: %d", event.id));
            return true;
        }

        ActivityEvent activity = resourceProvider.getActivityBy(event.activity.getID());
        if (activity == null) {
            log.toTrace(String.format("Event is broken - activity not found in DB, event id: %d", event.id));
            return true;
        }

        if (event.getStartTime() == null) {
            log.toTrace(String.format("Event is broken - missed start time, id: %d", event.id));
            return true;
        }

        if (event.getEndTime() == null) {
            log.toTrace(String.format("Event is broken - missed end time, id: %d", event.id));
            return true;
        }

        if (event.getEndTime().getTime() <= event.getStartTime().getTime()) {
            log.toTrace(String.format("Event is broken - end is earlier then start, id: %d", event.id));
            return true;
        }

        return false;
    }

    /**
     * Removes only neighbours that are equal. The index does not advance after a removal, so runs
     * collapse: [A, A, A, B] becomes [A, B]. Duplicates that are not adjacent remain, so [A, B, A]
     * is unchanged.
     */
    protected void removeDuplicates(List<Event> serverEvents) {
        // remove duplicates
        int i = 0;
        while (i < serverEvents.size() - 1) {
            Event currentEvent = serverEvents.get(i);
            Event nextEvent = serverEvents.get(i + 1);

            if (currentEvent.equals(nextEvent)) {
                serverEvents.remove(i);
            } else {
                i++;
            }
        }
    }

    protected void mergeServerDymamics(List<Event> serverEvents) {
        for (Event event: serverEvents) {
            event.mergeServerDynamics();
        }
    }

    protected void completeEventsWithLocalData(List<Event> serverEvents) {
        for (Event event: serverEvents) {
            completeEventWithLocalData(event);
        }
    }

    /**
     * Replaces the server's activity and site with the locally stored copies when they are found
     * and keeps the server copies otherwise. A site with ID -1 is left as is. The event must have
     * a non-null activity.
     */
    @Override
    public void completeEventWithLocalData(Event event) {
        log.toTrace(String.format("Complete event with local data, id: %d", event.getID()));
        int activityId = event.activity.getID();
        ActivityEvent activity = resourceProvider.getActivityBy(activityId);
        log.toTrace(String.format("Stored activity: %s", activity));
        if (activity != null) {
            event.activity = activity;
        }

        if (event.site != null) {
            int siteId = event.site.getId();
            if (siteId != -1) {
                Site site = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), siteId);
                log.toTrace(String.format("Stored site: %s", site));
                if (site != null) {
                    event.site = site;
                }
            }
        }
    }

    /**
     * Each event whose compilation needs an update gets its own forced compilation sync, and a
     * failure there is only logged. If any event needed one, the pending requests for the default
     * host are then flushed once.
     */
    protected void checkCompilationIDs(List<Event> eventsForSave) {
        log.toTrace("Check compilation IDs for existing");
        boolean compilationNeedUpdate = false;

        for (Event event: eventsForSave) {
            boolean isNeedUpdate = compilationProvider.isNeedUpdate(event.getCompilationHead());
            compilationNeedUpdate = compilationNeedUpdate || isNeedUpdate;

            if (isNeedUpdate) {
                try {
                    compilationProvider.forceSyncCompilation(event.getCompilationHead().getId());
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
        }

        if (compilationNeedUpdate) { // force update compilations
            try {
                networkManager.forceTransmitRequests(multiServerProvider.getDefaultHost());
            } catch (Exception e) {
                log.toError(e);
            }
        }
    }

    protected void setDefaultDate(List<Event> eventsForSave) {
        Date date = deviceManager.getCurrentRealDate();
        for (Event event: eventsForSave) {
            event.dateCreated = date;
        }
    }

    /**
     * Each event is stamped with the current time, which is later than lastSavedTime, so the next
     * saveEvents writes all of them.
     */
    protected void setLastChangedNow(List<Event> eventsForSave) {
        for (Event event: eventsForSave) {
            event.lastChanged = System.currentTimeMillis();
        }
    }

    /**
     * The result is the server list itself, mutated by getSameEvents. Two groups of stored events
     * are added to it: events created offline and never sent, and changed events whose creation
     * day is earlier than today.
     */
    protected List<Event> mergeEvents(List<Event> storedEvents, List<Event> serverEvents) {
        List<Event> eventsForSave = getSameEvents(storedEvents, serverEvents);
        addAllOfflineEvents(storedEvents, eventsForSave);
        addAllChangedEventsOlderThanToday(storedEvents, eventsForSave);

        return eventsForSave;
    }

    /**
     * Each server event starts out new and not notified. When an equal stored event exists, the
     * local state is copied onto the server event: dynamics, new and notified flags, table ID,
     * state, describer and coRelation. Local progress and the database row link therefore survive
     * a resync.
     */
    protected List<Event> getSameEvents(List<Event> storedEvents, List<Event> serverEvents) {
        log.toTrace(String.format("Get same events, stored events count '%d', server events count '%d'",
                storedEvents.size(), serverEvents.size()));

        for (Event event: serverEvents) {
            event.setIsNew(true);
            event.setNotified(false);

            for (Event storedEvent: storedEvents) {
                if (event.equals(storedEvent)) {
                    event.setDynamicChanged(storedEvent.getDynamicParametersFromLocal());
                    event.setIsNew(storedEvent.isNew());
                    event.setNotified(storedEvent.isNotified());
                    event.tableID = storedEvent.tableID;
                    event.setState(storedEvent.getState());
                    event.setDescriber(storedEvent.getDescriber());
                    event.coRelation = storedEvent.coRelation;
                }
            }
        }

        return serverEvents;
    }

    /**
     * Counting marks the counted events notified. A second call returns 0 unless new events arrive
     * in between, so each new event triggers one notification. When the count is positive, a
     * notification is shown and the today-updated event is posted on the bus.
     */
    protected void notifyAboutNewEvents() {
        int newEventsCount = getNewEventsCountForCurrentDate();

        if (newEventsCount > 0) {
            log.toTrace(String.format("Notify about new events, count: %d", newEventsCount));
            SchedulerFragment.Notification notification = new SchedulerFragment.Notification(newEventsCount);
            notificationManager.notify(notification);
            sendBroadcastTodayEventsUpdated();
        } else {
            log.toTrace("No one new event to notify");
        }
    }

    /**
     * Counts new, not-yet-notified entries in today's event and custom groups and marks each
     * counted one notified as a side effect. The local name customEvents hides the field, which is
     * why the field is read through this.
     */
    protected int getNewEventsCountForCurrentDate() {
        int newEventsCount = 0;
        String key = generateKeyForDate(deviceManager.getCurrentRealDate());

        List<Event> events = scheduler.get(key);
        List<CustomEvent> customEvents = this.customEvents.get(key);

        if (events != null && !events.isEmpty()) {
            for (Event event : events) {
                if (event.isNew() && !event.isNotified()) {
                    newEventsCount += 1;
                    event.setNotified(true);
                }
            }
        }

        if (customEvents != null && !customEvents.isEmpty()) {
            for (CustomEvent event: customEvents) {
                if (event.isNew && !event.isNotified()) {
                    newEventsCount += 1;
                    event.setNotified(true);
                }
            }
        }

        log.toTrace(String.format("Found %d new events", newEventsCount));
        return newEventsCount;
    }

    protected void sendBroadcastTodayEventsUpdated() {
        eventBus.post(SchedulerEvent.TODAY_EVENTS_UPDATED_EVENT);
    }

    /**
     * Adds stored events that were created offline, are not sent yet and are not already in the
     * target list, so a resync does not drop work that never reached the server.
     */
    protected void addAllOfflineEvents(List<Event> fromEvents, List<Event> inEvents) {
        log.toTrace("Copy offline events");
        for (Event event: fromEvents) {
            if (event.isCreatedInOffline() && !inEvents.contains(event) && !event.isSent()) {
                inEvents.add(event);
                log.toTrace(String.format("Add offline event with id %d", event.getID()));
            }
        }

    }

    /**
     * Adds stored events that are changed and were created on an earlier day than today, unless an
     * equal event is already present.
     */
    protected void addAllChangedEventsOlderThanToday(List<Event> fromEvents, List<Event> inEvents) {
        log.toTrace("Copy changed events older then today");
        for (Event event: fromEvents) {
            if (isEventOlderThanToday(event) && event.isChanged() && !inEvents.contains(event)) {
                log.toTrace(String.format("Add event with id %d", event.getID()));
                inEvents.add(event);
            }
        }

    }

    /**
     * Compares the day of the year of dateCreated with that of the current real date. The event's
     * dateCreated must be non-null.
     */
    protected boolean isEventOlderThanToday(Event event) {
        Calendar eventCreatedDate = Calendar.getInstance();
        eventCreatedDate.setTime(event.dateCreated);

        Calendar todayRealDate = Calendar.getInstance();
        todayRealDate.setTime(deviceManager.getCurrentRealDate());

        return eventCreatedDate.get(Calendar.DAY_OF_YEAR) < todayRealDate.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Writes today's changed events and all of today's custom events. The save time is taken after
     * the writes, so events changed during the writes count as saved.
     */
    @Override
    public void saveState() {
        log.toDebug("Save scheduler state");
        saveEvents();
        saveCustomEvents();

        lastSavedTime = System.currentTimeMillis();
        log.toTrace(String.format("State saved, time: %d", lastSavedTime));
    }

    /**
     * Only today's group is written. An event is written when it is new or its lastChanged is
     * later than the previous save. Events stay new between saves, so they are rewritten on every
     * save.
     */
    protected void saveEvents() {
         String key = generateKeyForDate(deviceManager.getCurrentRealDate());
         List<Event> eventsForSave = scheduler.get(key);

        if (eventsForSave == null || eventsForSave.isEmpty()) {
            return;
        }

        for (Event event: eventsForSave) {
            if (event.isNew() || event.lastChanged > lastSavedTime) {
                saveEventToDB(event);
            }
        }
    }

    /**
     * When the incoming copy has no coRelation, the stored copy's coRelation is carried over
     * before the old row is deleted. The delete by ID and the createOrUpdate are separate steps,
     * and each only logs its failure. A failed delete still lets the write go ahead, and nothing
     * is thrown to callers.
     */
    @Override
    public void saveEventToDB(Event event) {
        try {
            Event storedEvent = findEventInDB(event.id);
            if (storedEvent != null && storedEvent.coRelation != null && event.coRelation == null) {
                event.coRelation = storedEvent.coRelation;
            }

            removeFromDB(event);
        } catch (Exception e) {
            log.toError(e);
        }

        try {
            GeneralDao<Event, Integer> dao = getEventsDao();
            if (dao != null) {
                dao.createOrUpdate(event);
            }

            log.toDebug(String.format(Locale.US, "Event saved to DB: %s", event));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Writes every custom event in today's group with createOrUpdate, whether or not it changed. A
     * row that fails is logged and the loop continues.
     */
    protected void saveCustomEvents() {
        String key = generateKeyForDate(deviceManager.getCurrentRealDate());
        List<CustomEvent> eventsForSave = customEvents.get(key);
        if (eventsForSave == null || eventsForSave.isEmpty()) {
            return;
        }

        GeneralDao<CustomEvent, Integer> customEventDao = getCustomEventsDao();

        for (CustomEvent event : eventsForSave) {
            try {
                customEventDao.createOrUpdate(event);
                log.toTrace(String.format("Event saved %d", event.getID()));
            } catch (SQLException ex) {
                log.toError(ex);
            }
        }
    }

    /**
     * Loads today's events and custom events from the database into the maps, then restores the
     * media sender's state.
     */
    @Override
    public void restoreState() {
        restoreEvents(deviceManager.getCurrentRealDate());
        restoreCustomEvents();
        eventMediaSender.restore();
    }

    /**
     * Replaces the day's group with the database contents, even when they are empty, so any
     * in-memory events for that day are discarded.
     */
    protected void restoreEvents(Date date) {
        log.toTrace(String.format("Restore events for date %s", convertDate(date)));
        List<Event> events = getEventsFromDB(date);

        String key = generateKeyForDate(date);
        scheduler.put(key, events);
    }

    /**
     * Gets events that start within the day and adds those that end within it, skipping equal
     * ones. For example, an event from 23:00 the previous day to 01:00 is found through its end
     * date. Each event is completed with local data. A missing DAO gives an empty list, and a
     * query error gives whatever was collected before the error.
     */
    protected List<Event> getEventsFromDB(Date date) {
        List<Event> events = new ArrayList<Event>();

        try {
            final UserDependencyDao<Event, Integer> eventsDao = getEventsDao();
            if (eventsDao == null) {
                return events;
            }
            events.addAll(eventsDao.queryBetweenOrEquals("start_date", DateUtils.startOfDay(date), DateUtils.endOfDay(date)));
            List<Event> secondList = eventsDao.queryBetweenOrEquals("end_date", DateUtils.startOfDay(date), DateUtils.endOfDay(date));
            for (Event event : secondList) {
                if (!events.contains(event)) {
                    events.add(event);
                }
            }
            for (Event event : events) {
                completeEventWithLocalData(event);
            }
            log.toTrace(String.format("%d events restored", events.size()));
        } catch (SQLException e) {
            log.toError(e);
        }
        return events;
    }

    /**
     * Same two-query union as for events, but only for today and without local completion. Today's
     * key is set even when the queries fail, so the custom map always has a key for today after a
     * restore.
     */
    protected void restoreCustomEvents() {
        Date today = deviceManager.getCurrentRealDate();
        List<CustomEvent> events = new ArrayList<CustomEvent>();
        try {
            events.addAll(getCustomEventsDao().queryBetweenOrEquals("start_date", DateUtils.startOfDay(today), DateUtils.endOfDay(today)));
            List<CustomEvent> secondList = getCustomEventsDao().queryBetweenOrEquals("end_date", DateUtils.startOfDay(today), DateUtils.endOfDay(today));
            for (CustomEvent customEvent : secondList) {
                if (!events.contains(customEvent)) {
                    events.add(customEvent);
                }
            }
            log.toTrace(String.format("%d custom events restored", events.size()));

        } catch (SQLException ex) {
            log.toError(ex);
        }

        String key = generateKeyForDate(today);
        customEvents.put(key, events);
    }

    protected UserDependencyDao<Event, Integer> getEventsDao() {
        return (UserDependencyDao<Event, Integer>) dbManager.getDao(Event.class);
    }

    protected UserDependencyDao<CustomEvent, Integer> getCustomEventsDao() {
        return (UserDependencyDao<CustomEvent, Integer>) dbManager.getDao(CustomEvent.class);
    }

    /**
     * Uses the shared day format, so the key depends only on the calendar day. Morning and evening
     * times of one day share a key.
     */
    protected String generateKeyForDate(Date date) {
        return DATE_FORMAT.format(date);
    }


    /**
     * Moves to the start of the day, then to the first day of the same month.
     */
    private Date startOfMonth(Date date) {
        date = DateUtils.startOfDay(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * Moves to the end of the day, then to the month's actual last day, so February gets 28 or 29
     * and April gets 30.
     */
    private Date endOfMonth(Date date) {
        date = DateUtils.endOfDay(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * Resends a report request on its own thread. It builds a new Request from the given one and
     * sets the compilation hash in its report parameters to null before sending. The outcome goes
     * to a new OfflineReportSentListener, so it is handled the same way as a queued offline
     * report.
     */
    final class ResendReportWithoutTemplateChecking extends Thread {
        Request request;
        public ResendReportWithoutTemplateChecking(Request request) {
            this.request = new Request(request);
            ((CreateReportParameters)this.request.parameters).compilation.hash = null;
        }

        @Override
        public void run() {
            OfflineReportSentListener listener = new OfflineReportSentListener();
            RequestTransmissionHolder setRequests = new RequestTransmissionHolder(request);
            setRequests.setTypeResponse(Event.class);
            try {
                Object result = networkManager.execute(setRequests);
                listener.requestCompleted(request, result);
            } catch (StatusException e) {
                log.toError(e);
                listener.onInterrupted(request, e);
            }
        }
    }

    /**
     * Handles the outcome of a queued REPORTS_CREATE request by finding the event through the
     * eventID in the request's report parameters.
     */
    public class OfflineReportSentListener implements OfflineRequestWatcher.OfflineRequestCompletedListener {

        @Override
        public void requestCompleted(Request request, Object response) {
            try {
                Event resultEventData = (Event) response;
                Integer eventID = ((CreateReportParameters) request.parameters).eventID;

                Event storedEvent = findEventInDB(eventID);

                if (storedEvent == null) {
                    log.toError(String.format("Cannot find stored event after send report offline, event id: %d", eventID));
                    return;
                }


                if (resultEventData == null) {
                    log.toError("Try to handle null response in offline report sent listener");
                    return;
                }

                removeEvent(storedEvent);

                storedEvent.id = resultEventData.getID();
                storedEvent.report = resultEventData.report;
                storedEvent.setState(Event.State.REPORT_SENT);

                boolean isDescribeCompleted = storedEvent.getDescriber().isComplete();


                    if (!storedEvent.isPartial() || isDescribeCompleted) {
                        saveEventToStorage(storedEvent);
                    }

                sendBroadcastTodayEventsUpdated();

            } catch (StatusException e) {
                log.toError(e);
            }
        }

        /**
         * Looks the event up in memory and then in the database, and does nothing when it is found
         * in neither. A template-changed status starts a resend without the compilation hash.
         * Network, old-session and forbidden statuses leave the event as is. Any other status
         * stores the mapped error message on the event. In every case where the event exists,
         * listeners are told that today's events changed.
         */
        @Override
        public void onInterrupted(Request request, StatusException exception) {
            Integer eventID = ((CreateReportParameters) request.parameters).eventID;
            Event event;
            try {
                event = getEventBy(eventID);
            } catch (Exception e) {
                log.toError(e);
                event = findEventInDB(eventID);
            }

            if (event == null) {
                return;
            }

            ResponseStatusProvider statusProvider = DependencyInjector.getInstance(ResponseStatusProviderImpl.class);
            int status = exception.getStatus();

            switch (status) {
                case ResponseStatusProvider.CODE_TEMPLATE_WAS_CHANGED:
                    new ResendReportWithoutTemplateChecking(request).start();
                    break;
                case ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE:
                case ResponseStatusProvider.CODE_OLD_SESSION:
                case ResponseStatusProvider.CODE_REQUEST_FORBIDDEN:
                case ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK:
                    break;
                default:
                    onReportSentWithError(event, statusProvider.getMessageForCode(status));
            }

            sendBroadcastTodayEventsUpdated();
        }
    }

    /**
     * Starts the sync job only when the scheduler feature is allowed for the user. The auto-save
     * job starts in every case.
     */
    @Override
    public void startBackgroundAction() {
        if (userProvider.isFeatureAllowed(Feature.SCHEDULER)) {
            startSchedulerSyncAction();
        }

        startSchedulerAutoSaveAction();
    }

    public void startSchedulerSyncAction() {
        SyncJobScheduler syncJobScheduler = jobsProvider.getSyncJobScheduler();
        syncJobScheduler.execute();
    }

    public void startSchedulerAutoSaveAction() {
        AutoSaveJobScheduler autoSaveJobScheduler = jobsProvider.getAutoSaveJobScheduler();
        autoSaveJobScheduler.execute();
    }

    @Override
    public void backgroundAutoSave() {
        saveState();
    }

    /**
     * Runs the full sync for today only when the lite comparison finds a difference and an
     * approved user is logged in. The last-update mark is moved even when no full sync ran, but
     * not when a request throws.
     */
    @Override
    public void backgroundSync() { // just for background action
        try {
            if (syncSchedulerBackground() && userProvider.hasApprovedLoggedUser()) {
                syncSchedulerFrom(deviceManager.getCurrentRealDate());
            }
            markLastUpdateNow();
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    /**
     * Returns the first row whose id column matches. It returns null when no row matches or the
     * query fails, and both cases are only logged.
     */
    @Override
    public Event findEventInDB(int id) {
        Event foundEvent = null;

        try {
            List<Event> eventForReplace = getEventsDao().queryForEq("id", id);
            if (!eventForReplace.isEmpty()) {
                foundEvent = eventForReplace.get(0);
            } else {
                log.toError(String.format("Event not found in DB, id: %d", id));
            }
        } catch (SQLException e) {
            log.toError(e);
        }

        return foundEvent;
    }

    /**
     * Fetches one event, returns null for a null response and throws when the event is broken. The
     * event then goes through the same preparation as a day sync: activities, dynamics, local
     * data, dates and changed marks. It is written to the database but not added to any scheduler
     * group.
     */
    @Override
    public Event findEventOnServer(int id) throws StatusException {
        final IDParameters params = new IDParameters();
        params.id = id;
        final RequestTransmissionHolder getEvent = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT)
                .setRequestParameters(params)
                .setResponseType(Event.class)
                .build();

        Event event = (Event) networkManager.execute(getEvent);
        if (event == null) {
            return null;
        }

        if (isEventBroken(event)) {
            throw new StatusException("Event is broken");
        }

        List<Event> events = new ArrayList<Event>(1);
        events.add(event);

        checkUpNewActivity(events);
        removeBrokenEvents(events);
        mergeServerDymamics(events);
        completeEventsWithLocalData(events);

        setDefaultDate(events);
        setLastChangedNow(events);

        saveEventToDB(event);
        checkCompilationIDs(events);

        return event;
    }

    @Override
    public void putLinkToCoreEvent(Event event) {
        this.linkToCoreEvent = event;
    }

    /**
     * Returns the linked event only when its ID matches the one asked for, and null otherwise.
     */
    @Override
    public Event getLinkToCoreEvent(int eventId) {
        if (linkToCoreEvent != null && linkToCoreEvent.id == eventId) {
            return linkToCoreEvent;
        }

        return null;
    }

    @Override
    public boolean mediaIsSending() {
        return eventMediaSender.mediaIsSending();
    }

    /**
     * Fetches the lite list for today and returns true as soon as it finds a difference: a
     * different event count, an event missing from the database, a different event hash, or a
     * different compilation order hash when both sides have one. A null response returns false.
     * Events that are broken, or any events while no approved user is logged in, are skipped in
     * the per-event checks. For example, 3 local events against 4 server events return true at
     * once.
     */
    protected boolean syncSchedulerBackground() throws StatusException {
        Date today = deviceManager.getCurrentRealDate();

        DatePeriodParameters params = new DatePeriodParameters();
        params.endDate = DateUtils.endOfDay(today);
        params.startDate = DateUtils.startOfDay(today);
        final RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EVENT_LIST_LITE)
                .setRequestParameters(params)
                .setResponseType(Event[].class)
                .build();

        Event[] serverEvents = (Event[]) networkManager.execute(request);
        if (serverEvents == null) {
            return false;
        }
        try {
            List<Event> localEvents = getEventsBy(today);
            if (localEvents.size() != serverEvents.length) { // events count differs from server
                return true;
            }

            for (Event serverEvent: serverEvents) {
                if (userProvider.hasApprovedLoggedUser() && !isEventBroken(serverEvent)) {

                    Event localEvent = findEventInDB(serverEvent.getID());

                    if (localEvent == null) {
                        return true;
                    } else if (serverEvent.getID() == localEvent.getID()) {

                        // isEventBroken has already rejected an empty server hash, so calling
                        // equals on it cannot fail here.
                        if (!serverEvent.hash.equals(localEvent.hash)) { // hash changed -> some params changed on server
                            return true;
                        }

                        if (serverEvent.getCompilationOrder() != null
                                && localEvent.getCompilationOrder() != null) { // check is CO data missed
                            if (serverEvent.getCompilationOrder().getHash() != null
                                    && localEvent.getCompilationOrder().getHash() != null) { // check is hash stored ?
                                if (!serverEvent.getCompilationOrder().getHash()
                                        .equals(localEvent.getCompilationOrder().getHash())) { // hash changed
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (NoSuchElementException ex) {
            // getEventsBy and findEventInDB do not throw this exception, but any
            // NoSuchElementException thrown in the block is treated as a reason to run a full
            // sync.
            log.toError(String.format("%s we must sync new events", ex.getMessage()));
            return true;
        }

        return false;
    }
}
