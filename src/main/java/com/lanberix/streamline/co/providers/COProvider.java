/*
 * Declares the operations on custom objects, most of them scoped by a server string. These cover
 * syncing full metadata for all objects or for one ID, and looking objects up by ID or alias. They
 * also check what is held locally and whether it can be used offline, and persist objects, their
 * update status and resources.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.js.JSEnvironment;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface COProvider {

    String CO_ATTACHMENT_ALIAS = "attachment";

    void syncFullMetaData(String server) throws StatusException;
    void translateResourcesIfNeeded();
    void syncCOForFirstLogin(String server) throws StatusException;

    /**
     * Two lookup overloads for the same server scope, one keyed by numeric ID and one by alias.
     */
    CustomObject getCustomBy(int coID, String server);
    CustomObject getCustomBy(String alias, String server);

    boolean canBeOpenedInOffline(int coID, String server);
    boolean canSyncCOInBackground();
    boolean isCOHidden(CustomObject co, JSEnvironment environment, String server);
    long getInstancesUpdateTime(CustomObject customObject, String server);
    int getInstancesCount(CustomObject customObject, String server);
    boolean containsCOLocally(int coID, String server);
    boolean fullMetaPresentedFor(String server);
    boolean fullMetaRecordsPresentedFor(String server);

    void tryToBuildCO(int coID, String server) throws StatusException;
    void syncFullMetaData(int coID, String server) throws StatusException;
    void saveUpdateStatus(CustomObject co, long time, int count, String server);
    void saveResourcesToDB(String server, CustomObjectFull fullCustomObject);
    /**
     * Unlike the other persistence methods, it takes no server and reports failures as
     * SQLException rather than StatusException.
     */
    void saveToDB(CustomObject customObject) throws SQLException;

    Iterator<CustomObject> getLocalCOIterator(String server);
    List<CustomObject> getLocalCOList(String server);

}
