/*
 * Serves reference data. Sites, users and site CGI entries are looked up per host, while shifts,
 * inventory elements, ticket activities, chat groups, activities and autocomplete values are
 * looked up without a host. syncStateFromServer and syncActivitiesNow are the only members here
 * that declare StatusException.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.ChatUserGroup;
import com.lanberix.streamline.core.model.InventoryOldProductElement;
import com.lanberix.streamline.core.model.Shift;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteCgi;
import com.lanberix.streamline.core.model.SiteOrderedLocationPoint;
import com.lanberix.streamline.core.model.TicketActivity;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;

import java.util.List;

public interface StreamlineResourceProvider {

    void updateConfiguration();

    void syncStateFromServer(boolean moveToForeground) throws StatusException;
    void syncActivitiesNow() throws StatusException;

    /**
     * Calling getSites with only a host always picks getSites(String), because Java tries
     * non-varargs overloads first. To reach the varargs form with no ids, pass an empty Integer
     * array explicitly.
     */
    Site getSiteBy(String host, int id);
    Site getSiteBy(String host, String query);
    List<Site> getSites(String host, Integer... ids);
    List<Integer> getSiteIds(String request);
    List<Site> getSites(String host);
    User getUserBy(String host, int id);
    List<User> getUsers(String host);
    /**
     * The latitude and longitude searches each take a value and a range as doubles, covering one
     * axis per call.
     */
    List<SiteOrderedLocationPoint> getSitesByLatitude(String host, double value, double range);
    List<SiteOrderedLocationPoint> getSitesByLongitude(String host, double value, double range);
    List<SiteCgi> getSiteCgiList(String host, String generalId);

    List<Shift> getShifts();
    List<InventoryOldProductElement> getInventoryOldProductElements();
    boolean hasAnyInventoryOldProductElement();
    TicketActivity getTicketActivityBy(int id);
    List<TicketActivity> getTicketActivities();
    List<ChatUserGroup> getChatUserGroups();
    List<AutoCompleteAdapter.AutoCompletable> getAutocompleteValues(String tableName, Class clazz, String serverType);
    ActivityEvent getActivityBy(int id);
    List<ActivityEvent> getActivities();
    void restoreState();

    void resetHashState();

}
