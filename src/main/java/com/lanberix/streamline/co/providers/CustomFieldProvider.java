/*
 * Declares the custom-field operations for a server. These cover saving and syncing field
 * definitions and reading journal messages and audit records from the local database or the
 * server. They also resolve reference and reference-to-list values locally or remotely, build
 * instance display names and run geo search. Every method named FromServer or OnServer declares
 * StatusException, as do several local lookups.
 */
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

public interface CustomFieldProvider {

    void saveResources(String server, int coID, CField[] fields);
    void saveFields(String server, int coID, CFBase[] fields);
    void syncCustomFields(String server, int coID);
    void saveConfigResourceWasSynchronized(String server, int coID);
    boolean fieldsWereNeverSynchronized(String server, int coID);

    List<String> findAliasesInDisplayFormat(String s);

    /**
     * Iterator form of the journal query narrowed by coId, returned as a CloseableIterator for the
     * caller to close when done.
     */
    CloseableIterator<JournalMessage> getAllJournalsIterator(String server, int coId);

    List<JournalMessage> getAllJournals(String server);

    /**
     * Same as getAllJournals(server) but narrowed by coId.
     */
    List<JournalMessage> getAllJournals(String server, int coId);

    /**
     * Journal history for one field of one instance, keyed by object, instance and field ID; the
     * DB variant declares no exception, while the server variant can fail with StatusException.
     */
    List<JournalMessage> getJournalMessageHistoryFromDB(String server, int coID, int ciID, int fieldID);
    List<JournalMessage> getJournalMessageHistoryFromServer(String server, int coID, int ciID, int fieldID) throws StatusException;
    /**
     * Takes lists of instance and field IDs, so one call can cover several instances and fields.
     */
    void saveJournalMessageHistoryFromServer(String server, int coID, List<Integer> ciIDs, List<Integer> fieldIDs) throws StatusException;

    /**
     * Audit records use the same object, instance and field key as journals, with matching DB and
     * server readers.
     */
    List<AuditRecord> getAuditRecordsFromDB(String server, int coID, int ciID, int fieldID);
    List<AuditRecord> getAuditRecordsFromServer(String server, int coID, int ciID, int fieldID) throws StatusException;
    void createAuditRecords(String server, int coID, int ciID, List<AuditRecord> records) throws StatusException;
    void updateAuditRecords(String server, int coID, int ciID, List<AuditRecord> records) throws StatusException;
    void deleteAuditRecord(String server, int coID, int ciID) throws StatusException;


    /**
     * formID is boxed and so may be passed as null; this variant returns an ArrayList and, unlike
     * getRTLFromServer, declares no StatusException.
     */
    ArrayList<ReferenceToListValue> getRTLValues(String serverUrl, int coID, int instanceID, CFReferenceToList field, Integer formID, Integer[] rtlIDs);
    List<ReferenceToListValue> getRTLLocally(String serverUrl, CFReferenceToList field, Integer[] rtlIDs);

    List<ReferenceToListValue> getNotSynchronizedReferenceToListLocally(String server, int coID, int viewID, boolean onlyNotSynchronized, int offset) throws StatusException;

    /**
     * The appearance provider checks this result for null and then falls back to an ID-based
     * title, so a null return is handled by that caller.
     */
    String makeInstanceName(CustomObject co, CustomFillParameterHolder data, String displayPattern);
    String makeInstanceName(CustomObject co, CustomLayout layout, CustomFillParameterHolder data, String displayPattern);
    ReferenceToListValue getReferenceToListLocally(final String url, int coID, int instanceID, int viewID) throws StatusException;
    // Extension
    List<GeoSearchResult> geoSearch(String server, String query, int offset, int limit) throws StatusException;
    List<ReferenceToListValue> getRTLFromServer(String server, GetRTLParameters parameters) throws StatusException;



    ReferenceValue getReferenceDetails(String server, CustomObject parentObject, CustomInstance parentInstance, CFReference field, int resourceID) throws StatusException;
    /**
     * Global variant of getReferenceDetails that also needs resourceModelID besides resourceID.
     */
    ReferenceValue getGlobalReferenceDetails(String server, CustomObject parentObject, CustomInstance parentInstance, CFGlobalReference field, int resourceID, int resourceModelID) throws StatusException;

    ReferenceValue makeReferenceValueLocally(String server, int coID, int viewID, String displayFormat, CustomInstance resourceInstance) throws StatusException;
    void addAuditRecordToDB(String server, int coID, int instanceID, int fieldID, AuditRecord auditRecord) throws StatusException;
    void updateNotSyncAuditRecordsFor(String server, CustomInstance parentInstance);
    void updateAuditRecordsIDs(String server, int coID, int oldCiID, int newCiID);
    /**
     * The only journal save here that takes no server argument.
     */
    void saveJournalToDB(List<JournalMessage> messages);
    /**
     * Overload without the dependent field alias and value.
     */
    List<ReferenceValue> getVariantsForReferenceLocally(String server, ReferenceData data, String keyword, QualifierFilter qualifierFilter, int offset) throws StatusException;
    /**
     * Full form of the local variant search, adding the dependent field alias and value to the
     * keyword, qualifier filter and offset.
     */
    List<ReferenceValue> getVariantsForReferenceLocally(String server, ReferenceData data, String dependentFieldAlias, String dependentFieldValue, String keyword, QualifierFilter qualifierFilter, int offset) throws StatusException;
    /**
     * The server-side search takes the current instance instead of a qualifier filter.
     */
    List<ReferenceValue> getVariantsForReferenceOnServer(String server, CustomInstance instance, ReferenceData data, String keyword, int offset) throws StatusException;

    /**
     * Same signature as COProvider.saveResourcesToDB, a server plus one CustomObjectFull;
     * saveBatch takes a list of them instead.
     */
    void saveResourcesToDB(String serverUrl, CustomObjectFull fullCustomObject);
    void saveBatch(String server, List<CustomObjectFull> customObjectFulls);

    void subscribeListenerForOffline(OfflineRequestWatcher offlineRequestWatcher);
}
