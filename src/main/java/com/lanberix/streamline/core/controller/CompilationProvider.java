package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.CompilationHead;
import com.lanberix.streamline.core.model.CompilationOrder;
import com.lanberix.streamline.core.model.Template;

import java.sql.SQLException;

/**
 * Server-facing build, syncing and forced-sync methods throw StatusException. The database lookup
 * throws SQLException. isSavedLocally, syncCompilation, isNeedUpdate and checkForUpdate declare no
 * checked exception, so callers see no failure from them.
 */
public interface CompilationProvider {

    /**
     * Builds list of template data for CompilationHead from shared element in database and server
     * NOT FROM SERVER FIRST
     * 1) sync from db, server and show data
     * 2) return template for current head (from db)
     * @param head CompilationHead
     * @return Template
     */
    Template build(CompilationHead head) throws StatusException;

    /**
     * Asks server to build actual template with actual objects list and values
     * and updates template from server
     * @param id int templateId
     * @return Template
     */
    Template build(int id) throws StatusException;

    /**
     * Returns CompilationOrder for templateId from database
     * @param id templateId
     * @return CompilationOrder
     * @throws SQLException if db connection failed
     */
    CompilationOrder getCompilationById(int id) throws SQLException;

    /**
     * Returns true if CompilationOrder for templateId saved locally
     * @param templateId templateId
     * @return boolean
     */
    boolean isSavedLocally(int templateId);

    /**
     * If CompilationOrder with the same `id` was not saved to local storage (check {@link #isNeedUpdate(CompilationHead)})
     * then creates new order and stores in database
     * @param head CompilationHead
     */
    void syncCompilation(CompilationHead head);

    /**
     * Returns true: when template version updated/changed
     *               or when api is ONLINE and forceServerSync
     *          false: when version not updated/changed
     *                 or when compilationOrder version is null -> this is a new object data and don't need to update
     * @param head CompilationHead
     * @return boolean
     */
    boolean isNeedUpdate(CompilationHead head);

    /**
     * Replaces {@link #isNeedUpdate(CompilationHead)}
     */
    boolean checkForUpdate(CompilationHead head);

    /**
     * Sync compilation from server and replace one in the local storage
     * If api is OFFLINE -> throw StatusException
     *
     * @return null if compilation not saved locally or CompilationOrder when it was saved
     */
    CompilationOrder forceSyncCompilation(int templateId) throws StatusException;
}
