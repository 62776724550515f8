package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.EventTemplate;
import com.lanberix.streamline.core.model.Site;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Also carries saveState and restoreState from SyncStateProvider, and startBackgroundAction from
 * BackgroundAction.
 */
public interface EventProvider extends SyncStateProvider, BackgroundAction {

    /**
     * The literal is the key name. Anything stored under it is read back only while the string
     * stays the same.
     */
    String KEY_SCHEDULER_AUTO_SAVE = "settingSchedulerAutoSave";

    /**
     * Both custom-event updates can fail locally with SQLException or on the server with
     * StatusException.
     */
    void updateCustomEvent(CustomEvent customEvent) throws SQLException, StatusException;

    void postponeCustomEvent(CustomEvent customEvent) throws SQLException, StatusException;

    boolean isActivityAvailableOffline(ActivityEvent activityEvent);

    void syncSchedulerFrom(Date date) throws StatusException;

    /**
     * Save event to DB
     *
     * @param event Event
     */
    void saveEventToDB(Event event);

    /**
     * Check event and return event if Completed by worker
     *
     * @param event ActivityEvent
     * @param site Site
     * @return Event
     */
    Event checkEventFromBucket(ActivityEvent event, Site site);

    /**
     * Creates new offline record of event and fully complete it |
     * Shows event details screen - with results of event, and make it ready for cancel |
     *
     * @param event Event
     */
    void completeEventWithLocalData(Event event);

    /**
     * Fully removes event from DB and remote server
     *
     * @param event Event
     */
    void removeEvent(Event event) throws StatusException;

    /**
     * Get list of events for a specific ActivityEvent and Site
     *
     * @param activity ActivityEvent
     * @param site     Site
     * @return List<Event>
     */
    List<Event> getEventsBy(ActivityEvent activity, Site site);

    /**
     * Declares no checked exception, unlike findEventOnServer, which can fail with
     * StatusException.
     */
    Event getEventBy(int id);

    /**
     * Sync data, post to server then get new list and refresh DB list
     */
    void syncBucket() throws StatusException;

    /**
     * RESET STATUS TO DRAFT
     *
     * @param event Event
     * @param start Date
     * @param end   Date
     */
    void moveEvent(Event event, Date start, Date end);

    /**
     * Jumps data from basic event to Event. |
     * Save Event to DB |
     *
     * @param eventTemplate EventTemplate
     */
    void createEvent(EventTemplate eventTemplate) throws StatusException;

    /**
     * Make next logic with an event on the server side. |
     *
     * @param event Event
     * @throws StatusException
     */
    void createReport(Event event) throws StatusException;

    /**
     * Make next logic with an event on the server side. |
     *
     * @param event Event
     * @throws StatusException
     */
    void postponeEvent(Event event, String reason) throws StatusException;

    /**
     * Make next logic with an event on the server side. |
     *
     * @param event Event
     * @throws StatusException
     */
    void cancelEvent(Event event, String reason) throws StatusException;

    /**
     * Make next logic with an event on the server side. |
     * Get created report for the event and set state to started. |
     *
     * @param event Event
     * @throws StatusException
     */
    void doItNow(Event event) throws StatusException;

    /**
     * Server sync; a failure surfaces as StatusException.
     */
    List<Event> syncNear() throws StatusException;

    /**
     * Updates events state to adapter and database
     *
     * @param event   Event
     * @param newDate Date
     * @throws SQLException
     */
    void updateEvent(Event event, Date newDate) throws SQLException, StatusException;

    /**
     * Same exceptions as the dated overload, so both local and server failures reach the caller.
     */
    void updateEvent(Event event) throws SQLException, StatusException;

    // sync opened event
    Event findEventOnServer(int id) throws StatusException;

    /**
     * Local-only lookup, paired with findEventOnServer for the same id.
     */
    Event findEventInDB(int id);

    ///////// G E T T E R S /////////

    /**
     * Get all events
     */
    List<Event> getEventsBucket();

    /**
     * Run sync and get events for date
     *
     * @param date Date
     */
    void syncBucket(Date date) throws StatusException;

    /**
     * Run sync and get events for a specific Site
     *
     * @param site Site
     */
    void syncBucket(Site site) throws StatusException;

    /**
     * Declares no checked exception, unlike the syncBucket overloads, which hit the server and
     * throw StatusException.
     */
    List<Event> getEventsToday();

    List<Event> getEventsBy(Date date);

    /**
     * Takes no arguments and declares no exception.
     */
    void clear();

    /**
     * Subscribes to receive offline requests notifications
     *
     * @param offlineRequestWatcher OfflineRequestWatcher listener
     */
    void subscribeListenerForOffline(OfflineRequestWatcher offlineRequestWatcher);

    /**
     * @return a list of all custom events for today
     */
    List<CustomEvent> getCustomEventsBucket();

    /**
     * @return a list of sync custom events
     */
    List<Event> syncEventsTopList() throws StatusException;

    /**
     * @return list of custom events for a current date
     */
    List<CustomEvent> getCustomEventsBy(Date currentDate);

    /**
     * @param id int
     * @return CustomEvent
     */
    CustomEvent getCustomEventBy(int id);

    /**
     * @param event CustomEvent
     */
    void doItNow(CustomEvent event) throws StatusException;

    /**
     * Returns whether media is being sent
     */
    boolean mediaIsSending();

    /**
     * Saves link to Report and background service CoreEvent into prefs
     *
     * @param event Event
     */
    void putLinkToCoreEvent(Event event);

    /**
     * @param eventId int
     * @return CoreEvent
     */
    Event getLinkToCoreEvent(int eventId);

    /**
     * Makes auto-save operation with all new-not-saved events on the server
     */
    void backgroundAutoSave();

    /**
     * Makes automatic synchronization of user custom events with server
     */
    void backgroundSync();
}
