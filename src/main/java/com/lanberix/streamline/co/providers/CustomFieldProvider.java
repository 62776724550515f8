package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co.delegates.QualifierFilter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.co_core.ext.AuditRecord;
import com.lanberix.streamline.co_core.ext.GeoSearchResult;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.ReferenceData;
import com.lanberix.streamline.core.controller.OfflineRequestWatcher;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetRTLParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom field data per server: field definitions, journals, audit records, reference-to-list
 * values and reference lookups.
 */
public interface CustomFieldProvider {

    void saveResources(String server, int coID, CField[] fields);
    /**
     * Takes CFBase[] where saveResources takes CField[].
     */
    void saveFields(String server, int coID, CFBase[] fields);
    void syncCustomFields(String server, int coID);
    /**
     * Marks this CO's field config as synchronized on the server; fieldsWereNeverSynchronized is
     * the matching check.
     */
    void saveConfigResourceWasSynchronized(String server, int coID);
    boolean fieldsWereNeverSynchronized(String server, int coID);

    List<String> findAliasesInDisplayFormat(String s);

    /**
     * Returns a CloseableIterator, so the caller must close it when done.
     */
    CloseableIterator<JournalMessage> getAllJournalsIterator(String server, int rowId);

    List<JournalMessage> getAllJournals(String server);

    /**
     * Same as getAllJournals(server) but narrowed by rowId.
     */
    List<JournalMessage> getAllJournals(String server, int rowId);

    List<JournalMessage> getJournalMessageHistoryFromDB(String server, int rowId, int coID, int fieldID);
    List<JournalMessage> getJournalMessageHistoryFromServer(String server, int rowId, int coID, int fieldID) throws StatusException;
    void saveJournalMessageHistoryFromServer(String server, int rowId, List<Integer> remoteUserIDs, List<Integer> systemUserIDs) throws StatusException;

    List<AuditRecord> getAuditRecordsFromDB(String server, int coID, int rowID, int currentRow);
    List<AuditRecord> getAuditRecordsFromServer(String server, int coID, int fieldID, int instanceID) throws StatusException;
    void createAuditRecords(String server, int coID, int fieldID, List<AuditRecord> referenceAuditRecords) throws StatusException;
    void updateAuditRecords(String server, int coID, int fieldID, List<AuditRecord> auditRecords) throws StatusException;
    void deleteAuditRecord(String server, int coID, int id) throws StatusException;


    ArrayList<ReferenceToListValue> getRTLValues(String serverUrl, int coID, int instanceID, CFReferenceToList field, Integer page, Integer[] availableCOIDs);
    List<ReferenceToListValue> getRTLLocally(String serverUrl, CFReferenceToList field, Integer[] availableCOIDs);

    List<ReferenceToListValue> getNotSynchronizedReferenceToListLocally(String server, int coID, int instanceID, boolean notNew, int fieldID) throws StatusException;

    /**
     * Callers such as the appearance title fall back to their own text when this returns null.
     */
    String makeInstanceName(CustomObject co, CustomFillParameterHolder data, String displayPattern);
    /**
     * Same as the previous overload, with a layout as well.
     */
    String makeInstanceName(CustomObject co, CustomLayout layout, CustomFillParameterHolder data, String displayPattern);
    ReferenceToListValue getReferenceToListLocally(final String url, int coID, int instanceID, int currentUserID) throws StatusException;
    // Extension
    List<GeoSearchResult> geoSearch(String server, String query, int id, int limit) throws StatusException;
    List<ReferenceToListValue> getRTLFromServer(String server, GetRTLParameters parameters) throws StatusException;



    ReferenceValue getReferenceDetails(String server, CustomObject parentObject, CustomInstance parentInstance, CFReference field, int CFID) throws StatusException;
    ReferenceValue getGlobalReferenceDetails(String server, CustomObject parentObject, CustomInstance parentInstance, CFGlobalReference field, int CFID, int currentCOID) throws StatusException;

    ReferenceValue makeReferenceValueLocally(String server, int coID, int instanceID, String alias, CustomInstance parentInstance) throws StatusException;
    void addAuditRecordToDB(String server, int coID, int fieldID, int instanceID, AuditRecord auditRecord) throws StatusException;
    void updateNotSyncAuditRecordsFor(String server, CustomInstance parentInstance);
    void updateAuditRecordsIDs(String server, int coID, int fieldID, int rowID);
    void saveJournalToDB(List<JournalMessage> messages);
    /**
     * Overload without where and groupBy clauses.
     */
    List<ReferenceValue> getVariantsForReferenceLocally(String server, ReferenceData data, String referenceAlias, QualifierFilter qualifierFilter, int localSearchMaxCount) throws StatusException;
    List<ReferenceValue> getVariantsForReferenceLocally(String server, ReferenceData data, String referenceAlias, String where, String groupBy, QualifierFilter qualifierFilter, int localSearchMaxCount) throws StatusException;
    List<ReferenceValue> getVariantsForReferenceOnServer(String server, CustomInstance instance, ReferenceData data, String userPattern, int pageSize) throws StatusException;

    void saveResourcesToDB(String serverUrl, CustomObjectFull fullCustomObject);
    void saveBatch(String server, List<CustomObjectFull> customObjectFulls);

    void subscribeListenerForOffline(OfflineRequestWatcher offlineRequestWatcher);
}
