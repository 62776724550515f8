package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.EventTemplate;
import com.lanberix.streamline.core.model.UserShiftStatus;

import java.util.Date;
import java.util.List;

/**
 * getTeemEventBy and getRecentActivityBy look up by server id and declare no exception. The
 * create, update and sync methods can throw StatusException.
 */
public interface MngEventProvider {

    /**
     * Creates Form Event with EventTemplate, saves Event to DB
     *
     * @param eventTemplate EventTemplate
     * @throws StatusException
     */
    void createEvent(EventTemplate eventTemplate) throws StatusException;

    /**
     * Creates new TeamEvent entity for send it in server later
     *
     * @param template EventTemplate
     */
    void createEventForTeam(EventTemplate template) throws StatusException;

    /**
     * Sends TeamEvent with EventTemplate
     *
     * @param eventTemplate EventTemplate
     */
    void updateEventForTeam(EventTemplate eventTemplate) throws StatusException;

    /**
     * Sync list of all siteEvent, of all workers in site(facility or all)
     *
     * @param startDate Date
     * @return List<EventTemplate>
     */
    List<EventTemplate> syncTeamSchedulerFor(final Date startDate) throws StatusException;

    /**
     * Sync all events in site(facility or all)
     *
     * @param startDate Date
     */
    List<Event> syncRecentActivitiesFor(final Date startDate) throws StatusException;

    /**
     * Get custom EventTemplate
     *
     * @param templateServerId int
     * @return EventTemplate
     */
    EventTemplate getTeemEventBy(int templateServerId);

    /**
     * Check list of RecentActivity
     *
     * @param eventServerId int
     * @return Event
     */
    Event getRecentActivityBy(int eventServerId);

    List<UserShiftStatus> syncUsersShiftStatus() throws StatusException;
}
