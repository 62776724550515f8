/*
 * Declares the operations that implementations provide over custom-object instances, their
 * attachments, view headers, calendar items, notifications and map-independent sync. Nearly every
 * method is keyed by a server string and a coId or coTypeId. Many operations come in pairs or
 * families: one member declares StatusException and a sibling with fewer or different inputs does
 * not. For example, getInstance by offset declares it but getInstance by instanceId does not, and
 * getCalendarViewItems declares it but getCalendarViewItemsLocally does not. Because the interface
 * extends BackgroundAction, every implementation must also satisfy that contract.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co.providers.entities.InstanceSearchQueryRule;
import com.lanberix.streamline.co.providers.entities.SentInstanceData;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ext.CSyncScope;
import com.lanberix.streamline.co_core.ext.CSyncScopeFull;
import com.lanberix.streamline.co_core.ext.CustomInstancesUpdate;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.near.NearCustomJobHeader;
import com.lanberix.streamline.co_core.notification.CONotificationHeader;
import com.lanberix.streamline.core.controller.BackgroundAction;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.ValueCondition;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CustomInstanceProvider extends BackgroundAction {
    List<CustomInstancesUpdate> getLastUpdates(String server) throws StatusException;

    /**
     * Takes a long time, a direction string and an onlyList of Integer; the V2 form below takes
     * the same arguments without onlyList.
     */
    List<Integer> getDeletedInstancesByDate(String server, int coId, long time, String direction, List<Integer> onlyList) throws StatusException;

    List<Integer> getDeletedInstancesByDateV2(String server, int coId, long time, String direction) throws StatusException;

    List<CSyncScopeFull> getInstancesHashes(String server, List<CSyncScope> scopeList) throws StatusException;

    CustomViewHeader getCustomViewHeader(String server, int customViewHeaderId) throws StatusException;

    List<String> getInstancesArchives(String server, int coId, long time, String syncType) throws StatusException;

    void saveCustomViewGroups(String server, int coId, CustomViewHeader viewHeader) throws StatusException;

    /**
     * One of the lookups that declare no StatusException; final on an interface parameter binds
     * nothing for implementations.
     */
    List<CustomAttachment> getAttachments(final String server, int coId, int instanceId);

    int getInstancesSyncLimit();

    List<CustomViewHeader> getAllViewHeaders(String server, int coId);

    List<CustomViewHeader> getAllViewHeaders(String server);

    List<CustomInstance> queryForEditingOnView(String server, int coId);

    /**
     * saveAttachments, saveInstanceFromServer, createOrUpdateInstanceLocally and
     * saveRelatedParameters take only an instance and no server argument, so any server context
     * must come from the instance or the implementation.
     */
    void saveAttachments(CustomInstance instance);

    void saveCustomViewHeader(String server, int coId, CustomViewHeader viewHeader);

    void deleteAttachmentInDB(String server, CustomInstance instance, CustomAttachment attachment);

    /**
     * Create and update both take a SentInstanceData with no separate server argument and return a
     * CustomInstance; deleteInstance(SentInstanceData) further down takes the same type.
     */
    CustomInstance createInstanceOnServer(SentInstanceData instanceData) throws StatusException;

    CustomInstance updateInstanceOnServer(SentInstanceData instanceData) throws StatusException;

    void deleteAttachmentOnServer(String server, final int attachmentId, int coId, int instanceId) throws StatusException;

    /**
     * fieldId is a boxed Integer and so may be null, unlike the int ids around it; the fill
     * parameters and parent parameters arrive as two separate lists.
     */
    CustomInstance createAttachmentOnServer(String server, int coId, int instanceId, Integer fieldId, boolean fileField, List<CustomFillParameter> fillParameters, List<CustomFillParameter> parentParameters) throws StatusException;

    List<NearCustomJobHeader> getNearCustomJobs();

    List<Integer> getAllInstancesFromViews(String server, int coId);

    List<CustomInstance> getAllInstancesByConditions(String server, int coId, List<ValueCondition> conditions, RecordParts recordParts);

    int getCountByConditions(String server, int coId, List<ValueCondition> conditions);

    void deleteAllInstances(String server, int coId);

    void deleteAllSynchronizedNotInList(String server, int coId, List<Integer> recordsIdsOnServer);

    void addInstanceToViewHeader(String server, int coId, CustomInstance instance, int viewId, String group);

    void onSaveInstanceOnServer(String server, CustomInstance request, CustomInstance response);

    List<CustomViewHeader> getViewHeadersFromServer(String server, GetViewHeaderParameters parameters) throws StatusException;

    List<CustomViewHeader> getViewHeadersFromServer(String server, GetViewHeaderParameters parameters, boolean needLoadMore) throws StatusException;

    boolean isSavedToDB(String server, int coId, int instanceId);

    void saveInstanceFromServer(CustomInstance instance);

    boolean isOfflineEditedInstancesSyncRunning();

    /**
     * viewId is a long here while most view ids in this interface are int, and groupId is an
     * Object, so any grouping value type can be passed.
     */
    CustomViewHeader syncRelatedInstancesFromServer(String server, long viewId, int coSrcId, int coRelatedId, int ciId, Object groupId, int page) throws StatusException;

    /**
     * Four getInstance overloads: by long offset and boolean direction, by instanceId, by
     * instanceId with RecordParts, and by ValueCondition list with an offset; only the two
     * offset-based forms declare StatusException.
     */
    CustomInstance getInstance(String server, int coId, long offset, boolean direction) throws StatusException;

    CustomInstance getInstance(String server, int coId, int instanceId);

    CustomInstance getInstance(String server, int coId, int instanceId, RecordParts recordParts);

    CustomInstance getInstance(String server, int coId, List<ValueCondition> conditions, RecordParts recordParts, long offset) throws StatusException;

    /**
     * The list form below takes the same arguments.
     */
    Iterator<CustomInstance> getAllInstancesIterator(String server, int coId, RecordParts recordParts) throws StatusException;

    /**
     * The paged getLimitOfInstances below takes the same arguments plus an int page.
     */
    List<CustomInstance> getAllInstances(String server, int coId, RecordParts recordParts) throws StatusException;

    List<CustomInstance> getLimitOfInstances(String server, int coId, RecordParts recordParts, int page) throws StatusException;

    /**
     * The latitude and longitude fields are passed as int field ids, while the target point is
     * passed as doubles.
     */
    CustomInstance getNearest(String server, int coId, int latField, int lonField, double lat, double lon);

    void createOrUpdateInstanceLocally(CustomInstance instance);

    /**
     * Takes the ids before coId, whereas most methods here put coId first.
     */
    List<CustomInstance> syncInstancesFor(String server, List<Integer> ids, int coId) throws StatusException;

    /**
     * The wildcard lets callers pass a list of any CustomViewHeader subtype.
     */
    List<CustomInstance> syncForViewsHeader(String server, List<? extends CustomViewHeader> viewHeaders, int coId) throws StatusException;

    /**
     * Three updateViewHeaders overloads exist: one instance with a currentViewId, one instance
     * without it, and a list form that also takes deleted instance ids; none declares
     * StatusException.
     */
    void updateViewHeaders(String server, CustomObject customObject, CustomInstance currentInstance, int currentViewId, boolean notify);

    void updateViewHeaders(String server, CustomObject customObject, CustomInstance currentInstance, boolean notify);

    void updateViewHeaders(String server, CustomObject customObject, List<CustomInstance> instances, List<Integer> deletedInstances, boolean notify);

    List<CustomInstance> getFlexibleInstances(String server, CField flexField, CustomFlexibleItem customFlexibleItem, RecordParts recordParts, int limit, int offset);

    List<CustomInstance> getUpdateInstancesByDate(String server, int coId, long time, String direction, String whereCondition) throws StatusException;

    /**
     * Same as the form above with an added loadAll flag; whereCondition is passed through as a raw
     * String in both.
     */
    List<CustomInstance> getUpdateInstancesByDateV2(String server, int coId, long time, String direction, String whereCondition, boolean loadAll) throws StatusException;

    void deleteInstance(CustomInstance instance);

    /**
     * linkAttachmentOnServer and duplicateAttachmentOnServer return a CustomInstance, while
     * linkAttachment and duplicateAttachment return void; all four declare StatusException.
     */
    CustomInstance linkAttachmentOnServer(String server, CustomInstance instance, CustomAttachment customAttachment) throws StatusException;

    List<CustomInstance> getServerInstancesByQuery(String server, int coId, int viewId, int page, String query) throws StatusException;

    /**
     * Single-id and list forms of local deletion; neither declares StatusException.
     */
    void deleteInstanceLocally(String server, int coId, int instanceId);

    void deleteInstancesLocally(String server, int coId, List<Integer> instanceIds);

    CustomInstance duplicateAttachmentOnServer(String server, CustomInstance instance, CustomAttachment attachment) throws StatusException;

    void duplicateAttachment(String server, CustomInstance instance, CustomAttachment attachment) throws StatusException;

    void linkAttachment(String server, CustomInstance instance, CustomAttachment attachment) throws StatusException;

    void deleteInstance(SentInstanceData instanceData) throws StatusException;

    List<CONotificationHeader> getNotificationsFromServer(String server) throws StatusException;

    /**
     * Takes no server, unlike getNotificationsFromServer, and returns an int.
     */
    int deleteExpiredNotifications();

    void fixWrongData(String server, CustomCalendarViewItem item, int coId, int viewId);

    void syncOfflineEditedInstances(String server, List<CustomObject> objects);

    /**
     * Of the three calendar forms, only this one takes a conditions string and declares
     * StatusException; the Locally and sync forms take neither.
     */
    List<CustomCalendarViewItem> getCalendarViewItems(String server, int coId, int viewId, Date startDate, Date endDate, String conditions) throws StatusException;

    List<CustomCalendarViewItem> getCalendarViewItemsLocally(String server, int coId, int viewId, final Date startDateCurrent, final Date endDateCurrent);

    List<CustomCalendarViewItem> syncCalendarViewItems(String server, int coId, int viewId, Date startDate, Date endDate);

    /**
     * delete and update act on a CustomObject filtered by ValueCondition lists and return an int;
     * update also takes AliasValuePair values.
     */
    int delete(CustomObject customObject, List<ValueCondition> conditions) throws StatusException;

    int update(CustomObject customObject, List<ValueCondition> valueConditions, List<AliasValuePair> pairs) throws StatusException;

    List<Integer> massInsert(String server, List<CustomInstance> instances);

    void saveRelatedParameters(CustomInstance instance);

    void beforeSaveReceivedInstanceFromServer(String server, CustomInstance instance, CustomInstance response);

    Set<Integer> getDeletedFromClientInstances(String server, int coId);

    void clear();

    boolean isAttachmentSyncedWithServer(String server, CustomInstance customInstance, CustomAttachment customAttachment);

    void mergeAttachments(CustomInstance from, CustomInstance to);

    List<Integer> getAllInstancesIds(String server, int coId);

    /**
     * Returns a CloseableIterator, unlike the plain Iterator from getAllInstancesIterator.
     */
    CloseableIterator<CustomViewHeader> getAllViewHeadersIterator(String server, int coTypeId);

    /**
     * Sends code as a String and returns a String, declaring StatusException.
     */
    String executeOnServer(String server, String code) throws StatusException;

    void syncNotSynchronisedAttachmentsIfExists(String server, final CustomInstance originalInstance);

    List<CustomInstance> find(String server, CustomObject customObject, List<InstanceSearchQueryRule> rules) throws StatusException;

    void syncAndUpdateInstance(String server, int ciId, int coId) throws StatusException;

    void sendComment(String server, int coId, int instanceId, int fieldId, String comment) throws StatusException;

    List<CustomInstance> getOfflineEditedInstances(String server, int coTypeId);

    List<NearCustomJobHeader> syncNearInstanceBySites(String server, List<Site> customSites) throws StatusException;

    /**
     * Replaces the id list plus single coId of syncInstancesFor with a Map from Integer to lists
     * of Integer.
     */
    List<CustomInstance> syncInstancesForV2(String server, Map<Integer, List<Integer>> list) throws StatusException;

    /**
     * The ids form declares StatusException; the overload taking an instance list and coTypeId
     * does not.
     */
    List<CustomInstance> getSpecifiedInstances(String server, int coId,List<Integer> ciIds) throws StatusException;

    List<CustomInstance> getSpecifiedInstances(String server, List<CustomInstance> instances, int coTypeId);

    /**
     * Takes the same related-mode arguments as syncRelatedInstancesFromServer, plus a query
     * string.
     */
    List<CustomInstance> getServerInstancesByQueryInRelatedMode(String server, long viewId, int coSrcId, int coRelatedId, int ciId, Object groupId, int page, String query) throws StatusException;
}
